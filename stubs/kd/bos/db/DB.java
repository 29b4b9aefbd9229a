// Stand-in for the platform's database access: fresh ids from the store.
package kd.bos.db;

import kd.bos.host.Store;

public class DB {
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}

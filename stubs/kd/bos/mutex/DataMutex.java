// Stand-in for the platform's data mutex: one lock table for the run, shared by every page, so a second page sees a lock.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class DataMutex implements Closeable {
    private static final Map<String, Map<String, String>> LOCKS = new LinkedHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Stand-in only: forgets every lock when a new run starts. */
    public static synchronized void clearAll() {
        LOCKS.clear();
    }

    private static String lockKey(String dataObjId, String groupId, String entityKey) {
        return entityKey + "|" + groupId + "|" + dataObjId;
    }

    /** The holder of the lock on the record, or an empty map when nobody holds it. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        synchronized (DataMutex.class) {
            Map<String, String> info = LOCKS.get(lockKey(dataObjId, groupId, entityKey));
            return info == null ? new HashMap<>() : new HashMap<>(info);
        }
    }

    /** Takes the lock unless another holds it; true when this call holds it. */
    public boolean require(String dataObjId, String groupId, String entityKey) {
        synchronized (DataMutex.class) {
            String k = lockKey(dataObjId, groupId, entityKey);
            if (LOCKS.containsKey(k)) {
                return false;
            }
            Map<String, String> info = new HashMap<>();
            info.put("userid", String.valueOf(RequestContext.get().getCurrUserId()));
            LOCKS.put(k, info);
            return true;
        }
    }

    public boolean release(String dataObjId, String groupId, String entityKey) {
        synchronized (DataMutex.class) {
            return LOCKS.remove(lockKey(dataObjId, groupId, entityKey)) != null;
        }
    }

    @Override
    public void close() throws IOException {
    }
}

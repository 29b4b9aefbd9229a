// Replacement for the sibling module's show-form helper: whether a record still exists in the store.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.host.Store;

public class SWCShowFormServiceHelper {
    public static boolean isExists(long pk, String entity) {
        return Store.exists(entity, pk);
    }
}

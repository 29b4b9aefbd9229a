// Replacement for the sibling module's cost helper (kd.swc.hsbp): cost allocation is on when an enabled cost parameter
// record (pcs_costparam, enable "1") is in the store.
package kd.swc.hsbp.business.cost;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class CostHelper {
    public static boolean isEnableCost() {
        return !Store.query("pcs_costparam", new QFilter("enable", "=", "1")).isEmpty();
    }
}

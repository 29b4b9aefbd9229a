// Replacement for the sibling module's list helper (kd.swc.hsbp): the members this project calls.
package kd.swc.hsbp.common.util;

import java.util.Collection;

public class SWCListUtils {
    /** True for a null or empty collection. */
    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}

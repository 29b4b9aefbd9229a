// Replacement for the sibling module's array helper (kd.swc.hsbp): the members this project calls.
package kd.swc.hsbp.common.util;

public class SWCArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}

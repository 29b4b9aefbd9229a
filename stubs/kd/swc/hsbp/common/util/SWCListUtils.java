// Replacement for the sibling module's list helpers.
package kd.swc.hsbp.common.util;

import java.util.Collection;

public class SWCListUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}

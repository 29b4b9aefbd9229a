// Replacement for the sibling module's object helpers.
package kd.swc.hsbp.common.util;

import java.util.Objects;

public class SWCObjectUtils {
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}

// Replacement for the sibling module's object helper (kd.swc.hsbp): the members this project calls.
package kd.swc.hsbp.common.util;

import java.util.Objects;

import kd.bos.dataentity.utils.ObjectUtils;

public class SWCObjectUtils {
    /** Null, an empty text, collection, map or array (a false switch is not empty here). */
    public static boolean isEmpty(Object obj) {
        return !Boolean.FALSE.equals(obj) && ObjectUtils.isEmpty(obj);
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}

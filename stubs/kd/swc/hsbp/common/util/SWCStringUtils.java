// Replacement for the sibling module's string helper (kd.swc.hsbp): the members this project calls.
package kd.swc.hsbp.common.util;

import kd.bos.dataentity.utils.StringUtils;

public class SWCStringUtils {
    /** Null-safe equality: two nulls are equal. */
    public static boolean equals(String a, String b) {
        return StringUtils.equals(a, b);
    }

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }

    /** The parts between separator characters, empty parts left out; null for null text. */
    public static String[] split(String text, String separatorChars) {
        return text == null ? null : org.apache.commons.lang3.StringUtils.split(text, separatorChars);
    }

    /** The first place of the search text in the text, ignoring case; -1 when either is null or it is not found. */
    public static int indexOfIgnoreCase(String str, String searchStr) {
        return org.apache.commons.lang3.StringUtils.indexOfIgnoreCase(str, searchStr);
    }
}

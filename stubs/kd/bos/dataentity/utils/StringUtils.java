// Stand-in for the platform's string helpers.
package kd.bos.dataentity.utils;

import java.util.Locale;

public class StringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isNotBlank(Object o) {
        return o != null && isNotBlank(o.toString());
    }

    public static boolean isBlank(Object o) {
        return !isNotBlank(o);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String upperCase(String s, Locale locale) {
        return s == null ? null : s.toUpperCase(locale);
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }
}

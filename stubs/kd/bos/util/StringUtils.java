// Stand-in for the platform's string helper (kd.bos.util): the members this project calls, as the data-entity helper has them.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return kd.bos.dataentity.utils.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return kd.bos.dataentity.utils.StringUtils.isNotEmpty(s);
    }

    public static boolean isBlank(String s) {
        return kd.bos.dataentity.utils.StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return kd.bos.dataentity.utils.StringUtils.isNotBlank(s);
    }
}

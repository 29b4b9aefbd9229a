// Stand-in for the platform's object helper.
package kd.bos.dataentity.utils;

public class ObjectUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}

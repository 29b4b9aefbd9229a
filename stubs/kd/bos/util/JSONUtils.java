// Stand-in for the platform's JSON helpers (fastjson underneath).
package kd.bos.util;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static String toString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /** Reads JSON text as the class given; null text is refused. */
    public static <T> T cast(String json, Class<T> clazz) {
        if (json == null) {
            throw new IllegalArgumentException("no JSON text");
        }
        return JSON.parseObject(json, clazz);
    }
}

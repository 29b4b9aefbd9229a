// Replacement for the sibling module's JSON helper (kd.swc.hsbp): objects to JSON text and back, with fastjson.
package kd.swc.hsbp.common.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class SWCJSONUtils {
    public static String toString(Object obj) throws IOException {
        return JSON.toJSONString(obj);
    }

    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        return JSON.parseObject(json, clazz);
    }
}

// Replacement for the sibling module's JSON helpers.
package kd.swc.hsbp.common.util;

import com.alibaba.fastjson.JSON;

public class SWCJSONUtils {
    public static String toString(Object obj) {
        return JSON.toJSONString(obj);
    }
}

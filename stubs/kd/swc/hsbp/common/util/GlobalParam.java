// Replacement for the sibling module's request-scoped parameters (kd.swc.hsbp): values by key for the current thread.
package kd.swc.hsbp.common.util;

import java.util.HashMap;
import java.util.Map;

public class GlobalParam {
    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    public static void set(String key, Object value) {
        PARAMS.get().put(key, value);
    }

    public static Object get(String key) {
        return PARAMS.get().get(key);
    }
}

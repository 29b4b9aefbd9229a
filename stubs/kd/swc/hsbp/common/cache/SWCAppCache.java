// Replacement for the sibling module's application cache: one map per application id, shared by every page of the run.
package kd.swc.hsbp.common.cache;

import java.util.HashMap;
import java.util.Map;

public class SWCAppCache implements ISWCAppCache {
    private static final Map<String, Map<String, Object>> APPS = new HashMap<>();
    private final Map<String, Object> values;

    private SWCAppCache(Map<String, Object> values) {
        this.values = values;
    }

    public static ISWCAppCache get(String appId) {
        synchronized (APPS) {
            return new SWCAppCache(APPS.computeIfAbsent(appId, k -> new HashMap<>()));
        }
    }

    /** Forgets every application's values when a new run starts. */
    public static void clearAll() {
        synchronized (APPS) {
            APPS.clear();
        }
    }

    @Override
    public void put(String key, Object value) {
        synchronized (APPS) {
            values.put(key, value);
        }
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        synchronized (APPS) {
            return type.cast(values.get(key));
        }
    }

    /** Removing a key that is held prints "uncached <key>". */
    @Override
    public void remove(String key) {
        synchronized (APPS) {
            if (values.containsKey(key)) {
                values.remove(key);
                kd.bos.host.Out.print("uncached " + key);
            }
        }
    }
}

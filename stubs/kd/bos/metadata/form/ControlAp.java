// Stand-in for the platform's control metadata: a key, a text and style settings, turned into a runtime control or into
// the metadata map that the view draws.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public abstract class ControlAp {
    private String key;
    private final Map<String, Object> settings = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** Stand-in only: one style or content setting. */
    public void put(String name, Object value) {
        settings.put(name, value);
    }

    public Object get(String name) {
        return settings.get(name);
    }

    public abstract Control buildRuntimeControl();

    /** The metadata map: the key, the settings and (for containers) the items' maps. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("key", key);
        map.putAll(settings);
        return map;
    }
}

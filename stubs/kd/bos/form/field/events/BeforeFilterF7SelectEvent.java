// Stand-in for the platform's event before a list filter panel's pick list opens: the field and the list's parameters.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final String fieldName;
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void addCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}

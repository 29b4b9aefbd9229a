// Replacement for the HR import event before the template check: the entity's fields per entity.
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;

public class BeforeTemplateValidateEventArgs {
    private final Map<String, List<String>> entityFields;

    public BeforeTemplateValidateEventArgs(Map<String, List<String>> entityFields) {
        this.entityFields = entityFields;
    }

    public Map<String, List<String>> getEntityFields() {
        return entityFields;
    }
}

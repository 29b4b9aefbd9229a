// Replacement for the HR export header of one entity: its columns (fields) and their properties.
package kd.hr.hies.business.export;

import java.util.List;
import java.util.Map;

public class ExportHeaderWriterFormat {
    private final String entity;
    private final Map<String, Map<String, Object>> properties;
    private final List<String> fields;

    public ExportHeaderWriterFormat(String entity, Map<String, Map<String, Object>> properties, List<String> fields) {
        this.entity = entity;
        this.properties = properties;
        this.fields = fields;
    }

    public String getEntity() {
        return entity;
    }

    public Map<String, Map<String, Object>> getProperties() {
        return properties;
    }

    public List<String> getFields() {
        return fields;
    }
}

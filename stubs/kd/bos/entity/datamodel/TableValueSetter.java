// Stand-in for the platform's batch of entry rows: field names, then one value a field per row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(List.of(fields));
    }

    public void addField(String field) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    /** Stand-in only: the field names. */
    public List<String> getFields() {
        return fields;
    }

    /** Stand-in only: the rows' values, in field order. */
    public List<Object[]> getRows() {
        return rows;
    }
}

// Stand-in for the platform's batch of entry-row values: fields in order, then rows of values in that order.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String field, Object... values) {
        fields.add(field);
    }

    public TableValueSetter addRow(Object... values) {
        rows.add(values);
        return this;
    }

    /** Sets one value by field and row, adding the field or rows as needed. */
    public void set(String field, Object value, int row) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        while (rows.size() <= row) {
            rows.add(new Object[0]);
        }
        int column = fields.indexOf(field);
        Object[] values = rows.get(row);
        if (values.length <= column) {
            values = Arrays.copyOf(values, fields.size());
            rows.set(row, values);
        }
        values[column] = value;
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Object get(String field, int row) {
        int column = fields.indexOf(field);
        Object[] values = rows.get(row);
        return column < 0 || column >= values.length ? null : values[column];
    }
}

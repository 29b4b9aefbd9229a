// Stand-in for the platform's list column: its key and the field it shows.
package kd.bos.entity.list.column;

import kd.bos.entity.property.FieldProp;

public class ColumnDesc extends AbstractColumnDesc {
    private final String key;
    private final FieldProp fieldProp;

    public ColumnDesc(String key, FieldProp fieldProp) {
        this.key = key;
        this.fieldProp = fieldProp;
    }

    @Override
    public String getKey() {
        return key;
    }

    public String getFieldKey() {
        return key;
    }

    public FieldProp getFieldProp() {
        return fieldProp;
    }
}

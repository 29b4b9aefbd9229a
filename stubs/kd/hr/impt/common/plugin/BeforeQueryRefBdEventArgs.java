// Replacement for the HR import event before a referenced base-data field is looked up: its filters can change.
package kd.hr.impt.common.plugin;

import kd.bos.orm.query.QFilter;

public class BeforeQueryRefBdEventArgs {
    private final String entityId;
    private final String fieldId;
    private QFilter[] filters;

    public BeforeQueryRefBdEventArgs(String entityId, String fieldId, QFilter[] filters) {
        this.entityId = entityId;
        this.fieldId = fieldId;
        this.filters = filters;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }
}

// Stand-in for the platform's event in which list plug-ins add the list's filters.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private final List<QFilter> qFilters;
    private String fieldName;
    private String orderBy;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    /** The event of one filter column: the filters of the values it offers. */
    public SetFilterEvent(Object source, String fieldName, List<QFilter> qFilters) {
        this(source, qFilters);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void addCustomQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    /** The list's order, e.g. "longnumber asc, number asc". */
    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}

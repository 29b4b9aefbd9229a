// Stand-in for the platform's search-click event of a list's filter container: the fast filters the user entered.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private final List<QFilter> fastQFilters;

    public SearchClickEvent(Object source, List<QFilter> fastQFilters) {
        super(source);
        this.fastQFilters = fastQFilters;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}

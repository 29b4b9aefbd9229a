// Stand-in for the platform's filter container of a list: tells its listeners of a search.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();

    public void addSearchClickListener(SearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    /** Stand-in only: the user searches with these fast filters. */
    public void search(List<QFilter> fastQFilters) {
        SearchClickEvent event = new SearchClickEvent(this, fastQFilters);
        searchClickListeners.forEach(l -> l.search(event));
    }
}

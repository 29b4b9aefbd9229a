// Stand-in for the platform's list control: its query filters and the listeners that hear row clicks.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;

public class BillList extends AbstractGrid {
    private final FilterParameter queryFilterParameter = new FilterParameter();
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
    private QFilter filter;

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listRowClickListeners.add(listener);
    }

    /** Stand-in only: the user clicks rows, leaving these selected; false when no listener hears it. */
    public boolean rowClick(ListSelectedRowCollection selected) {
        ListRowClickEvent event = new ListRowClickEvent(this, selected);
        listRowClickListeners.forEach(l -> l.listRowClick(event));
        return !listRowClickListeners.isEmpty();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    /** The filter stays on the list for every later load. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }
}

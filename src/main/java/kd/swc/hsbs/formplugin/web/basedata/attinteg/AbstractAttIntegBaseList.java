/*
 * Base list plugin whose rows come from the subclass methods rpcQueryEntry and rpcQueryCount
 * instead of the standard list query. It stores the quick-search filters and the column header
 * filters in the page cache as Base64-serialized QFilter lists. Both are refreshed before each
 * data bind, and the search filters are also refreshed on each search click. When the list data
 * provider is created, getQFilter joins the form's "filters" custom parameter with both cached
 * lists. The replacement provider then passes that filter to the subclass for one page of rows and
 * for the total count.
 */
package kd.swc.hsbs.formplugin.web.basedata.attinteg;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public abstract class AbstractAttIntegBaseList extends AbstractListPlugin {

    /**
     * Page-cache keys; when a key is absent, getQFilter adds no filters of that kind.
     */
    private static final String SEARCH_FILTERS_KEY = "searchFilters";
    private static final String COLUMN_FILTERS_KEY = "columnFilters";

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        Object source = evt.getSource();
        // Search filters are cached only when the event comes from the list control; otherwise the
        // earlier cached search filters stay in place.
        if (source instanceof BillList) {
            BillList billlistap = (BillList) evt.getSource();
            FilterParameter filterParameter = billlistap.getQueryFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            setSearchQFilterCache(qFilters);
        }

        BillList billList = this.getControl("billlistap");
        AbstractGrid.GridState gridState = billList.getEntryState();
        String columnQFilter = gridState.getColumnQFilter();

        // Stays empty when the grid has no column filter, so the cached column filters are removed
        // below rather than kept from an earlier bind.
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(10);
        if (StringUtils.isNotBlank(columnQFilter)) {
            qFilters = SerializationUtils.deSerializeFromBase64(columnQFilter);
        }

        setColumnQFilterCache(qFilters);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // Each search click replaces the cached search filters with the fast filters, so a search
        // with no conditions clears them.
        filterContainer.addSearchClickListener((SearchClickEvent searchClickEvent) -> {
            List<QFilter> qFilters = searchClickEvent.getFastQFilters();
            setSearchQFilterCache(qFilters);
        });
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The filter is built once here and captured by the provider, so every page request uses
        // the filters that were cached when the provider was created.
        QFilter filters = getQFilter();
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int startRowIndex, int pageSize) {
                DynamicObjectCollection dObjectCollection = rpcQueryEntry(startRowIndex, pageSize, filters);
                // The count uses the same filter as the page query, so the total matches the rows
                // that paging goes through.
                int dataCount = rpcQueryCount(filters);
                getQueryResult().setCollection(dObjectCollection);
                getQueryResult().setDataCount(dataCount);
                getQueryResult().setBillDataCount(dataCount);
                return dObjectCollection;
            }
        });
        super.beforeCreateListDataProvider(args);
    }

    protected abstract DynamicObjectCollection rpcQueryEntry(int startRowIndex, int pageSize, QFilter filter);

    protected abstract int rpcQueryCount(QFilter filter);

    protected QFilter getQFilter() {
        return getQFilter(true);
    }

    /**
     * Search filters are added only when isContainSearchFilter is true, while cached column
     * filters are always added; every filter is joined with and, so a row must pass all of them.
     */
    protected QFilter getQFilter(boolean isContainSearchFilter) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String filters = (String) formShowParameter.getCustomParam("filters");
        // Opened without "filters" (for example from the menu), the list starts from a filter that keeps every row.
        QFilter qFilter = StringUtils.isBlank(filters) ? new QFilter("1", "=", 1) : QFilter.fromSerializedString(filters);
        String searchFilters = getView().getPageCache().get(SEARCH_FILTERS_KEY);
        if (isContainSearchFilter && StringUtils.isNotBlank(searchFilters)) {
            List<QFilter> searchQFilters = SerializationUtils.deSerializeFromBase64(searchFilters);
            for (QFilter searchQFilter : searchQFilters) {
                qFilter.and(searchQFilter);
            }
        }

        String columnFilters = getView().getPageCache().get(COLUMN_FILTERS_KEY);
        if (StringUtils.isNotBlank(columnFilters)) {
            List<QFilter> columnQFilters = SerializationUtils.deSerializeFromBase64(columnFilters);
            for (QFilter columnQFilter : columnQFilters) {
                qFilter.and(columnQFilter);
            }
        }

        return qFilter;
    }

    /**
     * An empty list removes the key instead of storing an empty serialized list, so getQFilter
     * sees a blank value and skips this kind of filter.
     */
    private void setSearchQFilterCache(List<QFilter> qFilters) {
        if (qFilters.size() == 0) {
            getView().getPageCache().remove(SEARCH_FILTERS_KEY);
        } else {
            getView().getPageCache()
                    .put(SEARCH_FILTERS_KEY, SerializationUtils.serializeToBase64(qFilters));
        }
    }

    private void setColumnQFilterCache(List<QFilter> qFilters) {
        if (qFilters.size() == 0) {
            getView().getPageCache().remove(COLUMN_FILTERS_KEY);
        } else {
            getView().getPageCache()
                    .put(COLUMN_FILTERS_KEY, SerializationUtils.serializeToBase64(qFilters));
        }
    }
}

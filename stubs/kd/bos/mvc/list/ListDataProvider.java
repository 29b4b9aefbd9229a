// Stand-in for the platform's list data provider: one page of the list's records from the store, through its filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Registry;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private final QueryResult queryResult = new QueryResult();
    private String entityName;
    private List<QFilter> qFilters = new ArrayList<>();

    /** Stand-in only: the list view tells the provider what it lists. */
    public void setList(String entityName, List<QFilter> qFilters) {
        this.entityName = entityName;
        this.qFilters = qFilters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = Store.query(entityName, qFilters.toArray(new QFilter[0]));
        DynamicObjectCollection rows = new DynamicObjectCollection(Registry.type(entityName), null);
        rows.addAll(all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size())));
        queryResult.setCollection(rows);
        queryResult.setDataCount(all.size());
        queryResult.setBillDataCount(all.size());
        return rows;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }
}

// Stand-in for the platform's result of a list query: the rows of the page and the counts.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
    private DynamicObjectCollection collection;
    private long dataCount = -1;
    private long billDataCount = -1;

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }

    public long getDataCount() {
        return dataCount;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }

    public long getBillDataCount() {
        return billDataCount;
    }

    public void setBillDataCount(long billDataCount) {
        this.billDataCount = billDataCount;
    }
}

// Replacement for the HR export event after the records are loaded: the records to write.
package kd.hr.expt.common.plugin;

import java.util.List;

public class AfterQueryDataEventArgs {
    private final List<?> dataList;

    public AfterQueryDataEventArgs(List<?> dataList) {
        this.dataList = dataList;
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getDataList() {
        return (List<T>) dataList;
    }
}

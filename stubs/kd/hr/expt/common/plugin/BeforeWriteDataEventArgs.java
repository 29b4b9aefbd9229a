// Replacement for the HR export event before the rows are written: cells per row ({key, val}) and each row's record ids.
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

public class BeforeWriteDataEventArgs {
    private final List<Map<Integer, Map<String, Object>>> tplDataRows;
    private final Map<Integer, Map<String, Object>> rowDataPkIds;

    public BeforeWriteDataEventArgs(List<Map<Integer, Map<String, Object>>> tplDataRows, Map<Integer, Map<String, Object>> rowDataPkIds) {
        this.tplDataRows = tplDataRows;
        this.rowDataPkIds = rowDataPkIds;
    }

    public List<Map<Integer, Map<String, Object>>> getTplDataRows() {
        return tplDataRows;
    }

    public Map<Integer, Map<String, Object>> getRowDataPkIds() {
        return rowDataPkIds;
    }
}

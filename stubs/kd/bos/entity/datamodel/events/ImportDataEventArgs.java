// Stand-in for the platform's event after an import row became a form's data: its source is the bill model.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {
    private Map<String, Object> sourceData;

    public ImportDataEventArgs(Object source) {
        super(source);
    }

    /** The event with the import row's cells: a base-data cell is a map with its "number". */
    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}

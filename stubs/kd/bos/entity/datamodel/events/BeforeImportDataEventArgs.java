// Stand-in for the platform's event before an import row becomes a form's data.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

/**
 * Keeps the given import map; the after-import flag starts false.
 */
public class BeforeImportDataEventArgs extends EventObject {
    private final Map<String, Object> sourceData;
    private boolean fireAfterImportData;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isFireAfterImportData() {
        return fireAfterImportData;
    }

    public void setFireAfterImportData(boolean fireAfterImportData) {
        this.fireAfterImportData = fireAfterImportData;
    }
}

// Stand-in for the platform's batch-import plug-in: the start page's locked options and override fields, and beforeSave.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BatchImportPlugin extends AbstractFormPlugin {
    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    /** Stand-in only: the form whose data is imported. */
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The start page's option controls to lock; none by default. */
    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    /** The fields offered as the update key; null keeps the platform's own choice. */
    public List<ComboItem> getOverrideFieldsConfig() {
        return null;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Stand-in only: the import framework fires beforeSave on a plug-in. */
    public static void fireBeforeSave(BatchImportPlugin plugin, List<ImportBillData> billdatas, ImportLogger logger) {
        plugin.beforeSave(billdatas, logger);
    }
}

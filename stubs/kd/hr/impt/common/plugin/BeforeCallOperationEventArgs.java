// Replacement for the HR import event before the save: the bills that passed and their data objects (ids = bill pkIds).
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;

public class BeforeCallOperationEventArgs {
    private final List<ImportBillData> importBillDatas;
    private final Object[] dynamicObjects;

    public BeforeCallOperationEventArgs(List<ImportBillData> importBillDatas, Object[] dynamicObjects) {
        this.importBillDatas = importBillDatas;
        this.dynamicObjects = dynamicObjects;
    }

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    public Object[] getDynamicObjects() {
        return dynamicObjects;
    }
}

/*
 * Fills the "entryentity" grid with 100 generated rows each time data is about to be bound, after
 * the base edit logic runs and rows without data are cleared.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryitem;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class SalaryItemBatchSortList extends SWCDataBaseEdit {

    /**
     * 加载数据
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        addDataInEntryEntity();
    }

    private void addDataInEntryEntity() {
        IDataModel dataModel = this.getModel();
        dataModel.clearNoDataRow();// 清空无数据的行
        for (int i = 0; i < 100; i++) {
            int entryentityIndex = i;
            String num = i + "";
            dataModel.insertEntryRow("entryentity", entryentityIndex);
            // Number and name get the same text, "00" plus the unpadded index: index 5 gives
            // "005", index 42 gives "0042".
            dataModel.setValue("number", "00" + num, entryentityIndex);
            dataModel.setValue("name", "00" + num, entryentityIndex);
        }

    }

}

/*
 * Before imported records are saved, this import hook lifts the required flag on the data
 * rounding, data length and data precision columns of each imported bill, so rows may leave those
 * columns blank; the base save preparation runs first.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryitem;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;

public class SalaryItemImportPlugin extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);

        for (ImportBillData importBillData : billdatas) {
            // Each bill carries its own column mapping, so the flags are reset bill by bill; the
            // null checks skip a column that is absent from the mapping.
            Map<String, ImportEntityMapping.ColInfo> map = importBillData.getEntityMapping().getCols();
            ImportEntityMapping.ColInfo dataround = map.get("dataround");// 数据四舍五入位数字段由必录改非必录
            if (dataround != null) {
                dataround.setMustInput(false);
            }
            ImportEntityMapping.ColInfo datalength = map.get("datalength");// 数据长度字段由必录改非必录
            if (datalength != null) {
                datalength.setMustInput(false);
            }
            ImportEntityMapping.ColInfo dataprecision = map.get("dataprecision");// 数据精度字段由必录改非必录
            if (dataprecision != null) {
                dataprecision.setMustInput(false);
            }
        }

    }

}

/*
 * Keeps a batch import of pay business actions from changing the step type of a record that
 * already exists. Before saving, it reads the stored step type for all imported numbers in one
 * query. It then drops each non-empty row whose step type differs from the stored one and writes
 * an error for that row to the import log.
 */
package kd.swc.hsbs.formplugin.web.paybizaction;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.lang.StringUtils;

public class PayBizActionPlugin extends BatchImportPlugin {

    public static final String STEPTYPE = "steptype";

    @Override
    protected void beforeSave(List<ImportBillData> billData, ImportLogger logger) {
        super.beforeSave(billData, logger);
        String errorMsg = ResManager.loadKDString("步骤类型不允许更新。","PayBizActionPlugin_0", "swc-hsbs-formplugin",new Object[0]);
        Object[] numbers = billData.stream().map(item -> item.getData().getString("number")).toArray();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_paybizaction");
        DynamicObject[] existDys = helper.query("number," + STEPTYPE,new QFilter[]{new QFilter("number","in",numbers)});
        // Maps each stored number to its step type, so numbers with no stored record are absent
        // and new records pass. Collectors.toMap throws IllegalStateException if two stored
        // records share a number.
        Map<String,String> stepTypeMap = Arrays.stream(existDys).collect(Collectors.toMap(dy->dy.getString("number"),dy->dy.getString(STEPTYPE)));
        Iterator<ImportBillData> it = billData.iterator();
        while(it.hasNext()){
            ImportBillData bill = it.next();
            if (!bill.isEmpty()) {
                JSONObject data = bill.getData();
                String stepType = stepTypeMap.get(data.getString("number"));
                // A blank stored step type also lets the row through. Removing through the
                // iterator keeps the loop valid while the list shrinks.
                if(StringUtils.isNotEmpty(stepType) && !stepType.equals(data.getString(STEPTYPE))){
                    it.remove();
                    log(bill.getStartIndex(), errorMsg, logger);
                }
            }
        }
    }

    private void log(int rowIndex, String errorMsg, ImportLogger logger) {
        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
        // If the row already has log entries, the message is appended to that list; otherwise a
        // new failed entry is opened for the row.
        if (logCache.get(rowIndex) != null){
            (logCache.get(rowIndex)).add(new ImportLogger.ImportLog(errorMsg));
            logger.setLogCache(logCache);
        } else {
            logger.log(rowIndex, errorMsg).fail();
        }
    }

}

/*
 * Shows, in the schedule configuration list, whether each configuration is referenced, and guards
 * unaudit and disable against referenced data. Before a page is packaged, beforePackageData
 * gathers the row ids. queryBaseDataReference then reads each configuration's applicable-object
 * entity and field key from hsbs_schplancfg, queries each such entity for records pointing back at
 * those ids, and marks those ids "1" in refStatusMap. packageData then reads that map for the
 * refstatus column, so the two must run in that order. For unaudit and disable, beforeDoOperation
 * runs a reference check that may cancel. confirmCallBack re-invokes the operation with an
 * isAfterConfirm option, and the next beforeDoOperation skips the check.
 */
package kd.swc.hsbs.formplugin.web.basedata.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.hsbs.business.basedata.schedule.SchConfigCheckQuoteData;

/**
 * 日程配置 - 列表插件
 */
public class SchConfigList extends SWCDataBaseList {


    /**
     * Maps a configuration id to REF_STATUS_REFD, with Long keys on both the put and get side so
     * lookups match; an id with no entry is shown as REF_STATUS_NOREF. Entries are only ever
     * added, so they persist across page loads of this plugin instance.
     */
    private Map<Object, String> refStatusMap = new HashMap(16);

    private static final String KEY_REF_STATUS = "refstatus";
    private static final String REF_STATUS_NOREF = "0";
    private static final String REF_STATUS_REFD = "1";

    /**
     * 数据包构建前
     *
     * @param beforePackageDataEvent
     */
    public void beforePackageData(BeforePackageDataEvent beforePackageDataEvent) {
        final DynamicObjectCollection pageData = beforePackageDataEvent.getPageData();
        List<Long> pkIdList = new ArrayList<Long>(pageData.size());
        for (DynamicObject obj : pageData) {
            // If the page's row type has no id property, the method returns before querying, so
            // this page's refstatus column falls back to existing map entries or "0".
            if(!obj.getDynamicObjectType().getProperties().tryGetValue("id",new RefObject<>())){
                return;
            }
            pkIdList.add((Long) obj.getLong("id"));
        }
        queryBaseDataReference(pkIdList);
    }


    /**
     * 设置引用状态列的显示值
     *
     * @param event
     */
    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);

        final String fieldKey = ((ColumnDesc) event.getSource()).getFieldKey();
        if (KEY_REF_STATUS.equals(fieldKey)) {

            final DynamicObject row = event.getRowData();
            Long pkId = row.getLong("id");
            // Ids with no map entry, including rows whose entity query failed, display "0".
            if (refStatusMap.get(pkId) != null) {
                event.setFormatValue(refStatusMap.get(pkId));
            } else {
                event.setFormatValue(REF_STATUS_NOREF);
            }

        }
    }


    /**
     * 反审核、禁用前校验是否被引用
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        final FormOperate formOperate = (FormOperate) args.getSource();
        final String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "unaudit":
            case "disable":
                // Only invokeOpAfterConfirm sets this option variable, so an operation re-invoked
                // after the user confirmed skips the reference check instead of asking again.
                if (formOperate.getOption() != null && formOperate.getOption().tryGetVariableValue("isAfterConfirm", new RefObject<>())) {
                    return;
                }
                final BillList billList = this.getControl("billlistap");
                final ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Only a single selected row is checked; with zero or several rows selected the
                // operation proceeds unchecked. A false result from the check cancels this run of
                // the operation.
                if(selectedRows!=null && selectedRows.size()==1 &&
                        !SchConfigCheckQuoteData.checkQuoteDataById(getView(), opKey, selectedRows.get(0)
                                .getPrimaryKeyValue(), this.getPluginName())){
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 操作完成后
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * 反审核、禁用二次确认回调
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        // Each callback id maps back to its operation key; any other callback id is ignored here.
        if ("disable_schConfig".equals(event.getCallBackId())) {
            invokeOpAfterConfirm("disable", event.getResult());
        } else if ("unaudit_schConfig".equals(event.getCallBackId())) {
            invokeOpAfterConfirm("unaudit", event.getResult());
        }
    }

    /**
     * F7选择前扩展 -- 列表中设置适用对象参数
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if ("useobj.name".equals(args.getFieldName())) {
            // Only the filter on the applicable object's name gets this flag; other F7 filters
            // keep what the base class sets.
            args.addCustomParam("callFromRefBillEdit", Boolean.TRUE);
        }
    }

    /**
     * 二次确认后,设置标识调用反审核、禁用操作
     *
     * @param op
     * @param result
     */
    private void invokeOpAfterConfirm(String op, MessageBoxResult result) {
        // Any answer other than Yes leaves the operation cancelled. The option travels with the
        // re-invoked operation to beforeDoOperation.
        if (MessageBoxResult.Yes.equals(result)) {
            final OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("isAfterConfirm", "true");
            getView().invokeOperation(op, operateOption);
        }
    }

    /**
     * 根据日程计划配置的关联实体查询引用状态,保存到引用状态映射中
     *
     * @param pkIdList 日程计划配置主键
     */
    private void queryBaseDataReference(List<Long> pkIdList) {
        // One helper is reused: it first reads hsbs_schplancfg and is later retargeted with
        // setEntityName for each referencing entity.
        SWCDataServiceHelper schPlanHelper = new SWCDataServiceHelper("hsbs_schplancfg");
        DynamicObjectCollection schPlanDys = schPlanHelper.queryOriginalCollection("id,useobj.entity,useobj.fieldkey", new QFilter[]{
                new QFilter("id", "in", pkIdList)
        });

        if (schPlanDys == null || schPlanDys.isEmpty()) {
            return;
        }

        // 根据日程计划配置分组key=日程计划关联实体,value=日程计划id
        Map<String, java.util.List<Long>> entityIdMap = new HashMap<>(16);
        // 保存日程计划关联实体的字段标识
        Map<String, String> entityFieldKeyMap = new HashMap<>(16);
        // Groups ids by entity. For example, ids 1 and 2 with entity A and key f, plus id 3 with
        // entity B and key g, give {A:[1,2], B:[3]} and {A:f, B:g}. If configurations sharing an
        // entity list different field keys, the last one read is kept.
        for (DynamicObject schPlanDy : schPlanDys) {
            String entityCode = schPlanDy.getString("useobj.entity");
            String fieldKey = schPlanDy.getString("useobj.fieldkey");
            java.util.List<Long> pkIds = entityIdMap.get(entityCode);
            if (pkIds == null) {
                pkIds = new java.util.ArrayList(10);
            }
            pkIds.add(schPlanDy.getLong("id"));
            entityIdMap.put(entityCode, pkIds);

            entityFieldKeyMap.put(entityCode, fieldKey);
        }

        StringBuilder sbMsg = new StringBuilder();
        // 通过关联实体查询主数据是否被引用
        for (Map.Entry<String, java.util.List<Long>> entity : entityIdMap.entrySet()) {
            schPlanHelper.setEntityName(entity.getKey());

            String bizSchConfigFieldKey = entityFieldKeyMap.get(entity.getKey());
            try {
                // Selects rows of the entity whose field holds one of this group's ids; each
                // returned row's field id is a referenced configuration.
                DynamicObjectCollection refDyColl = schPlanHelper
                        .queryOriginalCollection("id, " + bizSchConfigFieldKey + ".id",
                                new QFilter(bizSchConfigFieldKey, "in", entity.getValue())
                                        .toArray());

                if (refDyColl == null || refDyColl.isEmpty()) {
                    continue;
                }
                for (DynamicObject refDy : refDyColl) {
                    refStatusMap.put(refDy.getLong(bizSchConfigFieldKey + ".id"), REF_STATUS_REFD);
                }
            } catch (Exception exc) {
                sbMsg.append(String.format(Locale.ROOT,
                        ResManager.loadKDString("检查到实体标识为%s的适用对象配置异常，无法查询引用状态，请联系管理员。",
                                "SchConfigList_0", "swc-hsbs-formplugin", new Object[0]), entity.getKey()))
                        .append("\r\n");
            }
        }
        //异常提示
        if (sbMsg.length() > 0) {
            getView().showTipNotification(sbMsg.toString());
        }
    }

}

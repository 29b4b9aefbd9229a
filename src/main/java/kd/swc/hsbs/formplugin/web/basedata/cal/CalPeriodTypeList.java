/*
 * Guards the list actions for calculation period types (entity hsbs_calperiodtype): submit and
 * audit warn when a type has no period entries, maintenance is refused for missing or disabled
 * records, and disable asks for confirmation first. When a check cancels an operation, the user's
 * answer comes back through confirmCallBack or closedCallBack. Those callbacks re-invoke the same
 * operation with an option carrying the "operation" variable, and beforeDoOperation sees that
 * variable and skips its checks. A successful maintenance opens the period form, and the page
 * cache key "entryway" records whether the user came in by maintenance or by the number hyperlink.
 */
package kd.swc.hsbs.formplugin.web.basedata.cal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.hsbs.business.calperiod.CalShowFormServiceHelper;

/**
 * 列表界面插件
 */
public class CalPeriodTypeList extends SWCDataBaseList {

    /**
     * Runs before each list operation; only submit, audit, donothing_maintenance and disable are
     * checked, and any other key passes straight through.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        //判断提交或者审核的操作，是否有期间分录
        switch (operateKey) {
            case "submit":
            case "audit":
                // 提交或者审核是由二次确认回调带出的操作，此处不再判断，避免二次校验
                boolean operation = operate.getOption().tryGetVariableValue("operation", new RefObject<>());
                // tryGetVariableValue reports whether the option carries the "operation" variable
                // at all, which createOperateOption sets, so a re-invoked submit or audit bypasses
                // the entry check.
                if (operation) {
                    break;
                }
                // May cancel the operation and open a confirmation form; the user's answer returns
                // through closedCallBack under this same operation key.
                validateEntryNums(args, operateKey);
                break;
            case "donothing_maintenance":
                //判断维护的数据是否存在
                validateEnable(args);
                break;
            case "disable":
                // 禁用是由二次确认回调带出的操作，此处不再判断，避免二次校验
                if (operate.getOption().tryGetVariableValue("operation", new RefObject<>()))
                    break;
                // A disable without the flag is always cancelled here; it only runs again if the
                // user confirms, which re-invokes it with the flag set.
                args.setCancel(true);
                ListSelectedRowCollection selectedData = args.getListSelectedData();
                // The message inserts the number of selected rows, e.g. selecting 3 types shows 3;
                // the callback id is the operation key, which is what confirmCallBack matches on.
                this.getView().showConfirm(
                        String.format(Locale.ROOT, ResManager
                                        .loadKDString("禁用选中的%s行记录，将导致被禁用的期间类型下的所有期间将不可再用（已经被引用的不受影响），是否继续？",
                                                "CalPeriodList_3", "swc-hsbs-formplugin", new Object[0]),
                                Integer.valueOf(selectedData.size())),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(operateKey, this));
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("donothing_maintenance".equals(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // A null or failed result opens no form.
            if (operationResult != null && operationResult.isSuccess()) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                // Only the first successful primary key is used; validateEnable likewise checks
                // only the first selected row.
                Object pkid = successPkIds.get(0);
                PageCache pageCache = new PageCache(this.getView().getPageId());
                // Records in this list page's cache that entry was through the maintenance
                // operation; billListHyperLinkClick writes "number" to the same key instead.
                pageCache.put("entryway","operation");
                // Combines list page id, entity name and key, e.g. list page P and key 100 give
                // P_hsbs_calperiodtype_100, so each type gets its own page id under this list.
                String pageId =
                        this.getView().getPageId() + "_" + "hsbs_calperiodtype" + "_" + pkid;
                BaseShowParameter calPeriodForm = CalShowFormServiceHelper.getCalPeriodForm(pkid, pageId);
                // Passes whatever this page's cache holds under "createOrg" as useorgId; this
                // class never writes that key itself.
                calPeriodForm.setCustomParam("useorgId",pageCache.get("createOrg"));
                this.getView().showForm(calPeriodForm);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        PageCache pageCache = new PageCache(this.getView().getPageId());
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "number":
                // Only the number column changes the entry marker; other hyperlink columns leave
                // the cached value as it was.
                pageCache.put("entryway","number");
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        switch (event.getCallBackId()) {
            case "disable":
                // Only an explicit Yes re-runs disable, with the flag option so beforeDoOperation
                // skips the confirmation; any other answer leaves the cancelled operation undone.
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    this.getView().invokeOperation("disable", createOperateOption());
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case "submit":
            case "audit":
                Object auditData = event.getReturnData();
                // Any Boolean return data re-invokes the operation with the flag, whatever its
                // value; null or any other type leaves the operation cancelled.
                if (auditData instanceof Boolean)
                    this.getView().invokeOperation(actionId, createOperateOption());
                break;
        }
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // In lookup mode the "operation" control is hidden; in a normal list it stays visible.
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"operation"});
        }
    }

    /**
     * 二次确认增加回调标识操作
     *
     * @return 操作
     */
    private OperateOption createOperateOption() {
        // Shared by both callbacks: beforeDoOperation tests whether the variable is present, not
        // what it holds.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("operation", "true");
        return operateOption;
    }

    /**
     * 校验分录行是否为空，为空时校验不通过，阻止用户提交
     *
     * @param args 操作事件对象
     * @param operateKey 操作名称
     */
    private void validateEntryNums(BeforeDoOperationEventArgs args, String operateKey) {
        // Loads each selected type in full, one query per row, and collects one message per type
        // whose entryentity collection is empty; types no longer found are skipped without a
        // message.
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        SWCDataServiceHelper calPeriodTypeHelper = new SWCDataServiceHelper("hsbs_calperiodtype");
        List<String> errorList = new ArrayList<>(listSelectedData.size());
        listSelectedData.forEach(listSelectedRow -> {
            DynamicObject calPeriodType = calPeriodTypeHelper.queryOne((Long) listSelectedRow.getPrimaryKeyValue());
            if (calPeriodType == null) {
                return;
            }
            // Example: selecting type A with two entries and type B with none yields one message,
            // B's number followed by the empty-entry text, and the operation is cancelled.
            int count = calPeriodType.getDynamicObjectCollection("entryentity").size();
            if (count == 0) {
                errorList.add(String.format(Locale.ROOT,
                        ResManager.loadKDString("%s: 期间分录内容为空。", "CalPeriodList_4", "swc-hsbs-formplugin",
                                new Object[0]),
                        listSelectedRow.getNumber()));
            }
        });
        // 若存在不通过校验的单据，需弹窗给出提示错误信息弹窗
        if (!errorList.isEmpty()) {
            // Cancelling stops this run; the confirmation form lists errorList and, through the
            // CloseCallBack keyed by operateKey, lets closedCallBack start the operation again
            // with the flag.
            args.setCancel(true);
            String operationName = "";
            // Any key other than submit is labelled as audit, since only submit and audit call
            // this method.
            if (SWCStringUtils.equals(operateKey, "submit")) {
                operationName = ResManager.loadKDString("提交", "CalPeriodList_5", "swc-hsbs-formplugin",
                        new Object[0]);
            } else {
                operationName = ResManager.loadKDString("审核", "CalPeriodList_6", "swc-hsbs-formplugin",
                        new Object[0]);
            }
            FormShowParameter operationResultParameter = SWCShowFormServiceHelper.getOperationConfirmParameter(
                    new CloseCallBack(this, operateKey), operationName, ResManager
                            .loadKDString("存在期间分录内容为空的单据，是否继续？", "CalPeriodList_0",
                                    "swc-hsbs-formplugin", new Object[0]),
                    errorList, true);
            this.getView().showForm(operationResultParameter);
        }
    }

    /**
     * 维护前校验类型是否存在，以及是否被禁用，如果不存在或已禁用，阻止用户维护数据
     *
     * @param args 操作事件对象
     */
    private void validateEnable(BeforeDoOperationEventArgs args) {
        // Only the first selected row is checked, and only its enable field is loaded.
        ListSelectedRow listSelectedRow = args.getListSelectedData().get(0);
        SWCDataServiceHelper calPeriodTypeHelper = new SWCDataServiceHelper("hsbs_calperiodtype");
        QFilter idQFilter = new QFilter("id", "=", (Long) listSelectedRow.getPrimaryKeyValue());
        DynamicObject calPeriodType =
                calPeriodTypeHelper.queryOne("enable", new QFilter[] {idQFilter});
        if (calPeriodType == null) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager
                    .loadKDString("数据已不存在。", "CalPeriodList_1", "swc-hsbs-formplugin", new Object[0]));
        } else if (SWCStringUtils.equals("0", calPeriodType.getString("enable"))) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager
                    .loadKDString("数据已为禁用状态，无法维护。", "CalPeriodList_2", "swc-hsbs-formplugin", new Object[0]));
        }

    }
}

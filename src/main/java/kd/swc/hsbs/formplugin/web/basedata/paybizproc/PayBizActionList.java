/*
 * List plugin for pay business actions that adjusts two list operations. After any operation,
 * validation errors asking for the step type are dropped, and if no errors remain the result is
 * turned into a success with an empty message. Before the ownership-transfer,
 * control-strategy-change and disable toolbar items run, any selected system-preset record blocks
 * the action with a localized notice.
 */
package kd.swc.hsbs.formplugin.web.basedata.paybizproc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 算薪活动列表插件
 *
 *
 */
public class PayBizActionList extends SWCDataBaseList {

    /**
     * Maps toolbar item keys to the notice shown when the action hits preset data; a key outside
     * the map is not checked at all.
     */
    private static final Map<String, String> TIP_MAP;

    static {
        TIP_MAP = new HashMap<>();
        /*
         管理权转让
         */
        TIP_MAP.put("orgpermchange", ResManager.loadKDString("预置数据不支持管理权转让。",
                "PayBizActionList_1", "swc-hsbs-formplugin"));
        /*
        变更控制策略
         */
        TIP_MAP.put("bdctrlchange", ResManager.loadKDString("预置数据不支持变更控制策略。",
                "PayBizActionList_2", "swc-hsbs-formplugin"));

        /*
        禁用
         */
        TIP_MAP.put("tbldisable", ResManager.loadKDString("不可禁用系统预置数据。",
                "PayBizActionList_3", "swc-hsbs-formplugin"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (null == operationResult) {
            return;
        }

        ValidateResultCollection validateResult = operationResult.getValidateResult();
        List<ValidateResult> validateErrors = validateResult.getValidateErrors();
        for (ValidateResult result : validateErrors) {
            List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
            // Matching is a substring test against the text loaded for the current language.
            allErrorInfo.removeIf(info -> info.getMessage().contains(ResManager.loadKDString("请填写“步骤类型”。",
                    "PayBizActionList_0", "swc-hsbs-formplugin")));
        }
        // Example: a result whose only error was the step-type one is now empty and removed, while
        // a result with that error plus another stays, so the operation still fails.
        validateErrors.removeIf(next -> next.getAllErrorInfo().isEmpty());
        if (validateErrors.isEmpty()) {
            operationResult.setSuccess(true);
            operationResult.setMessage("");
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (!TIP_MAP.containsKey(evt.getItemKey())) {
            return;
        }
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // All selected rows are checked by primary key; one preset row among many is enough to
        // cancel the action for the whole selection.
        Object[] pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_paybizaction");
        DynamicObject[] dys = helper.query(pkIds);
        boolean isSys = Arrays.stream(dys).anyMatch(dy -> dy.getBoolean("issyspreset"));
        if (isSys) {
            this.getView().showErrorNotification(TIP_MAP.get(evt.getItemKey()));
            evt.setCancel(true);
        }

    }
}

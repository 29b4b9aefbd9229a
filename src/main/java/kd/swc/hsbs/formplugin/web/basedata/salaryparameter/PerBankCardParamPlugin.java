/*
 * Loads and saves the two bank card switches, needaudit and needupdateset, for the salary
 * parameter node whose id arrives as the form's "id" custom parameter. beforeBindData fills both
 * fields and, when an id is present, puts the form in view mode. beforeDoOperation hands the same
 * id to the save operation. afterDoOperation handles successful save, cancel and edit. A cancel
 * with unsaved changes goes through checkDataChange's confirm dialog, and its Yes answer reaches
 * confirmCallBack under the shared callback id.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.business.perbankcard.PerBankcardServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @description 银行卡设置表单插件
 */
public class PerBankCardParamPlugin extends SWCDataBaseEdit {

    private static final String PARAM_PAGEID = "PARAM_PAGEID";
    private static final String OPKEY_CANCEL = "cancel";

    /**
     * Callback id that links the discard dialog raised in checkDataChange to the branch in
     * confirmCallBack.
     */
    private static final String CONFIRM_BANKCARD_SAVE = "confirm_bankcard_save";

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String nodeId = (String) showParameter.getCustomParam("id");
        // Without an id there is no node to load, so binding stops here; the fields keep their
        // defaults and the view status is left unchanged.
        if (SWCStringUtils.isEmpty(nodeId)) {
            return;
        }
        getView().getParentView().getPageCache().put(PARAM_PAGEID, getView().getPageId());
        // 查询已设置的薪资参数
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(Long.parseLong(nodeId));
        // A null result becomes an empty map, so both get calls below return null and the two
        // fields are cleared.
        paramMap = paramMap != null ? paramMap : new HashMap<>(16);
        IDataModel model = this.getModel();
        model.setValue("needaudit", paramMap.get("needaudit"));
        model.setValue("needupdateset", paramMap.get("needupdateset"));
        changeViewStatus(OperationStatus.VIEW);
        // Setting the values marks the model dirty. Clearing the flag stops a later cancel from
        // treating the loaded data as unsaved changes.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
                // Passes the node id into the save operation's options, so the save receives the
                // node this form was opened for.
                operate.getOption().setVariableValue("id", (String) this.getView().getFormShowParameter().getCustomParam("id"));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // After a failed operation nothing below runs, so a failed save leaves the form editable
        // with its dirty flag still set.
        if (!args.getOperationResult().isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "save":
                getModel().setDataChanged(false);
                changeViewStatus(OperationStatus.VIEW);
                // Refreshes the bank card cache once the new settings are saved.
                PerBankcardServiceHelper.setBankCardCacheMap();
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SalarySlipParameterEdit_2", "swc-hsbs-formplugin", new Object[0]));
                break;
            case OPKEY_CANCEL:
                // With no unsaved changes the view is refreshed at once. Otherwise checkDataChange
                // has shown a dialog, and confirmCallBack refreshes only if the user picks Yes.
                if (!checkDataChange()) {
                    this.getView().updateView();
                }
                break;
            case "edit":
                changeViewStatus(OperationStatus.EDIT);
                break;
            default:
                break;
        }
    }

    /**
     * 确认回调事件
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only a Yes on this form's own dialog discards the edits by refreshing the view; Cancel
        // keeps the user in the form with the changes intact.
        if (CONFIRM_BANKCARD_SAVE.equals(event.getCallBackId()) && event.getResult().equals(MessageBoxResult.Yes)) {
            this.getView().updateView();
        }

    }

    /**
     * 检测数据是否有未保存的数据
     *
     * @return
     */
    private boolean checkDataChange() {
        boolean isChange = this.getView().getModel().getDataChanged();
        if (isChange) {
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "EnableCostParamPlugin_2", "swc-hsbs-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "EnableCostParamPlugin_3", "swc-hsbs-formplugin", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "EnableCostParamPlugin_4", "swc-hsbs-formplugin", new Object[0]);
            // Turns literal backslash-r-backslash-n text in the loaded message into a real line
            // break.
            msg = msg.replaceAll("\\\\r\\\\n", "\r\n");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_BANKCARD_SAVE, this);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, this.getView().getModel().getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
        // The dialog does not block, so once it is shown this returns true and the caller skips
        // its own refresh.
        return this.getView().getModel().getDataChanged();
    }

    /**
     * 改变视图状态
     *
     * @param status
     */
    private void changeViewStatus(OperationStatus status) {
        this.getView().setStatus(status);
    }
}

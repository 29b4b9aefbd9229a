/*
 * Edits the salary calculation batch settings threaddealcount and batchcount for the salary
 * parameter node named by the form's "id" custom parameter. beforeBindData loads the stored values
 * and opens the form in view mode. beforeDoOperation passes the id to save and switches to edit
 * mode when an edit starts. afterDoOperation completes a successful save or cancel. Every status
 * change goes through changeViewStatus, which also swaps the toolbar so that save and cancel show
 * only while editing and edit shows only while viewing. A cancel with unsaved changes asks for
 * confirmation, and confirmCallBack handles the answer.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @description 薪酬计算批处理参数
 */
public class SalaryCalBatchParamPlugin extends SWCDataBaseEdit {

    /**
     * 操作按钮
     */
    private static final String OPKEY_SAVE = "save";
    private static final String OPKEY_EDIT = "edit";
    private static final String OPKEY_CANCEL = "cancel";
    /**
     * Toolbar item keys that changeViewStatus shows or hides.
     */
    private static final String BAR_SAVE = "barsave";
    private static final String BAR_EDIT = "baredit";
    private static final String BAR_CANCEL = "barcancel";
    /**
     * Callback id that pairs the discard dialog in checkDataChange with confirmCallBack.
     */
    private static final String CONFIRM_TAX_SAVE = "confirm_tax_save";
    private static final String PARAM_PAGEID = "PARAM_PAGEID";

    @Override
    public void beforeBindData(EventObject evt) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String cfgId = (String) showParameter.getCustomParam("id");
        // 查询已设置的批处理参数
        Map<String, Object> paramDataMap = SWCSalaryParameterServiceHelper.getSalaryParam(Long.parseLong(cfgId));
        this.getView().getParentView().getPageCache().put(PARAM_PAGEID, getView().getPageId());
        // Null or empty means no saved parameters: both fields are cleared and the form opens
        // read-only.
        if (paramDataMap == null || paramDataMap.size() == 0) {
            changeViewStatus(OperationStatus.VIEW);
            this.getModel().setValue("threaddealcount", null);
            this.getModel().setValue("batchcount", null);
            this.getModel().setDataChanged(false);
            return;

        }
        // The stored keys are camelCase while the model fields are lower case. Each value is cast
        // to String and written unchanged.
        String threadDealCount = (String) paramDataMap.get("threadDealCount");
        String batchCount = (String) paramDataMap.get("batchCount");
        this.getModel().setValue("threaddealcount", threadDealCount);
        this.getModel().setValue("batchcount", batchCount);

        changeViewStatus(OperationStatus.VIEW);
        // Cleared after the values are set, so loaded data does not count as an unsaved change on
        // cancel.
        this.getModel().setDataChanged(false);
    }

    /**
     * 操作前处理
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case OPKEY_SAVE:
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                String cfgId = (String) showParameter.getCustomParam("id");
                // Hands the node id to the save operation, so it saves the node this form was
                // opened for.
                operate.getOption().setVariableValue("id", cfgId);
                break;
            case OPKEY_EDIT:
                // Edit mode is switched on here, before the operation runs, rather than after it
                // succeeds.
                changeViewStatus(OperationStatus.EDIT);
                break;
            default:
                break;
        }
    }

    /**
     * 操作后处理
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Nothing changes after a failed operation, so a failed save keeps the form editable and
        // dirty.
        if (!args.getOperationResult().isSuccess()) {
            return;
        }
        switch (operateKey) {
            case OPKEY_SAVE:
                changeViewStatus(OperationStatus.VIEW);
                this.getModel().setDataChanged(false);
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SalarySlipParameterEdit_2", "swc-hsbs-formplugin", new Object[0]));
                break;
            case OPKEY_CANCEL:
                // When nothing changed, the view is refreshed immediately. Otherwise the confirm
                // dialog is open, and confirmCallBack refreshes on Yes.
                if (!checkDataChange()) {
                    this.getView().updateView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 检测是否有更改内容
     *
     * @return
     */
    private boolean checkDataChange() {
        boolean isChange = this.getView().getModel().getDataChanged();
        if (isChange) {
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "SalaryParameterTreePlugin_0", "swc-hsbs-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SalaryParameterTreePlugin_1", "swc-hsbs-formplugin", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SalaryParameterTreePlugin_2", "swc-hsbs-formplugin", new Object[0]);
            // Converts literal backslash-r-backslash-n sequences in the loaded text into a real
            // line break.
            msg = msg.replaceAll("\\\\r\\\\n", "\r\n");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_TAX_SAVE, this);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, this.getView().getModel().getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
        // Still true while the non-blocking dialog is open, which keeps afterDoOperation from
        // refreshing before the user answers.
        return this.getView().getModel().getDataChanged();
    }

    /**
     * 确认回调事件
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (CONFIRM_TAX_SAVE.equals(event.getCallBackId()) && event.getResult().equals(MessageBoxResult.Yes)) {
            // Returns to view mode before the refresh, so the toolbar again shows only edit after
            // the changes are discarded.
            changeViewStatus(OperationStatus.VIEW);
            this.getView().updateView();
        }
    }

    /**
     * 改变视图
     *
     * @param status
     */
    private void changeViewStatus(OperationStatus status) {
        this.getView().setStatus(status);
        // Example: VIEW gives isVisible true, which hides barsave and barcancel and shows baredit.
        // EDIT gives false and the reverse.
        boolean isVisible = OperationStatus.VIEW.equals(status);
        this.getView().setVisible(!isVisible, new String[]{BAR_SAVE, BAR_CANCEL});
        this.getView().setVisible(isVisible, new String[]{BAR_EDIT});
    }

}

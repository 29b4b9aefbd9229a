/*
 * Drives a parameter settings form that switches between a view mode and an edit mode. On bind,
 * the configuration id passed in the show parameters is used to load any stored parameter values.
 * If values are stored, the form opens read-only. If none are stored, it opens editable with a
 * blank control-type group and marks the next save as the first one. The id is kept in the page
 * cache and handed to each operation. Reset switches to edit mode, save is blocked when nothing
 * changed and returns to view mode on success, and cancel returns to view mode either directly or,
 * when there are unsaved edits, after the user confirms leaving through confirmCallBack.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizdatabillparam;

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
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @program kd.swc.hsbs.formplugin.web.basedata.bizdatabillparam
 * @description 业务数据录入参数设置编辑页面
 */
public class BizDataBillParameterEdit extends SWCDataBaseEdit{
    private  static final String SYSTEM_TYPE = "swc-hsbs-formplugin";
    private static final String SIMPLE_NAME = BizDataBillParameterEdit.class.getSimpleName();
    private static final String CONTENT_PANEL_AP = "contentpanelap";
    private static final String CONTROL_TYPE_GROUP = "controltypegroup";
    // 确认回调事件
    private static final String CONFIRM_CALL_EDIT = "confirm_call_edit";
    private static final String CONFIRM_CALL_SAVE = "confirm_call_save";
    private static final String CONFIRM_CALL_NOTSAVE = "confirm_call_not_save";
    private static final String BAR_SAVE = "barsave";
    private static final String OPKEY_SAVE = "save";
    private static final String BAR_RESET = "barreset";
    private static final String OPKEY_RESET = "reset";
    private static final String BAR_CANCEL = "barcancel";
    private static final String OPKEY_CANCEL = "cancel";
    private static final String PARAM_PAGEID = "PARAM_PAGEID";
    //第一次保存
    private boolean isFirstSave = false;
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addItemClickListeners(new String[]{BAR_RESET,BAR_CANCEL});
    }
    /**
     * 绑定数据前初始化参数
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter showParameter = getView().getFormShowParameter();
        // The id must be a numeric string, because initParameter parses it with Long.parseLong,
        // which throws NumberFormatException for null or non-numeric text. It is also cached so
        // beforeDoOperation can pass it to each operation.
        String nodeId = (String)showParameter.getCustomParam("id");
        //根据配置项id或获取业务数据修改单参数
        initParameter(nodeId);
        //将id放入页面缓存
        getPageCache().put("id",nodeId);
    }
    //设置说明标签的文字
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        Label label = getControl("labelap3");
        // Shows a localized explanation of how a time window limits approval, pushing to payroll
        // and withdrawal.
        label.setText(ResManager.loadKDString("设置了时间窗口的业务数据模板，在常规提报业务数据时，不仅需要在时间窗口截止时间前完成审批，也需要在截止时间前推送算薪；同时撤回也需要在时间窗口内进行撤回，否则将无法撤回成功。","BizDataBillParameterEdit_0",SYSTEM_TYPE));
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        //获取页面动作
        String operateKey = formOperate.getOperateKey();
        //将配置项id传给操作
        formOperate.getOption().setVariableValue("id", getPageCache().get("id"));
        // Reset only flips the form into edit mode. Save is cancelled with a tip when the model
        // reports no change; this check works because initParameter and afterDoOperation clear the
        // changed flag after their own programmatic updates.
        switch (operateKey) {
            case OPKEY_RESET:
                //重置
                toEditPage();
                break;
            case OPKEY_SAVE:
                //保存前判断值是否改变
                if (!getView().getModel().getDataChanged()) {
                    getView().showTipNotification(ResManager.loadKDString("参数设置未发生变化，无需保存。", "SalarySlipParameterEdit_1", SYSTEM_TYPE, new Object[0]));
                    args.setCancel(true);
                }
                break;
        }
    }
    //重写afterDoOperation
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A failed save or cancel keeps the current mode and button layout.
        if (!args.getOperationResult().isSuccess()) {
            return;
        }
        if (OPKEY_SAVE.equals(args.getOperateKey())) {
            //转到查看态
            toViewPage();
            getView().getModel().setDataChanged(false);
            // The success notice appears only after the first save of a configuration that had no
            // stored values. The flag is then cleared so that later saves and cancels behave as
            // they do for existing settings.
            if (isFirstSave) {
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SalarySlipParameterEdit_2", SYSTEM_TYPE, new Object[0]));
                isFirstSave = false;
            }
        }else if (OPKEY_CANCEL.equals(args.getOperateKey())){
            // While nothing has been saved yet, there is no stored state to show in view mode, so
            // cancel only refreshes the view and the form stays editable.
            if (isFirstSave) {
                getView().updateView();
                return;
            }
            //点击取消后，判断值是否修改
            if (!checkDataChange()) {
                //转到查看态
                toViewPage();
                // When there are unsaved edits, checkDataChange returns true while its dialog is
                // open, so the switch to view mode waits for confirmCallBack instead.
                getView().updateView();
            }
        }
    }
    /***
     * 检查页面是否发生变化
     * @return 是否发生变化
     */
    private boolean checkDataChange(){
        // Shows the confirm dialog only when the model has unsaved changes, and returns that flag.
        // The dialog is answered later through confirmCallBack under CONFIRM_CALL_NOTSAVE, so the
        // returned value reflects the state before the user responds.
        boolean isChange = getView().getModel().getDataChanged();
        if (isChange) {
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "SalaryParameterTreePlugin_0", SYSTEM_TYPE, new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SalaryParameterTreePlugin_1", SYSTEM_TYPE, new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SalaryParameterTreePlugin_2", SYSTEM_TYPE, new Object[0]);
            // Turns literal backslash-r-backslash-n text in the loaded message into a real line
            // break, in case the resource stores the escape as plain characters.
            msg = msg.replaceAll("\\\\r\\\\n", "\r\n");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_CALL_NOTSAVE, this);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            getView().showConfirm(msg, getView().getModel().getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
        return  getView().getModel().getDataChanged();
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Yes is the button labelled to leave without saving; any other answer keeps the form in
        // edit mode with the changes intact.
        if (CONFIRM_CALL_NOTSAVE.equals(event.getCallBackId()) && event.getResult().equals(MessageBoxResult.Yes)) {
            toViewPage();
            getView().updateView();
        }
    }
    /**
     * Edit mode hides reset and shows save and cancel. toViewPage below does the exact inverse, so
     * each mode exposes only the actions that apply in it.
     */
    private void toEditPage() {
        getView().setVisible(Boolean.FALSE, new String[]{BAR_RESET});
        getView().setVisible(Boolean.TRUE, new String[]{BAR_SAVE, BAR_CANCEL});
        getView().setStatus(OperationStatus.EDIT);
    }
    private void toViewPage() {
        getView().setVisible(Boolean.TRUE, new String[]{BAR_RESET});
        getView().setVisible(Boolean.FALSE, new String[]{BAR_SAVE, BAR_CANCEL});
        getView().setStatus(OperationStatus.VIEW);
    }
    /***
     * 初始化界面参数
     * @param cfgId 配置模板id
     */
    private void initParameter(String cfgId) {
        // A null map and a map without a control-type group value are both treated as never
        // configured.
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(Long.parseLong(cfgId));
        IDataModel model = getModel();
        // Records this form's page id in the parent view's cache under PARAM_PAGEID so the parent
        // can locate this page.
        getView().getParentView().getPageCache().put(PARAM_PAGEID, getView().getPageId());
        // 配置项非第一次修改设置
        if (paramMap != null && paramMap.get(CONTROL_TYPE_GROUP) != null) {
            // 转到查看态
            toViewPage();
            model.setValue(CONTROL_TYPE_GROUP, paramMap.get(CONTROL_TYPE_GROUP));
            getView().updateView(CONTENT_PANEL_AP);
        } else {
            // 设置为第一次保存参数
            isFirstSave = true;
            // 转到编辑态
            toEditPage();
            model.setValue(CONTROL_TYPE_GROUP, "");
            getView().updateView(CONTENT_PANEL_AP);
        }
        // Clears the changed flag set by the setValue above, so the save check and the cancel
        // prompt react only to the user's own edits.
        model.setDataChanged(false);
    }
}

/*
 * Drives an edit form for the "needlaw" salary parameter and fills two labels with localized
 * advice text. beforeBindData does nothing without an id. Otherwise it records this page's id in
 * the parent view's page cache and loads the parameter map, treating a missing map as empty. It
 * then sets the field and labels and opens in view mode with the dirty flag cleared. A save passes
 * the id to the operation and, on success, clears the flag, notifies the user and returns to view
 * mode; a successful edit switches to edit mode. A successful cancel prompts through
 * checkDataChange when the model is dirty. Nothing in this class sets the flag to true.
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
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class PaySubjectParamPlugin extends SWCDataBaseEdit {
    /**
     * Key in the parent view's page cache that holds this form's page id.
     */
    private static final String PARAM_PAGEID   = "PARAM_PAGEID";
    private static final String OPKEY_CANCEL   = "cancel";

    // 提示是否保存的弹框标识
    private static final String CONFIRM_PAYSUBJECT_SAVE = "confirm_paySubject_save";

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // 通过传参获取参数ID
        FormShowParameter showParameter = getView().getFormShowParameter();
        String nodeId  = (String) showParameter.getCustomParam("id");
        // With no id, the parent cache, the field, the labels and the status are all left
        // untouched.
        if (SWCStringUtils.isEmpty(nodeId)) {
            return;
        }
        // 将当前pageID存入父页面缓存
        this.getView().getParentView().getPageCache().put(PARAM_PAGEID, this.getView().getPageId());
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(Long.parseLong(nodeId));
        // An empty map in place of null lets the next lines run, setting "needlaw" to null.
        paramMap = paramMap != null ? paramMap : new HashMap<>(16);
        // 赋值第一块初始化参数页面
        IDataModel model = this.getModel();
        model.setValue("needlaw",paramMap.get("needlaw"));
        // setText silently skips a label key that has no control on the form.
        setText("labelap1", ResManager.loadKDString("系统建议将劳动合同主体、薪酬支付主体、参保单位、纳税单位都统一基于法律实体构建，这有助于识别法律法规风险。例如，员工的劳动合同主体与参保单位不一致，可能导致无法进行工伤保险理赔。",
                "PaySubjectParamPlugin_0", "swc-hsbs-formplugin", new Object[0]));
        setText("labelap2", ResManager.loadKDString("若初始上线时未设置关联法律实体，后续需要关联法律实体时需自行开启参数控制，并为系统已有的劳动合同主体、薪酬支付主体、参保单位、纳税单位关联法律实体。",
                "PaySubjectParamPlugin_1", "swc-hsbs-formplugin", new Object[0]));
        changeViewStatus(OperationStatus.VIEW);
        // Cleared after setValue so the loaded value is not counted as an unsaved change.
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // Reads the id straight from the show parameters again; no other operation receives
            // it.
            case "save":
                // 保存时给后台传递 参数ID
                operate.getOption().setVariableValue("id", (String)this.getView().getFormShowParameter()
                        .getCustomParam("id"));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        //获取操作,判断成功之后处理
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // A failed operation leaves the mode and the dirty flag as they were.
        if (args.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case "save":
                    // 保存操作以后，清除脏数据
                    getModel().setDataChanged(false);
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                            "SalarySlipParameterEdit_2", "swc-hsbs-formplugin", new Object[0]));
                    changeViewStatus(OperationStatus.VIEW);
                    break;
                case OPKEY_CANCEL:
                    // When dirty, checkDataChange raises the prompt and returns true, so this
                    // refresh runs only when nothing changed.
                    if (!checkDataChange()) {
                        this.getView().updateView();
                    }
                    break;
                case "edit":
                    // Edit mode is set only after the edit operation succeeds.
                    changeViewStatus(OperationStatus.EDIT);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // On Yes ("leave without saving") the view is only refreshed; the status is not changed
        // here.
        if (CONFIRM_PAYSUBJECT_SAVE.equals(event.getCallBackId()) && event.getResult().equals(MessageBoxResult.Yes)) {
            this.getView().updateView();
        }
    }


    /**
     * 检查是否有数据改变
     *
     * @return true：有， false：没有
     */
    private boolean checkDataChange() {
        // Nothing in this class marks the model dirty, so this reads only whatever flag the model
        // or base class has set.
        boolean isChange = this.getView().getModel().getDataChanged();
        // 当已更改和未保存数据时，提示
        if (isChange) {
            // Initial capacity 16; the map holds two button captions, for Cancel and Yes.
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑",
                    "EnableCostParamPlugin_2", "swc-hsbs-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出",
                    "EnableCostParamPlugin_3", "swc-hsbs-formplugin", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n"
                    + "若不保存，将丢失这些更改。", "EnableCostParamPlugin_4",
                    "swc-hsbs-formplugin", new Object[0]);
            // Turns a literal backslash-r-backslash-n sequence in the loaded text into a real line
            // break.
            msg = msg.replaceAll("\\\\r\\\\n", "\r\n");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                    CONFIRM_PAYSUBJECT_SAVE, this);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            // 模态显示
            this.getView().showConfirm(msg, this.getView().getModel().getChangeDesc(), options,
                    ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
        // The answer arrives later through confirmCallBack, so this returns the flag from before
        // the prompt; true means the prompt was shown.
        return this.getView().getModel().getDataChanged();
    }

    /**
     * 改变视图状态
     * @param status 操作状态
     */
    private void changeViewStatus(OperationStatus status) {
        // Only the view status changes; no toolbar items are shown or hidden here.
        getView().setStatus(status);
    }

    private void setText(String key, String content) {
        // The cast assumes the control under this key is a Label; a null control skips the update.
        Label labelAp = (Label) this.getView().getControl(key);
        if(labelAp != null) {
            labelAp.setText(content);
        }
    }

}

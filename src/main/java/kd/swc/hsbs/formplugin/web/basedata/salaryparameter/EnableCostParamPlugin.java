/*
 * Drives an edit form for one salary parameter, the radio field "isenablecostradio", switching
 * between view and edit modes. On bind it loads the parameter map for the numeric id passed in the
 * form's custom params, copies its "enableCost" entry into the field, then opens in view mode with
 * the dirty flag cleared. A save hands the same id to the operation, and after success the form
 * returns to view mode. A successful edit switches to edit mode. A successful cancel either
 * refreshes the view at once or, when there are unsaved changes, asks first through
 * checkDataChange and confirmCallBack. changeViewStatus keeps the toolbar in step with the mode.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
 * 成本参数
 */
public class EnableCostParamPlugin extends SWCDataBaseEdit {

    /**
     * Toolbar item keys toggled by changeViewStatus: save and cancel are shown only in edit mode,
     * edit only in view mode.
     */
    private static final String BAR_SAVE  = "barsave";
    private static final String BAR_EDIT  = "baredit";
    private static final String BAR_CANCEL = "barcancel";
    /**
     * Must equal the cancel operation key matched in afterDoOperation.
     */
    private static final String OPKEY_CANCEL = "cancel";
    // 提示是否保存的弹框标识
    private static final String CONFIRM_COSTPARAM_SAVE = "confirm_costparam_save";

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        //通过传参ID获取参数的值
        FormShowParameter showParameter = getView().getFormShowParameter();
        // The id must be a numeric string; a missing or non-numeric id makes Long.parseLong throw
        // before anything is bound.
        String nodeId = (String)showParameter.getCustomParam("id");
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(Long.parseLong(nodeId));
        // With no parameter found, the radio keeps its model default, but the form still opens in
        // view mode.
        if (paramMap != null) {
            IDataModel model = this.getModel();
            Boolean enableCost = (Boolean) paramMap.get("enableCost");
            model.setValue("isenablecostradio", enableCost);
        }
        // 初始为查看状态
        changeViewStatus(OperationStatus.VIEW);
        // Cleared after the setValue above so the loaded value is not counted as an unsaved
        // change.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // Only save receives the id, through the operation's option variables; other
            // operations pass nothing.
            case "save":
                // 保存操作 传递参数给后台
                operate.getOption().setVariableValue("id",
                        (String)getView().getFormShowParameter().getCustomParam("id"));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String opKey = operate.getOperateKey();
        // A failed operation leaves the mode and the dirty flag as they were.
        if (args.getOperationResult().isSuccess()) {
            switch (opKey) {
                case "save":
                    // Clearing the flag here means a later cancel will not prompt for changes that
                    // are already saved.
                    getModel().setDataChanged(false);
                    changeViewStatus(OperationStatus.VIEW);
                    break;
                case OPKEY_CANCEL:
                    // When the form is dirty, checkDataChange shows the prompt itself and returns
                    // true, so this refresh runs only when nothing changed; the dirty path
                    // finishes in confirmCallBack.
                    if (!this.checkDataChange()) {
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
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        switch (name) {
            // In this class, only this field sets the dirty flag that checkDataChange tests.
            case "isenablecostradio":
                // 属性值变化时，置为有改动未保存；
                getModel().setDataChanged(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Yes carries the "leave without saving" caption; Cancel ("back to editing") falls through
        // and keeps edit mode.
        if (CONFIRM_COSTPARAM_SAVE.equals(event.getCallBackId()) && event.getResult().equals(MessageBoxResult.Yes)){
            changeViewStatus(OperationStatus.VIEW);
            this.getView().updateView();
        }
    }


    /**
     * 检查是否有数据改变
     *
     * @return true：有， false：没有
     */
    private boolean checkDataChange() {
        boolean isChange = this.getView().getModel().getDataChanged();
        // 当已更改和未保存数据时，提示
        if (isChange) {
            // Replaces the default captions of the Cancel and Yes buttons in the OKCancel box.
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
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
            // The callback id routes the user's answer to confirmCallBack.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                    CONFIRM_COSTPARAM_SAVE, this);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            // 模态显示
            this.getView().showConfirm(msg, this.getView().getModel().getChangeDesc(), options,
                    ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
        // The answer arrives later through confirmCallBack, so this still reads the flag as it was
        // before the prompt; true means the prompt was shown.
        return this.getView().getModel().getDataChanged();
    }

    /**
     * 改变视图状态
     *
     * @param status 操作状态
     */
    private void changeViewStatus(OperationStatus status) {
        getView().setStatus(status);
        // True means view mode; edit mode reverses the two visibility calls below.
        Boolean isVisible = OperationStatus.VIEW.equals(status);
        getView().setVisible(!isVisible, new String[] {BAR_SAVE, BAR_CANCEL});
        getView().setVisible(isVisible, new String[] {BAR_EDIT});
    }

}

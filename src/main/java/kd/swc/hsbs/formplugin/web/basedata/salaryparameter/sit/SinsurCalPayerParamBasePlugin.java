/*
 * Edits one salary parameter: the basis for choosing the social insurance paying unit, held in the
 * field welfarepayerdependon. Before binding, initParam loads the value for the parameter named by
 * the custom param "id", and the form opens read-only. The edit operation switches to edit mode.
 * Save passes the same id to the operation and then returns to view mode. If there are unsaved
 * changes, cancel asks for confirmation through checkDataChange, and confirmCallBack reloads the
 * stored value only when the user answers Yes. The model's data-changed flag is shared state:
 * propertyChanged sets it, and loading, saving and a confirmed cancel clear it.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter.sit;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 社保缴纳单位依据的薪酬参数
 */
public class SinsurCalPayerParamBasePlugin extends SWCDataBaseEdit {

    // 保存
    private static final String BAR_SAVE = "barsave";
    // 编辑
    private static final String BAR_EDIT = "baredit";
    // 取消
    private static final String BAR_CANCEL = "barcancel";
    // 点击取消
    private static final String OPKEY_CANCEL = "cancel";
    // 确认取消
    private static final String CONFIRM_CANCEL = "confirm_cancel";

    private static final Log LOGGER = LogFactory.getLog(SinsurCalPayerParamBasePlugin.class);

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        initParam();
        changeViewStatus(OperationStatus.VIEW);
        // The flag is cleared last so that setting the loaded value in initParam does not count as
        // a user edit.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
                // The save operation reads the parameter id from the option variable "id", copied
                // here from the form's custom param.
                operate.getOption().setVariableValue("id",
                    (String)this.getView().getFormShowParameter().getCustomParam("id"));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if (args.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case "save":
                    this.getModel().setDataChanged(false);
                    this.changeViewStatus(OperationStatus.VIEW);
                    break;
                case OPKEY_CANCEL:
                    // With no unsaved changes the view is simply refreshed; otherwise a confirm
                    // box is shown and the reset happens later in confirmCallBack.
                    if (!checkDataChange()) {
                        this.getView().updateView();
                    }
                    break;
                case "edit":
                    this.changeViewStatus(OperationStatus.EDIT);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only this field marks the model changed, and checkDataChange reads that flag when the
        // user cancels.
        if ("welfarepayerdependon".equals(e.getProperty().getName())) {
            this.getModel().setDataChanged(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only the Yes button ("直接退出") discards the edits; Cancel ("返回编辑") leaves the form in edit
        // mode with its changes intact.
        if (CONFIRM_CANCEL.equals(e.getCallBackId()) && e.getResult().equals(MessageBoxResult.Yes)) {
            initParam();
            this.changeViewStatus(OperationStatus.VIEW);
            this.getView().updateView();
            this.getModel().setDataChanged(false);
        }
    }

    private boolean checkDataChange() {
        boolean isChange = this.getView().getModel().getDataChanged();
        if (isChange) {
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("返回编辑", "SinsurCalPayerParamBasePlugin_0", "swc-hsbs-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("直接退出", "SinsurCalPayerParamBasePlugin_1", "swc-hsbs-formplugin", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SinsurCalPayerParamBasePlugin_2", "swc-hsbs-formplugin", new Object[0]);
            // Turns any literal backslash-r backslash-n text in the loaded resource string into
            // real line breaks.
            msg = msg.replaceAll(("\\\\r\\\\n"), ("\r\n"));
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_CANCEL, this);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            // The callback id CONFIRM_CANCEL routes the user's answer to confirmCallBack, and the
            // model's change description is shown as detail.
            this.getView().showConfirm(msg, this.getView().getModel().getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
        // True means a prompt was shown and the caller must not refresh yet.
        return isChange;
    }

    /**
     * 切换界面操作状态
     */
    private void changeViewStatus(OperationStatus status) {
        this.getView().setStatus(status);
        // VIEW shows only the edit button; any other status shows save and cancel and hides edit.
        Boolean isVisible = OperationStatus.VIEW.equals(status);
        this.getView().setVisible(!isVisible, BAR_SAVE, BAR_CANCEL);
        this.getView().setVisible(isVisible, BAR_EDIT);
    }

    /**
     * 初始化界面参数值
     */
    private void initParam() {
        FormShowParameter showParameter = getView().getFormShowParameter();
        String nodeId = (String)showParameter.getCustomParam("id");
        // nodeId must be a numeric string; if it is missing or not a number, Long.parseLong
        // throws. If the service returns null, the field keeps its current value.
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(Long.parseLong(nodeId));
        if (paramMap != null) {
            LOGGER.info("初始化结果缓存", paramMap);
            IDataModel model = this.getModel();
            String welfarePayerDependon = (String)paramMap.get("welfarepayerdependon");
            model.setValue("welfarepayerdependon", welfarePayerDependon);
        }
    }
}

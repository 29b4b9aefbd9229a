/*
 * Drives an edit form for the "enablefinance" salary parameter, loaded by the numeric id passed in
 * the form's custom params. beforeBindData fills the field through initParameter and keeps the id
 * in the page cache. beforeDoOperation reads the id back from that cache when saving. Edit mode is
 * entered before the edit operation runs. A successful save returns to view mode, clears the dirty
 * flag, notifies the user and refreshes an application cache entry through setFinanceCacheMap. A
 * cancel with unsaved changes prompts through checkDataChange, and confirmCallBack handles the
 * answer.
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
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class FinanceParamPlugin extends SWCDataBaseEdit {
    /**
     * Used both as the model field key and as the key read from the parameter map, so the map
     * entry must carry this exact name.
     */
    private static final String ENABLE_FINANCE = "enablefinance";

    private static final String OPKEY_SAVE     = "save";
    private static final String OPKEY_EDIT     = "edit";
    private static final String OPKEY_CANCEL   = "cancel";

    private static final String BAR_SAVE       = "barsave";
    private static final String BAR_EDIT       = "baredit";
    private static final String BAR_CANCEL     = "barcancel";

    // 提示是否保存的弹框标识
    private static final String CONFIRM_FINANCE_SAVE = "confirm_finance_save";

    /**
     * Key in the parent view's page cache that holds this form's page id.
     */
    private static final String PARAM_PAGEID   = "PARAM_PAGEID";

    /**
     * Serves both as the application cache name and as the key stored inside it.
     */
    private static final String HSBS_FINANCE_PARAM = "hsbs_finance_param";

    /**
     * Lookup key for setFinanceCacheMap, which fetches by this string, unlike the numeric id used
     * when the form loads.
     */
    private static final String FINANCE_SWC = "finance_swc";

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // 通过传参获取参数ID
        FormShowParameter showParameter = getView().getFormShowParameter();
        // A missing or non-numeric id makes initParameter throw at Long.parseLong, before the id
        // is cached below.
        String nodeId  = (String) showParameter.getCustomParam("id");
        initParameter(nodeId);
        // Kept in the page cache so beforeDoOperation can pass it to the save without rereading
        // the show parameters.
        getView().getPageCache().put("id", nodeId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case OPKEY_SAVE:
                // 保存时给后台传递 参数ID
                operate.getOption().setVariableValue("id", this.getView().getPageCache().get("id"));
                break;
            // The mode switches before the edit operation runs, so the toolbar changes even if
            // that operation then fails.
            case OPKEY_EDIT:
                changeViewStatus(OperationStatus.EDIT);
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
        // A failed save or cancel changes neither the mode nor the dirty flag.
        if (args.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case OPKEY_SAVE:
                    // 保存操作以后，清除脏数据
                    changeViewStatus(OperationStatus.VIEW);
                    getModel().setDataChanged(false);
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                            "FinanceParamPlugin_1", "swc-hsbs-formplugin", new Object[0]));
                    // 保存后更新缓存
                    setFinanceCacheMap();
                    break;
                case OPKEY_CANCEL:
                    // When dirty, checkDataChange raises the prompt and returns true, so the
                    // refresh here runs only when nothing changed.
                    if (!checkDataChange()) {
                        this.getView().updateView();
                    }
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
            case ENABLE_FINANCE:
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
        // Only the Yes ("leave without saving") answer acts; Cancel keeps edit mode and the
        // unsaved value.
        if (CONFIRM_FINANCE_SAVE.equals(event.getCallBackId()) && event.getResult().equals(MessageBoxResult.Yes)) {
            changeViewStatus(OperationStatus.VIEW);
            this.getView().updateView();
        }
    }

    /**
     * 初始化参数 ，给界面赋初始值
     *
     * @param cfgId 参数ID
     */
    private void initParameter(String cfgId) {
        // Parsing happens before any view change, so a bad id leaves the form unbound.
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(Long.parseLong(cfgId));
        IDataModel model = this.getModel();
        // Tells the parent view which page holds this parameter form. A parent view must exist.
        this.getView().getParentView().getPageCache().put(PARAM_PAGEID, this.getView().getPageId());
        // Both branches end in view mode; only a found parameter sets the field, refreshes the
        // panel and clears the dirty flag.
        if (paramMap != null) {
            Boolean enableFinance = (Boolean) paramMap.get(ENABLE_FINANCE);
            model.setValue(ENABLE_FINANCE, enableFinance);
            changeViewStatus(OperationStatus.VIEW);
            // 刷新内容面板
            getView().updateView("contentpanelap");
            // Cleared last so that setting the loaded value above is not counted as an unsaved
            // change.
            model.setDataChanged(false);
        } else {
            changeViewStatus(OperationStatus.VIEW);
        }
    }

    /**
     * Static, so it needs no form instance; whatever getSalaryParam returns, including null, goes
     * to put.
     */
    public static void setFinanceCacheMap() {
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(FINANCE_SWC);
        ISWCAppCache appCache = SWCAppCache.get(HSBS_FINANCE_PARAM);
        appCache.put(HSBS_FINANCE_PARAM, paramMap);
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
            // Relabels the Cancel and Yes buttons of the OKCancel box.
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "FinanceParamPlugin_2",
                    "swc-hsbs-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "FinanceParamPlugin_3",
                    "swc-hsbs-formplugin", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n"
                    + "若不保存，将丢失这些更改。", "FinanceParamPlugin_4",
                    "swc-hsbs-formplugin", new Object[0]);
            // Turns a literal backslash-r-backslash-n sequence in the loaded text into a real line
            // break.
            msg = msg.replaceAll("\\\\r\\\\n", "\r\n");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_FINANCE_SAVE, this);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            // 模态显示
            this.getView().showConfirm(msg, this.getView().getModel().getChangeDesc(),
                    options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
        // The answer comes later through confirmCallBack, so this returns the flag from before the
        // prompt; true means the prompt was shown.
        return this.getView().getModel().getDataChanged();
    }

    /**
     * 改变视图状态
     *
     * @param status 操作状态
     */
    private void changeViewStatus(OperationStatus status) {
        getView().setStatus(status);
        // True means view mode: save and cancel are hidden and edit is shown; edit mode does the
        // reverse.
        boolean isVisible = OperationStatus.VIEW.equals(status);
        getView().setVisible(!isVisible, new String[] {BAR_SAVE, BAR_CANCEL});
        getView().setVisible(isVisible, new String[] {BAR_EDIT});
    }

}

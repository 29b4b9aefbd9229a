/*
 * Edits the payslip encryption level parameter of the configuration node whose id arrives as the
 * custom parameter "id". When the form binds, it loads the stored parameter. With no stored level
 * the page opens in edit mode; otherwise it opens read-only. Reset and save both pass through a
 * confirmation dialog whose callback id decides what Yes does, and a save confirmed with Yes is
 * re-invoked carrying the option variable "save" = "true" so that it passes the confirmation step.
 * The page cache holds the node id and the "isFirstSave" flag, and the distributed lock
 * "salaryslipparameterlock" is force-released after a successful save or a declined save
 * confirmation.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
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
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 【功能描述】薪资核算，参数设置，工资条加密设置
 *
 */
public class SalarySlipParameterEdit extends SWCDataBaseEdit {
    /**
     * Resource project passed to every ResManager.loadKDString call.
     */
    private static final String SYSTEM_TYPE = "swc-hsbs-formplugin";
    /**
     * Prefix for resource keys, giving for example "SalarySlipParameterEdit_1".
     */
    private static final String SIMPLE_NAME = SalarySlipParameterEdit.class.getSimpleName();

    // 区域panel
    private static final String CONTENT_PANEL_AP = "contentpanelap";
    private static final String ENCRYPT_LEVEL_GROUP = "encryptlevelgroup";

    // 确认回调
    private static final String CONFIRM_CALL_EDIT = "confirm_call_edit"; // 重置
    private static final String CONFIRM_CALL_SAVE = "confirm_call_save"; // 保存
    private static final String CONFIRM_CALL_NOTSAVE = "confirm_call_not_save"; // 取消

    private static final String BAR_SAVE = "barsave";
    private static final String OPKEY_SAVE = "save";

    private static final String BAR_RESET = "barreset";
    private static final String OPKEY_RESET = "reset";

    private static final String BAR_CANCEL = "barcancel";
    private static final String OPKEY_CANCEL = "cancel";

    /**
     * Key under which this page's id is stored in the parent view's page cache.
     */
    private static final String PARAM_PAGEID = "PARAM_PAGEID";

    /**
     * Name of the distributed lock taken around a confirmed save and force-released when the save
     * finishes or is declined.
     */
    private static final String SALARY_SLIP_PARAMETER_LOCK = "salaryslipparameterlock";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds click listening for the reset and cancel toolbar items on top of whatever the base
        // class registers.
        this.addItemClickListeners(BAR_RESET, BAR_CANCEL);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // initParameter parses this with Long.parseLong, so a missing or non-numeric id fails the
        // bind.
        String nodeId = (String) formShowParameter.getCustomParam("id");
        initParameter(nodeId);
        // Cached so that beforeDoOperation can attach the id to every operation as the option
        // variable "id".
        this.getPageCache().put("id", nodeId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperateOption option = formOperate.getOption();
        // Every operation, not only save, receives the node id.
        option.setVariableValue("id", this.getPageCache().get("id"));
        switch (operateKey) {
            case OPKEY_RESET: // 重置
                // Reset is not cancelled here. The dialog's Yes switches the page to edit mode
                // through CONFIRM_CALL_EDIT.
                this.showConfirmMessage(CONFIRM_CALL_EDIT);
                break;
            case OPKEY_SAVE: // 保存
                // An unmodified model blocks the save with a tip, so the dirty flag cleared in
                // initParameter matters.
                if (!this.getView().getModel().getDataChanged()) {
                    String msg = ResManager.loadKDString("参数设置未变化，无需保存。", SIMPLE_NAME + "_1",
                        SYSTEM_TYPE, new Object[0]);
                    this.getView().showTipNotification(msg);
                    args.setCancel(true);
                } else if (this.getReleaseCache()) {
                    String msg = ResManager.loadKDString("发布工资条中，请稍后再试。", "SalarySlipParameterEdit_4",
                        SYSTEM_TYPE, new Object[0]);
                    this.getView().showErrorNotification(msg);
                    args.setCancel(true);
                    return;
                } else {
                    // The first pass has no "save" variable, so isSave stays "false": the dialog
                    // opens and this operation is cancelled. The confirmed re-invocation carries
                    // "true" and skips this block, which lets the save run.
                    String isSave = "false";
                    if (formOperate.getOption().containsVariable(OPKEY_SAVE)) {
                        isSave = formOperate.getOption().getVariableValue(OPKEY_SAVE);
                    }
                    if (!Boolean.parseBoolean(isSave)) {
                        this.showConfirmMessage(CONFIRM_CALL_SAVE);
                        args.setCancel(true);
                        // 释放锁
                        if (null != DLock.getLockInfo(SALARY_SLIP_PARAMETER_LOCK)) {
                            DLock.forceUnlock(SALARY_SLIP_PARAMETER_LOCK);
                        }
                        DLock lock = DLock.create(SALARY_SLIP_PARAMETER_LOCK);
                        lock.lock();
                        lock.close();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only successful operations change the page state.
        if (args.getOperationResult().isSuccess()) {
            if (OPKEY_SAVE.equals(args.getOperateKey())) {
                this.toViewPage();
                this.getView().getModel().setDataChanged(false);
                // The first save shows a plain success message and clears the flag. Every later
                // save is treated as a reset and warns that historical payslips are cleared.
                if (Boolean.parseBoolean(this.getPageCache().get("isFirstSave"))) {
                    String msg = ResManager.loadKDString("保存成功。", SIMPLE_NAME + "_2", SYSTEM_TYPE,
                        new Object[0]);
                    this.getView().showSuccessNotification(msg);
                    this.getPageCache().put("isFirstSave", "false");
                } else {
                    String msg = ResManager.loadKDString(
                        "重置成功，历史工资条数据将被全部清除，可前往薪资核算应用-薪资核算-薪资核算任务进行历史数据重推。",
                        SIMPLE_NAME + "_3", SYSTEM_TYPE, new Object[0]);
                    this.getView().showSuccessNotification(msg);
                }
                // Releases the lock taken when the save was confirmed.
                if (null != DLock.getLockInfo(SALARY_SLIP_PARAMETER_LOCK)) {
                    DLock.forceUnlock(SALARY_SLIP_PARAMETER_LOCK);
                }
            } else if (OPKEY_CANCEL.equals(args.getOperateKey())) {
                // With no changes, the page returns to view mode at once. Otherwise
                // checkDataChange opens a dialog, and CONFIRM_CALL_NOTSAVE finishes the exit.
                if (!this.checkDataChange()) {
                    this.toViewPage();
                    this.getView().updateView();
                }
            }
        }
    }

    /**
     * 验证是否有修改，有修改时提示是否不保存直接退出
     */
    private boolean checkDataChange() {
        // Shows a discard-changes dialog only when the model is dirty and returns the dirty flag,
        // so a false result means the caller may leave edit mode directly.
        boolean isChange = this.getView().getModel().getDataChanged();
        if (isChange) {
            Map<Integer, String> btnNameMaps = new HashMap<>();
            // Relabels the buttons: Cancel becomes "return to editing" and Yes becomes "exit
            // directly".
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("返回编辑", "SalaryParameterTreePlugin_0", SYSTEM_TYPE, new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("直接退出", "SalaryParameterTreePlugin_1", SYSTEM_TYPE, new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。",
                "SalaryParameterTreePlugin_2", SYSTEM_TYPE, new Object[0]);
            // The regex matches a literal backslash-r-backslash-n in the loaded text and turns it
            // into a real line break.
            msg = msg.replaceAll("\\\\r\\\\n", "\r\n");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_CALL_NOTSAVE, this);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, this.getView().getModel().getChangeDesc(), options, ConfirmTypes.Save,
                confirmCallBacks, btnNameMaps);
        }
        return this.getView().getModel().getDataChanged();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Routes on the callback id. Results other than Yes are ignored, except for the save
        // confirmation.
        if (CONFIRM_CALL_EDIT.equals(e.getCallBackId())) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                this.toEditPage();
            }
        } else if (CONFIRM_CALL_NOTSAVE.equals(e.getCallBackId())) {
            // 直接关闭
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                this.toViewPage();
                this.getView().updateView();
            }
        } else if (CONFIRM_CALL_SAVE.equals(e.getCallBackId())) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                // 保存
                OperateOption operation = OperateOption.create();
                operation.setVariableValue(OPKEY_SAVE, "true");
                this.getView().invokeOperation(OPKEY_SAVE, operation);
            } else {
                // 如果取消操作，则解锁
                if (null != DLock.getLockInfo(SALARY_SLIP_PARAMETER_LOCK)) {
                    DLock.forceUnlock(SALARY_SLIP_PARAMETER_LOCK);
                }
            }
        }
    }

    private void toEditPage() {
        // Edit mode hides reset and shows save and cancel; toViewPage is the exact inverse.
        this.getView().setVisible(Boolean.FALSE, new String[]{BAR_RESET});
        this.getView().setVisible(Boolean.TRUE, new String[]{BAR_SAVE, BAR_CANCEL});
        this.getView().setStatus(OperationStatus.EDIT);
    }

    private void toViewPage() {
        this.getView().setVisible(Boolean.TRUE, new String[]{BAR_RESET});
        this.getView().setVisible(Boolean.FALSE, new String[]{BAR_SAVE, BAR_CANCEL});
        this.getView().setStatus(OperationStatus.VIEW);
    }

    /**
     * 初始参数
     */
    private void initParameter(String cfgId) {
        Map<String, Object> paramMap =
            SWCSalaryParameterServiceHelper.getSalaryParam(Long.parseLong(cfgId));
        IDataModel model = this.getModel();
        // Publishes this page id to the parent view under PARAM_PAGEID.
        this.getView().getParentView().getPageCache().put(PARAM_PAGEID, this.getView().getPageId());
        // No stored encryption level means first-time setup: open in edit mode with an empty
        // selection. The page cache keeps the first-save flag per page until the first successful
        // save.
        if (paramMap == null || paramMap.get("encryptlevel") == null) {
            this.getPageCache().put("isFirstSave", "true");
            this.toEditPage();
            model.setValue(ENCRYPT_LEVEL_GROUP, "");
            this.getView().updateView(CONTENT_PANEL_AP);
        } else {
            this.getPageCache().put("isFirstSave", "false");
            this.toViewPage();
            model.setValue(ENCRYPT_LEVEL_GROUP, paramMap.get("encryptlevel"));
            this.getView().updateView(CONTENT_PANEL_AP);
        }
        // Clears the dirty flag raised by the setValue above, so an untouched page is treated as
        // unchanged by the save guard and the cancel check.
        model.setDataChanged(false);
    }

    /**
     * 显示提示框
     */
    private void showConfirmMessage(String callBackId) {
        // The same reset warning is shown for both reset and save confirmations. Only the callback
        // id differs.
        String message = ResManager.loadKDString(
            "重置成功后，已发布工资条将会全部清除，员工将无法查询历史工资条数据。正在发布的工资条将会发布失败。请谨慎操作！确定继续？",
            SIMPLE_NAME + "_0", SYSTEM_TYPE, new Object[0]);
        this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
            new ConfirmCallBackListener(callBackId));
    }

    /**
     * Queries every hsas_calsalarysliprecord row with salarystatus "1" and, for each id, looks up
     * the app cache "SWC_CAL_SALARY_<id>", for example "SWC_CAL_SALARY_1001". It returns true at
     * the first cache holding "calTaskIdList", and false when no rows match. Locale.ROOT keeps the
     * key format independent of the user's locale.
     */
    private boolean getReleaseCache() {
        SWCDataServiceHelper calRecordHelper =
            new SWCDataServiceHelper("hsas_calsalarysliprecord");
        QFilter filter = new QFilter("salarystatus", "=", "1");
        DynamicObject[] dyobjs = calRecordHelper.query("id", new QFilter[] {filter});
        for (DynamicObject dynamicObject : dyobjs) {
            Long recordId = dynamicObject.getLong("id");
            ISWCAppCache appCache =
                SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
            if (appCache.get("calTaskIdList", List.class) != null) {
                return true;
            }
        }
        return false;
    }
}

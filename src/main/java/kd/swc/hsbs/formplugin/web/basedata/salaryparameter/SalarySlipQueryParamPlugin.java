/*
 * Edits payslip query settings for the configuration node passed as the custom parameter "id".
 * When the form binds, stored parameter values are copied onto model properties of the same name,
 * the custom range panel is shown only for range code "4", and the page opens read-only. The edit,
 * save and cancel operations switch the page state in afterDoOperation. Save is rejected when a
 * custom range lacks a positive count or a unit. propertyChanged marks the model dirty for entity
 * properties and resets or defaults the custom range fields when the range changes. Cancelling
 * with changes asks for confirmation through CONFIRM_CANCEL.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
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
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.datachanged.BizChangedHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 【功能描述】薪资核算参数设置，工资条查询设置
 *
 */
public class SalarySlipQueryParamPlugin extends SWCDataBaseEdit {

    /**
     * Resource project passed to every ResManager.loadKDString call.
     */
    private static final String SYSTEM_TYPE = "swc-hsbs-formplugin";

    private static final String BAR_SAVE = "barsave";
    private static final String BAR_EDIT = "baredit";
    private static final String BAR_CANCEL = "barcancel";
    private static final String OPKEY_SAVE = "save";
    private static final String OPKEY_CANCEL = "cancel";

    /**
     * 确认回调
     */
    private static final String CONFIRM_CANCEL = "confirm_cancel";

    // 父页面缓存中存放本页面pageId的键
    private static final String PARAM_PAGEID = "PARAM_PAGEID";

    // 查询范围
    private static final String QUERYDATERANGE = "querydaterange";

    // 自定义查询范围编码
    private static final String QUERYDATERANGE_CUSTOM = "4";

    // 自定义查询范围区域
    private static final String CUSTOMQUERYFLEX = "customqueryflex";

    /**
     * Number of units in a custom query range. It must be greater than 0 when saving with range
     * "4".
     */
    private static final String QUERYNUM = "querynum";

    /**
     * Unit of a custom query range. It is set to "Y" when the custom range is chosen and cleared
     * otherwise.
     */
    private static final String QUERYDATE = "querydate";

    /**
     * Names of the entity's properties, filled lazily by getPropertyCodeSet and kept for the life
     * of this plugin instance.
     */
    private Set<String> propertyCodeSet;

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String nodeId = (String) formShowParameter.getCustomParam("id");

        // Publishes this page id to the parent view under PARAM_PAGEID.
        this.getView().getParentView().getPageCache().put(PARAM_PAGEID, this.getView().getPageId());
        // 初始参数
        Map<String, Object> paramMap =
            SWCSalaryParameterServiceHelper.getSalaryParam(Long.parseLong(nodeId));
        // A null parameter map leaves the model defaults. Only non-null values whose key is a
        // property name of this entity are copied, inside beginInit and endInit so the range's
        // change handler does not reset the stored unit.
        if (paramMap != null) {
            // This local variable shadows the field; the getter fills the field as a side effect.
            Set<String> propertyCodeSet = getPropertyCodeSet();
            if (!CollectionUtils.isEmpty(propertyCodeSet)) {
                IDataModel model = this.getModel();
                model.beginInit();
                for (String code : propertyCodeSet) {
                    if (paramMap.get(code) != null) {
                        model.setValue(code, paramMap.get(code));
                    }
                }
                model.endInit();
            }
        }

        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Evaluated after the stored values are copied, so a stored range "4" opens with the
        // custom panel visible.
        this.getView().setVisible(QUERYDATERANGE_CUSTOM.equals(dataEntity.getString(QUERYDATERANGE)),
            new String[] {CUSTOMQUERYFLEX});

        // Opens read-only and clears the dirty flag raised by the copied values.
        changeViewStatus(OperationStatus.VIEW);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case OPKEY_SAVE:
                // Passes the node id to the save operation as the option variable "id".
                operate.getOption().setVariableValue("id",
                    (String) this.getView().getFormShowParameter().getCustomParam("id"));

                // 自定义查询范围时,数量与日期单位都不能为空
                DynamicObject dataEntity = this.getModel().getDataEntity();
                // For example, range "4" with querynum 0 is blocked, and range "4" with querynum 3
                // and an empty querydate is blocked. Any range other than "4" is never blocked
                // here.
                boolean isMustPut =
                    QUERYDATERANGE_CUSTOM.equals(dataEntity.getString(QUERYDATERANGE))
                        && (dataEntity.getInt(QUERYNUM) <= 0
                            || SWCStringUtils.isEmpty(dataEntity.getString(QUERYDATE)));
                if (isMustPut) {
                    // 自定义查询范围不能为空
                    this.getView()
                        .showTipNotification(
                            ResManager.loadKDString("自定义查询范围不能为空。", "SalarySlipQueryParamPlugin_0",
                                SYSTEM_TYPE, new Object[0]));
                    args.setCancel(true);
                    return;
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The operation key is read from the FormOperate source.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (args.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case OPKEY_SAVE:
                    this.getModel().setDataChanged(false);
                    changeViewStatus(OperationStatus.VIEW);
                    break;
                // With no changes, the view is only refreshed. With changes, checkDataChange opens
                // a dialog and confirmCallBack completes the exit.
                case OPKEY_CANCEL:
                    if (!this.checkDataChange()) {
                        this.getView().updateView();
                    }
                    break;
                // The literal key "edit" switches the page into edit mode.
                case "edit":
                    changeViewStatus(OperationStatus.EDIT);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Set<String> propertyCodes = getPropertyCodeSet();
        // Any change to an entity property marks the model dirty, including the querynum and
        // querydate values set below. It also removes the business-change marks of the five listed
        // date fields.
        if (propertyCodes.contains(name)) {
            this.getModel().setDataChanged(true);
            // 移除指定字段的业务变更标记
            BizChangedHelper.operateBizChangedSet(this.getModel().getDataEntity(true),
                Arrays.asList("payrolldate", "paydate", "startdate", "enddate", "releasetime"),
                BizChangedHelper.OperateEnum.DELETE);

        }

        // 查询范围
        if (QUERYDATERANGE.equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            if (changeSet != null) {
                // Only the first change entry is read. String.valueOf turns a null new value into
                // "null", which counts as not custom.
                String newValue = String.valueOf(changeSet[0].getNewValue());
                boolean isCustom = QUERYDATERANGE_CUSTOM.equals(newValue);
                this.getView().setVisible(isCustom, new String[] {CUSTOMQUERYFLEX});
                if (!isCustom) {
                    // A non-custom range clears both custom fields. Choosing custom defaults the
                    // unit to "Y" and leaves the count for the user, which the save check then
                    // requires to be positive.
                    this.getModel().setValue(QUERYNUM, null);
                    this.getModel().setValue(QUERYDATE, null);
                } else {
                    this.getModel().setValue(QUERYDATE, "Y");
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Yes discards the edit: the page returns to view mode, the view is refreshed and the
        // dirty flag is cleared.
        if (CONFIRM_CANCEL.equals(e.getCallBackId())) {
            // 直接关闭
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                changeViewStatus(OperationStatus.VIEW);
                this.getView().updateView();
                this.getModel().setDataChanged(false);
            }
        }
    }

    /**
     * 验证是否有修改，有修改时提示是否不保存直接退出
     */
    private boolean checkDataChange() {
        boolean isChange = this.getView().getModel().getDataChanged();
        if (isChange) {
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("返回编辑", "TaxUnitParamBasePlugin_0", SYSTEM_TYPE, new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("直接退出", "TaxUnitParamBasePlugin_1", SYSTEM_TYPE, new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。",
                "TaxUnitParamBasePlugin_2", SYSTEM_TYPE, new Object[0]);
            msg = msg.replaceAll("\\\\r\\\\n", "\r\n");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_CANCEL, this);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, this.getView().getModel().getChangeDesc(), options, ConfirmTypes.Save,
                    confirmCallBacks, btnNameMaps);
        }
        // Returns the flag read before the dialog. True means the dialog is open and the callback
        // will finish the exit.
        return isChange;
    }

    private void changeViewStatus(OperationStatus status) {
        this.getView().setStatus(status);
        // View status shows only the edit button, and any other status shows save and cancel
        // instead.
        Boolean isVisible = OperationStatus.VIEW.equals(status) ? Boolean.TRUE : Boolean.FALSE;
        // 按状态切换保存、取消与修改按钮的显示
        this.getView().setVisible(!isVisible, new String[] {BAR_SAVE, BAR_CANCEL});
        this.getView().setVisible(isVisible, new String[] {BAR_EDIT});
    }

    /**
     * 获取集合属性code
     */
    protected Set<String> getPropertyCodeSet() {
        // Recomputed while the cached set is null or empty. It collects the names of all
        // properties of the model's entity type.
        if (CollectionUtils.isEmpty(this.propertyCodeSet)) {
            DataEntityPropertyCollection properties =
                this.getModel().getDataEntityType().getProperties();
            if (properties != null && properties.size() != 0) {
                this.propertyCodeSet = properties.stream().map(obj -> obj.getName()).collect(Collectors.toSet());
            }
        }
        return this.propertyCodeSet;
    }

}

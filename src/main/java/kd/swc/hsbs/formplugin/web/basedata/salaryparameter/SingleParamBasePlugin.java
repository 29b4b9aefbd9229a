/*
 * Serves as a base for single-parameter edit forms that keep a node's parameters as a flat map. On
 * binding, the map for the tree node id passed in the show parameter is loaded and each data
 * entity property with a matching name is written into the model, then the form opens in view
 * status and is marked unchanged. Save receives the node id, edit switches to edit status after
 * success, and cancel asks for confirmation when data has changed. propertyChanged marks the model
 * dirty for any property in getPropertyCodeSet, which subclasses may override; setText lets them
 * fill labels.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 通用参数编辑界面基类
 */
public class SingleParamBasePlugin extends SWCDataBaseEdit {

    private static final String BAR_SAVE = "barsave";
    private static final String BAR_EDIT = "baredit";
    private static final String BAR_CANCEL = "barcancel";
    private static final String OPKEY_CANCEL = "cancel";
    private static final String CONFIRM_CANCEL = "confirm_cancel";
    /**
     * Lazily built from the data entity's property names and reused after the first non-empty
     * build.
     */
    private Set<String> propertyCodeSet;


    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String nodeId = (String) showParameter.getCustomParam("id");
        // The node id must be numeric or parseLong throws.
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper
                .getSalaryParam(Long.parseLong(nodeId));
        if (paramMap != null) {
            Set<String> propertyCodeSet = getPropertyCodeSet();
            if (!CollectionUtils.isEmpty(propertyCodeSet)) {
                IDataModel model = this.getModel();
                for (String code : propertyCodeSet) {
                    // Every property is assigned from the map, so a property missing from the map
                    // is set to null.
                    model.setValue(code, paramMap.get(code));
                }
            }
        }
        changeViewStatus(OperationStatus.VIEW);
        // Cleared after the setValue calls so the freshly loaded values do not count as user
        // changes.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "save":
                // The node id is read directly from the show parameter each time rather than from
                // a page cache.
                formOperate.getOption().setVariableValue("id",
                        (String) this.getView().getFormShowParameter().getCustomParam("id"));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 判断操作结果
        if (!args.getOperationResult().isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "save":
                // Cleared before switching to view so a later cancel finds nothing to confirm.
                this.getModel().setDataChanged(false);
                changeViewStatus(OperationStatus.VIEW);
                break;
            case OPKEY_CANCEL:
                // 进行数据校验，若数据无变更，则直接退出；有变更时，弹框确认是否保存退出。
                if (!this.checkDataChange()) {
                    this.getView().updateView();
                }
                break;
            case "edit":
                // 编辑时切换为编辑状态
                this.changeViewStatus(OperationStatus.EDIT);
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        Set<String> propertyCodes = getPropertyCodeSet();
        // Any entity property counts, so every edit marks the form dirty.
        if (propertyCodes.contains(name)) {
            this.getModel().setDataChanged(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (CONFIRM_CANCEL.equals(event.getCallBackId())) {
            // Yes is the exit-without-saving button; the view is redrawn and the dirty flag reset
            // so the discarded edits are not reported again.
            if (event.getResult().equals(MessageBoxResult.Yes)) {
                changeViewStatus(OperationStatus.VIEW);
                this.getView().updateView();
                this.getModel().setDataChanged(false);
            }
        }
    }

    /**
     * 校验数据是否有变更
     *
     * @return true 数据有变更
     */
    private boolean checkDataChange() {
        boolean isChange = this.getView().getModel().getDataChanged();
        // 对数据进行校验，根据变更判断是否弹框
        if (isChange) {
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("返回编辑", "TaxUnitParamBasePlugin_0", "swc-hsbs-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("直接退出", "TaxUnitParamBasePlugin_1", "swc-hsbs-formplugin"));
            String msg = ResManager.loadKDString(
                    "检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。",
                    "TaxUnitParamBasePlugin_2", "swc-hsbs-formplugin");
            // 消息内容需要换行时，加入换号符
            msg = msg.replaceAll("\\\\r\\\\n", "\r\n");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                    CONFIRM_CANCEL, this);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, this.getView().getModel().getChangeDesc(), options,
                    ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
        // Returns the flag read before the prompt; the user's answer comes later through
        // confirmCallBack.
        return isChange;
    }

    /**
     * 修改界面状态，编辑转查看/查看转编辑
     *
     * @param status 界面状态
     */
    private void changeViewStatus(OperationStatus status) {
        this.getView().setStatus(status);
        Boolean isVisible = OperationStatus.VIEW.equals(status);
        // View status shows only edit; edit status shows save and cancel.
        this.getView().setVisible(!isVisible, new String[]{BAR_SAVE, BAR_CANCEL});
        this.getView().setVisible(isVisible, new String[]{BAR_EDIT});
    }

    protected Set<String> getPropertyCodeSet() {
        // Rebuilt while the set is null or empty; an entity with no properties leaves it null.
        if (CollectionUtils.isEmpty(propertyCodeSet)) {
            DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
            if (properties != null && properties.size() != 0) {
                propertyCodeSet = properties.stream().map(IMetadata::getName).collect(Collectors.toSet());
            }
        }
        return propertyCodeSet;
    }

    protected void setText(String key, String content) {
        // A missing control is ignored rather than reported.
        Label labelAp = (Label) this.getView().getControl(key);
        if (labelAp != null) {
            labelAp.setText(content);
        }
    }
}

/*
 * Backs the form for one salary-parameter node, which holds an enable-range value and entry rows
 * pairing an organization with several countries. beforeBindData loads the stored parameter by the
 * node id passed in the show parameter, rebuilds the rows and starts in view status. The edit
 * operation unlocks the fields. Save passes the cached node id to the operation and, on success,
 * refreshes an app-wide cache. Organizations are added through a list picker whose result arrives
 * in closedCallBack. Page-cache keys "id", "iscanel" and "oldenablerange" carry state between the
 * bind, operation, property-change and confirm callbacks.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Description : 定调薪业务参数
 */
public class AdjSalSynParamPlugin extends SWCDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Operation key that beforeDoOperation answers by opening the organization list picker.
     */
    public final static String BAR_ADD_ORG = "donothing_addorg";
    /**
     * Control key shown or hidden together with the other edit-only buttons in changeViewStatus.
     */
    public final static String ADD_ORG = "addorg";
    public final static String BOS_ORG = "bos_org";
    private final static String OPKEY_SAVE = "save";
    private final static String OPKEY_EDIT = "edit";
    private final static String OPKEY_CANCEL = "cancel";

    private final static String BAR_SAVE = "barsave";
    private final static String BAR_EDIT = "baredit";
    private final static String BAR_CANCEL = "barcancel";

    /**
     * Key under which this page's id is stored in the parent view's page cache.
     */
    private final static String PARAM_PAGEID = "PARAM_PAGEID";
    /**
     * Used both as the key in the loaded parameter map and as the field and control key on the
     * form.
     */
    private final static String ENABLE_RANGE = "enablerange";
    private final static String NEW_ENTRY = "newentry";
    private final static String DELETE_ENTRY = "deleteentry";
    private final static String MOVE_ENTRYUP = "moveentryup";
    private final static String MOVE_ENTRYDOWN = "moveentrydown";
    private final static String country = "country";
    /**
     * Callback id of the discard-changes confirmation raised by checkDataChange.
     */
    private static final String CONFIRM_ADJRECORD_SAVE = "confirm_adjrecord_save";

    /**
     * Serves as both the app-cache region name and the key inside it.
     */
    private static final String HSBS_ADJRECORD_PARAM = "hsbs_adjrecord_param";
    /**
     * Parameter number read on save, separate from the node-id lookup used when loading.
     */
    private static final String ADJRECORD_SWC = "adjrecord_swc";

    /**
     * Callback id of the confirmation that clears rows after the enable range is switched.
     */
    private static final String CALLBACK_CLEAR_ENTRY = "callback_clear_entry";

    /**
     * Close-callback id that ties the organization picker's result to closedCallBack.
     */
    private static final String CALLBACKID_ADDORZ = "callbackid_orz";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        // Hooks the org field's selector so beforeF7Select can exclude organizations already
        // listed.
        BasedataEdit entBaseDataField = (BasedataEdit) this.getView().getControl("org");
        entBaseDataField.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        FormShowParameter showParameter = getView().getFormShowParameter();
        // The node id comes as a string custom parameter, and loadPageData parses it as a long.
        String nodeId = (String) showParameter.getCustomParam("id");

        // 加载页面数据
        loadPageData(nodeId);
        // the cancel flag serves only the reload that a cancel starts
        getPageCache().remove("iscanel");

        // 保存动态传递来的参数值
        getPageCache().put("id", nodeId);
    }

    /**
     * 加载页面数据
     * @param nodeId 参数节点id
     */
    private void loadPageData(String nodeId) {
        // Long.parseLong throws NumberFormatException if the id is missing or not numeric, so the
        // form cannot bind without a valid node id.
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(Long.parseLong(nodeId));
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        getModel().getEntryEntity("entryentity");
        // 把当前页面Id存到父页面缓存
        this.getView().getParentView().getPageCache().put(PARAM_PAGEID, this.getView().getPageId());
        // When no parameter is stored, only the final status switch at the end runs and the model
        // keeps its defaults.
        if (paramMap != null) {
            String enableRangeParam = (String) paramMap.get(ENABLE_RANGE);
            if (SWCStringUtils.isNotEmpty(enableRangeParam)) {
                model.setValue("enableRange", enableRangeParam);
            }

            // Each element is a map with "orgId" and a "countryId" list, which become one entry
            // row.
            List<Map<String, List<Object>>> entityList = (List<Map<String, List<Object>>>) paramMap.get("entity");

            // With no rows, the model's rows are cleared too, and the form still goes to view
            // status and shows or hides the enable list, just as the populated path does.
            if (SWCListUtils.isEmpty(entityList)) {
                model.deleteEntryData("entryentity");
                changeViewStatus(OperationStatus.VIEW);
                changeView();
                model.setDataChanged(false);
                getView().updateView("entryentity");
                return;
            }
            // The fields org and country are added in this order, so each addRow array must list
            // the org id first and the country collection second.
            TableValueSetter values = new TableValueSetter(new String[0]);
            values.addField("org", new Object[0]);
            values.addField(country, new Object[0]);

            // The country property's metadata is read from the entity type, because a
            // multi-base-data value has to be built as a typed collection.
            DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("hsbs_adjsalsynparam");
            DynamicObjectType entryEntityProperty =
                    ((EntryProp) entityType.getProperty("entryentity")).getDynamicCollectionItemPropertyType();
            Map<String, IDataEntityProperty> entryPropertyMap = entryEntityProperty.getProperties().stream()
                    .collect(Collectors.toMap(IMetadata::getName, Function.identity()));

            for (int i = 0; i < entityList.size(); i++) {
                Map<String, List<Object>> map = entityList.get(i);
                List<Object> countryIds = map.get("countryId");
                IDataEntityProperty iDataEntityProperty = entryPropertyMap.get(country);
                // The same property is tested on every pass, so either every row is added or none
                // is.
                if (iDataEntityProperty instanceof MulBasedataProp) {
                    DynamicObjectType dynamicObjectType =
                            ((MulBasedataProp) iDataEntityProperty).getDynamicCollectionItemPropertyType();
                    DynamicObjectCollection dynamicObjects = new DynamicObjectCollection(dynamicObjectType, null);
                    for (Object countryId : countryIds) {
                        DynamicObject dy = new DynamicObject(dynamicObjects.getDynamicObjectType());
                        // Empty ids are skipped, so a list such as [101, null, 102] yields a row
                        // with two countries.
                        if (SWCObjectUtils.isEmpty(countryId)) {
                            continue;
                        }
                        // fbasedataid_id holds the id of the referenced country record in each
                        // collection item.
                        dy.set("fbasedataid_id", countryId);
                        dynamicObjects.add(dy);
                    }
                    values.addRow(new Object[]{map.get("orgId"), dynamicObjects});
                }
            }
            // The rows are rebuilt in init mode rather than entered as user edits, and the old
            // rows are deleted first so that a reload does not duplicate them.
            model.beginInit();
            model.deleteEntryData("entryentity");
            model.batchCreateNewEntryRow("entryentity", values);
            model.endInit();
            changeViewStatus(OperationStatus.VIEW);
            getView().updateView(ENABLE_RANGE);
            getView().updateView("entryentity");
            // Clearing the changed flag after loading means a later cancel does not ask about
            // discarding the loaded values.
            model.setDataChanged(false);
            return;
        }
        changeViewStatus(OperationStatus.VIEW);
    }

    /**
     * 操作相关处理
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // 新增组织
            case BAR_ADD_ORG:
                // The ids of organizations already in the rows feed a not-in filter, so the picker
                // offers only organizations not yet listed; with no rows, nothing is excluded.
                List<QFilter> qFilters = new ArrayList<>(10);
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                List<Long> orgIds =
                        entryEntity.stream().map(entity -> entity.getLong("org.id")).collect(Collectors.toList());
                qFilters.add(new QFilter("id", "not in", orgIds));
                ListShowParameter showParameter = ShowFormHelper.createShowListForm(BOS_ORG, true);
                // The picker's selection is handled in closedCallBack under this id.
                showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACKID_ADDORZ));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
                this.getView().showForm(showParameter);
                break;
            // 保存
            case OPKEY_SAVE:
                // The save operation receives the node id that beforeBindData cached, because the
                // operation cannot read it from this form.
                operate.getOption().setVariableValue("id", getPageCache().get("id"));
                break;
            case OPKEY_EDIT:
                // Fields are unlocked here, before the edit operation itself runs.
                changeViewStatus(OperationStatus.EDIT);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        switch (closedCallBackEvent.getActionId()) {
            case CALLBACKID_ADDORZ:
                Object returnData = closedCallBackEvent.getReturnData();
                List<Long> orgIds = new ArrayList<>(10);
                // Both a selected-row collection and a plain id list are accepted; any other
                // result, such as none, leaves the list empty and nothing is added.
                if (returnData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
                    for (ListSelectedRow selectedRow : listSelectedRows) {
                        // Primary keys are cast to Long, so the organization list must use long
                        // keys.
                        orgIds.add((Long) selectedRow.getPrimaryKeyValue());
                    }
                } else if (returnData instanceof List) {
                    orgIds = (List<Long>) returnData;
                }

                if (orgIds == null || orgIds.size() == 0) {
                    return;
                }
                TableValueSetter values = new TableValueSetter(new String[0]);
                values.addField("org", new Object[0]);
                // Each chosen organization becomes a new row with only org set and its countries
                // empty; existing rows stay, so these are appended.
                for (Long orgId : orgIds) {
                    values.addRow(new Object[]{orgId});
                }
                // 添加到分录
                model.beginInit();
                model.batchCreateNewEntryRow("entryentity", values);
                model.endInit();
                getView().updateView("entryentity");
                break;
            default:
                break;
        }
    }

    /**
     * 操作结束后处理
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // 判断是操作是否成功执行
        if (null == args.getOperationResult()) {
            return;
        }
        if (args.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case OPKEY_SAVE:
                    // A successful save returns to view status, clears the changed flag and
                    // republishes the parameters to the app cache.
                    changeViewStatus(OperationStatus.VIEW);
                    this.getModel().setDataChanged(false);
                    setAdjRecordCacheMap();
                    break;
                case OPKEY_CANCEL:
                    // While this flag is "1" (until the reload ends or the user goes back to
                    // editing), propertyChanged handles enablerange changes without asking the user.
                    getPageCache().put("iscanel", "1");
                    // With no unsaved changes the view is refreshed at once; otherwise the user's
                    // choice is handled in confirmCallBack.
                    if (!checkDataChange()) {
                        getView().updateView();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * 修改保存时，将定调薪记录业务参数存入缓存
     *
     * */
    public static void setAdjRecordCacheMap() {
        // Reads the whole parameter set by its number and overwrites any earlier cached value, so
        // every save replaces the cached copy.
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(ADJRECORD_SWC);
        ISWCAppCache appCache = SWCAppCache.get(HSBS_ADJRECORD_PARAM);
        // 把参数存到缓存里面
        appCache.put(HSBS_ADJRECORD_PARAM, paramMap);
    }

    /*
     * 判断是否数据改变
     * */
    private boolean checkDataChange() {
        // The user's answer arrives later in confirmCallBack, so the value returned is only the
        // changed flag, not the decision.
        boolean isChange = getView().getModel().getDataChanged();
        if (isChange) {
            // Button captions are replaced: Cancel reads as returning to edit and Yes as leaving
            // without saving.
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("返回编辑", "SalaryParameterTreePlugin_0", "swc-hsbs-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("直接退出", "SalaryParameterTreePlugin_1", "swc-hsbs-formplugin", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n"
                    + "若不保存，将丢失这些更改。", "SalaryParameterTreePlugin_2", "swc-hsbs-formplugin", new Object[0]);
            // Turns literal backslash-r backslash-n sequences in the loaded text into real line
            // breaks.
            msg = msg.replaceAll("\\\\r\\\\n", "\r\n");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_ADJRECORD_SAVE, this);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            getView().showConfirm(msg, getView().getModel().getChangeDesc(), options, ConfirmTypes.Save,
                    confirmCallBacks, btnNameMaps);
        }
        return getView().getModel().getDataChanged();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        switch (name) {
            // Edits to org or countries mark the form as changed, so a cancel prompts before
            // discarding them.
            case "org":
            case country:
                getModel().setDataChanged(true);
                break;
            case ENABLE_RANGE:
                // Only the first change-set entry is read, on the assumption that one field change
                // is reported at a time.
                Object newEnableRange = args.getChangeSet()[0].getNewValue();
                Object oldEnableRange = args.getChangeSet()[0].getOldValue();
                DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");
                // 用于判断是点击取消
                String iscanel = getPageCache().get("iscanel");
                // While the cancel flag is set, range changes come from the reload, so no
                // confirmation is shown.
                if (SWCStringUtils.equals(iscanel, "1")) {
                    getPageCache().put("iscanel", "1");
                    // 启用范围为2时，删除分录的值，否则不删除
                    if (SWCObjectUtils.equals("2", newEnableRange) && !SWCListUtils.isEmpty(entity)) {
                        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
                        model.beginInit();
                        model.deleteEntryData("entryentity");
                        model.endInit();
                    }
                    changeView();
                    break;
                }
                // Switching with rows present to "1" or "3" asks before clearing. For example,
                // moving from "2" to "1" with two rows shows the prompt, and the rows stay until
                // the user answers.
                if (!SWCListUtils.isEmpty(entity)) {
                    // 切换为1或3时，提示删除分录
                    if (SWCObjectUtils.equals("1",
                            newEnableRange) || SWCObjectUtils.equals("3", newEnableRange)) {
                        String message = ResManager.loadKDString("切换启用范围，将删除启用列表数据，确认继续？", "AdjSalSynParamPlugin_0",
                                "swc-hsbs-formplugin", new Object[0]);
                        ConfirmCallBackListener listener =
                                new ConfirmCallBackListener(CALLBACK_CLEAR_ENTRY, AdjSalSynParamPlugin.this);
                        // 存当前的值
                        getPageCache().remove("oldenablerange");
                        // The old value is stored base64-serialized so the No branch of
                        // confirmCallBack can restore it; removing it first drops any value from
                        // an earlier prompt.
                        getPageCache().put("oldenablerange", SerializationUtils.serializeToBase64(oldEnableRange));
                        this.getView().showConfirm(message, MessageBoxOptions.OKCancel, listener);
                    }
                }
                // Visibility is updated before the user answers, so the enable list hides as soon
                // as the value leaves "2".
                changeView();
                break;
            default:
                break;
        }
    }

    /**
     * 确认框回调
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // 保存校验
        if (CONFIRM_ADJRECORD_SAVE.equals(event.getCallBackId()) && event.getResult().equals(MessageBoxResult.Yes)) {
            changeViewStatus(OperationStatus.VIEW);
            this.getView().updateView();
        } else if (CONFIRM_ADJRECORD_SAVE.equals(event.getCallBackId())) {
            // back to editing: no reload follows, so range changes ask again
            getPageCache().remove("iscanel");
        }
        // 定调薪参加范围
        if (CALLBACK_CLEAR_ENTRY.equals(event.getCallBackId())) {
            // Yes removes every row in init mode, so the deletion does not mark the form as
            // changed through propertyChanged.
            if (event.getResult().equals(MessageBoxResult.Yes)) {
                AbstractFormDataModel model = (AbstractFormDataModel) getModel();
                model.beginInit();
                model.deleteEntryData("entryentity");
                model.endInit();
                getView().updateView("entryentity");
            } else {
                // 把原来的值拿取赋值过去
                IPageCache pageCache = this.getPageCache();
                // The saved value is removed once read, so each prompt restores only its own
                // earlier value.
                String oldenablerange = pageCache.get("oldenablerange");
                pageCache.remove("oldenablerange");
                AbstractFormDataModel model = (AbstractFormDataModel) getModel();
                model.beginInit();
                // 不允许切换
                this.getModel().setValue(ENABLE_RANGE, SerializationUtils.deSerializeFromBase64(oldenablerange));
                model.endInit();
                // The form stays in edit status with the enable list shown again if the restored
                // value is "2".
                changeViewStatus(OperationStatus.EDIT);
                getView().updateView(ENABLE_RANGE);
                changeView();
            }
        }
    }

    /**
     * 切换表单状态，包括表单字段是否可填写，是否显示
     * @param status 表单状态
     */
    private void changeViewStatus(OperationStatus status) {
        this.getView().setStatus(status);
        // True means view status: the edit-only buttons and the add-org control are hidden,
        // enablerange is locked and only the edit button shows; edit status reverses all of this.
        boolean isVisible = OperationStatus.VIEW.equals(status);
        this.getView().setVisible(!isVisible, BAR_SAVE, BAR_CANCEL, NEW_ENTRY, DELETE_ENTRY, MOVE_ENTRYUP,
                MOVE_ENTRYDOWN, ADD_ORG);
        this.getView().setEnable(!isVisible, ENABLE_RANGE);
        this.getView().setVisible(isVisible, BAR_EDIT);
    }

    // 切换视图
    private void changeView() {
        // Reads the range from the data entity, so the value already set in the model decides
        // visibility.
        String enableRange = getModel().getDataEntity().getString(ENABLE_RANGE);
        // enableRange =2 时显示启用列表
        boolean isVisible = SWCStringUtils.equals("2", enableRange);
        // The enable list shows only for range "2"; "1", "3" or an empty value hide it.
        getView().setVisible(isVisible, "enablelist");
        getView().updateView("enablelist");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String property = beforeF7SelectEvent.getProperty().getName();
        switch (property) {
            // 组织
            case "org":
                List<QFilter> qFilters = beforeF7SelectEvent.getCustomQFilters();
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                List<Long> orgIds =
                        entryEntity.stream().map(entity -> entity.getLong("org.id")).collect(Collectors.toList());
                // Uses the same not-in filter as the add-org picker, so a row cannot pick an
                // organization already in any row, including its own current one.
                qFilters.add(new QFilter("id", "not in", orgIds));
                break;
            default:
                break;
        }
    }
}

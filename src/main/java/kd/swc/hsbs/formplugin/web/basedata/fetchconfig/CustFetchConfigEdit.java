package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalDataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.FetchItemCheckResultVo;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.business.basedata.fetchconfig.FetchConfigHelper;

/**
 * @Description 自定义取数编辑页面
 */
public class CustFetchConfigEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Used only to log date parse failures, both when fixed input values are rebuilt on load and
     * when a fixed value comes back from its input form.
     */
    private static final Log logger = LogFactory.getLog(CustFetchConfigEdit.class);

    /**
     * Together with RIGHT_MID_BRACKET, wraps each fetch item name in assembleFetchItemStr; for the
     * names A and B the cycle message shows 【A】【B】.
     */
    private static final char LEFT_MID_BRACKET = '【';

    private static final char RIGHT_MID_BRACKET = '】';

    /**
     * The value "1" is compared both with inputparamitemtype, where it marks a fixed value, and
     * with srctype in initSrcInfo and setSrcEditAuth, where it marks an entity source.
     */
    private static final String VALUETYPE_FIXED = "1";

    /**
     * These four keys are operation keys and also confirm callback ids: validateDeleteEntry passes
     * the operation key as the callback id, so the matching case in confirmCallBack deletes the
     * selected rows.
     */
    private static final String ADD_OUT_ENTRY = "addoutentry";

    private static final String DELETE_OUT_ENTRY = "deleteoutentry";

    private static final String ADD_INPUT_ENTRY = "addinputentry";

    private static final String DELETE_INPUT_ENTRY = "deleteinputentry";

    /**
     * This and the next two constants are callback ids for the change confirms opened by
     * openChangeConfirm; the dimensionality one has the same text as the field key.
     */
    private static final String CHANGE_AREA_TYPE = "changeAreaType";

    private static final String CHANGE_COUNTRY = "changeCountry";

    private static final String CHANGE_DIMENSIONALITY = "dimensionality";

    private static final String CHANGE_FETCH_TYPE = "changeFetchType";

    /**
     * Callback id of the confirm raised by checkChangeCalOrDimensionality; on Yes, save is
     * re-invoked and checkConfirmedFetchItemConfig then skips the dimensionality check and runs
     * only the usage check.
     */
    private static final String CHECKFETCHITEMQUOTE = "checkFetchItemQuote";

    /**
     * Callback id of the disable confirm raised by checkFetchItemConfigList; on Yes, disable is
     * re-invoked with a "disable" option, which makes beforeDoOperation skip the reference check.
     */
    private static final String FETCHITEMQUOTEDISABLE = "checkFetchItemQuoteDisable";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * The click listeners let click() open the value picker for inputparamitem and the field
     * picker for srcfieldnum; the F7 listener on fetchitem routes to beforeF7Select, which narrows
     * the fetch item list.
     */
    @Override
    public void registerListener(EventObject args) {
        super.registerListener(args);
        addClickListeners("inputparamitem", "srcfieldnum", "inputparamitemtype");
        BasedataEdit fetchItem = this.getView().getControl("fetchitem");
        fetchItem.addBeforeF7SelectListener(this);
    }

    /**
     * Each output row's fetch item is held in hsbs_fetchconfigitem records that point back to this
     * configuration through custfetchconfig and to the entry row through fetchfieldentry, so it is
     * copied onto the rows here. The input rows then get their display field inputparamitem
     * rebuilt from the stored fixed value or the referenced fetch item.
     */
    @Override
    public void afterLoadData(EventObject args) {
        super.afterLoadData(args);
        IDataModel dataModel = this.getModel();
        long id = this.getModel().getDataEntity().getLong("id");
        SWCDataServiceHelper fetchConfigItemHelper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        // All config item records of this configuration are loaded in one query with an "in"
        // filter holding the single id.
        DynamicObject[] fetchConfigItems = fetchConfigItemHelper.query(
                "id,fetchfieldentry,custfetchconfig,fetchitem,enable", new QFilter[] {
                        new QFilter("custfetchconfig", "in", id) });

        // Keyed by entry row id; if two records name the same entry row, the one later in query
        // order replaces the earlier one in the map.
        Map<Long, DynamicObject> calRuleItemEntryMap = new HashMap<>(16);

        for (DynamicObject dynamicObject : fetchConfigItems) {
            long fetchfieldentry = dynamicObject.getLong("fetchfieldentry");
            // A zero fetchfieldentry means the record is linked to no row, so it is left out and
            // cannot match any row.
            if (fetchfieldentry != 0) {
                calRuleItemEntryMap.put(fetchfieldentry, dynamicObject);
            }
        }

        DynamicObjectCollection calRuleItemEntryColl = dataModel.getEntryEntity("fetchfieldentry");
        for (DynamicObject dynamicObject : calRuleItemEntryColl) {
            long entryId = dynamicObject.getLong("id");
            DynamicObject configItem = calRuleItemEntryMap.get(entryId);
            if (null != configItem) {
                // Set on the row object itself, not through the model, so no change handling runs;
                // updateEntryCache and updateView at the end push the values to the grid.
                dynamicObject.set("fetchitem", configItem.getDynamicObject("fetchitem"));
            }
        }

        DynamicObjectCollection dynamicObjectCollection = dataModel.getEntryEntity("inputfieldentry");
        // Each row has its own try, so an unparseable date only leaves that row's inputparamitem
        // as it was.
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            try {
                // 参数类型为固定值时，根据数据类型初始化显示值
                String fieldType = dynamicObject.getString("inputparamitemtype");
                // A fixed date value is stored as yyyy-MM-dd text and shown in the format from
                // SWCInteDateTimeUtil.formateDate; other fixed values are shown as stored, and an
                // empty date value is also copied unchanged.
                if (SWCStringUtils.equals(fieldType, VALUETYPE_FIXED)) {
                    String dataType = dynamicObject.getString("inputparamdatatype");
                    String inputValue = dynamicObject.getString("inputparamfixedvalue");
                    if (SWCStringUtils.equals(CalDataTypeEnum.DATE.getCode(), dataType)
                            && SWCStringUtils.isNotEmpty(inputValue)) {
                        inputValue =
                                SWCInteDateTimeUtil.formateDate(SWCDateTimeUtils.parseDate(inputValue, "yyyy-MM-dd"));
                        dynamicObject.set("inputparamitem", inputValue);
                    } else {
                        dynamicObject.set("inputparamitem", inputValue);
                    }
                } else {
                    // Any type other than fixed shows the name of the referenced fetch item, read
                    // through the inputparamfetchitem reference.
                    dynamicObject.set("inputparamitem", dynamicObject.getString("inputparamfetchitem.name"));
                }

            } catch (java.text.ParseException exception) {
                logger.error("date parse error", exception);
            }
        }
        // Clears the dirty flag raised by the writes above so that a just-opened record is not
        // treated as unsaved, which would block enable with the save-first tip.
        getModel().setDataChanged(false);
        getModel().updateEntryCache(calRuleItemEntryColl);
        getView().updateView("fetchfieldentry");
    }

    @Override
    public void afterBindData(EventObject args) {
        // showInitPage sets the two parameter type combo items and country visibility before the
        // enabled states are decided.
        this.showInitPage();

        // 根据启用状态设置编码、国家/地区类型、国家/地区的可编辑状态
        String enable = (String)this.getModel().getValue("enable");
        // With enable "10", number and areatype stay editable and country keeps the state given by
        // checkAreaType; any other enable value makes all three read-only.
        boolean areaTypeStatus = SWCStringUtils.equals(enable, "10") ? true : false;
        if (areaTypeStatus) {
            getView().setEnable(areaTypeStatus, new String[] {"number", "areatype"});
        } else {
            getView().setEnable(areaTypeStatus, new String[] {"number", "areatype", "country"});
        }
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeBindData(EventObject args) {
        // System preset records open in view status; setFetchFieldAuth then fills each output
        // row's source field text and sets its editable cells.
        super.beforeBindData(args);
        boolean isSysPreSet = this.getModel().getDataEntity().getBoolean("issyspreset");
        FormShowParameter form = this.getView().getFormShowParameter();
        if (isSysPreSet) {
            form.setStatus(OperationStatus.VIEW);
        }
        this.setFetchFieldAuth();
    }

    private void showInitPage() {
        showInputParamHide();
        // 设置国家/地区的显示状态
        checkAreaType();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The operation key picks which checks run; a check that returns true cancels the
        // operation, and most checks show their own message first.
        FormOperate operate = (FormOperate)args.getSource();
        String opKey = operate.getOperateKey();
        FormOperate formOperate = (FormOperate)args.getSource();
        switch (opKey) {
            // A new output row is appended, then setFetchFieldAuth refreshes source text and
            // editability for every row, the new one included.
            case ADD_OUT_ENTRY:
                setQueryFields("fetchfieldentry");
                setFetchFieldAuth();
                break;
            // flushInputEntity disables inputparamitem on the new row, because its data type and
            // parameter type are still empty.
            case ADD_INPUT_ENTRY:
                this.setQueryFields("inputfieldentry");
                this.flushInputEntity();
                break;
            case DELETE_OUT_ENTRY:
                // validateDeleteEntry only opens a confirm; the operation is not cancelled, and
                // rows are removed only when the user answers Yes in confirmCallBack.
                validateDeleteEntry("fetchfieldentry", opKey);
                args.setCancel(false);
                break;
            case DELETE_INPUT_ENTRY:
                validateDeleteEntry("inputfieldentry", opKey);
                args.setCancel(false);
                break;
            case "save":
                // The confirm callbacks for CHECKFETCHITEMQUOTE and "fetch_too_many_notify" (when
                // save raised it) re-invoke save with the "save" option set to the confirmed
                // callback id. The re-invoked save then runs only the checks after the confirmed
                // one.
                RefObject<String> confirmedSave = new RefObject<>();
                // A first save has no "save" option and runs the full checkFetchItemConfig chain;
                // a save re-invoked from a confirm runs only the steps after the confirmed one.
                if (!operate.getOption().tryGetVariableValue("save", confirmedSave)) {
                    args.setCancel(checkFetchItemConfig("save"));
                } else {
                    args.setCancel(checkConfirmedFetchItemConfig(confirmedSave.getValue()));
                }
                break;
            case "delete":
                StringBuilder stringBuilder = new StringBuilder();
                // The option value becomes "hsbs_fetchconfigitem,hsbs_custfetchinentry" and
                // travels with the delete operation.
                stringBuilder.append("hsbs_fetchconfigitem").append(',').append("hsbs_custfetchinentry");
                operate.getOption().setVariableValue("ignorerefentityids", stringBuilder.toString());
                break;
            case "enable":
                // An unsaved form is cancelled, but checkFetchItemConfig still runs, so a second
                // message can appear. Yes on its depth warning re-invokes enable with the "enable"
                // option set, which runs only the checks after the confirmed one.
                boolean dataChanged = getModel().getDataChanged();
                // 实体校验
                if (dataChanged) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先保存单据。", "CalResultFetchConfigEdit_13", "swc-hsbs-formplugin",
                                    new Object[0]));
                    args.setCancel(true);
                }
                // 取数项目配置校验
                RefObject<String> confirmedEnable = new RefObject<>();
                // On a re-invoked enable, the option value is the confirmed callback id, which
                // decides which later checks still run.
                boolean checkFlag = operate.getOption().tryGetVariableValue("enable", confirmedEnable)
                        ? this.checkConfirmedFetchItemConfig(confirmedEnable.getValue())
                        : this.checkFetchItemConfig("enable");
                if (checkFlag) {
                    args.setCancel(true);
                }
                break;
            case "disable":
                // 确认后再次发起的禁用操作不再校验
                if (!operate.getOption().tryGetVariableValue("disable", new RefObject<>())) {
                    // 实体校验,取数项目引用验证
                    args.setCancel(this.checkFetchItemConfigList());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs after every operation; enable "1" or "0" makes number, areatype and country
        // read-only, any other value makes them editable, and checkAreaType then resets country
        // visibility and its must-input flag.
        super.afterDoOperation(args);
        // 设置国家/地区的显示状态
        String enable = getModel().getDataEntity().getString("enable");
        boolean enableStatus = SWCStringUtils.equals(enable, "1") || SWCStringUtils.equals(enable, "0") ? true : false;
        this.getView().setEnable(!enableStatus, new String[] {"number", "areatype", "country"});
        checkAreaType();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Both branches use the first selected row, so they need at least one selected row; with
        // an empty selection, selectedRows[0] throws ArrayIndexOutOfBoundsException.
        String key = ((Control)evt.getSource()).getKey().toLowerCase();

        if (SWCStringUtils.equals(key, "inputparamitem")) {
            EntryGrid entryGrid = this.getControl("inputfieldentry");
            int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
            this.openFilterValueSelectF7(selectedRows[0]);
        } else if (SWCStringUtils.equals(key, "srcfieldnum")) {
            EntryGrid entryGrid = this.getControl("fetchfieldentry");
            int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
            PageCache pageCache = new PageCache(this.getView().getPageId());
            // The row index is kept in the page cache because the field picker returns only the
            // chosen field; closedCallBack reads opRowNum to know which output row to write.
            pageCache.put("opRowNum", String.valueOf(selectedRows[0]));
            this.showFieldsList(selectedRows[0]);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Only the first change in the change set is used; index is that change's row, used by the
        // source cases against the output rows.
        String fieldKey = args.getProperty().getName();
        ChangeData data = args.getChangeSet()[0];
        int index = data.getRowIndex();
        DynamicObjectCollection collection = getModel().getEntryEntity("fetchfieldentry");
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("inputfieldentry");
        String msg = "";
        switch (fieldKey) {
            case "areatype":
                // The first pick of an area type (old value null) and a form with no data both
                // clear directly through changeAreaTypeData. Only a real change on a form that has
                // data asks first, with the old type as the custom value.
                String oldAreaType = (String)args.getChangeSet()[0].getOldValue();
                // 实体数据列表为空的时候，不用提示，直接清空实体数据
                if (oldAreaType != null && !checkEntityData()) {
                    msg = ResManager.loadKDString("更改国家/地区类型，关联信息内容将被清空，确认更改？", "CustFetchConfigEdit_0",
                            "swc-hsbs-formplugin", new Object[0]);
                    openChangeConfirm(oldAreaType, CHANGE_AREA_TYPE, msg);
                    break;
                }
                changeAreaTypeData();
                break;
            case "country":
                DynamicObject oldCountry = (DynamicObject)args.getChangeSet()[0].getOldValue();
                DynamicObject newValue = (DynamicObject)args.getChangeSet()[0].getNewValue();
                // Nothing happens when no country was set before or when the value did not change.
                // When there is no data the new country is kept without clearing anything;
                // otherwise a confirm opens with the old country id.
                if (!ObjectUtils.isEmpty(oldCountry) && !ObjectUtils.nullSafeEquals(newValue, oldCountry)) {
                    if (checkEntityData()) {
                        break;
                    }
                    msg = ResManager.loadKDString("更改国家/地区,关联信息内容将被清空,确认更改？", "CustFetchConfigEdit_6",
                            "swc-hsbs-formplugin", new Object[0]);
                    openChangeConfirm(oldCountry.getString("id"), CHANGE_COUNTRY, msg);
                }
                break;
            case "dimensionality":
                // Unlike areatype and country, this uses isEntityEmpty, so any input row, even a
                // fixed-value one, counts as data and leads to a prompt.
                Object oldDimensionality = args.getChangeSet()[0].getOldValue();
                // 如果有其他数据则提示弹框
                if (!ObjectUtils.isEmpty(oldDimensionality)) {
                    if (isEntityEmpty()) {
                        break;
                    }
                    msg = ResManager.loadKDString("更改取数维度，关联信息内容将被清空，确认更改？", "CustFetchConfigEdit_7",
                            "swc-hsbs-formplugin", new Object[0]);
                    openChangeConfirm((String)args.getChangeSet()[0].getOldValue(), CHANGE_DIMENSIONALITY, msg);
                }
                break;
            case "inputparamdatatype":
            case "inputparamitemtype":
                // Changing the data type or parameter type clears the row's displayed value, its
                // fetch item and its fixed value together, so a value picked for the old type
                // cannot stay; flushInputEntity then recomputes which rows may edit their value.
                getModel().beginInit();
                getModel().setValue("inputparamitem", null, entryCurrentRowIndex);
                getModel().setValue("inputparamfetchitem", null, entryCurrentRowIndex);
                getModel().setValue("inputparamfixedvalue", null, entryCurrentRowIndex);
                getModel().endInit();
                getView().updateView("inputparamitem", entryCurrentRowIndex);
                this.flushInputEntity();
                break;
            case "fetchitem":
                // Passes the row's fetch item change to setFetchItemDataStatus, which toggles a
                // per-row page cache flag.
                this.setFetchItemDataStatus(args, "fetchitem");
                break;
             case "srctype":
             case "srcentity":
             case "srcenum":
                 // initSrcInfo clears the values that depend on the source type, and
                 // setSrcEditAuth then sets which source cells of that row are editable; for
                 // example, changing srcentity on an entity-type row clears srcenum, srcfieldnum
                 // and srcfield.
                 this.initSrcInfo(collection, index);
                 this.setSrcEditAuth(collection, index);
                 break;
             default:
                 break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // For the change confirms, the custom value is the old value passed by openChangeConfirm;
        // on any answer other than Yes it is written back inside beginInit and endInit and then
        // shown with updateView.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case CHANGE_AREA_TYPE:
                if (MessageBoxResult.Yes.equals(result)) {
                    // Yes on an area type change clears the output rows and the fetch-item input
                    // values, then resets country and its visibility.
                    this.changeAreaTypeData();
                } else {
                    getModel().beginInit();
                    String oldSelectTypeValue = messageBoxClosedEvent.getCustomVaule();
                    getModel().setValue("areatype", oldSelectTypeValue);
                    getModel().endInit();
                    this.getView().updateView("areatype");
                }
                break;
            case CHANGE_COUNTRY:
                if (MessageBoxResult.Yes.equals(result)) {
                    // Yes on a country change keeps the new country and clears only the output
                    // rows and fetch-item input values.
                    clearFetchField();
                } else {
                    getModel().beginInit();
                    String oldCountryId = messageBoxClosedEvent.getCustomVaule();
                    getModel().setValue("country", oldCountryId);
                    getModel().endInit();
                    this.getView().updateView("country");
                }
                break;
            case CHANGE_DIMENSIONALITY:
                if (MessageBoxResult.Yes.equals(result)) {
                    // Yes on a dimensionality change clears only the displayed values of
                    // fetch-item input rows; output rows stay.
                    setChangeDimensionality();
                } else {
                    getModel().beginInit();
                    String oldDimensionality = messageBoxClosedEvent.getCustomVaule();
                    getModel().setValue("dimensionality", oldDimensionality);
                    getModel().endInit();
                    this.getView().updateView("dimensionality");
                }
                break;
            case DELETE_OUT_ENTRY:
                if (MessageBoxResult.Yes.equals(result)) {
                    // Rows are removed by the selection current at confirm time, and
                    // setFetchFieldAuth then reapplies row editability because row indexes have
                    // shifted.
                    deleteEntry("fetchfieldentry");
                    setFetchFieldAuth();
                }
                break;
            case DELETE_INPUT_ENTRY:
                if (MessageBoxResult.Yes.equals(result)) {
                    deleteEntry("inputfieldentry");
                }
                break;
            // Both confirmations come from an operation blocked in checkFetchItemConfig, and Yes
            // repeats it with only the checks after the confirmed one: the depth warning's custom
            // value names it, the reference prompt's is save.
            case "fetch_too_many_notify":
            case CHECKFETCHITEMQUOTE:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // For example, an enable blocked by the depth warning carries the custom value
                    // "enable", so enable is invoked again with the option
                    // enable=fetch_too_many_notify; beforeDoOperation then calls
                    // checkConfirmedFetchItemConfig, which runs the dimensionality check and the
                    // usage check.
                    String opKey = CHECKFETCHITEMQUOTE.equals(callBackId) ? "save" : messageBoxClosedEvent.getCustomVaule();
                    OperateOption operateOption = OperateOption.create();
                    // The value names the confirmed callback, so beforeDoOperation runs only the
                    // checks that follow it on the re-invoked operation.
                    operateOption.setVariableValue(opKey, callBackId);
                    this.getView().invokeOperation(opKey, operateOption);
                }
                break;
            case FETCHITEMQUOTEDISABLE:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    // Only the presence of the "disable" option is tested in beforeDoOperation,
                    // not its value.
                    operateOption.setVariableValue("disable", "false");
                    this.getView().invokeOperation("disable", operateOption);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The codes "1" and "2" are the parameter types used in the rest of the code: "1" is a fixed
     * value and "2" is a fetch item.
     */
    private void showInputParamHide() {
        List<ComboItem> data = new ArrayList<>();
        data.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("固定值", "FetchConfigEdit_17", "swc-hsbs-formplugin", new Object[0])), "1"));
        data.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("取数项目", "FetchConfigEdit_18", "swc-hsbs-formplugin", new Object[0])),
                "2"));
        ComboEdit comboEdit = this.getControl("inputparamitemtype");
        comboEdit.setComboItems(data);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid)getControl("inputfieldentry");
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        switch (actionId) {
            case "fetchitem":
                // Result of the fetch item F7 opened from the output grid: the first selected
                // primary key, cast to Long, is written in init mode to the current output row,
                // and setFetchFieldAuth then refreshes every output row.
                ListSelectedRowCollection selected = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                int entryIndex = this.getModel().getEntryCurrentRowIndex("fetchfieldentry");
                Long fetchitem = (Long)selected.get(0).getPrimaryKeyValue();
                List<Long> cacheList =
                        (List<Long>)JSON.parseObject(getPageCache().get(getView().getPageId()), List.class);
                if (!CollectionUtils.isEmpty(cacheList)) {
                    cacheList.remove(fetchitem);
                }
                this.getModel().beginInit();
                this.getModel().setValue("fetchitem", fetchitem, entryIndex);
                this.getModel().endInit();
                this.getView().updateView("fetchfieldentry", entryIndex);
                setFetchFieldAuth();
                return;
            case "hsbs_fetchitem":
                // Result of the fetch item list opened for an input row of type "2": the chosen id
                // goes into inputparamfetchitem, and that item's name becomes the displayed
                // inputparamitem on the selected row.
                ListSelectedRowCollection fetchItem = (ListSelectedRowCollection)returnData;
                if (CollectionUtils.isEmpty(fetchItem)) {
                    return;
                }
                getModel().beginInit();
                getModel().setValue("inputparamfetchitem", fetchItem.get(0).getPrimaryKeyValue(), selectedRows[0]);
                getModel().setValue("inputparamitem",
                        ((DynamicObject)getModel().getValue("inputparamfetchitem")).getString("name"), selectedRows[0]);
                getModel().endInit();
                getView().updateView("inputparamitem", selectedRows[0]);
                break;
            case "hsbs_fixedvalueinput":
                // Only a return with clickStatus "ok" is applied. A date value is parsed with
                // yyyy-MM-dd and reformatted for display; if parsing fails, the raw value is still
                // stored but the displayed text stays empty.
                Map<String, Object> paramMap = (Map<String, Object>)returnData;
                if (returnData != null && SWCStringUtils.equals((String)paramMap.get("clickStatus"), "ok")) {
                    String value = (String)paramMap.get("fixedvalue");
                    String dataType = (String)paramMap.get("dataType");
                    String valueView = "";
                    if (SWCStringUtils.equals(CalDataTypeEnum.DATE.getCode(), dataType)) {
                        try {
                            valueView =
                                    SWCInteDateTimeUtil.formateDate(SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd"));
                        } catch (java.text.ParseException exception) {
                            logger.error("date parse error", exception);
                        }
                    } else {
                        valueView = value;
                    }
                    getModel().beginInit();
                    getModel().setValue("inputparamfixedvalue", value, selectedRows[0]);
                    getModel().setValue("inputparamitem", valueView, selectedRows[0]);
                    getModel().endInit();
                    getView().updateView("inputparamitem", selectedRows[0]);
                }
                break;
            case "hsbs_itemsrcfield":
                // Result of the source field picker: the row comes from opRowNum cached by
                // click(). For a fieldInfo with srcfieldname "Name" and srcfieldnum "name",
                // srcfieldnum shows "Name(name)" and srcfield keeps "name".
                Map<String, Object> fieldMap = (Map<String, Object>)returnData;
                if (ObjectUtils.isEmpty(fieldMap)) {
                    break;
                }
                String clickStatus = (String)fieldMap.get("clickStatus");
                if (SWCStringUtils.equals(clickStatus, "ok")) {
                    DynamicObject obj = (DynamicObject)fieldMap.get("fieldInfo");
                    PageCache pageCache = new PageCache(getView().getPageId());
                    int rowNum = Integer.parseInt(pageCache.get("opRowNum"));

                    String srcFieldStr = obj.get("srcfieldname") + "(" + obj.get("srcfieldnum") + ")";
                    getModel().setValue("srcfieldnum", srcFieldStr, rowNum);
                    getModel().setValue("srcfield", obj.get("srcfieldnum"), rowNum);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        switch (key) {
            case "fetchitem":
                this.setFetchItemsubjectVF7Filter(event);
                break;
            default:
                break;
        }
    }

    /**
     * When area type is "2", the F7 is cancelled until a country is set. Otherwise the fetch item
     * numbers already on output rows are collected, and getFilter turns them into an exclusion
     * filter together with the country filter; the selection returns through the "fetchitem" close
     * callback.
     */
    private void setFetchItemsubjectVF7Filter(BeforeF7SelectEvent event) {
        if (StringUtils.equals((String)getModel().getValue("areatype"), "2")
                && ObjectUtils.isEmpty(getModel().getValue("country"))) {
            getView().showErrorNotification(ResManager.loadKDString("请先设置国家/地区。", "CustFetchConfigEdit_8",
                    "swc-hsbs-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("fetchfieldentry");
        List<String> list = new ArrayList(10);
        entryEntity.stream().forEach(param -> {
            String fetchItem = param.getString("fetchitem.number");
            if (StringUtils.isNotBlank(fetchItem)) {
                list.add(fetchItem);
            }
        });

        // 获取当前的行号
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // The client's focus row marks the row being edited, so getFilter can let that row re-pick
        // its own fetch item.
        int focusRow = proxy.getEntryState("fetchfieldentry").getFocusRow();
        // 获取加载参数
        ListShowParameter listParameter = (ListShowParameter)event.getFormShowParameter();
        ListFilterParameter listFilterParameter = listParameter.getListFilterParameter();
        List<QFilter> filterList = new ArrayList<>(10);

        // setCountryFilter has already shown its error when it returns false, and no filters are
        // added to the list.
        if (!this.setCountryFilter(filterList)) {
            return;
        }

        QFilter qFilter = getFilter(focusRow, list);
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // Filters are appended to the list parameter's existing QFilters, so earlier filters still
        // apply.
        qFilters.add(qFilter);
        qFilters.addAll(filterList);
        listParameter.setListFilterParameter(listFilterParameter);
        listParameter.setCloseCallBack(new CloseCallBack(this, "fetchitem"));
    }

    /**
     * Starts from enabled fetch items, then excludes numbers used on other output rows and ids
     * related to this configuration. For example, rows holding A, B and C with the focus on B's
     * row turn the list into A and C, so B stays selectable there; remove drops only the first
     * match.
     */
    private QFilter getFilter(int focusRow, List<String> list) {
        QFilter filter = new QFilter("enable", "in", "1");
        // 判断当前行是否保存
        DynamicObject dynamicObject = getModel().getEntryRowEntity("fetchfieldentry", focusRow);
        // If the focus row has no entity, only the enable filter is returned and no exclusions
        // apply.
        if (dynamicObject == null) {
            return filter;
        }
        long id = dynamicObject.getLong("fetchitem.id");
        if (id != 0) {
            String number = dynamicObject.getString("fetchitem.number");
            list.remove(number);
        }
        Object enable = getView().getModel().getValue("enable");
        long fetchConfigId = 0L;
        // The configuration's own id is passed only when enable equals "1"; in every other state 0
        // is passed to the helper.
        if (SWCObjectUtils.equals(enable, "1")) {
            fetchConfigId = (Long)getView().getModel().getValue("id");
        }
        filter.and("number", "not in", list);

        List<Long> fetchItemIdList = FetchConfigHelper.getRelatedFetchItemIdByFetchConfigId(fetchConfigId);
        filter.and("id", "not in", fetchItemIdList);

        return filter;
    }

    /**
     * Area type "1" filters fetch items by that area type; any other value needs a country and
     * uses AreaHelper's area filter for it. When the country is missing it shows an error and
     * returns false, and both callers then stop.
     */
    private boolean setCountryFilter(List<QFilter> filterList) {
        String areaType = (String)getModel().getValue("areatype");
        if (SWCStringUtils.equals(areaType, "1")) {
            filterList.add(new QFilter("areatype", "=", areaType));
        } else {
            DynamicObject country = (DynamicObject)getModel().getValue("country");
            if (country == null) {
                getView().showErrorNotification(ResManager.loadKDString("请先设置国家/地区。", "CustFetchConfigEdit_8",
                        "swc-hsbs-formplugin", new Object[0]));
                return false;
            }
            QFilter qFilter = AreaHelper.addAreaFilter(country.getLong("id"), areaType);
            filterList.add(qFilter);
        }
        return true;
    }

    /**
     * The old value rides as the confirm's custom value, and confirmCallBack reads it back with
     * getCustomVaule to undo the change on No.
     */
    private void openChangeConfirm(String oldValue, String type, String msg) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(type, this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(msg, null, options, ConfirmTypes.Default, confirmCallBacks, null, oldValue);
    }

    /**
     * 清空取数项目和 取数项目的入参。
     */
    private void clearFetchField() {
        getModel().deleteEntryData("fetchfieldentry");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("inputfieldentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            String inputParamItemType = dynamicObject.getString("inputparamitemtype");
            if (SWCStringUtils.equals("2", inputParamItemType)) {
                getModel().setValue("inputparamitem", null, i);
                getModel().setValue("inputparamfetchitem", null, i);
                getModel().setValue("inputparamfixedvalue", null, i);
            }
        }
        this.getView().updateView("inputfieldentry");
    }

    /**
     * 在分录中新增一行
     */
    private void setQueryFields(String actionId) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        int entryRowCount = getView().getModel().getEntryRowCount(actionId);
        model.beginInit();
        model.batchCreateNewEntryRow(actionId, 1);
        model.endInit();
        this.getView().updateView(actionId, entryRowCount);
    }

    /**
     * 打开非固定值的F7界面
     * 
     * @param filterDataType 数据类型
     */
    private void openFetchItemF7Parameter(String filterDataType) {
        List<QFilter> filterList = new ArrayList<>(1);
        if (!this.setCountryFilter(filterList)) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();

        setF7OpenStyle(showParameter.getOpenStyle());
        showParameter.setShowTitle(false);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("hsbs_fetchitem");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setHasRight(true);

        showParameter.setCloseCallBack(new CloseCallBack(this, "hsbs_fetchitem"));

        Set<Long> matchTypeIdSet;
        if (SWCStringUtils.equals(filterDataType, CalDataTypeEnum.DATE.getCode())) {
            matchTypeIdSet = CalDataTypeEnum.DATE.getMatchTypeIdSet();
        } else if (SWCStringUtils.equals(filterDataType, CalDataTypeEnum.BIGDECIMAL.getCode())) {
            matchTypeIdSet = CalDataTypeEnum.BIGDECIMAL.getMatchTypeIdSet();
        } else {
            matchTypeIdSet = CalDataTypeEnum.STRING.getMatchTypeIdSet();
        }

        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // 取数维度
        String dimensionality = (String)this.getView().getModel().getValue("dimensionality");
        // Ids come from FetchConfigHelper for the dimensionality currently in the form, including
        // one not yet saved.
        List<Long> relatedFetchItemId = FetchConfigHelper.getRelatedFetchItemIdByDimensionality(dimensionality);
        qFilters.add(new QFilter("datatype", "in", matchTypeIdSet));
        qFilters.add(new QFilter("id", "in", relatedFetchItemId));
        qFilters.addAll(filterList);
        getView().showForm(showParameter);
    }

    /**
     * 设置F7界面的大小 和Show类型
     * 
     * @param openStyle
     */
    private void setF7OpenStyle(OpenStyle openStyle) {
        // Used only for the input parameter's fetch item list: a modal window of 880 by 600
        // pixels.
        openStyle.setShowType(ShowType.Modal);
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("880px");
        cssValue.setHeight("600px");
        openStyle.setInlineStyleCss(cssValue);
    }

    /**
     * 设置国家地区的状态 "1" 为全部标准 国家/地区清空 "2"为全部本地 国家/地区需要根据用户下拉选择入参
     */
    private void checkAreaType() {
        // Area type "2" shows country and makes it mandatory; any other value, null included,
        // clears a set country in init mode, hides the field and drops the must-input flag.
        String areaType = (String)this.getModel().getValue("areatype");
        FieldEdit countryField = this.getControl("country");
        if ("2".equals(areaType)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"country"});
            countryField.setMustInput(true);
        } else {
            DynamicObject country = (DynamicObject)getModel().getValue("country");
            if (country != null) {
                getModel().beginInit();
                getModel().setValue("country", null);
                getModel().endInit();
                this.getView().updateView("country");
            }
            this.getView().setVisible(Boolean.FALSE, new String[] {"country"});
            countryField.setMustInput(false);
        }
    }

    /**
     * 判断用户是否选中数据来检验
     *
     * @param entityId 实体标识
     * @param calBackId 需要回调的key
     */
    private void validateDeleteEntry(String entityId, String calBackId) {
        // With no selected row, only a tip is shown and no confirm opens, so nothing is deleted.
        // Otherwise the confirm uses the operation key as callback id and gives the count; for two
        // rows the text reads 删除选中的2条记录后将无法恢复.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        int[] selectRows = proxy.getEntryState(entityId).getSelectedRows();
        if (selectRows.length < 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一行再进行操作。", "CustFetchConfigEdit_9", "swc-hsbs-formplugin", new Object[0]));
            return;
        }
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(calBackId, this);
        // 自定义按钮名称
        Map<Integer, String> btnNameMaps = new HashMap<>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "EnumConfigEdit_1", "swc-hsbs-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("继续", "EnumConfigEdit_2", "swc-hsbs-formplugin", new Object[0]));

        MessageBoxOptions options = MessageBoxOptions.OKCancel;

        String msg = MessageFormat.format(ResManager.loadKDString("删除选中的{0}条记录后将无法恢复\r\n确定要删除该记录吗？",
                "EnumConfigEdit_3", "swc-hsbs-formplugin", new Object[0]), selectRows.length);
        String changeDescStr = this.getModel().getChangeDesc();
        this.getView().showConfirm(msg, changeDescStr, options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    /**
     * 删除方法
     * 
     * @param entityId
     */
    private void deleteEntry(String entityId) {
        // The selection is read again when the user confirms, so rows selected at that moment are
        // deleted.
        EntryGrid entryGrid = (EntryGrid)getControl(entityId);
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        this.getModel().deleteEntryRows(entityId, selectedRows);
        this.getView().showSuccessNotification(
                ResManager.loadKDString("删除成功。", "CustFetchConfigEdit_3", "swc-hsbs-formplugin", new Object[0]));
    }

    /**
     * 过滤取值 F7选择
     * 
     * @param rowIndex
     */
    private void openFilterValueSelectF7(int rowIndex) {
        // The row needs both a parameter type and a data type before a value can be chosen; each
        // missing one stops with its own error. Type "1" opens the fixed value input form with the
        // data type as a custom parameter, and any other type opens the fetch item list.
        DynamicObjectCollection filterEntry = getModel().getEntryEntity("inputfieldentry");
        DynamicObject row = filterEntry.get(rowIndex);
        String fieldType = row.getString("inputparamitemtype");
        if (SWCStringUtils.isEmpty(fieldType)) {
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("请先选择值类型，再选择过滤条件的值。", "CustFetchConfigEdit_10", "swc-hsbs-formplugin", new Object[0]));
            return;
        }
        String filterDataType = row.getString("inputparamdatatype");
        if (SWCStringUtils.isEmpty(filterDataType)) {
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("请填写“数据类型”字段，否则无法填写“参数值”。", "CustFetchConfigEdit_1", "swc-hsbs-formplugin", new Object[0]));
            return;
        }

        if (SWCStringUtils.equals(fieldType, "1")) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsbs_fixedvalueinput");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("filterDataType", filterDataType);
            CloseCallBack closeCallBack = new CloseCallBack(this, "hsbs_fixedvalueinput");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        } else {
            openFetchItemF7Parameter(filterDataType);
        }
    }

    /**
     * 构建取数字段项目F7的过滤条件
     */
    private List<QFilter> openFetchFieldItemF7() {
        // Builds filters for enabled fetch items: area type "1" adds an area type "1" filter, area
        // type "2" adds the country when one is set plus an area type "2" filter, and any other
        // value adds no area filter.
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("enable", "=", "1"));
        String areaType = (String)getModel().getValue("areatype");
        DynamicObject countryObj = (DynamicObject)getModel().getValue("country");

        if (StringUtils.equals(areaType, "1")) {
            qFilters.add(new QFilter("areatype", "=", "1"));
        }
        if (StringUtils.equals(areaType, "2")) {
            if (StringUtils.isNotBlank(countryObj)) {
                qFilters.add(new QFilter("country", "=", countryObj.get("id")));
            }
            qFilters.add(new QFilter("areatype", "=", "2"));
        }
        return qFilters;
    }

    /**
     * 打开取数项目的字段面板
     */
    private void showFieldsList(int index) {
        // If getSrcFields returns no fields, no picker opens; with isInit true, getSrcFields has
        // already shown the reason.
        DynamicObjectCollection dyCol = getModel().getEntryEntity("fetchfieldentry");
        DynamicObject dyObj = dyCol.get(index);

        // 查询字段列表数据
        List<Map<String, String>> srcFieldsList = getSrcFields(dyObj, true);
        if (ObjectUtils.isEmpty(srcFieldsList)) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("srcfieldslist", srcFieldsList);
        showParameter.setFormId("hsbs_itemsrcfield");

        CloseCallBack closeCallBack = new CloseCallBack(this, "hsbs_itemsrcfield");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * 查询字段列表数据
     */
    private List<Map<String, String>> getSrcFields(DynamicObject dynamicObject, boolean isInit) {
        // Source type "1" with an entity lists that entity's fields, and source type "2" with an
        // enum lists the fields of hsbs_enumconfig. Any other case returns an empty list, and
        // isInit decides whether tips are shown, so background refreshes from initSrcField stay
        // silent.
        List<Map<String, String>> srcFieldsList = new ArrayList<>(10);

        String src = "";
        String srcType = dynamicObject.getString("srctype");
        // 取值来源实体
        String srcentity = dynamicObject.getString("srcentity");
        // 取值来源枚举
        String srcenum = dynamicObject.getString("srcenum");
        // 判断实体/枚举取值来源是否为空
        if (!SWCStringUtils.isEmpty(srcentity) && SWCStringUtils.equals(srcType, "1")) {
            // 实体标识
            src = dynamicObject.getString("srcentity.number");
        } else if (!SWCStringUtils.isEmpty(srcenum) && SWCStringUtils.equals(srcType, "2")) {
            // 枚举标识
            src = "hsbs_enumconfig";
        } else {
            if (isInit && SWCStringUtils.isEmpty(src)) {
                this.getView()
                    .showTipNotification(String.format(
                        ResManager.loadKDString("请先选择值来源实体或枚举。", "CustFetchConfigEdit_11", "swc-hsbs-formplugin", new Object[0])));
            }
            return srcFieldsList;
        }

        Map<String, IDataEntityProperty> allFieldsMap = null;
        try {
            // An entity number that the metadata cache rejects with KDException yields an empty
            // list after a tip, which is shown even when isInit is false.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(src);
            allFieldsMap = mainEntityType.getAllFields();
        } catch (KDException kdException) {
            this.getView()
                .showTipNotification(String.format(ResManager.loadKDString("该实体的值来源字段不可用，请选择其他实体。", "CustFetchConfigEdit_12",
                    "swc-hsbs-formplugin", new Object[0])));
            return srcFieldsList;
        }

        // Fields without a display name are skipped; list order follows the map returned by
        // getAllFields.
        for (Map.Entry<String, IDataEntityProperty> entry : allFieldsMap.entrySet()) {
            Map<String, String> map = new HashMap<>(3);
            LocaleString srcfieldname = entry.getValue().getDisplayName();
            String srcfieldnum = entry.getKey();
            if (srcfieldname == null || srcfieldnum == null) {
                continue;
            }
            map.put("srcfieldnum", entry.getKey());
            map.put("srcfieldname", entry.getValue().getDisplayName().toString());
            srcFieldsList.add(map);
        }

        if (isInit && ObjectUtils.isEmpty(srcFieldsList)) {
            this.getView()
                .showTipNotification(String.format(ResManager.loadKDString("值来源实体或枚举无数据，请检查输入。", "CustFetchConfigEdit_13",
                    "swc-hsbs-formplugin", new Object[0])));
        }
        return srcFieldsList;
    }

    /**
     * 初始化已选的字段
     */
    private void initSrcField(DynamicObjectCollection dyObjs) {
        // Rebuilds the "name(number)" text of each output row from the stored srcfield. When the
        // field is no longer among the source's fields, the text becomes empty, and if several
        // fields match, the last one wins.
        for (int index = 0; index < dyObjs.size(); index++) {
            DynamicObject dyObj = dyObjs.get(index);

            List<Map<String, String>> srcFields = getSrcFields(dyObj, false);

            String srcField = (String)dyObj.get("srcfield");

            String srcFieldStr = "";
            for (Map<String, String> map : srcFields) {
                if (SWCStringUtils.equals(map.get("srcfieldnum"), srcField)) {
                    srcFieldStr = map.get("srcfieldname") + "(" + srcField + ")";
                }
            }
            getModel().setValue("srcfieldnum", srcFieldStr, index);
        }
    }

    /**
     * 选择不同的来源后，将对应值置空
     */
    private void initSrcInfo(DynamicObjectCollection collection, int index) {
        // Source type "1" (entity) clears srcenum, "2" (enum) clears srcentity, and anything else
        // clears both; the chosen field is cleared in all cases, since it belonged to the old
        // source.
        DynamicObject dynamicObject = collection.get(index);
        String srcType = dynamicObject.getString("srctype");
        IDataModel model = getModel();
        model.beginInit();
        if (VALUETYPE_FIXED.equals(srcType)) {
            model.setValue("srcenum", "", index);
        } else if ("2".equals(srcType)) {
            model.setValue("srcentity", "", index);
        } else {
            model.setValue("srcentity", "", index);
            model.setValue("srcenum", "", index);
        }
        model.setValue("srcfieldnum", "", index);
        model.setValue("srcfield", "", index);
        model.endInit();
        this.getView().updateView("srcenum", index);
        this.getView().updateView("srcentity", index);
        this.getView().updateView("srcfieldnum", index);
        this.getView().updateView("srcenum", index);
    }

    /**
     * 根据来源类型设置行的可编辑状态
     */
    private void setSrcEditAuth(DynamicObjectCollection collection, int index) {
        // Entity source: the enum is locked, and the entity and field are editable. Enum source:
        // the entity and field are locked, and the enum is editable. Any other value, empty
        // included, locks all three.
        DynamicObject dynamicObject = collection.get(index);
        String srcType = dynamicObject.getString("srctype");
        IFormView view = getView();
        if (VALUETYPE_FIXED.equals(srcType)) {
            view.setEnable(Boolean.FALSE, index, new String[] {"srcenum"});
            view.setEnable(Boolean.TRUE, index, new String[] {"srcentity", "srcfieldnum"});
        } else if ("2".equals(srcType)) {
            view.setEnable(Boolean.FALSE, index, new String[] {"srcentity", "srcfieldnum"});
            view.setEnable(Boolean.TRUE, index, new String[] {"srcenum"});
        } else {
            view.setEnable(Boolean.FALSE, index, new String[] {"srcentity", "srcenum", "srcfieldnum"});
        }
    }

    /**
     * 初始化取数字段分录各行的来源字段及可编辑状态
     */
    private void setFetchFieldAuth() {
        // Fills the source field text first and then sets each row's editable cells; it is called
        // after loading, after adding or deleting output rows, and after a fetch item is picked.
        DynamicObjectCollection fetchCollection = getModel().getEntryEntity("fetchfieldentry");
        this.initSrcField(fetchCollection);
        for (int index = 0; index < fetchCollection.size(); index++) {
            this.setSrcEditAuth(fetchCollection, index);
        }
    }

    /**
     * 判断实体是否无数据
     */
    private boolean checkEntityData() {
        // Fixed-value input rows never count as data, so an area type change on a form that has
        // only such rows clears without a prompt, and clearFetchField leaves them as they are.
        DynamicObjectCollection fetchEntry = getView().getModel().getEntryEntity("fetchfieldentry");
        DynamicObjectCollection relationEntity = getView().getModel().getEntryEntity("inputfieldentry");

        // Returns true only when there are no output rows and no input row of type "2" with a
        // non-empty inputparamitem (the picked fetch item).
        boolean noFetchItemParam = true;
        // 入参中存在取数项目类型且有值时，视为有数据
        for (DynamicObject dynamicObject : relationEntity) {
            String inputType = dynamicObject.getString("inputparamitemtype");
            String inputValue = dynamicObject.getString("inputparamitem");
            if (SWCStringUtils.equals("2", inputType) && SWCStringUtils.isNotEmpty(inputValue)) {
                noFetchItemParam = false;
                break;
            }
        }

        return CollectionUtils.isEmpty(fetchEntry) && noFetchItemParam;
    }

    private void changeAreaTypeData() {
        // Clearing comes before country is set to null, so if that change reaches propertyChanged,
        // checkEntityData finds no data and no second confirm opens. Area type "1" hides country
        // and makes it optional; any other value shows it and makes it mandatory.
        clearFetchField();
        String selectType = (String)getModel().getValue("areatype");
        FieldEdit control = this.getControl("country");
        boolean flag = SWCStringUtils.equals(selectType, "1");
        this.getView().setVisible(!flag, new String[] {"country"});
        control.setMustInput(!flag);
        this.getView().getModel().setValue("country", null);
    }

    private boolean isContainsChinese(String str) {
        // The character class covers the basic block of CJK unified ideographs; null or empty
        // input returns false before matching.
        String regEx = "[\u4e00-\u9fa5]";
        Pattern pat = Pattern.compile(regEx);
        if (SWCStringUtils.isEmpty(str)) {
            return false;
        }
        Matcher matcher = pat.matcher(str);

        return matcher.find();
    }

    /**
     * 保存、启用的时候，需要对取数项目的数据进行校验
     */
    private boolean checkFetchItemConfig(String opName) {
        // Returns true to block the operation. The checks run in this order: plugin path, at least
        // one output row, completeness of every input row, per output row a direct self-reference
        // and source completeness, a cycle across configurations, dimensionality references, and
        // finally fetch item usage. opName is passed to the depth confirm so that Yes re-invokes
        // the same operation.
        IFormView view = getView();
        String fetchpath = getModel().getDataEntity().getString("fetchpath");
        boolean containsChinese = isContainsChinese(fetchpath);

        if (containsChinese) {
            String msg =
                ResManager.loadKDString("插件路径不允许输入中文。", "CustFetchConfigEdit_5", "swc-hsbs-formplugin", new Object[0]);
            view.showTipNotification(msg);
            return true;
        }

        // 出参校验
        DynamicObjectCollection calItemMatchEntry = getModel().getEntryEntity("fetchfieldentry");
        if (CollectionUtils.isEmpty(calItemMatchEntry)) {
            String msg = ResManager.loadKDString("出参不能为空，至少需要一条数据。", "CustFetchConfigEdit_14", "swc-hsbs-formplugin",
                new Object[0]);
            view.showTipNotification(msg);
            return true;
        }

        // 入参校验
        DynamicObjectCollection relationEntry = getModel().getEntryEntity("inputfieldentry");
        if (!SWCListUtils.isEmpty(relationEntry)) {
            // 将所有的错误信息拼起来，一并提示。
            StringBuilder msgSb = new StringBuilder();
            // Errors from all rows are gathered into one tip. For example, row 2 missing its name
            // and value adds 请填写“入参”第2行：“入参名称”、“参数值”。
            for (int i = 0; i < relationEntry.size(); i++) {
                String inputParam = relationEntry.get(i).getString("inputparam");
                String inputParamName = relationEntry.get(i).getString("inputparamname");
                String dataType = relationEntry.get(i).getString("inputparamdatatype");
                String itemType = relationEntry.get(i).getString("inputparamitemtype");
                String itemValue = relationEntry.get(i).getString("inputparamitem");
                List<String> msgList = new ArrayList<>(10);

                if (SWCStringUtils.isEmpty(inputParam)) {
                    msgList.add(ResManager.loadKDString("“入参”", "CustFetchConfigEdit_23", "swc-hsbs-formplugin",
                        new Object[0]));
                }
                if (SWCStringUtils.isEmpty(inputParamName)) {
                    msgList.add(ResManager.loadKDString("“入参名称”", "CustFetchConfigEdit_24", "swc-hsbs-formplugin",
                        new Object[0]));
                }
                if (SWCStringUtils.isEmpty(dataType)) {
                    msgList.add(ResManager.loadKDString("“数据类型”", "CustFetchConfigEdit_25", "swc-hsbs-formplugin",
                        new Object[0]));
                }
                if (SWCStringUtils.isEmpty(itemType)) {
                    msgList.add(ResManager.loadKDString("“参数类型”", "CustFetchConfigEdit_26", "swc-hsbs-formplugin",
                        new Object[0]));
                }
                if (SWCStringUtils.isEmpty(itemValue)) {
                    msgList.add(ResManager.loadKDString("“参数值”", "CustFetchConfigEdit_27", "swc-hsbs-formplugin",
                        new Object[0]));
                }
                String errMsg = String.join("、", msgList);
                if (!SWCListUtils.isEmpty(msgList)) {
                    msgSb.append(ResManager.loadKDString("请填写“入参”第{0}行：", "CustFetchConfigEdit_28",
                        "swc-hsbs-formplugin", new Object[] {i + 1})).append(errMsg).append("。\r\n");
                }
            }
            if (msgSb.length() > 0) {
                view.showTipNotification(msgSb.toString());
                return true;
            }
        }
        // The first output row that fails a check ends the method, so fetchItemIds is complete
        // only when every row passes.
        boolean cycleFound = false;
        String message = "";
        List<Long> fetchItemIds = new ArrayList<>(10);
        for (DynamicObject dynamicObject : calItemMatchEntry) {
            // 收集出参的取数项目
            Long fetchItem = dynamicObject.getLong("fetchitem.id");
            fetchItemIds.add(fetchItem);
            // 判断取数项目本身是否被入参引用
            for (DynamicObject relationObject : relationEntry) {
                long inputParamFetchItem = relationObject.getLong("inputparamfetchitem.id");
                // An output fetch item that is also the fetch item of a type "2" input row makes
                // the configuration depend on its own result.
                if (fetchItem == inputParamFetchItem
                    && StringUtils.equals(relationObject.getString("inputparamitemtype"), "2")) {
                    message = dynamicObject.getString("fetchitem.name");
                    cycleFound = true;
                    break;
                }
            }
            if (cycleFound) {
                String msg = MessageFormat.format(
                    ResManager.loadKDString("取数项目:{0}，循环依赖的数据不能进行保存。", "CustFetchConfigEdit_15", "swc-hsbs-formplugin",
                        new Object[0]),
                    message);
                view.showErrorNotification(msg);
                return true;
            }

            // 判断取值来源
            String srcType = dynamicObject.getString("srctype");
            // 如果类型是自定义实体，则校验是否为空
            if (StringUtils.equals(srcType, "1")) {
                String srcEntity = dynamicObject.getString("srcentity");
                String srcFieldNum = dynamicObject.getString("srcfieldnum");
                // 空则报错。
                if (StringUtils.isBlank(srcEntity) || StringUtils.isBlank(srcFieldNum)) {
                    message = dynamicObject.getString("fetchitem.name");
                    String msg = MessageFormat.format(
                        ResManager.loadKDString("取数项目:{0}，请填写值来源实体和值来源字段。", "CustFetchConfigEdit_16", "swc-hsbs-formplugin",
                            new Object[0]),
                        message);
                    view.showErrorNotification(msg);
                    return true;
                }
            }
            // 如果类型是枚举.则校验
            if (StringUtils.equals(srcType, "2")) {
                String srcenum = dynamicObject.getString("srcenum");
                if (StringUtils.isBlank(srcenum)) {
                    message = dynamicObject.getString("fetchitem.name");
                    String msg = MessageFormat.format(
                        ResManager.loadKDString("取数项目:{0}，请填写“值来源枚举”。", "CustFetchConfigEdit_17", "swc-hsbs-formplugin",
                            new Object[0]),
                        message);
                    view.showErrorNotification(msg);
                    return true;
                }
            }
        }

        List<String> relationCodeList = new ArrayList<>(10); // 入参为引用取数项目的代码列表

        // Unique codes of the fetch items used by type "2" input rows are sent with the
        // configuration id to the cycle check; with no such rows the check is skipped.
        relationEntry.forEach(param -> {
            if (StringUtils.equals(param.getString("inputparamitemtype"), "2")) {
                relationCodeList.add(param.getString("inputparamfetchitem.uniquecode"));
            }
        });
        long configId = getModel().getDataEntity().getLong("id");
        if (!CollectionUtils.isEmpty(relationCodeList)) {
            FetchItemCheckResultVo result = FetchConfigHelper.checkFetchConfigItemCycle(configId, relationCodeList);
            // Result "1" means a cycle and blocks the operation. Result "2" means more than five
            // levels: the operation is blocked, and the user is asked to confirm and run it again.
            if (SWCStringUtils.equals("1", result.getResult())) {
                String fetchItemStr = assembleFetchItemStr(result.getFetchItemList());
                String msg = MessageFormat.format(
                    ResManager.loadKDString("取数配置{0}存在循环依赖，请检查取数配置，并修改。", "CustFetchConfigEdit_18", "swc-hsbs-formplugin",
                        new Object[0]),
                    fetchItemStr);
                view.showErrorNotification(msg);
                return true;
            } else if (SWCStringUtils.equals("2", result.getResult())) {
                view.showConfirm(
                    ResManager.loadKDString("取数项目依赖层次将超过5层，可能增大计算框架复杂度以及计算性能损耗，确认继续？",
                        "CustFetchConfigEdit_19", "swc-hsbs-formplugin", new Object[0]),
                    "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("fetch_too_many_notify", this), null, opName);
                // The depth warning also blocks the operation; only Yes in confirmCallBack runs it
                // again, with the later checks.
                return true;
            }
        }

        // 已启用的配置修改取数维度时，校验取数项目是否被其他配置引用
        boolean quoteStatus = this.checkChangeCalOrDimensionality();
        if (quoteStatus) {
            return quoteStatus;
        }

        // 校验取数项目是否已被使用
        if (checkFetchItemUsed(view, fetchItemIds, configId)) {
            return true;
        }

        return false;
    }

    private boolean checkConfirmedFetchItemConfig(String confirmedCheck) {
        // Used only for operations re-invoked after a confirm. A confirmed CHECKFETCHITEMQUOTE
        // skips the dimensionality check and runs only the usage check; a confirmed depth warning
        // runs both. The earlier path, row and cycle checks do not run again.
        if (!CHECKFETCHITEMQUOTE.equals(confirmedCheck) && this.checkChangeCalOrDimensionality()) {
            return true;
        }
        List<Long> fetchItemIds = getModel().getEntryEntity("fetchfieldentry").stream()
            .map(row -> row.getLong("fetchitem.id")).collect(Collectors.toList());
        return checkFetchItemUsed(getView(), fetchItemIds, getModel().getDataEntity().getLong("id"));
    }

    private boolean checkFetchItemUsed(IFormView view, List<Long> fetchItemIds, long configId) {
        // 取数项目已被使用时，提示并阻止保存
        FetchItemCheckResultVo fetchItemCheckResultVo =
            FetchConfigHelper.checkBatchFetchItemEnableByIds(fetchItemIds, configId);
        if (SWCStringUtils.equals("3", fetchItemCheckResultVo.getResult())) {
            view.showErrorNotification(MessageFormat.format(
                ResManager.loadKDString("存在以下取数项目已经被使用：{0}，请确认后重试。", "CustFetchConfigEdit_22", "swc-hsbs-formplugin",
                    new Object[0]),
                fetchItemCheckResultVo.getFetchItemList()));
            return true;
        }
        return false;
    }

    /**
     * 校验是否被引用
     */
    private boolean checkFetchItemConfigList() {
        // Unlike the save checks, this reads the fetch items from the stored config item records
        // of this configuration, not from the form rows. It joins the messages of the three
        // reference checks; a non-empty result opens a confirm with that text as details and
        // returns true, which cancels the disable.
        List<Long> fetchConfigIds = new ArrayList<>();
        long id = getModel().getDataEntity().getLong("id");
        fetchConfigIds.add(id);
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        DynamicObject[] fetchItems = fetchConfigHelper.selectFetchItemListByCustId(fetchConfigIds);
        List<Long> fetchItemList = Arrays.stream(fetchItems).map(param -> param.getLong("fetchitem.id")).collect(Collectors.toList());
        String message = fetchConfigHelper.checkFetchConfigQuote(fetchItemList);
        message = message + fetchConfigHelper.checkCustFetchConfigQuote(fetchItemList);
        message = message + fetchConfigHelper.checkResultFetchConfigQuote(fetchItemList);

        if (SWCStringUtils.isNotEmpty(message)) {
            getView().showConfirm(
                ResManager.loadKDString("存在取数项目被其他配置关联，如果禁用会影响计算取数，确认继续？", "CustFetchConfigEdit_20",
                    "swc-hsbs-formplugin", new Object[0]),
                message, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(FETCHITEMQUOTEDISABLE, this));
            return true;
        }
        return false;
    }

    /**
     * 校验是否可以修改维度
     */
    private boolean checkChangeCalOrDimensionality() {
        // Applies only to a configuration with enable "1". References are checked only when the
        // dimensionality in the form differs from the stored one and the stored one is "1"; for
        // example, stored "1" and form "2" runs the three reference checks, while stored "2" runs
        // none.
        String enable = getModel().getDataEntity().getString("enable");
        if (!SWCStringUtils.equals("1", enable)) {
            return false;
        }
        String dimensionality = getModel().getDataEntity().getString("dimensionality");
        List<Long> ids = new ArrayList<>();
        Long id = getModel().getDataEntity().getLong("id");
        ids.add(id);
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        DynamicObject[] fetchConfigObjs = fetchConfigHelper.selectCustFetchConfigList(ids);
        // A null query result means no stored configuration to compare with, so the change is
        // allowed.
        if (fetchConfigObjs == null) {
            return false;
        }
        DynamicObject[] fetchItems = fetchConfigHelper.selectFetchItemListByCustId(ids);
        List<Long> fetchItemList = Arrays.stream(fetchItems).map(param -> param.getLong("fetchitem.id")).collect(Collectors.toList());
        String message = "";
        // 取数维度，
        String oldDimensionality = fetchConfigObjs[0].getString("dimensionality");
        if (!SWCStringUtils.equals(dimensionality, fetchConfigObjs[0].getString("dimensionality"))
            && SWCStringUtils.equals("1", oldDimensionality)) {
            message = message + fetchConfigHelper.checkFetchConfigQuote(fetchItemList);
            message = message + fetchConfigHelper.checkCustFetchConfigQuote(fetchItemList);
            message = message + fetchConfigHelper.checkResultFetchConfigQuote(fetchItemList);
        }
        // 已启用且取数维度改变时，存在其他引用则提示
        if (SWCStringUtils.isNotEmpty(message)) {
            this.getView().showConfirm(
                ResManager.loadKDString("对取数维度、计算中取数、取数字段的调整，会影响存在关联关系的其他配置，请调整后重试。", "CustFetchConfigEdit_21",
                    "swc-hsbs-formplugin", new Object[0]),
                message, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(CHECKFETCHITEMQUOTE, this));
            return true;
        }
        return false;
    }

    private String assembleFetchItemStr(List<String> fetchItemList) {
        // Builds the cycle message text; an empty or null list gives an empty string.
        StringBuilder sb = new StringBuilder();
        if (!CollectionUtils.isEmpty(fetchItemList)) {
            fetchItemList.stream().forEach(item -> sb.append(LEFT_MID_BRACKET).append(item).append(RIGHT_MID_BRACKET));
        }
        return sb.toString();
    }

    /**
     * 处理输入参数的重复标识
     * 
     * @param fieldMark --标识同一条记录的字段
     */
    private void setFetchItemDataStatus(PropertyChangedArgs args, String fieldMark) {
        // seq is 1-based, so the first row maps to the key fetchitem_filterCheck_0. The first
        // change on a row sets the flag and writes the new value again in init mode, and the next
        // change only clears the flag, so the two paths alternate on each row.
        int seq = Integer.parseInt(args.getChangeSet()[0].getDataEntity().getString("seq")) - 1; // 减一是为了与行号相同
        String filterCheck = getView().getPageCache().get(fieldMark + "_filterCheck_" + seq);

        // 判断取数项目字段是否已被赋值过
        if (!SWCStringUtils.equals(filterCheck, "1")) {
            getView().getPageCache().put(fieldMark + "_filterCheck_" + seq, "1");
            getModel().beginInit();
            if (StringUtils.equals(fieldMark, "fetchitem")) {
                getModel().setValue(fieldMark, args.getChangeSet()[0].getNewValue(), seq);
            } else {
                getModel().setValue(fieldMark, args.getChangeSet()[0].getOldValue(), seq);
            }
            getModel().endInit();
        } else {
            getView().getPageCache().put(fieldMark + "_filterCheck_" + seq, null);
        }
    }

    /**
     * 维度改变时，清空入参中取数项目类型的参数值
     */
    private void setChangeDimensionality() {
        // Rows are matched by their index in the grid's data entities; only type "2" rows lose
        // their displayed value, and fixed-value rows are kept.
        EntryGrid entryGrid = getControl("inputfieldentry");
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        for (int i = 0; i < dataEntitys.length; i++) {
            String fieldType = dataEntitys[i].getString("inputparamitemtype");
            if (StringUtils.equals(fieldType, "2")) {
                getModel().beginInit();
                getView().getModel().setValue("inputparamitem", null, i);
                getModel().endInit();
            }
        }
        this.getView().updateView("inputfieldentry");
    }

    private void flushInputEntity() {
        // 控件状态
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("inputfieldentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            String dataType = entryEntity.get(i).getString("inputparamdatatype");
            String itemType = entryEntity.get(i).getString("inputparamitemtype");

            boolean valueEditable = (SWCStringUtils.isNotEmpty(dataType) && SWCStringUtils.isNotEmpty(itemType)) ? true : false;
            getView().setEnable(valueEditable, i, new String[] {"inputparamitem"});
            getView().updateView("inputfieldentry", i);
        }
    }

    private boolean isEntityEmpty() {
        // True only when both entries have no rows; used for the dimensionality change, where any
        // input row counts as data.
        DynamicObjectCollection fetchFieldEntry = this.getModel().getEntryEntity("fetchfieldentry");
        DynamicObjectCollection inputFieldEntry = this.getModel().getEntryEntity("inputfieldentry");
        return SWCListUtils.isEmpty(fetchFieldEntry) && SWCListUtils.isEmpty(inputFieldEntry);
    }
}

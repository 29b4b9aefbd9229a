/*
 * Form plugin for the fetch configuration edit page. It loads and shows the configuration's fetch
 * field rows, relation (condition) rows and sort rows. It opens field-tree, combo and list
 * pickers, and closedCallBack writes their results back to the model. Changes to country, area
 * type, dimensionality, fetch source and the calculation switch go through openChangeConfirm;
 * confirmCallBack then either applies the clean-up or restores the old value. Save, enable and
 * disable checks cancel the operation and show a confirm; on Yes the operation is invoked again
 * with option variables that tell beforeDoOperation which checks to skip. The page cache carries
 * state between calls: the relation row being edited, the last F7 source entity, the serialized
 * property type map built by getTreeNodes, and the fetch field row behind the source field picker.
 */
package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.designer.query.QueryEntityParseHelper;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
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
import kd.bos.util.JSONUtils;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalDataTypeEnum;
import kd.swc.hsbp.common.enums.ConditionFieldTypeEnum;
import kd.swc.hsbp.common.enums.ConditionLogicTypeEnum;
import kd.swc.hsbp.common.enums.ConditionValueTypeEnum;
import kd.swc.hsbp.common.enums.FetchConditionEntryFieldEnum;
import kd.swc.hsbp.common.enums.RuleOperatorEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.FetchItemCheckResultVo;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.business.basedata.fetchconfig.FetchConfigHelper;
import kd.swc.hsbs.business.datareader.DataReaderHelper;

/**
 * Edit plugin for fetch configurations. It also handles the F7 lookups on the fetch source and
 * fetch item fields.
 *
 * 取数配置-表单插件
 * Edit form plugin for fetch configuration. It validates fetch fields, relation rows and the
 * condition expression, and reports problems as tip notifications.
 */
public class FetchConfigEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(FetchConfigEdit.class);

    /**
     * Regex for a literal dot, for use with String.split, where a bare "." would match any
     * character.
     */
    public static final String SHOW_FILED_SPLIT = "\\.";
    private static final char LEFT_MID_BRACKET = '\u3010';
    private static final char RIGHT_MID_BRACKET = '\u3011';

    /**
     * Operation keys of the entry add and delete buttons. The three delete keys are also the
     * confirm callback ids that validateDeleteEntry registers, so the matching cases in
     * confirmCallBack must use the same strings.
     */
    private static final String ADD_FETCH_FIELD_ENTRY = "addfetchfieldentry";
    private static final String DELETE_FETCH_FIELD_ENTRY = "deletefetchfieldentry";

    private static final String ADD_RELATION_FIELD_ENTRY = "addrelationentry";
    private static final String DELETE_RELATION_FIELD_ENTRY = "deleterelationentry";

    private static final String ADD_DATASORT_FIELD_ENTRY = "adddatasortentry";
    private static final String DELETE_DATASORT_FIELD_ENTRY = "deletedatasortentry";

    /**
     * Callback ids of the change confirms opened by openChangeConfirm and
     * openFetchCalculationChangeConfirm. confirmCallBack switches on them, and for most of them
     * the custom value sent with the confirm is the field's old value, used to roll it back on No.
     */
    private static final String CHANGE_AREA_TYPE = "changeAreaType";
    private static final String CHANGE_COUNTRY = "changeCountry";
    private static final String CHANGE_DIMENSIONALITY = "dimensionality";
    private static final String CHANGE_FETCH_TYPE = "changeFetchType";
    private static final String CHANGE_FETCH_SOURCE = "fetchsource";
    private static final String CHANGE_FETCH_CAL = "calculationfetch";
    /**
     * Callback id of the reference warning raised by checkChangeCalOrDimensionality. On Yes,
     * confirmCallBack invokes save again with the "save" option variable set to this string, so
     * beforeDoOperation skips the whole fetch item check.
     */
    private static final String CHECKFETCHITEMQUOTE = "checkFetchItemQuote";
    /**
     * Callback id of the reference warning from checkFetchItemConfigList. On Yes, disable is
     * invoked again with a "disable" variable, which stops beforeDoOperation from running the
     * reference check a second time.
     */
    private static final String FETCHITEMQUOTEDISABLE = "checkFetchItemQuoteDisable";

    private static final String RELATION_ENTITY = "relationentity";
    private static final String KEY_FIELDNAME = "filterfieldname";
    private static final String KEY_COMPARETYPE = "comparetype";
    private static final String KEY_COMPARETYPEVALUE = "condition";
    private static final String KEY_FIELDTYPE = "filterdatatype";
    private static final String KEY_COMPAREVALUETEXT = "comparevaluetext";
    private static final String KEY_COMPAREVALUE = "comparevalue";
    private static final String KEY_COMPAREVALUETYPE = "comparevaluetype";
    private static final String KEY_VALUETYPE = "valuetype";
    private static final String KEY_FILTERFIELD = "filterfield";
    private static final String KEY_RADIOGROUPFIELD = "conditionlogictype";
    private static final String BTN_AND = "btnand";
    private static final String BTN_OR = "btnor";
    private static final String BTN_LEFT = "left";
    private static final String BTN_RIGHT = "right";
    private static final String KEY_CONDITIONLOGICTEXT = "conditionlogictext";
    private static final String SYSTEM_TYPE = "swc-hsbs-formplugin";
    /**
     * Page cache key for the relation row whose field name cell was clicked. While it is set, the
     * "relationentity" return in closedCallBack replaces that row's field instead of adding new
     * rows. It is removed after use, on an empty picker return, and after relation rows are
     * deleted.
     */
    private static final String CACHE_KEY_CONDITION_ENTRY_ROWINDEX = "conditionentryindex";
    /**
     * Option variable names set on a save invoked again after a relation-entry confirm. When
     * present, beforeDoOperation skips the relation checks or the more-than-five-conditions
     * warning.
     */
    private static final String KEY_CHECK_ENTRY = "checkEntryFlag";
    private static final String KEY_CHECK_ENTRY_SIZE = "checkEntrySizeFlag";
    /**
     * Page cache key for the entity opened by the fixed-value list in openCompareValueForm.
     * closedCallBack compares each action id with it to recognise that list's return and join the
     * chosen keys.
     */
    private static final String KEY_F7SOURCE = "f7source";
    private static final String FETCHCONFIG_CONDITIONLOGIC_TYPE_AND = "1";
    private static final String KEY_PRORATION_SWITCH = "proration";
    private static final String KEY_PRORATIONSTARTFIELD = "prorationstartfield";
    private static final String KEY_PRORATIONENDFIELD = "prorationendfield";
    private static final String KEY_PRORATIONSTARTNAME = "prorationstartdatename";
    private static final String KEY_PRORATIONENDNAME = "prorationenddatename";


    @Override
    public void initialize(){
        super.initialize();
    }

    /**
     * 注册监听，为基础资料类型控件添加 BeforeF7SelectListener
     */
    @Override
    public void registerListener(EventObject args){
        // The click listeners cover the relation grid cells, the condition logic buttons, the
        // source field cell and the proration name fields. click() lower-cases the control key
        // before dispatching, so these keys must be lower-case to match.
        super.registerListener(args);
        //绑定按钮事件
        this.addClickListeners("startdate", "enddate", "filter", "srcfieldnum",
                CHANGE_FETCH_CAL, KEY_COMPAREVALUETYPE, KEY_FIELDNAME, KEY_COMPARETYPE,KEY_COMPAREVALUETEXT,
                BTN_AND, BTN_OR, BTN_LEFT, BTN_RIGHT,KEY_PRORATIONSTARTNAME,KEY_PRORATIONENDNAME);
        // The fetch source and fetch item pickers call beforeF7Select on this plugin, which adds
        // list filters before the picker opens.
        BasedataEdit objectType = this.getView().getControl("fetchsource");
        objectType.addBeforeF7SelectListener(this);
        objectType = this.getView().getControl("fetchitem");
        objectType.addBeforeF7SelectListener(this);
    }

    /**
     * Restores view-only data after load. The fetch item of each fetch field row is kept in
     * hsbs_fetchconfigitem keyed by entry id, and Date compare values are shown in a display
     * format. The form is then marked unchanged so these writes do not count as user edits.
     */
    @Override
    public void afterLoadData(EventObject args){
        super.afterLoadData(args);
        IDataModel dataModel = getModel();
        //数据项分录关联
        long id = this.getModel().getDataEntity().getLong("id");
        // Loads every config item of this configuration, then maps each by the fetch field entry
        // id it belongs to. An id of 0 marks an item that is tied to no row.
        SWCDataServiceHelper fetchConfigItemHelper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        DynamicObject[] fetchConfigItems = fetchConfigItemHelper.query("id,fetchfieldentry,fetchconfig,fetchitem,enable",
                new QFilter[]{new QFilter("fetchconfig", "in", id)});
        Map<Long, DynamicObject> calRuleItemEntryMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : fetchConfigItems) {
            long fetchfieldentry = dynamicObject.getLong("fetchfieldentry");
            //未关联分录的数据不放入映射表
            if (fetchfieldentry != 0L) {
                calRuleItemEntryMap.put(fetchfieldentry, dynamicObject);
            }
        }
        // Copies each mapped item's fetchitem onto the entry row with the same id. Rows without a
        // mapped item keep whatever fetchitem they loaded with.
        DynamicObjectCollection calRuleItemEntryColl = dataModel.getEntryEntity("fetchfieldentry");
        for (DynamicObject dynamicObject : calRuleItemEntryColl) {
            long entryId = dynamicObject.getLong("id");
            DynamicObject configItem = calRuleItemEntryMap.get(entryId);
            if (null != configItem) {
                dynamicObject.set("fetchitem", configItem.getDynamicObject("fetchitem"));
            }
        }
        // Stored Date compare values use the yyyy-MM-dd pattern. They are parsed and re-formatted
        // into the comparevaluetext display column, while comparevalue keeps the stored string.
        DynamicObjectCollection filterEntry = dataModel.getEntryEntity(RELATION_ENTITY);
        // The try wraps the whole loop, so the first value that fails to parse stops formatting
        // for all later Date rows; the error is only logged.
        try {
            for (DynamicObject entryObj : filterEntry) {
                String fieldType = entryObj.getString(KEY_FIELDTYPE);
                if (SWCStringUtils.equals("Date", fieldType)) {
                    String comparevalue = entryObj.getString(KEY_COMPAREVALUE);
                    entryObj.set(KEY_COMPAREVALUETEXT, SWCInteDateTimeUtil
                            .formateDate(SWCDateTimeUtils.parseDate(comparevalue, "yyyy-MM-dd")));
                }
            }
        } catch (ParseException exception) {
            logger.error("date parse error", exception);
        }
        // Resetting the dirty flag after the writes above keeps the enable check in
        // beforeDoOperation from asking the user to save an untouched record.
        this.getModel().setDataChanged(false);
        dataModel.updateEntryCache(calRuleItemEntryColl);
        this.getView().updateView("fetchfieldentry");
    }

    /**
     * Re-applies the dimensionality and area type visibility after every operation. After relation
     * rows are deleted it also drops the cached row index, so a later field pick adds rows instead
     * of overwriting a row that may no longer exist.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        this.showInitPage();
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case DELETE_RELATION_FIELD_ENTRY:
                this.getPageCache().remove(CACHE_KEY_CONDITION_ENTRY_ROWINDEX);
                break;
            default:
                break;
        }

    }


    /**
     * Initialises visibility and enablement once data is bound: logic text and buttons, value
     * columns disabled on null-check rows, the calculation panel, proration fields, sum fields and
     * source field columns. Clearing the dirty flag at the end stops these setup writes from
     * counting as edits.
     */
    @Override
    public void afterBindData(EventObject args) {
        this.showInitPage();
        this.initConditionLogicData();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(RELATION_ENTITY);
        this.updateConditionEntryEnable(entryEntity);
        this.changeCalculationFetch();
        this.initProrationSwitch();
        this.initSumFetch();
        this.setFetchFieldAuth();
        this.getModel().setDataChanged(false);
    }

    /**
     * When sumfetch is on, the sort entry is hidden and the sum type column is shown and made
     * required. When it is off, only the visibility is swapped and the required flag is left as it
     * was.
     */
    private void initSumFetch() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean sumFetchSwitch = dataEntity.getBoolean("sumfetch");
        // 如果勾选汇总取数开关，隐藏排序字段，显示取数方式字段
        if (sumFetchSwitch) {
            this.getView().setVisible(false, "datasort");
            this.getView().setVisible(true, "sumtype");
            ComboEdit sumType = this.getControl("sumtype");
            sumType.setMustInput(true);
        } else {
            this.getView().setVisible(true, "datasort");
            this.getView().setVisible(false, "sumtype");
        }
    }

    /**
     * Runs before binding. A preset record forces the form into VIEW status so it cannot be
     * edited. The relation rows' display columns are then filled from their stored codes, tips are
     * loaded from the HR service, and the logic button captions are localized.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        boolean isSysPreSet = this.getModel().getDataEntity().getBoolean("issyspreset");
        FormShowParameter form = this.getView().getFormShowParameter();
        //系统预设详情页面不可编辑
        if (isSysPreSet) {
            form.setStatus(OperationStatus.VIEW);
        }
        this.setConditionEntryData();
        this.initTips();
        this.initConditionLogicBtnName();
    }

    /**
     * Intercepts entry and record operations. Add operations open the field-tree picker instead of
     * adding blank rows. Delete operations only ask for confirmation; the rows are removed in
     * confirmCallBack. Save, disable and enable run checks that cancel the operation and may open
     * a confirm whose Yes invokes the operation again with skip variables.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();

        FormOperate formOperate = (FormOperate) args.getSource();
        switch (opKey) {
            // The rows are created later, in closedCallBack, from the picked fields under the
            // action id of the same entry.
            case ADD_FETCH_FIELD_ENTRY:
                this.openFieldTreeAddForm("fetchfieldentry");
                break;
            // validateDeleteEntry opens a confirm whose callback id is the operation key. Cancel
            // is explicitly false so the operation itself continues; deleteEntry runs only on Yes.
            case DELETE_FETCH_FIELD_ENTRY:
                this.validateDeleteEntry("fetchfieldentry", opKey);
                args.setCancel(false);
                break;
            case ADD_RELATION_FIELD_ENTRY:
                this.openFieldTreeAddForm(RELATION_ENTITY);
                break;
            case DELETE_RELATION_FIELD_ENTRY:
                this.validateDeleteEntry(RELATION_ENTITY, opKey);
                args.setCancel(false);
                break;
            case ADD_DATASORT_FIELD_ENTRY:
                // 添加排序字段
                this.openFieldTreeAddForm("fetchsortentry");
                break;
            case DELETE_DATASORT_FIELD_ENTRY:
                this.validateDeleteEntry("fetchsortentry", opKey);
                args.setCancel(false);
                break;
            // Save runs its checks in order: fetch item config, then the relation rows, then the
            // condition count. Each confirm's Yes sets option variables that skip the checks
            // already passed. For example, Yes on the missing-person warning sets "save" and
            // checkEntryFlag, so only the size warning can still stop the next attempt.
            case "save": {
                // 校验取数项配置
                List<DynamicObject> allConditionList = new ArrayList<>(10);
                // The fetch item check runs only while the save option lacks the "save" variable.
                // After Yes on the depth warning, the check that follows it still runs.
                RefObject<String> confirmed = new RefObject<>();
                if (!operate.getOption().tryGetVariableValue("save", confirmed)) {
                    boolean checkFlag = this.checkFetchItemConfig(opKey);
                    if (checkFlag) {
                        args.setCancel(true);
                        break;
                    }
                } else if ("fetch_too_many_notify".equals(confirmed.getValue()) && this.checkChangeCalOrDimensionality()) {
                    args.setCancel(true);
                    break;
                }


                // Custom logic text is normalized with spaces before validation. The token checks
                // in checkMultiKeyWordNeighbor split on spaces and expect brackets and numbers to
                // be separate tokens.
                String conditionLogicType = this.getModel().getDataEntity().getString("conditionlogictype");
                if (SWCStringUtils.equals(ConditionLogicTypeEnum.CUST.getCode(), conditionLogicType)) {
                    this.formatConditionLogicCode();
                }
                // Sorts the relation rows that use an equality operator into buckets by value type
                // and by fetch item dimensionality. allConditionList is the union of those buckets
                // and drives the size warning below.
                List<DynamicObject> personConditionList = new ArrayList<>(10);
                List<DynamicObject> personFTConditionList = new ArrayList<>(10);
                List<DynamicObject> taskFTConditionList = new ArrayList<>(10);
                List<DynamicObject> taskConditionList = new ArrayList<>(10);
                DynamicObjectCollection relationEntry = getModel().getEntryEntity(RELATION_ENTITY);
                this.assembleConditionTypeList(relationEntry, personConditionList, personFTConditionList, taskConditionList, taskFTConditionList, allConditionList);
                String dimensionality = this.getModel().getDataEntity().getString(CHANGE_DIMENSIONALITY);
                IFormView view = this.getView();
                //动态关联信息分录校验
                if (!operate.getOption().tryGetVariableValue(KEY_CHECK_ENTRY, new RefObject())) {
                    boolean checkFlag = checkConditionEntry(relationEntry, view, dimensionality);
                    if (checkFlag) {
                        args.setCancel(true);
                        break;
                    } else {
                        // With dimensionality "0", at least one equality row must use a person
                        // value or a fetch item of a dimensionality "0" configuration. Having only
                        // such fetch items is allowed after confirmation.
                        if (SWCStringUtils.equals("0", dimensionality)) {
                            if (SWCListUtils.isEmpty(personConditionList) && SWCListUtils.isEmpty(personFTConditionList)) {
                                view.showTipNotification(ResManager.loadKDString("关联信息中至少需要一个人员参数或者人员维度的取数项目，且判断条件必须为“等于”。",
                                        "FetchConfigEdit_46", "swc-hsbs-formplugin", new Object[0]));
                                args.setCancel(true);
                                break;
                            } else if (SWCListUtils.isEmpty(personConditionList)) {
                                String msg = ResManager.loadKDString("关联信息中未包含人员参数，可能影响取数准确性，确认继续？", "FetchConfigEdit_62", "swc-hsbs-formplugin", new Object[0]);
                                this.openChangeConfirm("", KEY_CHECK_ENTRY, msg);
                                args.setCancel(true);
                                break;
                            }
                        }
                    }
                }


                // Counts only the bucketed equality rows. For example, six rows comparing with
                // person values or fetch items make six and raise the warning, and Yes saves again
                // with all skip flags set.
                if (!operate.getOption().tryGetVariableValue(KEY_CHECK_ENTRY_SIZE, new RefObject())) {
                    if (allConditionList.size() > 5) {
                        String msg = ResManager.loadKDString("包含取数项目或参数的动态关联信息过多可能影响取数性能（建议控制在5条以内），请确认是否继续？"
                                , "FetchConfigEdit_61", "swc-hsbs-formplugin", new Object[0]);
                        this.openChangeConfirm("", KEY_CHECK_ENTRY_SIZE, msg);
                        args.setCancel(true);
                    }
                }

                break;
            }
            // Unless this is the repeat after Yes on the reference warning, the check looks for
            // other configurations that use this configuration's fetch items, and cancels while it
            // shows the confirm.
            case "disable": {
                //停用不再走校验
                if (!operate.getOption().tryGetVariableValue("disable", new RefObject())) {
                    boolean checkFlag = this.checkFetchItemConfigList();
                    args.setCancel(checkFlag);
                }
                break;
            }
            // Passes the two entity ids, joined by a comma, to the delete operation under the
            // ignorerefentityids option variable.
            case "delete":
                // 排除动态关联信息界面的取数配置项明细数据的引用
                // 排除过滤条件数据的引用
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("hsbs_fetchconfigitem")
                        .append(',').append("hsbs_fetchfilterentry");
                formOperate.getOption().setVariableValue("ignorerefentityids", stringBuilder.toString());
                break;
            case "enable": {
                // The save prompt appears only when the model is dirty and also has a change
                // description.
                boolean dataChanged = this.getModel().getDataChanged();
                if (dataChanged && SWCStringUtils.isNotEmpty(this.getModel().getChangeDesc())) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先保存单据。", "FetchConfigEdit_45", "swc-hsbs-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                // This check still runs after the cancel above, and it never sets cancel back to
                // false. The retry after Yes on the depth warning carries "enable" and runs only the
                // check after it.
                RefObject<String> confirmed = new RefObject<>();
                boolean checkFlag = operate.getOption().tryGetVariableValue(opKey, confirmed)
                        ? "fetch_too_many_notify".equals(confirmed.getValue()) && this.checkChangeCalOrDimensionality()
                        : this.checkFetchItemConfig(opKey);
                if (checkFlag) {
                    args.setCancel(true);
                }
                break;
            }
            default:
                break;
        }

    }


    /**
     * Handles clicks on relation grid cells, the logic buttons, the source field cell and the
     * proration name fields. The selected relation row is read first; the cell handlers use its
     * first selected index.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Keys are compared in lower case, so the camel-case constants never match here; only the
        // lower-case keys in the switch are reachable.
        String key = control.getKey().toLowerCase();
        EntryGrid entryGrid = this.getControl("relationentity");
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        DynamicObjectCollection filterEntry = this.getModel().getEntryEntity(RELATION_ENTITY);
        String caption = "";
        // Picks the dialog caption before the switch. For keys other than the three compare cells
        // it stays empty.
        if (SWCStringUtils.equals(key, KEY_COMPARETYPE)) {
            caption = ResManager.loadKDString("判断条件", "FetchConfigEdit_65", "swc-hsbs-formplugin", new Object[0]);
        } else if (SWCStringUtils.equals(key, KEY_COMPAREVALUETYPE)) {
            caption = ResManager.loadKDString("比较值类型", "FetchConfigEdit_66", "swc-hsbs-formplugin", new Object[0]);
        } else if (SWCStringUtils.equals(key, KEY_COMPAREVALUETEXT)) {
            caption = ResManager.loadKDString("比较值", "FetchConfigEdit_67", "swc-hsbs-formplugin", new Object[0]);
        }

        switch (key) {
            case KEY_FIELDNAME:
                // Storing the row index tells closedCallBack to overwrite this row's field, not to
                // add new rows from the pick.
                this.getPageCache().put(CACHE_KEY_CONDITION_ENTRY_ROWINDEX, String.valueOf(selectedRows[0]));
                this.openFieldTreeAddForm(RELATION_ENTITY);
                break;
            case KEY_COMPARETYPE:
            case KEY_COMPAREVALUETYPE: {
                DynamicObject row = filterEntry.get(selectedRows[0]);
                // checkConditionField makes the user fill the row from left to right: field, then
                // operator, then value type, then value.
                boolean checkConditionField = this.checkConditionField(row, key);
                if (checkConditionField) {
                    return;
                }
                String dimensionality = this.getModel().getDataEntity().getString(CHANGE_DIMENSIONALITY);
                // Dimensionality is passed only here, where the combo form offers operators or
                // value types. Value pickers opened by openCompareValueForm get an empty
                // dimensionality.
                this.openCompareTypeComboForm(caption, row, key, "", "", dimensionality);
                break;
            }
            case KEY_COMPAREVALUETEXT: {
                DynamicObject compareValueRow = filterEntry.get(selectedRows[0]);
                boolean checkConditionField = this.checkConditionField(compareValueRow, key);
                if (checkConditionField) {
                    return;
                }
                this.openCompareValueForm(caption, compareValueRow, key);
                break;
            }
            // Remembers the fetch field row in a page cache under opRowNum. The
            // "hsbs_itemsrcfield" return in closedCallBack reads it back to know which row
            // receives the chosen source field.
            case "srcfieldnum":
                entryGrid = (EntryGrid) this.getControl("fetchfieldentry");
                selectedRows = entryGrid.getEntryState().getSelectedRows();
                PageCache pageCache = new PageCache(this.getView().getPageId());
                pageCache.put("opRowNum", String.valueOf(selectedRows[0]));
                this.showFieldsList(selectedRows[0]);
                break;
            // The four logic buttons insert their word or bracket into the custom condition logic
            // text.
            case BTN_AND:
            case BTN_OR:
            case BTN_LEFT:
            case BTN_RIGHT:
                this.fillConditionLogic(key);
                break;
            // Opens a single-select field tree whose return sets the proration start or end field.
            case KEY_PRORATIONSTARTNAME:
            case KEY_PRORATIONENDNAME:
                this.openProrationDateFieldTree(key);
                break;
            default:
                break;
        }

    }



    /**
     * Reacts to field edits. Header fields whose change clears dependent data ask for confirmation
     * first. Relation row edits clear the cells to their right so the row stays consistent. Fetch
     * field source edits reset and re-enable the source columns.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // Only the first change set entry is read. Its row index is used for entry fields and is
        // ignored for header fields.
        ChangeData data = args.getChangeSet()[0];
        int index = data.getRowIndex();
        DynamicObjectCollection collection = this.getModel().getEntryEntity("fetchfieldentry");
        switch (fieldKey) {
            // Prompts only when a country was set before and the new one differs, and when
            // checkEntityData finds a fetch or support item whose area type or country no longer
            // fits. If every referenced item fits, the change is accepted silently.
            case "country":
                DynamicObject oldCountry = (DynamicObject) args.getChangeSet()[0].getOldValue();
                DynamicObject newValue = (DynamicObject) args.getChangeSet()[0].getNewValue();
                if (!ObjectUtils.isEmpty(oldCountry) && !ObjectUtils.nullSafeEquals(newValue, oldCountry)) {
                    if (checkEntityData(newValue)) {
                        return;
                    }
                    String msg = ResManager.loadKDString("更改国家/地区，取数字段和关联信息内部分内容将被清空，确认更改？", "FetchConfigEdit_1",
                            "swc-hsbs-formplugin", new Object[0]);
                    openChangeConfirm(oldCountry.getString("id"), CHANGE_COUNTRY, msg);
                }
                break;
            // 更改地区类型
            case "areatype":
                // A first-time set (old value null) or a change that fits all referenced items is
                // applied directly by changeAreaTypeData. Otherwise the old value is kept as the
                // confirm's custom value so No can restore it.
                String oldAreaType = (String) args.getChangeSet()[0].getOldValue();
                DynamicObject country = getModel().getDataEntity().getDynamicObject("country");
                if (oldAreaType == null || checkEntityData(country)) {
                    changeAreaTypeData();
                } else {
                    String msg = ResManager.loadKDString("更改国家/地区类型，取数字段和关联信息内部分内容将被清空，确认更改？", "FetchConfigEdit_0",
                            "swc-hsbs-formplugin", new Object[0]);
                    openChangeConfirm(oldAreaType, CHANGE_AREA_TYPE, msg);
                }
                break;
            // 更改维度
            case "dimensionality":
                // Every dimensionality change asks for confirmation. Yes runs
                // clearFilterEntryByDimensionality, and No restores the old code.
                String msg = ResManager.loadKDString("更改取数维度，关联信息内容将被清空，确认更改？", "FetchConfigEdit_3",
                        "swc-hsbs-formplugin", new Object[0]);
                openChangeConfirm((String) args.getChangeSet()[0].getOldValue(), CHANGE_DIMENSIONALITY, msg);
                break;
            // 更改取数来源
            case "fetchsource":
                // The first selection of a fetch source has no old value and needs no confirm.
                // Later changes clear all three entries and the proration fields on Yes.
                DynamicObject oldObjectType = (DynamicObject) args.getChangeSet()[0].getOldValue();
                if (null == oldObjectType) {
                    return;
                }
                String changeConfirmMsg = ResManager.loadKDString("更改取数来源，关联信息内容将被清空，确认更改？",
                        "FetchConfigEdit_5", "swc-hsbs-formplugin", new Object[0]);
                openChangeConfirm(oldObjectType.getString("id"), CHANGE_FETCH_SOURCE, changeConfirmMsg);
                break;
            // 计算取数
            case "calculationfetch":
                // An empty old value opens the performance warning, whose No sets the switch back
                // to false. Otherwise the support-item rows are cleared through
                // changeCalculationFetch, the switch is set false, and value cells on null-check
                // rows are disabled again.
                Object calValue = args.getChangeSet()[0].getOldValue();
                if (ObjectUtils.isEmpty(calValue)) {
                    openFetchCalculationChangeConfirm();
                } else {
                    changeCalculationFetch();
                    this.getView().getModel().setValue("calculationfetch", false);
                    DynamicObjectCollection conditionEntry = getModel().getEntryEntity("relationentity");
                    updateConditionEntryEnable(conditionEntry);
                }
                break;
            // 聚合取数字段
            case "sumfetch":
                // An empty old value hides the sort entry, makes sum type required, clears fetch
                // items, fills sum types by data type, and deletes the sort rows. Otherwise the
                // sort entry returns and fetch item and sum type are cleared. Source field rights
                // are then re-applied.
                Object sumFetchValue = args.getChangeSet()[0].getOldValue();
                ComboEdit sumType = (ComboEdit) getControl("sumtype");
                if (ObjectUtils.isEmpty(sumFetchValue)) {
                    this.getView().setVisible(Boolean.FALSE, "datasort");
                    this.getView().setVisible(Boolean.TRUE, "sumtype");
                    sumType.setMustInput(true);
                    cleanFieldEntryFetchItem("fetchitem");
                    initFieldEntrySumType();
                    getModel().deleteEntryData("fetchsortentry");
                } else {
                    this.getView().setVisible(Boolean.TRUE, "datasort");
                    this.getView().setVisible(Boolean.FALSE, "sumtype");
                    sumType.setMustInput(false);
                    cleanFieldEntryFetchItem("fetchitem", "sumtype");
                }
                setFetchFieldAuth();
                break;
            case "comparevaluetext":
                // The text is concatenated with "" so a null becomes the string "null", and only
                // an empty text clears the stored compare value.
                Object newCompareValueText = data.getNewValue();
                if (SWCStringUtils.isEmpty(newCompareValueText + "")) {
                    this.getModel().setValue("comparevalue", null, index);
                }
                break;
            case "comparevaluetype":
                // A new value type makes the old compare value meaningless, so text and value are
                // cleared first. An emptied type also clears its code column.
                this.cleanEntryRowData(index, "comparevaluetext", "comparevalue");
                String compareValueType = (String) data.getNewValue();
                if (SWCStringUtils.isEmpty(compareValueType)) {
                    this.getModel().setValue("valuetype", null, index);
                }
                break;
            case "comparetype":
                // Null-check operators take no compare value, so the four value columns are
                // disabled and cleared. Any other operator re-enables them. Emptying the operator
                // also clears its code, and the row cells are then redrawn.
                String compareType = (String) data.getNewValue();
                if (SWCStringUtils.equals(RuleOperatorEnum.IS_NULL.getName(), compareType)
                        || SWCStringUtils.equals(RuleOperatorEnum.IS_NOT_NULL.getName(), compareType)) {
                    this.getView().setEnable(Boolean.FALSE, index,
                            new String[]{"comparevaluetype", "valuetype", "comparevaluetext", "comparevalue"});
                    this.cleanEntryRowData(index, "comparevaluetype", "valuetype", "comparevaluetext", "comparevalue");
                } else {
                    this.getView().setEnable(Boolean.TRUE, index,
                            new String[]{"comparevaluetype", "valuetype", "comparevaluetext", "comparevalue"});
                }
                if (SWCStringUtils.isEmpty(compareType)) {
                    this.getModel().setValue("condition", null, index);
                }
                this.updateField(index, "condition", "comparevaluetype", "valuetype", "comparevaluetext", "comparevalue");
                break;
            // Fetch item edits go through setFetchItemDataStatus, which re-sets the value in init
            // mode on alternate events for the same row.
            case "fetchitem":
                setFetchItemDataStatus(args, "fetchitem");
                break;
            // Changing a row's source type, entity or enum resets the dependent source fields and
            // then re-applies which source columns can be edited.
            case "srctype":
            case "srcentity":
            case "srcenum":
                this.initSrcInfo(collection, index);
                this.setSrcEditAuth(collection, index);
                break;
            // A new condition field invalidates everything to its right, so the field code, data
            // type, operator, value type and value are all cleared.
            case "filterfieldname":
                this.cleanEntryRowData(index, "filterfield", "filterdatatype", "comparetype", "condition", "comparevaluetype", "valuetype", "comparevaluetext", "comparevalue");
                break;
            // Switching the logic type shows or hides the custom text controls. For types other
            // than custom, the code and text are rebuilt from the row numbers.
            case "conditionlogictype":
                this.setConditionLogicTextVisible();
                this.setConditionLogic();
                break;
            case "conditionlogictext":
                // Converts the localized words in the user's text into the stored code form after
                // every edit of the text.
                String conditionLogicText = this.getModel().getDataEntity().getString("conditionlogictext");
                String conditionLogicCode = this.assembleConditionLogicCode(conditionLogicText);
                this.getModel().setValue("conditionlogiccode", conditionLogicCode);
                break;
            // Toggling proration clears both proration fields and their names, then re-applies
            // visibility and the required flags.
            case "proration":
                this.cleanProrationFieldValue();
                this.initProrationSwitch();
                break;
            case "prorationstartdatename":
            case "prorationenddatename":
                // Clearing a proration name also clears the field code behind it, so no hidden
                // field stays stored without a visible name.
                Object fieldValue = data.getNewValue();
                if (SWCStringUtils.isEmpty(fieldValue + "")) {
                    if (SWCStringUtils.equals("prorationstartdatename", fieldKey)) {
                        this.getModel().setValue("prorationstartfield", null);
                    } else {
                        this.getModel().setValue("prorationendfield", null);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Handles every confirm that this plugin opens. Change confirms apply the clean-up on Yes or
     * restore the old value on No. Delete confirms remove the selected rows. Validation confirms
     * invoke the operation again with option variables that beforeDoOperation reads to skip
     * checks.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // The custom value is whatever openChangeConfirm or a checker attached to the confirm: an
        // old field value, the operation key for the depth warning, or empty.
        String oldValue = messageBoxClosedEvent.getCustomVaule();
        switch (callBackId) {
            case CHANGE_COUNTRY:
                // Yes keeps the new country and clears fetch field items and relation values whose
                // area type or country no longer fits.
                if (MessageBoxResult.Yes.equals(result)) {
                    clearFetchField();
                } else {
                    // Writing between beginInit and endInit keeps the rollback from raising
                    // propertyChanged, which would otherwise open the same confirm again. The
                    // explicit updateView then shows the restored value.
                    getModel().beginInit();
                    getModel().setValue("country", oldValue);
                    getModel().endInit();
                    getView().updateView("country");
                }
                break;
            case CHANGE_AREA_TYPE:
                // Yes runs the area type change. No restores the old area type code in init mode.
                if (MessageBoxResult.Yes.equals(result)) {
                    changeAreaTypeData();
                } else {
                    getModel().beginInit();
                    getModel().setValue("areatype", oldValue);
                    getModel().endInit();
                    getView().updateView("areatype");
                }
                break;
            case CHANGE_DIMENSIONALITY:
                // Yes re-applies dimensionality visibility, then clears relation values that
                // conflict with the new dimensionality.
                if (MessageBoxResult.Yes.equals(result)) {
                    this.showInitPage();
                    this.clearFilterEntryByDimensionality();
                } else {
                    getModel().beginInit();
                    getModel().setValue("dimensionality", oldValue);
                    getModel().endInit();
                    getView().updateView("dimensionality");
                }
                break;
            case CHANGE_FETCH_SOURCE:
                // Yes empties fetch fields, relation rows, sort rows and proration fields, since
                // all of them refer to fields of the previous source.
                if (MessageBoxResult.Yes.equals(result)) {
                    getModel().deleteEntryData("fetchfieldentry");
                    getModel().deleteEntryData("relationentity");
                    getModel().deleteEntryData("fetchsortentry");
                    this.cleanProrationFieldValue();
                } else {
                    getModel().beginInit();
                    getModel().setValue("fetchsource", oldValue);
                    getModel().endInit();
                    getView().updateView("fetchsource");
                }
                break;
            case CHANGE_FETCH_CAL:
                // Yes shows the panel tied to calculation fetch. No sets the switch back to false
                // in init mode, so the change handler is not re-entered.
                if (MessageBoxResult.Yes.equals(result)) {
                    this.getView().setVisible(Boolean.TRUE, "flexpanelap2");
                } else {
                    getModel().beginInit();
                    getModel().setValue("calculationfetch", false);
                    getModel().endInit();
                    getView().updateView("calculationfetch");
                }
                break;
            case DELETE_FETCH_FIELD_ENTRY:
                // Deletion also re-applies source field rights, because the remaining rows shift
                // to new indexes.
                if (MessageBoxResult.Yes.equals(result)) {
                    deleteEntry("fetchfieldentry");
                    setFetchFieldAuth();
                }
                break;
            case DELETE_RELATION_FIELD_ENTRY:
                if (MessageBoxResult.Yes.equals(result)) {
                    deleteEntry("relationentity");
                }
                break;
            case DELETE_DATASORT_FIELD_ENTRY:
                if (MessageBoxResult.Yes.equals(result)) {
                    deleteEntry("fetchsortentry");
                }
                break;
            // Yes runs again the operation that raised the depth warning (its custom value), with
            // the checks up to the confirmed one turned off; the reference prompt's retry is save.
            case "fetch_too_many_notify":
            case CHECKFETCHITEMQUOTE:
                if (MessageBoxResult.Yes.equals(result)) {
                    // The reference warning always retries save, while the depth warning retries
                    // the operation carried as its custom value. The variable is named after that
                    // operation and valued with the callback id, for example enable with
                    // "fetch_too_many_notify".
                    String opKey = CHECKFETCHITEMQUOTE.equals(callBackId) ? "save" : oldValue;
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(opKey, callBackId);
                    getView().invokeOperation(opKey, operateOption);
                }
                break;
            case FETCHITEMQUOTEDISABLE:
                if (MessageBoxResult.Yes.equals(result)) {
                    // flag为false，代表取消引用校验
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("disable", "false");
                    getView().invokeOperation("disable", operateOption);
                }
                break;
            case KEY_CHECK_ENTRY:
                if (MessageBoxResult.Yes.equals(result)) {
                    // flags代表取消冲突校验
                    OperateOption operateOption = OperateOption.create();
                    // Skips the fetch item check and the relation entry check on the next save.
                    // The condition count warning can still stop it.
                    operateOption.setVariableValue("save", "false");
                    operateOption.setVariableValue(KEY_CHECK_ENTRY, "false");
                    getView().invokeOperation("save", operateOption);
                }
                break;
            case KEY_CHECK_ENTRY_SIZE:
            	if (MessageBoxResult.Yes.equals(result)) {
            		// flags代表取消分录冲突校验
            		OperateOption operateOption = OperateOption.create();
            		operateOption.setVariableValue("save", "false");
            		operateOption.setVariableValue(KEY_CHECK_ENTRY, "false");
            		operateOption.setVariableValue(callBackId, "false");
            		getView().invokeOperation("save", operateOption);
            	}
            	break;
            default:
                break;
        }
    }

    /**
     * Writes picker results back to the model. The action id names the picker and selects how its
     * return data is read: a field id string or JSON array, a selected row collection, or a name
     * and value map. The target relation row is the grid's first selected row, or row 0 when none
     * is selected.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // An empty return means the picker was closed without a choice. The cached row index is
        // dropped so the next field pick adds rows.
        if (ObjectUtils.isEmpty(returnData)) {
            getPageCache().remove(CACHE_KEY_CONDITION_ENTRY_ROWINDEX);
            return;
        }

        EntryGrid entryGrid = (EntryGrid) this.getControl("relationentity");
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        int index = 0;
        if (selectedRows.length > 0) {
            index = selectedRows[0];
        }
        DynamicObjectCollection conditionEntry = this.getModel().getEntryEntity("relationentity");
        String f7Source = this.getPageCache().get(KEY_F7SOURCE);
        // Return from a fixed-value entity list. The selected primary keys are joined with ';',
        // for example ids 11 and 12 become "11;12", and written to both the display and the stored
        // value. The switch below still runs for the same action id.
        if (SWCStringUtils.equals(actionId, f7Source)) {
            ListSelectedRowCollection selected = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (SWCListUtils.isEmpty(selected)) {
                return;
            }
            StringBuilder valueSb = new StringBuilder();
            for (ListSelectedRow rowData : selected) {
                if (valueSb.length() > 0) {
                    valueSb.append(';');
                }
                valueSb.append(rowData.getPrimaryKeyValue());
            }
            getModel().setValue("comparevaluetext", valueSb.toString(), index);
            this.getModel().setValue("comparevalue", valueSb.toString(), index);
        }
        switch (actionId) {
            // Fetch field picks add rows for the chosen fields, then rebuild source field display
            // and rights for all rows.
            case "fetchfieldentry":
                this.setQueryFields((String) returnData, "fetchfieldentry", true);
                this.setFetchFieldAuth();
                break;
            case "fetchitem":
                // Sets the picked item on the current fetch field row in init mode, so the
                // fetchitem change handler is not triggered.
                ListSelectedRowCollection selected = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                int entryIndex = getModel().getEntryCurrentRowIndex("fetchfieldentry");
                long fetchItem = (long) ObjectConverter.convert(selected.get(0).getPrimaryKeyValue(), Long.class, true);
                getModel().beginInit();
                getModel().setValue("fetchitem", fetchItem, entryIndex);
                getModel().endInit();
                getView().updateView("fetchitem", entryIndex);
                break;
            // With a cached row index, the picked field replaces that row's field. Without one,
            // new rows are appended with T numbers. The logic code and text are rebuilt
            // afterwards, and the index is cleared.
            case "relationentity":
                String rowIndex = this.getPageCache().get(CACHE_KEY_CONDITION_ENTRY_ROWINDEX);
                if (SWCStringUtils.isEmpty(rowIndex)) {
                    this.setQueryFields((String) returnData, "relationentity", false);
                } else {
                    int dataIndex = Integer.parseInt(rowIndex);
                    this.setConditionEntryField(dataIndex, (String) returnData, false);
                }
                this.setConditionLogic();
                this.getPageCache().remove(CACHE_KEY_CONDITION_ENTRY_ROWINDEX);
                break;
            case "fetchsortentry":
                this.setQueryFields((String) returnData, "fetchsortentry", true);
                break;
            case "person":
            case "task":
            case "enum":
            case "comparevaluetext":
                // Combo value forms return name, value and dataType. A named value shows its name.
                // A Date without a name is re-formatted for display, while comparevalue keeps the
                // raw string.
                Map<String, String> map = ((Map<String, String>) returnData);
                if (map != null && map.size() > 0) {
                    String name = map.get("name");
                    String comparevalue = map.get("value");
                    String comparevalueStr = "";
                    String dataType = map.get("dataType");
                    if (SWCStringUtils.isEmpty(name) && SWCStringUtils.equals("Date", dataType)) {
                        // 名称为空并且数据为日期类型时，格式化日期后赋值
                        try {
                            comparevalueStr = SWCInteDateTimeUtil.formateDate(SWCDateTimeUtils.parseDate(comparevalue, "yyyy-MM-dd"));
                        } catch (ParseException exception) {
                            logger.error("date parse error", exception);
                        }
                    } else {
                        comparevalueStr = comparevalue;
                    }
                    this.getModel().setValue("comparevaluetext", SWCStringUtils.isEmpty(name) ? comparevalueStr : name, index);
                    this.getModel().setValue("comparevalue", comparevalue, index);
                }
                break;
            case "comparevaluetype":
            case "comparetype":
                // The combo form returns the chosen code under "value". Empty clears the row's
                // operator or value type and skips the compatibility check; otherwise the display
                // name and code are set from the matching enum.
                Map<String, String> data = (Map<String, String>) returnData;
                String value = data.get("value");
                if (SWCStringUtils.equals(actionId, "comparetype")) {
                    if (SWCStringUtils.isEmpty(value)) {
                        this.getModel().setValue("comparetype", null, index);
                        this.getModel().setValue("condition", null, index);
                        this.getModel().setValue("comparevaluetype", null, index);
                        this.getModel().setValue("valuetype", null, index);
                        break;
                    } else {
                        RuleOperatorEnum opEnum = RuleOperatorEnum.getEnum(value);
                        if (opEnum != null) {
                            this.getModel().setValue("comparetype", opEnum.getName(), index);
                            this.getModel().setValue("condition", opEnum.getValue(), index);
                        }
                    }
                } else if (SWCStringUtils.equals(actionId, "comparevaluetype")) {
                    if (SWCStringUtils.isEmpty(value)) {
                        this.getModel().setValue("comparevaluetype", null, index);
                        this.getModel().setValue("valuetype", null, index);
                        break;
                    } else {
                        ConditionValueTypeEnum valueTypeEnum = ConditionValueTypeEnum.getEnumByCode(value);
                        if (valueTypeEnum != null) {
                            this.getModel().setValue("comparevaluetype", valueTypeEnum.getDesc(), index);
                            this.getModel().setValue("valuetype", valueTypeEnum.getCode(), index);
                        }
                    }
                }
                // After an operator or value type change, the row is checked against the value
                // types allowed by both its field type and operator.
                this.checkEntryCompareValueType(index, conditionEntry);
                break;
            case "hsbs_fetchitem":
            case "hsbs_supportitem":
                // Item list returns carry the primary key. The row shows the first selected item's
                // name and stores its unique code, looked up by entity and id.
                ListSelectedRowCollection fetchItemFilter = (ListSelectedRowCollection) returnData;
                if (CollectionUtils.isEmpty(fetchItemFilter)) {
                    return;
                }
                Long itemId = (Long) fetchItemFilter.get(0).getPrimaryKeyValue();
                this.getModel().setValue("comparevaluetext", fetchItemFilter.get(0).getName(), index);
                this.getModel().setValue("comparevalue", FetchConfigHelper.getItemUniqueCodeByEntityAndId(actionId, itemId), index);
                this.getView().updateView("comparevaluetext", index);
                this.getView().updateView("comparevalue", index);
                break;
            case "hsbs_itemsrcfield":
                // The source field form returns clickStatus and fieldInfo. Only "ok" writes the
                // field. For example, name "Name" and number "name" give the display "Name(name)"
                // in srcfieldnum and "name" in srcfield.
                Map fieldMap = ObjectConverter.convert(returnData, Map.class, true);
                if (ObjectUtils.isEmpty(fieldMap)) {
                    return;
                }
                String clickStatus = (String) fieldMap.get("clickStatus");
                if (SWCStringUtils.equals(clickStatus, "ok")) {
                    DynamicObject obj = (DynamicObject) fieldMap.get("fieldInfo");
                    PageCache pageCache = new PageCache(this.getView().getPageId());
                    int rowNum = Integer.parseInt(pageCache.get("opRowNum"));
                    String srcFieldStr = obj.get("srcfieldname") + "(" + obj.get("srcfieldnum") + ")";
                    this.getModel().setValue("srcfieldnum", srcFieldStr, rowNum);
                    this.getModel().setValue("srcfield", obj.get("srcfieldnum"), rowNum);
                }
                break;
            case "prorationstartdatename":
            case "prorationenddatename":
                this.setProrationField((String) returnData, actionId);
                break;
            default:
                break;
        }

    }



    /**
     * Adds list filters to the fetch item and fetch source pickers before they open. Other base
     * data fields open unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        switch (key) {
            case "fetchitem":
                setFetchItemsubjectVF7Filter(event);
                break;
            case "fetchsource":
                setFetchSourcesF7Filter(event);
                break;
            default:
                break;
        }
    }

    /**
     * 根据数据类型设置汇总方式
     */
    private void initFieldEntrySumType() {
        // For sum fetch, Date and text fields get sum type "2" and all other data types get "1",
        // matching the values set in assembleSingleEntryRowData.
        DynamicObjectCollection fieldEntity = this.getModel().getEntryEntity("fetchfieldentry");
        for (int i = 0; i < fieldEntity.size(); i++) {
            DynamicObject entryObj = fieldEntity.get(i);
            String dataType = entryObj.getString("datatype");
            if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_DATE.getCode(), dataType)
                    || SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_TEXT.getCode(), dataType)) {
                this.getModel().setValue("sumtype", "2",i);
            } else {
                this.getModel().setValue("sumtype", "1",i);
            }
        }
    }

    /**
     * 清空取数项不需要的项
     * @param fields
     */
    private void cleanFieldEntryFetchItem(String... fields) {
        // Clears the given fields on every fetch field row in init mode, then redraws the entry
        // once.
        DynamicObjectCollection fieldEntity = this.getModel().getEntryEntity("fetchfieldentry");
        this.getModel().beginInit();
        for (int i = 0; i < fieldEntity.size(); i++) {
            clearFilterEntryField(i, fields);
        }
        this.getModel().endInit();
        this.getView().updateView("fetchfieldentry");
    }

    /**
     * 封装按比例计算规则开始时间和结束时间
     * @param fields
     * @param actionId
     */
    private void setProrationField(String fields, String actionId) {
        // Turns a picked tree id into a proration field. For example "{bill.startdate}" becomes
        // "bill.startdate" and the stored field "startdate". For an Id-typed field other than
        // "id", the name is looked up under "field.id", while the stored field keeps no suffix.
        Map<String, Map<String, String>> propertyMap = assemblePropertyMap();
        Map<String, String> propertyCodeMap = propertyMap.get("codeMap");
        Map<String, String> propertyNameMap = propertyMap.get("nameMap");
        String fullField = fields.replace('{', ' ').replace('}', ' ').trim();
        String field = fullField.substring(fullField.indexOf('.') + 1);
        String fieldType = propertyCodeMap.get(field);
        if (SWCStringUtils.isNotEmpty(fieldType) && !SWCStringUtils.equals("id", field)
                && SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ID.getCode(), fieldType)) {
            fullField += ".id";
        }
        String fieldName = propertyNameMap.get(fullField.substring(fullField.indexOf('.') + 1));
        if (SWCStringUtils.equals("prorationstartdatename", actionId)) {
            this.getModel().setValue(actionId, fieldName);
            this.getModel().setValue("prorationstartfield", field);
        } else {
            this.getModel().setValue(actionId, fieldName);
            this.getModel().setValue("prorationendfield", field);
        }
    }

    /**
     * 按比例计算规则默认设置
     */
    private void initProrationSwitch() {
        // Shows the two proration name fields and makes them required only while proration is on.
        // Hidden fields are made optional so save does not demand them.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean prorationSwitch = dataEntity.getBoolean("proration");
        if (!prorationSwitch){
            this.getView().setVisible(Boolean.FALSE, "prorationstartdatename", "prorationenddatename");
            TextEdit start = this.getControl("prorationstartdatename");
            TextEdit end = this.getControl("prorationenddatename");
            start.setMustInput(false);
            end.setMustInput(false);
        } else{
            this.getView().setVisible(Boolean.TRUE, "prorationstartdatename", "prorationenddatename");
            TextEdit start = this.getControl("prorationstartdatename");
            TextEdit end = this.getControl("prorationenddatename");
            start.setMustInput(true);
            end.setMustInput(true);
        }
        // Without a fetch source there is no property map to resolve names from. Otherwise the
        // stored start and end field codes are turned back into display names.
        String fetchSource = dataEntity.getString("fetchsource");
        if (SWCStringUtils.isEmpty(fetchSource)){
            return;
        }
        Map<String, Map<String, String>> propertyMap = assemblePropertyMap();
        Map<String, String> propertyNameMap = propertyMap.get("nameMap");
        String startField = dataEntity.getString("prorationstartfield");
        String endField = dataEntity.getString("prorationendfield");
        this.getModel().setValue("prorationstartdatename", propertyNameMap.get(startField));
        this.getModel().setValue("prorationenddatename", propertyNameMap.get(endField));
    }

    /**
     * 初始化中台提示语
     */
    private void initTips(){
        // Asks the HR service for tip contents for this form and its hint control. Each non-empty
        // content is placed into the hint control, and the tip panel is shown only when at least
        // one was set; without the control the panel stays hidden.
        Map<Long, String> promptMap = (Map<Long, String>) SWCMServiceUtils.invokeHRMPService("hrcs",
                "IHRCSService", "queryPromptIdAndContent",
                new Object[]{this.getModel().getDataEntityType().getName(), "hintap",
                        this.getModel().getDataEntity()});
        logger.info("中台提示语返回内容：{}", JSONObject.toJSON(promptMap));
        Boolean isShow = Boolean.FALSE;
        Hint hintAp = this.getControl("hintap");
        if(hintAp != null){
            for (Map.Entry<Long, String> entry : promptMap.entrySet()) {
                Long key = entry.getKey();
                String value = entry.getValue();
                if (SWCStringUtils.isNotEmpty(value)) {
                    hintAp.setContent(key, value);
                    isShow = Boolean.TRUE;
                }
            }
        }
        this.getView().setVisible(isShow, "flexpanelap");
    }

    /**
     * 清空按比例计算规则值
     */
    private void cleanProrationFieldValue() {
        this.getModel().setValue("prorationstartfield", null);
        this.getModel().setValue("prorationendfield", null);
        this.getModel().setValue("prorationstartdatename", null);
        this.getModel().setValue("prorationenddatename", null);
    }

    /**
     * 初始化条件之间的逻辑按钮名称
     */
    private void initConditionLogicBtnName(){
        // Sets the AND and OR button captions for the request's language from the enum's localized
        // names, through control metadata updates.
        Map<String, Object> andArgMap = new HashMap<>(1);
        Map<String, Object> andNameMap = new HashMap<>(1);
        Map<String, Object> orArgMap = new HashMap<>(1);
        Map<String, Object> orNameMap = new HashMap<>(1);
        String langKey = RequestContext.get().getLang().name();
        andNameMap.put(langKey, ConditionLogicTypeEnum.AND.getName().getLocaleString().getLocaleValue());
        andArgMap.put("text", andNameMap);
        this.getView().updateControlMetadata(BTN_AND, andArgMap);

        orNameMap.put(langKey, ConditionLogicTypeEnum.OR.getName().getLocaleString().getLocaleValue());
        orArgMap.put("text", orNameMap);
        this.getView().updateControlMetadata(BTN_OR, orArgMap);
    }

    /**
     * 根据取数维度清空条件Entity已经录入的数据
     */
    private void clearFilterEntryByDimensionality(){
        // Clears relation values that do not fit the current dimensionality. With dimensionality
        // "1", a fetch item from a configuration of another dimensionality loses its value. A
        // person value under "1", or a task value under "0", loses both its value and its value
        // type.
        String dimensionality = this.getModel().getDataEntity().getString("dimensionality");
        DynamicObjectCollection conditionEntry = this.getModel().getEntryEntity("relationentity");
        if (SWCListUtils.isEmpty(conditionEntry)){
            return;
        }
        // Collects fetch item codes first so a single query can resolve each item's configuration
        // dimensionality.
        List<String> fetchItemCodeList = new ArrayList<>(10);
        for (DynamicObject dyObj : conditionEntry){
            String valueType = dyObj.getString("valuetype");
            String filtervalue = dyObj.getString("comparevalue");
            if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(), valueType) && SWCStringUtils.isNotEmpty(filtervalue)){
                fetchItemCodeList.add(filtervalue);
            }
        }
        Map<String, String> fetchItemDimenMap = assembleFetchItemDimenMap(fetchItemCodeList);
        for (int i = 0; i <conditionEntry.size(); i++){
            DynamicObject dyObj = conditionEntry.get(i);
            String valueType = dyObj.getString("valuetype");
            String filtervalue = dyObj.getString("comparevalue");
            if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(), valueType) && SWCStringUtils.isNotEmpty(filtervalue)){
                String itemDimen = fetchItemDimenMap.get(filtervalue);
                if (SWCStringUtils.equals("1", dimensionality) && !SWCStringUtils.equals(dimensionality,itemDimen)){
                    clearFilterEntryField(i, "comparevaluetext", "comparevalue");
                }
            }
            boolean noMatchFlag = SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_PERSON.getCode(), valueType) && SWCStringUtils.equals(dimensionality, "1") ||
                    SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_TASK.getCode(), valueType) && SWCStringUtils.equals(dimensionality, "0");
            if (noMatchFlag){
                clearFilterEntryField(i, "comparevaluetext", "comparevalue", "comparevaluetype", "valuetype");
            }
        }
    }

    /**
     * 组装取数项维度集合
     * @param fetchItemCodeList
     * @return
     */
    private Map<String, String> assembleFetchItemDimenMap(List<String> fetchItemCodeList){
        // Maps each fetch item's unique code to the dimensionality of the configuration that owns
        // it. When a code appears more than once, the last row read wins.
        Map<String, String> fetchItemMap = new HashMap<>(16);
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        DynamicObject[] dynamicObjects = fetchConfigHelper.selectFetchItemListByCode(fetchItemCodeList);
        if (dynamicObjects.length == 0){
            return fetchItemMap;
        }
        for (DynamicObject dyObj : dynamicObjects){
            String uniquecode = dyObj.getString("fetchitem.uniquecode");
            String dimensionality = dyObj.getString("fetchconfig.dimensionality");
            fetchItemMap.put(uniquecode, dimensionality);
        }
        return fetchItemMap;
    }

    /**
     * 根据分录字段比较和,比较值类型和字段值类型校验值类型是否可选的值集
     * @param index
     * @param conditionEntry
     */
    private void checkEntryCompareValueType(int index, DynamicObjectCollection conditionEntry){
        // Runs after an operator or value type is chosen. If the value type is outside the types
        // allowed by both the operator and the field type, the type and value are cleared. EQUAL
        // and NOT_EQUAL take a single value, so a value holding ';' is also cleared.
        DynamicObject entryObj = conditionEntry.get(index);
        String valueType = entryObj.getString("valuetype");
        String fieldType = entryObj.getString("filterdatatype");
        String compareTypeValue = entryObj.getString("condition");
        String compareValue = entryObj.getString("comparevalue");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String dimensionality = dataEntity.getString("dimensionality");
        String calingFetch = dataEntity.getString("calculationfetch");
        boolean checkFlag = checkHasSameCompareValueType(compareTypeValue, valueType, fieldType, dimensionality, calingFetch);
        if (!checkFlag){
            cleanEntryRowData(index, "comparevaluetype", "valuetype", "comparevaluetext", "comparevalue");
        }
        boolean checkMultiData = (SWCStringUtils.equals(RuleOperatorEnum.EQUAL.getValue(), compareTypeValue)
                || SWCStringUtils.equals(RuleOperatorEnum.NOT_EQUAL.getValue(), compareTypeValue))
                && compareValue.contains(";");
        if(checkMultiData){
            cleanEntryRowData(index,"comparevaluetext","comparevalue");
        }
    }

    /**
     * 根据判断条件和字段类型判断值类型是否在两者的交集中
     * @param compareType
     * @param valueType
     * @param fieldType
     * @param dimensionality
     * @param calingFetch
     * @return
     */
    private boolean checkHasSameCompareValueType(String compareType, String valueType, String fieldType,
                                                 String dimensionality, String calingFetch){
        // Returns true only when valueType is in the intersection of the types allowed for the
        // operator and for the field type. Both lists also depend on the calculation fetch flag
        // and the dimensionality. For example, if the operator allows fixed and fetch item and the
        // field allows fixed only, only fixed passes.
        List<ConditionValueTypeEnum> operatorValueTypes = ConditionFieldTypeEnum.getValueTypeByCondition(compareType, calingFetch, dimensionality);
        List<ConditionValueTypeEnum> fieldTypeValueTypes = ConditionFieldTypeEnum.getValueTypeByFieldType(fieldType, calingFetch, dimensionality);
        if (SWCListUtils.isEmpty(operatorValueTypes) || SWCListUtils.isEmpty(fieldTypeValueTypes)){
            return false;
        }
        List<ConditionValueTypeEnum> commonValueTypes = operatorValueTypes.stream().filter(
                single -> fieldTypeValueTypes.contains(single)).collect(Collectors.toList());
        if (SWCListUtils.isEmpty(commonValueTypes)){
            return false;
        }
        for (ConditionValueTypeEnum single : commonValueTypes){
            if (SWCStringUtils.equals(single.getCode(), valueType)){
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否选择了条件等判断条件必要的入参
     * @param row
     * @param key
     * @return
     */
    private boolean checkConditionField(DynamicObject row, String key){
        // Returns true, after showing a tip, when the cell to the left of the clicked one is still
        // empty. Callers then do not open a picker.
        String field = row.getString("filterfieldname");
        String compareType = row.getString("comparetype");
        String compareValueType = row.getString("comparevaluetype");
        if (SWCStringUtils.equals(key, "comparetype") && SWCStringUtils.isEmpty(field)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择条件字段。",
                    "FetchConfigEdit_59",
                    "swc-hsbs-formplugin", new Object[0]));
            return true;
        }
        if (SWCStringUtils.equals(key, "comparevaluetype") && SWCStringUtils.isEmpty(compareType)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择判断条件。", "FetchConfigEdit_68",
                    "swc-hsbs-formplugin", new Object[0]));
            return true;
        }
        if (SWCStringUtils.equals(key, "comparevaluetext") && SWCStringUtils.isEmpty(compareValueType)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择比较值类型。", "FetchConfigEdit_69",
                    "swc-hsbs-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 设置条件字段分录显示值
     * @param entryIndex
     * @param returnData
     * @param isFilterBaseData
     */
    private void setConditionEntryField(int entryIndex, String returnData, boolean isFilterBaseData){
        // Writes a picked field into an existing relation row. It applies the same ".id" rule as
        // setQueryFields, but passes an empty list to getRowInfo, so a field already used by
        // another row is accepted.
        Map<String, Map<String, String>> propertyMap = assemblePropertyMap();
        Map<String, String> propertyClassMap = propertyMap.get("codeMap");
        String queryId = this.getModel().getDataEntity().getString("fetchsource.id");
        String fullFieldName = returnData.replace('{', ' ').replace('}', ' ').trim();
        String fieldName = fullFieldName.substring(fullFieldName.indexOf('.')+1);
        String fieldType = propertyClassMap.get(fieldName);
        if (SWCStringUtils.isNotEmpty(fieldType) && !SWCStringUtils.equals("id", fieldName)
                && SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ID.getCode(), fieldType) && !SWCStringUtils.equals("boid", fieldName)){
            fullFieldName += ".id";
        }
        Map<String, String> rowMap = getRowInfo(fullFieldName, queryId, new ArrayList<>(0), isFilterBaseData);
        if (rowMap == null){
            return;
        }
        String fieldAlias = rowMap.get("fieldAlias");
        String displayName = rowMap.get("displayName");
        this.getModel().setValue("filterfieldname", displayName, entryIndex);
        this.getModel().setValue("filterfield", fieldAlias, entryIndex);
        this.getModel().setValue("filterdatatype", fieldType,  entryIndex);
    }

    /**
     * 组装条件表达式
     * @param conditionLogicText
     * @return
     */
    private String assembleConditionLogicCode(String conditionLogicText){
        // Replaces the localized AND and OR words with the enum's code words. For example, text
        // "T01 <and> T02" becomes "T01 <AND word> T02". replaceAll treats the localized words as
        // regex patterns.
        return conditionLogicText.replaceAll(ResManager.loadKDString("并且", "FetchConfigEdit_39",
                "swc-hsbs-formplugin", new Object[0]), ConditionLogicTypeEnum.AND.getWord())
                .replaceAll(ResManager.loadKDString("或者", "FetchConfigEdit_40",
                "swc-hsbs-formplugin", new Object[0]), ConditionLogicTypeEnum.OR.getWord());
    }

    /**
     * 更新指定行的指定字段
     * @param index
     * @param fields
     */
    private void updateField(int index, String... fields){
        // Redraws the given cells of one row. The init bracket adds no model changes here.
        this.getModel().beginInit();
        for (String field : fields){
            this.getView().updateView(field, index);
        }
        this.getModel().endInit();
    }

    /**
     * 填写条件逻辑表达式
     * @param key
     */
    private void fillConditionLogic(String key){
        // Maps a button key to the text it inserts: the localized AND or OR word, or a bracket.
        // FormulaEditHelper then inserts that text into the conditionlogictext field.
        String name = "";
        switch (key) {
            case BTN_AND:
                name = ResManager.loadKDString("并且", "FetchConfigEdit_39",
                        "swc-hsbs-formplugin", new Object[0]);
                break;
            case BTN_OR:
                name = ResManager.loadKDString("或者", "FetchConfigEdit_40",
                        "swc-hsbs-formplugin", new Object[0]);
                break;
            case BTN_LEFT:
                name = "(";
                break;
            case BTN_RIGHT:
                name = ")";
                break;
            default:
                break;
        }
        FormulaEditHelper.insertExpression(this.getView(),key,"conditionlogictext",name);
    }

    /**
     * 根据分录序号更新条件逻辑表达式
     */
    private void setConditionLogic(){
        // Builds the logic code and text by joining the rows' numbers in grid order with the word
        // or description of the selected type. For example, rows T01, T02 and T03 with word W give
        // "T01 W T02 W T03 ", with a trailing space. Custom type keeps the user's text untouched.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String conditionLogicType = dataEntity.getString("conditionlogictype");
        DynamicObjectCollection  relationCollection = this.getModel().getEntryEntity("relationentity");
        StringBuilder conditionLogicSb = new StringBuilder();
        StringBuilder conditionLogicTextSb = new StringBuilder();
        if (!SWCListUtils.isEmpty(relationCollection)){
            for (int index = 0; index < relationCollection.size(); index++){
                DynamicObject dynamicObject = relationCollection.get(index);
                String conditionNumber = dynamicObject.getString("conditionnumber");
                if (index == 0){
                    conditionLogicSb.append(conditionNumber).append(' ');
                    conditionLogicTextSb.append(conditionNumber).append(' ');
                } else {
                    conditionLogicSb.append(ConditionLogicTypeEnum.getByCode(conditionLogicType).getWord()).append(' ').append(conditionNumber).append(' ');
                    conditionLogicTextSb.append(ConditionLogicTypeEnum.getByCode(conditionLogicType).getDesc()).append(' ').append(conditionNumber).append(' ');
                }
            }
        }
        if (!SWCStringUtils.equals(ConditionLogicTypeEnum.CUST.getCode(), conditionLogicType)){
            this.getModel().setValue("conditionlogiccode" , conditionLogicSb.toString());
            this.getView().updateView("conditionlogiccode");
            this.getModel().setValue("conditionlogictext", conditionLogicTextSb.toString());
            this.getView().updateView("conditionlogictext");
        }
    }

    /**
     * 区分维度，进行控件隐藏和显示
     */
    private void showInitPage(){
        // Applies dimensionality and status rules. Calculation fetch is shown only for
        // dimensionality "0". Number, area type and country are locked when enable is "1" or "0".
        // Dimensionality "1" forces calculation fetch and proration to 0 and hides proration.
        // checkAreaType then sets up the country field.
        String dimensionality = (String)this.getModel().getValue("dimensionality");
        boolean calPerson = StringUtils.equals(dimensionality, "0");
        boolean taskDimensionality = StringUtils.equals(dimensionality, "1");
        this.getView().setVisible(calPerson, new String[]{"calculationfetch"});
        String enable = this.getModel().getDataEntity().getString("enable");
        boolean proration = this.getModel().getDataEntity().getBoolean("proration");
        boolean enableStatus = SWCStringUtils.equals(enable, "1") || SWCStringUtils.equals(enable, "0");
        this.getView().setEnable(!enableStatus, new String[]{"number", "areatype","country"});
        if (taskDimensionality){
            this.getModel().setValue("calculationfetch", 0);
            this.getModel().setValue("proration", 0);
            this.getView().setVisible(Boolean.FALSE, "proration", "prorationstartdatename", "prorationenddatename");
        } else {
            this.getView().setVisible(Boolean.TRUE, "proration");
            if (proration){
                this.getView().setVisible(Boolean.TRUE, "prorationstartdatename", "prorationenddatename");
            }
        }
        checkAreaType();
    }

    /**
     * 初始化条件逻辑数据
     */
    private void initConditionLogicData(){
        // Rebuilds the display text from the stored code by replacing the enum's code words with
        // their descriptions, the reverse of assembleConditionLogicCode.
        setConditionLogicTextVisible();
        String conditionLogicCode = this.getModel().getDataEntity().getString("conditionlogiccode");
        if (SWCStringUtils.isNotEmpty(conditionLogicCode)){
            String conditionLogicText = conditionLogicCode.
                    replaceAll(ConditionLogicTypeEnum.AND.getWord(), ConditionLogicTypeEnum.AND.getDesc()).
                    replaceAll(ConditionLogicTypeEnum.OR.getWord(), ConditionLogicTypeEnum.OR.getDesc());
            this.getModel().setValue("conditionlogictext", conditionLogicText);
        }
    }


    /**
     * 设置条件逻辑文本及按钮的可见性
     */
    private void setConditionLogicTextVisible() {
        // The custom text field and its four buttons are visible only for logic type "3". Captions
        // are refreshed each time they are shown.
        String conditionLogic = (String) this.getModel().getValue("conditionlogictype");
        if (SWCStringUtils.equals("3", conditionLogic)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"conditionlogictext", BTN_AND, BTN_OR, BTN_LEFT, BTN_RIGHT});
            this.initConditionLogicBtnName();
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"conditionlogictext", BTN_AND, BTN_OR, BTN_LEFT, BTN_RIGHT});
        }
    }

    /**
     * Nulls each given cell of one row and redraws it. The init bracket keeps these writes from
     * raising propertyChanged, which would otherwise clear further cells.
     */
    private void cleanEntryRowData(int index, String ... fields) {
        this.getModel().beginInit();
        String[] fieldArray = fields;
        int fieldCount = fields.length;

        for(int i = 0; i < fieldCount; ++i) {
            String field = fieldArray[i];
            this.getModel().setValue(field, null, index);
            this.getView().updateView(field, index);
        }

        this.getModel().endInit();
    }
    /**
     * 打开对比值窗口
     *
     * @param caption 显示标题
     * @param row     单据体行数据
     * @param key     唯一标识
     */
    private void openCompareValueForm(String caption, DynamicObject row, String key) {
        // Opens the value picker that suits the row's field type and value type. Person and task
        // values use the combo form with "person" or "task" callback ids. Fixed values on Id
        // fields use a list of the referenced entity. Non-Id fields use the combo form or fetch
        // item and support item lists. Reads the fetch source id, so a fetch source must be set.
        String fieldType = row.getString("filterdatatype");
        String compareValueType = row.getString("valuetype");
        String fetchSource = this.getModel().getDataEntity().getDynamicObject("fetchsource").getString("id");
        String fieldCode = row.getString("filterfield");
        String selectedData = row.getString("comparevalue");
        String compareType = row.getString("condition");
        Map<String, Map<String, String>> propertyMap = this.assemblePropertyMap();
        Map<String, String> sourceMap = propertyMap.get("sourceMap");
        boolean isMultiSelect = ConditionFieldTypeEnum.getMultiSelectByCompareType(compareType);

        switch(fieldType) {
            case "Id":
                if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_PERSON.getCode(), compareValueType)) {
                    this.openCompareTypeComboForm(caption, row, "person", fetchSource, fieldCode, "");
                    break;
                } else if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_TASK.getCode(), compareValueType)) {
                    this.openCompareTypeComboForm(caption, row, "task", fetchSource, fieldCode, "");
                    break;
                } else {
                    if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FIXED.getCode(), compareValueType)) {
                        String f7Source;
                        // The "id" and "boid" fields refer to records of the fetch source itself.
                        // Other Id fields take their entity from the property map's sourceMap.
                        if (!SWCStringUtils.equals("id", fieldCode) && !SWCStringUtils.equals("boid", fieldCode)) {
                            f7Source = sourceMap.get(fieldCode);
                        } else {
                            f7Source = fetchSource;
                        }

                        // A query entity is replaced by the entity it is built on, so the list
                        // opens over a real entity.
                        MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(f7Source);
                        if ((Object) mainEntity instanceof QueryEntityType) {
                            f7Source = ((QueryEntityType) (Object) mainEntity).getEntityName();
                        }

                        // Caching the entity lets closedCallBack recognise this list's return by
                        // action id.
                        if (SWCStringUtils.isNotEmpty(f7Source)) {
                            this.getPageCache().put(KEY_F7SOURCE, f7Source);
                            this.openSourceFieldF7(f7Source, fieldType, isMultiSelect, selectedData);
                        }
                    }
                    break;
                }
            case "Enum":
                if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FIXED.getCode(), compareValueType)) {
                    this.openCompareTypeComboForm(caption, row, key, fetchSource, fieldCode, "");
                }
                break;
            case "BigDecimal":
            case "Date":
            case "String":
                if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FIXED.getCode(), compareValueType)) {
                    this.openCompareTypeComboForm(caption, row, key, fetchSource, fieldCode, "");
                    break;
                } else if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(), compareValueType)) {
                    this.openSourceFieldF7("hsbs_fetchitem", fieldType, isMultiSelect, selectedData);
                    break;
                } else {
                    if (!SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_SPITEM.getCode(), compareValueType)) {
                        break;
                    }

                    this.openSourceFieldF7("hsbs_supportitem", fieldType, isMultiSelect, selectedData);
                    break;
                }
            default:
                break;
        }

    }

    /**
     * Opens a list picker whose callback id is the entity name. Unless the area type is "1", it
     * needs a country to build the area filter and returns early without one. Item lists are
     * narrowed to matching data types, status C and enabled records. Preselected unique codes are
     * converted to ids, and ';'-separated ids are preselected.
     */
    private void openSourceFieldF7(String entity, String fieldType, boolean isMultiSelect, String selectedData) {
        //公共过滤国家地区
        List<QFilter> filterList = new ArrayList<>(1);
        if (!this.setCountryFilter(filterList)) {
            return;
        }
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(entity, isMultiSelect);
        // 取数项和扣减项过滤数据类型一致的数据
        if (SWCStringUtils.equals(entity, "hsbs_fetchitem") || SWCStringUtils.equals(entity, "hsbs_supportitem")) {
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();

            Set<Long> matchTypeIdSet;
            // The data type match set comes from CalDataTypeEnum by field type. Anything other
            // than Date or BigDecimal uses the STRING set.
            if (SWCStringUtils.equals(fieldType, CalDataTypeEnum.DATE.getCode())) {
                matchTypeIdSet = CalDataTypeEnum.DATE.getMatchTypeIdSet();
            } else if (SWCStringUtils.equals(fieldType, CalDataTypeEnum.BIGDECIMAL.getCode())) {
                matchTypeIdSet = CalDataTypeEnum.BIGDECIMAL.getMatchTypeIdSet();
            } else {
                matchTypeIdSet = CalDataTypeEnum.STRING.getMatchTypeIdSet();
            }

            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(new QFilter("datatype", "in", matchTypeIdSet));
            qFilters.add(new QFilter("status", "=", "C"));
            qFilters.add(new QFilter("enable", "=", "1"));
            // Fetch items are also limited to those related to the form's dimensionality, and
            // items already chosen in fetch field rows are excluded.
            if (SWCStringUtils.equals(entity, "hsbs_fetchitem")) {
                String dimensionality = (String)this.getView().getModel().getValue("dimensionality");
                List<Long> relatedFetchItemId = FetchConfigHelper.getRelatedFetchItemIdByDimensionality(dimensionality);
                qFilters.add(new QFilter("datatype", "in", matchTypeIdSet));
                qFilters.add(new QFilter("id", "in", relatedFetchItemId));
                DynamicObjectCollection filterEntry = this.getModel().getEntryEntity("fetchfieldentry");
                if (!SWCListUtils.isEmpty(filterEntry)) {
                    List<Long> fetchItemIdList = filterEntry.stream().map((single) -> {
                        return single.getLong("fetchitem.id");
                    }).collect(Collectors.toList());
                    if (!SWCListUtils.isEmpty(fetchItemIdList)) {
                        qFilters.add(new QFilter("id", "not in", fetchItemIdList));
                    }
                }
            }

            qFilters.addAll(filterList);
            selectedData = FetchConfigHelper.getItemIdByEntityAndUniquecode(entity, selectedData);
        }

        if (SWCStringUtils.isNotEmpty(selectedData)) {
            String[] ids = selectedData.split(";");
            showParameter.setSelectedRows(ids);
        }

        CloseCallBack closeCallBack = new CloseCallBack(this, entity);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the combo value form modally, passing the row's field type, operator, value, value
     * type and the calculation flag. The key doubles as the callback id, which closedCallBack uses
     * to decide how to read the returned map.
     */
    private void openCompareTypeComboForm(String caption, DynamicObject row, String key, String fetchSource, String fieldCode, String dimensionality) {
        String fieldType = row.getString("filterdatatype");
        String compareType = row.getString("condition");
        String compareValue = row.getString("comparevalue");
        String compareValueType = row.getString("valuetype");
        String calingFetch = this.getModel().getDataEntity().getString("calculationfetch");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(caption);
        showParameter.setFormId("hsbs_combovalueinput");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("fieldType", fieldType);
        showParameter.setCustomParam("field", key);
        showParameter.setCustomParam("compareType", compareType);
        showParameter.setCustomParam("fetchSource", fetchSource);
        showParameter.setCustomParam("fieldCode", fieldCode);
        showParameter.setCustomParam("dimensionality", dimensionality);
        showParameter.setCustomParam("calingFetch", calingFetch);
        showParameter.setCustomParam("compareValue", compareValue);
        showParameter.setCustomParam("compareValueType", compareValueType);
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void setFetchItemsubjectVF7Filter(BeforeF7SelectEvent event) {
        // With area type "2" and no country, the picker is cancelled with an error.
        if (StringUtils.equals((String)this.getModel().getValue("areatype"), "2")&&ObjectUtils.isEmpty(this.getModel().getValue("country"))){
            this.getView().showErrorNotification(ResManager.loadKDString("请先设置国家/地区。", "FetchConfigEdit_14", "swc-hsbs-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        // Collects the numbers of fetch items already used in any fetch field row, so getFilter
        // can exclude them.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fetchfieldentry");
        List<String> list = new ArrayList<>(10);
        entryEntity.stream().forEach((param) -> {
            String fetchItem = param.getString("fetchitem.number");
            if (StringUtils.isNotBlank(fetchItem)) {
                list.add(fetchItem);
            }

        });
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // The focused fetch field row decides the allowed data types and whose own item stays
        // selectable.
        int focusRow = proxy.getEntryState("fetchfieldentry").getFocusRow();
        ListShowParameter listParameter = (ListShowParameter)event.getFormShowParameter();
        ListFilterParameter listFilterParameter = listParameter.getListFilterParameter();
        List<QFilter> filterList = new ArrayList<>(10);
        // A false return (no country outside area type "1") leaves the picker uncancelled, without
        // the area filter.
        if (!this.setCountryFilter(filterList)) {
            return;
        }
        QFilter qFilter = this.getFilter(focusRow, list);
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        qFilters.add(qFilter);
        qFilters.addAll(filterList);
        listParameter.setListFilterParameter(listFilterParameter);
        listParameter.setCloseCallBack(new CloseCallBack(this, "fetchitem"));
    }

    private void setFetchSourcesF7Filter(BeforeF7SelectEvent event) {
        List<QFilter> filterList = new ArrayList<>(10);
        // Replaces any existing list filters, so only query list, base form and bill form models
        // can be chosen as fetch sources.
        QFilter qFilter = new QFilter("modeltype", "in", new String[]{"QueryListModel", "BaseFormModel", "BillFormModel"});
        filterList.add(qFilter);
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        showParameter.getListFilterParameter().setQFilters(filterList);
    }

    private QFilter getFilter(int focusRow, List<String> list) {
        // Builds the fetch item filter for one fetch field row: enabled items of allowed data
        // types, excluding other rows' items and items related to this configuration. Without a
        // row at the focus index, only the enable filter applies.
        QFilter filter = new QFilter("enable", "in", "1");
        DynamicObject dy = this.getModel().getEntryRowEntity("fetchfieldentry", focusRow);
        if (dy == null) {
            return filter;
        } else {
            String datatype = dy.getString("datatype");
            // Type 1030 is always allowed; Date rows add 1050 and BigDecimal rows add 1010. Sum
            // fetch adds 1010 and removes 1050. For example, a Date row under sum fetch allows
            // {1030, 1010}.
            Set<Long> dataTypeIds = Sets.newHashSetWithExpectedSize(2);
            dataTypeIds.add(1030L);
            if (StringUtils.equals(CalDataTypeEnum.DATE.getCode(), datatype)) {
                dataTypeIds.add(1050L);
            } else if (StringUtils.equals(CalDataTypeEnum.BIGDECIMAL.getCode(), datatype)) {
                dataTypeIds.add(1010L);
            }

            boolean sumfetch = this.getView().getModel().getDataEntity().getBoolean("sumfetch");
            if (sumfetch) {
                dataTypeIds.add(1010L);
                dataTypeIds.remove(1050L);
            }

            filter.and("datatype", "in", dataTypeIds);
            long id = dy.getLong("fetchitem.id");
            // Removing the row's own item from the shared list keeps it visible in the picker. The
            // list passed in is modified by this call.
            if (id != 0L) {
                String number = dy.getString("fetchitem.number");
                list.remove(number);
            }

            Object enable = this.getView().getModel().getValue("enable");
            long fetchConfigId = 0L;
            // The related-item lookup uses this configuration's id only when enable is "1";
            // otherwise it uses id 0.
            if (SWCObjectUtils.equals(enable, "1")) {
                fetchConfigId = (Long)this.getView().getModel().getValue("id");
            }

            filter.and("number", "not in", list);
            List<Long> fetchItemIdList = FetchConfigHelper.getRelatedFetchItemIdByFetchConfigId(fetchConfigId);
            filter.and("id", "not in", fetchItemIdList);
            return filter;
        }
    }

    /**
     * 过滤取数源/取数项/扣减项过滤国家/地区
     *
     * @param filterList 接收国家/地区过滤条件的列表
     * @return 未设置国家/地区而无法过滤时返回 false
     */
    private boolean setCountryFilter(List<QFilter> filterList) {
        // Area type "1" filters by area type alone. Any other type needs a country: without one,
        // the error is shown and false is returned so callers stop. With one, AreaHelper builds
        // the filter from the country id and area type.
        String areaType = (String) this.getModel().getValue("areatype");
        if (SWCStringUtils.equals(areaType, "1")) {
            filterList.add(new QFilter("areatype", "=", areaType));
            return true;
        }
        DynamicObject country = (DynamicObject) this.getModel().getValue("country");
        if (country == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先设置国家/地区。", "FetchConfigEdit_14", "swc-hsbs-formplugin", new Object[0]));
            return false;
        }
        QFilter qFilter = AreaHelper.addAreaFilter(country.getLong("id"), areaType);
        filterList.add(qFilter);
        return true;
    }

    private void openChangeConfirm(String oldValue, String type, String msg) {
        // Opens an OK/Cancel confirm under the given callback id, with oldValue as custom value.
        // confirmCallBack receives it through getCustomVaule to roll back on No.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(type, this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, null, oldValue);
    }
    /**
     * 打开弹窗
     */
    private void openFetchCalculationChangeConfirm() {

        // Its empty custom value is unused. The No branch in confirmCallBack resets the switch to
        // false directly.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CHANGE_FETCH_CAL, this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("计算时取数会影响计算性能，请谨慎开启，是否继续？", "FetchConfigEdit_19", "swc-hsbs-formplugin", new Object[0]);
        this.getView().showConfirm(msg, null, options, ConfirmTypes.Default, confirmCallBacks, null, "");
    }

    /**
     * 国家清空国家和地区不同值时，需要清空相关单据体数据
     */
    private void clearFetchField() {
        // Clears data that no longer fits the configuration's area type and country. First fetch
        // field items are cleared, then the fetch and support item values in relation rows. Items
        // are loaded by unique code in two batch queries and mapped by code, keeping the first on
        // duplicates.
        DynamicObjectCollection filterEntity = this.getModel().getEntryEntity("relationentity");
        DynamicObjectCollection fieldEntity = this.getModel().getEntryEntity("fetchfieldentry");
        long countryId = this.getModel().getDataEntity().getLong("country.id");
        String configAreaType = this.getModel().getDataEntity().getString("areatype");
        this.clearFieldEntryNotMatch(fieldEntity, countryId, configAreaType);
        List<String> fetchItemIdList = new ArrayList<>(10);
        List<String> spItemIdList = new ArrayList<>(10);
        // The fetch entry argument is null, so only relation row values are collected here; fetch
        // field items were already handled above.
        this.assembleFetchAndSpItemIdList(null, filterEntity, fetchItemIdList, spItemIdList);
        Map<String, DynamicObject> fetchItemDyObjMap = new HashMap<>(16);
        Map<String, DynamicObject> spItemDyObjMap = new HashMap<>(16);
        if (!SWCListUtils.isEmpty(fetchItemIdList)) {
            List<DynamicObject> fetchItemDyObjList = FetchConfigHelper.getFetchSpItemDyObjList(fetchItemIdList, "hsbs_fetchitem");
            if (!SWCListUtils.isEmpty(fetchItemDyObjList)) {
                fetchItemDyObjMap = fetchItemDyObjList.stream().collect(Collectors.toMap((mapKey) -> {
                    return mapKey.getString("uniquecode");
                }, Function.identity(), (v1, v2) -> {
                    return v1;
                }));
            }
        }

        if (!SWCListUtils.isEmpty(spItemIdList)) {
            List<DynamicObject> spItemDyObjList = FetchConfigHelper.getFetchSpItemDyObjList(spItemIdList, "hsbs_supportitem");
            if (!SWCListUtils.isEmpty(spItemDyObjList)) {
                spItemDyObjMap = spItemDyObjList.stream().collect(Collectors.toMap((mapKey) -> {
                    return mapKey.getString("uniquecode");
                }, Function.identity(), (v1, v2) -> {
                    return v1;
                }));
            }
        }

        this.clearFilterEntryNotMatch(filterEntity, countryId, configAreaType, fetchItemDyObjMap, spItemDyObjMap);
        this.getView().updateView("relationentity");
        // Clearing may leave null-check rows with enabled value cells after the redraw, so their
        // enablement is re-applied.
        this.updateConditionEntryEnable(filterEntity);
    }

    private void clearFilterEntryNotMatch(DynamicObjectCollection filterEntity, long countryId, String configAreaType, Map<String, DynamicObject> fetchItemDyObjMap, Map<String, DynamicObject> spItemDyObjMap) {
        // Applies the same rule to fetch item and support item values. Under area type "1", items
        // of area type "2" are cleared. Under other area types, items of type "2" from another
        // country are cleared. Values whose item was not found in the lookup are left alone.
        for(int i = 0; i < filterEntity.size(); ++i) {
            DynamicObject dynamicObject = filterEntity.get(i);
            String valueType = dynamicObject.getString("valuetype");
            String compareValue = dynamicObject.getString("comparevalue");
            DynamicObject fetchObj;
            String fetchAreaType;
            long filterItemCountryId;
            if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(), valueType)) {
                fetchObj = fetchItemDyObjMap.get(compareValue);
                if (fetchObj == null) {
                    continue;
                }

                fetchAreaType = fetchObj.getString("areatype");
                filterItemCountryId = fetchObj.getLong("country.id");
                if (SWCStringUtils.equals(configAreaType, "1")) {
                    if (SWCStringUtils.equals(fetchAreaType, "2")) {
                        this.clearFilterEntryField(i, new String[]{"comparevaluetext", "comparevalue"});
                    }
                } else if (SWCStringUtils.equals(fetchAreaType, "2") && filterItemCountryId != countryId) {
                    this.clearFilterEntryField(i, new String[]{"comparevaluetext", "comparevalue"});
                }
            }

            if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_SPITEM.getCode(), valueType)) {
                fetchObj = spItemDyObjMap.get(compareValue);
                if (fetchObj != null) {
                    fetchAreaType = fetchObj.getString("areatype");
                    filterItemCountryId = fetchObj.getLong("country.id");
                    if (SWCStringUtils.equals(configAreaType, "1")) {
                        if (SWCStringUtils.equals(fetchAreaType, "2")) {
                            this.clearFilterEntryField(i, new String[]{"comparevaluetext", "comparevalue"});
                        }
                    } else if (SWCStringUtils.equals(fetchAreaType, "2") && filterItemCountryId != countryId) {
                        this.clearFilterEntryField(i, new String[]{"comparevaluetext", "comparevalue"});
                    }
                }
            }
        }

    }



    /**
     * Fetch field rows follow the same area rule as relation values. Rows without an item are
     * skipped, and mismatching items are nulled outside init mode.
     */
    private void clearFieldEntryNotMatch(DynamicObjectCollection fieldEntity, long countryId, String configAreaType) {
        if (SWCListUtils.isEmpty(fieldEntity)) {
            return;
        }
        // 检查已选取数项目的区域类型与国家是否与当前配置匹配，不匹配则清空
        for (int i = 0; i < fieldEntity.size(); i++) {
            DynamicObject fetchItem = fieldEntity.get(i).getDynamicObject("fetchitem");
            if (fetchItem == null) {
                continue;
            }
            String areaType = fetchItem.getString("areatype");
            long itemCountryId = fetchItem.getLong("country.id");
            if (SWCStringUtils.equals(configAreaType, "1")) {
                if (SWCStringUtils.equals(areaType, "2")) {
                    this.getModel().setValue("fetchitem", null, i);
                }
            } else {
                if (!SWCStringUtils.equals(areaType, "2")) {
                    continue;
                }
                if (itemCountryId != countryId) {
                    this.getModel().setValue("fetchitem", null, i);
                }
            }
        }
    }

    /**
     * Nulls the given cells without an init bracket and without redraw; callers redraw afterwards.
     */
    private void clearFilterEntryField(int index, String... fields) {
        for (String field : fields) {
            this.getModel().setValue(field, null, index);
        }
    }

    /**
     * With calculation fetch off, rows valued from support items lose their value type and value,
     * and the logic type is reset to "1". The panel tied to calculation fetch is shown only when
     * the flag is on.
     */
    private void changeCalculationFetch() {
        EntryGrid entryGrid = this.getControl("relationentity");
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        boolean calingFlag = this.getModel().getDataEntity().getBoolean("calculationfetch");

        if (!calingFlag) {
            // 未选计算取数
            for (int i = 0; i < dataEntitys.length; i++) {
                String valueType = dataEntitys[i].getString("valuetype");
                this.getModel().beginInit();
                if (StringUtils.equals(valueType, ConditionValueTypeEnum.TYPE_SPITEM.getCode())) {
                    this.getView().getModel().setValue("comparevaluetype", null, i);
                    this.getView().getModel().setValue("valuetype", null, i);
                    this.getView().getModel().setValue("comparevaluetext", null, i);
                    this.getView().getModel().setValue("comparevalue", null, i);
                }
                this.getModel().endInit();
            }
            // 重置条件逻辑类型
            this.getView().getModel().setValue("conditionlogictype", "1");
        }

        this.getView().setVisible(calingFlag, new String[] {"flexpanelap2"});
        this.getView().updateView("relationentity");
    }

    /**
     * Opens the field tree for one entry. Each entry keys its chosen fields by its own column:
     * field, filterfield or sortfield. Relation picks include primary key fields and are not
     * de-duplicated, and only fetch field picks allow multiple selection. A tree with nothing left
     * to add shows a tip instead.
     */
    private void openFieldTreeAddForm(String entityId) {
        DynamicObject baseObject = this.getModel().getDataEntity();
        // 取数来源
        DynamicObject queryObj = (DynamicObject) baseObject.get("fetchsource");
        if (ObjectUtils.isEmpty(queryObj)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择取数来源。", "FetchConfigEdit_13",
                    "swc-hsbs-formplugin", new Object[0]));
            return;
        }

        DynamicObjectCollection collection = this.getModel().getEntryEntity(entityId);
        String fieldName = "field";
        boolean showId = false;
        // 按分录确定已选字段的标识
        if (SWCStringUtils.equals(entityId, "fetchsortentry")) {
            fieldName = "sortfield";
        } else if (SWCStringUtils.equals(entityId, "relationentity")) {
            fieldName = "filterfield";
            showId = true;
        }
        // 获取当前取数来源前端还需要显示的树形结构
        TreeNode fieldTreeNode = getTreeNodes(collection, queryObj, fieldName, showId);

        if (ObjectUtils.isEmpty(fieldTreeNode)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无可添加字段。", "FetchConfigEdit_12",
                    "swc-hsbs-formplugin", new Object[0]));
            return;
        }

        String isMultiSelect;
        if (SWCStringUtils.equals("fetchfieldentry", entityId)) {
            // 取数字段多选
            isMultiSelect = "true";
        } else {
            isMultiSelect = "false";
        }
        showQueryForm(fieldTreeNode, isMultiSelect, entityId);
    }

    /**
     * Proration date fields can be any field of the source, so nothing is excluded from the tree
     * and the pick is single.
     */
    private void openProrationDateFieldTree(String field) {
        DynamicObject baseObject = this.getModel().getDataEntity();
        // 取数来源
        DynamicObject queryObj = (DynamicObject) baseObject.get("fetchsource");
        if (ObjectUtils.isEmpty(queryObj)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择取数来源。", "FetchConfigEdit_13", "swc-hsbs-formplugin", new Object[0]));
            return;
        }

        // 获取当前取数来源前端还需要显示的树形结构
        TreeNode fieldTreeNode = getTreeNodes(null, queryObj, "", false);
        if (ObjectUtils.isEmpty(fieldTreeNode)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无可添加字段。", "FetchConfigEdit_12", "swc-hsbs-formplugin", new Object[0]));
            return;
        }

        String isMultiSelect = "false";
        showQueryForm(fieldTreeNode, isMultiSelect, field);
    }

    /**
     * 从元数据中拿到实体树形结构，从entry中拿到已存的字段列表名称，并过滤掉已选择的字段
     * */
    private TreeNode getTreeNodes(DynamicObjectCollection collection, DynamicObject queryObj, String fieldName, boolean showId) {
        // Resolves the fetch source to a real entity, builds its field tree, and prunes it. The
        // property type map is cached as JSON in the page cache, where assemblePropertyMap reads
        // it later. A serialization failure is only logged, and later readers then rebuild the
        // map.
        String queryPK = queryObj.getString("id");
        // 取数来源对应的实体
        MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(queryPK);
        if (mainEntity instanceof QueryEntityType) {
            mainEntity = EntityMetadataCache.getDataEntityType(((QueryEntityType) mainEntity).getEntityName());
        }

        // 存储树形结构各属性的类型
        Map<String, Map<String, String>> propertyMap = DataReaderHelper.getPropertyClassMap(mainEntity.getAllEntities());
        try {
            getPageCache().put("propertyMapStr", JSONUtils.toString(propertyMap));
        } catch (Exception exception) {
            logger.error(exception);
        }
        TreeNode parentEntityFieldTreeNode = buildTreeNodesByEntityType(mainEntity, showId);
        // 表前缀
        String rootTablePrefix = parentEntityFieldTreeNode.getId().split("\\.")[0];

        // 筛选字段或分录为空时不排除已选字段，否则收集已选字段用于过滤
        Set<String> fieldIdSet;
        if (SWCStringUtils.equals(fieldName, "filterfield") || CollectionUtils.isEmpty(collection)) {
            fieldIdSet = new HashSet<>(0);
        } else {
            fieldIdSet = new HashSet<>(collection.size());
            // 遍历已选字段列表
            for (DynamicObject dynamicObject : collection) {
                fieldIdSet.add(rootTablePrefix + '.' + dynamicObject.getString(fieldName));
            }
        }

        // 过滤掉已选字段及无类型的字段，只对无子节点的树形结构进行过滤
        filterFields(parentEntityFieldTreeNode, fieldIdSet, propertyMap.get("codeMap"));
        return parentEntityFieldTreeNode;
    }

    /**
     * Builds the tree from the entity type. It includes the primary key only when showId is set,
     * includes non-physical fields, and uses ".id" as the suffix for base data id nodes.
     */
    private static TreeNode buildTreeNodesByEntityType(MainEntityType mainEntityType, boolean showId) {
        QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainEntityType);
        parameter.setIncludePKField(showId);
        parameter.setOnlyPhysicsField(false);
        parameter.setDynamicText(true);
        return QueryEntityParseHelper.buildBillTreeNodes(parameter, showId, ".id");
    }

    /**
     * 过滤掉已选的字段
     * 
     * @param treeNode treeNode
     * @param fieldIdSet fieldIdSet
     * @param propertyClassMap 属性类型映射
     */
    private void filterFields(TreeNode treeNode, Set<String> fieldIdSet, Map<String, String> propertyClassMap) {
        // Children lists are swapped for copy-on-write copies so nodes can be deleted while the
        // loops walk them. Top-level entity nodes left without children are removed, as are
        // branches whose leaves were all filtered out.
        treeNode.setChildren(buildCopyOnWriteTreeNode(treeNode.getChildren()));
        List<TreeNode> parentNodeList = treeNode.getChildren();
        String rootTablePrefix = treeNode.getId().split("\\.")[0];
        for (TreeNode childNode : parentNodeList) {
            // 遍历树中一级节点(实体名称)
            childNode.setChildren(buildCopyOnWriteTreeNode(childNode.getChildren()));
            for (TreeNode gradeChildNode : childNode.getChildren()) {
                doFilterFields(treeNode, childNode, gradeChildNode, fieldIdSet, rootTablePrefix, propertyClassMap);
            }
            if (CollectionUtils.isEmpty(childNode.getChildren())) {
                treeNode.deleteChildNode(childNode.getId());
            }
            // 清除没有叶子节点的树
            delBranchWithoutLeaf(treeNode, childNode);
        }
    }

    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot, so deleteChildNode during the loop does
     * not disturb it.
     */
    private static List<TreeNode> buildCopyOnWriteTreeNode(List<TreeNode> nodes) {
        return Lists.newCopyOnWriteArrayList(nodes);
    }

    /**
     * 过滤字段 (移除已选字段及属性类型映射中不存在的字段)
     *
     * @param grandParentNode 祖父节点
     * @param parentNode 父节点
     * @param childNode 当前节点
     */
    private static void doFilterFields(TreeNode grandParentNode, TreeNode parentNode, TreeNode childNode, Set<String> fieldIdSet,
        String prefix, Map<String, String> propertyClassMap) {
        // Leaf nodes are removed when already chosen or when their id, without the part before the
        // first dot, has no type in the property map. For example, "bill.org.name" is looked up as
        // "org.name". A parent emptied this way is removed from its own parent; branch nodes
        // recurse.
        if (CollectionUtils.isEmpty(childNode.getChildren())) {
            String nodeId = childNode.getId().replace('{', ' ').replace('}', ' ').trim();
            // 已选字段从父节点移除
            if (fieldIdSet.contains(nodeId)) {
                parentNode.deleteChildNode(childNode.getId());
            } else {
                // 过滤掉没有在属性类型映射里面的字段
                String subStr = nodeId.substring(nodeId.indexOf('.') + 1);
                if (propertyClassMap.get(subStr) == null) {
                    parentNode.deleteChildNode(childNode.getId());
                }
            }
            // 父节点已无子节点时一并移除
            if (CollectionUtils.isEmpty(parentNode.getChildren())) {
                grandParentNode.deleteChildNode(parentNode.getId());
            }
            return;
        }
        childNode.setChildren(buildCopyOnWriteTreeNode(childNode.getChildren()));
        for (TreeNode branchNode : childNode.getChildren()) {
            doFilterFields(parentNode, childNode, branchNode, fieldIdSet, prefix, propertyClassMap);
        }
    }

    /**
     * 清除没有叶子的树
     * 
     * @param parentNode 父节点
     * @param node 子节点
     */
    private void delBranchWithoutLeaf(TreeNode parentNode, TreeNode node) {
        // Post-order pass: children are visited first, then a node whose children list is now
        // empty (but not null) is removed from its parent.
        if (Objects.isNull(node)) {
            return;
        }
        List<TreeNode> childNodes = node.getChildren();
        if (Objects.isNull(childNodes)) {
            return;
        }
        // 后序递归
        for (TreeNode childNode : childNodes) {
            delBranchWithoutLeaf(node, childNode);
        }
        if (Objects.nonNull(node.getChildren()) && node.getChildren().isEmpty()) {
            parentNode.deleteChildNode(node.getId());
        }
    }

    private void showQueryForm(TreeNode entityFieldTreeNode, String isMultiSelect, String actionId) {
        // Opens the modal field picker with the tree serialized as JSON and the multi-select flag
        // as a string. The action id names the entry or field that closedCallBack fills.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsbs_field");

        String nodesJson = SerializationUtils.toJsonString(entityFieldTreeNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put("ismulti", isMultiSelect);
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * 设置取数字段或筛选字段的分录实体,isFilterBaseData标记筛选字段的基础数据的类型（是否为字典或者枚举）
     * 
     * @param fields 入参
     * @param actionId 当前操作
     * @param isFilterBaseData 是否为字典或者枚举
     */
    private void setQueryFields(String fields, String actionId, boolean isFilterBaseData) {
        // Turns a field pick into entry rows, added in one batch. Relation rows get new T numbers
        // and are not de-duplicated. Fetch field and sort rows skip fields already present. An
        // empty pick does nothing.
        if (SWCStringUtils.isEmpty(fields)) {
            return;
        }
        // 当前触发事件：取数字段[entryType=0]、筛选字段[entryType=1]、排序字段[entryType=2]
        int entryType = assembleEntryType(actionId);
        // 字段属性类型映射
        Map<String, Map<String, String>> propertyMap = assemblePropertyMap();
        Map<String, String> propertyClassMap = propertyMap.get("codeMap");
        DynamicObjectCollection dyObjs = this.getModel().getEntryEntity(actionId);

        int numberIndex = 1;
        // 筛选字段需要生成条件序号[T+两位数]
        if (entryType == 1) {
            // Relation numbering continues after the highest existing number (see
            // assembleConditionNumberIndex).
            numberIndex = assembleConditionNumberIndex(dyObjs);
        }

        String fieldId = assembleFieldId(entryType);
        List<String> fieldList;
        // 已选字段
        if (entryType != 1) {
            fieldList = new ArrayList<>(10);
            for (DynamicObject dyObj : dyObjs) {
                String field = dyObj.getString(fieldId);
                fieldList.add(field);
            }
        } else {
            fieldList = new ArrayList<>(0);
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String queryId = dataEntity.getString("fetchsource.id");
        boolean sumFetch = dataEntity.getBoolean("sumfetch");

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        // The rows are built in init mode so batch creation raises no per-field change events.
        // Every exit path must reach endInit.
        model.beginInit();

        TableValueSetter setter = new TableValueSetter(new String[0]);
        initSetterField(entryType, setter, sumFetch);

        int index = 0;

        // The fetch field picker is multi-select and returns a JSON array; the other pickers
        // return a single field id.
        if (SWCStringUtils.equals("fetchfieldentry", actionId)) {
            assembleMultiEntryRowData(sumFetch, fields, queryId, fieldList, isFilterBaseData, entryType, propertyClassMap, numberIndex,
                setter, index);
        } else {
            // 将入参中的字段id去掉'{'和'}'，组装成后端所需的id
            String fullFieldName = fields.replace('{', ' ').replace('}', ' ').trim();

            // 从fullFieldName中截取属性部分
            String fieldName = fullFieldName.substring(fullFieldName.indexOf('.') + 1);

            // 基础数据类型字段补全.id后缀
            String fieldType = propertyClassMap.get(fieldName);
            // Id-typed fields other than id and boid get a ".id" suffix so the row stores the
            // referenced record's id path.
            if (SWCStringUtils.isNotEmpty(fieldType) && !SWCStringUtils.equals("id", fieldName)
                    && SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ID.getCode(), fieldType) && !SWCStringUtils.equals("boid", fieldName)) {
                fullFieldName = fullFieldName + ".id";
            }

            boolean noRowAdded = assembleSingleEntryRowData(sumFetch, fullFieldName, queryId, fieldList, isFilterBaseData, entryType,
                    propertyClassMap, numberIndex, setter, index);
            if (noRowAdded) {
                model.endInit();
                return;
            }
        }
        // 批量添加行数据
        model.batchCreateNewEntryRow(actionId, setter);
        model.endInit();
        this.getView().updateView(actionId);
        // New relation rows may carry null-check operators, so value cell enablement is
        // re-applied.
        if (entryType == 1) {
            dyObjs = this.getModel().getEntryEntity(actionId);
            updateConditionEntryEnable(dyObjs);
        }
    }

    /**
     * Disables the value columns of every null-check row. It never re-enables other rows;
     * propertyChanged does that when an operator changes.
     */
    private void updateConditionEntryEnable(DynamicObjectCollection dyObjs) {
        for (int i = 0; i < dyObjs.size(); i++) {
            String compareType = dyObjs.get(i).getString("comparetype");
            if (SWCStringUtils.equals(RuleOperatorEnum.IS_NULL.getName(), compareType) || SWCStringUtils.equals(RuleOperatorEnum.IS_NOT_NULL.getName(), compareType)) {
                this.getView().setEnable(Boolean.FALSE, i,
                    new String[] {"comparevaluetype", "valuetype", "comparevaluetext", "comparevalue"});
            }
        }
    }

    /**
     * 多条数据赋值
     * 
     * @param sumFetch 是否汇总
     * @param fields 所选字段
     * @param queryId 取数来源
     * @param fieldList 所选集合
     * @param isFilterBaseData 是否是基础数据
     * @param entryType 分录类型
     * @param propertyClassMap 属性类型转换 kv
     * @param numberIndex 筛选字段需要生成条件序号[T+两位数]
     * @param setter 行数据设置器
     * @param index 对应行
     */
    private void assembleMultiEntryRowData(boolean sumFetch, String fields, String queryId, List<String> fieldList, boolean isFilterBaseData,
        int entryType, Map<String, String> propertyClassMap, int numberIndex, TableValueSetter setter, int index) {
        // Each array element carries the node id and an isParent flag. Parent nodes are skipped so
        // only leaf fields become rows.
        JSONArray jsonArr = JSONArray.parseArray(fields);
        for (Object obj : jsonArr) {
            JSONObject jsonObj = (JSONObject) obj;
            String fullFieldName = jsonObj.getString("id").replace('{', ' ').replace('}', ' ').trim();
            boolean isParent = (boolean) jsonObj.get("isParent");
            if (isParent) {
                continue;
            }
            assembleSingleEntryRowData(sumFetch, fullFieldName, queryId, fieldList, isFilterBaseData, entryType, propertyClassMap,
                numberIndex, setter, index);
        }
    }

    /**
     * 单条数据赋值
     * 
     * @param sumFetch 是否汇总
     * @param fullFieldName 处理后的字段id
     * @param queryId 取数来源
     * @param fieldList 所选集合
     * @param isFilterBaseData 是否是基础数据
     * @param entryType 分录类型
     * @param propertyClassMap 属性类型转换 kv
     * @param numberIndex 筛选字段需要生成条件序号[T+两位数]
     * @param setter 行数据设置器
     * @param index 对应行
     * @return 未添加行时返回true
     */
    private boolean assembleSingleEntryRowData(boolean sumFetch, String fullFieldName, String queryId, List<String> fieldList,
        boolean isFilterBaseData, int entryType, Map<String, String> propertyClassMap, int numberIndex, TableValueSetter setter, int index) {
        // 参数：（处理后的字段id，取数来源，所选集合，是否基础数据）
        Map<String, String> rowMap = getRowInfo(fullFieldName, queryId, fieldList, isFilterBaseData);
        // Adds one row to the setter, in the column order set by initSetterField, and returns true
        // when nothing was added. That happens when getRowInfo rejects the field or no data type
        // is known. Sort rows need only alias and name.
        if (rowMap == null) {
            return true;
        }
        // 字段标识
        String fieldAlias = rowMap.get("fieldAlias");
        // 字段显示名称
        String displayName = rowMap.get("displayName");

        // 字段数据类型
        String dataType;
        // entryType：0取数字段，1筛选字段，2排序字段
        if (entryType == 2) {
            setter.addRow(new Object[] {fieldAlias, displayName});
        } else {
            // 带.id后缀的字段去掉后缀再取类型
            if (fieldAlias.endsWith(".id")) {
                dataType = propertyClassMap.get(fieldAlias.substring(0, fieldAlias.length() - 3));
            } else {
                dataType = propertyClassMap.get(fieldAlias);
            }
            if (SWCStringUtils.isEmpty(dataType)) {
                return true;
            }
            // {筛选序号+筛选字段+字段名称+字段类型}
            if (entryType == 1) {
                // numberIndex is a parameter, so the increment does not reach the caller. Each
                // call numbers its row from the value passed in.
                String conditionNumber = assembleConditionNumber(numberIndex++);
                setter.addRow(new Object[] {conditionNumber, fieldAlias, displayName, dataType});
            } else {
                // 取数字段的枚举类型按文本处理
                if (SWCStringUtils.equals(dataType, ConditionFieldTypeEnum.TYPE_ENUM.getCode())) {
                    dataType = ConditionFieldTypeEnum.TYPE_TEXT.getCode();
                }
                // 汇总取数时：数值型汇总方式为'1'，其余为'2'
                if (sumFetch) {
                    if (!SWCStringUtils.equals(dataType, ConditionFieldTypeEnum.TYPE_NUM.getCode())) {
                        setter.addRow(new Object[] {fieldAlias, displayName, dataType, "2"});
                    } else {
                        setter.addRow(new Object[] {fieldAlias, displayName, dataType, "1"});
                    }
                } else {
                    setter.addRow(new Object[] {fieldAlias, displayName, dataType});
                }
            }
        }
        // 取数字段锁定来源相关列
        if (entryType == 0) {
            this.getView().setEnable(Boolean.FALSE, index, new String[] {"srcentity", "srcenum", "srcfield"});
        }
        return false;
    }

    /**
     * Pads to two digits and prefixes 'T'. For example 3 gives "T03" and 12 gives "T12"; 100 and
     * above are not padded.
     */
    private String assembleConditionNumber(int numberIndex) {
        String indexStr = numberIndex < 10 ? "0" + numberIndex : numberIndex + "";
        return 'T' + indexStr;
    }

    /**
     * Returns one more than the largest number after the leading character of the existing
     * condition numbers. For example T01 and T04 give 5. An empty entry gives 1. Rows with only
     * blank numbers give 2, because the start value 1 still counts.
     */
    private int assembleConditionNumberIndex(DynamicObjectCollection dyObjs) {
        // 分录实体数据
        int index = 1;
        if (SWCListUtils.isEmpty(dyObjs)) {
            return index;
        }
        for (DynamicObject dyObj : dyObjs) {
            // T+两位数
            String conditionNumber = dyObj.getString("conditionnumber");
            if (SWCStringUtils.isEmpty(conditionNumber)) {
                continue;
            }
            int objIndex = Integer.parseInt(conditionNumber.substring(1));
            if (objIndex > index) {
                index = objIndex;
            }
        }
        return index + 1;
    }

    /**
     * Declares setter columns per entry type. Their order must match the value order of the addRow
     * calls in assembleSingleEntryRowData.
     */
    private void initSetterField(int entryType, TableValueSetter setter, boolean sumFetch) {
        // 取数字段：所关联的实体属性值
        if (entryType == 0) {
            setter.addField("field", new Object[0]);
            setter.addField("fieldname", new Object[0]);
            setter.addField("datatype", new Object[0]);
            if (sumFetch) {
                setter.addField("sumtype", new Object[0]);
            }
        } else if (entryType == 1) {
            setter.addField("conditionnumber", new Object[0]);
            setter.addField("filterfield", new Object[0]);
            setter.addField("filterfieldname", new Object[0]);
            setter.addField("filterdatatype", new Object[0]);
        } else {
            setter.addField("sortfield", new Object[0]);
            setter.addField("sortfieldname", new Object[0]);
        }
    }

    /**
     * The column that holds a row's chosen field in each entry, used to list fields already
     * present.
     */
    private String assembleFieldId(int entryType) {
        String fieldId;
        // 取数字段：所关联的实体属性值
        if (entryType == 0) {
            fieldId = "field";
        } else if (entryType == 1) {
            fieldId = "filterfield";
        } else {
            // 排序字段：所关联的实体属性值
            fieldId = "sortfield";
        }
        return fieldId;
    }


	/**
	 * @Description 组装属性使用的map
	 * @return java.util.Map
	 */
	private Map<String, Map<String, String>> assemblePropertyMap() {
		// Returns the property maps keyed "codeMap" (field to type), "nameMap" (field to display
		// name) and "sourceMap" (field to referenced entity). They come from the JSON cached by
		// getTreeNodes; a read failure is logged and leaves an empty map, and the map is then
		// rebuilt from the fetch source entity.
		Map<String, Map<String, String>> propertyMap = new HashMap<>(16);
		try {
			propertyMap = (Map<String, Map<String, String>>) JSONUtils.cast(this.getPageCache().get("propertyMapStr"),Map.class);
		}catch (Exception exception){
			logger.error(exception);
		}
		if (propertyMap.size() == 0) {
			DynamicObject baseObject = this.getModel().getDataEntity();
			DynamicObject queryObj = (DynamicObject) baseObject.get("fetchsource");
			String queryPK = queryObj.getString("id");
			MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(queryPK);
			propertyMap = DataReaderHelper.getPropertyClassMap(mainEntity.getAllEntities());
		}
		return propertyMap;
	}


	/**
	 * @Description 检查相关实体对应值来源中的地区范围和国家是否匹配
	 * @param newValue 当前选择的国家
	 */
	private boolean checkEntityData(DynamicObject newValue) {
		// Returns true when every fetch and support item referenced by fetch field rows or
		// relation values fits the current area type and the given country. The first mismatching
		// group returns false; items that cannot be loaded are not checked.
		DynamicObjectCollection fetchEntry = this.getView().getModel().getEntryEntity("fetchfieldentry");
		DynamicObjectCollection relationEntity = this.getView().getModel().getEntryEntity("relationentity");
		List<String> fetchItemCodeList = new ArrayList(10);
		List<String> spItemCodeList = new ArrayList(10);
		assembleFetchAndSpItemIdList(fetchEntry, relationEntity, fetchItemCodeList, spItemCodeList);
		// 取数项 检查与实体匹配情况
		if (!SWCListUtils.isEmpty(fetchItemCodeList)) {
			List<DynamicObject> fetchItemDyObjList = FetchConfigHelper.getFetchSpItemDyObjList(fetchItemCodeList,"hsbs_fetchitem");
			if (!SWCListUtils.isEmpty(fetchItemDyObjList)) {
				boolean checkFetchItem = checkAreaTypeAndCountryMatch(newValue, fetchItemDyObjList);
				if (!checkFetchItem) {
					return false;
				}
			}
		}
		// 支撑项 检查与实体匹配情况
		if (!SWCListUtils.isEmpty(spItemCodeList)) {
			List<DynamicObject> spItemDyObjList = FetchConfigHelper.getFetchSpItemDyObjList(spItemCodeList,"hsbs_supportitem");
			return !SWCListUtils.isEmpty(spItemDyObjList) ? checkAreaTypeAndCountryMatch(newValue, spItemDyObjList) : true;
		}
		return true;
	}

	/**
	 * 根据不同的actionId，实体分录领来源不同
	 */
	private int assembleEntryType(String actionId) {
		// Maps the entry id to the type used across setQueryFields: 1 for relation, 2 for sort,
		// and 0 for anything else, including fetch fields and proration keys.
		int entryType = 0;
		if (SWCStringUtils.equals(actionId, "relationentity")) {
			// 条项选择
			entryType = 1;
		} else if (SWCStringUtils.equals(actionId, "fetchsortentry")) {
			// 排序选择
			entryType = 2;
		}
		return entryType;
	}

	/*获取明细中的字段以及换名称，及返回字段*/
	private Map<String, String> getRowInfo(String fullFieldName, String queryId, List<String> fieldList, boolean isFilterBaseData) {
		// Resolves a dotted field id into its stored alias and display name, or null when the
		// field must not be added. For example "bill.org.name" with main entity bill gives alias
		// "org.name" and display "<org name>.<name name>". Four-part ids such as
		// "bill.entry.org.name" read "org.name" inside "entry".
		String[] fieldName = fullFieldName.split("\\.");
		String entityAlias = null;
		String entityNumber = null;
		String displayName = "";
		if (fieldName.length > 1) {
			entityAlias = fieldName[0];
			entityNumber = fieldName[0];
		}
		String fieldBaseData = "";
		String fieldValue;
		if (fieldName.length == 0) {
			fieldValue = fullFieldName;
		} else if (fieldName.length == 3) {
			// 处理基础资料的情况
			fieldBaseData = fieldName[fieldName.length - 2];
			fieldValue = fieldName[fieldName.length - 1];
		} else if (fieldName.length == 4) {
			fieldBaseData = fieldName[fieldName.length - 3];
			fieldValue = fieldName[fieldName.length - 2] + "." + fieldName[fieldName.length - 1];
		} else {
			// One, two or five-plus part ids use the last part. A bare id is rejected when base
			// data fields are excluded.
			fieldValue = fieldName[fieldName.length - 1];
			if (SWCStringUtils.equals(fieldValue, "id") && isFilterBaseData) {
				// 过滤基础资料时跳过id字段
				return null;
			}
		}
		// 排除掉单据默认字段
		if (fieldValue.toLowerCase().contains("billhead")) {
			return null;
		}
		boolean isMainEntityField = false;
		MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(queryId);
		if (mainEntity instanceof QueryEntityType) {
			mainEntity = EntityMetadataCache.getDataEntityType(((QueryEntityType)mainEntity).getEntityName());
		}
		String mainEntityName = mainEntity.getName();
		String fieldAlias;
		// Only fields of the main entity lose their entity prefix. Fields of other entities keep
		// the full id as alias, and their display name is prefixed with the entity's name.
		if (null != entityAlias && entityAlias.equals(mainEntityName)) {
			// 主实体字段去掉实体前缀
			StringBuilder fieldValues = new StringBuilder(fieldName[1]);
			for (int i = 2; i < fieldName.length; i++) {
				fieldValues.append('.').append(fieldName[i]);
			}
			fieldAlias = String.valueOf(fieldValues);
			//主实体字段
			isMainEntityField = true;
		} else {
			fieldAlias = fullFieldName;
		}
		if (!SWCStringUtils.isEmpty(entityNumber)) {
			IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			DataEntityPropertyCollection properties = dataEntityType.getProperties();
			String entityName = dataEntityType.getDisplayName().toString();
			String baseName = "";
			boolean isBaseData = false;
			// Walks the properties of the entity named by the first part. A match on the base data
			// part resolves the nested name through findPropertity and stops. A match on the field
			// itself takes its name and notes whether it is base data.
			for (IDataEntityProperty dtProp : properties) {
				if (!dtProp.getName().equals(fieldBaseData)) {
					if (dtProp.getName().equals(fieldValue)) {
						if (dtProp instanceof BasedataProp) {
							isBaseData = true;
						}

						if (dtProp.getDisplayName() != null) {
							displayName = dtProp.getDisplayName().toString();
						} else {
							displayName = dtProp.getAlias();
						}
					}
					continue;
				}
				if (dtProp.getDisplayName() != null) {
					baseName = dtProp.getDisplayName().toString();
				} else {
					baseName = dtProp.getAlias();
				}
				displayName = findPropertity(fieldValue, dtProp);
				break;
			}
			// Base data fields are rejected when base data is excluded, as it is for fetch field
			// rows in setQueryFields.
			if (isBaseData && isFilterBaseData) {
				// 过滤掉基础资料类型
				return null;
			}
			// 基础资料字段加基础资料名称前缀
			if (!SWCStringUtils.isEmpty(baseName)) {
				displayName = baseName + "." + displayName;
			}
			// 若非主实体字段需加实体名称前缀
			if (!isMainEntityField) {
				displayName = entityName + "." + displayName;
			}
		}
		// Rejects a field already in the entry, so repeated picks do not add duplicates.
		if (fieldList.contains(fieldAlias)) {
			return null;
		}
		Map<String, String> rowMap = new HashMap<>(2);
		rowMap.put("fieldAlias", fieldAlias);
		rowMap.put("displayName", displayName);
		return rowMap;
	}

	/**
	 * 对于基础资料，别名显示应该是"基础资料.字段"
	 */
	private String findPropertity(String fieldValue, IDataEntityProperty dtProp) {
		// Looks up a field's display name inside a base data or entry property. For a two-part
		// value such as "org.name" inside an entry, it finds base data org there and returns "<org
		// name>.<name name>". Otherwise it returns the single matching property's name, or "" when
		// there is none.
		String displayName = "";
		DataEntityPropertyCollection properties = null;
		if (dtProp instanceof BasedataProp) {
			BasedataProp bdProp = (BasedataProp) dtProp;
			MainEntityType bdType = (MainEntityType) bdProp.getComplexType();
			properties = bdType.getProperties();
		} else if(dtProp instanceof EntryProp){
			// 分录属性取分录的属性集合
			EntryProp entryProp = (EntryProp) dtProp;
			IDataEntityType entryEntitytype = entryProp.getItemType();
			properties = entryEntitytype.getProperties();
		}
		if (properties != null) {
			String[] fieldValueArray = fieldValue.split("\\.");
			// 基础资料类型
			String baseDataProp = fieldValueArray[0];
			for (IDataEntityProperty baseProp : properties) {
				if (fieldValueArray.length > 1 && baseProp instanceof BasedataProp
						&& baseProp.getName().equals(baseDataProp)) {
					// 双层基础资料
					String baseDataPropVal = fieldValueArray[1];
					BasedataProp bdProp = (BasedataProp) baseProp;
					MainEntityType bdType = (MainEntityType) bdProp.getComplexType();
					properties = bdType.getProperties();
					for (IDataEntityProperty endBaseProp : properties) {
						if (endBaseProp.getName().equals(baseDataPropVal)) {
							// 组装别名
							displayName = bdProp.getDisplayName() == null ? bdProp.getAlias()
									: bdProp.getDisplayName().toString();
							String propDisplayName = endBaseProp.getDisplayName() == null ? endBaseProp.getAlias()
									: endBaseProp.getDisplayName().toString();
							displayName = displayName + "." + propDisplayName;
							return displayName;
						}
					}
					continue;
				}
				if (baseProp.getName().equals(fieldValue)) {
					if (baseProp.getDisplayName() != null) {
						displayName = baseProp.getDisplayName().toString();
					} else {
						displayName = baseProp.getAlias();
					}
					break;
				}
			}
		}
		return displayName;
	}

	private void checkAreaType() {
		// 校验地区
		String areaType = this.getModel().getDataEntity().getString("areatype");
		FieldEdit countryField = this.getControl("country");
		if ("2".equals(areaType)) {
			// 显示国家并设为必录
			this.getView().setVisible(true, "country");
			countryField.setMustInput(true);
		} else {
			DynamicObject country = (DynamicObject) this.getModel().getValue("country");
			// 修改地区类型时，清空国家
			if (country != null) {
				this.getModel().beginInit();
				this.getModel().setValue("country", null);
				this.getModel().endInit();
				this.getView().updateView("country");
			}
			this.getView().setVisible(false, "country");
			countryField.setMustInput(false);
		}
	}

	/***
	 * 删除分录弹窗提示
	 * @param entityId 实体Id
	 * @param calBackId 回调id
	 */
	private void validateDeleteEntry(String entityId, String calBackId){
		// Requires at least one selected row, then asks for confirmation with the row count and
		// custom Cancel and Continue captions. The model's change description goes into the
		// dialog's second text.
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		int[] selectRows = proxy.getEntryState(entityId).getSelectedRows();
		if (selectRows.length < 1){
			this.getView().showTipNotification(ResManager.loadKDString("请选择一行，然后进行操作。", "FetchConfigEdit_11", "swc-hsbs-formplugin"));
			return;
		}
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(calBackId, this);
		Map<Integer, String> btnNameMaps = new HashMap<>(16);
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "EnumConfigEdit_1", "swc-hsbs-formplugin"));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("继续", "EnumConfigEdit_2", "swc-hsbs-formplugin"));
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		String msg = ResManager.loadKDString("删除选中的{0}条记录后将无法恢复\r\n确定要删除该记录吗？", "EnumConfigEdit_3", "swc-hsbs-formplugin",new Object[] {selectRows.length});
		String changeDescStr = this.getModel().getChangeDesc();
		this.getView().showConfirm(msg, changeDescStr, options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
	}

	/***
	 * 删除分录内容
	 * @param entityId 删除的分录id
	 */
	private void deleteEntry(String entityId){
		// Deletes the grid's currently selected rows. After relation rows go, the logic code and
		// text are rebuilt from the rows that remain.
		EntryGrid entryGrid = this.getControl(entityId);
		int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
		this.getModel().deleteEntryRows(entityId, selectedRows);
		// 删除分录成功后,更新页面
		if (SWCStringUtils.equals("relationentity", entityId)) {
			setConditionLogic();
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "FetchConfigEdit_10", "swc-hsbs-formplugin"));
	}

	/***
	 * 返回字段分录中显示值来源字段列表
	 * @param index 当前选择行id
	 */
	private void showFieldsList(int index){
		// Opens the source field picker for one fetch field row. Nothing opens when the row has no
		// usable source or the source has no named fields; getSrcFields shows the reason.
		DynamicObjectCollection collection = this.getModel().getEntryEntity("fetchfieldentry");
		DynamicObject dyObj = collection.get(index);
		List<Map<String, String>> srcFieldsList = getSrcFields(dyObj, true);
		if (ObjectUtils.isEmpty(srcFieldsList)) {
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("srcfieldslist", srcFieldsList);
		showParameter.setFormId("hsbs_itemsrcfield");
		showParameter.setCloseCallBack(new CloseCallBack(this, "hsbs_itemsrcfield"));
		this.getView().showForm(showParameter);
	}

	/***
	 * 获取用于返回字段和返回字段分录和排序字段分录的下拉列表内容
	 * @param dynamicObject 动态对象内部进行判断，取得所取得实体值来源字段列表
	 * @param isInit 是否为点击字段触发获取字段，showfieldslist()触发为true，其他为false
	 * @return 来源字段列表
	 */
	private List<Map<String, String>> getSrcFields(DynamicObject dynamicObject, boolean isInit) {
		// Lists the fields of a row's value source as srcfieldnum and srcfieldname pairs. Source
		// type "1" with an entity reads that entity's fields, and type "2" with an enum reads
		// hsbs_enumconfig fields. Fields without a display name are left out. Tips are shown only
		// when isInit is set.
		List<Map<String, String>> srcFieldsList = new ArrayList<>(10);
		String src = "";
		String srcType = dynamicObject.getString("srctype");
		String srcentity = dynamicObject.getString("srcentity");
		String srcenum = dynamicObject.getString("srcenum");
		if (!SWCStringUtils.isEmpty(srcentity) && SWCStringUtils.equals(srcType,"1")) {
			// 实体类型
			src = dynamicObject.getString("srcentity.number");
		} else if (!SWCStringUtils.isEmpty(srcenum) && SWCStringUtils.equals(srcType,"2")){
			// 枚举类型
			src = "hsbs_enumconfig";
		} else {
			if (isInit && SWCStringUtils.isEmpty(src)) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择值来源实体或枚举。", "FetchConfigEdit_72", "swc-hsbs-formplugin")));
			}
			return srcFieldsList;
		}
		Map<String, IDataEntityProperty> allFieldsMap = null;
		try {
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(src);
			allFieldsMap = mainEntityType.getAllFields();
		}catch (KDException kdException){
			this.getView().showTipNotification(String.format
					(ResManager.loadKDString("该实体的值来源字段不可用，请选择其他实体。", "FetchConfigEdit_35", "swc-hsbs-formplugin")));
			return srcFieldsList;
		}
		for (Map.Entry<String, IDataEntityProperty> entry : allFieldsMap.entrySet()) {
			Map<String, String> map = new HashMap<>(3);
			LocaleString srcfieldname = entry.getValue().getDisplayName();
			String srcfieldnum = entry.getKey();
			if (srcfieldname != null && srcfieldnum != null) {
				map.put("srcfieldnum", entry.getKey());
				map.put("srcfieldname", entry.getValue().getDisplayName().toString());
				srcFieldsList.add(map);
			}
		}
		if (isInit && ObjectUtils.isEmpty(srcFieldsList)) {
			// 查询列表返回值为空
			this.getView().showTipNotification(String.format(ResManager.loadKDString("值来源实体或枚举无数据，请检查输入。", "FetchConfigEdit_73", "swc-hsbs-formplugin")));
			return srcFieldsList;
		}
		return srcFieldsList;
	}

	/***
	 * 实体内中已有的数据，重新打开时引入下拉选择框内容
	 */
	private void initSrcField(DynamicObjectCollection dyObjs) {
		// Rebuilds each row's "name(number)" display from its stored srcfield. If the field is no
		// longer listed, the display is set to empty.
		for (int index = 0; index < dyObjs.size(); index++) {
			DynamicObject dyObj =  dyObjs.get(index);
			List<Map<String, String>> srcFields = getSrcFields(dyObj,false);
			String srcField= (String) dyObj.get("srcfield");
			String srcFieldStr = "";
			for (Map<String, String> map : srcFields){
				if (SWCStringUtils.equals(map.get("srcfieldnum"),srcField)){
					srcFieldStr = map.get("srcfieldname") + "("+ srcField + ")";
				}
			}
			this.getModel().setValue("srcfieldnum", srcFieldStr, index);
		}
	}

	/***
	 * 选择值来源类别后清空相关字段
	 */
	private void initSrcInfo(DynamicObjectCollection collection , int index){
		// Source type "1" clears the enum, "2" clears the entity, and any other type clears both.
		// The chosen source field is always cleared, in init mode so no further change events
		// fire.
		DynamicObject dynamicObject = collection.get(index);
		String srcType = dynamicObject.getString("srctype");
		IDataModel model = this.getModel();
		model.beginInit();
		if ("1".equals(srcType)) {
			model.setValue("srcenum", "", index);
		} else if ("2".equals(srcType)){
			model.setValue("srcentity", "", index);
		} else {
			model.setValue("srcentity", "", index);
			model.setValue("srcenum", "", index);
		}
		model.setValue("srcfieldnum", "", index);
		model.setValue("srcfield", "", index);
		model.endInit();
		this.getView().updateView("srcenum",index);
		this.getView().updateView("srcentity",index);
		this.getView().updateView("srcfieldnum",index);
		this.getView().updateView("srcenum",index);
	}

	/***
	 * 设置行编辑权限
	 * @param  collection 分录数据
	 * @param index 行号
	 */
	private void setSrcEditAuth(DynamicObjectCollection collection , int index){
		// Type "1" allows entity and field, type "2" allows only the enum, and any other type
		// locks all three source columns.
		DynamicObject dynamicObject = collection.get(index);
		String srcType = dynamicObject.getString("srctype");
		IFormView view = this.getView();
		if ("1".equals(srcType)) {
			view.setEnable(false, index, "srcenum");
			view.setEnable(true, index, "srcentity","srcfieldnum");
		} else if ("2".equals(srcType)){
			view.setEnable(false, index, "srcentity","srcfieldnum");
			view.setEnable(true, index, "srcenum");
		} else {
			view.setEnable(false, index, "srcentity","srcenum","srcfieldnum");
		}
	}

	/***
	 * 设置条件分录中比较类型和值类型的文本显示
	 */
	private void setConditionEntryData(){
		// Converts each row's stored operator code and value type code into their display names.
		// Init mode keeps these writes from clearing the row through propertyChanged.
		DynamicObjectCollection relationCollection = this.getModel().getEntryEntity("relationentity");
		this.getModel().beginInit();
		for (int index = 0; index < relationCollection.size(); index++){
			DynamicObject dynamicObject = relationCollection.get(index);
			// 比较类型加载
			String compareType = dynamicObject.getString("condition");
			String compareTypeName = ConditionFieldTypeEnum.getCompareTypeByValue(compareType);
			this.getModel().setValue("comparetype", compareTypeName, index);

			// 值类型加载
			String valueType = dynamicObject.getString("valuetype");
			String valueTypeName = ConditionValueTypeEnum.getDesc(valueType);
			this.getModel().setValue("comparevaluetype", valueTypeName, index);
		}
		this.getModel().endInit();
	}

	/***
	 * 取数字段分录字段控制
	 * 所有行所有列控制权限
	 */
	private void setFetchFieldAuth(){
		// Refreshes source field display for all rows before re-applying per-row source column
		// rights.
		DynamicObjectCollection fetchCollection = this.getModel().getEntryEntity("fetchfieldentry");
		// 引入显示字段的数据
		initSrcField(fetchCollection);

		for (int index = 0; index < fetchCollection.size(); index++) {
			setSrcEditAuth(fetchCollection,index);
		}
	}


    private void assembleFetchAndSpItemIdList(DynamicObjectCollection fetchEntry,
        DynamicObjectCollection relationEntity, List<String> fetchItemIdList, List<String> spItemIdList) {

        // Collects unique codes despite the parameter names: fetch items of fetch field rows, plus
        // non-empty relation values typed fetch item or support item. Each value is added as one
        // string; ';'-joined values are not split.
        if (!SWCListUtils.isEmpty(fetchEntry)){
            List<String> fetchItemCodes =
                fetchEntry.stream().filter(value -> value.getDynamicObject("fetchitem") != null)
                    .map(field -> field.getDynamicObject("fetchitem").getString("uniquecode"))
                    .collect(Collectors.toList());
            if (!SWCListUtils.isEmpty(fetchItemCodes)){
                fetchItemIdList.addAll(fetchItemCodes);
            }
        }

        for (DynamicObject dynamicObject : relationEntity) {
            String valueType = dynamicObject.getString("valuetype");
            String filtervalue = dynamicObject.getString("comparevalue");
            if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(),valueType) && SWCStringUtils.isNotEmpty(filtervalue)){
                fetchItemIdList.add(filtervalue);
            }
            if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_SPITEM.getCode(),valueType) && SWCStringUtils.isNotEmpty(filtervalue)){
                spItemIdList.add(filtervalue);
            }
        }

    }

    /**
     * 检查当前取数参数的地域类型和国家是否可操作
     */
    private boolean checkAreaTypeAndCountryMatch (DynamicObject newValue, List<DynamicObject> fetchItemDyObjList) {
        // Area type "1" rejects any item of type "2". Otherwise an item of type "2" must belong to
        // the given country, and a null country rejects it. Items of other area types always pass.
        String newAreaType = this.getModel().getDataEntity().getString("areatype");

        for (DynamicObject dyObj : fetchItemDyObjList) {
            String itemAreaType = dyObj.getString("areatype");
            long itemCountryId = dyObj.getLong("country.id");

            // 判断地域类型是否一致
            // 取数参数地域类型为“1”时，取数项目地域类型不能为“2”
            // 否则地域类型为“2”的取数项目，其国家必须与当前国家一致
            if (SWCStringUtils.equals("1", newAreaType)) {
                if(SWCStringUtils.equals("2",itemAreaType)){
                    return false;
                }
            } else {
                if (SWCStringUtils.equals("2",itemAreaType)){
                    if (newValue == null){
                        return false;
                    }
                    long newItemCountryId = newValue.getLong("id");
                    if (itemCountryId != newItemCountryId) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 因地域类型的改变而改变界面需要的数据
     */
    private void changeAreaTypeData(){
        // Area type "1" first clears items that need a country, while the old country is still
        // set. Then the country field is shown and required for any other type, and the country is
        // cleared in init mode in every case.
        String selectType = (String)this.getModel().getValue("areatype");
        FieldEdit control = (FieldEdit) this.getControl("country");
        boolean flag = SWCStringUtils.equals(selectType, "1");
        if (flag){
            // 清空取数字段
            this.clearFetchField();
        }
        this.getView().setVisible(!flag, "country");
        control.setMustInput(!flag);
        this.getModel().beginInit();
        this.getView().getModel().setValue("country", null);
        this.getModel().endInit();
        this.getView().updateView("country");
    }

    /**
     * 取数项目配置检查
     */
    private boolean checkFetchItemConfig(String opType){
        // Returns true when save or enable must stop. It checks in order: fetch field rows exist,
        // relation rows exist, fetch rows are valid, fetch items are not used elsewhere, there is
        // no dependency cycle or excess depth, and the dimension or calculation change breaks no
        // references.
        final IFormView view = this.getView();
        final DynamicObjectCollection calItemMatchEntry = getModel().getEntryEntity("fetchfieldentry");
        if(CollectionUtils.isEmpty(calItemMatchEntry)){
            final String errMsg = ResManager.loadKDString("取数字段不能为空，至少需要一条数据。", "FetchConfigEdit_31",
                    "swc-hsbs-formplugin", new Object[0]);
            view.showTipNotification(errMsg);
            return true;
        }

        final DynamicObjectCollection relationEntry = this.getModel().getEntryEntity("relationentity");
        if(CollectionUtils.isEmpty(relationEntry)){
            final String errMsg = ResManager.loadKDString("请填写“关联信息”。", "FetchConfigEdit_74",
                    "swc-hsbs-formplugin", new Object[0]);
            view.showTipNotification(errMsg);
            return true;
        }

        // 取数字段分录检查，并校验取数项目是否已被引用
        List<Long> fetchItemIds = new ArrayList<>(10);

        if (this.checkFetchFieldEntry(view, calItemMatchEntry, relationEntry, fetchItemIds)) {
            return true;
        }

        // Passing this configuration's id lets the helper ignore the configuration's own use of
        // its items.
        long configId = this.getModel().getDataEntity().getLong("id");
        if(this.checkFetchItemUsed(view, fetchItemIds, configId)){
            return true;
        }

        //校验取数项目互相引用（成环）
        List<String> relationItemCodeList = new ArrayList<>(10);
        for (DynamicObject param : relationEntry) {
            if(StringUtils.equals(param.getString("valuetype"),ConditionValueTypeEnum.TYPE_FTITEM.getCode())){
                String fetchItemCode = param.getString("comparevalue");
                if(SWCStringUtils.isEmpty(fetchItemCode)){
                    continue;
                }
                // A multi-valued fetch item condition contributes each ';'-separated code
                // separately to the cycle check.
                if(fetchItemCode.contains(";")){
                    String[] itemsArr = fetchItemCode.split(";");
                    Collections.addAll(relationItemCodeList,itemsArr);
                }else{
                    relationItemCodeList.add(fetchItemCode);
                }
            }
        }

        String enable = this.getModel().getDataEntity().getString("enable");
        // The cycle check runs only for enable, or for save of a configuration whose enable is
        // "1".
        boolean enableFlag = SWCStringUtils.equals(opType, "enable")
            || (SWCStringUtils.equals(opType, "save") && SWCStringUtils.equals("1", enable));
        if (enableFlag && !CollectionUtils.isEmpty(relationItemCodeList)){
            boolean itemCycle = this.checkFetchItemCycle(view, relationItemCodeList, configId, opType);
            if(itemCycle){
                return true;
            }
        }

        boolean quoteStatus = this.checkChangeCalOrDimensionality();
        if(quoteStatus){
            return quoteStatus;
        }
        return false;
    }

    /**
     * 格式化条件表达式：在括号及字符“T”前、右括号后补充空格
     */
    private void formatConditionLogicCode(){
        // Adds spaces around brackets and 'T' so every number and bracket becomes its own token.
        // For example "(T01)x(T02)" becomes "( T01 ) x ( T02 )". Any 'T' gets a space before it,
        // including one inside a word.
        String conditionLogicText = this.getModel().getDataEntity().getString("conditionlogictext").trim();
        StringBuilder sb = new StringBuilder();
        char[] chars = conditionLogicText.toCharArray();

        int i = 0;
        while(i < chars.length){
            boolean check = chars[i] == '(' || chars[i] == ')' || chars[i] == 'T';
            if(i == 0){
                sb.append(chars[i]);
            } else {
                if (check && chars[i-1] != ' '){
                    sb.append(' ').append(chars[i]);
                } else{
                    sb.append(chars[i]);
                }
                if (i != chars.length-1 && chars[i] == ')' && chars[i+1] != ' '){
                    sb.append(' ');
                }
            }
            i++;
        }
        conditionLogicText = sb.toString();
        this.getModel().setValue("conditionlogictext", conditionLogicText);
    }


    /**
     * 条件表达式合法性校验
     */
    private boolean checkConditionEntry(DynamicObjectCollection relationEntry, IFormView view, String dimensionality){
        // 维度为“0”时关联信息不能为空
        if (SWCListUtils.isEmpty(relationEntry) && SWCStringUtils.equals("0", dimensionality)){
            // With dimensionality "0" an empty relation entry is rejected at once. Then required
            // cells are checked, and for logic type "3" the custom expression is validated.
            view.showTipNotification(ResManager.loadKDString(
                    "关联信息中至少需要一个人员参数或者人员维度的取数项目，且判断条件必须为“等于”。", "FetchConfigEdit_46",
                    "swc-hsbs-formplugin", new Object[0]));
            return true;
        }

        if (checkConditionEntryMustImput(view, relationEntry)){
            return true;
        }

        String conditionLogicType = this.getModel().getDataEntity().getString("conditionlogictype");
        if (SWCStringUtils.equals("3", conditionLogicType)
                && checkConditionLogic(view, relationEntry)){
            return true;
        }
        return false;
    }

    /**
     * 条件表达式校验
     */
    private boolean checkConditionLogic(IFormView view, DynamicObjectCollection relationEntry) {
        // The checks run in a fixed order with short-circuit ||, and later ones rely on earlier
        // ones. checkHasNoExistNumber rejects an empty token list, so the index reads in
        // checkKeyWordStartOrEnd do not meet an empty list.
        List<String> conditionNumberList = relationEntry.stream().map(single -> single.getString("conditionnumber")).collect(Collectors.toList());
        String conditionLogicText = this.getModel().getDataEntity().getString("conditionlogictext");
        // 条件表达式不能为空
        if (SWCStringUtils.isEmpty(conditionLogicText)){
            String errMsg = ResManager.loadKDString("请填写条件表达式。", "FetchConfigEdit_51", "swc-hsbs-formplugin", new Object[0]);
            view.showTipNotification(errMsg);
            return true;
        }

        // 依次校验：非法关键词及分录编码、括号匹配、首尾关键词、相邻词条及括号位置
        if (!checkHasNoExistNumber(view, conditionLogicText, conditionNumberList)
                || !checkBacketValid(view, conditionLogicText, conditionNumberList)
                || !checkKeyWordStartOrEnd(view, conditionLogicText)
                || !checkMultiKeyWordNeighbor(view, conditionLogicText, conditionNumberList)){
            return true;
        }
        return false;
    }

    /**
     *  条件表达式中任意两个关键字之间必须有条件编码
     */
    private boolean checkMultiKeyWordNeighbor(IFormView view, String conditionLogicText, List<String> conditionNumberList) {
        // Splits on brackets and spaces. Two logic words in a row, or two condition numbers in a
        // row, are errors. For example "T01 T02" has no word between the numbers.
        List<String> splitStrList = Arrays.asList("\\(", "\\)", " " );
        List<String> keyWordList = splitKeyWordList(splitStrList, conditionLogicText);
        List<String> wordList = Arrays.asList(ConditionLogicTypeEnum.AND.getDesc(),ConditionLogicTypeEnum.OR.getDesc());

        for (int i = 0; i < keyWordList.size() -1 ; i ++){
            // 词条之间有无词条验证
            boolean wordFlag = wordList.contains(keyWordList.get(i)) && wordList.contains(keyWordList.get(i + 1));
            if (wordFlag) {
                view.showTipNotification(ResManager.loadKDString("条件逻辑表达式有误，连接关键词之间没有条件编码。",
                        "FetchConfigEdit_54", "swc-hsbs-formplugin", new Object[0]));
                return false;
            }

            // 条件编码之间是否有关键字连接
            if (conditionNumberList.contains(keyWordList.get(i)) && conditionNumberList.contains(keyWordList.get(i + 1))) {
                view.showTipNotification(ResManager.loadKDString("条件逻辑表达式有误，条件编码之间没有连接关键词。",
                        "FetchConfigEdit_55", "swc-hsbs-formplugin", new Object[0]));
                return false;
            }
        }

        // 按空格切分后校验首尾括号位置
        keyWordList = splitKeyWordList(Collections.singletonList(" "), conditionLogicText);
        boolean bracketFlag = SWCStringUtils.equals(keyWordList.get(0), ")") || SWCStringUtils.equals(keyWordList.get(keyWordList.size() - 1), "(");
        if (bracketFlag) {
            view.showTipNotification(ResManager.loadKDString("条件逻辑表达式有误，括号位置有误。",
                    "FetchConfigEdit_56", "swc-hsbs-formplugin", new Object[0]));
            return false;
        }

        // 词条与括号位置验证
        for (int j = 0; j < keyWordList.size() -1 ; j ++){
            boolean bracketFlag1 = SWCStringUtils.equals(keyWordList.get(j), "(") && SWCStringUtils.equals(keyWordList.get(j + 1), ")");
            boolean bracketFlag2 = SWCStringUtils.equals(keyWordList.get(j), ")") && SWCStringUtils.equals(keyWordList.get(j + 1), "(");
            boolean flag1 = wordList.contains(keyWordList.get(j)) && SWCStringUtils.equals(keyWordList.get(j + 1), ")");
            boolean bracketFlag3 = j < keyWordList.size() -2 && SWCStringUtils.equals(keyWordList.get(j), "(") && SWCStringUtils.equals(keyWordList.get(j + 2), ")");
            if (bracketFlag1 || bracketFlag2 || bracketFlag3){
                view.showTipNotification(ResManager.loadKDString("条件逻辑表达式有误，括号位置有误。",
                        "FetchConfigEdit_56", "swc-hsbs-formplugin", new Object[0]));
                return false;
            }

            if (flag1) {
                view.showTipNotification(ResManager.loadKDString("条件逻辑表达式有误，括号不能和连接关键词相邻。",
                        "FetchConfigEdit_60", "swc-hsbs-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 不允许以关键字开头结尾
     */
    private boolean checkKeyWordStartOrEnd(IFormView view, String conditionLogicText) {
        // Splits on brackets and spaces and rejects an expression whose first or last token is a
        // logic word, such as "AND T01".
        List<String> splitStrList = Arrays.asList("\\(", "\\)", " " );
        List<String> keyWordList = splitKeyWordList(splitStrList, conditionLogicText);
        List<String> wordList = Arrays.asList(ConditionLogicTypeEnum.AND.getDesc(),ConditionLogicTypeEnum.OR.getDesc());
        boolean keywordAtEnds = wordList.contains(keyWordList.get(0)) || wordList.contains(keyWordList.get(keyWordList.size() -1));
        if (keywordAtEnds) {
            view.showTipNotification(ResManager.loadKDString("条件表达式不得以关键词开头或结尾。",
                    "FetchConfigEdit_52", "swc-hsbs-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 校验括号位置
     */
    private boolean checkBacketValid(IFormView view, String conditionLogicText, List<String> conditionNumberList){
        // Removes logic words, condition numbers and spaces, leaving the bracket characters. It
        // fails if a ")" ever outnumbers the "(" before it, or if the totals differ. For example
        // ")(" fails at the first ")".
        List<String> splitStrList = new ArrayList<>(Arrays.asList(ConditionLogicTypeEnum.AND.getDesc(),ConditionLogicTypeEnum.OR.getDesc(),
                " " ));
        splitStrList.addAll(conditionNumberList);
        List<String> keyWordList = splitKeyWordList(splitStrList, conditionLogicText);
        List<String> bracketList = Stream.of(keyWordList.stream().map(String::valueOf).collect(Collectors.joining()).split(""))
                .collect(Collectors.toList());
        int leftBrackCount = 0;
        int rightBrackCount = 0;
        for (String brack : bracketList) {
            if (SWCStringUtils.equals("(", brack)){
                leftBrackCount++;
            }else if (SWCStringUtils.equals(")", brack)){
                rightBrackCount++;
                if (leftBrackCount < rightBrackCount) {
                    view.showTipNotification(ResManager.loadKDString("条件逻辑表达式有误，括号位置有误。",
                            "FetchConfigEdit_56", "swc-hsbs-formplugin", new Object[0]));
                    return false;
                }
            }
        }

        if (bracketList.contains("(") || bracketList.contains(")")) {
            Map<String, Long> bracketCounts =
                    bracketList.stream().collect(Collectors.groupingBy(key -> key, Collectors.counting()));
            if (!bracketCounts.get("(").equals(bracketCounts.get(")"))) {
                view.showTipNotification(ResManager.loadKDString("条件表达式中的括号数量不匹配。",
                        "FetchConfigEdit_53", "swc-hsbs-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 将表达式通过指定分隔符切分为多个关键字
     */
    private List<String> splitKeyWordList(List<String> splitStrList, String conditionLogicText){
        // Joins the separators with "|" into one regex, splits the text, and drops empty pieces.
        // Callers must pass regex-escaped brackets, and logic words are used as they are.
        String splitStr = splitStrList.stream().map(String::valueOf).collect(Collectors.joining("|"));
        List<String> keyWordList = Stream.of(conditionLogicText.split(splitStr)).collect(Collectors.toList());
        keyWordList.removeIf(word -> SWCStringUtils.isEmpty(word));
        return keyWordList;
    }

    /**
     * 判断条件逻辑字符串中是否存在非法关键词
     * 条件逻辑字符串是否包含所有条件分录
     */
    private boolean checkHasNoExistNumber(IFormView view, String conditionLogicText, List<String> conditionNumberList) {
        // 按括号和空格切分表达式为关键词列表
        List<String> splitStrList = Arrays.asList("\\(", "\\)", " ");
        List<String> keyWordList = splitKeyWordList(splitStrList, conditionLogicText);
        List<String> wordList = ConditionLogicTypeEnum.getKeyWordList();
        StringBuilder errMsgSb = new StringBuilder();
        // Full-width brackets are rejected with their own message, before the token checks.
        boolean existSymbol = conditionLogicText.contains("（") || conditionLogicText.contains("）");
        if (existSymbol){
            view.showTipNotification(ResManager.loadKDString("请使用英文括号，条件表达式有误。",
                    "FetchConfigEdit_58", "swc-hsbs-formplugin", new Object[0]));
            return false;
        }

        if (SWCListUtils.isEmpty(keyWordList)){
            view.showTipNotification(ResManager.loadKDString("条件表达式有误，不包含条件编码。",
                    "FetchConfigEdit_57", "swc-hsbs-formplugin", new Object[0]));
            return false;
        }

        // 去掉表达式中的合法数据后剩下的都是非法关键词
        for (String word : keyWordList) {
            if (!wordList.contains(word) && !conditionNumberList.contains(word)) {
                if (errMsgSb.length() == 0) {
                    errMsgSb.append(word);
                } else {
                    errMsgSb.append(',').append(word);
                }
            }
        }

        if (errMsgSb.length() > 0) {
            view.showTipNotification(MessageFormat
                    .format(ResManager.loadKDString("以下关键词或条件分录编码不存在：{0}。", "FetchConfigEdit_50",
                            "swc-hsbs-formplugin", new Object[0]), errMsgSb.toString()));
            return false;
        }

        // Every condition number must also appear in the text; the test is a substring match.
        // Missing numbers are listed with the localized separator.
        List<String> notContainNumberList = conditionNumberList.stream().filter(single -> !conditionLogicText.contains(single)).collect(Collectors.toList());
        if (!SWCListUtils.isEmpty(notContainNumberList)){
            StringBuilder numberSb = new StringBuilder();
            for (String number : notContainNumberList) {
                if (numberSb.length() > 0){
                    numberSb.append(ResManager.loadKDString("、", "FetchConfigEdit_70",
                            "swc-hsbs-formplugin", new Object[0]));
                }
                numberSb.append(number);
            }
            view.showTipNotification(MessageFormat
                    .format(ResManager.loadKDString("条件逻辑表达式有误，未包含以下分录编码：{0}。", "FetchConfigEdit_64",
                            "swc-hsbs-formplugin", new Object[0]), numberSb.toString()));
            return false;
        }
        return true;
    }

    /**
     * Checks operator, value type and value on every relation row except null-check rows. Row
     * numbers in messages are 1-based and count skipped rows too, so the third row is reported as
     * row 3. All messages are shown together, one per line.
     */
    private boolean checkConditionEntryMustImput(IFormView view, DynamicObjectCollection relationEntry){
        int index  = 1;

        List<String> errMsgList = new ArrayList<>(10);
        for (DynamicObject entryObj : relationEntry) {
            String compareType = entryObj.getString("comparetype");
            if(SWCStringUtils.equals(RuleOperatorEnum.IS_NULL.getName(), compareType)
                    || SWCStringUtils.equals(RuleOperatorEnum.IS_NOT_NULL.getName(), compareType)){
                index++;
                continue;
            }

            Map<String, String> entryFieldMap = assembleEntryFieldMap(entryObj);

            String errMsg = checkIsNull(entryFieldMap, index++);
            if(SWCStringUtils.isNotEmpty(errMsg)){
                errMsgList.add(errMsg);
            }

        }

        if(!SWCListUtils.isEmpty(errMsgList)){
            StringBuilder msgSb = new StringBuilder();
            for (String msg: errMsgList) {
                if(msgSb.length() == 0){
                    msgSb.append(msg);
                } else {
                    msgSb.append("\r\n").append(msg);
                }
            }
            view.showTipNotification(msgSb.toString());
            return true;
        }

        return false;
    }

    private Map<String, String> assembleEntryFieldMap(DynamicObject entryObj) {
        // The insertion order of the map fixes the order in which missing cells are named in the
        // message.
        LinkedHashMap<String, String> dataMap = new LinkedHashMap<>(16);
        dataMap.put("condition", entryObj.getString("condition"));
        dataMap.put("valuetype", entryObj.getString("valuetype"));
        dataMap.put("comparevalue", entryObj.getString("comparevalue"));
        return dataMap;
    }

    /**
     * Names the empty cells through FetchConditionEntryFieldEnum, joined with a full-width comma,
     * in the row message. Returns "" when none is empty.
     */
    private String checkIsNull(Map<String, String> entryFieldMap, int index) {
        StringBuilder errMsgSb = new StringBuilder();
        for (Map.Entry<String, String> entry : entryFieldMap.entrySet()){
            if(SWCStringUtils.isEmpty(entry.getValue())){
                if(errMsgSb.length() == 0){
                    errMsgSb.append(FetchConditionEntryFieldEnum.getDesc(entry.getKey()));
                } else {
                    errMsgSb.append('，').append(FetchConditionEntryFieldEnum.getDesc(entry.getKey()));
                }
            }
        }
        if(errMsgSb.length() > 0){
            return MessageFormat.format(ResManager.loadKDString("请填写关联信息第{0}行以下字段：{1}。", "FetchConfigEdit_49", "swc-hsbs-formplugin", new Object[0]), index, errMsgSb.toString());
        }
        return errMsgSb.toString();
    }


    /**
     * 组装各关系条件集合
     */
    private void assembleConditionTypeList(DynamicObjectCollection relationEntry, List<DynamicObject> personConditionList, List<DynamicObject> personFTConditionList,
                                           List<DynamicObject> taskConditionList, List<DynamicObject> taskFTConditionList, List<DynamicObject> allConditionList) {
        // Looks up the dimensionality of each fetch item's configuration in one query, treating an
        // empty dimensionality as "0". Only equality rows are sorted: person values, fetch items
        // of a "0" or "1" configuration, and task values. Fetch items not found go into no bucket.
        List<String> fetchItemList = relationEntry.stream()
                .filter(single -> SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(), single.getString("valuetype")))
                .map(obj -> obj.getString("comparevalue")).collect(Collectors.toList());
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        DynamicObject[] fetchItemObjs = fetchConfigHelper.selectFetchItemListByCode(fetchItemList);

        Map<String, String> fetchItemDimensionMap = new HashMap<>(16);
        if (fetchItemObjs != null && fetchItemObjs.length > 0){
            fetchItemDimensionMap = Arrays.stream(fetchItemObjs).collect(Collectors.toMap(key -> key.getString("fetchitem.uniquecode"),
                    value -> SWCStringUtils.isEmpty(value.getString("fetchconfig.dimensionality")) ? "0" : value.getString("fetchconfig.dimensionality"), (v1, v2) -> v1));
        }

        for (DynamicObject single : relationEntry) {
            String valueType = single.getString("valuetype");
            String condition = single.getString("condition");
            //非等于规则，排除
            if(!SWCStringUtils.equals(condition, RuleOperatorEnum.EQUAL.getValue())){
                continue;
            }

            if(SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_PERSON.getCode(),valueType)){
                // 人员属性是个人维度
                personConditionList.add(single);
                continue;
            }

            if(SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(),valueType)){
                String itemCode = single.getString("comparevalue");
                if(SWCStringUtils.equals("0", fetchItemDimensionMap.get(itemCode))){
                    personFTConditionList.add(single);
                } else if(SWCStringUtils.equals("1", fetchItemDimensionMap.get(itemCode))){
                    taskFTConditionList.add(single);
                }
                continue;
            }

            if(SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_TASK.getCode(), valueType)){
                taskConditionList.add(single);
            }
        }

        allConditionList.addAll(personConditionList);
        allConditionList.addAll(personFTConditionList);
        allConditionList.addAll(taskConditionList);
        allConditionList.addAll(taskFTConditionList);
    }

    private boolean checkFetchItemUsed(IFormView view, List<Long> fetchItemIds, long configId) {
        // Result "3" from the batch check means some items are already used by another
        // configuration; they are listed in an error.
        FetchItemCheckResultVo fetchItemCheckResultVo = FetchConfigHelper.checkBatchFetchItemEnableByIds(fetchItemIds, configId);
        if (SWCStringUtils.equals("3", fetchItemCheckResultVo.getResult())) {
            view.showErrorNotification(MessageFormat.format(ResManager.loadKDString("存在以下取数项目已经被使用：{0}，请确认后重试。", "FetchConfigEdit_75", "swc-hsbs-formplugin", new Object[0]),
                    fetchItemCheckResultVo.getFetchItemList()));
            return true;
        }
        return false;
    }

    /**
     * 检查取数配置之间的循环依赖
     */
    private boolean checkFetchItemCycle(IFormView view, List<String> relationItemCodeList, long configId, String opType) {
        // Result "1" is a cycle, listed with each configuration wrapped in brackets. Result "2" is
        // a dependency depth above five levels; its confirm carries the operation key as custom
        // value so Yes can retry the same operation.
        FetchItemCheckResultVo result = FetchConfigHelper.checkFetchConfigItemCycle(configId, relationItemCodeList);
        if (SWCStringUtils.equals("1", result.getResult())) {
            String fetchItemStr = assembleFetchItemStr(result.getFetchItemList());
            view.showErrorNotification(MessageFormat.format(ResManager.loadKDString("取数配置{0}存在循环依赖，请检查取数配置，并修改。", "FetchConfigEdit_42", "swc-hsbs-formplugin", new Object[0]), fetchItemStr));
            return true;
        }
        if (SWCStringUtils.equals("2", result.getResult())) {
            view.showConfirm(ResManager.loadKDString("取数项目依赖层次将超过5层，可能增大计算框架复杂度以及计算性能损耗，确认继续？", "FetchConfigEdit_43", "swc-hsbs-formplugin", new Object[0]),
                    "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("fetch_too_many_notify", this), null, opType);
            return true;
        }
        return false;
    }

    private boolean checkFetchFieldEntry(IFormView view, DynamicObjectCollection calItemMatchEntry, DynamicObjectCollection relationEntry, List<Long> fetchItemIds){
        // For each fetch field row it checks that no fetch-item relation value lists that row's
        // own item. It then records the item id, and requires entity and field for source type "1"
        // or an enum for type "2". The first failure shows an error and returns true.
        boolean cycleFound = false;
        String message = "";
        for(DynamicObject dynamicObject : calItemMatchEntry){
            for(DynamicObject relationObject : relationEntry){
                String fetchItem = dynamicObject.getString("fetchitem.uniquecode");
                String filterFetchItem = relationObject.getString("comparevalue");
                // A fetch-item relation row whose compare value (unique codes separated by ";")
                // holds this row's fetch item is a self-reference.
                if(StringUtils.equals(relationObject.getString("valuetype"), ConditionValueTypeEnum.TYPE_FTITEM.getCode())
                        && SWCStringUtils.isNotEmpty(filterFetchItem) && Arrays.asList(filterFetchItem.split(";")).contains(fetchItem)){
                    message = relationObject.getString("comparevaluetext");
                    cycleFound = true;
                    break;
                }
            }
            if(cycleFound){
                view.showErrorNotification(MessageFormat.format(ResManager.loadKDString("取数项目:{0}，循环依赖的数据不能进行保存。", "FetchConfigEdit_33", "swc-hsbs-formplugin", new Object[0]), message));
                return true;
            }
            fetchItemIds.add(dynamicObject.getLong("fetchitem.id"));
            String srcType = dynamicObject.getString("srctype");
            if (StringUtils.equals(srcType, "1")){
                String srcEntity = dynamicObject.getString("srcentity");
                String srcFieldNum = dynamicObject.getString("srcfieldnum");
                if (StringUtils.isBlank(srcEntity) || StringUtils.isBlank(srcFieldNum)) {
                    message = dynamicObject.getString("fetchitem.name");
                    view.showErrorNotification(MessageFormat.format(ResManager.loadKDString("取数项目:{0}，请填写值来源实体和值来源字段。", "FetchConfigEdit_30", "swc-hsbs-formplugin", new Object[0]), message));
                    return true;
                }
            }
            if (StringUtils.equals(srcType, "2")){
                String srcenum = dynamicObject.getString("srcenum");
                if (StringUtils.isBlank(srcenum)) {
                    message = dynamicObject.getString("fetchitem.name");
                    view.showErrorNotification(MessageFormat.format(ResManager.loadKDString("取数项目:{0}，请填写“值来源枚举”。", "FetchConfigEdit_29", "swc-hsbs-formplugin", new Object[0]), message));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查取数项目是否被引用
     */
    private boolean checkFetchItemConfigList() {
        // 取数配置ID
        List<Long> fetchConfigIds = new ArrayList<>();
        // Gathers this configuration's fetch items and concatenates the messages of the three
        // reference checks. Any text means the items are used elsewhere; the confirm shows it as
        // detail and returns true so disable is cancelled for now.
        long id = getModel().getDataEntity().getLong("id");
        fetchConfigIds.add(id);
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        // 取数项目ID
        DynamicObject[] fetchItems =fetchConfigHelper.selectFetchItemList(fetchConfigIds);
        List<Long> fetchItemList =
                Arrays.stream(fetchItems).map(param -> param.getLong("fetchitem.id")).collect(Collectors.toList());
        String message = fetchConfigHelper.checkFetchConfigQuote(fetchItemList);
        message += fetchConfigHelper.checkCustFetchConfigQuote(fetchItemList);
        message += fetchConfigHelper.checkResultFetchConfigQuote(fetchItemList);
        if (SWCStringUtils.isNotEmpty(message)) {
            getView().showConfirm(ResManager.loadKDString("存在取数项目被其他配置关联，如果禁用会影响计算取数，确认继续？", "FetchConfigEdit_37", "swc-hsbs-formplugin", new Object[0]), message,
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(FETCHITEMQUOTEDISABLE, this));
            return true;
        }
        return false;
    }

    /**
     * 检查取维度，取值来源是否被引用,取数配置是否是个当前配置 true是
     */
    private boolean checkChangeCalOrDimensionality() {
        // Applies only to an enabled configuration (enable "1"). It compares the form with the
        // saved record. A changed calculation flag, or a dimensionality changed away from a saved
        // "1", triggers reference checks on the configuration's items, and any message opens the
        // confirm and returns true.
        String enable = getModel().getDataEntity().getString("enable");
        if(!SWCStringUtils.equals("1",enable)){
            return false;
        }
        // 取数配置，是否是过程取数
        String calculationFetch = getModel().getDataEntity().getString("calculationfetch");
        // 维度
        String dimensionality = getModel().getDataEntity().getString("dimensionality");
        // 取数配置ID
        List<Long> ids = new ArrayList<>();
        long id = getModel().getDataEntity().getLong("id");
        ids.add(id);
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        DynamicObject[] fetchConfigObjs = fetchConfigHelper.selectFetchConfigList(ids);
        if (fetchConfigObjs == null) {
            return false;
        }
        DynamicObject[] fetchItems =fetchConfigHelper.selectFetchItemList(ids);
        List<Long> fetchItemList =
                Arrays.stream(fetchItems).map(param -> param.getLong("fetchitem.id")).collect(Collectors.toList());
        String oldCalculationfetch = fetchConfigObjs[0].getString("calculationfetch");
        String message = "";
        boolean flag = true;
        // When the saved flag is "true" only the basic reference check runs. Otherwise all three
        // run and flag is set false, so the dimensionality branch below does not run them again.
        if (!SWCStringUtils.equals(calculationFetch, oldCalculationfetch)) {
            if (SWCStringUtils.equals("true", oldCalculationfetch)) {
                message = fetchConfigHelper.checkFetchConfigQuote(fetchItemList);
            } else {
                message = selectFetchConfigQuote(message, fetchConfigHelper, fetchItemList, flag);
                flag = false;
            }
        }
        String oldDimensionality = fetchConfigObjs[0].getString("dimensionality");
        if (!SWCStringUtils.equals(dimensionality, fetchConfigObjs[0].getString("dimensionality"))
                && SWCStringUtils.equals("1", oldDimensionality)) {
            message = selectFetchConfigQuote(message, fetchConfigHelper, fetchItemList, flag);
        }

        if (SWCStringUtils.isNotEmpty(message)) {
            getView().showConfirm(ResManager.loadKDString("对取数维度、计算中取数、取数字段的调整，会影响存在关联关系的其他配置，请调整后重试。", "FetchConfigEdit_36", "swc-hsbs-formplugin", new Object[0]), message,
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CHECKFETCHITEMQUOTE, this));
            return true;
        }
        return false;
    }

    private String selectFetchConfigQuote(String message, FetchConfigHelper fetchConfigHelper, List<Long> fetchItemList,
                                boolean flag) {
        // Runs the three reference checks and concatenates their messages when flag is true;
        // otherwise it returns the message passed in.
        if (flag) {
            message = fetchConfigHelper.checkFetchConfigQuote(fetchItemList);
            message += fetchConfigHelper.checkCustFetchConfigQuote(fetchItemList);
            message += fetchConfigHelper.checkResultFetchConfigQuote(fetchItemList);
        }
        return message;
    }

    private String assembleFetchItemStr(List<String> fetchItemList) {
        // Wraps each entry in corner brackets. For example ["A", "B"] gives "【A】【B】".
        StringBuilder sb = new StringBuilder();
        if (!CollectionUtils.isEmpty(fetchItemList)) {
            fetchItemList.stream().forEach(item -> sb.append("【").append(item).append("】"));
        }
        return sb.toString();
    }

    private void setFetchItemDataStatus(PropertyChangedArgs args, String fieldMark) {
        // The row index is the row's 1-based seq minus one. A per-row page cache flag alternates
        // between events: the first event sets it and re-sets the value in init mode, and the next
        // event clears it. For fetchitem the new value is written; other field marks would write
        // the old value back.
        final int seq =
                Integer.parseInt(args.getChangeSet()[0].getDataEntity().getString("seq")) - 1;
        String filterCheck = getView().getPageCache().get(fieldMark + "_filterCheck_" + seq);
        if ( !SWCStringUtils.equals(filterCheck, "1")) {
            getView().getPageCache().put(fieldMark + "_filterCheck_" + seq, "1");
            getModel().beginInit();
            if (StringUtils.equals(fieldMark, "fetchitem")){
                getModel().setValue(fieldMark, args.getChangeSet()[0].getNewValue(),
                        seq);
            }else {
                getModel().setValue(fieldMark, args.getChangeSet()[0].getOldValue(),
                        seq);
            }
            getModel().endInit();
        } else {
            getView().getPageCache().put(fieldMark + "_filterCheck_" + seq, null);
        }
    }
}

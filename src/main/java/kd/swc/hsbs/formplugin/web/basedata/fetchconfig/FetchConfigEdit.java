package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.ConditionLogicTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Edit plugin for fetch configurations. It also handles the F7 lookups on the fetch source and
 * fetch item fields.
 */
public class FetchConfigEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(FetchConfigEdit.class);

    public static final String SHOW_FILED_SPLIT = "\\.";
    private static final char LEFT_MID_BRACKET = '\u3010';
    private static final char RIGHT_MID_BRACKET = '\u3011';

    private static final String ADD_FETCH_FIELD_ENTRY = "addfetchfieldentry";
    private static final String DELETE_FETCH_FIELD_ENTRY = "deletefetchfieldentry";

    private static final String ADD_RELATION_FIELD_ENTRY = "addrelationentry";
    private static final String DELETE_RELATION_FIELD_ENTRY = "deleterelationentry";

    private static final String ADD_DATASORT_FIELD_ENTRY = "adddatasortentry";
    private static final String DELETE_DATASORT_FIELD_ENTRY = "deletedatasortentry";

    private static final String CHANGE_AREA_TYPE = "changeAreaType";
    private static final String CHANGE_COUNTRY = "changeCountry";
    private static final String CHANGE_DIMENSIONALITY = "dimensionality";
    private static final String CHANGE_FETCH_TYPE = "changeFetchType";
    private static final String CHANGE_FETCH_SOURCE = "fetchsource";
    private static final String CHANGE_FETCH_CAL = "calculationfetch";
    private static final String CHECKFETCHITEMQUOTE = "checkFetchItemQuote";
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
    private static final String CACHE_KEY_CONDITION_ENTRY_ROWINDEX = "conditionentryindex";
    private static final String KEY_CHECK_ENTRY = "checkEntryFlag";
    private static final String KEY_CHECK_ENTRY_SIZE = "checkEntrySizeFlag";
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
        super.registerListener(args);
        //绑定按钮事件
        this.addClickListeners("startdate", "enddate", "filter", "srcfieldnum",
                CHANGE_FETCH_CAL, "comparevaluetype", "filterfieldname", "comparetype","comparevaluetext",
                "btnand", "btnor", "left", "right",KEY_PRORATIONSTARTNAME,KEY_PRORATIONENDNAME);
        // Both lookups use this class as their before-F7 listener, so this class's F7 handling
        // runs for fetch source and for fetch item.
        BasedataEdit objectType = this.getView().getControl("fetchsource");
        objectType.addBeforeF7SelectListener(this);
        objectType = this.getView().getControl("fetchitem");
        objectType.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterLoadData(EventObject args){
        super.afterLoadData(args);
        IDataModel dataModel = getModel();
        //数据项分录关联
        long id = (Long) this.getModel().getDataEntity().getLong("id");
        SWCDataServiceHelper fetchConfigItemHelper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        DynamicObject[] fetchConfigItems = fetchConfigItemHelper.query("id,fetchfieldentry,fetchconfig,fetchitem,enable",
                new QFilter[]{new QFilter("fetchconfig", "in", id)});
        // Maps each fetch field entry id to its linked config item, so each grid row needs only
        // one lookup.
        Map<Long, DynamicObject> calRuleItemEntryMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : fetchConfigItems) {
            long fetchfieldentry = dynamicObject.getLong("fetchfieldentry");
            //未关联分录的数据不放入映射表
            if (fetchfieldentry != 0L) {
                calRuleItemEntryMap.put(fetchfieldentry, dynamicObject);
            }
        }
        DynamicObjectCollection calRuleItemEntryColl = dataModel.getEntryEntity("fetchfieldentry");
        // A grid row gets its fetchitem back only when a linked config item exists for its id.
        // Other rows keep their loaded value.
        for (DynamicObject dynamicObject : calRuleItemEntryColl) {
            long entryId = dynamicObject.getLong("id");
            DynamicObject dynamicObj = calRuleItemEntryMap.get(entryId);
            if (null != dynamicObj) {
                dynamicObject.set("fetchitem", dynamicObj.getDynamicObject("fetchitem"));
            }
        }
        DynamicObjectCollection filterEntry = dataModel.getEntryEntity(RELATION_ENTITY);
        // One ParseException ends the loop. Date rows after the failing one keep their loaded
        // text, and the error is only logged, so loading continues.
        try {
            for (DynamicObject entryObj : filterEntry) {
                String fieldType = entryObj.getString(KEY_FIELDTYPE);
                // Only Date conditions are converted. The stored compare value is expected as
                // yyyy-MM-dd and is shown in the format produced by formateDate.
                if (SWCStringUtils.equals("Date", fieldType)) {
                    String comparevalue = entryObj.getString(KEY_COMPAREVALUE);
                    entryObj.set(KEY_COMPAREVALUETEXT, SWCInteDateTimeUtil
                            .formateDate(SWCDateTimeUtils.parseDate(comparevalue, "yyyy-MM-dd")));
                }
            }
        } catch (ParseException exception) {
            logger.error("date parse error", exception);
        }
        // Restoring fetchitem and the date text only fills the display. Clearing the changed flag
        // stops these from counting as unsaved user edits.
        this.getModel().setDataChanged(false);
        // The entry cache is refreshed and the grid is redrawn so the restored fetchitem values
        // become visible.
        dataModel.updateEntryCache(calRuleItemEntryColl);
        this.getView().updateView("fetchfieldentry");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        this.showInitPage();
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case DELETE_RELATION_FIELD_ENTRY:
                PageCache pageCahce = this.getPageCache();
                // After condition rows are deleted, the cached row index from a field-name click
                // may point at a removed or shifted row, so it is dropped.
                pageCahce.remove(CACHE_KEY_CONDITION_ENTRY_ROWINDEX);
                break;
            default:
                break;
        }

    }


    @Override
    public void afterBindData(EventObject args) {
        // The changed flag is cleared last so that none of the setup steps before it leave the
        // form marked as modified.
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
     * Turns the sort and sum-type fields on or off to match the sum-fetch switch. Sum type is made
     * mandatory only in the switched-on branch.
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

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Preset records are set to view status before binding, so the page opens read-only.
        boolean isSysPreSet = (boolean) this.getModel().getDataEntity().getBoolean("issyspreset");
        FormShowParameter form = this.getView().getFormShowParameter();
        //系统预设详情页面不可编辑
        if (isSysPreSet) {
            form.setStatus(OperationStatus.VIEW);
        }
        this.setConditionEntryData();
        this.initTips();
        this.initConditionLogicBtnName();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();

        FormOperate formOperate = (FormOperate) args.getSource();
        switch (opKey) {
            case ADD_FETCH_FIELD_ENTRY:
                this.openFieldTreeAddForm("fetchfieldentry");
                break;
            case DELETE_FETCH_FIELD_ENTRY:
                this.validateDeleteEntry("fetchfieldentry", opKey);
                // Cancel is forced to false, so the row delete always goes ahead after
                // validateDeleteEntry, whatever an earlier handler set.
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
            case "save": {
                // 校验取数项配置
                List<DynamicObject> allConditionList = new ArrayList<>(10);
                // The fetch item check runs only while the save option lacks the "save" variable.
                // When the variable is present, the check is skipped.
                if (!operate.getOption().tryGetVariableValue("save", new RefObject())) {
                    boolean checkFlag = this.checkFetchItemConfig(opKey);
                    if (checkFlag) {
                        args.setCancel(true);
                        break;
                    }
                }


                String conditionLogicType = this.getModel().getDataEntity().getString("conditionlogictype");
                if (SWCStringUtils.equals(ConditionLogicTypeEnum.CUST.getCode(), conditionLogicType)) {
                    // A custom logic expression is normalised before the condition entries are
                    // grouped and checked.
                    this.formatConditionLogicCode();
                }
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
                        // For dimensionality "0", saving is blocked when there is neither a person
                        // parameter nor a person-dimension fetch item. When only the
                        // person-dimension kind is present, the user is asked to confirm.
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


                // This check is skipped once the option carries KEY_CHECK_ENTRY_SIZE, the key
                // given to its confirmation.
                if (!operate.getOption().tryGetVariableValue(KEY_CHECK_ENTRY_SIZE, new RefObject())) {
                    // Confirmation is needed only above five conditions. Exactly five saves
                    // without a prompt.
                    if (allConditionList.size() > 5) {
                        String msg = ResManager.loadKDString("包含取数项目或参数的动态关联信息过多可能影响取数性能（建议控制在5条以内），请确认是否继续？"
                                , "FetchConfigEdit_61", "swc-hsbs-formplugin", new Object[0]);
                        this.openChangeConfirm("", KEY_CHECK_ENTRY_SIZE, msg);
                        args.setCancel(true);
                    }
                }

                break;
            }
            case "disable": {
                //停用不再走校验
                if (!operate.getOption().tryGetVariableValue("disable", new RefObject())) {
                    // The check result becomes the cancel flag directly, so a false result also
                    // clears an earlier cancel.
                    boolean checkFlag = this.checkFetchItemConfigList();
                    args.setCancel(checkFlag);
                }
                break;
            }
            case "delete":
                // 排除动态关联信息界面的取数配置项明细数据的引用
                // 排除过滤条件数据的引用
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("hsbs_fetchconfigitem")
                        .append(',').append("hsbs_fetchfilterentry");
                // The reference check ignores these two entities. The joined value is
                // "hsbs_fetchconfigitem,hsbs_fetchfilterentry".
                formOperate.getOption().setVariableValue("ignorerefentityids", stringBuilder.toString());
                break;
            case "enable": {
                boolean dataChanged = this.getModel().getDataChanged();
                // Enable is refused while there are unsaved changes with a non-empty change
                // description.
                if (dataChanged && SWCStringUtils.isNotEmpty(this.getModel().getChangeDesc())) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先保存单据。", "FetchConfigEdit_45", "swc-hsbs-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                // This check still runs after the cancel above, and it never sets cancel back to
                // false.
                boolean checkFlag = this.checkFetchItemConfig(opKey);
                if (checkFlag) {
                    args.setCancel(true);
                }
                break;
            }
            default:
                break;
        }

    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // The key is lower-cased, so every key compared below must be written in lower case.
        String key = control.getKey().toLowerCase();
        EntryGrid entryGrid = this.getControl("relationentity");
        // The cases that read selectedRows[0] need at least one selected row in the relation grid.
        // Only the first selected row is used.
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        DynamicObjectCollection filterEntry = this.getModel().getEntryEntity(RELATION_ENTITY);
        // The caption stays empty for keys other than compare type, compare value type and compare
        // value text.
        String caption = "";
        if (SWCStringUtils.equals(key, KEY_COMPARETYPE)) {
            caption = ResManager.loadKDString("判断条件", "FetchConfigEdit_65", "swc-hsbs-formplugin", new Object[0]);
        } else if (SWCStringUtils.equals(key, KEY_COMPAREVALUETYPE)) {
            caption = ResManager.loadKDString("比较值类型", "FetchConfigEdit_66", "swc-hsbs-formplugin", new Object[0]);
        } else if (SWCStringUtils.equals(key, KEY_COMPAREVALUETEXT)) {
            caption = ResManager.loadKDString("比较值", "FetchConfigEdit_67", "swc-hsbs-formplugin", new Object[0]);
        }

        switch (key) {
            case KEY_FIELDNAME:
                PageCache pageCahce = this.getPageCache();
                // The row index is stored as a string under CACHE_KEY_CONDITION_ENTRY_ROWINDEX. It
                // is removed again after condition rows are deleted.
                pageCahce.put(CACHE_KEY_CONDITION_ENTRY_ROWINDEX, String.valueOf(selectedRows[0]));
                this.openFieldTreeAddForm(RELATION_ENTITY);
                break;
            case KEY_COMPARETYPE:
            case KEY_COMPAREVALUETYPE: {
                DynamicObject row = (DynamicObject) filterEntry.get(selectedRows[0]);
                boolean checkConditionField = this.checkConditionField(row, key);
                // When checkConditionField returns true, no popup is opened.
                if (checkConditionField) {
                    return;
                }
                String dimensionality = this.getModel().getDataEntity().getString(CHANGE_DIMENSIONALITY);
                this.openCompareTypeComboForm(caption, row, key, "", "", dimensionality);
                break;
            }
            case KEY_COMPAREVALUETEXT: {
                DynamicObject compareValueRow = (DynamicObject) filterEntry.get(selectedRows[0]);
                boolean checkConditionField = this.checkConditionField(compareValueRow, key);
                if (checkConditionField) {
                    return;
                }
                this.openCompareValueForm(caption, compareValueRow, key);
                break;
            }
            case "srcfieldnum":
                // For srcfieldnum, the selection comes from the fetch field grid instead of the
                // relation grid.
                entryGrid = (EntryGrid) this.getControl("fetchfieldentry");
                selectedRows = entryGrid.getEntryState().getSelectedRows();
                // The row number is put in a page cache built from the view's page id under
                // "opRowNum". This happens before the field list opens for that row.
                PageCache pageCache = new PageCache(this.getView().getPageId());
                pageCache.put("opRowNum", String.valueOf(selectedRows[0]));
                this.showFieldsList(selectedRows[0]);
                break;
            case "btnand":
            case "btnor":
            case "left":
            case "right":
                // The and, or and bracket buttons all add to the condition logic expression
                // through fillConditionLogic.
                this.fillConditionLogic(key);
                break;
            case KEY_PRORATIONSTARTNAME:
            case KEY_PRORATIONENDNAME:
                this.openProrationDateFieldTree(key);
                break;
            default:
                break;
        }

    }


}

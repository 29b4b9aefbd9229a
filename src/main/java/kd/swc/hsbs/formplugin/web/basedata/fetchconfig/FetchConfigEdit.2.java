package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;
import java.text.ParseException;
import java.util.Map;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.enums.ConditionValueTypeEnum;
import kd.swc.hsbp.common.enums.RuleOperatorEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.business.basedata.fetchconfig.FetchConfigHelper;

public class FetchConfigEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

	private static final Log logger = LogFactory.getLog(FetchConfigEdit.class);

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // Only the first change in the set is read. For entry fields, index is the changed row.
        ChangeData data = args.getChangeSet()[0];
        int index = data.getRowIndex();
        DynamicObjectCollection collection = this.getModel().getEntryEntity("fetchfieldentry");
        switch (fieldKey) {
            case "country":
                DynamicObject oldCountry = (DynamicObject) args.getChangeSet()[0].getOldValue();
                DynamicObject newValue = (DynamicObject) args.getChangeSet()[0].getNewValue();
                // The prompt appears only when a country was already set and really changes. A
                // first pick needs no confirmation.
                if (!ObjectUtils.isEmpty(oldCountry) && !ObjectUtils.nullSafeEquals(newValue, oldCountry)) {
                    // When checkEntityData holds for the new country, nothing is prompted or
                    // cleared.
                    if (checkEntityData(newValue)) {
                        return;
                    }
                    String msg = ResManager.loadKDString("更改国家/地区，取数字段和关联信息内部分内容将被清空，确认更改？", "FetchConfigEdit_1",
                            "swc-hsbs-formplugin", new Object[0]);
                    // The old country id is handed to the "changeCountry" callback so it can be
                    // restored on No.
                    openChangeConfirm(oldCountry.getString("id"), "changeCountry", msg);
                }
                break;
            // 更改地区类型
            case "areatype":
                String oldAreaType = (String) args.getChangeSet()[0].getOldValue();
                DynamicObject country = getModel().getDataEntity().getDynamicObject("country");
                // With no previous area type, or when checkEntityData holds for the current
                // country, the dependent data is reset without asking.
                if (oldAreaType == null || checkEntityData(country)) {
                    changeAreaTypeData();
                } else {
                    String msg = ResManager.loadKDString("更改国家/地区类型，取数字段和关联信息内部分内容将被清空，确认更改？", "FetchConfigEdit_0",
                            "swc-hsbs-formplugin", new Object[0]);
                    openChangeConfirm(oldAreaType, "changeAreaType", msg);
                }
                break;
            // 更改维度
            case "dimensionality":
                String msg = ResManager.loadKDString("更改取数维度，关联信息内容将被清空，确认更改？", "FetchConfigEdit_3",
                        "swc-hsbs-formplugin", new Object[0]);
                // Every dimension change prompts, even when there was no previous value.
                openChangeConfirm((String) args.getChangeSet()[0].getOldValue(), "dimensionality", msg);
                break;
            // 更改取数来源
            case "fetchsource":
                DynamicObject oldObjectType = (DynamicObject) args.getChangeSet()[0].getOldValue();
                // The first choice of fetch source has nothing to clear, so there is no prompt.
                if (null == oldObjectType) {
                    return;
                }
                String changeConfirmMsg = ResManager.loadKDString("更改取数来源，关联信息内容将被清空，确认更改？",
                        "FetchConfigEdit_5", "swc-hsbs-formplugin", new Object[0]);
                openChangeConfirm(oldObjectType.getString("id"), "fetchsource", changeConfirmMsg);
                break;
            // 计算取数
            case "calculationfetch":
                Object calValue = args.getChangeSet()[0].getOldValue();
                // An empty old value means the switch was turned on, which needs confirmation.
                // Turning it off resets the calculation data at once and keeps the field false.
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
                Object sumFetchValue = args.getChangeSet()[0].getOldValue();
                ComboEdit sumType = (ComboEdit) getControl("sumtype");
                // Turning summing on hides sorting, makes sumtype visible and mandatory, clears
                // each fetchitem and removes all sort rows. Turning it off does the reverse and
                // clears fetchitem and sumtype.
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
                Object newValue1 = data.getNewValue();
                if (SWCStringUtils.isEmpty(newValue1 + "")) {
                    this.getModel().setValue("comparevalue", null, index);
                }
                break;
            case "comparevaluetype":
                this.cleanEntryRowData(index, "comparevaluetext", "comparevalue");
                String compareValueType = (String) data.getNewValue();
                if (SWCStringUtils.isEmpty(compareValueType)) {
                    this.getModel().setValue("valuetype", null, index);
                }
                break;
            case "comparetype":
                String compareType = (String) data.getNewValue();
                // IS_NULL and IS_NOT_NULL take no comparison value, so the value columns are
                // locked and emptied for that row.
                if (SWCStringUtils.equals(RuleOperatorEnum.IS_NULL.getName(), compareType)
                        || SWCStringUtils.equals(RuleOperatorEnum.IS_NOT_NULL.getName(), compareType)) {
                    this.getView().setEnable(Boolean.FALSE, index,
                            new String[]{"comparevaluetype", "valuetype", "comparevaluetext", "comparevalue"});
                    this.cleanEntryRowData(index, "comparevaluetype", "valuetype", "comparevaluetext", "comparevalue");
                } else {
                    this.getView().setEnable(Boolean.TRUE, index,
                            new String[]{"comparevaluetype", "valuetype", "comparevaluetext", "comparevalue"});
                }
                // Clearing the operator also clears the stored condition code.
                if (SWCStringUtils.isEmpty(compareType)) {
                    this.getModel().setValue("condition", null, index);
                }
                this.updateField(index, "condition", "comparevaluetype", "valuetype", "comparevaluetext", "comparevalue");
                break;
            case "fetchitem":
                setFetchItemDataStatus(args, "fetchitem");
                break;
            case "srctype":
            case "srcentity":
            case "srcenum":
                this.initSrcInfo(collection, index);
                this.setSrcEditAuth(collection, index);
                break;
            case "filterfieldname":
                // A new filter field makes every condition setting on that row invalid, so all of
                // them are emptied.
                this.cleanEntryRowData(index, "filterfield", "filterdatatype", "comparetype", "condition", "comparevaluetype", "valuetype", "comparevaluetext", "comparevalue");
                break;
            case "conditionlogictype":
                this.setConditionLogicTextVisible();
                this.setConditionLogic();
                break;
            case "conditionlogictext":
                String conditionLogicText = this.getModel().getDataEntity().getString("conditionlogictext");
                // The code form of the logic text is rebuilt after each edit so that both stay in
                // step.
                String conditionLogicCode = this.assembleConditionLogicCode(conditionLogicText);
                this.getModel().setValue("conditionlogiccode", conditionLogicCode);
                break;
            case "proration":
                this.cleanProrationFieldValue();
                this.initProrationSwitch();
                break;
            case "prorationstartdatename":
            case "prorationenddatename":
                Object fieldValue = data.getNewValue();
                if (SWCStringUtils.isEmpty(fieldValue + "")) {
                    // Clearing a proration date's display name also clears the field it stands
                    // for.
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
     * Each confirm prompt carries the field's old value as its custom value. On No, the old value
     * is written back between beginInit and endInit so the reset raises no propertyChanged and no
     * second prompt. updateView then shows the restored value on the page.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String oldValue = messageBoxClosedEvent.getCustomVaule();
        switch (callBackId) {
            case "changeCountry":
                if (MessageBoxResult.Yes.equals(result)) {
                    clearFetchField();
                } else {
                    getModel().beginInit();
                    // The country is restored from the id saved when the prompt was opened.
                    getModel().setValue("country", oldValue);
                    getModel().endInit();
                    getView().updateView("country");
                }
                break;
            case "changeAreaType":
                if (MessageBoxResult.Yes.equals(result)) {
                    changeAreaTypeData();
                } else {
                    getModel().beginInit();
                    getModel().setValue("areatype", oldValue);
                    getModel().endInit();
                    getView().updateView("areatype");
                }
                break;
            case "dimensionality":
                if (MessageBoxResult.Yes.equals(result)) {
                    // On Yes, the page is reset and the filter rows tied to the old dimension are
                    // removed.
                    this.showInitPage();
                    this.clearFilterEntryByDimensionality();
                } else {
                    getModel().beginInit();
                    getModel().setValue("dimensionality", oldValue);
                    getModel().endInit();
                    getView().updateView("dimensionality");
                }
                break;
            case "fetchsource":
                if (MessageBoxResult.Yes.equals(result)) {
                    // A new fetch source clears the field, relation and sort entries and the
                    // proration fields, since all of them depend on the source.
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
            case "calculationfetch":
                if (MessageBoxResult.Yes.equals(result)) {
                    this.getView().setVisible(Boolean.TRUE, "flexpanelap2");
                } else {
                    getModel().beginInit();
                    // Declining leaves calculation fetch off.
                    getModel().setValue("calculationfetch", false);
                    getModel().endInit();
                    getView().updateView("calculationfetch");
                }
                break;
            case "deletefetchfieldentry":
                if (MessageBoxResult.Yes.equals(result)) {
                    deleteEntry("fetchfieldentry");
                    // Field permissions are recomputed after rows are removed.
                    setFetchFieldAuth();
                }
                break;
            case "deleterelationentry":
                if (MessageBoxResult.Yes.equals(result)) {
                    deleteEntry("relationentity");
                }
                break;
            case "deletedatasortentry":
                if (MessageBoxResult.Yes.equals(result)) {
                    deleteEntry("fetchsortentry");
                }
                break;
            // Both prompts lead to the same retry: save runs again with the save reference check
            // turned off.
            case "fetch_too_many_notify":
            case "checkFetchItemQuote":
                if (MessageBoxResult.Yes.equals(result)) {
                    // flag为false，代表取消引用校验
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("save", "false");
                    getView().invokeOperation("save", operateOption);
                }
                break;
            case "checkFetchItemQuoteDisable":
                if (MessageBoxResult.Yes.equals(result)) {
                    // flag为false，代表取消引用校验
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("disable", "false");
                    getView().invokeOperation("disable", operateOption);
                }
                break;
            case "checkEntryFlag":
                if (MessageBoxResult.Yes.equals(result)) {
                    // flags代表取消冲突校验
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("save", "false");
                    operateOption.setVariableValue("checkEntryFlag", "false");
                    getView().invokeOperation("save", operateOption);
                }
                break;
            case "checkEntrySizeFlag":
            	if (MessageBoxResult.Yes.equals(result)) {
            		// flags代表取消分录冲突校验
            		OperateOption operateOption = OperateOption.create();
            		operateOption.setVariableValue("save", "false");
            		operateOption.setVariableValue("checkEntryFlag", "false");
            		// callBackId is "checkEntrySizeFlag" here, so this turns off the size check as
            		// well as the save and entry-conflict checks before saving again.
            		operateOption.setVariableValue(callBackId, "false");
            		getView().invokeOperation("save", operateOption);
            	}
            	break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // When the dialog closes with no data, the cached condition row index is dropped. This
        // keeps a later relationentity return from landing on that stale row.
        if (ObjectUtils.isEmpty(returnData)) {
            getPageCache().remove("conditionentryindex");
            return;
        }

        EntryGrid entryGrid = (EntryGrid) this.getControl("relationentity");
        // The first selected row of relationentity is the target row for the value cases below,
        // and row 0 is used when nothing is selected.
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        int index = 0;
        if (selectedRows.length > 0) {
            index = selectedRows[0];
        }
        DynamicObjectCollection conditionEntry = this.getModel().getEntryEntity("relationentity");
        String f7Source = this.getPageCache().get("f7source");
        // The f7source cache entry holds the action id of the list F7 opened for a compare value.
        // The selected primary keys are joined with ';', so keys 101 and 205 give "101;205" in
        // both comparevaluetext and comparevalue. The switch below still runs for the same
        // actionId.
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
            case "fetchfieldentry":
                // Field selections are added as new rows in the target entry. Permissions depend
                // on the fetch fields, so they are refreshed here.
                this.setQueryFields((String) returnData, "fetchfieldentry", true);
                this.setFetchFieldAuth();
                break;
            case "fetchitem":
                ListSelectedRowCollection selected = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                // The chosen fetch item goes to the current fetchfieldentry row inside
                // beginInit/endInit, so the fetchitem branch of propertyChanged is not triggered.
                // Only the first selected row is used.
                int entryIndex = getModel().getEntryCurrentRowIndex("fetchfieldentry");
                long fetchItem = (long) ObjectConverter.convert(selected.get(0).getPrimaryKeyValue(), Long.class, true);
                getModel().beginInit();
                getModel().setValue("fetchitem", fetchItem, entryIndex);
                getModel().endInit();
                getView().updateView("fetchitem", entryIndex);
                break;
            case "relationentity":
                // A cached row index means an existing condition row is being edited in place.
                // Without it, the returned fields are added as new condition rows.
                String rowIndex = this.getPageCache().get("conditionentryindex");
                if (SWCStringUtils.isEmpty(rowIndex)) {
                    this.setQueryFields((String) returnData, "relationentity", false);
                } else {
                    int dataIndex = Integer.parseInt(rowIndex);
                    this.setConditionEntryField(dataIndex, (String) returnData, false);
                }
                // The condition logic is rebuilt after condition rows change.
                this.setConditionLogic();
                this.getPageCache().remove("conditionentryindex");
                break;
            case "fetchsortentry":
                this.setQueryFields((String) returnData, "fetchsortentry", true);
                break;
            case "person":
            case "task":
            case "enum":
            case "comparevaluetext":
                Map<String, String> map = ((Map<String, String>) returnData);
                if (map != null && map.size() > 0) {
                    String name = map.get("name");
                    String comparevalue = map.get("value");
                    String comparevalueStr = "";
                    String dataType = map.get("dataType");
                    // When there is no display name and the data type is Date, the value is parsed
                    // as yyyy-MM-dd and reformatted for display. If parsing fails, the error is
                    // logged and the text becomes an empty string, while comparevalue still keeps
                    // the raw value.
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
                Map<String, String> data = (Map<String, String>) returnData;
                String value = data.get("value");
                // An empty operator clears the operator, its condition and the value type. The
                // break skips checkEntryCompareValueType.
                if (SWCStringUtils.equals(actionId, "comparetype")) {
                    if (SWCStringUtils.isEmpty(value)) {
                        this.getModel().setValue("comparetype", null, index);
                        this.getModel().setValue("condition", null, index);
                        this.getModel().setValue("comparevaluetype", null, index);
                        this.getModel().setValue("valuetype", null, index);
                        break;
                    } else {
                        // An unrecognised operator or value-type code leaves the row unchanged.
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
                // After the operator or value type changes, the row's compare value type is
                // rechecked.
                this.checkEntryCompareValueType(index, conditionEntry);
                break;
            case "hsbs_fetchitem":
            case "hsbs_supportitem":
                ListSelectedRowCollection fetchItemFilter = (ListSelectedRowCollection) returnData;
                if (CollectionUtils.isEmpty(fetchItemFilter)) {
                    return;
                }
                // Only the first selected item is used. The row shows its name, while comparevalue
                // stores the unique code looked up by entity (the action id) and item id.
                Long itemId = (Long) fetchItemFilter.get(0).getPrimaryKeyValue();
                this.getModel().setValue("comparevaluetext", fetchItemFilter.get(0).getName(), index);
                this.getModel().setValue("comparevalue", FetchConfigHelper.getItemUniqueCodeByEntityAndId(actionId, itemId), index);
                this.getView().updateView("comparevaluetext", index);
                this.getView().updateView("comparevalue", index);
                break;
            case "hsbs_itemsrcfield":
                Map fieldMap = ((Map) ObjectConverter.convert(returnData, Map.class, true));
                if (ObjectUtils.isEmpty(fieldMap)) {
                    return;
                }
                String clickStatus = (String) fieldMap.get("clickStatus");
                if (SWCStringUtils.equals(clickStatus, "ok")) {
                    DynamicObject obj = (DynamicObject) fieldMap.get("fieldInfo");
                    PageCache pageCache = new PageCache(this.getView().getPageId());
                    // The target row number comes from the opRowNum page cache entry.
                    int rowNum = Integer.parseInt(pageCache.get("opRowNum"));
                    // The row shows "name(number)", so name Base with number B01 gives
                    // "Base(B01)". srcfield keeps the number alone.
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
}

package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.enums.ConditionFieldTypeEnum;
import kd.swc.hsbp.common.enums.ConditionLogicTypeEnum;
import kd.swc.hsbp.common.enums.ConditionValueTypeEnum;
import kd.swc.hsbp.common.enums.RuleOperatorEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.business.basedata.fetchconfig.FetchConfigHelper;

public class FetchConfigEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(FetchConfigEdit.class);

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        // Only fetch item and fetch source get an F7 filter; other fields open unfiltered.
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
        DynamicObjectCollection fieldEntity = this.getModel().getEntryEntity("fetchfieldentry");
        for (int i = 0; i < fieldEntity.size(); i++) {
            DynamicObject entryObj = fieldEntity.get(i);
            String dataType = entryObj.getString("datatype");
            // Date and text fields get sum type "2"; every other data type gets "1".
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
        DynamicObjectCollection fieldEntity = this.getModel().getEntryEntity("fetchfieldentry");
        // Rows are cleared in init mode. The grid is then refreshed explicitly, because these
        // value changes are not pushed to the client by themselves.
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
        Map<String, Map<String, String>> propertyMap = assemblePropertyMap();
        Map<String, String> propertyCodeMap = propertyMap.get("codeMap");
        Map<String, String> propertyNameMap = propertyMap.get("nameMap");
        // Braces are blanked to spaces and trimmed, then everything after the first dot is kept.
        // For example "{src.startdate}" gives "startdate". With no dot, indexOf is -1, so the
        // whole text is kept.
        String fullField = fields.replace('{', ' ').replace('}', ' ').trim();
        String field = fullField.substring(fullField.indexOf('.') + 1);
        String fieldType = propertyCodeMap.get(field);
        // A reference-type field other than "id" itself is looked up by its ".id" path for the
        // display name. The stored field code keeps the bare name. For example, reference field
        // "org" is named through "org.id" but stored as "org".
        if (SWCStringUtils.isNotEmpty(fieldType) && !SWCStringUtils.equals("id", field)
                && SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ID.getCode(), fieldType)) {
            fullField += ".id";
        }
        String fieldName = propertyNameMap.get(fullField.substring(fullField.indexOf('.') + 1));
        // Only "prorationstartdatename" goes to the start field; any other action id writes the
        // end field.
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
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean prorationSwitch = dataEntity.getBoolean("proration");
        // Must-input follows visibility, so hidden proration fields never block saving.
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
        String fetchSource = dataEntity.getString("fetchsource");
        // Without a fetch source there is no property map to resolve field names from.
        if (SWCStringUtils.isEmpty(fetchSource)){
            return;
        }
        Map<String, Map<String, String>> propertyMap = assemblePropertyMap();
        Map<String, String> propertyNameMap = propertyMap.get("nameMap");
        String startField = dataEntity.getString("prorationstartfield");
        String endField = dataEntity.getString("prorationendfield");
        // Display names are rebuilt from the stored field codes; a code absent from the map yields
        // a null name.
        this.getModel().setValue("prorationstartdatename", propertyNameMap.get(startField));
        this.getModel().setValue("prorationenddatename", propertyNameMap.get(endField));
    }

    /**
     * 初始化中台提示语
     */
    private void initTips(){
        Map<Long, String> promptMap = (Map<Long, String>) SWCMServiceUtils.invokeHRMPService("hrcs",
                "IHRCSService", "queryPromptIdAndContent",
                new Object[]{this.getModel().getDataEntityType().getName(), "hintap",
                        this.getModel().getDataEntity()});
        logger.info("中台提示语返回内容：{}", JSONObject.toJSON(promptMap));
        // The panel is shown only when at least one prompt has non-empty content. If the hint
        // control is absent, the panel stays hidden.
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
        // Both the stored field codes and their display names are cleared, so the two never
        // disagree.
        this.getModel().setValue("prorationstartfield", null);
        this.getModel().setValue("prorationendfield", null);
        this.getModel().setValue("prorationstartdatename", null);
        this.getModel().setValue("prorationenddatename", null);
    }

    /**
     * 初始化条件之间的逻辑按钮名称
     */
    private void initConditionLogicBtnName(){
        Map<String, Object> andArgMap = new HashMap<>(1);
        Map<String, Object> andNameMap = new HashMap<>(1);
        Map<String, Object> orArgMap = new HashMap<>(1);
        Map<String, Object> orNameMap = new HashMap<>(1);
        // Captions are keyed by the current language name, so the buttons follow the user's
        // language.
        String langKey = RequestContext.get().getLang().name();
        andNameMap.put(langKey, ConditionLogicTypeEnum.AND.getName().getLocaleString().getLocaleValue());
        andArgMap.put("text", andNameMap);
        this.getView().updateControlMetadata("btnand", andArgMap);

        orNameMap.put(langKey, ConditionLogicTypeEnum.OR.getName().getLocaleString().getLocaleValue());
        orArgMap.put("text", orNameMap);
        this.getView().updateControlMetadata("btnor", orArgMap);
    }

    /**
     * 根据取数维度清空条件Entity已经录入的数据
     */
    private void clearFilterEntryByDimensionality(){
        String dimensionality = this.getModel().getDataEntity().getString("dimensionality");
        DynamicObjectCollection conditionEntry = this.getModel().getEntryEntity("relationentity");
        if (SWCListUtils.isEmpty(conditionEntry)){
            return;
        }
        List<String> fetchItemCodeList = new ArrayList<>(10);
        // First pass only collects fetch-item codes, so their dimensionality is read in one batch
        // query instead of once per row.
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
                // Under dimensionality "1", a fetch-item value is cleared unless its own config
                // has the same dimensionality. A code not found in the query maps to null and is
                // cleared as well.
                if (SWCStringUtils.equals("1", dimensionality) && !SWCStringUtils.equals(dimensionality,itemDimen)){
                    clearFilterEntryField(i, "comparevaluetext", "comparevalue");
                }
            }
            // && binds tighter than ||, so a row is cleared if it has a person value under
            // dimensionality "1" or a task value under "0". Its value type is reset along with the
            // value.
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
        Map<String, String> fetchItemMap = new HashMap<>(16);
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        DynamicObject[] dynamicObjects = fetchConfigHelper.selectFetchItemListByCode(fetchItemCodeList);
        if (dynamicObjects.length == 0){
            return fetchItemMap;
        }
        for (DynamicObject dyObj : dynamicObjects){
            String uniquecode = dyObj.getString("fetchitem.uniquecode");
            String dimensionality = dyObj.getString("fetchconfig.dimensionality");
            // Keyed by unique code; if several rows share a code, the last one read wins.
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
        DynamicObject entryObj = conditionEntry.get(index);
        String valueType = entryObj.getString("valuetype");
        String fieldType = entryObj.getString("filterdatatype");
        String compareTypeValue = entryObj.getString("condition");
        String compareValue = entryObj.getString("comparevalue");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String dimensionality = dataEntity.getString("dimensionality");
        String calingFetch = dataEntity.getString("calculationfetch");
        // The value type must be allowed both by the operator and by the field's data type.
        // Otherwise the value type and the value are reset.
        boolean checkFlag = checkHasSameCompareValueType(compareTypeValue, valueType, fieldType, dimensionality, calingFetch);
        if (!checkFlag){
            cleanEntryRowData(index, "comparevaluetype", "valuetype", "comparevaluetext", "comparevalue");
        }
        // Equal and not-equal take a single value, so a ';'-separated multi-value entry is
        // cleared.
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
        List<ConditionValueTypeEnum> valueTypeList1 = ConditionFieldTypeEnum.getValueTypeByCondition(compareType, calingFetch, dimensionality);
        List<ConditionValueTypeEnum> valueTypeList2 = ConditionFieldTypeEnum.getValueTypeByFieldType(fieldType, calingFetch, dimensionality);
        // If either side allows nothing, no value type can be valid.
        if (SWCListUtils.isEmpty(valueTypeList1) || SWCListUtils.isEmpty(valueTypeList2)){
            return false;
        }
        // Order follows the operator's list; only membership matters for the result.
        List<ConditionValueTypeEnum> tempList = valueTypeList1.stream().filter(
                single1 -> valueTypeList2.contains(single1)).collect(Collectors.toList());
        if (SWCListUtils.isEmpty(tempList)){
            return false;
        }
        for (ConditionValueTypeEnum single : tempList){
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
        String field = row.getString("filterfieldname");
        String compareType = row.getString("comparetype");
        String compareValueType = row.getString("comparevaluetype");
        // Returns true when a prerequisite is missing and a tip is shown. Prerequisites run in
        // order: field, then operator, then value type.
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
        Map<String, Map<String, String>> propertyMap = assemblePropertyMap();
        Map<String, String> propertyClassMap = propertyMap.get("codeMap");
        String queryId = this.getModel().getDataEntity().getString("fetchsource.id");
        String fullFieldName = returnData.replace('{', ' ').replace('}', ' ').trim();
        String fieldName = fullFieldName.substring(fullFieldName.indexOf('.')+1);
        String fieldType = propertyClassMap.get(fieldName);
        // Same path rule as the proration fields, but "boid" also keeps its bare name even when
        // its type is an id reference.
        if (SWCStringUtils.isNotEmpty(fieldType) && !SWCStringUtils.equals("id", fieldName)
                && SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ID.getCode(), fieldType) && !SWCStringUtils.equals("boid", fieldName)){
            fullFieldName += ".id";
        }
        // A null row info means the selected path cannot be resolved, so the row is left
        // unchanged.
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
        // Turns the localized connector words typed by the user back into the stored keywords;
        // initConditionLogicData does the reverse. The words are used as regular expressions by
        // replaceAll.
        String conditionLogicCode = conditionLogicText.replaceAll(ResManager.loadKDString("并且", "FetchConfigEdit_39",
                "swc-hsbs-formplugin", new Object[0]), ConditionLogicTypeEnum.AND.getWord())
                .replaceAll(ResManager.loadKDString("或者", "FetchConfigEdit_40",
                "swc-hsbs-formplugin", new Object[0]), ConditionLogicTypeEnum.OR.getWord());
        return conditionLogicCode;
    }

    /**
     * 更新指定行的指定字段
     * @param index
     * @param fields
     */
    private void updateField(int index, String... fields){
        // The refresh runs in init mode; only the listed fields of this row are redrawn.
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
        String name = "";
        switch (key) {
            case "btnand":
                name = ResManager.loadKDString("并且", "FetchConfigEdit_39",
                        "swc-hsbs-formplugin", new Object[0]);
                break;
            case "btnor":
                name = ResManager.loadKDString("或者", "FetchConfigEdit_40",
                        "swc-hsbs-formplugin", new Object[0]);
                break;
            case "left":
                name = "(";
                break;
            case "right":
                name = ")";
                break;
            // An unknown key inserts an empty string at the cursor.
            default:
                break;
        }
        FormulaEditHelper.insertExpression(this.getView(),key,"conditionlogictext",name);
    }

    /**
     * 根据分录序号更新条件逻辑表达式
     */
    private void setConditionLogic(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String conditionLogicType = dataEntity.getString("conditionlogictype");
        DynamicObjectCollection  relationCollection = this.getModel().getEntryEntity("relationentity");
        StringBuilder conditionLogicSb = new StringBuilder();
        StringBuilder conditionLogicTextSb = new StringBuilder();
        if (!SWCListUtils.isEmpty(relationCollection)){
            for (int index = 0; index < relationCollection.size(); index++){
                DynamicObject dynamicObject = relationCollection.get(index);
                String conditionNumber = dynamicObject.getString("conditionnumber");
                // The first row has no leading connector. Rows 1, 2, 3 give "1 W 2 W 3 " with a
                // trailing space, where W is the chosen connector.
                if (index == 0){
                    conditionLogicSb.append(conditionNumber).append(' ');
                    conditionLogicTextSb.append(conditionNumber).append(' ');
                } else {
                    conditionLogicSb.append(ConditionLogicTypeEnum.getByCode(conditionLogicType).getWord()).append(' ').append(conditionNumber).append(' ');
                    conditionLogicTextSb.append(ConditionLogicTypeEnum.getByCode(conditionLogicType).getDesc()).append(' ').append(conditionNumber).append(' ');
                }
            }
        }
        // A custom logic type keeps the user-edited expression; only the preset types are rebuilt
        // from the row numbers.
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
        String dimensionality = (String)this.getModel().getValue("dimensionality");
        // Dimensionality "0" shows the calculation-fetch switch; "1" is the task dimension.
        boolean calPerson = StringUtils.equals(dimensionality, "0");
        boolean taskDimensionality = StringUtils.equals(dimensionality, "1");
        this.getView().setVisible(calPerson, new String[]{"calculationfetch"});
        String enable = this.getModel().getDataEntity().getString("enable");
        boolean proration = this.getModel().getDataEntity().getBoolean("proration");
        // Status "1" or "0" locks number, area type and country; any other status leaves them
        // editable.
        boolean enableStatus = SWCStringUtils.equals(enable, "1") || SWCStringUtils.equals(enable, "0");
        this.getView().setEnable(!enableStatus, new String[]{"number", "areatype","country"});
        if (taskDimensionality){
            // The task dimension forces calculation fetch and proration off and hides the
            // proration fields.
            this.getModel().setValue("calculationfetch", 0);
            this.getModel().setValue("proration", 0);
            this.getView().setVisible(Boolean.FALSE, "proration", "prorationstartdatename", "prorationenddatename");
        } else {
            this.getView().setVisible(Boolean.TRUE, "proration");
            // Proration fields are only made visible here; hiding them when the switch is off is
            // left to initProrationSwitch.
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
        setConditionLogicTextVisible();
        String conditionLogicCode = this.getModel().getDataEntity().getString("conditionlogiccode");
        if (SWCStringUtils.isNotEmpty(conditionLogicCode)){
            // Stored keywords are shown in the current language's description. The visibility is
            // set first, so the field state matches the logic type before the text is filled.
            String conditionLogicText = conditionLogicCode.
                    replaceAll(ConditionLogicTypeEnum.AND.getWord(), ConditionLogicTypeEnum.AND.getDesc()).
                    replaceAll(ConditionLogicTypeEnum.OR.getWord(), ConditionLogicTypeEnum.OR.getDesc());
            this.getModel().setValue("conditionlogictext", conditionLogicText);
        }
    }

}

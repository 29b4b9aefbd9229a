/*
 * Backs a small value-picker dialog that either chooses a result-fetch strategy or edits one part
 * of a condition row: its operator, its compare-value type, or its compare value.
 * afterCreateNewData reads the caller's custom parameters, shows one input control, fills its
 * combo items and preloads the current value. The condition item builders also fill a code-to-name
 * map, which they put in the page cache when they finish. On OK, click reads the shown control
 * back through getValue, joins multiple codes with ';', looks up display names in the cached map
 * and closes the view. beforeClosed then hands that return data to the parent.
 */
package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.ConditionFieldTypeEnum;
import kd.swc.hsbp.common.enums.ConditionValueTypeEnum;
import kd.swc.hsbp.common.enums.PersonParamsEnum;
import kd.swc.hsbp.common.enums.ResultFetchStrategyEnum;
import kd.swc.hsbp.common.enums.RuleOperatorEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * The two modes are chosen by the "from" custom parameter, which afterCreateNewData and click each
 * read again, so both see the same mode for one opening of the form.
 */
public class ComboValueInputEdit extends AbstractFormPlugin {
    //确定按钮
    private static final String BTN_OK = "btnok";
    //枚举值map
    private Map<String, String> comboItemMap = new HashMap<>(0);
    //放入缓存的key值
    private static final String CACHE_KEY_COMBOITEMMAP = "cache_key_comboitemmap";

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String from = (String) formShowParameter.getCustomParam("from");
        // Result-fetch mode: only the single-select combo is shown and its items are the
        // strategies for the given data type; no name map is cached because click returns the code
        // as the name.
        if (SWCStringUtils.equals(from, "resultFetchConfig")) {
            getView().setVisible(Boolean.FALSE, "textfield", "datefield", "bigintfield", "mulcombofield");
            getView().setVisible(Boolean.TRUE, "combofield");
            String dataType = (String) formShowParameter.getCustomParam("dataType");
            String handlestrategy = (String) formShowParameter.getCustomParam("value");
            ComboEdit comboEdit = this.getControl("combofield");
            List<ComboItem> comboData = getDataStrategyComboData(dataType);
            comboEdit.setComboItems(comboData);
            String value = "";
            if (SWCStringUtils.isNotEmpty(handlestrategy)) {
                value = handlestrategy;
            } else {
                // With no stored strategy a default is chosen by data type: a numeric data type
                // starts at "0", any other data type at "1".
                value = SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_NUM.getCode(), dataType) ? "0" : "1";
            }
            this.getModel().setValue("combofield", value);
            this.getView().updateView("combofield");
            return;
        }
        // 字段类型
        String fieldType = (String) formShowParameter.getCustomParam("fieldType");
        // 区分操作符/比较值 比较值分类
        String field = (String) formShowParameter.getCustomParam("field");
        // 操作符
        String compareType = (String) formShowParameter.getCustomParam("compareType");
        //取数项标识
        String fetchSource = (String) formShowParameter.getCustomParam("fetchSource");
        //字段字符串
        String fieldCode = (String) formShowParameter.getCustomParam("fieldCode");
        //是否计算取数：计算型取数 -计算
        String calingFetch = (String) formShowParameter.getCustomParam("calingFetch");
        //是否维表取数：维表取数 -取维表中值
        String dimensionality = (String) formShowParameter.getCustomParam("dimensionality");
        //比较值
        String compareValue = (String) formShowParameter.getCustomParam("compareValue");
        //比较值类型
        String compareValueType = (String) formShowParameter.getCustomParam("compareValueType");
        ComboEdit comboEdit = this.getControl("combofield");
        MulComboEdit mulComboEdit = this.getControl("mulcombofield");
        List<ComboItem> comboData = new ArrayList<>(10);
        // Visibility is settled first; for number, date and text field types this also preloads
        // the compare value into the matching input, so the combo filled below stays hidden in
        // those cases.
        showFieldByFieldType(field, fieldType, compareValue, compareType);
        String value = "";
        // Each branch picks the item list and the value to preselect. If field matches no branch,
        // for example comparevaluetext with a non-enum field type, comboData stays empty and no
        // map is cached.
        if (SWCStringUtils.equals(field, "comparetype")) {
            comboData = this.getCompareTypeComboData(fieldType);
            value = compareType;
        } else if (SWCStringUtils.equals(field, "comparevaluetype")) {
            comboData = this.getCompareValueTypeComboData(fieldType, compareType, calingFetch, dimensionality);
            value = compareValueType;
        } else if (SWCStringUtils.equals(field, "person")) {
            comboData = getPersonTaskParamsComboData(ConditionValueTypeEnum.TYPE_PERSON.getCode());
            value = compareValue;
        } else if (SWCStringUtils.equals(field, "task")) {
            comboData = getPersonTaskParamsComboData(ConditionValueTypeEnum.TYPE_TASK.getCode());
            value = compareValue;
        } else if (SWCStringUtils.equals(field, "comparevaluetext")
                && SWCStringUtils.equals(fieldType, ConditionFieldTypeEnum.TYPE_ENUM.getCode())) {
            comboData = getEnumComboData(fetchSource, fieldCode);
            value = compareValue;
        }
        // Multi-select applies only to the compare value under the in and not_in operators;
        // operator and value-type pickers always land in the single combo branch.
        List<String> multiCompareTypeList = Arrays.asList("in", "not_in");
        if (multiCompareTypeList.contains(compareType) && SWCStringUtils.equals(field, "comparevaluetext")) {
            mulComboEdit.setComboItems(comboData);
            // Stored values separate codes with ';' while the multi-select combo uses ','. For
            // example, "a;b" becomes "a,b". A null compareValue is shown as an empty selection.
            value = compareValue == null ? "" : compareValue.replaceAll(";", ",");
            this.getModel().setValue("mulcombofield", value);
            this.getView().updateView("mulcombofield");
        } else {
            comboEdit.setComboItems(comboData);
            this.getModel().setValue("combofield", value);
            this.getView().updateView("combofield");
        }

    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Only the OK button gets a click listener here, so OK is the only path in this class that
        // sets return data.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        Map<String, String> returnData = new HashMap<>(16);
        // The guard keeps any other clicked control from producing return data.
        if (!BTN_OK.equals(clkKey)) {
            return;
        }

        //多选类
        List<String> multiCompareTypeList = Arrays.asList("in", "not_in");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String from = (String) formShowParameter.getCustomParam("from");
        // Result-fetch mode returns the chosen strategy code as both value and name, with no
        // clickStatus or dataType entries.
        if (SWCStringUtils.equals(from, "resultFetchConfig")) {
            String strategy = (String) this.getModel().getValue("combofield");
            returnData.put("value", strategy);
            returnData.put("name", strategy);
            this.getView().setReturnData(returnData);
            this.getView().close();
            return;
        }
        // 字段类型
        String fieldType = (String) formShowParameter
                .getCustomParam("fieldType");
        // 区分操作符/比较值
        String field = (String) formShowParameter.getCustomParam("field");
        // 操作符
        String compareType = (String) formShowParameter
                .getCustomParam("compareType");

        // The map built while the form opened is read back from the page cache here rather than
        // from the comboItemMap field.
        Map<String, String> dataMap = this.getCacheComboItemMap();
        // 值
        String value = this.getValue(field, fieldType, compareType, multiCompareTypeList);
        // Codes go back to the caller separated by ';', the reverse of the conversion made when
        // the form opened; "a,b" becomes "a;b".
        value = value.replaceAll(",", ";");
        returnData.put("clickStatus", "ok");
        returnData.put("value", value);
        returnData.put("dataType", fieldType);
        // A display name is looked up only when a map was cached and a value exists; otherwise the
        // name is empty. For in/not_in each code is looked up in turn, so with a map of 1 to A and
        // 2 to B the value "1;2" gives "A;B".
        if (dataMap != null && !SWCStringUtils.isEmpty(value)) {
            String displayName;
            if (multiCompareTypeList.contains(compareType)) {
                String[] split = value.split(";");
                StringBuilder sb = new StringBuilder();
                for (String single : split) {
                    if (sb.length() > 0) {
                        sb.append(';');
                    }
                    sb.append(dataMap.get(single));
                }
                displayName = sb.toString();
            } else {
                displayName = dataMap.get(value);
            }
            returnData.put("name", displayName);
        } else {
            returnData.put("name", "");
        }
        this.getView().setReturnData(returnData);
        this.getView().close();
    }

    //关闭页面事件,将值返回
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // Return data is set only by the OK path in click, so a dialog closed any other way passes
        // nothing to the parent.
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }

    }

    /**
     * 获取不同操作符下，枚举值数据源
     *
     * @param fetchSource
     * @param fieldCode
     * @return
     */
    private List<ComboItem> getEnumComboData(String fetchSource, String fieldCode) {
        // Starts a fresh map; the early returns below skip caching it.
        comboItemMap = new HashMap<>(16);
        List<ComboItem> list = new ArrayList<>(10);
        EntityType entityType = getDataEntityType(fetchSource, fieldCode);
        if (entityType == null) {
            return list;
        }
        //最后一级字段
        DynamicProperty property = entityType.getProperty(fieldCode.substring(fieldCode.lastIndexOf('.') + 1));
        // A boolean field is offered as two items, code "0" for the no label and "1" for the yes
        // label; a property that is neither boolean nor combo yields an empty list with an empty
        // cached map.
        if (property instanceof BooleanProp) {
            String no = ResManager.loadKDString("否", "ComboValueInputEdit_0", "swc-hsbs-formplugin");
            String yes = ResManager.loadKDString("是", "ComboValueInputEdit_1", "swc-hsbs-formplugin");
            list.add(new ComboItem(new LocaleString(no), "0"));
            list.add(new ComboItem(new LocaleString(yes), "1"));
            comboItemMap.put("0", no);
            comboItemMap.put("1", yes);
        } else if (property instanceof ComboProp) {
            ComboProp fieldValueCombo = (ComboProp) property;
            List<ValueMapItem> comboItems = fieldValueCombo.getComboItems();
            // An empty item list returns before the cache write, so the page cache keeps any map
            // stored earlier.
            if (SWCListUtils.isEmpty(comboItems)) {
                return list;
            }
            for (ValueMapItem item : comboItems) {
                String value = item.getValue();
                LocaleString name = item.getName();
                list.add(new ComboItem(name, value));
                // Only the current-locale text of the name is stored, and that is what click later
                // shows.
                comboItemMap.put(value, name.getLocaleValue());
            }
        }
        this.cacheComboItemMap();
        return list;
    }

    /**
     * Walks a dotted field path from fetchSource to the entity that owns its last segment. With
     * one segment that is fetchSource itself. A first segment that is an entry gives the entry
     * type for two segments or, if the second segment is a basedata field, recurses into that
     * basedata entity with the rest of the path. A first segment that is a basedata field recurses
     * the same way. Any other shape gives null, which getEnumComboData turns into an empty list.
     */
    private EntityType getDataEntityType(String fetchSource, String fieldCode) {
        String[] split = fieldCode.split("\\.");
        // String.split drops trailing empty parts, so a code made only of dots, such as ".", gives
        // no segments.
        if (split.length == 0) {
            return null;
        }
        if (split.length == 1) {
            return EntityMetadataCache.getDataEntityType(fetchSource);
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(fetchSource);
        // This drops the first segment. The entry call below drops one more segment, so both
        // recursive calls receive the path after the base segment.
        fieldCode = fieldCode.substring(fieldCode.indexOf('.') + 1);
        // For "bd.name", when bd is a basedata field the call recurses with its base entity id and
        // "name".
        DynamicProperty prop = dataEntityType.getProperty(split[0]);
        if (prop instanceof EntryProp) {
            //分录实体
            EntryType entryType = (EntryType) dataEntityType.getAllEntities().get(split[0]);
            //分录实体字段
            if (split.length == 2) {
                return entryType;
            }
            // A path through an entry may continue only via a basedata field of that entry; for
            // "entry.bd.name" the recursion gets bd's base entity and "name".
            prop = entryType.getProperty(split[1]);
            if (prop instanceof BasedataProp) {
                return getDataEntityType(((BasedataProp) prop).getBaseEntityId(),
                        fieldCode.substring(fieldCode.indexOf('.') + 1));
            }
            return null;
        } else if (prop instanceof BasedataProp) {
            //非分录
            return getDataEntityType(((BasedataProp) prop).getBaseEntityId(), fieldCode);
        }
        return null;
    }

    /**
     * 缓存枚举值集合
     */
    private void cacheComboItemMap() {
        // Each call replaces the cached map under one key, so only the last builder run for this
        // view counts.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put(CACHE_KEY_COMBOITEMMAP, comboItemMap);
    }

    /**
     * 获取缓存的枚举值集合
     *
     * @return
     */
    private Map<String, String> getCacheComboItemMap() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Read back as a raw Map for click's name lookup.
        return pageCache.get(CACHE_KEY_COMBOITEMMAP, Map.class);
    }

    /**
     * 获取比较值类型数据源
     *
     * @param fieldType
     * @param compareType
     * @param calingFetch
     * @param dimensionality
     * @return
     */
    private List<ComboItem> getCompareValueTypeComboData(String fieldType, String compareType, String calingFetch, String dimensionality) {
        comboItemMap = new HashMap<>(16);
        List<ComboItem> list = new ArrayList<>(10);
        //取操作符与字段类型各自允许的比较值类型的交集
        List<ConditionValueTypeEnum> operatorValueTypes = ConditionFieldTypeEnum.getValueTypeByCondition(compareType, calingFetch, dimensionality);
        List<ConditionValueTypeEnum> fieldTypeValueTypes = ConditionFieldTypeEnum.getValueTypeByFieldType(fieldType, calingFetch, dimensionality);
        if (!SWCListUtils.isEmpty(operatorValueTypes) && !SWCListUtils.isEmpty(fieldTypeValueTypes)) {
            // Keeps the operator list's order and only the types also allowed for the field type;
            // for example operator types [A, B, C] and field types [B, C, D] give [B, C]. If
            // either list is empty nothing is offered, yet an empty map is still cached.
            List<ConditionValueTypeEnum> commonValueTypes = operatorValueTypes.stream().filter(single -> fieldTypeValueTypes.contains(single)).collect(Collectors.toList());
            if (!SWCListUtils.isEmpty(commonValueTypes)) {
                for (ConditionValueTypeEnum valueTypeEnum : commonValueTypes) {
                    String code = valueTypeEnum.getCode();
                    String desc = valueTypeEnum.getDesc();
                    list.add(new ComboItem(new LocaleString(desc), code));
                    comboItemMap.put(code, desc);
                }
            }
        }
        cacheComboItemMap();
        return list;
    }

    /**
     * 获取人员和任务的数据源
     *
     * @param type
     * @return
     */
    private List<ComboItem> getPersonTaskParamsComboData(String type) {
        comboItemMap = new HashMap<>(16);
        List<ComboItem> list = new ArrayList<>(10);
        // The person type offers every person parameter; any other type code, including task,
        // offers only the single task parameter.
        if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_PERSON.getCode(), type)) {
            List<PersonParamsEnum> personParams = PersonParamsEnum.getPersonParams();
            for (PersonParamsEnum personParamsEnum : personParams) {
                String desc = personParamsEnum.getDesc();
                String code = personParamsEnum.getCode();
                list.add(new ComboItem(new LocaleString(desc), code));
                comboItemMap.put(code, desc);

            }
        } else {
            String code = PersonParamsEnum.PARAM_TASK.getCode();
            String desc = PersonParamsEnum.PARAM_TASK.getDesc();
            list.add(new ComboItem(new LocaleString(desc), code));
            comboItemMap.put(code, desc);
        }
        cacheComboItemMap();
        return list;
    }

    /**
     * 根据不同事件控制不同字段显示问题，需要求固定字段和比较值字段，需要在这里做控制
     **/
    private void showFieldByFieldType(String field, String fieldType, String compareValue, String compareType) {
        // Returning here means fieldType is never read for these two pickers.
        if (SWCStringUtils.equals(field, "comparetype") || SWCStringUtils.equals(field, "comparevaluetype")) {
            this.getView().setVisible(Boolean.FALSE, "textfield", "datefield", "bigintfield", "mulcombofield");
            //操作符与比较值类型只会在下拉框
            this.getView().setVisible(Boolean.TRUE, "combofield");
            return;
        }
        //多选类
        List<String> multiCompareTypeList = Arrays.asList("in", "not_in");
        // A null or empty compare value is preloaded as an empty string.
        String value = SWCStringUtils.isEmpty(compareValue) ? "" : compareValue;
        switch (fieldType) {
            case "BigDecimal":
                //数字文本框
                this.getView().setVisible(Boolean.FALSE, "combofield", "textfield", "datefield", "mulcombofield");
                this.getView().setVisible(Boolean.TRUE, "bigintfield");
                this.getModel().setValue("bigintfield", value);
                break;
            case "Date":
                //日期输入框
                this.getView().setVisible(Boolean.FALSE, "combofield", "textfield", "bigintfield", "mulcombofield");
                this.getView().setVisible(Boolean.TRUE, "datefield");
                this.getModel().setValue("datefield", value);
                break;
            case "String":
                //文本框
                this.getView().setVisible(Boolean.FALSE, "combofield", "datefield", "bigintfield", "mulcombofield");
                this.getView().setVisible(Boolean.TRUE, "textfield");
                this.getModel().setValue("textfield", value);
                break;
            // Every other field type, for example the enum type, gets a combo; in/not_in chooses
            // the multi-select one, matching the control that afterCreateNewData fills.
            default:
                //下拉框，多选情况下是多选下拉框
                if (multiCompareTypeList.contains(compareType)) {
                    this.getView().setVisible(Boolean.FALSE, "textfield", "datefield", "bigintfield", "combofield");
                    this.getView().setVisible(Boolean.TRUE, "mulcombofield");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "textfield", "datefield", "bigintfield", "mulcombofield");
                    this.getView().setVisible(Boolean.TRUE, "combofield");
                }
        }

    }

    /**
     * 获取选择后的值
     *
     * @param field
     * @param fieldType
     * @param compareType
     * @param multiCompareTypeList
     * @return
     */
    private String getValue(String field, String fieldType, String compareType, List<String> multiCompareTypeList) {
        // Reads the control chosen by the same rules as showFieldByFieldType, so the two methods
        // must stay in step; a control left empty yields an empty string.
        String value = "";
        Object combofield = this.getModel().getValue("combofield");
        BigDecimal bigintfield = this.getModel().getDataEntity().getBigDecimal("bigintfield");
        if (SWCStringUtils.equals(field, "comparetype") || SWCStringUtils.equals(field, "comparevaluetype")) {
            if (combofield != null) {
                value = (String) combofield;
            }
            return value;
        }
        switch (fieldType) {
            case "BigDecimal":
                //数字文本框
                if (bigintfield != null) {
                    // Trailing zeros are removed and no exponent is written: 12.500 gives "12.5"
                    // and 100.00 gives "100".
                    value = bigintfield.stripTrailingZeros().toPlainString();
                }
                break;
            case "Date":
                //日期输入框
                Date dateValue = this.getModel().getDataEntity().getDate("datefield");
                if (dateValue != null) {
                    // Only the calendar day is kept; any time of day is dropped.
                    value = SWCDateTimeUtils.format(dateValue, "yyyy-MM-dd");
                }
                break;
            case "String":
                //文本框
                Object textfield = this.getModel().getValue("textfield");
                if (textfield != null) {
                    value = (String) textfield;
                }
                break;
            default:
                //下拉框，多选情况下是多选下拉框
                if (multiCompareTypeList.contains(compareType)) {
                    //多选数据源
                    Object mulcombofield = this.getModel().getValue("mulcombofield");
                    if (mulcombofield != null) {
                        String mulValue = (String) mulcombofield;
                        // The first and last characters are cut off, so a multi-select value such
                        // as ",a,b," yields "a,b", which click then turns into "a;b".
                        value = mulValue.substring(1, mulValue.length() - 1);
                    }
                } else {
                    //获取的是比较值或者是取值策略
                    if (combofield != null) {
                        value = (String) combofield;
                    }
                }
        }
        return value;
    }

    /**
     * 获取操作符类型
     *
     * @param fieldType
     * @return
     */
    private List<ComboItem> getCompareTypeComboData(String fieldType) {
        // Item codes are the operator values and the names their labels; the chosen code is what
        // the caller receives as the operator.
        comboItemMap = new HashMap<>(16);
        List<ComboItem> list = new ArrayList<>(10);
        List<RuleOperatorEnum> judgeConditionByType = ConditionFieldTypeEnum.getJudgeConditionByType(fieldType);
        if (!SWCListUtils.isEmpty(judgeConditionByType)) {
            for (RuleOperatorEnum operatorEnum : judgeConditionByType) {
                String name = operatorEnum.getName();
                String value = operatorEnum.getValue();
                list.add(new ComboItem(new LocaleString(name), value));
                comboItemMap.put(value, name);
            }
        }
        this.cacheComboItemMap();
        return list;
    }

    /**
     * 获取取值策略数据源
     *
     * @param dataType
     * @return
     */
    private List<ComboItem> getDataStrategyComboData(String dataType) {
        // Unlike the condition builders this neither fills nor caches the name map, since
        // result-fetch mode returns the code as its own name.
        List<ComboItem> list = new ArrayList<>(3);
        List<ResultFetchStrategyEnum> strategyList = ResultFetchStrategyEnum.getByDataType(dataType);
        if (!SWCListUtils.isEmpty(strategyList)) {
            for (ResultFetchStrategyEnum strategyEnum : strategyList) {
                String name = strategyEnum.getDesc();
                String value = strategyEnum.getCode();
                list.add(new ComboItem(new LocaleString(name), value));
            }

        }
        return list;
    }
}

package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.common.enums.CalDataTypeEnum;
import kd.swc.hsbp.common.enums.ConditionFieldTypeEnum;
import kd.swc.hsbp.common.enums.ConditionValueTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.business.basedata.fetchconfig.FetchConfigHelper;

public class FetchConfigEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * 设置条件逻辑文本及按钮的可见性
     */
    private void setConditionLogicTextVisible() {
        String conditionLogic = (String) this.getModel().getValue("conditionlogictype");
        // Logic type "3" shows the free logic text with its and/or and bracket buttons; any other
        // type hides them.
        if (SWCStringUtils.equals("3", conditionLogic)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"conditionlogictext", "btnand", "btnor", "left", "right"});
            this.initConditionLogicBtnName();
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"conditionlogictext", "btnand", "btnor", "left", "right"});
        }
    }

    private void cleanEntryRowData(int index, String ... fields) {
        // Inside beginInit and endInit, the setValue calls raise no change events, so each field
        // is pushed to the client by hand. An empty field list changes nothing.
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
        String fieldType = row.getString("filterdatatype");
        String compareValueType = row.getString("valuetype");
        String fetchSource = this.getModel().getDataEntity().getDynamicObject("fetchsource").getString("id");
        String fieldCode = row.getString("filterfield");
        String selectedData = row.getString("comparevalue");
        String compareType = row.getString("condition");
        Map<String, Map<String, String>> propertyMap = this.assemblePropertyMap();
        Map<String, String> sourceMap = propertyMap.get("sourceMap");
        boolean isMultiSelect = ConditionFieldTypeEnum.getMultiSelectByCompareType(compareType);

        // A null filterdatatype throws NullPointerException here, since Java switches on a String.
        // Every branch ends in break, so no case falls through to the next.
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
                        // The id and boid fields point at the fetch source itself; any other field
                        // takes its F7 entity from the source property map.
                        if (!SWCStringUtils.equals("id", fieldCode) && !SWCStringUtils.equals("boid", fieldCode)) {
                            f7Source = sourceMap.get(fieldCode);
                        } else {
                            f7Source = fetchSource;
                        }

                        MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(f7Source);
                        // A query entity is swapped for the entity it is built on, so the F7 lists
                        // that entity.
                        if ((Object) mainEntity instanceof QueryEntityType) {
                            f7Source = ((QueryEntityType) (Object) mainEntity).getEntityName();
                        }

                        // With no resolved entity, nothing opens and the page cache is left
                        // unchanged.
                        if (SWCStringUtils.isNotEmpty(f7Source)) {
                            this.getPageCache().put("f7source", f7Source);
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

    private void openSourceFieldF7(String entity, String fieldType, boolean isMultiSelect, String selectedData) {
        //公共过滤国家地区
        List<QFilter> filterList = new ArrayList<>(1);
        // The country check runs for every entity, so a missing country stops any list from
        // opening. setCountryFilter has already shown the notice by then.
        if (!this.setCountryFilter(filterList)) {
            return;
        }
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(entity, isMultiSelect);
        // 取数项和扣减项过滤数据类型一致的数据
        if (SWCStringUtils.equals(entity, "hsbs_fetchitem") || SWCStringUtils.equals(entity, "hsbs_supportitem")) {
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();

            Set<Long> matchTypeIdSet;
            // Any type other than Date or BigDecimal uses the String match set.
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
            // Fetch items are limited to those related to the current dimensionality. Items
            // already used in fetchfieldentry are excluded.
            if (SWCStringUtils.equals(entity, "hsbs_fetchitem")) {
                String dimensionality = (String)this.getView().getModel().getValue("dimensionality");
                List<Long> relatedFetchItemId = FetchConfigHelper.getRelatedFetchItemIdByDimensionality(dimensionality);
                qFilters.add(new QFilter("datatype", "in", matchTypeIdSet));
                qFilters.add(new QFilter("id", "in", relatedFetchItemId));
                DynamicObjectCollection filterEntry = this.getModel().getEntryEntity("fetchfieldentry");
                if (!SWCListUtils.isEmpty(filterEntry)) {
                    List<Long> fetchItemIdList = (List)filterEntry.stream().map((single) -> {
                        return single.getLong("fetchitem.id");
                    }).collect(Collectors.toList());
                    if (!SWCListUtils.isEmpty(fetchItemIdList)) {
                        qFilters.add(new QFilter("id", "not in", fetchItemIdList));
                    }
                }
            }

            qFilters.addAll(filterList);
            // For item lists, the stored unique codes are turned into ids before preselection.
            // Other entities use the stored value as it is.
            selectedData = FetchConfigHelper.getItemIdByEntityAndUniquecode(entity, selectedData);
        }

        if (SWCStringUtils.isNotEmpty(selectedData)) {
            // Several stored values are separated by semicolons.
            String[] ids = selectedData.split(";");
            showParameter.setSelectedRows(ids);
        }

        // The entity name is the callback action id, so the close handler can tell which list
        // returned.
        CloseCallBack closeCallBack = new CloseCallBack(this, entity);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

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
        // The key is both the field parameter and the callback action id, so the result goes back
        // to the same key.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void setFetchItemsubjectVF7Filter(BeforeF7SelectEvent event) {
        // Area type "2" without a country cancels the F7 outright, so no unfiltered list is shown.
        if (StringUtils.equals((String)this.getModel().getValue("areatype"), "2")&&ObjectUtils.isEmpty((Object)this.getModel().getValue("country"))){
            this.getView().showErrorNotification(ResManager.loadKDString("请先设置国家/地区。", "FetchConfigEdit_14", "swc-hsbs-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fetchfieldentry");
        List<String> list = new ArrayList<>(10);
        // Collects the numbers of items already chosen in the entry; blank numbers are skipped.
        // getFilter then excludes them.
        entryEntity.stream().forEach((param) -> {
            String fetchItem = param.getString("fetchitem.number");
            if (StringUtils.isNotBlank(fetchItem)) {
                list.add(fetchItem);
            }

        });
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // The focus row is read from the client state, because the event does not carry the entry
        // row.
        int focusRow = proxy.getEntryState("fetchfieldentry").getFocusRow();
        FormShowParameter parameter = event.getFormShowParameter();
        ListShowParameter listParameter = (ListShowParameter)parameter;
        ListFilterParameter listFilterParameter = listParameter.getListFilterParameter();
        List<QFilter> filterList = new ArrayList<>(10);
        if (!this.setCountryFilter(filterList)) {
            return;
        }
        // getFilter removes the focus row's own number from the list before it is used.
        QFilter qFilter = this.getFilter(focusRow, list);
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        qFilters.add(qFilter);
        qFilters.addAll(filterList);
        listParameter.setListFilterParameter(listFilterParameter);
        listParameter.setCloseCallBack(new CloseCallBack(this, "fetchitem"));
    }

    private void setFetchSourcesF7Filter(BeforeF7SelectEvent event) {
        List<QFilter> filterList = new ArrayList<>(10);
        QFilter qFilter = new QFilter("modeltype", "in", new String[]{"QueryListModel", "BaseFormModel", "BillFormModel"});
        filterList.add(qFilter);
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        // setQFilters replaces any existing filters, so only these three model types can be
        // picked.
        showParameter.getListFilterParameter().setQFilters(filterList);
    }

    /**
     * Builds the fetch-item F7 filter for the focused row. Type id 1030 is always allowed; a Date
     * row adds 1050 and a BigDecimal row adds 1010. With sumfetch on, 1010 is added and 1050
     * removed, so a Date row gives {1030, 1010}. With no row at the focus index, only the enable
     * filter applies.
     */
    private QFilter getFilter(int focusRow, List<String> list) {
        QFilter filter = new QFilter("enable", "in", "1");
        DynamicObject dy = this.getModel().getEntryRowEntity("fetchfieldentry", focusRow);
        if (dy == null) {
            return filter;
        } else {
            String datatype = dy.getString("datatype");
            Set<Long> dateTypeIds = Sets.newHashSetWithExpectedSize(2);
            dateTypeIds.add(1030L);
            if (StringUtils.equals(CalDataTypeEnum.DATE.getCode(), datatype)) {
                dateTypeIds.add(1050L);
            } else if (StringUtils.equals(CalDataTypeEnum.BIGDECIMAL.getCode(), datatype)) {
                dateTypeIds.add(1010L);
            }

            boolean sumfetch = this.getView().getModel().getDataEntity().getBoolean("sumfetch");
            if (sumfetch) {
                dateTypeIds.add(1010L);
                dateTypeIds.remove(1050L);
            }

            filter.and("datatype", "in", dateTypeIds);
            // An id of 0 means the row has no item yet. Otherwise its own number is dropped from
            // the not-in list so the current choice stays selectable. List.remove drops only the
            // first matching number.
            long id = dy.getLong("fetchitem.id");
            if (id != 0L) {
                String number = dy.getString("fetchitem.number");
                list.remove(number);
            }

            Object enable = this.getView().getModel().getValue("enable");
            // The id is used only when enable is "1"; otherwise the related-item lookup runs with
            // 0.
            long fetchConfigId = 0L;
            if (SWCObjectUtils.equals(enable, "1")) {
                fetchConfigId = (Long)this.getView().getModel().getValue("id");
            }

            filter.and("number", "not in", list);
            List<Long> FetchItemIdList = FetchConfigHelper.getRelatedFetchItemIdByFetchConfigId(fetchConfigId);
            filter.and("id", "not in", FetchItemIdList);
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
        // Area type "1" filters on area type alone and needs no country. Any other area type
        // requires a country; without one, a notice is shown and false is returned, and the caller
        // must stop.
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
        // AreaHelper builds the filter from the country id and the area type.
        QFilter qFilter = AreaHelper.addAreaFilter(country.getLong("id"), areaType);
        filterList.add(qFilter);
        return true;
    }

    private void openChangeConfirm(String oldValue, String type, String msg) {
        // The type names the callback, and oldValue travels with the confirm so that callback
        // receives the previous value.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(type, this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, null, oldValue);
    }
    /**
     * 打开弹窗
     */
    private void openFetchCalculationChangeConfirm() {

        // This confirm reports to the calculationfetch callback with an empty custom value.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("calculationfetch", this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("计算时取数会影响计算性能，请谨慎开启，是否继续？", "FetchConfigEdit_19", "swc-hsbs-formplugin", new Object[0]);
        this.getView().showConfirm(msg, null, options, ConfirmTypes.Default, confirmCallBacks, null, "");
    }

    /**
     * 国家清空国家和地区不同值时，需要清空相关单据体数据
     */
    private void clearFetchField() {
        DynamicObjectCollection filterEntity = this.getModel().getEntryEntity("relationentity");
        DynamicObjectCollection fieldEntity = this.getModel().getEntryEntity("fetchfieldentry");
        long countryId = this.getModel().getDataEntity().getLong("country.id");
        String configAreaType = this.getModel().getDataEntity().getString("areatype");
        // Field rows are checked first. The filter entry is then checked against the items its
        // compare values refer to.
        this.clearFieldEntryNotMatch(fieldEntity, countryId, configAreaType);
        List<String> fetchItemIdList = new ArrayList<>(10);
        List<String> spItemIdList = new ArrayList<>(10);
        this.assembleFetchAndSpItemIdList(null, filterEntity, fetchItemIdList, spItemIdList);
        Map<String, DynamicObject> fetchItemDyObjMap = new HashMap<>(16);
        Map<String, DynamicObject> spItemDyObjMap = new HashMap<>(16);
        if (!SWCListUtils.isEmpty(fetchItemIdList)) {
            List<DynamicObject> fetchItemDyObjList = FetchConfigHelper.getFetchSpItemDyObjList(fetchItemIdList, "hsbs_fetchitem");
            if (!SWCListUtils.isEmpty(fetchItemDyObjList)) {
                // Items are keyed by unique code, because comparevalue holds that code. For a
                // duplicate code the first object is kept.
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
        // The entry view is refreshed before the row enable state is recomputed from the cleared
        // values.
        this.getView().updateView("relationentity");
        this.updateConditionEntryEnable(filterEntity);
    }

    /**
     * Clears the compare value of a fetch-item or support-item row when the item no longer fits
     * the config. Under config area "1", any item of area "2" is cleared. Otherwise, an area "2"
     * item is cleared only when its country differs from the config country.
     */
    private void clearFilterEntryNotMatch(DynamicObjectCollection filterEntity, long countryId, String configAreaType, Map<String, DynamicObject> fetchItemDyObjMap, Map<String, DynamicObject> spItemDyObjMap) {
        for(int i = 0; i < filterEntity.size(); ++i) {
            DynamicObject dynamicObject = (DynamicObject)filterEntity.get(i);
            String valueType = dynamicObject.getString("valuetype");
            String compareValue = dynamicObject.getString("comparevalue");
            DynamicObject fetchObj;
            String fetchAreaType;
            long filterItemCountryId;
            if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(), valueType)) {
                fetchObj = fetchItemDyObjMap.get(compareValue);
                // A code with no loaded item is kept as it is.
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
}

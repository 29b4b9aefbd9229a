/*
 * Changes the attendance-period field's show-more action. showMore turns the typed text into a
 * search map and keeps it with the entity's fuzzy-search setting, then opens the selector through
 * click(). Before the selector opens, a listener copies both into the selector's custom
 * parameters.
 */
package kd.swc.hsbs.formplugin.web.basedata.attinteg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.form.field.BasedataEdit;

/**
 * <p>考勤周期基础资料单选，重写批量选择框</p>
 *
 */
public class AttPeriodBasedataEdit extends BasedataEdit {
    /**
     * Holds the last non-blank search. A blank search leaves the previous map in place, and
     * getSearchValueMap returns it.
     */
    private Map<String, List<Object>> searchValueMap;

    /**
     * The listener reads this field when the selector opens. showMore rewrites it on every call,
     * with an empty map when the search is blank.
     */
    private Map<String, List<Object>> selectorSearchValueMap;

    private FuzzySearch selectorSetting;

    /**
     * Guards the single registration of the before-select listener across repeated showMore calls.
     */
    private boolean selectListenerAdded;

    public Map<String, List<Object>> getSearchValueMap() {
        return searchValueMap;
    }

    @Override
    public void showMore(String searchValue) {
        BasedataEntityType dt = this.getMainEntityType();
        // When there is no main entity type, nothing is stored and no selector opens.
        if (dt != null) {
            FuzzySearch setting = this.loadLookUpSetting(dt);

            Map<String, List<Object>> searchValueMap = new HashMap<>();
            List<Object> valueList = new ArrayList<>();
            if (!StringUtils.isBlank(searchValue)) {
                valueList.add(searchValue);
                searchValueMap.put("quanbu_id_6ab82085_7ef3_4a6d_9ad9_b02e54bfb06f", valueList);
                this.searchValueMap = searchValueMap;
            }
            // The listener, registered once, passes the latest call's map and search fields to the
            // selector that click() opens.
            this.selectorSearchValueMap = searchValueMap;
            this.selectorSetting = setting;
            if (!selectListenerAdded) {
                selectListenerAdded = true;
                this.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    // 搜索字段
                    beforeF7SelectEvent.getFormShowParameter().setCustomParam("searchValueMap", selectorSearchValueMap);
                    beforeF7SelectEvent.getFormShowParameter().setCustomParam("searchFields", selectorSetting.getSearchFields());
                });
            }
            click();
        }
    }
}

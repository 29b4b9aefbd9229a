// Stand-in for the platform's filter grid: the entity and fields it filters, its columns and the condition the user
// entered (a launcher "filter" step).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.host.Out;

/**
 * Keeps the entity and filter fields, builds one column per field, and holds the last condition
 * set; setting columns or a value prints a line.
 */
public class FilterGrid extends Control {
    private String entityNumber;
    private List<String> filterFieldKeys = new ArrayList<>();
    private final FilterGridState state = new FilterGridState();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setFilterFieldKeys(List<String> filterFieldKeys) {
        this.filterFieldKeys = filterFieldKeys;
    }

    /** One column per filter field: its field name and every comparison. */
    public List<Map<String, Object>> getFilterColumns() {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (String key : filterFieldKeys) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", key);
            List<CompareTypeDto> compareTypes = new ArrayList<>();
            for (CompareTypeEnum type : CompareTypeEnum.values()) {
                compareTypes.add(new CompareTypeDto(type.getId(), type.name()));
            }
            column.put("compareTypes", compareTypes);
            columns.add(column);
        }
        return columns;
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        StringJoiner j = new StringJoiner(", ");
        for (Map<String, Object> column : columns) {
            j.add(column == null ? "null" : column.get("fieldName") + "(" + column.get("fieldCaption") + ") " + column.get("compareTypes"));
        }
        Out.print("filtercolumns " + key + " " + entityNumber + " [" + j + "]");
    }

    public void SetValue(FilterCondition condition) {
        state.setState(condition);
        Out.print("filtervalue " + key + " " + JSON.toJSONString(condition));
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setState(FilterCondition condition) {
            // A null condition becomes an empty one, so the getter never gives null.
            this.filterCondition = condition == null ? new FilterCondition() : condition;
        }
    }
}

// Replacement for the sibling module's data-handling strategies of a result fetch, by data type.
package kd.swc.hsbp.common.enums;

import java.util.ArrayList;
import java.util.List;

public enum ResultFetchStrategyEnum {
    SUM("0", "求和", true),
    LAST("1", "取最新", false),
    FIRST("2", "取最早", false),
    MAX("3", "取最大", true),
    MIN("4", "取最小", true);

    private final String code;
    private final String desc;
    private final boolean numericOnly;

    ResultFetchStrategyEnum(String code, String desc, boolean numericOnly) {
        this.code = code;
        this.desc = desc;
        this.numericOnly = numericOnly;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public static String getDesc(String code) {
        for (ResultFetchStrategyEnum e : values()) {
            if (e.code.equals(code)) {
                return e.desc;
            }
        }
        return "";
    }

    /** Every strategy for numbers; the ones that need no arithmetic for other types. */
    public static List<ResultFetchStrategyEnum> getByDataType(String dataType) {
        List<ResultFetchStrategyEnum> list = new ArrayList<>(5);
        for (ResultFetchStrategyEnum e : values()) {
            if (!e.numericOnly || ConditionFieldTypeEnum.TYPE_NUM.getCode().equals(dataType)) {
                list.add(e);
            }
        }
        return list;
    }
}

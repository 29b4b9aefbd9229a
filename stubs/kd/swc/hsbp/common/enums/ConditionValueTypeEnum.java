// Replacement for the sibling module's value types of a fetch condition: person or task parameter, fixed value, fetch or support item.
package kd.swc.hsbp.common.enums;

public enum ConditionValueTypeEnum {
    TYPE_PERSON("1", "人员参数"),
    TYPE_TASK("2", "任务参数"),
    TYPE_FIXED("3", "固定值"),
    TYPE_FTITEM("4", "取数项目"),
    TYPE_SPITEM("5", "支持项目");

    private final String code;
    private final String desc;

    ConditionValueTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public static ConditionValueTypeEnum getEnumByCode(String code) {
        for (ConditionValueTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static String getDesc(String code) {
        ConditionValueTypeEnum e = getEnumByCode(code);
        return e == null ? "" : e.desc;
    }
}

// Replacement for the sibling module's rule operators: display name (kept in "comparetype") and code (kept in "condition").
package kd.swc.hsbp.common.enums;

public enum RuleOperatorEnum {
    EQUAL("等于", "equal"),
    NOT_EQUAL("不等于", "not_equal"),
    GREATER("大于", "greater"),
    GREATER_EQUAL("大于等于", "greater_equal"),
    LESS("小于", "less"),
    LESS_EQUAL("小于等于", "less_equal"),
    IN("包含任一", "in"),
    NOT_IN("不包含任一", "not_in"),
    IS_NULL("为空", "is_null"),
    IS_NOT_NULL("不为空", "is_not_null");

    private final String name;
    private final String value;

    RuleOperatorEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public static RuleOperatorEnum getEnum(String value) {
        for (RuleOperatorEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}

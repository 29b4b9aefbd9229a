// Replacement for the sibling module's field types of a fetch condition, with the operators and value types each one allows.
package kd.swc.hsbp.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum ConditionFieldTypeEnum {
    TYPE_ID("Id"),
    TYPE_ENUM("Enum"),
    TYPE_NUM("BigDecimal"),
    TYPE_DATE("Date"),
    TYPE_TEXT("String");

    private final String code;

    ConditionFieldTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ConditionFieldTypeEnum getByCode(String code) {
        for (ConditionFieldTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /** The operators a field of this type may use. */
    public static List<RuleOperatorEnum> getJudgeConditionByType(String fieldType) {
        ConditionFieldTypeEnum type = getByCode(fieldType);
        if (type == null) {
            return new ArrayList<>(0);
        }
        switch (type) {
            case TYPE_ID:
            case TYPE_ENUM:
                return Arrays.asList(RuleOperatorEnum.EQUAL, RuleOperatorEnum.NOT_EQUAL, RuleOperatorEnum.IN, RuleOperatorEnum.NOT_IN,
                        RuleOperatorEnum.IS_NULL, RuleOperatorEnum.IS_NOT_NULL);
            case TYPE_TEXT:
                return Arrays.asList(RuleOperatorEnum.EQUAL, RuleOperatorEnum.NOT_EQUAL, RuleOperatorEnum.IS_NULL, RuleOperatorEnum.IS_NOT_NULL);
            default:
                return Arrays.asList(RuleOperatorEnum.EQUAL, RuleOperatorEnum.NOT_EQUAL, RuleOperatorEnum.GREATER,
                        RuleOperatorEnum.GREATER_EQUAL, RuleOperatorEnum.LESS, RuleOperatorEnum.LESS_EQUAL,
                        RuleOperatorEnum.IS_NULL, RuleOperatorEnum.IS_NOT_NULL);
        }
    }

    /** The value types an operator allows; none for the null checks. */
    public static List<ConditionValueTypeEnum> getValueTypeByCondition(String condition, String calingFetch, String dimensionality) {
        if (RuleOperatorEnum.IS_NULL.getValue().equals(condition) || RuleOperatorEnum.IS_NOT_NULL.getValue().equals(condition)
                || RuleOperatorEnum.getEnum(condition) == null) {
            return new ArrayList<>(0);
        }
        if (getMultiSelectByCompareType(condition)) {
            return restrict(new ArrayList<>(Arrays.asList(ConditionValueTypeEnum.TYPE_FIXED)), calingFetch, dimensionality);
        }
        return restrict(new ArrayList<>(Arrays.asList(ConditionValueTypeEnum.values())), calingFetch, dimensionality);
    }

    /** The value types a field type allows. */
    public static List<ConditionValueTypeEnum> getValueTypeByFieldType(String fieldType, String calingFetch, String dimensionality) {
        ConditionFieldTypeEnum type = getByCode(fieldType);
        List<ConditionValueTypeEnum> list = new ArrayList<>(5);
        if (type == TYPE_ID) {
            list.addAll(Arrays.asList(ConditionValueTypeEnum.TYPE_PERSON, ConditionValueTypeEnum.TYPE_TASK, ConditionValueTypeEnum.TYPE_FIXED));
        } else if (type == TYPE_ENUM) {
            list.add(ConditionValueTypeEnum.TYPE_FIXED);
        } else if (type != null) {
            list.addAll(Arrays.asList(ConditionValueTypeEnum.TYPE_FIXED, ConditionValueTypeEnum.TYPE_FTITEM, ConditionValueTypeEnum.TYPE_SPITEM));
        }
        return restrict(list, calingFetch, dimensionality);
    }

    /** Person parameters only under dimension "0", task parameters only under "1", support items only when fetching in calculation. */
    private static List<ConditionValueTypeEnum> restrict(List<ConditionValueTypeEnum> list, String calingFetch, String dimensionality) {
        if (!"0".equals(dimensionality)) {
            list.remove(ConditionValueTypeEnum.TYPE_PERSON);
        }
        if (!"1".equals(dimensionality)) {
            list.remove(ConditionValueTypeEnum.TYPE_TASK);
        }
        if (!"true".equals(calingFetch)) {
            list.remove(ConditionValueTypeEnum.TYPE_SPITEM);
        }
        return list;
    }

    public static boolean getMultiSelectByCompareType(String condition) {
        return RuleOperatorEnum.IN.getValue().equals(condition) || RuleOperatorEnum.NOT_IN.getValue().equals(condition);
    }

    public static String getCompareTypeByValue(String value) {
        RuleOperatorEnum e = RuleOperatorEnum.getEnum(value);
        return e == null ? "" : e.getName();
    }
}

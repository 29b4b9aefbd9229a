// Replacement for the sibling module's captions of the fetch-condition columns that must be filled.
package kd.swc.hsbp.common.enums;

public enum FetchConditionEntryFieldEnum {
    CONDITION("condition", "判断条件"),
    VALUETYPE("valuetype", "比较值类型"),
    COMPAREVALUE("comparevalue", "比较值");

    private final String key;
    private final String desc;

    FetchConditionEntryFieldEnum(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public static String getDesc(String key) {
        for (FetchConditionEntryFieldEnum e : values()) {
            if (e.key.equals(key)) {
                return e.desc;
            }
        }
        return "";
    }
}

/*
 * Lists the cashier systems that payroll can hand payments to, each with a code and a display
 * name, and maps a code back to its name.
 */
package kd.swc.hsbs.common.enums;

/**
 * 对接出纳系统
 */
public enum CashIntergrationEnum {

    KINGDEE("1", "标准出纳系统");

    private final String code;
    private final String desc;

    CashIntergrationEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 编码对应的名称，编码为空或未知时返回null
     */
    public static String getDesc(String code) {
        for (CashIntergrationEnum value : values()) {
            // The comparison is made from the constant's side, so a null argument matches nothing
            // and falls through to null instead of throwing.
            if (value.code.equals(code)) {
                return value.desc;
            }
        }
        return null;
    }
}

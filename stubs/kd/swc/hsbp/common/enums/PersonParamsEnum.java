// Replacement for the sibling module's person and task parameters a fetch condition may compare with.
package kd.swc.hsbp.common.enums;

import java.util.Arrays;
import java.util.List;

public enum PersonParamsEnum {
    PARAM_PERSON("P1", "员工"),
    PARAM_EMPLOYEE("P2", "企业人"),
    PARAM_FILE("P3", "薪资档案"),
    PARAM_TASK("T1", "核算任务");

    private final String code;
    private final String desc;

    PersonParamsEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public static List<PersonParamsEnum> getPersonParams() {
        return Arrays.asList(PARAM_PERSON, PARAM_EMPLOYEE, PARAM_FILE);
    }
}

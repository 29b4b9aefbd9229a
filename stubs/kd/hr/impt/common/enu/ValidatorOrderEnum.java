// Replacement for the HR import framework's validator stages: before or after the framework's own reference checks.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE,
    AFTER
}

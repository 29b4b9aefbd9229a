// Replacement for the HR import framework's validator slots.
package kd.hr.impt.common.enu;

public enum ValidatorEnum {
    FILL_IN_LEGAL_VALIDATOR,
    CUSTOM_VALIDATOR
}

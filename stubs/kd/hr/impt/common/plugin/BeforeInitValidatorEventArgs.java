// Replacement for the HR import event that hands validators to the framework, one per slot.
package kd.hr.impt.common.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class BeforeInitValidatorEventArgs {
    private final Map<ValidatorEnum, AbstractValidateHandler> validators = new LinkedHashMap<>();

    public void setValidator(ValidatorEnum slot, AbstractValidateHandler handler) {
        validators.put(slot, handler);
    }

    public Map<ValidatorEnum, AbstractValidateHandler> getValidators() {
        return validators;
    }
}

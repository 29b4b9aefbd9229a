/*
 * Hooks into the HR import flow for the mapping schemes. It sets InsuranMappingItemValidateHandle
 * as the custom validator and turns off model view selection on the import start page.
 */
package kd.swc.hsbs.formplugin.web.insurancemap;

import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * Description: 算发薪项目与险种项目
 */
public class InsuranceMappingImportPlugin extends SWCDataBaseList implements HRImportPlugin {

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs beforeInitValidatorEventArgs) {
        // The handler is set as the CUSTOM_VALIDATOR for this import.
        beforeInitValidatorEventArgs.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new InsuranMappingItemValidateHandle());
    }

    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        args.setEnableSelectModelView(false);
    }
}

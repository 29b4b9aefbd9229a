// Stand-in for the platform's show-form helper: the show parameters of an entity's lookup list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(formId);
        param.setFormId("bos_listf7");
        param.setLookUp(true);
        param.setMultiSelect(isMultiSelect);
        return param;
    }
}

// Stand-in for the platform's field control; records whether the field must be filled in.
package kd.bos.form.field;

import kd.bos.entity.Tips;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.Control;
import kd.bos.host.Out;

public class FieldEdit extends Control implements TipsSupport {
    private Boolean mustInput;

    public String getFieldKey() {
        return key;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        Out.print("mustinput " + key + "=" + mustInput);
    }

    /** Stand-in only: whether save and submit require a value, as the form set it at run time (null: as the registry says). */
    public Boolean isMustInput() {
        return mustInput;
    }

    public void setVisible(String fieldKey, boolean visible) {
        view.setVisible(visible, key);
    }

    @Override
    public void addTips(Tips tips) {
        Out.print("tips " + key + "=" + tips.getContent().getLocaleValue());
    }

    /** Enables the field (ctlKey "" or null: this field), in one entry row or (row -1) as a whole. */
    public void setEnable(String ctlKey, boolean enable, int row) {
        String target = ctlKey == null || ctlKey.isEmpty() ? key : ctlKey;
        if (row < 0) {
            view.setEnable(enable, target);
        } else {
            view.setEnable(enable, row, target);
        }
    }
}

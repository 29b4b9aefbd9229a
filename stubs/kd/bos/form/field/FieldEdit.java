// Stand-in for the platform's field control; records whether the field must be filled in.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.host.Out;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        Out.print("mustinput " + key + "=" + mustInput);
    }

    /** Shows or hides the field (ctlKey "" or null: this field). */
    public void setVisible(String ctlKey, boolean visible) {
        view.setVisible(visible, ctlKey == null || ctlKey.isEmpty() ? key : ctlKey);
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

// Stand-in for the platform's field control; records whether the field must be filled in.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.host.Out;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        Out.print("mustinput " + key + "=" + mustInput);
    }
}

// Stand-in for the platform's text field control.
package kd.bos.form.field;

import kd.bos.host.Out;

public class TextEdit extends FieldEdit {
    public void setFocus(boolean focus) {
        Out.print("focus " + key + "=" + focus);
    }
}

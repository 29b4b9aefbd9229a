// Stand-in for the platform's field control; records whether the field must be filled in.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.host.Out;

public class FieldEdit extends Control {
    private String entryKey;

    public String getFieldKey() {
        return key;
    }

    /** Stand-in only: the entry whose grid handed out this field control. */
    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** Enables or disables the field in one row of its entry. */
    public void setEnable(String fieldKey, boolean enable, int row) {
        Out.print("enable " + (entryKey == null ? "" : entryKey + "[" + row + "].") + fieldKey + "=" + enable);
    }
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        Out.print("mustinput " + key + "=" + mustInput);
    }

    /** Stand-in only: whether save and submit require a value. */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setVisible(String fieldKey, boolean visible) {
        Out.print("visible " + key + "=" + visible);
    }
}

// Stand-in for the platform's label metadata: its text is the "name" setting.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    @Override
    public Control buildRuntimeControl() {
        Label label = new Label();
        label.setKey(getKey());
        return label;
    }
}

// Stand-in for the platform's image metadata.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

/**
 * Builds a plain Control carrying only the key.
 */
public class ImageAp extends ControlAp {
    @Override
    public Control buildRuntimeControl() {
        Control image = new Control();
        image.setKey(getKey());
        return image;
    }
}

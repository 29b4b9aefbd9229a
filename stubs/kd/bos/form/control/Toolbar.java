// Stand-in for the platform's toolbar: its item listeners hear the item steps.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.form.FormView;

public class Toolbar extends Control {
    public void addItemClickListener(ItemClickListener listener) {
        ((FormView) view).addItemClickListener(listener);
    }
}

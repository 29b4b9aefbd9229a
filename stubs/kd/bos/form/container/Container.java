// Stand-in for the platform's container control (panels, groups): collapse state.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.host.Out;

public class Container extends Control {
    public void setCollapse(boolean collapse) {
        Out.print("collapse " + key + "=" + collapse);
    }
}

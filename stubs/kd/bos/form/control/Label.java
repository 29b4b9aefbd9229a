// Stand-in for the platform's label control: the text it shows.
package kd.bos.form.control;

import kd.bos.host.Out;

public class Label extends Control {
    public void setText(String text) {
        Out.print("text " + key + "=" + text);
    }
}

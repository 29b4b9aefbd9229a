// Stand-in for the platform's label control; prints the text it is given.
package kd.bos.form.control;

import kd.bos.host.Out;

public class Label extends Control {
    public void setText(String text) {
        Out.print("text " + key + "=" + text);
    }
}

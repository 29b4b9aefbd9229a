// Stand-in for the platform's HTML control: its content, printed.
package kd.bos.form.control;

import kd.bos.host.Out;

public class Html extends Control {
    public void setConent(String content) {
        Out.print("html " + key + "=" + content);
    }
}

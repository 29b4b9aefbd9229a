// Stand-in for the HR extension's hint control: prompt texts shown on a form.
package kd.bos.ext.hr.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.host.Out;

public class Hint extends Control {
    public void setContent(Long promptId, String content) {
        Out.print("hint " + key + " " + promptId + " " + content);
    }
}

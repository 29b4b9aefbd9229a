// Stand-in for the HR extension's hint control: prompt texts shown on a form.
package kd.bos.ext.hr.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.host.Out;

public class Hint extends Control {
    private String hintContent;

    public void setContent(Long promptId, String content) {
        Out.print("hint " + key + " " + promptId + " " + content);
    }

    public String getHintContent() {
        return hintContent;
    }

    public void setHintContent(String hintContent) {
        this.hintContent = hintContent;
        Out.print("hint " + key + " " + hintContent);
    }

    public void setConent(String content) {
        setHintContent(content);
    }
}

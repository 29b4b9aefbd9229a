// Stand-in for the platform's code editor control: the text it shows (what the user typed, or what a plug-in set).
package kd.bos.form.control;

import kd.bos.host.Out;

public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    /** Prints "code <key>=<text>" with line breaks shown as \n. */
    public void setText(String text) {
        this.text = text;
        Out.print("code " + key + "=" + (text == null ? null : text.replace("\n", "\\n")));
    }

    /** Stand-in only: the user types the editor's whole text. */
    public void type(String text) {
        this.text = text;
    }
}

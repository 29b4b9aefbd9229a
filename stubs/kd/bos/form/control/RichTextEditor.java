// Stand-in for the platform's rich-text editor: the text it holds on the page.
package kd.bos.form.control;

import kd.bos.host.Out;

public class RichTextEditor extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        Out.print("text " + key + "=" + text);
    }
}

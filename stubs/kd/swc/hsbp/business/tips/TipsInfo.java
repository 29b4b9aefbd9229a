// Replacement for the sibling module's tips bean (kd.swc.hsbp): one tip's title and text.
package kd.swc.hsbp.business.tips;

public class TipsInfo {
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

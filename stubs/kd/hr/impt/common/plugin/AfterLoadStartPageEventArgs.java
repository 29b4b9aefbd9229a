// Replacement for the HR import start page event: whether the page lets the user pick a template view.
package kd.hr.impt.common.plugin;

public class AfterLoadStartPageEventArgs {
    private boolean enableSelectModelView = true;

    public boolean isEnableSelectModelView() {
        return enableSelectModelView;
    }

    public void setEnableSelectModelView(boolean enableSelectModelView) {
        this.enableSelectModelView = enableSelectModelView;
    }
}

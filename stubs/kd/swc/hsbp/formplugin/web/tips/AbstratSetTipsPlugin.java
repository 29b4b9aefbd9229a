// Replacement for the sibling module's tips form base (kd.swc.hsbp): shows the form's tips in the tips panel.
package kd.swc.hsbp.formplugin.web.tips;

import java.util.EventObject;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.form.control.Label;
import kd.swc.hsbp.business.tips.TipsInfo;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public abstract class AbstratSetTipsPlugin extends SWCDataBaseEdit {
    /** The tips the form shows, each as "title: text" on the label "tipscontent". */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        List<TipsInfo> tips = getAllTipsInfo();
        if (tips != null && !tips.isEmpty()) {
            StringJoiner text = new StringJoiner("\n");
            tips.forEach(t -> text.add(t.getTitle() + ": " + t.getContent()));
            ((Label) getControl("tipscontent")).setText(text.toString());
        }
    }

    protected abstract List<TipsInfo> getAllTipsInfo();
}

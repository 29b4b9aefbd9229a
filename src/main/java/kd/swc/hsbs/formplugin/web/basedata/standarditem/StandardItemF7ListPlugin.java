/*
 * Limits how many salary items can be picked in the F7 list when it is opened for a salary
 * standard. On the OK button, grade count times rank count times selected items must not exceed
 * LIMIT_DATA_TOTAL. Otherwise the click is cancelled with a tip naming the largest allowed item
 * count.
 */
package kd.swc.hsbs.formplugin.web.basedata.standarditem;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.list.StandardF7FormPlugin;
import kd.bos.list.ListShowParameter;

public class StandardItemF7ListPlugin extends StandardF7FormPlugin {

    private static final int LIMIT_DATA_TOTAL = 100000;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        if ("btnok".equals(source.getKey())) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            if (fsp instanceof ListShowParameter) {
                ListShowParameter lsp = (ListShowParameter) fsp;
                checkSelectCount(lsp, evt);
            }
        }
    }

    private void checkSelectCount(ListShowParameter lsp, BeforeClickEvent evt) {
        // The check runs only when the caller passed salarystditem as the string "true". It then
        // also needs salarygradecount and salaryrankcount as numeric strings, since parseInt
        // throws otherwise.
        if ("true".equals(lsp.getCustomParam("salarystditem"))) {
            ListSelectedRowCollection listSelectedRowCollection = lsp.getListSelectedRowCollection();
            if (listSelectedRowCollection == null) {
                return;
            }

            String salaryGradeCount = (String) lsp.getCustomParam("salarygradecount");
            int gradeCount = Integer.parseInt(salaryGradeCount);
            String salaryRankCount = (String) lsp.getCustomParam("salaryrankcount");
            int rankCount = Integer.parseInt(salaryRankCount);
            int itemCount = listSelectedRowCollection.size();
            // For example, 10 grades, 20 ranks and 501 items give 100200, above 100000, so the
            // click is cancelled and the tip shows 100000/10/20 = 500.
            int total = gradeCount * rankCount * itemCount;
            if (total > LIMIT_DATA_TOTAL) {
                this.getView().showTipNotification(ResManager.loadKDString("当前数据量过大，为保证使用体验，定调薪项目最多可选择{0}个。",
                        "StandardItemF7ListPlugin_0", "swc-hsbs-formplugin", new Object[]{LIMIT_DATA_TOTAL / gradeCount / rankCount}));
                evt.setCancel(true);
            }
        }
    }
}

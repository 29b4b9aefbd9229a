/*
 * Edit-form plugin that narrows the business-field lookup and locks key fields on records that
 * already exist. It registers itself as the F7 listener on the business-field control. When that
 * selector opens, it hides records whose group id is in a fixed pair of ids. Before data binding,
 * any record with a nonzero id gets its number and business field disabled.
 */
package kd.swc.hsbs.formplugin.web.basedata.changereason;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 变动事由-编辑界面插件
 */
public class ChangeReasonEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    private static final String BTN_CLOSE = "btnclose";

    private static final String KEY_BUSSINESSFIELD = "bussinessfield";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registration must happen here for beforeF7Select to receive this control's events;
        // without it the group exclusion is never applied.
        final BasedataEdit businessField = this.getControl(KEY_BUSSINESSFIELD);
        businessField.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        long id = this.getModel().getDataEntity().getLong("id");
        // A record not yet saved carries id 0, so only saved records are locked. For example, id 0
        // leaves both fields editable.
        if (0 != id) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"number", KEY_BUSSINESSFIELD});
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        String name = args.getProperty().getName();
        switch (name) {
            case KEY_BUSSINESSFIELD:
                ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
                List<Long> groupIds = new ArrayList<>(2);
                groupIds.add(1010L);
                groupIds.add(1080L);
                List<QFilter> filters = new ArrayList<>(1);
                QFilter filter = new QFilter("group.id", "not in", groupIds);
                filters.add(filter);
                // The same list object feeds both the tree panel and the grid of the selector, so
                // both hide the same groups.
                showParameter.getTreeFilterParameter().setQFilters(filters);
                showParameter.getListFilterParameter().setQFilters(filters);
                break;
            // Other F7 fields fall through and keep their default filters.
            default:
        }
    }
}

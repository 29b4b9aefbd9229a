// Stand-in for the platform's workflow-designer control, kept plain: once the form is bound it asks the form's designer
// plug-ins for their initial data (billId = the form) and prints it; a script's "designer" step sends a custom event.
package kd.bos.workflow.design.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Out;
import kd.bos.mvc.form.FormView;

public class WorkflowDesignerPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> params = new HashMap<>();
        params.put("billId", getView().getFormShowParameter().getFormId());
        ((FormView) getView()).fire(IWorkflowDesigner.class,
                d -> d.getDesignerInitData(params).forEach((k, v) -> Out.print("designer " + k + "=" + v)));
    }

    /** Stand-in only: the designer sends a custom event to the form's designer plug-ins. */
    public static void customEvent(FormView view, String type, Map<String, Object> param) {
        view.fire(IWorkflowDesigner.class, d -> d.handleCustomEvent(type, param));
    }
}

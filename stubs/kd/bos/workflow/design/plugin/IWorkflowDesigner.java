// Stand-in for the platform's workflow-designer plug-in interface: the designer's initial data and its custom events.
package kd.bos.workflow.design.plugin;

import java.util.Map;

public interface IWorkflowDesigner {
    Map<String, Object> getDesignerInitData(Map<String, Object> params);

    void handleCustomEvent(String type, Map<String, Object> param);
}

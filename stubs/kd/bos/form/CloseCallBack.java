// Stand-in for the platform's close callback: the plug-in (or plug-in class) to tell, and the action id.
package kd.bos.form;

public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }

    /** Stand-in only: whether this callback is meant for the plug-in, by instance or by class name. */
    public boolean isFor(Object candidate) {
        return plugin == candidate || (plugin instanceof String && candidate.getClass().getName().equals(plugin));
    }
}

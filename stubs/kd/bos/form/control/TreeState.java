// Stand-in for the platform's tree state: the checked node ids and the focused node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeState {
    private final List<String> checkedNodeIds = new ArrayList<>();
    private String focusNodeId;
    private final List<Map<String, Object>> selectedNodes = new ArrayList<>();

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }

    /** The checked nodes, each as its id, parent id, text and whether it has children ("isParent"). */
    public List<Map<String, Object>> getSelectedNodes() {
        return selectedNodes;
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    public void setFocusNodeId(String focusNodeId) {
        this.focusNodeId = focusNodeId;
    }

    /** The selected node: the one last clicked or focused. */
    public List<String> getSelectedNodeId() {
        List<String> selected = new ArrayList<>();
        if (focusNodeId != null) {
            selected.add(focusNodeId);
        }
        return selected;
    }
}

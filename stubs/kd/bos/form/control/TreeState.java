// Stand-in for the platform's tree state: the checked node ids and the focused node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class TreeState {
    private final List<String> checkedNodeIds = new ArrayList<>();
    private String focusNodeId;

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    public void setFocusNodeId(String focusNodeId) {
        this.focusNodeId = focusNodeId;
    }
}

// Stand-in for the platform's tree control: the nodes shown, checked, focused and expanded, and its click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.host.Out;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        Out.print("tree " + key + " add " + node.getId() + " parent=" + node.getParentid() + " text=" + node.getText()
                + (node.getIsOpened() ? " opened" : ""));
    }

    public void addNodes(List<TreeNode> added) {
        added.forEach(this::addNode);
    }

    public void deleteAllNodes() {
        nodes.clear();
        Out.print("tree " + key + " clear");
    }

    public void checkNodes(List<TreeNode> checked) {
        if (!checked.isEmpty()) {
            Out.print("tree " + key + " check " + String.join(",", checked.stream().map(TreeNode::getId).toList()));
        }
    }

    public void focusNode(TreeNode node) {
        Out.print("tree " + key + " focus " + node.getId());
    }

    public void expand(String nodeId) {
        Out.print("tree " + key + " expand " + nodeId);
    }

    /** Stand-in only: the user clicks a node; every click listener hears it. */
    public void fireNodeClick(String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, nodeId);
        new ArrayList<>(clickListeners).forEach(l -> l.treeNodeClick(event));
    }
}

// Stand-in for the platform's tree view: its nodes, checked and focused nodes, and node clicks sent to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.host.Out;

/**
 * Keeps the added root nodes and a tree state, prints each change as a "tree <key> ..." line, and
 * passes user checks and clicks to their listeners; expand, collapse, show, multi and
 * root-visibility calls only print.
 */
public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState state = new TreeState();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void setMulti(boolean multi) {
        Out.print("tree " + key + " multi=" + multi);
    }

    /** Stand-in only: the user ticks nodes; each is added to the selected nodes and the check listeners hear it. */
    public void check(List<String> nodeIds) {
        for (String nodeId : nodeIds) {
            if (!state.getCheckedNodeIds().contains(nodeId)) {
                state.getCheckedNodeIds().add(nodeId);
                TreeNode node = findNode(nodeId);
                Map<String, Object> selected = new LinkedHashMap<>();
                selected.put("id", nodeId);
                selected.put("parentid", node == null ? null : node.getParentid());
                selected.put("text", node == null ? null : node.getText());
                selected.put("isParent", node != null && node.getChildren() != null && !node.getChildren().isEmpty());
                state.getSelectedNodes().add(selected);
            }
            TreeNodeCheckEvent event = new TreeNodeCheckEvent(this, nodeId, true);
            new ArrayList<>(checkListeners).forEach(l -> l.treeNodeCheck(event));
        }
        Out.print("tree " + key + " checked " + state.getCheckedNodeIds());
    }

    public void deleteAllNodes() {
        nodes.clear();
        state.getCheckedNodeIds().clear();
        Out.print("tree " + key + " cleared");
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        print(node);
    }

    public void addNodes(List<TreeNode> list) {
        list.forEach(this::addNode);
    }

    private void print(TreeNode node) {
        Out.print("tree " + key + " node " + node.getParentid() + "/" + node.getId() + " " + node.getText());
        if (node.getChildren() != null) {
            node.getChildren().forEach(this::print);
        }
    }

    /** Stand-in only: the nodes added, with their children. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeState getTreeState() {
        return state;
    }

    public void expand(String nodeId) {
        Out.print("tree " + key + " expand " + nodeId);
    }

    public void collapse(String nodeId) {
        Out.print("tree " + key + " collapse " + nodeId);
    }

    public void setRootVisible(boolean visible) {
        Out.print("tree " + key + " rootvisible=" + visible);
    }

    public void showNode(String nodeId) {
        Out.print("tree " + key + " show " + nodeId);
    }

    public void focusNode(TreeNode node) {
        state.setFocusNodeId(node.getId());
        Out.print("tree " + key + " focus " + node.getId());
    }

    public void checkNodes(List<TreeNode> list) {
        list.forEach(n -> {
            // Unlike check, this adds no selected-node maps and tells no listener.
            if (!state.getCheckedNodeIds().contains(n.getId())) {
                state.getCheckedNodeIds().add(n.getId());
            }
        });
        Out.print("tree " + key + " checked " + state.getCheckedNodeIds());
    }

    public void uncheckNodes(List<String> nodeIds) {
        state.getCheckedNodeIds().removeAll(nodeIds);
        Out.print("tree " + key + " checked " + state.getCheckedNodeIds());
    }

    /** Clicks a node: the tree's listeners hear it, as when the user clicks it. */
    public void treeNodeClick(String parentId, String nodeId) {
        Out.print("tree " + key + " click " + nodeId);
        state.setFocusNodeId(nodeId);
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(listeners).forEach(l -> l.treeNodeClick(event));
    }

    /** Stand-in only: the node with the id among the nodes added, or null. */
    public TreeNode findNode(String nodeId) {
        for (TreeNode node : nodes) {
            // Searches each root's subtree with no depth limit, returning the first match.
            TreeNode found = node.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void uncheckNode(String nodeId) {
        uncheckNodes(java.util.Collections.singletonList(nodeId));
    }

    /** Shows a node's text and children again. */
    public void updateNode(TreeNode node) {
        nodes.removeIf(n -> n.getId() != null && n.getId().equals(node.getId()));
        nodes.add(node);
        print(node);
    }
}

// Stand-in for the platform's tree-list model: keeps the root with its nodes, the tree filters and the query options.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {
    private TreeNode root;
    private Object currentNodeId;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    /** Hangs the node under the node with the parent id (searched from the root). */
    @Override
    public void addNode(String parentId, TreeNode node) {
        TreeNode parent = root == null ? null : root.getTreeNode(parentId, Integer.MAX_VALUE);
        if (parent != null) {
            parent.addChild(node);
        }
    }

    @Override
    public void addNodes(String parentId, List<TreeNode> nodes) {
        nodes.forEach(node -> addNode(parentId, node));
    }

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }
}

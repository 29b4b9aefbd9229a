// Stand-in for the platform's tree-list model: the tree's root, current node, nodes and filters.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    void addNode(String parentId, TreeNode node);

    void addNodes(String parentId, List<TreeNode> nodes);

    List<QFilter> getTreeFilter();
}

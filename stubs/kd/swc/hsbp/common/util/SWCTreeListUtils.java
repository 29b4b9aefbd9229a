// Replacement for the sibling module's tree-list helper (kd.swc.hsbp): the leaves under a tree node.
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class SWCTreeListUtils {
    /** The ids of the leaf nodes under the node (the node itself when it has no children). */
    public static List<String> getLeafNodesId(TreeNode node) {
        List<String> ids = new ArrayList<>();
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            ids.add(node.getId());
            return ids;
        }
        node.getChildren().forEach(child -> ids.addAll(getLeafNodesId(child)));
        return ids;
    }
}

package kd.swc.hsbs.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * Helpers for tree nodes.
 */
public final class TreeUtils {

    private TreeUtils() {
    }

    /** The ids of a node and all its descendants, as numbers; ids that are not numbers are left out. */
    public static List<Long> getSubNodes(TreeNode node) {
        List<Long> ids = new ArrayList<>();
        collect(node, ids);
        return ids;
    }

    private static void collect(TreeNode node, List<Long> ids) {
        if (node == null) {
            return;
        }
        try {
            ids.add(Long.valueOf(node.getId()));
        } catch (NumberFormatException e) {
            // a node without a numeric id (a root) adds only its children
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collect(child, ids);
            }
        }
    }
}

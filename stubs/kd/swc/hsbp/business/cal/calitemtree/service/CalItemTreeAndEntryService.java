// Replacement for the sibling module's tree-and-entry service (kd.swc.hsbp): search the item tree, move checked items
// into the selection entry and back out, search the entry, and return the entry's rows to the opener.
package kd.swc.hsbp.business.cal.calitemtree.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;

public class CalItemTreeAndEntryService extends CalItemTreeService {
    private final String entryKey;

    public CalItemTreeAndEntryService(TreeView treeView, IFormView view, List<String> itemEntities, String entryKey) {
        super(treeView, view, itemEntities);
        this.entryKey = entryKey;
    }

    private TreeNode root() {
        return JSON.parseObject(view.getPageCache().get(CACHE_KEY), TreeNode.class);
    }

    private List<TreeNode> leaves() {
        List<TreeNode> leaves = new ArrayList<>();
        root().getChildren().forEach(c -> {
            if (c.getChildren() != null) {
                leaves.addAll(c.getChildren());
            }
        });
        return leaves;
    }

    /** Shows only the items whose text holds the search text (all items for an empty text); returns them. */
    public List<TreeNode> searchTree(String text) {
        TreeNode root = root();
        List<TreeNode> found = new ArrayList<>();
        for (TreeNode category : root.getChildren()) {
            List<TreeNode> kept = new ArrayList<>();
            if (category.getChildren() != null) {
                category.getChildren().stream().filter(n -> text == null || n.getText().contains(text)).forEach(kept::add);
            }
            category.setChildren(kept);
            found.addAll(kept);
        }
        treeView.deleteAllNodes();
        treeView.addNode(root);
        return found;
    }

    /** Checks the nodes whose ids are among the ids given. */
    public void checkSelectedTreeNode(List<TreeNode> nodes, Set<String> nodeIds) {
        List<TreeNode> checked = new ArrayList<>();
        nodes.stream().filter(n -> nodeIds.contains(n.getId())).forEach(checked::add);
        if (!checked.isEmpty()) {
            treeView.checkNodes(checked);
        }
    }

    /** Selects the entry rows whose fields hold the search text. */
    public void searchEntry(String text, List<String> fields) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        List<Integer> matched = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            for (String field : fields) {
                String value = rows.get(i).getString(field);
                if (value != null && text != null && value.contains(text)) {
                    matched.add(i);
                    break;
                }
            }
        }
        ((EntryGrid) view.getControl(entryKey)).selectRows(matched.stream().mapToInt(Integer::intValue).toArray());
    }

    /** The checked items not yet in the entry (matched on the node-id field), as their data maps. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> addColumn(String nodeIdField) {
        Set<String> present = new LinkedHashSet<>();
        view.getModel().getEntryEntity(entryKey).forEach(r -> present.add(r.getString(nodeIdField)));
        List<String> checked = treeView.getTreeState().getCheckedNodeIds();
        List<Map<String, Object>> added = new ArrayList<>();
        for (TreeNode leaf : leaves()) {
            if (checked.contains(leaf.getId()) && !present.contains(leaf.getId())) {
                added.add((Map<String, Object>) leaf.getData());
            }
        }
        return added;
    }

    public void batchCreateNewEntryRow(List<Map<String, Object>> rows) {
        if (rows.isEmpty()) {
            return;
        }
        TableValueSetter setter = new TableValueSetter();
        List<String> fields = new ArrayList<>(rows.get(0).keySet());
        fields.forEach(setter::addField);
        rows.forEach(row -> setter.addRow(fields.stream().map(row::get).toArray()));
        view.getModel().batchCreateNewEntryRow(entryKey, setter);
    }

    /** Removes the selected entry rows and unchecks their items in the tree. */
    public void removeColumn(String nodeIdField) {
        EntryGrid grid = view.getControl(entryKey);
        int[] selected = grid.getSelectRows();
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        List<String> nodeIds = new ArrayList<>();
        for (int i : selected) {
            nodeIds.add(rows.get(i).getString(nodeIdField));
        }
        view.getModel().deleteEntryRows(entryKey, selected);
        grid.selectRows(new int[0]);
        treeView.uncheckNodes(nodeIds);
    }

    /** Hands the entry's rows to the opener and closes. */
    public void returnData() {
        view.returnDataToParent(view.getModel().getEntryEntity(entryKey));
        view.close();
    }
}

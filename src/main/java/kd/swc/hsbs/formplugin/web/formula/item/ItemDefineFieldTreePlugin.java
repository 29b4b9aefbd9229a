/*
 * A field-picker dialog that shows a tree built from the JSON root node passed in the "treenodes"
 * custom parameter and returns the selection to the parent when OK is pressed. The selection is
 * kept in the page cache under "nodeids": a node click stores that node's id, a check stores a
 * JSON list of all selected nodes, and in multi mode the ids passed in "nodeids" seed the cache at
 * open. OK returns the cached value, or an empty string when there is none. The "ismulti"
 * parameter switches the tree between single and multiple selection.
 */
package kd.swc.hsbs.formplugin.web.formula.item;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 获取薪酬范围字段及子实体字段树的表单
 *
 */
public class ItemDefineFieldTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener {

    private static final Log log = LogFactory.getLog(ItemDefineFieldTreePlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // Both buttons share click(); OK returns data before closing, while cancel only closes.
        addClickListeners(new String[] {"btnok", "btncancel"});
        // 增加树的点击监听事件
        TreeView tv = (TreeView) this.getView().getControl("tv_fields");
        tv.addTreeNodeClickListener(this);
        tv.addTreeNodeCheckListener(this);
        if (!isMultiSelected()) // 非多选
            tv.setMulti(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
            // Holds whatever was written last: one id from a click, a JSON list from a check, or
            // the comma-separated ids passed in at open.
            String currNodeId = this.getPageCache().get("nodeids");
            if (StringUtils.isNotBlank(currNodeId)) {
                this.getView().returnDataToParent(currNodeId);
            } else {
                this.getView().returnDataToParent("");
            }
        }
        this.getView().close();
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        String json = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
        if (StringUtils.isNotBlank(json)) {
            fillTreeNodes(json);
        }
    }

    /**
     * 树节点选中
     *
     * @param event
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        String cacheNodes = "";
        TreeView treeView = (TreeView) event.getSource();
        // Serializes the whole current selection, not just the toggled node; if serialization
        // fails the error is logged and an empty string is cached, so OK would then return "".
        List<Map<String, Object>> checkedNodeMap = treeView.getTreeState().getSelectedNodes();
        if (checkedNodeMap != null) {
            try {
                cacheNodes = SWCJSONUtils.toString(checkedNodeMap);
            } catch (IOException e1) {
                log.error(e1);
            }
        }
        this.getPageCache().put("nodeids", cacheNodes);
    }

    /**
     * 树节点点击
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId(); // 选中的id
        // Clicks without an id are ignored and leave the previously cached selection in place.
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }
        this.getPageCache().put("nodeids", nodeId);
    }

    /**
     * 初始化树节点
     *
     * @param strJson
     */
    private void fillTreeNodes(String strJson) {
        // Rebuilds the tree from the passed JSON and, in multi mode, pre-checks the nodes listed
        // in the "nodeids" parameter.
        TreeNode rootNode = SerializationUtils.fromJsonString(strJson, TreeNode.class);
        TreeView tree = (TreeView) this.getView().getControl("tv_fields");
        tree.addNode(rootNode);
        if (isMultiSelected()) {
            tree.setMulti(true);
            String cacheNodeIds = (String) this.getView().getFormShowParameter().getCustomParam("nodeids");
            // 处理多选
            if (SWCStringUtils.isNotEmpty(cacheNodeIds)) {
                // The cache is seeded with the passed ids even if none of them is found in the
                // tree, so OK returns them unchanged unless the user changes the selection.
                this.getPageCache().put("nodeids", cacheNodeIds);
                String[] arr = SWCStringUtils.split(cacheNodeIds, ",");
                List<TreeNode> selectedNodes = new ArrayList<>();
                for (String nodeId : arr) {
                    TreeNode node = rootNode.getTreeNode(nodeId, 5);
                    // Ids that do not resolve to a node are skipped, and checkNodes is only called
                    // when at least one matched.
                    if (node != null) {
                        selectedNodes.add(node);
                    }
                }
                if (selectedNodes.size() > 0) {
                    tree.checkNodes(selectedNodes);
                }
            }
        }
    }

    private boolean isMultiSelected() {
        String isMulti = (String) this.getView().getFormShowParameter().getCustomParam("ismulti");
        if (SWCStringUtils.isEmpty(isMulti)) {
            return false;
        }
        // "true" in any case or "1" enables multi select; a missing, empty or any other value
        // means single select.
        return isMulti.equalsIgnoreCase("true") || isMulti.equalsIgnoreCase("1") ? true : false;
    }
}

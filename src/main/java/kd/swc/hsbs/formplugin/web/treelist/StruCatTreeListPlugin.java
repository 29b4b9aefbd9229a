/*
 * Builds a left-hand tree of pay-structure tag categories beside a list and filters the list by
 * the chosen node. initializeTree creates a fixed root with id 100000, stores it in the tree
 * model, then adds category rows as child nodes. refreshNode and buildTreeListFilter both look
 * nodes up from that model root. Clicking a node caches its id under the pagecache key when it is
 * a leaf and clears the key otherwise.
 */
package kd.swc.hsbs.formplugin.web.treelist;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.util.SWCTreeListUtils;
import kd.swc.hsbs.service.StruTagCatServiceHelper;

/**
 * @Description 薪酬构成标签分组左侧树列表
 */
public class StruCatTreeListPlugin extends StandardTreeListPlugin implements SearchEnterListener, TreeNodeClickListener {

	/**
	 * Second argument passed to every getTreeNode lookup in this class.
	 */
	private static final int CHILDREN_LEVEL = 10;

	/**
	 * The root must be in the tree model before loadChildNode runs, because level-1 categories are
	 * attached under its id 100000.
	 */
	public void initializeTree(EventObject eventObject) {
		// 获取根节点
		TreeNode root = this.initRootNode();
		// 设置根节点
		this.getTreeModel().setRoot(root);
		// 设置当前节点
		this.getTreeModel().setCurrentNodeId(root.getId());

		// 将根节点添加到树控件中
		TreeView treeView = this.getView().getControl("treeview");
		treeView.addNode(root);
		// 加载子节点
		this.loadChildNode();
		// 设置树焦点节点
		treeView.focusNode(root);
	}

	@Override
	public void refreshNode(RefreshNodeEvent nodeEvent) {
		super.refreshNode(nodeEvent);
		// 加载树与列表联动子节点数据
		TreeNode root = this.getTreeModel().getRoot();
		String nodeId = (String) nodeEvent.getNodeId();
		// The node is looked up in this plugin's own model, so the children handed to the event
		// are the ones built by loadChildNode.
		TreeNode currNode =  root.getTreeNode(nodeId, CHILDREN_LEVEL);
		// 设置事件子节点的值
		nodeEvent.setChildNodes(currNode.getChildren());
	}

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		TreeView treeView = this.getView().getControl("treeview");
		// 添加树节点单击事件监听
		treeView.addTreeNodeClickListener(this);
	}

	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		TreeView treeView = this.getView().getControl("treeview");
		// 展开根节点
		treeView.expand("100000");
	}

	public void buildTreeListFilter(BuildTreeListFilterEvent event) {
		// 树列表联动关系，按当前节点下的叶子节点过滤
		TreeNode root = getTreeModel().getRoot();
		String currNodeId = (String) event.getNodeId();
		TreeNode currNode =  root.getTreeNode(currNodeId, CHILDREN_LEVEL);
		// Only leaf ids under the current node reach the filter, and they are parsed as longs, so
		// each id must be numeric.
		List<String> childIds = SWCTreeListUtils.getLeafNodesId(currNode);
		List<Long> childIdLong = childIds.stream()
				.map(id -> Long.parseLong(id)).collect(Collectors.toList());

		QFilter filter = new QFilter("struinscategory.id", "in", childIdLong);
		event.addQFilter(filter);
		event.setCancel(true);
	}


	/**
	 *  功能描述：树节点单击事件，记录所点击的叶子节点
	 * @param evt
	 */
	public void treeNodeClick(TreeNodeEvent evt) {
		TreeNode root = getTreeModel().getRoot();
		String nodeId = (String) evt.getNodeId();
		TreeNode currNode =  root.getTreeNode(nodeId, CHILDREN_LEVEL);
		// A null child list marks a leaf; a node with any child list, even an empty one, clears
		// the cached id.
		if (currNode.getChildren() == null) {
			// 最后一层子节点的id放入缓存中
			getPageCache().put("pagecache", nodeId);
		} else {
			getPageCache().put("pagecache", null);
		}
	}

	/**
	 * 功能描述：初始化根节点
	 * @return
	 */
	private TreeNode initRootNode() {
		TreeNode root = new TreeNode();
		// 根节点ID初始化为：100000
		root.setId("100000");
		// 根节点Name初始化为：薪酬构成标签
		root.setText(ResManager.loadKDString("薪酬构成标签", "StruCatTreeListPlugin_0", "swc-hsbs-formplugin", new Object[0]));
		// 根节点Data初始化为：""
		root.setData("");
		// 根节点父ID初始化为：""
		root.setParentid("");
		// 设置根节点打开状态为：打开
		root.setIsOpened(true);
		return root;
	}

	/**
	 * 功能描述：加载树列表子节点
	 */
	private void loadChildNode() {
		TreeView treeView = this.getView().getControl("treeview");
		ITreeModel treeModel = this.getTreeModel();
		List<DynamicObject> categories = StruTagCatServiceHelper.getAllData();
		String parentId;
		TreeNode node;
		// Passes run for levels 1, 2 and 3 in order, so a parent added in an earlier pass exists
		// before its children. A category with any other level is never added.
		for (int i = 1; i < 4; i++) {
			for (DynamicObject category : categories) {
				if (i == category.getInt("categorylevel")) {
					if (i == 1) {
						node = new TreeNode("100000",category.getString("id"), category.getString("name"));
						parentId = "100000";
					} else {
						// For levels 2 and 3 the parent column supplies the parent id. For
						// example, a level-2 row points at a level-1 id that was added in the
						// first pass.
						parentId = category.getString("parent");
						node = new TreeNode(category.getString("parent"),category.getString("id"), category.getString("name"));
					}
					treeModel.addNode(parentId, node);
					treeView.addNode(node);
				}
			}
		}
	}

}

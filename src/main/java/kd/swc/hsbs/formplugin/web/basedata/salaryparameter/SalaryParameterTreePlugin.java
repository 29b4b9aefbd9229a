/*
 * Builds a two-level tree of enabled, audited salary parameter entries and embeds the page of the
 * chosen node in a content panel. initTreeItem queries root entries and their leaf children,
 * stores all nodes as JSON in the page cache under TREE_NODE_MAP, and opens a default node. Tree
 * clicks and search hits record the target form and node id in the page cache ("waitFormId",
 * "waitNodeId"), and showNodeView opens that form. If the embedded page recorded under
 * PARAM_PAGEID has unsaved changes, switching nodes and closing first ask for confirmation, and
 * confirmCallBack finishes or undoes the step.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 薪酬福利薪酬参数配置-参数查询
 */
public class SalaryParameterTreePlugin extends SWCDataBaseEdit implements TreeNodeClickListener, SearchEnterListener {
	
	private static final String CONTENT_PANEL = "contentpanel";
	private static final String TREE_VIEW = "treeview";
	private static final String KEY_SEARCH = "searchap";
	/**
	 * Page-cache key for the page id of the embedded parameter view that checkDataChange inspects.
	 */
	private static final String PARAM_PAGEID = "PARAM_PAGEID";
	private static final String CONFIRM_CALL_SAVE =  "confirm_call_save";
	private static final String CONFIRM_CALL_CLOSE = "confirm_call_close";
	/**
	 * Page-cache key for a map from node id to "1" (expanded) or "0" (collapsed), kept by
	 * openOrCloseNode.
	 */
	private static final String KEY_PARAMETER_NODE = "salaryparameternode";
	
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		TreeView treeView = this.getView().getControl(TREE_VIEW);
		treeView.addTreeNodeClickListener(this);
		Search search = this.getView().getControl(KEY_SEARCH);
		search.addEnterListener(this);
	}
	
	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		this.initTreeItem();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void treeNodeClick(TreeNodeEvent evt) {
		// Values read back this way go through changeTreeNodeObj before use rather than being
		// treated as TreeNode directly.
		Map<String, TreeNode> TREE_NODE_MAP = (Map<String, TreeNode>) SerializationUtils
				.fromJsonString(getView().getPageCache().get("TREE_NODE_MAP"), Map.class);
		String nodeId = evt.getNodeId().toString();
		if(TREE_NODE_MAP==null){
			return;
		}
		// The expand/collapse toggle happens before the change check, so it takes effect even if
		// the user later chooses to return to editing.
		this.openOrCloseNode(nodeId);
		TreeNode treeNode = changeTreeNodeObj(TREE_NODE_MAP.get(nodeId));
		String waitFormId = treeNode.getData() != null ? String.valueOf(treeNode.getData()) : null;
		// The pending target is cached before the check so that the Yes answer in confirmCallBack
		// can open it through showNodeView.
		this.getPageCache().put("waitFormId", waitFormId);
		this.getPageCache().put("waitNodeId", treeNode.getId());
		
		// True means a confirm dialog is now open and the switch is deferred to confirmCallBack;
		// false means the page opens immediately.
		if(!checkDataChange(CONFIRM_CALL_SAVE)){
			this.showNodeView();
		}
		
	}
	
	@SuppressWarnings("unchecked")
	private void openOrCloseNode(String nodeId) {
		// 记录是否打开
		SWCPageCache swcPageCache = new SWCPageCache(this.getView());
		Map<String, String> nodeMap = (Map<String, String>) swcPageCache.get(KEY_PARAMETER_NODE, Map.class);
		TreeView treeView = this.getView().getControl(TREE_VIEW);
		// Trace: a click on a node recorded as "0" expands it and stores "1"; a click on a node
		// recorded as "1", or one not yet recorded, collapses it and stores "0".
		if (nodeMap != null && !nodeMap.isEmpty()) {
			String result = nodeMap.get(nodeId);
			if (null != result && !"1".equals(result)) {
				treeView.expand(nodeId);
				nodeMap.put(nodeId, "1");
			} else {
				treeView.collapse(nodeId);
				nodeMap.put(nodeId, "0");
			}
			// The map is put back after the change so the new state persists across requests.
			swcPageCache.put(KEY_PARAMETER_NODE, nodeMap);
		} else {
			// With no recorded state the node is collapsed and a fresh map is started containing
			// just this node.
			treeView.collapse(nodeId);
			Map<String, String> newNodeMap = new HashMap<>();
			newNodeMap.put(nodeId, "0");
			swcPageCache.put(KEY_PARAMETER_NODE, newNodeMap);
		}
	}
	
	// 经 JSON 往返把缓存中的节点对象转为 TreeNode
	private TreeNode changeTreeNodeObj(Object treeNodeObj) {
		String nodeString = SerializationUtils.toJsonString(treeNodeObj);
		return SerializationUtils.fromJsonString(nodeString, TreeNode.class);
	}
	
	/**
	 * Returns false, with no dialog, when no embedded page id is cached, the view cannot be found,
	 * or its model reports no change.
	 */
	private boolean checkDataChange(String callBackId) {
		String paramPageId = this.getPageCache().get(PARAM_PAGEID);
		if (paramPageId == null) {
			return false;
		}

		IFormView paramView = this.getView().getView(paramPageId);
		if (paramView == null) {
			return false;
		}

		boolean isChange = paramView.getModel().getDataChanged();

		if (isChange) {
			Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "SalaryParameterTreePlugin_0", "swc-hsbs-formplugin", new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SalaryParameterTreePlugin_1", "swc-hsbs-formplugin", new Object[0]));
			String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n"
					+ "若不保存，将丢失这些更改。", "SalaryParameterTreePlugin_2", "swc-hsbs-formplugin", new Object[0]);
			// Turns the text sequence backslash-r-backslash-n, as it may appear in loaded resource
			// text, into a real line break.
			msg = msg.replaceAll("\\\\r\\\\n", "\r\n");
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, this);
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			// The model's change description is passed as the dialog's detail text; the answer
			// comes back through confirmCallBack under callBackId.
			this.getView().showConfirm(msg, paramView.getModel().getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
		}

		return isChange;
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		if (CONFIRM_CALL_SAVE.equals(event.getCallBackId())) {
			// Yes ("直接退出") discards edits by opening the pending node; any other answer refocuses
			// the node whose page is still shown.
			if (event.getResult().equals(MessageBoxResult.Yes)) {
				this.showNodeView();
			} else {
				@SuppressWarnings("unchecked")
				Map<String, TreeNode> TREE_NODE_MAP = (Map<String, TreeNode>) SerializationUtils
						.fromJsonString(getView().getPageCache().get("TREE_NODE_MAP"), Map.class);
				TreeView treeView = this.getView().getControl(TREE_VIEW);
				treeView.focusNode(changeTreeNodeObj(TREE_NODE_MAP.get(this.getPageCache().get("lastNodeId"))));
			}
		} else if (CONFIRM_CALL_CLOSE.equals(event.getCallBackId())) {
			if (event.getResult().equals(MessageBoxResult.Yes)) {
				String paramPageId = this.getPageCache().get(PARAM_PAGEID);
				IFormView paramView = this.getView().getView(paramPageId);
				// Clearing the dirty flag lets the repeated beforeClosed check return false, so
				// the close goes through instead of asking again.
				paramView.getModel().setDataChanged(false);

				this.getView().close();
			}
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void search(SearchEnterEvent event) {
		String text = event.getText();
		Map<String, TreeNode> TREE_NODE_MAP = (Map<String, TreeNode>) SerializationUtils
				.fromJsonString(getView().getPageCache().get("TREE_NODE_MAP"), Map.class);
		// Only the first node whose text contains the query is handled, in the map's iteration
		// order rather than tree order; an empty query matches whichever entry comes first.
		for (Map.Entry<String, TreeNode> treeNodeEntry : TREE_NODE_MAP.entrySet()) {
			TreeNode treeNode = changeTreeNodeObj(treeNodeEntry.getValue());
			String treeNodeText = treeNode.getText();
			if (!treeNodeText.contains(text)) {
				continue;
			}
			TreeView treeView = this.getView().getControl(TREE_VIEW);
			treeView.focusNode(treeNode);
			// The parent is expanded so a level-2 hit becomes visible; root nodes have no parent
			// id set.
			treeView.expand(treeNode.getParentid());
			treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
			break;
		}
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent event) {
		// Cancelling the close keeps the form open while the dialog is shown; its Yes answer
		// closes the view in confirmCallBack.
		if(checkDataChange(CONFIRM_CALL_CLOSE)) {
			event.setCancel(true);
		}
	}
	
	private void initTreeItem() {
		Map<String, TreeNode> TREE_NODE_MAP = new HashMap<>(16);
		List<TreeNode> ROOT_TREE_NODE_LIST = new ArrayList<>(10);
		String appNumber = this.getAppNumber();
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryparamcfg");
		// Only enabled entries with status "C" are loaded, limited to the current app when the
		// form was opened with an app id.
		QFilter filter = new QFilter("enable", "=", "1");
		filter.and(new QFilter("status", "=", "C"));
		if (!StringUtils.isEmpty(appNumber)) {
			filter.and("app.number", "=", appNumber);
		}
		String orderBys = "index";// 展示顺序
		// 获取根节点列表
		DynamicObject[] rootObjects = helper.query("id,name,page",
				new QFilter[] { filter, new QFilter("level", "=", 1)}, orderBys);
		if (rootObjects != null && rootObjects.length != 0) {
			for (DynamicObject object : rootObjects) {
				String id = object.getString("id");
				String name = object.getString("name");
				String page = object.getString("page");
				TreeNode node = new TreeNode();
				node.setId(id);
				node.setText(name);
				node.setData(page);
				node.setExpend(true);
				node.setIsOpened(true);
				ROOT_TREE_NODE_LIST.add(node);
				TREE_NODE_MAP.put(id, node);
			}
			// The first root by index decides which child is selected by default.
			DynamicObject firstDynamicObject = rootObjects[0];
			String firstDynamicObjectId = firstDynamicObject.getString("id");
			TreeNode selectChildNode = null;
			// 获取子节点列表
			filter.and("level", "=", 2);
			filter.and("isleaf", "=", Boolean.TRUE);
			if (!StringUtils.isEmpty(appNumber)) {
				filter.and("app.number", "=", appNumber);
			}
			DynamicObject[] twoObjects = helper.query("id,name,isleaf,parent,page", new QFilter[] { filter }, orderBys);
			if (twoObjects != null && twoObjects.length > 0) {
				for (DynamicObject object : twoObjects) {
					String id = object.getString("id");
					String name = object.getString("name");
					String page = object.getString("page");
					TreeNode node = new TreeNode();
					node.setId(id);
					node.setText(name);
					node.setData(page);
					node.setExpend(true);
					node.setIsOpened(true);
					// 获取父节点id
					DynamicObject parent = object.getDynamicObject("parent");
					String parentId = parent.getString("id");
					// Each match overwrites the previous one, so the default selection is the last
					// leaf, by index, under the first root.
					if(SWCStringUtils.equals(firstDynamicObjectId, parentId)) {
						selectChildNode = node;
					}
					TreeNode parentNode = TREE_NODE_MAP.get(parentId);
					// Children whose parent is not a loaded root are dropped from the tree and
					// from TREE_NODE_MAP.
					if (parentNode != null) {
						node.setParentid(parentId);
						parentNode.addChild(node);
						TREE_NODE_MAP.put(id, node);
					}
				}
			}
			
			TreeView treeView = this.getView().getControl(TREE_VIEW);
			treeView.addNodes(ROOT_TREE_NODE_LIST);
			if(selectChildNode == null) {
				// Falls back to the first root when the first root has no leaf children.
				selectChildNode = ROOT_TREE_NODE_LIST.get(0);
			}
			treeView.setRootVisible(true);
			treeView.focusNode(selectChildNode);
			
			// The node's data holds the form id of its page, taken from the "page" field.
			String waitFormId = selectChildNode.getData() != null ? String.valueOf(selectChildNode.getData()) : null;
			this.getPageCache().put("waitFormId", waitFormId);
			this.getPageCache().put("waitNodeId", selectChildNode.getId());
			
			// 显示默认选中节点的页面
			this.showNodeView();
			// 加载树形数据 TREE_NODE_MAP
			this.getPageCache().put("TREE_NODE_MAP", SerializationUtils.toJsonString(TREE_NODE_MAP));
		} else {
			// 加载树形数据 TREE_NODE_MAP
			this.getPageCache().put("TREE_NODE_MAP", SerializationUtils.toJsonString(TREE_NODE_MAP));
		}
	}
	
	/**
	 * 由waitFormId决定打开哪个form
	 */
	private void showNodeView() {
		// The previous embedded page id is cleared before the new form opens, so a later
		// checkDataChange finds no page id under this key.
		this.getPageCache().remove(PARAM_PAGEID);
		String waitFormId = this.getPageCache().get("waitFormId");
		String waitNodeId = this.getPageCache().get("waitNodeId");
		// A node without a page form id hides the panel instead of opening a form, e.g. a root
		// whose "page" is empty.
		if (SWCStringUtils.isNotEmpty(waitFormId) && waitNodeId != null) {
			this.getView().setVisible(Boolean.TRUE, new String[] { CONTENT_PANEL });
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(waitFormId);
			// The node id reaches the embedded form as custom parameter "id".
			showParameter.setCustomParam("id", waitNodeId);
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);// 嵌入
			showParameter.getOpenStyle().setTargetKey(CONTENT_PANEL);
			this.getView().showForm(showParameter);
			// Remembered so that answering other than Yes in the save-confirm dialog can refocus
			// this node.
			this.getPageCache().put("lastNodeId", waitNodeId);
		} else {
			// 无数据就隐藏容器框
			this.getView().setVisible(Boolean.FALSE, new String[] { CONTENT_PANEL });
		}
	}
	
	private String getAppNumber() {
		// The app id of the show parameter is used as the app.number filter value; when empty,
		// entries from every app are loaded.
		return this.getView().getFormShowParameter().getAppId();
	}

}

/*
 * Builds the category tree on the left of a business-item list opened for selection, and filters
 * the list to the clicked category. initializeTree sets a fixed root node "100000" in both the
 * tree model and the "treeview" control. It then calls loadChildNode, which queries
 * hsbs_bizitemcategory through getAllCategoryData and hangs each category under that root. If the
 * form was opened with the custom parameter filterLeftTree, only categories referenced by business
 * items that pass the list's filters plus an org-permission filter are shown. Node refreshes are
 * answered from the tree model, and a node selection turns that node's subtree into an "in" filter
 * on bizitemcategory.id.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitem;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbs.common.util.TreeUtils;

public class BizItemTreeListF7Plugin extends StandardTreeListPlugin implements SearchEnterListener,TreeNodeClickListener{
	/**
	 * Serves both as the search depth for getTreeNode lookups below the root and as the initial
	 * capacity of the child list.
	 */
	private static final int CHILDREN_LEVEL = 10;
	/**
	 * Order matters: the root must be in the model before loadChildNode adds children under its
	 * id, and in the view before the child nodes are added to the view.
	 */
	public void initializeTree(EventObject event) {
        TreeNode rootNode = initRootNode();
        getTreeModel().setRoot(rootNode);
        getTreeModel().setCurrentNodeId(rootNode.getId());
        TreeView treeView = (TreeView) this.getView().getControl("treeview");
        treeView.addNode(rootNode);
        loadChildNode();
        treeView.focusNode(rootNode);
    }

    private TreeNode initRootNode() {
        TreeNode rootNode = new TreeNode();
        // This id is repeated in loadChildNode and beforeBindData, so changing it here alone would
        // leave the categories attached to a node that does not exist.
        String ROOTID = "100000";
        rootNode.setId(ROOTID);
        rootNode.setText(ResManager.loadKDString("业务项目类别", "TaxItemTreeListF7Plugin_0", "sit-sitbs-formplugin", new Object[0]));
        // Empty data and parent id mark this node as the top of the tree.
        rootNode.setData("");
        rootNode.setParentid("");
        rootNode.setIsOpened(Boolean.valueOf(true));
        return rootNode;
    }

    private void loadChildNode() {
        TreeView treeView = (TreeView) this.getView().getControl("treeview");
        ITreeModel treeModel = getTreeModel();
        String ROOTID ="100000";
        // The LinkedHashMap keeps the "number asc" order of the query, so the tree lists
        // categories by number.
        LinkedHashMap<String, String> nodeTreeMap = this.getAllCategoryData();
        List<TreeNode> newNodeList = new ArrayList<TreeNode>(CHILDREN_LEVEL);
        // Every category becomes a direct child of the root, in the query's number order.
        for (Map.Entry<String, String> eachNodeTreeMap : nodeTreeMap.entrySet()) {
            // The node's parent is the root, its id is the category id as a string, and its text
            // is the category name.
            TreeNode newNode = new TreeNode(ROOTID, eachNodeTreeMap.getKey(), eachNodeTreeMap.getValue());
            newNodeList.add(newNode);
        }
        treeModel.addNodes(ROOTID, newNodeList);
        treeView.addNodes(newNodeList);
    }

    /**
     * Returns a map from category id to category name, built from a single query on
     * hsbs_bizitemcategory.
     */
    private LinkedHashMap<String, String> getAllCategoryData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_bizitemcategory");
        LinkedHashMap<String, String> nodeTreeMap = new LinkedHashMap<String, String>();
        String selectProperties = "id,number,name";
        QFilter qFilter = null;
        // Only when the caller passes filterLeftTree is the query narrowed to categories that
        // actually have matching business items.
        if(customParams.containsKey("filterLeftTree")) {
       	 Set<Long> ids = getEffectiveCategoryIdList();
       	 qFilter =new QFilter("id", "in", ids);
        }
        QFilter[] qFilters = {qFilter};
        String orderby = "number asc";
        DynamicObject[] datasets = serviceHelper.query(selectProperties, qFilters, orderby);
        for (DynamicObject entry : datasets) {
            String id = entry.getString("id");
            String categoryName = entry.getString("name");
            nodeTreeMap.put(id, categoryName);
        }
        return nodeTreeMap;
    }
    @Override
    public void refreshNode(RefreshNodeEvent args) {
        super.refreshNode(args);
        TreeNode rootNode = getTreeModel().getRoot();
        String nodeId = (String) args.getNodeId();
        TreeNode currNode = rootNode.getTreeNode(nodeId, CHILDREN_LEVEL);
        args.setChildNodes(currNode.getChildren());
    }
    
    @Override
    public void registerListener(EventObject e){
    	super.registerListener(e);
    	TreeView treeView = (TreeView) this.getView().getControl("treeview");
    	treeView.addTreeNodeClickListener(this);
    }
    
    @Override
    public void beforeBindData(EventObject e){
    	super.beforeBindData(e);
    	TreeView treeView = (TreeView) this.getView().getControl("treeview");
    	treeView.expand("100000");
    }
 
    /**
     * Collects the ids that TreeUtils.getSubNodes returns for the clicked node and restricts the
     * list to items whose category is among them. The event is then cancelled, so this filter is
     * the tree's only contribution.
     */
    public void buildTreeListFilter(BuildTreeListFilterEvent event) {
    	TreeNode rootNode = getTreeModel().getRoot();
    	String currNodeId = (String) event.getNodeId();
    	TreeNode currNode = rootNode.getTreeNode(currNodeId, CHILDREN_LEVEL);
    	List<Long> childIds = TreeUtils.getSubNodes(currNode);
    	QFilter treeviewfilter = new QFilter("bizitemcategory.id", "in", childIds); 
    	event.addQFilter(treeviewfilter);
    	event.setCancel(true);
    }
    
    /**
     * Deduplicates category ids through a HashSet, so a category used by many business items
     * appears once. If no business item matches, the set is empty.
     */
    private Set<Long> getEffectiveCategoryIdList(){
    	Set<Long> categoryIdList = new HashSet<>(16);
		QFilter orgFilter = getBizItemOrgFilter();
		List<QFilter> filters = ((ListShowParameter)this.getView().getFormShowParameter()).getListFilterParameter().getQFilters();
		// The org-permission filter is added to the list's current filters, so the categories
		// reflect what the list itself would show.
		filters.add(orgFilter);
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
		DynamicObject[] bizItemArr = helper.query("bizitemcategory.id", filters.toArray(new QFilter[]{}));
		if(!SWCArrayUtils.isEmpty(bizItemArr)) {
			for (DynamicObject bizItem : bizItemArr) {
				categoryIdList.add(bizItem.getLong("bizitemcategory.id"));
			}
		}
    	return categoryIdList;
    }
    
    /**
     * With permission on all orgs it returns "1 = 1", which matches every row; otherwise it
     * returns a base-data filter on hsbs_bizitem for the permitted org ids.
     */
    private QFilter getBizItemOrgFilter() {
        String entityName = ((IListView) this.getView()).getBillFormId();
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHLXNRR9KPZ", entityName, "47150e89000000ac");
        String bizItemEntity = "hsbs_bizitem";
        if (hasPermOrgResult.hasAllOrgPerm()) {
            return new QFilter("1", "=", Integer.valueOf(1));
        }
        List<Long> allOrgList = hasPermOrgResult.getHasPermOrgs();
        return SWCPermissionServiceHelper.getBaseDataFilter(bizItemEntity, allOrgList, true);
    }
}

/*
 * Serves a statistics-tag list whose left tree of tag nodes narrows the right-hand grid. setFilter
 * limits the grid to tags that are valid for the orgs in the use-org or create-org filter, caches
 * those org ids under "orgId", and calls initTree. search filters the tree by node text.
 * treeNodeClick reads the node map that initTree serialized into the page cache and filters the
 * grid by the clicked node. Page-cache entries carry state between these requests: initTree leaves
 * the tree alone while "isTreeClick" is "1", which a click sets and a search or a change of orgs
 * sets back to "0".
 */
package kd.swc.hsbs.formplugin.web.basedata.statisticstag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbs.business.statistictag.StatisticsTagHelper;

import org.jetbrains.annotations.NotNull;

/**
 * @description 薪酬统计标签左树结构
 */
public class StatisticTagTreeList extends AbstractTreeListPlugin implements SearchEnterListener, TreeNodeClickListener {

    private static final String KEY_TREEVIEW = "treeviewap";

    /**
     * Page-cache key for a base64-serialized map from node id to TreeNode that covers every node
     * of the last full tree. Only initTree writes it, and treeNodeClick reads it.
     */
    private static final String CACHE_TREE = "treenode";

    /**
     * Page-cache key for the last text typed in the tree search. search stores it and initTree
     * re-applies it, so a rebuilt tree keeps the same matches checked.
     */
    private static final String CACHE_SEARCH_TEXT = "cachesearchtext";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // This is the query's own filter list, so conditions added below narrow the grid directly.
        List<QFilter> filters = event.getQFilters();
        List<String> orgFields = Arrays.asList("useorg.id", "createorg.id");
        // Only the use-org or create-org filter decides the orgs. When both are present, the first
        // one found is used.
        List<QFilter> orgFilters = filters.stream()
                .filter(single -> orgFields.contains(single.getProperty()))
                .collect(Collectors.toList());
        if(SWCListUtils.isEmpty(orgFilters)) {
            // Without an org filter the grid keeps only rows that have a tag set, and the tree is
            // not rebuilt.
            filters.add(new QFilter("statisticstag.id", ">", 0L));
            return;
        }
        QFilter filter = orgFilters.get(0);
        List<Long> orgIdList = new ArrayList<>(10);
        if(filter != null) {
            Object filterValue = filter.getValue();
            // One chosen org arrives as a Long and several arrive as an ArrayList; for example, a
            // value of 100L gives [100]. Any other value type leaves the list empty.
            if(filterValue instanceof Long) {
                orgIdList.add(Long.parseLong(filterValue+""));
            }
            else if(filterValue instanceof ArrayList){
                orgIdList = (List<Long>) filterValue;
            }
        }
        List<DynamicObject> validStatisticsTagObjs = StatisticsTagHelper.getValidStatisticsObjs(orgIdList);
        List<Long> statisticsTagIdList =validStatisticsTagObjs.stream()
                .map(single -> single.getLong("id"))
                .collect(Collectors.toList());
        filters.add(new QFilter("statisticstag.id", "in", statisticsTagIdList));
        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        // A change of orgs clears the click flag so initTree rebuilds the tree for the new orgs.
        List<Long> cachedOrgIdList = swcPageCache.get("orgId", List.class);
        // The lists are compared by their text form. A cached [100, 200] against a new [100, 200]
        // counts as unchanged whatever the list class, but [200, 100] counts as a change.
        if(!String.valueOf(cachedOrgIdList).equals(String.valueOf(orgIdList))) {
            swcPageCache.put("isTreeClick","0");
        }
        swcPageCache.put("orgId",orgIdList);
        initTree(orgIdList);
        // The tag's long number, then the number, becomes the sort order only when no order is
        // already set.
        if(SWCStringUtils.isEmpty(event.getOrderBy())) {
            event.setOrderBy("statisticstag.longnumber asc, number asc");
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        swcPageCache.put(CACHE_SEARCH_TEXT,searchText);
        // Resets the click flag so the next initTree rebuilds. A click sets it to "1", and it
        // stays that way until the next search or a change of orgs.
        swcPageCache.put("isTreeClick","0");
        // These are the orgs setFilter last cached, so the search covers the same org scope as the
        // grid.
        List<Long> orgIdList = swcPageCache.get("orgId", List.class);
        // With empty text the stored search text is also empty, so initTree rebuilds the
        // unfiltered tree with no node checked.
        if(SWCStringUtils.isEmpty(searchText)) {
            initTree(orgIdList);
        }
        else {
            // 选中项
            List<TreeNode> checkNodeList = new ArrayList<>(10);
            // 获取左树所有节点
            List<TreeNode> tagTreeNodes = StatisticsTagHelper.getStatisticsTagTreeNode(orgIdList);
            // 处理逻辑
            List<TreeNode> matchNode = getMatchNode(checkNodeList, searchText, tagTreeNodes);
            // 重新构建树, 选中选中状态
            this.rebuildTree(matchNode, checkNodeList);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        String nodeId = (String) event.getNodeId();
        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        swcPageCache.put("isTreeClick","1");
        String allTreeNodeStr = swcPageCache.get(CACHE_TREE, String.class);
        // The map comes from the last initTree. A search rebuild does not refresh it, but it still
        // holds every node.
        Map<String, TreeNode> nodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(allTreeNodeStr);
        // With nothing cached the grid keeps its current filter, even though the click flag is
        // already "1".
        if(nodeMap == null ||  nodeMap.isEmpty()) {
            return;
        }
        TreeNode node = nodeMap.get(nodeId);
        // The node's data list is joined by the node's own id unless the node is the root. For
        // example, clicking "12" with data ["13","14"] filters the grid to tags 13, 14 and 12. The
        // list belongs to the deserialized copy, so the cached string is unchanged.
        List<String> dataIdList = (List<String>) node.getData();
        if(dataIdList == null) {
            dataIdList = new ArrayList<>(1);
        }
        if( !SWCStringUtils.equals("root",nodeId) ) {
            dataIdList.add(nodeId);
        }
        node.setIsOpened(true);
        reloadItemGrid(dataIdList);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        if(SWCListUtils.isEmpty(commonFilterColumnList)) {
            return;
        }
        // The current user's org becomes the default value of the use-org filter, passed as a
        // string.
        long userOrgId = RequestContext.get().getOrgId();
        for (FilterColumn column : commonFilterColumnList) {
            // Every common filter column is cast to CommonFilterColumn, but only the use-org
            // column is changed.
            CommonFilterColumn commFilter = (CommonFilterColumn)column;
            String fieldName = commFilter.getFieldName();
            if(SWCStringUtils.equals("useorg.id", fieldName)) {
                commFilter.setDefaultValues(new Object[]{userOrgId+""});
                commFilter.setCaption(new LocaleString(ResManager.loadKDString("使用组织", "StatisticTagTreeList_0", "swc-hsbs-formplugin", new Object[0])));
            }
        }
    }

    /**
     * 根据文本框内容过滤节点
     * @param checkNodeList, 选中项节点
     * @param searchText
     * @param tagTreeNodes
     * @return List<TreeNode>
     */
    @NotNull
    private List<TreeNode> getMatchNode(List<TreeNode> checkNodeList, String searchText, List<TreeNode> tagTreeNodes) {
        List<TreeNode> matchNode = new ArrayList<>(10);
        // Collectors.toMap throws IllegalStateException if two nodes share an id.
        Map<String, TreeNode> nodeMap = tagTreeNodes.stream().collect(Collectors.toMap(TreeNode::getId, Function.identity()));
        for (TreeNode node : tagTreeNodes) {
            // The root is kept whatever the text, and it is never checked.
            if(SWCStringUtils.equals("root",node.getId())) {
                matchNode.add(node);
                continue;
            }
            String nodeText = node.getText();
            // With an empty search, each non-root node is added together with its ancestors, and
            // none is checked or opened. addMatchNode drops any node whose parent id is empty.
            if(SWCStringUtils.isEmpty(searchText)) {
                addMatchNode(searchText, matchNode, node, nodeMap);
            }
            else {
                // A case-sensitive substring match checks the node and opens it, then adds it
                // after its ancestors.
                if(nodeText.contains(searchText)) {
                    checkNodeList.add(node);
                    node.setIsOpened(true);
                    addMatchNode(searchText, matchNode, node, nodeMap);
                }
            }
        }
        return matchNode;
    }

    /**
     * 添加节点的同时, 递归添加节点的所有父节点; 默认展开状态
     * @param searchText
     * @param matchNode
     * @param node
     * @param nodeMap
     */
    private void addMatchNode(String searchText, List<TreeNode> matchNode, TreeNode node, Map<String, TreeNode> nodeMap) {
        // Ancestors are added first by recursing up through nodeMap until the parent is "root" or
        // missing. For example, a match C with parent B, where B's parent is A and A's parent is
        // root, yields A, B, C in that order.
        String parentNodeId = node.getParentid();
        if(SWCStringUtils.isEmpty(parentNodeId)) {
            return;
        }
        if(!SWCStringUtils.equals("root", parentNodeId) && nodeMap.get(parentNodeId) != null) {
            addMatchNode(searchText, matchNode, nodeMap.get(parentNodeId), nodeMap);
        }
        // The contains check stops an ancestor shared by several matches from being added twice.
        if(!matchNode.contains(node)) {
            if(SWCStringUtils.isNotEmpty(searchText)) {
                node.setIsOpened(true);
            }
            matchNode.add(node);
        }
    }

    /**
     * 点击树节点后刷新右边列表
     * @param dataIdList
     */
    private void reloadItemGrid(List<String> dataIdList){
        BillList billList = (BillList) this.getControl("billlistap");
        if(SWCListUtils.isEmpty(dataIdList)) {
            return;
        }
        // Node id strings are parsed as longs, so a non-numeric id throws NumberFormatException.
        List<Long> idList = dataIdList.stream().map(single -> Long.parseLong(single)).collect(Collectors.toList());
        QFilter filter = new QFilter("statisticstag.id", "in", idList);
        billList.setFilter(filter);
        this.getView().updateView("billlistap");
    }

    /**
     * 重建树, 存在选中项
     * @param matchNode,
     * @param checkNodeList,
     */
    private void rebuildTree(List<TreeNode> matchNode, List<TreeNode> checkNodeList){
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
        // Unlike initTree, this leaves the cached node map untouched.
        treeView.deleteAllNodes();
        treeView.addNodes(matchNode);
        treeView.checkNodes(checkNodeList);
    }

    /**
     * 初始化左树
     */
    private void initTree(List<Long> orgIdList){
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String isTreeClick = pageCache.get("isTreeClick", String.class);
        // After a node click the tree keeps its state until a search or an org change resets the
        // flag.
        if(SWCStringUtils.equals("1", isTreeClick)) {
            return;
        }
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
        treeView.deleteAllNodes();
        List<TreeNode> tagTreeNodes = StatisticsTagHelper.getStatisticsTagTreeNode(orgIdList);
        Map<String, TreeNode> treeNodeMap = tagTreeNodes
                .stream()
                .collect(Collectors.toMap(TreeNode::getId, Function.identity()));
        // The last search text is re-applied, so changing orgs keeps the same text filter and
        // checked matches.
        String searchText = pageCache.get(CACHE_SEARCH_TEXT, String.class);
        // 选中项
        List<TreeNode> checkNodeList = new ArrayList<>(10);
        List<TreeNode> matchNode = getMatchNode(checkNodeList, searchText, tagTreeNodes);
        // The full map is cached rather than just the matches, so any node shown later can be
        // looked up on click.
        pageCache.put(CACHE_TREE, SerializationUtils.serializeToBase64(treeNodeMap));
        treeView.addNodes(matchNode);
        treeView.checkNodes(checkNodeList);
    }

    private Long getUseOrgId(){
        BillList billList = (BillList) this.getControl("billlistap");
        QFilter filter = billList.getFilter();
        return 0L;
    }
}

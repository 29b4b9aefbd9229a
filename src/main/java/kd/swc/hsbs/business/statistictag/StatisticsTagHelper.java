package kd.swc.hsbs.business.statistictag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Rules for statistics tags (entity hsbs_statisticstag).
 */
public class StatisticsTagHelper {

    private static final String ENTITY_STATISTICSTAG = "hsbs_statisticstag";

    private static final String ROOT_ID = "root";

    /** Items are classed under tags of the last level only: the leaf tags. */
    public static QFilter getTagLevelFilterForStatisticTag() {
        return new QFilter("isleaf", "=", Boolean.TRUE);
    }

    /**
     * The picker's own area condition (area type "1", or the country passed to it) already limits tags by country, so
     * no further country condition is added.
     */
    public static QFilter getCountryFilterForStatisticTag() {
        return null;
    }

    /**
     * The enabled tags that the orgs may use: those created by one of the orgs or by one of their superior orgs (view
     * "29"), parents before children. The ids may come back from a cache as any kind of number.
     */
    public static List<DynamicObject> getValidStatisticsObjs(List<? extends Number> orgIds) {
        Set<Long> createOrgIds = new LinkedHashSet<>();
        for (Object orgId : orgIds == null ? new ArrayList<Number>() : orgIds) {
            long id = ((Number) orgId).longValue();
            createOrgIds.add(id);
            createOrgIds.addAll(OrgUnitServiceHelper.getAllSuperiorOrgs("29", id));
        }
        QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("createorg", "in", createOrgIds));
        return new ArrayList<>(QueryServiceHelper.query(ENTITY_STATISTICSTAG, "id,name,parent,longnumber",
                new QFilter[] {filter}, "longnumber asc, number asc"));
    }

    /**
     * The tree of the tags the orgs may use, as a flat list: first the node "root", then one node per tag (id as text,
     * parent id or "root", name) whose data lists the ids of all its descendants; root's data lists every tag.
     */
    public static List<TreeNode> getStatisticsTagTreeNode(List<? extends Number> orgIds) {
        List<DynamicObject> tags = getValidStatisticsObjs(orgIds);
        Map<String, String> parentOf = new HashMap<>(tags.size());
        for (DynamicObject tag : tags) {
            parentOf.put(tag.getString("id"), tag.getString("parent"));
        }
        TreeNode root = new TreeNode("", ROOT_ID, ResManager.loadKDString("全部", "StatisticsTagHelper_0", "swc-hsbs-business"));
        root.setIsOpened(true);
        root.setData(new ArrayList<String>());
        List<TreeNode> nodes = new ArrayList<>(tags.size() + 1);
        nodes.add(root);
        Map<String, TreeNode> nodeMap = new HashMap<>(tags.size());
        for (DynamicObject tag : tags) {
            String id = tag.getString("id");
            String parentId = parentOf.containsKey(tag.getString("parent")) ? tag.getString("parent") : ROOT_ID;
            TreeNode node = new TreeNode(parentId, id, tag.getString("name") == null ? "" : tag.getString("name"));
            node.setData(new ArrayList<String>());
            nodeMap.put(id, node);
            nodes.add(node);
        }
        for (DynamicObject tag : tags) {
            String id = tag.getString("id");
            addToAncestors(id, parentOf, nodeMap);
            dataOf(root).add(id);
        }
        return nodes;
    }

    /** Adds the id to the data of each ancestor tag. */
    private static void addToAncestors(String id, Map<String, String> parentOf, Map<String, TreeNode> nodeMap) {
        Set<String> seen = new LinkedHashSet<>();
        String parentId = parentOf.get(id);
        while (parentId != null && nodeMap.containsKey(parentId) && seen.add(parentId)) {
            dataOf(nodeMap.get(parentId)).add(id);
            parentId = parentOf.get(parentId);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> dataOf(TreeNode node) {
        return (List<String>) node.getData();
    }
}

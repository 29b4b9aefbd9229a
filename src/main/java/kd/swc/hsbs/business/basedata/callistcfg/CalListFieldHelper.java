/*
 * Builds the object tree in two passes. The first pass collects the numbers of objects that have
 * field records, folding the two person part objects into the person object. The second pass walks
 * all objects sorted by index, makes a node under the root for each object with no parent, and
 * hangs under it each child object whose number was collected. The tree is rebuilt from the
 * database on every call.
 */
package kd.swc.hsbs.business.basedata.callistcfg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The calculation-list objects whose fields can be configured, as a tree: the root "all", the object groups, and under
 * each group the objects that have field records (hsbs_callistfieldcfg). The employee and non-time-sensitive property
 * objects show their fields under the person object, so they get no node of their own.
 */
public class CalListFieldHelper {
    private static final String OBJ_ENTITY = "hsbs_perruleobj";
    private static final String FIELD_ENTITY = "hsbs_callistfieldcfg";
    private static final String ROOT_ID = "all";
    private static final String PERSON_OBJ = "hsas_personhr";
    private static final List<String> PERSON_PART_OBJS = Arrays.asList("hsas_employee", "hsas_pernontsprop");

    private CalListFieldHelper() {
    }

    public static TreeNode queryAndBuildTreeNode() {
        Set<String> objsWithFields = new HashSet<>(16);
        for (DynamicObject field : BusinessDataServiceHelper.load(FIELD_ENTITY, "perruleobj.number", new QFilter[0])) {
            String objNumber = field.getString("perruleobj.number");
            // Because of this folding, fields recorded only on the employee or non-time-sensitive
            // property objects still make hsas_personhr appear in the tree.
            objsWithFields.add(PERSON_PART_OBJS.contains(objNumber) ? PERSON_OBJ : objNumber);
        }
        List<DynamicObject> objs = new ArrayList<>(Arrays.asList(
                BusinessDataServiceHelper.load(OBJ_ENTITY, "id,number,name,index,parent", new QFilter[0])));
        // One sort orders both the groups and the children inside each group, because both loops
        // walk this same sorted list.
        objs.sort(Comparator.comparingInt(obj -> obj.getInt("index")));

        TreeNode root = new TreeNode("", ROOT_ID,
                ResManager.loadKDString("All", "CalListFieldHelper_0", "swc-hsbs-business"));
        for (DynamicObject group : objs) {
            // Only parentless objects become groups. Objects with a parent are visited only by the
            // inner loop.
            if (group.getDynamicObject("parent") != null) {
                continue;
            }
            String groupId = group.getString("id");
            TreeNode groupNode = new TreeNode(ROOT_ID, groupId, group.getString("name"));
            // The inner loop rescans the whole list for each group and matches a child to its
            // group by comparing id strings.
            for (DynamicObject obj : objs) {
                DynamicObject parent = obj.getDynamicObject("parent");
                String objNumber = obj.getString("number");
                if (parent != null && groupId.equals(parent.getString("id")) && !PERSON_PART_OBJS.contains(objNumber)
                        && objsWithFields.contains(objNumber)) {
                    // The child node gets the group id as its parent id and the object number as
                    // its extra value.
                    groupNode.addChild(new TreeNode(groupId, obj.getString("id"), obj.getString("name"), objNumber));
                }
            }
            // A group node is attached only when getChildren is non-null. Children are added only
            // for objects that passed the filter above.
            if (groupNode.getChildren() != null) {
                root.addChild(groupNode);
            }
        }
        return root;
    }
}

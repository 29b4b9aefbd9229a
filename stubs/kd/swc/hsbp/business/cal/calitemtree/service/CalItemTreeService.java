// Replacement for the sibling module's calculation-item tree (kd.swc.hsbp): one branch per item entity (salary, business,
// fetch, support items), its items from the store through the filter handed in for that entity, kept in the page cache.
package kd.swc.hsbp.business.cal.calitemtree.service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class CalItemTreeService {
    static final String CACHE_KEY = "calItemTree";
    static final String ROOT_ID = "calitem";
    /** The category code of each item entity, as the items carry it to the forms that pick them. */
    static final Map<String, String> CODES = new LinkedHashMap<>();
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        CODES.put("hsbs_salaryitem", "SL");
        CODES.put("hsbs_bizitem", "BS");
        CODES.put("hsbs_fetchitem", "FT");
        CODES.put("hsbs_supportitem", "SP");
        NAMES.put("hsbs_salaryitem", "Salary items");
        NAMES.put("hsbs_bizitem", "Business items");
        NAMES.put("hsbs_fetchitem", "Fetch items");
        NAMES.put("hsbs_supportitem", "Support items");
    }

    protected final TreeView treeView;
    protected final IFormView view;
    protected final List<String> itemEntities;

    public CalItemTreeService(TreeView treeView, IFormView view, List<String> itemEntities) {
        this.treeView = treeView;
        this.view = view;
        this.itemEntities = itemEntities;
    }

    /** Builds and shows the tree; each entity's items pass its filter (a Base64 QFilter) when one is given. */
    public void initTree(Map<String, String> filters) {
        TreeNode root = new TreeNode(null, ROOT_ID, "All");
        for (String entity : itemEntities) {
            String code = CODES.get(entity);
            TreeNode category = new TreeNode(ROOT_ID, entity, NAMES.get(entity));
            String filter = filters == null ? null : filters.get(entity);
            QFilter qFilter = filter == null ? null : SerializationUtils.deSerializeFromBase64(filter);
            for (DynamicObject item : Store.sort(Store.query(entity, qFilter), "number asc")) {
                Map<String, Object> data = new HashMap<>();
                data.put("itemcategory", code);
                data.put("id", item.getLong("id"));
                data.put("number", item.getString("number"));
                data.put("name", item.getString("name"));
                data.put("uniquecode", item.containsProperty("uniquecode") ? item.get("uniquecode") : null);
                data.put("datatype.id", item.containsProperty("datatype") ? item.getLong("datatype") : null);
                data.put("treenodeid", code + "_" + item.getLong("id"));
                category.addChild(new TreeNode(entity, code + "_" + item.getLong("id"),
                        item.getString("number") + " " + item.getString("name"), data));
            }
            root.addChild(category);
        }
        view.getPageCache().put(CACHE_KEY, JSON.toJSONString(root));
        treeView.deleteAllNodes();
        treeView.addNode(root);
        treeView.expand(ROOT_ID);
    }
}

package kd.swc.hsbs.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 薪酬构成标签分类（三级）的查询服务。
 */
public class StruTagCatServiceHelper {

    private static final String ENTITY_STRUINSCATEGORY = "hsbs_struinscategory";

    private StruTagCatServiceHelper() {
    }

    /**
     * All categories as plain rows: id, name, categorylevel ("1"/"2"/"3") and parent (the parent's id).
     */
    public static List<DynamicObject> getAllData() {
        return new ArrayList<>(QueryServiceHelper.query(ENTITY_STRUINSCATEGORY, "id,name,categorylevel,parent", null));
    }

    /**
     * The parent id of a category, or 0 when it has none (or is unknown).
     */
    public static long getParentId(long categoryId) {
        DynamicObject category = QueryServiceHelper.queryOne(ENTITY_STRUINSCATEGORY, "parent",
                new QFilter[] {new QFilter("id", "=", categoryId)});
        return category == null ? 0L : category.getLong("parent");
    }
}

/*
 * Reads base-fetch items either directly, by name or id, or through base-fetch configs that each
 * point at one item through basefetchitem. Config lookups go through itemsOfCfg, which loads the
 * configs, loads all their items in one query and pairs them in memory. The public config methods
 * only reshape those pairs into maps of text. The flag argument, applied by itemFilter, decides
 * whether unaudited or disabled items count, so under the default filter a config whose item is
 * not usable drops out.
 */
package kd.swc.hsbs.business.insurance.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 社保基数提取配置：基数提取项目（sitbs_basefetchitem）的查询
 */
public class SInsurBaseFetchCfgService {

    private static final String CFG_ENTITY = "hsbs_sinsbsfetchcfg";
    private static final String ITEM_ENTITY = "sitbs_basefetchitem";

    /**
     * flag 为 1 时查询全部基数提取项目，其他值只查询已审核且可用的
     */
    private static QFilter itemFilter(String field, Collection<?> values, int flag) {
        // Example: flag 1 gives only the in condition. Flag 0, or any other value, also requires
        // status C and enable 1, so a disabled item is not returned.
        QFilter filter = new QFilter(field, QCP.in, values);
        if (flag != 1) {
            filter.and("status", QCP.equals, "C");
            filter.and("enable", QCP.equals, "1");
        }
        return filter;
    }

    /**
     * 按名称查询基数提取项目：行为名称，列为 id、status、enable
     */
    public static Table<String, String, Object> getBaseFetchItemInfoByName(Collection<String> names) {
        Table<String, String, Object> table = HashBasedTable.create();
        // Null names are dropped. A null or all-null collection returns an empty table without
        // querying.
        List<String> validNames = names == null ? new ArrayList<>()
            : names.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (validNames.isEmpty()) {
            return table;
        }
        DynamicObject[] items = new SWCDataServiceHelper(ITEM_ENTITY).query("id,name,status,enable",
            new QFilter[] {new QFilter("name", QCP.in, validNames)});
        for (DynamicObject item : items) {
            String name = item.getString("name");
            // When several items share a name, the first one returned keeps the row and later ones
            // are ignored. Status and enable are not filtered here; they are handed back as
            // columns instead.
            if (table.containsRow(name)) {
                continue;
            }
            table.put(name, "id", item.getLong("id"));
            table.put(name, "status", item.getString("status"));
            table.put(name, "enable", item.getString("enable"));
        }
        return table;
    }

    /**
     * 按基数提取项目ID查询名称：项目ID -> {name}
     */
    public static Map<Long, Map<String, String>> getBaseFetchItemInfoByStatus(List<Long> itemIds, int flag) {
        Map<Long, Map<String, String>> result = new HashMap<>(16);
        if (itemIds == null || itemIds.isEmpty()) {
            return result;
        }
        // An id with no item, or filtered out by flag, gets no entry, so the result can have fewer
        // keys than itemIds.
        DynamicObject[] items = new SWCDataServiceHelper(ITEM_ENTITY).query("id,name", new QFilter[] {itemFilter("id", itemIds, flag)});
        for (DynamicObject item : items) {
            Map<String, String> info = new HashMap<>(2);
            info.put("name", item.getString("name"));
            result.put(item.getLong("id"), info);
        }
        return result;
    }

    /**
     * 按配置ID查询其基数提取项目：配置ID（字符串） -> {id, name}
     */
    public static Map<String, Map<String, String>> getBaseFetchItemInfoByCfg(List<Long> cfgIds, int flag) {
        Map<String, Map<String, String>> result = new HashMap<>(16);
        for (Map.Entry<DynamicObject, DynamicObject> pair : itemsOfCfg(cfgIds, flag).entrySet()) {
            Map<String, String> info = new HashMap<>(2);
            info.put("id", pair.getValue().getString("id"));
            info.put("name", pair.getValue().getString("name"));
            result.put(pair.getKey().getString("id"), info);
        }
        return result;
    }

    /**
     * 按配置ID查询其基数提取项目，结果以配置的 keyField 字段值为键：keyField值 -> {name}
     */
    public static Map<String, Map<String, String>> getBaseFetchItemDetailByCfg(Set<Long> cfgIds, int flag, String keyField) {
        Map<String, Map<String, String>> result = new HashMap<>(16);
        for (Map.Entry<DynamicObject, DynamicObject> pair : itemsOfCfg(cfgIds, flag).entrySet()) {
            Map<String, String> info = new HashMap<>(2);
            info.put("name", pair.getValue().getString("name"));
            // keyField must be id, number or basefetchitem, the only fields loaded on the configs.
            // When two configs share a keyField value, one of them overwrites the other.
            result.put(pair.getKey().getString(keyField), info);
        }
        return result;
    }

    private static Map<DynamicObject, DynamicObject> itemsOfCfg(Collection<Long> cfgIds, int flag) {
        Map<DynamicObject, DynamicObject> pairs = new HashMap<>(16);
        if (cfgIds == null || cfgIds.isEmpty()) {
            return pairs;
        }
        DynamicObject[] cfgs = new SWCDataServiceHelper(CFG_ENTITY).query("id,number,basefetchitem",
            new QFilter[] {new QFilter("id", QCP.in, cfgIds)});
        List<Long> itemIds = new ArrayList<>();
        for (DynamicObject cfg : cfgs) {
            // Item ids are gathered first so that all items come from a single query rather than
            // one query per config.
            itemIds.add(cfg.getLong("basefetchitem"));
        }
        DynamicObject[] items = itemIds.isEmpty() ? new DynamicObject[0]
            : new SWCDataServiceHelper(ITEM_ENTITY).query("id,name", new QFilter[] {itemFilter("id", itemIds, flag)});
        Map<Long, DynamicObject> itemMap = new HashMap<>(16);
        for (DynamicObject item : items) {
            itemMap.put(item.getLong("id"), item);
        }
        for (DynamicObject cfg : cfgs) {
            DynamicObject item = itemMap.get(cfg.getLong("basefetchitem"));
            // Configs whose item is missing or filtered out by flag are left out, so callers never
            // see a config without its item.
            if (item != null) {
                pairs.put(cfg, item);
            }
        }
        return pairs;
    }
}

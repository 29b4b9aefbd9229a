/*
 * Works with the link records that tie each fetch item to the configuration that produces it. The
 * code answers which items are already produced, by which configuration and in which dimension,
 * and whether a configuration's item references loop back to it or chain too deep. Every link read
 * goes through queryLinks. getLinkConfigType turns a link's configtype into an index that selects
 * both the reference field and the config entity, so CONFIG_FIELDS and CONFIG_ENTITIES must keep
 * the same 0, 1, 2 order. The cycle checks recurse through walk. The quote checks load a whole
 * config entity, scan its entries for item codes and format the matches as a message.
 */
package kd.swc.hsbs.business.basedata.fetchconfig;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.FetchItemCheckResultVo;

/**
 * 取数配置公共方法：取数项目与取数配置的关联（hsbs_fetchconfigitem）查询、取数项目引用检查和依赖层次检查。
 * 关联记录的 configtype：0 取数配置，1 薪酬结果取数配置，2 插件取数配置。
 */
public class FetchConfigHelper {

    private static final String FETCH_CONFIG_ITEM = "hsbs_fetchconfigitem";
    private static final String FETCH_ITEM = "hsbs_fetchitem";
    private static final String FETCH_CONFIG = "hsbs_fetchconfig";
    private static final String CUST_FETCH_CONFIG = "hsbs_custfetchconfig";
    private static final String RESULT_FETCH_CONFIG = "hsbs_resultfetchconfig";
    /**
     * Indexed by config type 0, 1, 2. CONFIG_ENTITIES uses the same order, so a new type must
     * extend both arrays together.
     */
    private static final String[] CONFIG_FIELDS = {"fetchconfig", "resultfetchconfig", "custfetchconfig"};
    private static final String[] CONFIG_ENTITIES = {FETCH_CONFIG, RESULT_FETCH_CONFIG, CUST_FETCH_CONFIG};
    /** 值类型：取数项目 */
    private static final String VALUE_TYPE_FETCH_ITEM = "4";
    /**
     * walk starts at level 1 for the codes the origin references. Once level passes 5 and codes
     * remain, it returns the too-deep result.
     */
    private static final int MAX_LEVEL = 5;

    /**
     * These are the result codes carried by FetchItemCheckResultVo: no problem, cycle back to the
     * origin, chain too deep, and item already produced by another config.
     */
    private static final String RESULT_OK = "0";
    private static final String RESULT_CYCLE = "1";
    private static final String RESULT_TOO_DEEP = "2";
    private static final String RESULT_USED = "3";

    public FetchConfigHelper() {
    }

    // ---------------------------------------------------------------- 取数项目

    public static String getItemUniqueCodeByEntityAndId(String entity, Long id) {
        DynamicObject item = new SWCDataServiceHelper(entity).queryOne("uniquecode", id);
        // A missing record yields an empty string, not null.
        return item == null ? "" : item.getString("uniquecode");
    }

    public static String getItemIdByEntityAndUniquecode(String entity, String uniqueCodes) {
        if (SWCStringUtils.isEmpty(uniqueCodes)) {
            return "";
        }
        // The input is a ";"-joined code list. The output is the matching ids joined the same way,
        // in input order, with unknown codes dropped. Example: "A;B;C" where only A and C exist
        // gives "idA;idC".
        List<String> codes = Arrays.asList(uniqueCodes.split(";"));
        DynamicObject[] items = new SWCDataServiceHelper(entity).query("id,uniquecode",
                new QFilter[] {new QFilter("uniquecode", "in", codes)});
        // If two records share a unique code, the first id in query order wins.
        Map<String, Long> idMap = Arrays.stream(items).collect(Collectors.toMap(item -> item.getString("uniquecode"),
                item -> item.getLong("id"), (v1, v2) -> v1));
        return codes.stream().filter(idMap::containsKey).map(code -> String.valueOf(idMap.get(code))).collect(Collectors.joining(";"));
    }

    public static List<DynamicObject> getFetchSpItemDyObjList(List<String> uniqueCodes, String entity) {
        return new ArrayList<>(Arrays.asList(new SWCDataServiceHelper(entity).query("id,name,uniquecode,areatype,country",
                new QFilter[] {new QFilter("uniquecode", "in", uniqueCodes)})));
    }

    public static DynamicObject selectDyObjByType(Long pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity, "id,name,uniquecode,datatype.storagetype");
    }

    // ---------------------------------------------------------------- 关联记录

    /** 已有取数配置产出的取数项目：取数维度为“1”（核算任务）时只取核算任务维度配置产出的项目。 */
    public static List<Long> getRelatedFetchItemIdByDimensionality(String dimensionality) {
        List<Long> itemIds = new ArrayList<>(10);
        for (DynamicObject link : queryLinks(null)) {
            // With "1", only links whose producer dimension resolves to "1" are kept. Any other
            // value, null included, keeps every link. An item with several links appears once per
            // link.
            if (!"1".equals(dimensionality) || "1".equals(getLinkDimensionality(link))) {
                itemIds.add(link.getLong("fetchitem.id"));
            }
        }
        return itemIds;
    }

    /** 已被其他配置（不是 configId 的配置；0 表示任意配置）产出的取数项目。 */
    public static List<Long> getRelatedFetchItemIdByFetchConfigId(long configId) {
        List<Long> itemIds = new ArrayList<>(10);
        for (DynamicObject link : queryLinks(null)) {
            // A configId of 0 keeps every link; otherwise links produced by that config are
            // skipped. Example: links (item 5, config 7) and (item 6, config 8) with configId 7
            // give [6].
            if (configId == 0L || getLinkConfigId(link) != configId) {
                itemIds.add(link.getLong("fetchitem.id"));
            }
        }
        return itemIds;
    }

    public static List<Long> getRelatedFetchItemId() {
        // Unlike the two methods above, this one removes duplicate item ids.
        return queryLinks(null).stream().map(link -> link.getLong("fetchitem.id")).distinct().collect(Collectors.toList());
    }

    /** 已有配置产出的取数项目的唯一编码；dimensionality 不为空时按产出配置的维度过滤。 */
    public static List<String> selectRelatedFetchItem(String dimensionality) {
        List<String> codes = new ArrayList<>(10);
        for (DynamicObject link : queryLinks(null)) {
            // A non-null value is compared with the producer dimension, which
            // getLinkDimensionality never returns empty, so an empty string matches no link.
            if (dimensionality == null || SWCStringUtils.equals(dimensionality, getLinkDimensionality(link))) {
                codes.add(link.getString("fetchitem.uniquecode"));
            }
        }
        return codes;
    }

    /** 列表按“取数配置”过滤：“= EMPTY”取全部已关联的取数项目，其余条件作用于关联记录。 */
    public static List<Long> selectRelatedFetchItemIdList(QFilter fetchConfigFilter) {
        // The "= EMPTY" form is recognised by its operator and the string form of its value, and
        // is replaced by no filter so that all links are read. Any other filter is passed on
        // unchanged.
        boolean empty = "=".equals(fetchConfigFilter.getCP()) && "EMPTY".equals(String.valueOf(fetchConfigFilter.getValue()));
        return queryLinks(empty ? null : fetchConfigFilter).stream().map(link -> link.getLong("fetchitem.id")).distinct()
                .collect(Collectors.toList());
    }

    public static Map<Long, DynamicObject> getRelatedFetchItemList(List<Long> itemIds) {
        List<DynamicObject> links = queryLinks(new QFilter("fetchitem", "in", itemIds));
        // Returns null rather than an empty map when nothing matches, so callers must check for
        // null.
        if (links.isEmpty()) {
            return null;
        }
        Map<Long, DynamicObject> linkMap = new HashMap<>(links.size());
        // When an item has several links, putIfAbsent keeps the first one in query order.
        links.forEach(link -> linkMap.putIfAbsent(link.getLong("fetchitem.id"), link));
        return linkMap;
    }

    public static DynamicObject getRelatedFetchItemInfo(QFilter filter, String selectFields) {
        List<DynamicObject> links = queryLinks(filter);
        // Returns the first matching link in query order, or null when none match.
        return links.isEmpty() ? null : links.get(0);
    }

    public DynamicObject[] selectFetchItemListByCode(List<String> uniqueCodes) {
        return queryLinks(new QFilter("fetchitem.uniquecode", "in", uniqueCodes)).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] selectFetchItemList(List<Long> fetchConfigIds) {
        return queryLinks(new QFilter("fetchconfig", "in", fetchConfigIds)).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] selectFetchItemListByCustId(List<Long> custFetchConfigIds) {
        return queryLinks(new QFilter("custfetchconfig", "in", custFetchConfigIds)).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] selectFetchConfigList(List<Long> ids) {
        DynamicObject[] configs = new SWCDataServiceHelper(FETCH_CONFIG).query("id,name,calculationfetch,dimensionality",
                new QFilter[] {new QFilter("id", "in", ids)});
        // An empty result becomes null, not an empty array. selectCustFetchConfigList below does
        // the same.
        return configs.length == 0 ? null : configs;
    }

    public DynamicObject[] selectCustFetchConfigList(List<Long> ids) {
        DynamicObject[] configs = new SWCDataServiceHelper(CUST_FETCH_CONFIG).query("id,name,dimensionality",
                new QFilter[] {new QFilter("id", "in", ids)});
        return configs.length == 0 ? null : configs;
    }

    private static List<DynamicObject> queryLinks(QFilter filter) {
        // A null filter reads every link record.
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[] {filter};
        return new ArrayList<>(Arrays.asList(new SWCDataServiceHelper(FETCH_CONFIG_ITEM).query(
                "id,configtype,fetchitem,fetchconfig,resultfetchconfig,custfetchconfig,fetchfieldentry,enable", filters)));
    }

    private static int getLinkConfigType(DynamicObject link) {
        String configType = link.getString("configtype");
        // Any configtype other than "1" or "2", including null or empty, counts as 0, the plain
        // fetch config.
        return "1".equals(configType) ? 1 : "2".equals(configType) ? 2 : 0;
    }

    private static long getLinkConfigId(DynamicObject link) {
        // Reads the id through the reference field for the link's type. For example, type 2 reads
        // custfetchconfig.id.
        return link.getLong(CONFIG_FIELDS[getLinkConfigType(link)] + ".id");
    }

    /** 产出配置的维度；薪酬结果取数配置按核算对象（“0”）。 */
    private static String getLinkDimensionality(DynamicObject link) {
        int configType = getLinkConfigType(link);
        // Type 1 links skip the lookup. An empty value from the other two types also falls back to
        // "0", so the result is never null or empty.
        String dimensionality = configType == 1 ? null : link.getString(CONFIG_FIELDS[configType] + ".dimensionality");
        return SWCStringUtils.isEmpty(dimensionality) ? "0" : dimensionality;
    }

    // ---------------------------------------------------------------- 启用检查

    /** 取数项目已由其他配置产出时返回“3”及其名称。 */
    public static FetchItemCheckResultVo checkBatchFetchItemEnableByIds(List<Long> itemIds, long configId) {
        Set<String> usedNames = new LinkedHashSet<>(10);
        for (DynamicObject link : queryLinks(new QFilter("fetchitem", "in", itemIds))) {
            // Links produced by configId itself are ignored, and any other producer marks the item
            // as used. The LinkedHashSet keeps each name once, in first-seen order.
            if (getLinkConfigId(link) != configId) {
                usedNames.add(link.getString("fetchitem.name"));
            }
        }
        return usedNames.isEmpty() ? new FetchItemCheckResultVo(RESULT_OK, new ArrayList<>(0))
                : new FetchItemCheckResultVo(RESULT_USED, new ArrayList<>(usedNames));
    }

    /** 取数配置引用的取数项目：沿“取数项目 -> 产出配置 -> 该配置引用的取数项目”查找，回到本配置为循环（“1”），超过5层为“2”。 */
    public static FetchItemCheckResultVo checkFetchConfigItemCycle(long configId, List<String> relationItemCodes) {
        // The path starts with the origin config's name and gains one producer name per level, so
        // a cycle result shows the chain leading back to the origin.
        List<String> path = new ArrayList<>(10);
        path.add(getConfigName(configId));
        return walk(configId, relationItemCodes, path, 1);
    }

    public static FetchItemCheckResultVo checkFetchItemCycle(long fetchItemId, List<Long> itemIds) {
        DynamicObject[] items = new SWCDataServiceHelper(FETCH_ITEM).query("id,uniquecode",
                new QFilter[] {new QFilter("id", "in", itemIds)});
        List<String> codes = Arrays.stream(items).map(item -> item.getString("uniquecode")).collect(Collectors.toList());
        // An origin id of 0 disables the cycle test in walk, so this check can only return ok or
        // too deep, and its path holds producer names only.
        return walk(0L, codes, new ArrayList<>(10), 1);
    }

    public static FetchItemCheckResultVo checkFetchConfigCycle(Long configId) {
        DynamicObject config = new SWCDataServiceHelper(FETCH_CONFIG).queryOne("id,name,relationentity", configId);
        // Only relationentity rows are read, as type 0 references. A missing config is checked
        // with no codes, which walk reports as ok.
        List<String> codes = config == null ? new ArrayList<>(0) : getReferencedCodes(config, 0);
        return checkFetchConfigItemCycle(configId, codes);
    }

    private static FetchItemCheckResultVo walk(long originId, List<String> itemCodes, List<String> path, int level) {
        // No codes left ends the branch as ok before the depth test, so a chain that stops exactly
        // at the limit still passes.
        if (itemCodes.isEmpty()) {
            return new FetchItemCheckResultVo(RESULT_OK, path);
        }
        // This is reached only while codes remain. With MAX_LEVEL 5, a sixth level of references
        // gives the too-deep result.
        if (level > MAX_LEVEL) {
            return new FetchItemCheckResultVo(RESULT_TOO_DEEP, path);
        }
        // This is the fallback result. A too-deep branch replaces it, but later branches are still
        // searched, because a cycle takes priority and returns at once.
        FetchItemCheckResultVo deepest = new FetchItemCheckResultVo(RESULT_OK, path);
        for (DynamicObject link : queryLinks(new QFilter("fetchitem.uniquecode", "in", itemCodes))) {
            long producerId = getLinkConfigId(link);
            int configType = getLinkConfigType(link);
            List<String> nextPath = new ArrayList<>(path);
            // The cycle is reported with the path before the producer's name is appended, and this
            // test runs before the producer is loaded.
            if (originId != 0L && producerId == originId) {
                return new FetchItemCheckResultVo(RESULT_CYCLE, nextPath);
            }
            // The producer is loaded from the entity matching its link type. A producer that no
            // longer exists ends that branch without an error.
            DynamicObject producer = new SWCDataServiceHelper(CONFIG_ENTITIES[configType]).queryOne(producerId);
            if (producer == null) {
                continue;
            }
            nextPath.add(producer.getString("name"));
            // Recursion follows the items this producer references, one level deeper. Example:
            // config A references item x, x is produced by B, B references y, and y is produced by
            // A. At level 2 the producer of y equals A, so walk returns a cycle with path [A, B].
            FetchItemCheckResultVo result = walk(originId, getReferencedCodes(producer, configType), nextPath, level + 1);
            if (RESULT_CYCLE.equals(result.getResult())) {
                return result;
            }
            if (RESULT_TOO_DEEP.equals(result.getResult())) {
                deepest = result;
            }
        }
        return deepest;
    }

    /** 配置引用的取数项目唯一编码：条件中的取数项目、插件入参中的取数项目、结果取数的匹配项目和起止项目。 */
    private static List<String> getReferencedCodes(DynamicObject config, int configType) {
        List<String> codes = new ArrayList<>(10);
        // Type 0 reads relationentity rows whose value type is fetch item. One compare value may
        // hold several codes joined by ";".
        if (configType == 0) {
            for (DynamicObject row : config.getDynamicObjectCollection("relationentity")) {
                if (VALUE_TYPE_FETCH_ITEM.equals(row.getString("valuetype")) && SWCStringUtils.isNotEmpty(row.getString("comparevalue"))) {
                    codes.addAll(Arrays.asList(row.getString("comparevalue").split(";")));
                }
            }
        } else if (configType == 2) {
            // Type 2 reads input parameter rows of item type "2" that point at a fetch item.
            for (DynamicObject row : config.getDynamicObjectCollection("inputfieldentry")) {
                if ("2".equals(row.getString("inputparamitemtype")) && row.getDynamicObject("inputparamfetchitem") != null) {
                    codes.add(row.getString("inputparamfetchitem.uniquecode"));
                }
            }
        } else {
            // Every other type, in practice 1, reads match rows of item type "4" plus the config's
            // own start and end item codes.
            for (DynamicObject row : config.getDynamicObjectCollection("calitemmatchentry")) {
                if ("4".equals(row.getString("itemtype")) && row.getDynamicObject("fetchitementry") != null) {
                    codes.add(row.getString("fetchitementry.uniquecode"));
                }
            }
            for (String key : new String[] {"startitemcode", "enditemcode"}) {
                if (SWCStringUtils.isNotEmpty(config.getString(key))) {
                    codes.add(config.getString(key));
                }
            }
        }
        return codes;
    }

    private static String getConfigName(long configId) {
        // An id of 0 means there is no origin and gives an empty name. Otherwise the fetch config
        // entity is tried first, then the custom fetch config entity.
        DynamicObject config = configId == 0L ? null : new SWCDataServiceHelper(FETCH_CONFIG).queryOne("id,name", configId);
        if (config == null && configId != 0L) {
            config = new SWCDataServiceHelper(CUST_FETCH_CONFIG).queryOne("id,name", configId);
        }
        return config == null ? "" : config.getString("name");
    }

    // ---------------------------------------------------------------- 引用检查（停用）

    /** 条件中以取数项目为比较值、引用了这些取数项目的取数配置。 */
    public String checkFetchConfigQuote(List<Long> itemIds) {
        // Each quote check returns one line per referencing config, or an empty string when no
        // config references the items.
        return formatQuotes(collectQuotes(0, "relationentity", itemIds),
                ResManager.loadKDString("取数配置", "FetchConfigHelper_0", "swc-hsbs-business"));
    }

    /** 入参引用了这些取数项目的插件取数配置。 */
    public String checkCustFetchConfigQuote(List<Long> itemIds) {
        return formatQuotes(collectQuotes(2, "inputfieldentry", itemIds),
                ResManager.loadKDString("插件取数配置", "FetchConfigHelper_1", "swc-hsbs-business"));
    }

    /** 匹配项目或起止项目引用了这些取数项目的薪酬结果取数配置。 */
    public String checkResultFetchConfigQuote(List<Long> itemIds) {
        return formatQuotes(collectQuotes(1, "calitemmatchentry", itemIds),
                ResManager.loadKDString("薪酬结果取数配置", "FetchConfigHelper_2", "swc-hsbs-business"));
    }

    /** 某类配置中引用了这些取数项目的配置名称及其引用的取数项目名称；结果取数配置还计其匹配项目。 */
    private static Map<String, List<String>> collectQuotes(int configType, String entryField, List<Long> itemIds) {
        // Maps unique code to name for the requested items only. Codes a config references that
        // are outside this map are dropped by addQuote.
        Map<String, String> codeNames = getItemCodeNames(itemIds);
        Map<String, List<String>> quotes = new LinkedHashMap<>(16);
        // Type 1 also needs the start and end item codes for getReferencedCodes, so they are added
        // to the selected fields.
        String fields = "id,name," + entryField + (configType == 1 ? ",startitemcode,enditemcode" : "");
        // Every config of the type is loaded with no filter and scanned in memory.
        for (DynamicObject config : new SWCDataServiceHelper(CONFIG_ENTITIES[configType]).query(fields, new QFilter[0])) {
            List<String> codes = getReferencedCodes(config, configType);
            // Result configs also count their match item, which getReferencedCodes does not
            // collect.
            if (configType == 1) {
                for (DynamicObject row : config.getDynamicObjectCollection(entryField)) {
                    DynamicObject matchItem = row.getDynamicObject("matchfetchitem");
                    if (matchItem != null) {
                        codes.add(matchItem.getString("uniquecode"));
                    }
                }
            }
            for (String code : codes) {
                addQuote(quotes, config.getString("name"), codeNames.get(code));
            }
        }
        return quotes;
    }

    private static Map<String, String> getItemCodeNames(List<Long> itemIds) {
        DynamicObject[] items = new SWCDataServiceHelper(FETCH_ITEM).query("id,name,uniquecode",
                new QFilter[] {new QFilter("id", "in", itemIds)});
        // If two items share a code, the first name wins. LinkedHashMap keeps query order.
        return Arrays.stream(items).collect(Collectors.toMap(item -> item.getString("uniquecode"), item -> item.getString("name"),
                (v1, v2) -> v1, LinkedHashMap::new));
    }

    private static void addQuote(Map<String, List<String>> quotes, String configName, String itemName) {
        if (itemName != null) {
            // A config enters the map only when one of its codes names a requested item, and each
            // item name is listed once per config.
            List<String> itemNames = quotes.computeIfAbsent(configName, k -> new ArrayList<>(4));
            if (!itemNames.contains(itemName)) {
                itemNames.add(itemName);
            }
        }
    }

    private static String formatQuotes(Map<String, List<String>> quotes, String configTypeName) {
        StringBuilder message = new StringBuilder();
        // Each config becomes one localized sentence: config type, config name, and item names
        // joined by "、", each sentence ended by CRLF.
        quotes.forEach((configName, itemNames) -> message.append(MessageFormat.format(
                ResManager.loadKDString("{0}“{1}”引用了取数项目：{2}。", "FetchConfigHelper_3", "swc-hsbs-business"),
                configTypeName, configName, String.join("、", itemNames))).append("\r\n"));
        return message.toString();
    }
}

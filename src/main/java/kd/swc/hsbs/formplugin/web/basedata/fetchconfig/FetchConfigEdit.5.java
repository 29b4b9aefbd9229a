package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.query.QueryEntityParseHelper;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.swc.hsbp.common.enums.ConditionFieldTypeEnum;
import kd.swc.hsbp.common.enums.ConditionValueTypeEnum;
import kd.swc.hsbp.common.enums.RuleOperatorEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.business.datareader.DataReaderHelper;

/**
 * 取数配置-表单插件
 * */
public class FetchConfigEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(FetchConfigEdit.class);

    private void clearFieldEntryNotMatch(DynamicObjectCollection fieldEntity, long countryId, String configAreaType) {
        if (SWCListUtils.isEmpty(fieldEntity)) {
            return;
        }
        // 检查已选取数项目的区域类型与国家是否与当前配置匹配，不匹配则清空
        for (int i = 0; i < fieldEntity.size(); i++) {
            DynamicObject fetchItem = ((DynamicObject) fieldEntity.get(i)).getDynamicObject("fetchitem");
            if (fetchItem == null) {
                continue;
            }
            String areaType = fetchItem.getString("areatype");
            long itemCountryId = fetchItem.getLong("country.id");
            // Config area type "1" drops items of area type "2". Any other config type keeps items
            // not of type "2" and drops type-"2" items whose country differs from countryId.
            if (SWCStringUtils.equals(configAreaType, "1")) {
                if (SWCStringUtils.equals(areaType, "2")) {
                    // Rows without a fetch item are skipped. Clearing sets the row's fetchitem to
                    // null and leaves the row in place.
                    this.getModel().setValue("fetchitem", null, i);
                }
            } else {
                if (!SWCStringUtils.equals(areaType, "2")) {
                    continue;
                }
                if (itemCountryId != countryId) {
                    this.getModel().setValue("fetchitem", null, i);
                }
            }
        }
    }

    private void clearFilterEntryField(int index, String... fields) {
        for (String field : fields) {
            this.getModel().setValue(field, null, index);
        }
    }

    private void changeCalculationFetch() {
        EntryGrid entryGrid = this.getControl("relationentity");
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        boolean calingFlag = this.getModel().getDataEntity().getBoolean("calculationfetch");

        if (!calingFlag) {
            // 未选计算取数
            for (int i = 0; i < dataEntitys.length; i++) {
                String valueType = dataEntitys[i].getString("valuetype");
                // Init mode is entered per row so the clears below do not fire change events. Only
                // rows whose value type is TYPE_SPITEM are reset.
                this.getModel().beginInit();
                if (StringUtils.equals(valueType, ConditionValueTypeEnum.TYPE_SPITEM.getCode())) {
                    this.getView().getModel().setValue("comparevaluetype", null, i);
                    this.getView().getModel().setValue("valuetype", null, i);
                    this.getView().getModel().setValue("comparevaluetext", null, i);
                    this.getView().getModel().setValue("comparevalue", null, i);
                }
                this.getModel().endInit();
            }
            // 重置条件逻辑类型
            this.getView().getModel().setValue("conditionlogictype", "1");
        }

        this.getView().setVisible(calingFlag, new String[] {"flexpanelap2"});
        this.getView().updateView("relationentity");
    }

    private void openFieldTreeAddForm(String entityId) {
        DynamicObject baseObject = this.getModel().getDataEntity();
        // 取数来源
        DynamicObject queryObj = (DynamicObject) baseObject.get("fetchsource");
        if (ObjectUtils.isEmpty(queryObj)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择取数来源。", "FetchConfigEdit_13",
                    "swc-hsbs-formplugin", new Object[0]));
            return;
        }

        DynamicObjectCollection collection = this.getModel().getEntryEntity(entityId);
        String fieldName = "field";
        boolean showId = false;
        // 按分录确定已选字段的标识
        if (SWCStringUtils.equals(entityId, "fetchsortentry")) {
            fieldName = "sortfield";
        } else if (SWCStringUtils.equals(entityId, "relationentity")) {
            fieldName = "filterfield";
            showId = true;
        }
        // 获取当前取数来源前端还需要显示的树形结构
        TreeNode fieldTreeNode = getTreeNodes(collection, queryObj, fieldName, showId);

        if (ObjectUtils.isEmpty(fieldTreeNode)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无可添加字段。", "FetchConfigEdit_12",
                    "swc-hsbs-formplugin", new Object[0]));
            return;
        }

        String isMultiSelect;
        // Only the fetch-field entry allows picking several fields at once.
        if (SWCStringUtils.equals("fetchfieldentry", entityId)) {
            // 取数字段多选
            isMultiSelect = "true";
        } else {
            isMultiSelect = "false";
        }
        showQueryForm(fieldTreeNode, isMultiSelect, entityId);
    }

    private void openProrationDateFieldTree(String field) {
        DynamicObject baseObject = this.getModel().getDataEntity();
        // 取数来源
        DynamicObject queryObj = (DynamicObject) baseObject.get("fetchsource");
        if (ObjectUtils.isEmpty(queryObj)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择取数来源。", "FetchConfigEdit_13", "swc-hsbs-formplugin", new Object[0]));
            return;
        }

        // 获取当前取数来源前端还需要显示的树形结构
        TreeNode fieldTreeNode = getTreeNodes(null, queryObj, "", false);
        if (ObjectUtils.isEmpty(fieldTreeNode)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无可添加字段。", "FetchConfigEdit_12", "swc-hsbs-formplugin", new Object[0]));
            return;
        }

        String isMultiSelect = "false";
        showQueryForm(fieldTreeNode, isMultiSelect, field);
    }

    /**
     * 从元数据中拿到实体树形结构，从entry中拿到已存的字段列表名称，并过滤掉已选择的字段
     * */
    private TreeNode getTreeNodes(DynamicObjectCollection collection, DynamicObject queryObj, String fieldName, boolean showId) {
        String queryPK = queryObj.getString("id");
        // 取数来源对应的实体
        MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(queryPK);
        // A query entity is resolved to the entity it is built on, so the tree and property types
        // come from that entity.
        if (mainEntity instanceof QueryEntityType) {
            mainEntity = EntityMetadataCache.getDataEntityType(((QueryEntityType) mainEntity).getEntityName());
        }

        // 存储树形结构各属性的类型
        Map<String, Map<String, String>> propertyMap = DataReaderHelper.getPropertyClassMap(mainEntity.getAllEntities());
        try {
            // The property type map is cached as JSON on the page. A serialization failure is only
            // logged and the tree is still returned.
            getPageCache().put("propertyMapStr", JSONUtils.toString(propertyMap));
        } catch (Exception exception) {
            logger.error(exception);
        }
        TreeNode parentEntityFieldTreeNode = buildTreeNodesByEntityType(mainEntity, showId);
        // 表前缀
        String rootTablePrefix = parentEntityFieldTreeNode.getId().split("\\.")[0];

        // 筛选字段或分录为空时不排除已选字段，否则收集已选字段用于过滤
        Set<String> fieldIdSet;
        // Filter conditions may reuse a field that is already present, so nothing is excluded for
        // them. A null or empty entry also excludes nothing.
        if (SWCStringUtils.equals(fieldName, "filterfield") || CollectionUtils.isEmpty(collection)) {
            fieldIdSet = new HashSet<>(0);
        } else {
            fieldIdSet = new HashSet<>(collection.size());
            // 遍历已选字段列表
            for (DynamicObject dynamicObject : collection) {
                // Only the first segment of the root id is used as the prefix, e.g. prefix "a"
                // plus stored "b" gives "a.b".
                fieldIdSet.add(rootTablePrefix + '.' + dynamicObject.getString(fieldName));
            }
        }

        // 过滤掉已选字段及无类型的字段，只对无子节点的树形结构进行过滤
        filterFields(parentEntityFieldTreeNode, fieldIdSet, propertyMap.get("codeMap"));
        return parentEntityFieldTreeNode;
    }

    private static TreeNode buildTreeNodesByEntityType(MainEntityType mainEntityType, boolean showId) {
        QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainEntityType);
        parameter.setIncludePKField(showId);
        parameter.setOnlyPhysicsField(false);
        parameter.setDynamicText(true);
        return QueryEntityParseHelper.buildBillTreeNodes(parameter, showId, ".id");
    }

    /**
     * 过滤掉已选的字段
     * 
     * @param treeNode treeNode
     * @param fieldIdSet fieldIdSet
     * @param propertyClassMap 属性类型映射
     */
    private void filterFields(TreeNode treeNode, Set<String> fieldIdSet, Map<String, String> propertyClassMap) {
        // Iterating a copy-on-write list walks a snapshot, so children removed during the loop are
        // still visited and no ConcurrentModificationException is raised. Every level that deletes
        // while it iterates is wrapped the same way.
        treeNode.setChildren(buildCopyOnWriteTreeNode(treeNode.getChildren()));
        List<TreeNode> parentNodeList = treeNode.getChildren();
        String rootTablePrefix = treeNode.getId().split("\\.")[0];
        for (TreeNode childNode : parentNodeList) {
            // 遍历树中一级节点(实体名称)
            childNode.setChildren(buildCopyOnWriteTreeNode(childNode.getChildren()));
            for (TreeNode gradeChildNode : childNode.getChildren()) {
                doFilterFields(treeNode, childNode, gradeChildNode, fieldIdSet, rootTablePrefix, propertyClassMap);
            }
            // A first-level entity node left with no fields is removed from the root.
            if (CollectionUtils.isEmpty(childNode.getChildren())) {
                treeNode.deleteChildNode(childNode.getId());
            }
            // 清除没有叶子节点的树
            delBranchWithoutLeaf(treeNode, childNode);
        }
    }

    private static List<TreeNode> buildCopyOnWriteTreeNode(List<TreeNode> nodes) {
        return Lists.newCopyOnWriteArrayList(nodes);
    }

    /**
     * 过滤字段 (移除已选字段及属性类型映射中不存在的字段)
     *
     * @param grandParentNode 祖父节点
     * @param parentNode 父节点
     * @param childNode 当前节点
     */
    private static void doFilterFields(TreeNode grandParentNode, TreeNode parentNode, TreeNode childNode, Set<String> fieldIdSet,
        String prefix, Map<String, String> propertyClassMap) {
        if (CollectionUtils.isEmpty(childNode.getChildren())) {
            // Braces become spaces and trim drops only the outer ones, so an id like "{a.b}"
            // becomes "a.b", the same form as the ids in fieldIdSet.
            String nodeId = childNode.getId().replace('{', ' ').replace('}', ' ').trim();
            // 已选字段从父节点移除
            if (fieldIdSet.contains(nodeId)) {
                parentNode.deleteChildNode(childNode.getId());
            } else {
                // 过滤掉没有在属性类型映射里面的字段
                String subStr = nodeId.substring(nodeId.indexOf('.') + 1);
                if (propertyClassMap.get(subStr) == null) {
                    parentNode.deleteChildNode(childNode.getId());
                }
            }
            // 父节点已无子节点时一并移除
            if (CollectionUtils.isEmpty(parentNode.getChildren())) {
                grandParentNode.deleteChildNode(parentNode.getId());
            }
            return;
        }
        childNode.setChildren(buildCopyOnWriteTreeNode(childNode.getChildren()));
        for (TreeNode branchNode : childNode.getChildren()) {
            // The roles shift down one level on recursion (parent becomes grandparent), so a
            // parent emptied by removing its last leaf is deleted from its own parent.
            doFilterFields(parentNode, childNode, branchNode, fieldIdSet, prefix, propertyClassMap);
        }
    }

    /**
     * 清除没有叶子的树
     * 
     * @param parentNode 父节点
     * @param node 子节点
     */
    private void delBranchWithoutLeaf(TreeNode parentNode, TreeNode node) {
        if (Objects.isNull(node)) {
            return;
        }
        List<TreeNode> childNodes = node.getChildren();
        if (Objects.isNull(childNodes)) {
            return;
        }
        // 后序递归
        for (TreeNode childNoe : childNodes) {
            delBranchWithoutLeaf(node, childNoe);
        }
        // Runs after the children are processed (post-order), so a branch whose leaves were all
        // removed is itself removed. A null child list marks a leaf and is kept.
        if (Objects.nonNull(node.getChildren()) && node.getChildren().isEmpty()) {
            parentNode.deleteChildNode(node.getId());
        }
    }

    private void showQueryForm(TreeNode entityFieldTreeNode, String isMultiSelect, String actionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsbs_field");

        String nodesJson = SerializationUtils.toJsonString(entityFieldTreeNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put("ismulti", isMultiSelect);
        // The action id is passed as the callback id, so the close callback can tell which entry
        // or field the selection is for.
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * 设置取数字段或筛选字段的分录实体,isFilterBaseData标记筛选字段的基础数据的类型（是否为字典或者枚举）
     * 
     * @param fields 入参
     * @param actionId 当前操作
     * @param isFilterBaseData 是否为字典或者枚举
     */
    private void setQueryFields(String fields, String actionId, boolean isFilterBaseData) {
        if (SWCStringUtils.isEmpty(fields)) {
            return;
        }
        // 当前触发事件：取数字段[entryType=0]、筛选字段[entryType=1]、排序字段[entryType=2]
        int entryType = assembleEntryType(actionId);
        // 字段属性类型映射
        Map<String, Map<String, String>> propertyMap = assemblePropertyMap();
        Map<String, String> propertyClassMap = propertyMap.get("codeMap");
        DynamicObjectCollection dyObjs = (DynamicObjectCollection) this.getModel().getEntryEntity(actionId);

        int numberIndex = 1;
        // 筛选字段需要生成条件序号[T+两位数]
        if (entryType == 1) {
            numberIndex = assembleConditionNumberIndex(dyObjs);
        }

        String fieldId = assembleFieldId(entryType);
        List<String> fieldList;
        // 已选字段
        if (entryType != 1) {
            // Existing values are passed to getRowInfo as the already-chosen list. Filter entries
            // pass an empty list, so a field can be chosen again.
            fieldList = new ArrayList<>(10);
            for (DynamicObject dyObj : dyObjs) {
                String field = dyObj.getString(fieldId);
                fieldList.add(field);
            }
        } else {
            fieldList = new ArrayList<>(0);
        }
        DynamicObject object = (DynamicObject) this.getModel().getDataEntity();
        String queryId = object.getString("fetchsource.id");
        boolean sumFetch = object.getBoolean("sumfetch");

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        // Every exit path after this point must call endInit. Row creation happens inside init
        // mode.
        model.beginInit();

        TableValueSetter setter = new TableValueSetter(new String[0]);
        initSetterField(entryType, setter, sumFetch);

        int index = 0;

        if (SWCStringUtils.equals("fetchfieldentry", actionId)) {
            assembleMultiEntryRowData(sumFetch, fields, queryId, fieldList, isFilterBaseData, entryType, propertyClassMap, numberIndex,
                setter, index);
        } else {
            // 将入参中的字段id去掉'{'和'}'，组装成后端所需的id
            String fullFieldName = fields.replace('{', ' ').replace('}', ' ').trim();

            // 从fullFieldName中截取属性部分
            String fieldName = fullFieldName.substring(fullFieldName.indexOf('.') + 1);

            // 基础数据类型字段补全.id后缀
            String fieldType = propertyClassMap.get(fieldName);
            // Base-data (TYPE_ID) fields get ".id" appended, e.g. "a.org" becomes "a.org.id". The
            // primary key "id" and "boid" are left as they are.
            if (SWCStringUtils.isNotEmpty(fieldType) && !SWCStringUtils.equals("id", fieldName)
                    && SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ID.getCode(), fieldType) && !SWCStringUtils.equals("boid", fieldName)) {
                fullFieldName = fullFieldName + ".id";
            }

            boolean flag = assembleSingleEntryRowData(sumFetch, fullFieldName, queryId, fieldList, isFilterBaseData, entryType,
                    propertyClassMap, numberIndex, setter, index);
            // No row was built, so init is closed and the method returns without creating rows or
            // refreshing the view.
            if (flag) {
                model.endInit();
                return;
            }
        }
        // 批量添加行数据
        model.batchCreateNewEntryRow(actionId, setter);
        model.endInit();
        this.getView().updateView(actionId);
        if (entryType == 1) {
            // The entry is read again after batch creation so the new rows are included when
            // columns are enabled or disabled.
            dyObjs = (DynamicObjectCollection) this.getModel().getEntryEntity(actionId);
            updateConditionEntryEnable(dyObjs);
        }
    }

    private void updateConditionEntryEnable(DynamicObjectCollection dyObjs) {
        for (int i = 0; i < dyObjs.size(); i++) {
            String compareType = ((DynamicObject) dyObjs.get(i)).getString("comparetype");
            // Null and not-null checks take no compare value, so the value columns on those rows
            // are disabled.
            if (SWCStringUtils.equals(RuleOperatorEnum.IS_NULL.getName(), compareType) || SWCStringUtils.equals(RuleOperatorEnum.IS_NOT_NULL.getName(), compareType)) {
                this.getView().setEnable(Boolean.FALSE, i,
                    new String[] {"comparevaluetype", "valuetype", "comparevaluetext", "comparevalue"});
            }
        }
    }

    /**
     * 多条数据赋值
     * 
     * @param sumFetch 是否汇总
     * @param fields 所选字段
     * @param queryId 取数来源
     * @param fieldList 所选集合
     * @param isFilterBaseData 是否是基础数据
     * @param entryType 分录类型
     * @param propertyClassMap 属性类型转换 kv
     * @param numberIndex 筛选字段需要生成条件序号[T+两位数]
     * @param setter 行数据设置器
     * @param index 对应行
     */
    private void assembleMultiEntryRowData(boolean sumFetch, String fields, String queryId, List<String> fieldList, boolean isFilterBaseData,
        int entryType, Map<String, String> propertyClassMap, int numberIndex, TableValueSetter setter, int index) {
        // The multi-select result is a JSON array of tree nodes, each with an "id" and an
        // "isParent" flag.
        JSONArray jsonArr = JSONArray.parseArray(fields);
        for (Object obj : jsonArr) {
            JSONObject jsonObj = (JSONObject) obj;
            String fullFieldName = jsonObj.getString("id").replace('{', ' ').replace('}', ' ').trim();
            // Unboxing throws if "isParent" is missing. Parent (branch) nodes are skipped, so only
            // leaf fields become rows.
            boolean isParent = (boolean) jsonObj.get("isParent");
            if (isParent) {
                continue;
            }
            assembleSingleEntryRowData(sumFetch, fullFieldName, queryId, fieldList, isFilterBaseData, entryType, propertyClassMap,
                numberIndex, setter, index);
        }
    }

    /**
     * 单条数据赋值
     * 
     * @param sumFetch 是否汇总
     * @param fullFieldName 处理后的字段id
     * @param queryId 取数来源
     * @param fieldList 所选集合
     * @param isFilterBaseData 是否是基础数据
     * @param entryType 分录类型
     * @param propertyClassMap 属性类型转换 kv
     * @param numberIndex 筛选字段需要生成条件序号[T+两位数]
     * @param setter 行数据设置器
     * @param index 对应行
     * @return 未添加行时返回true
     */
    private boolean assembleSingleEntryRowData(boolean sumFetch, String fullFieldName, String queryId, List<String> fieldList,
        boolean isFilterBaseData, int entryType, Map<String, String> propertyClassMap, int numberIndex, TableValueSetter setter, int index) {
        // 参数：（处理后的字段id，取数来源，所选集合，是否基础数据）
        Map<String, String> rowMap = getRowInfo(fullFieldName, queryId, fieldList, isFilterBaseData);
        if (rowMap == null) {
            return true;
        }
        // 字段标识
        String fieldAlias = rowMap.get("fieldAlias");
        // 字段显示名称
        String displayName = rowMap.get("displayName");

        // 字段数据类型
        String dataType;
        // entryType：0取数字段，1筛选字段，2排序字段
        if (entryType == 2) {
            // Value order must match the field order registered in initSetterField for the same
            // entry type.
            setter.addRow(new Object[] {fieldAlias, displayName});
        } else {
            // 带.id后缀的字段去掉后缀再取类型
            if (fieldAlias.endsWith(".id")) {
                // Drops the 3-character ".id" suffix so the type is looked up under the base
                // property name, e.g. "org.id" looks up "org".
                dataType = propertyClassMap.get(fieldAlias.substring(0, fieldAlias.length() - 3));
            } else {
                dataType = propertyClassMap.get(fieldAlias);
            }
            if (SWCStringUtils.isEmpty(dataType)) {
                return true;
            }
            // {筛选序号+筛选字段+字段名称+字段类型}
            if (entryType == 1) {
                String conditionNumber = assembleConditionNumber(numberIndex++);
                setter.addRow(new Object[] {conditionNumber, fieldAlias, displayName, dataType});
            } else {
                // 取数字段的枚举类型按文本处理
                if (SWCStringUtils.equals(dataType, ConditionFieldTypeEnum.TYPE_ENUM.getCode())) {
                    // Enum fields are stored as text on fetch-field rows. Filter rows keep the
                    // enum type.
                    dataType = ConditionFieldTypeEnum.TYPE_TEXT.getCode();
                }
                // 汇总取数时：数值型汇总方式为'1'，其余为'2'
                if (sumFetch) {
                    if (!SWCStringUtils.equals(dataType, ConditionFieldTypeEnum.TYPE_NUM.getCode())) {
                        // A fourth value is added only when sumFetch is set, matching the extra
                        // "sumtype" column that initSetterField registers only in that case.
                        setter.addRow(new Object[] {fieldAlias, displayName, dataType, "2"});
                    } else {
                        setter.addRow(new Object[] {fieldAlias, displayName, dataType, "1"});
                    }
                } else {
                    setter.addRow(new Object[] {fieldAlias, displayName, dataType});
                }
            }
        }
        // 取数字段锁定来源相关列
        if (entryType == 0) {
            this.getView().setEnable(Boolean.FALSE, index, new String[] {"srcentity", "srcenum", "srcfield"});
        }
        return false;
    }

    private String assembleConditionNumber(int numberIndex) {
        // Pads to two digits: 5 gives "T05", 12 gives "T12", and 100 or more is not truncated
        // ("T100").
        String indexStr = numberIndex < 10 ? "0" + numberIndex : numberIndex + "";
        return 'T' + indexStr;
    }

    private int assembleConditionNumberIndex(DynamicObjectCollection dyObjs) {
        // 分录实体数据
        int index = 1;
        if (SWCListUtils.isEmpty(dyObjs)) {
            return index;
        }
        for (DynamicObject dyObj : dyObjs) {
            // T+两位数
            String conditionNumber = dyObj.getString("conditionNumber");
            if (SWCStringUtils.isEmpty(conditionNumber)) {
                continue;
            }
            // Drops the leading letter and parses the rest, e.g. "T07" gives 7. A value that is
            // not numeric after the first character throws NumberFormatException.
            int objIndex = Integer.parseInt(conditionNumber.substring(1));
            if (objIndex > index) {
                index = objIndex;
            }
        }
        // The next number is the highest one in use plus one, e.g. T03 and T07 give 8. An empty
        // entry gives 1, so the first condition is T01.
        return index + 1;
    }

    private void initSetterField(int entryType, TableValueSetter setter, boolean sumFetch) {
        // 取数字段：所关联的实体属性值
        if (entryType == 0) {
            setter.addField("field", new Object[0]);
            setter.addField("fieldname", new Object[0]);
            setter.addField("datatype", new Object[0]);
            if (sumFetch) {
                setter.addField("sumtype", new Object[0]);
            }
        } else if (entryType == 1) {
            setter.addField("conditionnumber", new Object[0]);
            setter.addField("filterfield", new Object[0]);
            setter.addField("filterfieldname", new Object[0]);
            setter.addField("filterdatatype", new Object[0]);
        } else {
            setter.addField("sortfield", new Object[0]);
            setter.addField("sortfieldname", new Object[0]);
        }
    }

    private String assembleFieldId(int entryType) {
        String fieldId;
        // 取数字段：所关联的实体属性值
        if (entryType == 0) {
            fieldId = "field";
        } else if (entryType == 1) {
            fieldId = "filterfield";
        } else {
            // 排序字段：所关联的实体属性值
            fieldId = "sortfield";
        }
        return fieldId;
    }

}

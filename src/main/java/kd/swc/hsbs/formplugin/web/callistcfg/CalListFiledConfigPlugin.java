/*
 * Drives a field-configuration page: a tree of objects on the left and a grid of their fields on
 * the right, where each field carries two checkboxes, isusedbyrule and isusedbyviewsch. On load,
 * initTreeNode builds the tree, selects the first leaf and has drawEntry fill the grid from the
 * database. Each checkbox change copies the whole current grid into the page cache under
 * "fieldData", keyed by node id, and revisiting a node lays those cached flags over the database
 * values. The modify operation takes a shared edit lock and switches the page to edit status; save
 * writes the cached rows back. Refresh and close ask for confirmation while edits are pending, and
 * pageRelease frees the lock. All of this state lives in page-cache keys: treeNode, currentObj,
 * fieldData, oldSearchkey, searchIndex and isLocked.
 */
package kd.swc.hsbs.formplugin.web.callistcfg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbs.business.basedata.callistcfg.CalListFieldHelper;

/**
 * @Description: 核算方案明细列表-字段配置页面插件
 */
public class CalListFiledConfigPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
        SearchEnterListener {

    private static final String KEY_TREE_VIEW = "treeviewap";
    private static final String KEY_ENTRY = "entryentity";
    /**
     * Operation keys are matched in afterDoOperation, so the modify and save logic runs only after
     * the framework reports the operation succeeded.
     */
    private static final String OP_SAVE = "donothing_save";
    private static final String OP_MODIFY = "donothing_modify";
    /**
     * Toolbar item keys handled in itemClick.
     */
    private static final String KEY_REFRESH = "refresh";
    private static final String KEY_CLOSE = "close";
    private static final Log logger = LogFactory.getLog(CalListFiledConfigPlugin.class);
    private static final String KEY_SEARCH = "searchap";

    /**
     * Without these registrations, treeNodeClick, itemClick (for items on "toolbarap") and search
     * would never be called for this page.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        TreeView treeView = this.getView().getControl(KEY_TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
        addItemClickListeners("toolbarap");
        Search search = this.getView().getControl(KEY_SEARCH);
        search.addEnterListener(this);
    }

    /**
     * The page always opens read-only; it becomes editable only when the modify operation obtains
     * the edit lock in afterDoOperation.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        // 页面初始化默认浏览态
        this.getView().setStatus(OperationStatus.VIEW);
        initTreeNode();
    }

    /**
     * The whole configuration is locked as a single record with data id "0" in the "edit" group of
     * hsbs_callistfieldcfg. The method returns true when the lock-info map is non-null and
     * non-empty, meaning someone holds that lock. An IOException while closing the mutex handle is
     * only logged, so the answer is still returned.
     */
    private boolean isEditLockHeld() {
        String groupId = MutexHelper.getMutexGroupId("hsbs_callistfieldcfg", "edit");
        DataMutex dataMutex = DataMutex.create();
        Map<String, String> mutex = dataMutex.getLockInfo(String.valueOf(0L), groupId,
                "hsbs_callistfieldcfg");
        boolean locked = null != mutex && !mutex.isEmpty();
        try {
            dataMutex.close();
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
        return locked;
    }

    /**
     * Expects the root to have at least one child, and that child to have at least one child;
     * otherwise the get(0) calls below throw. Because it also drops "fieldData", calling it is how
     * refresh discards unsaved edits.
     */
    private void initTreeNode() {
        TreeView treeView = this.getView().getControl(KEY_TREE_VIEW);
        // 加载树形树结构数据
        TreeNode rootNode = CalListFieldHelper.queryAndBuildTreeNode();

        // 树列表初始化赋值
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        // search and treeNodeClick parse this JSON copy rather than querying again, so it must be
        // rewritten whenever the tree is rebuilt.
        getPageCache().put("treeNode", JSON.toJSONString(rootNode));
        // 清除页面修改数据
        removeChangeData();

        // 设置默认展开的节点
        TreeNode firstObjNode = rootNode.getChildren().get(0);
        treeView.expand(firstObjNode.getId());
        // Selects the first leaf of the first object node so that the highlighted node matches the
        // grid that drawEntry fills just below.
        treeView.treeNodeClick(firstObjNode.getId(), firstObjNode.getChildren().get(0).getId());
        treeView.focusNode(firstObjNode.getChildren().get(0));
        // 初始化字段列表
        drawEntry(firstObjNode.getChildren().get(0));
    }

    /**
     * "fieldData" doubles as the dirty flag: refresh and close prompt only while it is non-empty,
     * and saveFileds writes only what it holds.
     */
    private void removeChangeData() {
        // 清除页面修改数据缓存
        getPageCache().remove("fieldData");
    }

    /**
     * 查询框事件
     *
     * @param searchEnterEvent 查询事件
     */
    public void search(SearchEnterEvent searchEnterEvent) {
        // Matches nodes against the cached tree (the 3 passed through as the lookup depth) and
        // keeps only leaves, so group nodes are never selected. Entering the same text again steps
        // through the matches using a counter in "searchIndex". Taking the counter modulo the
        // match count keeps it in range as it grows: with 3 matches, a stored index of 4 selects
        // match 4 % 3 = 1.
        String searchText = searchEnterEvent.getText();

        // 搜索树内容
        TreeView treeView = this.getView().getControl(KEY_TREE_VIEW);
        final String treeNodeStr = this.getPageCache().get("treeNode");
        TreeNode rootNode = JSON.parseObject(treeNodeStr, TreeNode.class);
        List<TreeNode> treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 3);
        // 过滤出末级节点数据
        treeNodes = treeNodes.stream()
                .filter(node -> SWCListUtils.isEmpty(node.getChildren()))
                .collect(Collectors.toList());
        // 获取上次搜索的关键字
        String oldSearchkey = this.getPageCache().get("oldSearchkey");
        // The previous keyword was read just above, before this overwrite; reversing the two steps
        // would make every search look like a repeat.
        this.getPageCache().put("oldSearchkey", searchText);

        // With no leaf match, a localized tip is shown and the counter is cleared, so the next
        // successful search starts from its first match.
        if (SWCListUtils.isEmpty(treeNodes)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u641c\u7d22\u5df2\u5b8c\u6210\uff0c\u672a\u627e\u5230\u5339\u914d\u9879\u3002", "CalListFiledConfigPlugin_3", "swc-hsbs-formplugin", new Object[0]));
            // 清空搜索索引
            this.getPageCache().remove("searchIndex");
        } else {
            // 匹配搜索下标 初始为0可以直接作为下次搜索的下标
            if (SWCStringUtils.equals(oldSearchkey, searchText)) {
                String oldSearchIndex = this.getPageCache().get("searchIndex");
                int index = SWCStringUtils.isEmpty(oldSearchIndex) ? 0 : Integer.parseInt(oldSearchIndex);
                // Reveals the match's parent, then selects the match under it.
                treeView.showNode(treeNodes.get(index % treeNodes.size()).getParentid());
                treeView.treeNodeClick(treeNodes.get(index % treeNodes.size()).getParentid(),
                        treeNodes.get(index % treeNodes.size()).getId());
                this.getPageCache().put("searchIndex", Integer.toString(++index));
            } else {
                // A new keyword jumps to the first match and drops any counter left over from the
                // previous keyword.
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
                this.getPageCache().remove("searchIndex");
            }

        }

    }


    /**
     * 树节点点击事件
     *
     * @param evt 树节点事件
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        // Looks the clicked id up in the cached tree. A node with children is only expanded, and
        // its first child is selected. A leaf whose parentid is set and is not "all" redraws the
        // grid and takes focus. Any other node changes nothing.
        String nodeId = (String) evt.getNodeId();
        TreeView treeView = this.getView().getControl(KEY_TREE_VIEW);
        final String treeNodeStr = this.getPageCache().get("treeNode");
        TreeNode rootNode = JSON.parseObject(treeNodeStr, TreeNode.class);
        TreeNode treeNode = rootNode.getTreeNode(nodeId, 3);
        String parentid = treeNode.getParentid();

        List<TreeNode> children = treeNode.getChildren();

        // 分组节点只需要展开即可
        if (!SWCListUtils.isEmpty(children)) {
            treeView.expand(nodeId);
            treeView.treeNodeClick(nodeId, children.get(0).getId());
        } else if (SWCStringUtils.isNotEmpty(parentid) && !SWCStringUtils.equals("all", parentid)) {
            String currentObjId = getPageCache().get("currentObj");
            //  切换其他节点重新绘制字段列表
            if (!SWCStringUtils.equals(currentObjId, nodeId)) {
                //  点击了树节点，绘制新的字段列表
                drawEntry(treeNode);
            }
            treeView.focusNode(treeNode);
        }
    }

    /**
     * 绘制字段列表
     *
     * @param treeNode 树节点
     */
    private void drawEntry(TreeNode treeNode) {
        // 节点数据
        getView().setVisible(!SWCStringUtils.equals(treeNode.getId(), "20000"), "isusedbyrule");
        String objNumber = (String) treeNode.getData();

        // 字段列表
        TableValueSetter setter = getTableValueSetter();
        laodEntry(treeNode.getId(), setter, objNumber);
        // 控制禁用字段的输入项不可编辑
        setDisableField();
        // 缓存当前对象id
        getPageCache().put("currentObj", treeNode.getId());
    }

    /**
     * Only the isusedbyrule and isusedbyviewsch columns are touched. In each row whose
     * "objectNumber.fieldNumber" appears in getDisableFieldKeyList, those two cells are made
     * read-only. For example, a row with perruleobj.number hsas_personhr and number name gives the
     * key "hsas_personhr.name", so both of its checkboxes are disabled. The loop assumes the
     * grid's data entities cover every row counted by the model.
     */
    private void setDisableField() {
        EntryGrid entryGrid = getView().getControl(KEY_ENTRY);
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        EntryData entryData = entryGrid.getEntryData();
        DynamicObject[] dataEntitys = entryData.getDataEntitys();
        int lineCount = getModel().getEntryRowCount(KEY_ENTRY);
        for (FieldEdit fieldEdit : fieldEdits) {
            String fieldName = fieldEdit.getFieldKey();
            if (!SWCStringUtils.equals(fieldName, "isusedbyrule")
            && !SWCStringUtils.equals(fieldName, "isusedbyviewsch")) {
                continue;
            }
            for (int i = 0; i < lineCount; i++) {
                DynamicObject dy = dataEntitys[i];
                // getDisableFieldKeyList builds a new list on every call, so it is rebuilt once
                // per row for each of the two columns.
                if (getDisableFieldKeyList()
                        .contains(dy.getString("perruleobj.number") + '.' + dy.getString("number"))) {
                    fieldEdit.setEnable(fieldName, false, i);
                }
            }
        }

    }

    /**
     * Stores every row of the grid, not only the changed ones, replacing any earlier snapshot for
     * this node and keeping the snapshots of other nodes. nodeId must parse as a long; a null or
     * non-numeric id makes Long.valueOf throw NumberFormatException.
     */
    private void putFieldDataToCache(String nodeId) {
        // 存储页面当前编辑数据缓存
        String fieldData = getPageCache().get("fieldData");
        Map<Long, List<Map<String, Object>>> fieldDataMap;
        if (SWCStringUtils.isNotEmpty(fieldData)) {
            fieldDataMap = JSON.parseObject(fieldData,
                    (new TypeReference<Map<Long, List<Map<String, Object>>>>() {
                    }));
        } else {
            fieldDataMap = new HashMap<>(16);
        }
        // 存储当前数据
        EntryGrid entryentity = (EntryGrid)this.getControl(KEY_ENTRY);
        EntryData entryData = entryentity.getEntryData();
        DynamicObject[] dataEntitys = entryData.getDataEntitys();
        List<Map<String, Object>> filedcfgs = new ArrayList<>(10);
        for (DynamicObject dataEntity : dataEntitys) {
            boolean isusedbyrule = dataEntity.getBoolean("isusedbyrule");
            boolean isusedbyviewsch = dataEntity.getBoolean("isusedbyviewsch");
            Map<String, Object> fieldCfg = new HashMap<>(16);
            fieldCfg.put("name", dataEntity.getString("name"));
            fieldCfg.put("number", dataEntity.getString("number"));
            fieldCfg.put("type", dataEntity.getString("type"));
            fieldCfg.put("isusedbyrule", isusedbyrule);
            fieldCfg.put("isusedbyviewsch", isusedbyviewsch);
            fieldCfg.put("field", dataEntity.getString("field"));
            // The object id lets saveFileds collect which objects to query, and the object number
            // lets it rebuild the "objectNumber.fieldNumber" key that matches each row to its
            // database record.
            fieldCfg.put("perruleobj", dataEntity.getLong("perruleobj.id"));
            fieldCfg.put("perruleobj.number", dataEntity.getString("perruleobj.number"));
            filedcfgs.add(fieldCfg);
        }
        fieldDataMap.put(Long.valueOf(nodeId), filedcfgs);
        getPageCache().put("fieldData", JSON.toJSONString(fieldDataMap));
    }

    /**
     * 读取字段数据列表
     *
     * @param nodeId    树节点对象
     * @param setter    字段初始化table
     * @param objNumber 节点对象编码
     */
    private void laodEntry(String nodeId, TableValueSetter setter, String objNumber) {
        // 绑定数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        // 读取页面当前编辑数据缓存
        String fieldData = getPageCache().get("fieldData");
        // Holds the cached edits for this node, keyed by field number. It stays null when nothing
        // is cached for the node, and then the database values are used unchanged.
        // Collectors.toMap throws IllegalStateException if the cached list repeats a field number.
        Map<String, Map<String, Object>> pageFiledCfgMap = null;
        if (SWCStringUtils.isNotEmpty(fieldData)) {
            Map<Long, List<Map<String, Object>>> pageFieldData =
                    JSON.parseObject(fieldData,
                            (new TypeReference<Map<Long, List<Map<String, Object>>>>() {
                            }));
            List<Map<String, Object>> pageFieldCfgs = pageFieldData.get(Long.valueOf(nodeId));
            if (pageFieldCfgs != null) {
                pageFiledCfgMap = pageFieldCfgs
                        .stream().collect(Collectors.toMap(cfg -> cfg.get("number").toString(), cfg -> cfg));
            }
        }

        DynamicObject[] filedCfgs = null;
        // For object hsas_personhr, the grid combines fields from three objects. Every other node
        // is filtered by its own id used as the perruleobj id, which requires the node id to be
        // numeric. Either query returns rows sorted by index.
        if (SWCStringUtils.equals(objNumber, "hsas_personhr")) {
            filedCfgs = helper
                    .query("name,type,number,isusedbyrule,isusedbyviewsch,perruleobj.number,perruleobj.id,field",
                            new QFilter[]{new QFilter("perruleobj.number", "in",
                                    Arrays.asList("hsas_personhr", "hsas_employee", "hsas_pernontsprop"))},
                            "index asc");
        } else {
            filedCfgs = helper.query("name,type,number,isusedbyrule,isusedbyviewsch,perruleobj.number,perruleobj.id,field",
                    new QFilter[]{new QFilter("perruleobj", "=", Long.valueOf(nodeId))},
                    "index asc");
        }

        // Grouping by object number only serves to load each object's entity metadata once,
        // however many of its fields are listed.
        Map<String, List<DynamicObject>> filedCfgMap = Arrays.stream(filedCfgs)
                .collect(Collectors.groupingBy(object -> object.getString("perruleobj.number")));
        // 根据实体编号缓存实体对象，减少查询
        Map<String, MainEntityType> entityTypeMap = new HashMap<>(filedCfgMap.size());
        // 根据对象分组查询对象类型
        for (Map.Entry<String, List<DynamicObject>> filedEntry : filedCfgMap.entrySet()) {
            String entityNumber = filedEntry.getKey();
            MainEntityType mainEntityType = entityTypeMap.get(entityNumber);
            if (mainEntityType == null) {
                entityTypeMap.put(entityNumber, EntityMetadataCache.getDataEntityType(entityNumber));
            }
        }
        // The label comes from the entity metadata when the field number is a property of that
        // entity; otherwise the stored name is used. This assumes metadata was found for every
        // object number in the result.
        for (DynamicObject field : filedCfgs) {
            String number = field.getString("number");
            String entityNumber = field.getString("perruleobj.number");
            MainEntityType mainEntityType = entityTypeMap.get(entityNumber);
            Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
            IDataEntityProperty property = allFields.get(number);
            Object localeString = field.getLocaleString("name");
            if (property != null) {
                localeString = property.getDisplayName();
            }
            String type = field.getString("type");
            String filed = field.getString("field");
            Boolean isusedbyrule = field.getBoolean("isusedbyrule");
            Boolean isusedbyviewsch = field.getBoolean("isusedbyviewsch");
            // 如果再次打开该节点，需要用缓存中的记录覆盖目前的字段配置，
            // 否则直接用数据库中字段数据即可
            if (pageFiledCfgMap != null) {
                Map<String, Object> filedcfg = pageFiledCfgMap.get(number);
                if (filedcfg != null) {
                    isusedbyrule = (Boolean)filedcfg.get("isusedbyrule");
                    isusedbyviewsch = (Boolean)filedcfg.get("isusedbyviewsch");
                }
            }
            // The values must stay in the same order as the columns declared in
            // getTableValueSetter, because addRow matches them by position.
            setter.addRow(new Object[]{number, localeString, type, isusedbyrule, isusedbyviewsch, field.getLong("perruleobj.id"), filed});
        }
        // The old rows are removed and the new ones created together between beginInit and
        // endInit. updateView then pushes the rebuilt grid to the client.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        model.deleteEntryData(KEY_ENTRY);
        model.batchCreateNewEntryRow(KEY_ENTRY, setter);
        model.endInit();
        this.getView().updateView(KEY_ENTRY);
    }

    /**
     * The column order declared here is the positional layout that laodEntry's addRow calls rely
     * on.
     */
    private TableValueSetter getTableValueSetter() {
        TableValueSetter setter = new TableValueSetter();
        setter.addField("number", new Object[0]);
        setter.addField("name", new Object[0]);
        setter.addField("type", new Object[0]);
        setter.addField("isusedbyrule", new Object[0]);
        setter.addField("isusedbyviewsch", new Object[0]);
        setter.addField("perruleobj", new Object[0]);
        setter.addField("field", new Object[0]);
        return setter;
    }

    private String getPropType(IDataEntityProperty property) {
        String type = "";
        if (property instanceof TextProp) {
            type = "string";
        } else if (property instanceof BasedataProp) {
            type = "dynamicObject";
        } else if (property instanceof ComboProp) {
            type = "enum";
        } else if (property instanceof DateTimeProp) {
            type = "date";
        } else if (property instanceof DecimalProp) {
            type = "number";
        } else if (property instanceof BooleanProp) {
            type = "boolean";
        }
        return type;
    }

    /**
     * Refresh and close both test "fieldData" for pending edits. If edits exist, a confirm box is
     * shown with custom captions for the Cancel and Yes buttons, and its callback id routes the
     * answer to confirmCallBack. If not, the page refreshes or closes at once.
     */
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case KEY_REFRESH: {
                String fieldData = getPageCache().get("fieldData");
                if (SWCStringUtils.isNotEmpty(fieldData)) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                            "confirmToRefresh", this);
                    Map<Integer, String> btnNameMap = new HashMap<Integer, String>();
                    btnNameMap.put(MessageBoxResult.Cancel.getValue(),
                            ResManager.loadKDString("\u8fd4\u56de\u7f16\u8f91", "CalListFiledConfigPlugin_4",
                                    "swc-hsbs-formplugin", new Object[0]));
                    btnNameMap.put(MessageBoxResult.Yes.getValue(),
                            ResManager.loadKDString("\u76f4\u63a5\u5237\u65b0", "CalListFiledConfigPlugin_5",
                                    "swc-hsbs-formplugin", new Object[0]));
                    MessageBoxOptions options = MessageBoxOptions.OKCancel;
                    String msg = ResManager.loadKDString("\u68c0\u6d4b\u5230\u60a8\u6709\u66f4\u6539\u5185\u5bb9\uff0c\u662f\u5426\u4e0d\u4fdd\u5b58\u76f4\u63a5\u5237\u65b0\uff1f"
                            + "\u82e5\u4e0d\u4fdd\u5b58\uff0c\u5c06\u4e22\u5931\u8fd9\u4e9b\u66f4\u6539\u3002", "CalListFiledConfigPlugin_6", "swc-hsbs-formplugin", new Object[0]);
                    getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks,
                            btnNameMap);
                } else {
                    initTreeNode();
                }
                break;
            }
            case KEY_CLOSE: {
                String data = getPageCache().get("fieldData");
                // 检查是否有更改内容，需要提示用户
                if (SWCStringUtils.isNotEmpty(data)) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                            "confirmToClose", this);
                    Map<Integer, String> btnNameMap = new HashMap<Integer, String>();
                    btnNameMap.put(MessageBoxResult.Cancel.getValue(),
                            ResManager.loadKDString("\u8fd4\u56de\u7f16\u8f91", "CalListFiledConfigPlugin_7",
                                    "swc-hsbs-formplugin", new Object[0]));
                    btnNameMap.put(MessageBoxResult.Yes.getValue(),
                            ResManager.loadKDString("\u76f4\u63a5\u9000\u51fa", "CalListFiledConfigPlugin_8",
                                    "swc-hsbs-formplugin", new Object[0]));
                    MessageBoxOptions options = MessageBoxOptions.OKCancel;
                    String msg = ResManager.loadKDString("\u68c0\u6d4b\u5230\u60a8\u6709\u66f4\u6539\u5185\u5bb9\uff0c\u662f\u5426\u4e0d\u4fdd\u5b58\u76f4\u63a5\u9000\u51fa\uff1f"
                            + "\u82e5\u4e0d\u4fdd\u5b58\uff0c\u5c06\u4e22\u5931\u8fd9\u4e9b\u66f4\u6539\u3002", "CalListFiledConfigPlugin_9", "swc-hsbs-formplugin", new Object[0]);
                    getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks,
                            btnNameMap);
                } else {
                    this.getView().close();
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Failed operations return here with nothing done. For modify, the page becomes editable only
     * when no lock exists and MutexHelper.require then succeeds. The page id is recorded in the
     * app cache so that only this page releases the lock later. If either step fails, an error is
     * shown and the page stays read-only.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        switch (operateKey) {
            case OP_MODIFY:
                boolean locked = isEditLockHeld();
                // The && short-circuits, so require is not even attempted while another session
                // holds the lock.
                if (!locked && MutexHelper.require("hsbs_callistfieldcfg", 0L, "edit", new StringBuilder())) {
                    ISWCAppCache appCache = SWCAppCache.get("/UHLXNRR9KPZ");
                    appCache.put("hsbs_callistfieldcfglock", this.getView().getPageId());
                    // 加锁成功，设置页面为编辑状态

                    this.getView().setStatus(OperationStatus.EDIT);
                    // 增加缓存，用于关闭页面的时候取消
                    getPageCache().put("isLocked", Boolean.TRUE.toString());
                } else {
                    String errorMsg = ResManager.loadKDString("\u6b64\u5b57\u6bb5\u914d\u7f6e\u6b63\u5728\u88ab\u5176\u4ed6\u7528\u6237\u7f16\u8f91\u4e2d\uff0c\u4ec5\u53ef\u67e5\u770b\uff0c\u4e0d\u53ef\u4fee\u6539\u3002",
                            "CalListFiledConfigPlugin_10", "swc-hsbs-formplugin", new Object[0]);
                    this.getView().showErrorNotification(errorMsg);
                }
                break;
            case OP_SAVE:
                saveFileds(false);
                break;
            default:
                break;
        }

    }

    /**
     * Writes every cached row, from every visited node, back to its database record. When nothing
     * is cached, the parsed map is null, and a success message is shown with no write. Rows are
     * matched to records by "objectNumber.fieldNumber". Each cached row must have such a record,
     * and the query must not return two records with the same key, or toMap throws.
     */
    private void saveFileds(boolean isConfirmed) {
        // 读取页面当前编辑数据缓存
        String fieldData = getPageCache().get("fieldData");
        Map<Long, List<Map<String, Object>>> fieldDataMap = JSON.parseObject(fieldData,
                (new TypeReference<Map<Long, List<Map<String, Object>>>>() {
                }));
        List<DynamicObject> saveFiledConfigs = new ArrayList<>(10);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_callistfieldcfg");

        Set<String> newFileds = new HashSet<>(16);
        if (fieldDataMap == null) {
            getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "CalListFiledConfigPlugin_11",
                    "swc-hsbs-formplugin", new Object[0]));
            return;
        }
        Set<Long> modifyObjIds = new HashSet<>(10);
        for (Map.Entry<Long, List<Map<String, Object>>> fieldDataEntry : fieldDataMap
                .entrySet()) {
            List<Map<String, Object>> modifyFieldCfgs = fieldDataEntry.getValue();
            for (Map<String, Object> modifyFieldCfg : modifyFieldCfgs) {
                // After the JSON round trip the id may come back as an Integer or a Long, so it is
                // normalized through its string form.
                modifyObjIds.add(Long.valueOf(modifyFieldCfg.get("perruleobj").toString()));
            }
        }
        DynamicObject[] fields = helper.query(
                "id,name,type,field,isusedbyrule,isusedbyviewsch,perruleobj.number,number", new QFilter[]{
                        new QFilter("perruleobj", "in", modifyObjIds)});
        Map<String, DynamicObject> fieldDbMap =
                Arrays.stream(fields).collect(Collectors.toMap(object -> object
                        .getString("perruleobj.number") + '.' + object.getString("number"), object -> object));

        for (Map.Entry<Long, List<Map<String, Object>>> fieldDataEntry : fieldDataMap
                .entrySet()) {
            List<Map<String, Object>> modifyFieldCfgs = fieldDataEntry.getValue();
            for (Map<String, Object> modifyFieldCfg : modifyFieldCfgs) {
                String number = (String)modifyFieldCfg.get("number");
                String objNumber = (String)modifyFieldCfg.get("perruleobj.number");
                String groupNumber = objNumber + '.' + number;
                DynamicObject instance = fieldDbMap.get(groupNumber);
                instance.set("name", modifyFieldCfg.get("name"));
                instance.set("number", number);
                instance.set("isusedbyrule", modifyFieldCfg.get("isusedbyrule"));
                instance.set("isusedbyviewsch", modifyFieldCfg.get("isusedbyviewsch"));
                instance.set("field", modifyFieldCfg.get("field"));
                instance.set("perruleobj", modifyFieldCfg.get("perruleobj"));
                if (Boolean.parseBoolean(modifyFieldCfg.get("isusedbyviewsch").toString())) {
                    newFileds.add(groupNumber);
                }
                saveFiledConfigs.add(instance);
            }
        }
        DynamicObject[] dbFieldsObjs = helper.query("number,perruleobj.number", new QFilter[] {
                new QFilter("perruleobj", "in", modifyObjIds), new QFilter("isusedbyviewsch", "=", Boolean.TRUE)});

        Set<String> dbFileds = Arrays.stream(dbFieldsObjs).map(object -> object.getString("perruleobj.number")
                + '.' + object.getString("number")).collect(Collectors.toSet());

        dbFileds.removeAll(newFileds);

        // The save runs in its own new transaction. On failure it is marked for rollback, the
        // error is logged and rethrown, and "fieldData" is left untouched, so the edits stay
        // pending for another attempt.
        TXHandle txHandle = TX.requiresNew();
        try {
            helper.save(saveFiledConfigs.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            txHandle.markRollback();
            logger.error(e);
            throw e;
        } finally {
            txHandle.close();
        }

        // 清除页面修改数据
        removeChangeData();

        // 保存成功提示用户
        getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "CalListFiledConfigPlugin_11",
                "swc-hsbs-formplugin", new Object[0]));
    }

    /**
     * Acts only when the user picks Yes, compared by the result's string form. Any other answer
     * leaves the page as it is, including its pending edits.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String result = messageBoxClosedEvent.getResult().toString();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "confirmToSave":
                if (result.equals("Yes")) {
                    saveFileds(true);
                }
                break;
            case "confirmToRefresh":
                if (result.equals("Yes")) {
                    initTreeNode();
                }
                break;
            case "confirmToClose":
                if (result.equals("Yes")) {
                    this.getView().close();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Only the two checkbox columns are tracked. Each change re-snapshots the grid of the node
     * stored in "currentObj", and laodEntry later overlays exactly these two values.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        switch (name) {
            case "isusedbyrule":
            case "isusedbyviewsch":
                // 如果其它对象需要联动修改，需要在这里修改其它对象对应的字段数据缓存，
                // 即为：fieldData
                String focusNodeId = getPageCache().get("currentObj");
                putFieldDataToCache(focusNodeId);
                break;
            default:
                break;
        }
    }

    /**
     * The lock is released only when this page recorded taking it and the app cache still names
     * this page as the holder. It uses the same data id "0" that isEditLockHeld checks.
     */
    @Override
    public void pageRelease(EventObject object) {
        // 关闭页面时候清除互斥加锁
        String isLocked = getPageCache().get("isLocked");
        if (SWCStringUtils.isNotEmpty(isLocked) && Boolean.parseBoolean(isLocked)) {
            ISWCAppCache appCache = SWCAppCache.get("/UHLXNRR9KPZ");
            String lockedPageId = appCache.get("hsbs_callistfieldcfglock", String.class);
            if (SWCStringUtils.equals(lockedPageId, this.getView().getPageId())) {
                // 当前页面持有锁时释放
                MutexHelper.release("hsbs_callistfieldcfg", "edit", String.valueOf(0L));
            }
        }

    }

    /**
     * 控制禁用的字段集合
     *
     * @return 禁用字段的"对象编码.字段编码"列表
     */
    public List<String> getDisableFieldKeyList() {
        // Entries use the "objectNumber.fieldNumber" form that setDisableField builds for each
        // grid row.
        List<String> disableFieldNameSet = new ArrayList<String>(16);
        disableFieldNameSet.add("hsas_salaryfile.number");
        disableFieldNameSet.add("hsas_personhr.name");
        disableFieldNameSet.add("hsas_employee.empnumber");
        return disableFieldNameSet;
    }
}

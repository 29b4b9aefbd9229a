/*
 * Edit-form plugin for a field-mapping bill in which each entry row pairs a target entity object
 * with an API deploy, and a tree shows one node per row that has both values, keyed
 * "entityNumber#apiId". Clicking a node draws three tile containers: unmapped entity fields read
 * from entity metadata, unmapped API output fields fetched from a remote HR service and parsed
 * from XML, and the mapped pairs stored in the row's fieldmapdetail sub-entry. Per-node tile state
 * lives in the page cache as a map from tile key to a JSON-encoded FieldMapLabelEntity. Tile
 * clicks update the current selection, the map button adds a detail row and links both tiles, and
 * the unmap button confirms and then removes the selected pairs. Changing the payroll activity or
 * a row's target object asks for confirmation, and the old value kept in the cache is restored if
 * the user declines.
 */
package kd.swc.hsbs.formplugin.web.fieldmap;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;
import kd.swc.hsbs.common.util.XmlUtils;
import kd.swc.hsbs.common.vo.ApiXmlData;
import kd.swc.hsbs.common.vo.ApiXmlParam;
import kd.swc.hsbs.common.vo.FieldMapLabelEntity;
import kd.swc.hsbs.formplugin.web.utils.FieldMapConfDrawPageUtil;

/**
 * Form plugin wired to the pairing tree, the search boxes, the map and unmap buttons, the toolbar
 * and two F7 fields; the dynamically drawn field tiles reach click() through containers supplied
 * in onGetControl.
 */
public class FieldMapEdit extends SWCCoreBaseBillEdit implements TreeNodeClickListener,
        CellClickListener, SearchEnterListener, BeforeF7SelectListener, RowClickEventListener{

    private static final Log LOGGER = LogFactory.getLog(FieldMapEdit.class);

    /**
     * Resource project passed to ResManager.loadKDString for every localized message in this
     * plugin.
     */
    public static final String PROJECT_RESOURCE = "swc-hsbs-formplugin";

    /**
     * Toolbar container key and its item keys, all registered in registerListener; itemClick acts
     * only on the add-object and delete-entry items.
     */
    private static final String BAR_TOOL = "advcontoolbarap";

    private static final String BAR_ADD_OBJECT = "bar_addobject";

    private static final String BAR_ADD_ENTITY = "bar_addentry";

    private static final String BAR_DELETE_ENTITY = "bar_deleteentry";

    private static final String BAR_MODIFY = "bar_modify";

    /**
     * Sub-entry under each entry row; mapSelectedFields adds one row here per mapped field pair
     * and deleteMappedField removes rows from it.
     */
    private static final String FORM_FIELD_MAP = "fieldmapdetail";

    /**
     * Detail column that holds the entity-side field number (the first argument of
     * addMappedFieldsToDetail).
     */
    private static final String FIELD_KEY_SOURCEFIELD = "targetobjectfield";

    /**
     * Detail column that holds the API parameter key of the mapped pair.
     */
    private static final String FIELD_KEY_TARGETFIELD = "subscibeapifield";

    /**
     * Detail column that holds the API-side entity number, which is later used to look the
     * parameter up again in getApiDataEntityByQueryField.
     */
    private static final String FIELD_KEY_OBJECTID = "subscibeobject";

    /**
     * Entry field that names the target entity object; changing it triggers
     * showChangedTargetObjectConfirm.
     */
    private static final String FORM_FIELD_TARGET_OBJECT = "entityobject";

    /**
     * Action id of the close callback for the multi-select entity list opened by
     * showTargetObjectList.
     */
    private static final String CALL_BACK = "callback";

    private static final String METADATA_BACK = "metadata";

    /**
     * Callback ids containing this text are routed in confirmCallBack to the cache key
     * MAP_KEY_OLD_GRP_VALUE.
     */
    private static final String METADATA_GRP_BACK = "data_group";

    /**
     * Confirm callback id used when a row's target object changes while it still has mappings.
     */
    private static final String TARGET_OBJECT_BACK = "target_object_back";

    /** 分录标识 */
    private static final String ENTRY_ENTITY = "entryentity";

    /** 分录字段 - API部署 */
    private static final String FIELD_APIDEPLOY = "apideploy";

    /**
     * Property read from the previous target object value to build the "id#row" rollback string.
     */
    private static final String FIELD_ID = "ID";

    /**
     * Entry field path compared with the first part of a node id when looking up the node's entry
     * row.
     */
    private static final String FIELD_ENTITY_OBJECT_ID = "entityobject.ID";

    /**
     * Entry field path compared with the second part of a node id (the API deploy id).
     */
    private static final String FIELD_APIDEPLOY_ID = "apideploy.id";

    /** 页面唯一标识 - 目标配对树 */
    private static final String CONTROL_KEY_PAIRTREE = "pairtree";

    /** 页面唯一标识 - 映射按钮 */
    private static final String CONTROL_KEY_BTN_MAP = "btn_map";

    /** 页面唯一标识 - 解除映射按钮 */
    private static final String CONTROL_KEY_BTN_UNMAP = "btn_unmap";

    /** 树根节点标识（树控件中），只是一个树根，没啥实际作用 */
    private static final String TREE_ID_ROOT = "root";

    /** 控件标识 - 原始对象字段搜索框 */
    private static final String CONTROL_KEY_SEARCH_SOURCE = "search_source";

    /** 控件标识 - 目标映射字段搜索框 */
    private static final String CONTROL_KEY_SEARCH_TARGET = "search_target";

    /** 控件标识 - 已映射字段搜索框 */
    private static final String CONTROL_KEY_TARGET_MAPPED = "mapped_target";

    /** 控件标识 - 未映射原始对象字段（左侧）容器 */
    private static final String CONTROL_KEY_FLEX_SOURCEFIELDS = "flex_sourcefields";

    /** 控件标识 - 目标对象字段（右侧）容器 */
    private static final String CONTROL_KEY_FLEX_TARGETFIELDS = "flex_targetfields";

    /** 控件标识 - 已映射字段容器 */
    private static final String CONTROL_KEY_FLEX_MAPPEDFIELDS = "flex_mappedfields";

    /** 控件标识 - 原始对象字段 - 文本（label）;原始元数据字段 - 文本（label） */
    private static final String CONTROL_KEY_LBL_SOURCEHEAD = "lbl_soucehead";
    /**
     * Header label above the API field tiles; drawTargetFlex writes the shown tile count into it.
     */
    private static final String CONTROL_KEY_LBL_TARGETHEAD = "lbl_targethead";

    /***** 字段映射特殊字段 ****/
    /** 映射标签选中状态：选中 */
    private static final String STATUS_SELECTED = "selected";

    /** 映射标签选中状态：未选中 */
    private static final String STATUS_UNSELECTED = "unselected";

    /******** LOCAL CACHE KEY ********/

    /** LOCAL CACHE： 未映射原始对象字段的已选择字段, 只存key */
    private static final String CACHE_KEY_CURRENT_FIELD_UNMAPPED_SOURCE = "current_field_unmapped_source";

    /** LOCAL CACHE： 未映射目标字段的已选择字段, 只存key */
    private static final String CACHE_KEY_CURRENT_FIELD_UNMAPPED_TARGET = "current_field_unmapped_target";

    /** LOCAL CACHE：已映射字段已选择字段, 只存key */
    private static final String CACHE_KEY_SELECTED_MAPPED_FIELDS = "selected_mapped_fields";

    /**=========================   LOCAL CACHE  MAP KEYS   ============================*/

    /** CACHE KEY：接口数据 */
    private static final String CACHE_MAP_KEY_API_DATA = "api_data";

    /** CACHE KEY：旧值 对象ID#行号 */
    private static final String MAP_KEY_OLD_VALUE = "old_value";
    /**
     * Cache key for an old "id#row" value that confirmCallBack reads when the callback id contains
     * METADATA_GRP_BACK.
     */
    private static final String MAP_KEY_OLD_GRP_VALUE = "old_group_value";
    /**
     * Cache key for the "id#row" string written before the target-object confirm dialog;
     * confirmCallBack either clears or rolls back from it.
     */
    private static final String MAP_KEY_TARGET_OBJECT_VALUE = "old_target_object_value";

    /** CACHE KEY：树节点key */
    private static final String MAP_KEY_CURRENT_TREENODE = "current_node";

    /**
     * Header F7 field key; the same text is also the cache key for the previous activity id and
     * the confirm callback id for changing it.
     */
    private static final String PAY_ROLL_ACT = "payrollact";

    /**
     * Confirm callback id for the unmap dialog; confirmCallBack compares it exactly.
     */
    private static final String UNMAP = "unmap";

    /**
     * Confirm callback id for deleting rows that still have mappings; confirmCallBack matches it
     * with contains.
     */
    private static final String DELETE_ROW = "delete_row";

    /**
     * Page cache shared by all handlers; getSWCPageCache creates it lazily, and a few handlers
     * replace it with a new instance bound to the same view.
     */
    private SWCPageCache swcPageCache;


    /**
     * Binds every interactive control to this plugin; the controls looked up here must exist on
     * the form or the listener calls fail.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 树控件点击事件
        TreeView treeView = this.getView().getControl(CONTROL_KEY_PAIRTREE);
        treeView.addTreeNodeClickListener(this);
        // 分录单元格点击
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        entryGrid.addCellClickListener(this);

        // 绑定按钮
        Button btnMap = this.getView().getControl(CONTROL_KEY_BTN_MAP);
        btnMap.addClickListener(this);

        Button btnUnmap = this.getView().getControl(CONTROL_KEY_BTN_UNMAP);
        btnUnmap.addClickListener(this);

        // All three search boxes go to search(), which redraws only the container matching the box
        // key.
        Search searchSource = this.getView().getControl(CONTROL_KEY_SEARCH_SOURCE);
        searchSource.addEnterListener(this);

        Search searchTarget = this.getView().getControl(CONTROL_KEY_SEARCH_TARGET);
        searchTarget.addEnterListener(this);

        Search targetMapped = this.getView().getControl(CONTROL_KEY_TARGET_MAPPED);
        targetMapped.addEnterListener(this);

        // Both F7 fields go to beforeF7Select, which narrows their lists differently.
        BasedataEdit basedataEdit = this.getView().getControl(FORM_FIELD_TARGET_OBJECT);
        basedataEdit.addBeforeF7SelectListener(this);
        // Toolbar items arrive in itemClick through this registration.
        addItemClickListeners(BAR_TOOL, BAR_ADD_OBJECT, BAR_ADD_ENTITY, BAR_DELETE_ENTITY, BAR_MODIFY);

        BasedataEdit payrollact = this.getView().getControl(PAY_ROLL_ACT);
        payrollact.addBeforeF7SelectListener(this);

    }

    /**
     * Clears the changed flag so the bound data does not start out marked as edited, then resets
     * the selected mapped tile list in the cache.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getModel().setDataChanged(false);
        initSWCPageCache();
    }

    /**
     * 获取接口API 绑定数据
     *
     * @param apiId
     * @return
     */
    private ApiXmlData getApiData(Long apiId) {
        // The parsed API description is cached per API id, so redraws and searches on the same
        // node call the remote service only once.
        String apiDataCacheKey = getApiDataCacheKey(apiId);
        ApiXmlData cachedApiXmlData = getSWCPageCache().get(apiDataCacheKey, ApiXmlData.class);
        if (cachedApiXmlData != null) {
            return cachedApiXmlData;
        }
        try {
            LOGGER.info("远程调用 HR 获取 API 描述, Id: {}", apiId);
            // 获取接口的参数
            String xmlData = (String) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSMsgService", "getXMLDescById", new Object[]{apiId});
            ApiXmlData apiXmlData = XmlUtils.parse(xmlData);
            getSWCPageCache().put(apiDataCacheKey, apiXmlData);
            return apiXmlData;
        } catch (Exception e) {
            // 处理异常，例如打印日志
            LOGGER.error("远程调用 HR 获取 API 描述失败", e);
        }
        // Reached only when the remote call or parsing throws; callers then draw an empty API
        // container.
        return null;
    }

    /**
     * Builds the per-API cache key, e.g. apiId 42 gives "api_data#42".
     */
    private String getApiDataCacheKey(Long apiId) {
        return CACHE_MAP_KEY_API_DATA + "#" + apiId;
    }

    /**
     * Finds the API output parameter that a stored detail row refers to. For API type "2",
     * targetEntityNumber must be a numeric string equal to the API id, and the parameter key is
     * matched ignoring case; when that branch finds nothing, or for other types, the concatenation
     * of entity number and field number is compared with each parameter's query relation entity
     * plus query field.
     */
    private ApiXmlParam getApiDataEntityByQueryField(ApiXmlData apiData, String targetEntityNumber, String targetFieldNumber) {
        if ("2".equals(apiData.getApiType())) {
            Long apiId = Long.valueOf(targetEntityNumber);
            List<ApiXmlParam> outputParams = apiData.getOutputParams();
            // An empty output list or a different API id means the detail row has no parameter to
            // show.
            if (outputParams.isEmpty()) {
                return null;
            }
            if (!apiId.equals(apiData.getId())) {
                return null;
            }
            for (ApiXmlParam apiXmlParam : outputParams) {
                String key = apiXmlParam.getKey();
                if (targetFieldNumber.equalsIgnoreCase(key)) {
                    return apiXmlParam;
                }
            }
        }
        // 1 或 3 暂时用老的判断方式
        return apiData.getOutputParams()
                .stream()
                .filter(entity -> StringUtils.equals(targetEntityNumber + targetFieldNumber, entity.getQueryFieldRelEntity() + entity.getQueryField()))
                .findFirst()
                .orElse(null);
    }

    /**
     * 把 local cache 中以前的数据清空
     */
    private void initSWCPageCache(){
        // Puts a fresh empty selection list under the selected-mapped-fields key so tile
        // selections from earlier use of the page are dropped.
        swcPageCache = getSWCPageCache();
        List<String> selectedFields = Lists.newArrayList();
        swcPageCache.put(CACHE_KEY_SELECTED_MAPPED_FIELDS, selectedFields);
    }

    /**
     * Hides the tree root so only the per-row nodes appear under it.
     */
    @Override
    public void initialize() {
        TreeView tree = this.getView().getControl(CONTROL_KEY_PAIRTREE);
        tree.setRootVisible(false);
    }

    /**
     * initPairTreeView must run first because updateTreeView reads the root node that it stores in
     * the page cache.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initPairTreeView();
        updateTreeView();
    }

    /**
     * Shows an OK/Cancel confirm whose answer returns to confirmCallBack under the given callback
     * id.
     */
    private void popConfirm(String description, String callback) {
        this.getView().showConfirm(description, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callback, this));
    }

    /**
     * Routes value changes of the API deploy, the target object and the payroll activity to their
     * handlers; other fields are ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String changedItem = args.getProperty().getName();

        switch (changedItem) {
            case FIELD_APIDEPLOY:
                showChangedApiDataConfirm(args);
                break;
            case FORM_FIELD_TARGET_OBJECT:
                showChangedTargetObjectConfirm(args);
                break;
            case PAY_ROLL_ACT:
                // Only a change away from an existing activity prompts; the first selection has no
                // old value and passes silently.
                if (null != args.getChangeSet()[0].getOldValue()) {
                    // The old activity id is cached before the dialog opens so
                    // setPayRollActOldValue can restore it if the user declines.
                    swcPageCache = new SWCPageCache(this.getView());
                    swcPageCache.put(PAY_ROLL_ACT, ((DynamicObject) args.getChangeSet()[0].getOldValue()).getLong("id"));
                    changePayrollact();
                }
                break;
        }
    }

    /**
     * Clears, without asking, the detail rows of the current entry row when its API deploy
     * changes, drops the cached tile state stored under the row's entity id plus '#' plus the old
     * API id, and redraws the tree.
     */
    private void showChangedApiDataConfirm(PropertyChangedArgs args) {
        int row = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        DynamicObject oldValue = (DynamicObject) args.getChangeSet()[0].getOldValue();
        Long apiId = null == oldValue ? null : oldValue.getLong("id");
        IEntryOperate entryOperate = this.getModel();
        // Making the row current is what makes deleteEntryData act on this row's fieldmapdetail
        // rather than another row's.
        entryOperate.setEntryCurrentRowIndex(ENTRY_ENTITY, row);
        entryOperate.deleteEntryData(FORM_FIELD_MAP);

        DynamicObject dynamicObject = this.getModel().getEntryEntity(ENTRY_ENTITY).get(row);
        String targetName = dynamicObject.getString("entityobject.id");

        if(null != apiId){
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.remove(targetName + '#' + apiId);
        }
        updateTreeView();
    }

    /**
     * Yes/No confirm for changing the activity; confirmCallBack clears every entry row on Yes and
     * restores the cached old id on No.
     */
    private void changePayrollact() {
        getView().showConfirm(ResManager.loadKDString("更改协作活动，将清空目标实体与API实体设置和字段关联设置，确认更改？", "FileMapManagerEdit_14", PROJECT_RESOURCE),
                MessageBoxOptions.YesNo,
                ConfirmTypes.Default,
                new ConfirmCallBackListener(PAY_ROLL_ACT, this));
    }

    /**
     * Decides whether changing a row's target object needs confirmation. With no previous object,
     * or no mapped fields on the row, the tree is simply redrawn; otherwise the old id and row are
     * cached and a confirm dialog opens.
     */
    private void showChangedTargetObjectConfirm(PropertyChangedArgs args) {
        int rowIndex = args.getChangeSet()[0].getRowIndex();

        DynamicObject oldObject = (DynamicObject) args.getChangeSet()[0].getOldValue();
        String id = Optional.ofNullable(oldObject).map(obj -> oldObject.getString(FIELD_ID)).orElse(null);
        if (StringUtils.isBlank(id)) {
            updateTreeView();
            return;
        }

        // 针对首次加载或者为空的场景
        DynamicObjectCollection objects = this.getModel().getEntryEntity(ENTRY_ENTITY).get(rowIndex).getDynamicObjectCollection(FORM_FIELD_MAP);
        if (CollectionUtils.isEmpty(objects)) {
            updateTreeView();
            return;
        }

        //这里使用缓存存储旧数据
        swcPageCache = getSWCPageCache();
        // Stores e.g. "1001#2" for old id 1001 on row 2, which confirmCallBack later splits to
        // clear or roll back that row.
        swcPageCache.put(MAP_KEY_TARGET_OBJECT_VALUE, makeCacheOldValue(id, rowIndex));
        popConfirm(ResManager.loadKDString("修改目标实体对象后，字段关联设置中已关联的字段将被清空，确认继续？",
                "FileMapManagerEdit_10", PROJECT_RESOURCE, new Object[0]), TARGET_OBJECT_BACK);
    }

    /**
     * Joins a value and a row index with '#', e.g. ("1001", 2) gives "1001#2".
     */
    private String makeCacheOldValue(String oldValue, int rowIndex) {
        return oldValue + '#' + rowIndex;
    }

    /**
     * Adjusts the F7 list before it opens: the target object list gets trigger-based filters and
     * already-used numbers excluded, and the payroll activity list is limited to qualifying
     * activity ids.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String control = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        switch (control) {
            case FORM_FIELD_TARGET_OBJECT:
                showF7TargetObjectList(showParameter);
                break;
            case PAY_ROLL_ACT:
                beforeF7SelectEvent.addCustomQFilter(getPayRollActQFilter());
                break;
        }
    }

    /**
     * Queries payroll activities that are enabled, in status "C" and have a trigger entry flagged
     * as needing field mapping, and returns an id-in filter over their ids; with no matches the
     * filter is built over an empty id set.
     */
    private QFilter getPayRollActQFilter() {
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsbs_payrollact");
        QFilter fieldMapQFilter = new QFilter("entryentity.triggercolla.ismustfieldmapping", "=", "1");
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter statusQFilter = new QFilter("status", "=", "C");


        DynamicObject[]  payrollActs = swcDataServiceHelper.query(new QFilter[] {fieldMapQFilter, enableQFilter, statusQFilter});
        Set<Long> idSet = new HashSet<Long>(16);
        if (payrollActs == null || payrollActs.length == 0 ) {
            return new QFilter("id", "in", idSet);
        }
        idSet = Arrays.stream(payrollActs).map(item -> item.getLong("id")).collect(Collectors.toSet());
        return new QFilter("id", "in", idSet);
    }

    /**
     * Reuses the F7 list form but applies the same trigger filter and exclusion filter as the
     * toolbar add button.
     */
    private void showF7TargetObjectList(ListShowParameter showParameter) {
        showParameter.setFormId("bos_listf7");
        showParameter.setShowApproved(false);
        showParameter.setShowUsed(false);
        showParameter.getListFilterParameter().setQFilters(getTargetObjectF7Filter());
        setFilteredTargetObjectToParameter(showParameter);
    }

    /**
     * Add-object opens the entity list once an activity is chosen; delete-entry deletes selected
     * rows, asking first when they have mappings.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();

        switch (key) {
            case BAR_ADD_OBJECT:
                addObjectValidatePayrollact();
                break;
            case BAR_ADD_ENTITY:{
                break;
            }
            case BAR_DELETE_ENTITY:
                deleteAndConfirm();
                break;
            default:
                break;
        }
    }


    /**
     * An entity list without an activity would have no trigger rows to filter by, so the user is
     * told to pick the activity first.
     */
    private void addObjectValidatePayrollact() {
        if (null == this.getModel().getValue(PAY_ROLL_ACT)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“协作活动”。", "FileMapManagerEdit_13", PROJECT_RESOURCE));
        } else {
            showTargetObjectList();
        }
    }

    /**
     * Deletes the selected entry rows. With no selection a tip is shown; when any selected row has
     * detail rows a single confirm opens and the delete happens in confirmCallBack; otherwise the
     * rows are deleted at once.
     */
    private void deleteAndConfirm() {
        //删除分录赋值
        int[] selectRows = getSelectRowIndex();
        if (selectRows.length < 1) {
            String errMsg = ResManager.loadKDString("请选择要执行的数据。", "FileMapManagerEdit_11", PROJECT_RESOURCE);
            this.getView().showTipNotification(errMsg);
            return;
        }
        boolean hasMappedField = false;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int selectRow : selectRows) {
            DynamicObjectCollection objects = entryEntity.get(selectRow).getDynamicObjectCollection(FORM_FIELD_MAP);
            if (!CollectionUtils.isEmpty(objects)) {
                this.getView().showConfirm(ResManager.loadKDString("删除行后，对应字段的关联设置将被清空，确认继续？",
                                "FileMapManagerEdit_8", PROJECT_RESOURCE,
                                new Object[0]),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(DELETE_ROW, this));
                hasMappedField = true;
                // Stops at the first row with mappings so only one dialog opens for the whole
                // selection.
                break;
            }
        }
        if (!hasMappedField) {
            this.getModel().deleteEntryRows(ENTRY_ENTITY, selectRows);
        }
    }

    /**
     * Reads the grid's current selection; confirmCallBack reads it again, so the rows deleted are
     * those selected when the dialog is answered.
     */
    private int[] getSelectRowIndex() {
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        return entryGrid.getSelectRows();
    }

    /**
     * Opens a modal multi-select list of entity objects, limited to the activity's triggers and
     * excluding entities already on the grid; the chosen rows come back through closedCallBack
     * with CALL_BACK.
     */
    private void showTargetObjectList() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setShowTitle(false);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(true);
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("bos_entityobject");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCloseCallBack(new CloseCallBack(this, CALL_BACK));
        showParameter.getListFilterParameter().setQFilters(getTargetObjectF7Filter());
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("880px");
        cssValue.setHeight("600px");
        openStyle.setInlineStyleCss(cssValue);
        // 过滤已选的目标实体
        setFilteredTargetObjectToParameter(showParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * Builds the entity filter from the chosen payroll activity: its entry rows give trigger ids,
     * the trigger records give entity object ids, and those distinct ids form the filter. With no
     * activity rows the filter compares "number" with null.
     */
    private List<QFilter> getTargetObjectF7Filter() {
        DynamicObjectCollection entryEnties = this.getModel().getDataEntity().getDynamicObjectCollection(PAY_ROLL_ACT + ".entryentity");
        if (entryEnties == null || entryEnties.isEmpty()) {
            return Collections.singletonList(new QFilter("number", "in", null));
        }
        List<Long> ids = entryEnties.stream().map(item -> item.getLong("triggercolla.id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", ids);
        SWCDataServiceHelper triggerOrm = new SWCDataServiceHelper("hsbs_triggercolla");
        DynamicObjectCollection queryOriginalCollection = triggerOrm.queryOriginalCollection("entityobject.id,entityobject.number", new QFilter[] {qFilter});
        List<String> objectIds = queryOriginalCollection.stream().map(item -> item.getString("entityobject.id")).distinct().collect(Collectors.toList());
        return Collections.singletonList(new QFilter("id", "in", objectIds));
    }

    /**
     * Excludes entities whose numbers already appear on the grid so the same entity cannot be
     * added twice through the list.
     */
    private void setFilteredTargetObjectToParameter(ListShowParameter showParameter) {
        QFilter filter = new QFilter("number", "not in", this.getSelectedId());
        showParameter.getListFilterParameter().setFilter(filter);
    }

    /**
     * Collects the non-blank entity numbers of all entry rows; a missing entry collection gives an
     * empty list.
     */
    private List<String> getSelectedId() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (entryEntity == null) {
            return Collections.emptyList();
        }
        List<String> result = Lists.newArrayList();
        for (DynamicObject entity : entryEntity) {
            String number = entity.getString("entityobject.number");
            if (StringUtils.isNotBlank(number)) {
                result.add(number);
            }
        }
        return result;
    }


    /**
     * Only the entity-list callback is handled; a null return (list closed without selection) does
     * nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        if (null == returnData) {
            return;
        }
        // 选择目标实体
        switch (closedCallBackEvent.getActionId()) {
            case CALL_BACK:
                // Each returned primary key becomes a new entry row, after which the tree is
                // rebuilt to include the new rows.
                List<String> selectedTargetObjects = getSelectedTargetObjects((ListSelectedRowCollection) returnData);
                insertEntryEntity(selectedTargetObjects);
                updateTreeView();

        }
    }

    /**
     * Appends one row per selected entity after the existing rows, e.g. with 3 rows and 2 picks
     * the new rows get indexes 3 and 4; values are set inside beginInit/endInit and the grid is
     * then refreshed explicitly.
     */
    private void insertEntryEntity(List<String> selectedTargetObjects) {
        IDataModel dataModel = this.getModel();
        int entryEntityIndex = dataModel.getEntryRowCount(ENTRY_ENTITY);
        this.getModel().beginInit();
        for (String selectedTargetObject : selectedTargetObjects) {
            createRowData(selectedTargetObject, entryEntityIndex++);
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Inserts an empty row at the index and sets its target object by the primary key string.
     */
    private void createRowData(String selectedTargetObject, int index) {
        this.getModel().insertEntryRow(ENTRY_ENTITY, index);
        this.getModel().setValue(FORM_FIELD_TARGET_OBJECT, selectedTargetObject, index);
    }

    /**
     * Turns each selected list row's primary key into a string, keeping the selection order.
     */
    private List<String> getSelectedTargetObjects(ListSelectedRowCollection selectedRows) {
        List<String> result = Lists.newArrayList();
        for (ListSelectedRow selectedRow : selectedRows) {
            result.add(String.valueOf(selectedRow.getPrimaryKeyValue()));
        }
        return result;
    }


    /**
     * 初始化配对树
     */
    private void initPairTreeView() {
        // Builds the tree root labelled "all" and caches it; if a node was selected before, it is
        // unchecked and the header labels are reset to their count-free text.
        TreeView pairTree = this.getView().getControl(CONTROL_KEY_PAIRTREE);
        TreeNode root = new TreeNode("", TREE_ID_ROOT, ResManager.loadKDString("全部",
                "FileMapManagerEdit_2", PROJECT_RESOURCE, new Object[0]));
        String selectedTreeNode = this.getSelectedTreeNode(pairTree);
        if (StringUtils.isNotBlank(selectedTreeNode)) {
            pairTree.uncheckNode(selectedTreeNode);
            drawBaseMappingContainer();
        }
        // The cached root is the one updateTreeView later rebuilds, so it must be saved before any
        // redraw.
        saveRootNode(root);
        pairTree.addNode(root);
    }

    /**
     * Restores both header labels to plain text with no field count, used when no node is loaded.
     */
    private void drawBaseMappingContainer() {
        Label targetObjectLabel = this.getView().getControl(CONTROL_KEY_LBL_SOURCEHEAD);
        targetObjectLabel.setText(ResManager.loadKDString("目标实体字段",
                "FileMapManagerEdit_0", PROJECT_RESOURCE, new Object[0]));
        Label apiDataLabel = this.getView().getControl(CONTROL_KEY_LBL_TARGETHEAD);
        apiDataLabel.setText(ResManager.loadKDString("API字段",
                "FileMapManagerEdit_1", PROJECT_RESOURCE, new Object[0]));
    }

    /**
     * Stores the root TreeNode in the page cache so later requests can rebuild children on it.
     */
    private void saveRootNode(TreeNode root) {
        SWCPageCache pageCache = getSWCPageCache();
        pageCache.put(TREE_ID_ROOT, root);
    }

    /**
     * Creates the page cache on first use and reuses it afterwards.
     */
    private SWCPageCache getSWCPageCache() {
        if(swcPageCache == null) {
            swcPageCache = new SWCPageCache(this.getView());
        }
        return swcPageCache;
    }

    /**
     * Rebuilds the tree from the entry rows and restores or picks the node whose tiles are shown.
     * Each node label shows its mapping count and the root shows the total, e.g. rows with 2 and 3
     * mappings give root text with 5.
     */
    private void updateTreeView() {
        SWCPageCache pageCache = getSWCPageCache();
        TreeView pairTree = this.getView().getControl(CONTROL_KEY_PAIRTREE);
        String selectedTreeNodeId = getSelectedTreeNode(pairTree);

        TreeNode root = pageCache.get(TREE_ID_ROOT, TreeNode.class);
        // Children are replaced wholesale, so nodes of deleted or changed rows disappear.
        root.setChildren(Lists.newArrayList());
        DynamicObjectCollection entityPairEntry = this.getModel().getEntryEntity(ENTRY_ENTITY);
        int mappedFieldAmount = 0;
        boolean isSelectedTreeNodeAlive = false;
        int nodeCount = 0;
        TreeNode firstTreeNode = null;
        for (DynamicObject entityPair : entityPairEntry) {
            DynamicObject targetObject = entityPair.getDynamicObject(FORM_FIELD_TARGET_OBJECT);
            DynamicObject apiDeploy = entityPair.getDynamicObject(FIELD_APIDEPLOY);
            // Rows lacking either the entity or the API deploy produce no node, since a node id
            // needs both parts.
            if (null == targetObject || null == apiDeploy) {
                continue;
            }
            String targetObjectNumber = targetObject.getString("number");
            String targetObjectName = targetObject.getString("name");
            // Node id is entity number, '#', API deploy id, e.g. "emp#12"; drawAllFieldContainers
            // and the lookup helpers split it on '#'.
            String nodeId = getNodeId(targetObjectNumber, apiDeploy.getString("id"));
            DynamicObjectCollection details = entityPair.getDynamicObjectCollection(FORM_FIELD_MAP);
            int rowAmount = details.getRowCount();
            mappedFieldAmount += rowAmount;
            TreeNode treeNode = new TreeNode(TREE_ID_ROOT, nodeId, targetObjectName + "("
                    + rowAmount + ")");
            root.addChild(treeNode);
            // Remembers the first node only when nothing was selected, so it can be auto-selected
            // below.
            if (nodeCount == 0 && StringUtils.isEmpty(selectedTreeNodeId)) {
                firstTreeNode = treeNode;
            }
            nodeCount++;
            if (StringUtils.equals(selectedTreeNodeId, nodeId)) {
                isSelectedTreeNodeAlive = true;
            }
        }
        root.setText(ResManager.loadKDString("全部 ({0})",
                "FileMapManagerEdit_15", PROJECT_RESOURCE, mappedFieldAmount));
        pairTree.updateNode(root);
        pairTree.expand(TREE_ID_ROOT);

        // The previously selected node still exists, so it is clicked and focused again to reload
        // its tiles with fresh data.
        if (isSelectedTreeNodeAlive) {
            pairTree.treeNodeClick(TREE_ID_ROOT, selectedTreeNodeId);
            TreeNode treeNode = root.getTreeNode(selectedTreeNodeId,2);
            pairTree.focusNode(treeNode);
            if(treeNode != null){
                pairTree.treeNodeClick(TREE_ID_ROOT, treeNode.getId());
            }
        } else {
            // The selected node is gone or none existed: containers are emptied, then the first
            // node is selected and drawn, or, with no nodes, the headers are reset.
            cleanFields();
            if (firstTreeNode != null) {
                pairTree.treeNodeClick(TREE_ID_ROOT, firstTreeNode.getId());
                pairTree.focusNode(firstTreeNode);
                drawAllFieldContainers(firstTreeNode.getId());
            } else {
                drawBaseMappingContainer();
            }
        }
        // Saves the rebuilt root so the next call starts from the current children.
        saveRootNode(root);
    }

    /**
     * Joins entity number and API id into a node id, e.g. ("emp", "12") gives "emp#12".
     */
    private String getNodeId(String sourceEntityId, String targetEntityId) {
        return sourceEntityId + "#" + targetEntityId;
    }

    /**
     * Returns the selected node id, or "" when nothing is selected; when the hidden root is
     * selected it returns the last loaded node id from the cache, which may be null if none was
     * loaded.
     */
    private String getSelectedTreeNode(TreeView pairTree) {
        List<String> selectedNodeIds = pairTree.getTreeState().getSelectedNodeId();
        if (CollectionUtils.isEmpty(selectedNodeIds)) {
            return "";
        }
        String currentNodeId = selectedNodeIds.get(0);
        if (StringUtils.equals(currentNodeId, TREE_ID_ROOT)) {
            return getSWCPageCache().get(MAP_KEY_CURRENT_TREENODE, String.class);
        }
        return selectedNodeIds.get(0);
    }

    /**
     * Only clicks on the pairing tree are handled.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView treeView = (TreeView) evt.getSource();
        if (StringUtils.equals(treeView.getKey(), CONTROL_KEY_PAIRTREE)) {
            String nodeId = (String) evt.getNodeId();
            this.treeNodeClickLoad(nodeId);
        }
    }

    /**
     * A root click loads nothing; any other node is remembered as the current node, its search
     * boxes are cleared and its three containers are redrawn.
     */
    private void treeNodeClickLoad(String nodeId) {
        if (StringUtils.equals(nodeId, TREE_ID_ROOT)) {
            getSelectedTreeNode((TreeView) this.getView().getControl(CONTROL_KEY_PAIRTREE));
            return;
        }
        swcPageCache = getSWCPageCache();
        swcPageCache.put(MAP_KEY_CURRENT_TREENODE, nodeId);

        // Search text from another node would filter the new node's tiles, so all three boxes are
        // emptied first.
        clearSearchText();
        drawAllFieldContainers(nodeId);
    }

    /**
     * Handles tile clicks and the two buttons; tile keys are matched by substring, so the button
     * keys never match the tile checks.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (isUnmappedFieldFlex(key)) {
            changeUnmappedFieldSelectStatus(key);
        }
        if (isMappedMainFieldFlex(key)) {
            changeMappedFieldSelectStatus(key);
        }
        switch (key) {
            case CONTROL_KEY_BTN_MAP:
                mapSelectedFields();
                break;
            case CONTROL_KEY_BTN_UNMAP:
                showUnmapConfirm();
                break;
            default:
                break;
        }
    }

    /**
     * Unmapped tile keys contain "flex_fieldum"; this matches tiles in both the entity and API
     * containers.
     */
    private boolean isUnmappedFieldFlex(String key) {
        return key.contains("flex_fieldum");
    }

    /**
     * Mapped-pair tile keys contain "flex_fieldmm".
     */
    private boolean isMappedMainFieldFlex(String key) {
        return key.contains("flex_fieldmm");
    }

    /**
     * Toggles a mapped tile in the selected list (several can be selected at once), redraws its
     * border for the new state, and writes both the list and the node map back to the cache.
     */
    private void changeMappedFieldSelectStatus(String key) {

        SWCPageCache pageCache = getSWCPageCache();

        Map<String, String> treeNodeInfo = getSelectedNodeInfo(pageCache);
        FieldMapLabelEntity mappedFieldsInfo = decodeFieldMapLabelEntity(treeNodeInfo.get(key));
        List<String> selectedFields = getSelectedMappedFields(pageCache);

        // 已选-> 未选； 未选 -> 已选
        boolean isSelected = selectedFields.contains(key);
        if (isSelected) {
            selectedFields.remove(key);
        } else {
            selectedFields.add(key);
        }
        isSelected = !isSelected;
        changeMappedFieldBorderLineColor(key, isSelected, mappedFieldsInfo);

        pageCache.put(CACHE_KEY_SELECTED_MAPPED_FIELDS, selectedFields);
        pageCache.put(getSelectedTreeNodeId(), treeNodeInfo);
    }

    /**
     * Returns null for empty input or when JSON parsing fails, so callers test for null before
     * using the tile info.
     */
    private FieldMapLabelEntity decodeFieldMapLabelEntity(String json) {
        if(SWCStringUtils.isEmpty(json)){
            return null;
        }

        try {
            return SWCJSONUtils.cast(json, FieldMapLabelEntity.class);
        } catch (IOException e) {
            LOGGER.error(e);
        }
        return null;
    }

    /**
     * Returns null when serialization fails; that null is then stored as the tile's value.
     */
    private String encodeFieldMapLabelEntity(FieldMapLabelEntity entity) {
        try {
            return SWCJSONUtils.toString(entity);
        } catch (IOException e) {
            LOGGER.error(e);
        }
        return null;
    }

    /**
     * Redraws a mapped tile as selected or unselected. The cached info may describe either side;
     * wasTarget decides which, and the other side is decoded from the relation JSON. When the info
     * or either side is missing the tile is left as it is.
     */
    private void changeMappedFieldBorderLineColor(String fieldFlexKey, boolean isSelected, FieldMapLabelEntity mappedFieldsInfo) {
        if (mappedFieldsInfo == null) {
            return;
        }
        FieldMapLabelEntity source = null;
        FieldMapLabelEntity target = null;
        if (mappedFieldsInfo.wasTarget()) {
            target = mappedFieldsInfo;
            source = decodeFieldMapLabelEntity(mappedFieldsInfo.getRelationEntityJson());
        } else {
            target = decodeFieldMapLabelEntity(mappedFieldsInfo.getRelationEntityJson());
            source = mappedFieldsInfo;
        }
        if (source == null || target == null) {
            return;
        }

        FlexPanelAp mappedFieldAp;
        if (isSelected) {
            mappedFieldAp = FieldMapConfDrawPageUtil.combineSelectedMappedFieldAp(source, target);
        } else {
            mappedFieldAp = FieldMapConfDrawPageUtil.combineUnselectedMappedFieldAp(source, target);
        }
        this.getView().updateControlMetadata(fieldFlexKey, mappedFieldAp.createControl());
    }

    /**
     * Keeps one selected tile per side: the tile's position chooses the source or target slot, the
     * tile previously in that slot is redrawn unselected, and the new tile is redrawn selected and
     * stored, e.g. clicking source tile A then B leaves only B selected.
     */
    private void changeUnmappedFieldSelectStatus(String newKey) {
        SWCPageCache pageCache = getSWCPageCache();
        FieldMapLabelEntity newFieldInfo = getUnmappedFieldInfo(newKey, pageCache);
        if (newFieldInfo == null) {
            return;
        }
        String position = newFieldInfo.getPosition();
        String currentSelectedFileKeyPosition;
        if (StringUtils.equals(position, "source")) {
            currentSelectedFileKeyPosition = CACHE_KEY_CURRENT_FIELD_UNMAPPED_SOURCE;
        } else {
            currentSelectedFileKeyPosition = CACHE_KEY_CURRENT_FIELD_UNMAPPED_TARGET;
        }
        String currentSelectedFlexKey = pageCache.get(currentSelectedFileKeyPosition, String.class);
        if (!StringUtils.isEmpty(currentSelectedFlexKey)) {
            changeUnmappedFieldBorderLineColor(currentSelectedFlexKey, STATUS_UNSELECTED);
        }
        changeUnmappedFieldBorderLineColor(newKey, STATUS_SELECTED);
        pageCache.put(currentSelectedFileKeyPosition, newKey);
    }

    /**
     * Maps the selected entity tile to the selected API tile: both picks must exist and their
     * types must be compatible, then a detail row is added, both tiles are cross-linked as mapped
     * in the node map, selections are cleared and the tiles and tree are redrawn.
     */
    private void mapSelectedFields() {
        SWCPageCache cache = getSWCPageCache();
        Map<String, String> treeNodeInfo = getSelectedNodeInfo(cache);
        String targetObjectFieldKey = cache.get(CACHE_KEY_CURRENT_FIELD_UNMAPPED_SOURCE, String.class);
        String metaDataFieldKey = cache.get(CACHE_KEY_CURRENT_FIELD_UNMAPPED_TARGET, String.class);

        if (null == treeNodeInfo || treeNodeInfo.isEmpty()
                || StringUtils.isEmpty(targetObjectFieldKey)
                || StringUtils.isEmpty(metaDataFieldKey)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择需要关联的字段。",
                    "FileMapManagerEdit_3", PROJECT_RESOURCE, new Object[0]));
            return;
        }

        // Despite the variable names, targetEntity comes from the source slot (an entity field)
        // and sourceEntity from the target slot (an API field).
        FieldMapLabelEntity targetEntity = decodeFieldMapLabelEntity(treeNodeInfo.get(targetObjectFieldKey));

        FieldMapLabelEntity sourceEntity = decodeFieldMapLabelEntity(treeNodeInfo.get(metaDataFieldKey));


        // Also returns false when either tile info could not be decoded, so the type error message
        // covers that case too.
        if (!compareFieldType(targetEntity, sourceEntity)) {
            String errMsg = ResManager.loadKDString("请选择与字段类型相符的选项。", "FileMapManagerEdit_4", PROJECT_RESOURCE);
            this.getView().showErrorNotification(errMsg);
            return;
        }

        String targetObjectField = targetEntity.getFieldNumber();
        String metaDataField = sourceEntity.getFieldNumber();
        String metaDataEntityId = sourceEntity.getEntityNumber();

        TreeView tree = (TreeView)this.getControl(CONTROL_KEY_PAIRTREE);
        String nodeId = getSelectedTreeNode(tree);

        // 持久化，为了备份映射关系， 这里是先存储，然后建立映射关系，再更新缓存
        addMappedFieldsToDetail(targetObjectField, metaDataField, metaDataEntityId);

        // 建立映射关系
        targetEntity.setIsMapped(true);
        targetEntity.setRelationEntityJson(encodeFieldMapLabelEntity(sourceEntity));

        sourceEntity.setIsMapped(true);
        sourceEntity.setRelationEntityJson(encodeFieldMapLabelEntity(targetEntity));

        // 更新
        treeNodeInfo.put(targetObjectFieldKey, encodeFieldMapLabelEntity(targetEntity));
        treeNodeInfo.put(metaDataFieldKey, encodeFieldMapLabelEntity(sourceEntity));

        cache.put(getSelectedTreeNodeId(), treeNodeInfo);

        // 移除已选择的
        cache.remove(CACHE_KEY_CURRENT_FIELD_UNMAPPED_SOURCE);
        cache.remove(CACHE_KEY_CURRENT_FIELD_UNMAPPED_TARGET);

        // 重绘
        drawAllFieldContainers(nodeId);

        updateTreeView();
    }

    /**
     * 比较字段类型是否一致
     *
     * @param targetEntity
     * @param sourceEntity
     * @return
     */
    private boolean compareFieldType(FieldMapLabelEntity targetEntity, FieldMapLabelEntity sourceEntity) {
        // Maps both field types through FIELD_TYPE_VLUE_MAP and accepts equal types, an entity
        // DynamicObject with an API Long or String, or an entity LocalString with an API String,
        // e.g. DynamicObject vs Long is true while Long vs DynamicObject is false; null input is
        // false.
        if (targetEntity != null && sourceEntity != null) {
            // javaType
            String targetType = FieldMapConfDrawPageUtil.FIELD_TYPE_VLUE_MAP.get(targetEntity.getFieldType());
            String sourceType = FieldMapConfDrawPageUtil.FIELD_TYPE_VLUE_MAP.get(sourceEntity.getFieldType());
            // 类型一样直接返回
            if (StringUtils.equals(targetType, sourceType)) {
                return true;
            }
            // 目标类型为DynamicObject , 源类型为Long或者String类型
            if ("DynamicObject".equalsIgnoreCase(targetType) && ("Long".equalsIgnoreCase(sourceType) || "String".equalsIgnoreCase(sourceType))) {
                return true;
            }
            // 源类型为String 目标类型为LocalString类型
            if ("LocalString".equalsIgnoreCase(targetType) && "String".equalsIgnoreCase(sourceType)) {
                return true;
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * 将已映射的字段添加到映射树的分录中进行持久化
     *
     * @param sourceField    源字段
     * @param targetField    目标字段
     * @param targetEntityId 目标实体标识
     */
    private void addMappedFieldsToDetail(String sourceField, String targetField, String targetEntityId) {
        // Appends the pair to the detail of the selected node's entry row; when no row matches the
        // node id nothing is stored.
        String nodeId = getSelectedTreeNodeId();
        DynamicObject entity = getDynamicObjByNodeId(nodeId);
        if(null == entity){
            return;
        }
        // 获取到 fieldmapdetail 实体
        DynamicObjectCollection details = entity.getDynamicObjectCollection(FORM_FIELD_MAP);
        DynamicObject object = details.addNew();
        object.set(FIELD_KEY_SOURCEFIELD, sourceField);
        object.set(FIELD_KEY_TARGETFIELD, targetField);
        object.set(FIELD_KEY_OBJECTID, targetEntityId);
        this.getView().updateView(FORM_FIELD_MAP);
    }

    /**
     * For each selected mapped tile, finds both sides, clears their mapping, deletes the matching
     * detail rows, puts both back as unmapped tiles and removes the mapped tile from the node map;
     * tiles whose info or partner cannot be decoded are skipped. The selection is then emptied and
     * the containers are redrawn.
     */
    private void unmapSelectedFields() {
        SWCPageCache pageCache = getSWCPageCache();
        List<String> selectedFields = getSelectedMappedFields(pageCache);
        TreeView tree = (TreeView)this.getControl(CONTROL_KEY_PAIRTREE);
        String nodeId = getSelectedTreeNode(tree);
        for (String fieldFlexKey : selectedFields) {
            // The node map is read from the cache again in each pass, so changes stored by the
            // previous pass are kept.
            Map<String, String> treeNodeInfo = getSelectedNodeInfo(pageCache);
            FieldMapLabelEntity mappedFieldsInfo = decodeFieldMapLabelEntity(treeNodeInfo.get(fieldFlexKey));
            if(mappedFieldsInfo == null){
                continue;
            }
            FieldMapLabelEntity source = null;
            FieldMapLabelEntity target = null;
            // 判断是否为目标字段
            if (mappedFieldsInfo.wasTarget()) {
                target = mappedFieldsInfo;
                source = decodeFieldMapLabelEntity(mappedFieldsInfo.getRelationEntityJson());
            } else {
                target = decodeFieldMapLabelEntity(mappedFieldsInfo.getRelationEntityJson());
                source = mappedFieldsInfo;
            }
            if (target == null || source == null) {
                continue;
            }

            // 解除映射关系
            source.clearMap();
            target.clearMap();
            // 持久化
            deleteMappedField(source.getFieldNumber(), target.getFieldNumber(), nodeId);
            treeNodeInfo.put(FieldMapConfDrawPageUtil.getUnmappedFlexKey(source), encodeFieldMapLabelEntity(source));
            treeNodeInfo.put(FieldMapConfDrawPageUtil.getUnmappedFlexKey(target), encodeFieldMapLabelEntity(target));
            treeNodeInfo.remove(FieldMapConfDrawPageUtil.getMappedLabelFlexKey(source, target));
            pageCache.put(nodeId, treeNodeInfo);
        }

        selectedFields.clear();
        // 删除选中的值
        pageCache.put(CACHE_KEY_SELECTED_MAPPED_FIELDS, selectedFields);
        drawAllFieldContainers(nodeId);
    }

    /**
     * Returns the cached selection list, or a new empty one that is not stored until the caller
     * puts it.
     */
    private List<String> getSelectedMappedFields(SWCPageCache pageCache) {
        List<String> selectedFields = (List<String>) pageCache.get(CACHE_KEY_SELECTED_MAPPED_FIELDS, List.class);
        if (null == selectedFields) {
            selectedFields = new ArrayList<>();
        }
        return selectedFields;
    }

    /**
     * Empties all three search boxes so the next draw shows unfiltered tiles.
     */
    private void clearSearchText() {
        Search searchSource = this.getView().getControl(CONTROL_KEY_SEARCH_SOURCE);
        searchSource.setSearchKey("");
        Search searchTarget = this.getView().getControl(CONTROL_KEY_SEARCH_TARGET);
        searchTarget.setSearchKey("");
        Search targetMapped = this.getView().getControl(CONTROL_KEY_TARGET_MAPPED);
        targetMapped.setSearchKey("");
    }

    /**
     * Clears tile selections and redraws the three containers of a node; the second part of the
     * node id must parse as a Long API id, and an id with fewer than two parts draws nothing.
     */
    private void drawAllFieldContainers(String nodeId) {
        // 避免状态未处理就进行新的绘制
        // 1. 清空缓存
        clearFieldsCache();

        String[] tableNumbers = nodeId.split("#");
        if (tableNumbers.length < 2) {
            // 异常
            return;
        }

        String sourceEntityNumber = tableNumbers[0];
        String targetEntityNumber = tableNumbers[1];
        Long apiId = Long.valueOf(targetEntityNumber);

        // 2. 绘制容器
        drawUnmappedObjectFieldContainer(sourceEntityNumber, "");
        drawUnmappedApiDataFieldContainer(apiId, "");
        drawMappedFieldContainer(sourceEntityNumber, apiId, "", nodeId);
    }

    private String getCurrentRowEntityNumber(){
        String currentNodeId = getSWCPageCache().get(MAP_KEY_CURRENT_TREENODE, String.class);
        String[] datas = currentNodeId.split("#");
        if(datas == null || datas.length==0){
            return null;
        }else{
            return datas[0];
        }
    }

    /**
     * 根据实体的number 获取该实体在协作活动中的填报对象所在的分录行
     */
    private int getEntryRowByEntityNumber(String entityNumber){
        // Returns the index of the first entry row whose entity number equals the given one
        // ignoring case, or -1 when the number is blank, the grid is empty or nothing matches.
        int result = -1;
        if(SWCStringUtils.isEmpty(entityNumber)){
            return result;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if(entryEntity==null||entryEntity.size()==0){
            return result;
        }

        for(int i=0;i<entryEntity.size();i++){
            DynamicObject dynamicObject = entryEntity.get(i);
            String entityObject = dynamicObject.getString("entityobject.number");
            if(entityNumber.equalsIgnoreCase(entityObject)){
                return i;
            }
        }
        return result;
    }

    /**
     * Removes every detail row of the node's entry row whose field pair equals the given one, so
     * duplicate rows for the pair go together; without a matching row nothing happens.
     */
    private void deleteMappedField(String sourcePropKey, String targetPropKey, String nodeId) {
        Integer index = getIndexFromEntityByNodeId(nodeId);
        DynamicObject entity = getDynamicObjByNodeId(nodeId);
        if(null == index || null == entity){
            return;
        }
        DynamicObjectCollection mappedFields = entity.getDynamicObjectCollection(FORM_FIELD_MAP);
        List<Integer> indexToDelete = new ArrayList<>();
        for (int i = 0; i < mappedFields.size(); i++) {
            DynamicObject mappedField = mappedFields.get(i);
            if (StringUtils.equals(sourcePropKey, mappedField.getString(FIELD_KEY_SOURCEFIELD))
                    && StringUtils.equals(targetPropKey, mappedField.getString(FIELD_KEY_TARGETFIELD))) {
                indexToDelete.add(i);
            }
        }
        IEntryOperate entryOperate = this.getModel();
        // Making the node's row current makes the sub-entry delete act on that row's detail rather
        // than another row's.
        entryOperate.setEntryCurrentRowIndex(ENTRY_ENTITY, index);
        entryOperate.deleteEntryRows(FORM_FIELD_MAP, indexToDelete.stream().mapToInt(Integer::valueOf).toArray());

    }

    /**
     * Drops both single-side selections and the mapped selection list so a redraw starts with no
     * tile selected.
     */
    private void clearFieldsCache() {
        SWCPageCache cache = getSWCPageCache();
        cache.remove(CACHE_KEY_CURRENT_FIELD_UNMAPPED_SOURCE);
        cache.remove(CACHE_KEY_CURRENT_FIELD_UNMAPPED_TARGET);
        cache.remove(CACHE_KEY_SELECTED_MAPPED_FIELDS);
    }

    /**
     * 移除字段组件
     */
    private void cleanFields() {
        // Unmapped containers are emptied with the unmapped-style container and the mapped
        // container with the mapped style.
        drawEmptyFieldContainer(CONTROL_KEY_FLEX_SOURCEFIELDS, STATUS_UNSELECTED);
        drawEmptyFieldContainer(CONTROL_KEY_FLEX_TARGETFIELDS, STATUS_UNSELECTED);
        drawEmptyFieldContainer(CONTROL_KEY_FLEX_MAPPEDFIELDS, STATUS_SELECTED);
    }

    /**
     * 绘制空容器组件
     *
     * @param containerKey
     */
    private void drawEmptyFieldContainer(String containerKey, String emptyType) {
        // Replaces a container's content with an empty container of the chosen style;
        // STATUS_UNSELECTED picks the unmapped layout, any other value the mapped layout.
        FlexPanelAp fieldsContainerFlexAp;
        if (StringUtils.equals(emptyType, STATUS_UNSELECTED)) {
            fieldsContainerFlexAp = FieldMapConfDrawPageUtil.createUnmappedFieldsContainerFlex(containerKey);
        } else {
            fieldsContainerFlexAp = FieldMapConfDrawPageUtil.createMappedFieldsContainerFlex(containerKey);
        }
        Container fieldsContainerFlex = this.getControl(containerKey);

        drawMappedFlex(fieldsContainerFlexAp, fieldsContainerFlex, containerKey);
    }

    /**
     * Draws one tile per shown, unmapped, search-matching property of the entity, registers the
     * new controls with the view and writes the shown tile count into the header label.
     */
    private void drawUnmappedObjectFieldContainer(String entityName, String searchText) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        DataEntityPropertyCollection properties = entityType.getProperties();
        FlexPanelAp fieldsContainerFlexAp = FieldMapConfDrawPageUtil.createUnmappedFieldsContainerFlex(CONTROL_KEY_FLEX_SOURCEFIELDS);
        Container fieldsContainerFlex = this.getControl(CONTROL_KEY_FLEX_SOURCEFIELDS);
        Map<String, String> treeNodeInfo = getSelectedNodeInfo();
        for (IDataEntityProperty property : properties) {
            appendUnmappedField(entityType, fieldsContainerFlexAp, (DynamicProperty) property, searchText, treeNodeInfo);
        }

        // The design-time panel is turned into runtime controls whose items are added to the live
        // container, so createControlIndex can locate the tile keys for later clicks.
        List<Control> items = ((Container) fieldsContainerFlexAp.buildRuntimeControl()).getItems();
        fieldsContainerFlex.getItems().addAll(items);

        this.getView().createControlIndex(fieldsContainerFlex.getItems());
        this.getView().updateControlMetadata(CONTROL_KEY_FLEX_SOURCEFIELDS, fieldsContainerFlexAp.createControl());

        // The count is of tiles actually drawn, so it drops as mapped or filtered fields are
        // removed.
        int fieldAmount = items.size();
        Label lblHead = this.getView().getControl(CONTROL_KEY_LBL_SOURCEHEAD);
        lblHead.setText(ResManager.loadKDString("目标实体字段({0})",
                "FileMapManagerEdit_16", PROJECT_RESOURCE, new Object[]{fieldAmount}));

    }

    /**
     * Draws one tile per unmapped, search-matching API output parameter; when the description
     * cannot be loaded or has no outputs, an empty container with a count of 0 is drawn.
     */
    private void drawUnmappedApiDataFieldContainer(Long apiId, String searchText) {
        FlexPanelAp fieldsContainerFlexAp = FieldMapConfDrawPageUtil.createUnmappedFieldsContainerFlex(CONTROL_KEY_FLEX_TARGETFIELDS);
        Container fieldsContainerFlex = this.getControl(CONTROL_KEY_FLEX_TARGETFIELDS);
        ApiXmlData apiDatas = getApiData(apiId);
        if (apiDatas == null) {
            drawTargetFlex(fieldsContainerFlexAp, fieldsContainerFlex);
            return;
        }
        List<ApiXmlParam> apiDataList = apiDatas.getOutputParams();
        if (CollectionUtils.isEmpty(apiDataList)) {
            drawTargetFlex(fieldsContainerFlexAp, fieldsContainerFlex);
            return;
        }

        Map<String, String> treeNodeInfo = getSelectedNodeInfo();
        apiDataList.forEach(param -> appendUnmappedApiDataField(param, fieldsContainerFlexAp, searchText, treeNodeInfo));

        drawTargetFlex(fieldsContainerFlexAp, fieldsContainerFlex);
    }

    /**
     * Pushes the built API tiles into the live container, indexes them and shows their count in
     * the API header label.
     */
    private void drawTargetFlex(FlexPanelAp fieldsContainerFlexAp, Container fieldsContainerFlex) {
        List<Control> items = ((Container) fieldsContainerFlexAp.buildRuntimeControl()).getItems();
        fieldsContainerFlex.getItems().addAll(items);

        this.getView().createControlIndex(fieldsContainerFlex.getItems());
        this.getView().updateControlMetadata(CONTROL_KEY_FLEX_TARGETFIELDS, fieldsContainerFlexAp.createControl());

        int fieldAmount = items.size();
        Label lblHead = this.getView().getControl(CONTROL_KEY_LBL_TARGETHEAD);
        lblHead.setText(ResManager.loadKDString("API字段({0})",
                "FileMapManagerEdit_17", PROJECT_RESOURCE, new Object[]{fieldAmount}));
    }

    /**
     * Draws one mapped tile per detail row of the node's entry row whose API parameter can still
     * be found; rows with a blank field or an unmatched parameter are skipped. Without an entry
     * row nothing is drawn, and without API data the container is drawn empty.
     */
    private void drawMappedFieldContainer(String sourceEntityNumber, Long apiId, String searchText, String nodeId) {
        DynamicObject entity = getDynamicObjByNodeId(nodeId);
        if(null == entity){
            return;
        }
        FlexPanelAp fieldsContainerFlexAp = FieldMapConfDrawPageUtil.createMappedFieldsContainerFlex(CONTROL_KEY_FLEX_MAPPEDFIELDS);
        Container fieldsContainerFlex = this.getControl(CONTROL_KEY_FLEX_MAPPEDFIELDS);
        ApiXmlData apiData = getApiData(apiId);
        if (apiData == null) {
            drawMappedFlex(fieldsContainerFlexAp, fieldsContainerFlex, CONTROL_KEY_FLEX_MAPPEDFIELDS);
            return;
        }
        DynamicObjectCollection mappedFields = entity.getDynamicObjectCollection(FORM_FIELD_MAP);
        for (DynamicObject mappedField : mappedFields) {
            String sourceFieldNumber = mappedField.getString(FIELD_KEY_SOURCEFIELD);
            String targetFieldNumber = mappedField.getString(FIELD_KEY_TARGETFIELD);
            String targetEntityNumber = mappedField.getString(FIELD_KEY_OBJECTID);
            // 在分录删除行后可能出现数据为空的情况
            if (StringUtils.isEmpty(sourceFieldNumber) || StringUtils.isEmpty(targetFieldNumber)) {
                continue;
            }

            ApiXmlParam apiDataEntity = getApiDataEntityByQueryField(apiData, targetEntityNumber, targetFieldNumber);
            if (null != apiDataEntity) {
                FieldMapLabelEntity target = convertApiDataToLabelEntity(apiDataEntity, true);
                FieldMapLabelEntity source = convertEntityDataToLabelEntity(sourceEntityNumber, sourceFieldNumber, false);
                appendMappedField(source, target, fieldsContainerFlexAp, searchText);
            }
        }

        drawMappedFlex(fieldsContainerFlexAp, fieldsContainerFlex, CONTROL_KEY_FLEX_MAPPEDFIELDS);
    }

    /**
     * Shared by the mapped and empty containers: builds runtime controls, indexes them and
     * replaces the metadata of the given control key.
     */
    private void drawMappedFlex(FlexPanelAp fieldsContainerFlexAp, Container fieldsContainerFlex, String controlKeyFlexMappedfields) {
        List<Control> items = ((Container) fieldsContainerFlexAp.buildRuntimeControl()).getItems();
        fieldsContainerFlex.getItems().addAll(items);

        this.getView().createControlIndex(fieldsContainerFlex.getItems());
        this.getView().updateControlMetadata(controlKeyFlexMappedfields, fieldsContainerFlexAp.createControl());
    }

    /**
     * Builds tile info for an entity field from metadata, using the entity and field names when no
     * display name exists; the field must exist on the entity.
     */
    private FieldMapLabelEntity convertEntityDataToLabelEntity(String entityNumber, String fieldNumber, boolean isTarget) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = entityType.getProperties();
        DynamicProperty fieldProp = (DynamicProperty) properties.get(fieldNumber);

        FieldMapLabelEntity fieldMapLabelEntity = new FieldMapLabelEntity();

        LocaleString entityDisplayName = entityType.getDisplayName();
        fieldMapLabelEntity.setEntityName(entityDisplayName != null ? entityDisplayName.getLocaleValue() : entityType.getName());
        fieldMapLabelEntity.setEntityNumber(entityType.getName());
        LocaleString fieldDisplayName = fieldProp.getDisplayName();
        fieldMapLabelEntity.setFieldName(fieldDisplayName != null ? fieldDisplayName.getLocaleValue() : fieldProp.getName());
        fieldMapLabelEntity.setFieldNumber(fieldProp.getName());
        fieldMapLabelEntity.setFieldType(fieldProp.getPropertyType().getName());
        fieldMapLabelEntity.setFieldTypeName(FieldMapConfDrawPageUtil.getFieldTypeName(fieldProp.getPropertyType().getName()));
        fieldMapLabelEntity.setIsExtend(false);
        fieldMapLabelEntity.setIsMapped(false);
        fieldMapLabelEntity.setPosition(isTarget ? "target" : "source");
        fieldMapLabelEntity.setRelationEntityJson(null);
        return fieldMapLabelEntity;
    }

    /**
     * Builds tile info for an API parameter with no mapping and no relation, placed on the given
     * side.
     */
    private FieldMapLabelEntity convertApiDataToLabelEntity(ApiXmlParam apiDataParam, boolean isTarget) {
        FieldMapLabelEntity fieldMapLabelEntity = new FieldMapLabelEntity();
        fieldMapLabelEntity.setEntityName(apiDataParam.getEntityName());
        fieldMapLabelEntity.setEntityNumber(apiDataParam.getEntityNumber());
        fieldMapLabelEntity.setFieldName(apiDataParam.getName());
        fieldMapLabelEntity.setFieldNumber(apiDataParam.getKey());
        fieldMapLabelEntity.setFieldType(apiDataParam.getType());
        fieldMapLabelEntity.setFieldTypeName(FieldMapConfDrawPageUtil.getFieldTypeName(apiDataParam.getType()));
        fieldMapLabelEntity.setIsExtend(false);
        fieldMapLabelEntity.setIsMapped(false);
        fieldMapLabelEntity.setPosition(isTarget ? "target" : "source");
        fieldMapLabelEntity.setRelationEntityJson(null);
        return fieldMapLabelEntity;
    }

    /**
     * Builds an entity field tile and caches its info even when the field is mapped or filtered
     * out, so later lookups by tile key find it; only unmapped fields matching the search are
     * added to the container.
     */
    private void appendUnmappedField(MainEntityType sourceEntityType, FlexPanelAp fieldsContainerFlexAp, DynamicProperty property, String searchText, Map<String, String> treeNodeInfo) {

        if (!isFieldShouldShow(property)) {
            return;
        }
        FieldMapLabelEntity label = new FieldMapLabelEntity();
        label.setEntityName(sourceEntityType.getDisplayName().getLocaleValue());
        label.setEntityNumber(sourceEntityType.getName());
        label.setFieldName(FieldMapConfDrawPageUtil.getPropDisplayName(property));
        label.setFieldNumber(property.getName());
        label.setFieldType(property.getPropertyType().getName());
        label.setFieldTypeName(FieldMapConfDrawPageUtil.getFieldTypeName(property.getPropertyType().getName()));
        label.setPosition("source");
        label.setIsExtend(false);
        FlexPanelAp unmappedFieldFlexAp = FieldMapConfDrawPageUtil.combineUnselectedUnmappedFieldAp(label);
        String fieldFlexKey = unmappedFieldFlexAp.getKey();
        // 判断是否已经映射
        boolean isMapped = isFieldMapped(fieldFlexKey, treeNodeInfo);
        label.setIsMapped(isMapped);
        // 存入缓存
        cacheUnmappedFieldInfo(fieldFlexKey, label);
        // 只添加未映射字段
        if (isMapped) {
            return;
        }
        // 如果未进行搜索，或搜索到对应字段，添加到映射容器中
        if (matchWithLocaleAndSearch(property, searchText)) {
            fieldsContainerFlexAp.getItems().add(unmappedFieldFlexAp);
        }
    }

    /**
     * Same flow for an API parameter: info is cached with its mapped flag and only unmapped,
     * search-matching parameters get a tile.
     */
    private void appendUnmappedApiDataField(ApiXmlParam apiXmlParam, FlexPanelAp fieldsContainerFlexAp,
                                            String searchText, Map<String, String> treeNodeInfo) {
        FieldMapLabelEntity label = convertApiDataToLabelEntity(apiXmlParam, true);
        String fieldName = apiXmlParam.getName();
        FlexPanelAp unmappedFieldFlexAp = FieldMapConfDrawPageUtil.combineUnselectedUnmappedFieldAp(label);
        String fieldFlexKey = unmappedFieldFlexAp.getKey();
        // 判断是否已经映射
        boolean isMapped = isFieldMapped(fieldFlexKey, treeNodeInfo);
        cacheUnmappedApiDataFieldInfo(fieldFlexKey, apiXmlParam, isMapped);
        // 只添加未映射字段
        if (isMapped) {
            return;
        }
        // 如果未进行搜索，或搜索到对应字段，添加到映射容器中
        if (matchSearch(fieldName, searchText)) {
            fieldsContainerFlexAp.getItems().add(unmappedFieldFlexAp);
        }
    }

    /**
     * 判断是否需要显示字段
     *
     * @param property 字段属性
     * @return 是否显示
     */
    private boolean isFieldShouldShow(IDataEntityProperty property) {
        // Shows a property only when it has a database alias and either a display name or the name
        // "id", e.g. a field with no alias is hidden and "id" with an alias is shown.
        LocaleString displayName = property.getDisplayName();
        String dbName = property.getAlias();
        String name = property.getName();
        return !StringUtils.isEmpty(dbName) && (null != displayName || "id".equals(name));
    }

    /**
     * 判断字段是否已经映射
     *
     * @return 是否已经映射
     */
    private boolean isFieldMapped(String fieldKey, Map<String, String> treeNodeInfo) {
        // nodeKey
        String selectedTreeNodeId = this.getSelectedTreeNodeId();
        // A tile counts as mapped when its lowercase key ends with "entity#field" for an
        // entity-side detail value or "apiEntity#key" for an API-side one, e.g. a key ending in
        // "emp#name" matches a detail row with field "name" under node "emp#12".
        String entityNumber = selectedTreeNodeId.split("#")[0];

        fieldKey = fieldKey.toLowerCase(Locale.ROOT);
        int entryRow = getEntryRowByEntityNumber(entityNumber);
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, entryRow);
        if (entryRowEntity == null) {
            return false;
        }
        DynamicObjectCollection mappedFields = entryRowEntity.getDynamicObjectCollection(FORM_FIELD_MAP);
        for (DynamicObject mappedField : mappedFields) {
            String sourceEndKey = (entityNumber + "#" + mappedField.getString(FIELD_KEY_SOURCEFIELD)).toLowerCase(Locale.ROOT);
            String targetEndKey = (mappedField.getString(FIELD_KEY_OBJECTID) + "#" + mappedField.get(FIELD_KEY_TARGETFIELD)).toLowerCase(Locale.ROOT);
            if (fieldKey.endsWith(sourceEndKey) || fieldKey.endsWith(targetEndKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Caches tile info only when the key has none yet, so mapping links already stored for the
     * tile are kept across redraws.
     */
    private void cacheUnmappedFieldInfo(String fieldFlexKey, FieldMapLabelEntity entity) {
        SWCPageCache pageCache = getSWCPageCache();
        //这里需要返回树节点id对应的缓存 json数据
        Map<String, String> tableInfo = getSelectedNodeInfo(pageCache);
        FieldMapLabelEntity fieldFlexInfo = decodeFieldMapLabelEntity(tableInfo.get(fieldFlexKey));
        if (null != fieldFlexInfo) {
            return;
        }
        tableInfo.put(fieldFlexKey, encodeFieldMapLabelEntity(entity));
        // 重新存入缓存
        putFieldMapLabelEntityToCache(tableInfo);
    }

    private void putFieldMapLabelEntityToCache(Map<String, String> tableInfo) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put(getSelectedTreeNodeId(), tableInfo);
    }

    /**
     * Creates API tile info only when the key has none yet, placing it on the target side with the
     * given mapped flag.
     */
    private void cacheUnmappedApiDataFieldInfo(String fieldFlexKey, ApiXmlParam apiXmlParam, boolean isMapped) {
        SWCPageCache pageCache = getSWCPageCache();
        Map<String, String> tableInfo = getSelectedNodeInfo(pageCache);
        FieldMapLabelEntity fieldFlexInfo = decodeFieldMapLabelEntity(tableInfo.get(fieldFlexKey));

        if (null != fieldFlexInfo) {
            return;
        }
        fieldFlexInfo = new FieldMapLabelEntity();
        fieldFlexInfo.setEntityName(apiXmlParam.getEntityName());
        fieldFlexInfo.setEntityNumber(apiXmlParam.getEntityNumber());
        fieldFlexInfo.setFieldName(apiXmlParam.getName());
        fieldFlexInfo.setFieldNumber(apiXmlParam.getKey());
        fieldFlexInfo.setFieldType(apiXmlParam.getType());
        fieldFlexInfo.setFieldTypeName(FieldMapConfDrawPageUtil.getFieldTypeName(apiXmlParam.getType()));
        fieldFlexInfo.setPosition("target");
        fieldFlexInfo.setIsMapped(isMapped);
        tableInfo.put(fieldFlexKey, encodeFieldMapLabelEntity(fieldFlexInfo));
        pageCache.put(getSelectedTreeNodeId(), tableInfo);
    }

    /**
     * Redraws an unmapped tile from its cached info; only STATUS_SELECTED and STATUS_UNSELECTED
     * produce a redraw.
     */
    private void changeUnmappedFieldBorderLineColor(String fieldFlexKey, String selectedStatus) {
        SWCPageCache pageCache = getSWCPageCache();
        FieldMapLabelEntity fieldInfo = getUnmappedFieldInfo(fieldFlexKey, pageCache);
        FlexPanelAp selectedUnmappedFieldAp = null;
        if (STATUS_SELECTED.equals(selectedStatus)) {
            selectedUnmappedFieldAp = FieldMapConfDrawPageUtil.combineSelectedUnmappedFieldAp(fieldInfo);
        }
        if (STATUS_UNSELECTED.equals(selectedStatus)) {
            selectedUnmappedFieldAp = FieldMapConfDrawPageUtil.combineUnselectedUnmappedFieldAp(fieldInfo);
        }
        if (null != selectedUnmappedFieldAp) {
            this.getView().updateControlMetadata(fieldFlexKey, selectedUnmappedFieldAp.createControl());
        }
    }

    /**
     * Looks the tile info up in the selected node's map; a missing key gives null.
     */
    private FieldMapLabelEntity getUnmappedFieldInfo(String fieldFlexKey, SWCPageCache pageCache) {
        Map<String, String> tableInfo = getSelectedNodeInfo(pageCache);
        return decodeFieldMapLabelEntity(tableInfo.get(fieldFlexKey));
    }

    private Map<String, String> getSelectedNodeInfo() {
        SWCPageCache cache = getSWCPageCache();
        return getSelectedNodeInfo(cache);
    }

    /**
     * Each node keeps its own tile map in the cache under the node id; a missing or empty map
     * gives a new mutable map that callers fill and store back.
     */
    private Map<String, String> getSelectedNodeInfo(SWCPageCache pageCache) {
        Map<String, String> tableInfo = (Map<String, String>) pageCache.get(getSelectedTreeNodeId(), Map.class);
        if (null != tableInfo && !tableInfo.isEmpty()) {
            return tableInfo;
        }
        return new HashMap(1);
    }

    /**
     * Reads the selection from the tree control each time, so results follow the latest click.
     */
    private String getSelectedTreeNodeId() {
        TreeView pairTree = (TreeView) this.getView().getControl(CONTROL_KEY_PAIRTREE);
        return getSelectedTreeNode(pairTree);
    }

    /**
     * 本地化搜索匹配
     *
     * @param property   字段属性
     * @param searchText 搜索文字
     * @return 是否匹配
     */
    private boolean matchWithLocaleAndSearch(IDataEntityProperty property, String searchText) {
        // An empty search matches every field; otherwise the display name must be non-blank and
        // contain the text, with case kept.
        if (StringUtils.isEmpty(searchText)) {
            return true;
        }
        String displayName = FieldMapConfDrawPageUtil.getPropDisplayName((DynamicProperty) property);
        return StringUtils.isNotBlank(displayName) && StringUtils.contains(displayName, searchText);
    }

    /**
     * 搜索匹配
     *
     * @param displayName 字段显示名称
     * @param searchText  搜索文字
     * @return 是否匹配
     */
    private boolean matchSearch(String displayName, String searchText) {
        // Empty search matches; otherwise a case-sensitive substring test on the name.
        if (StringUtils.isEmpty(searchText)) {
            return true;
        }
        return displayName.contains(searchText);
    }

    /**
     * 搜索匹配
     *
     * @param sourceFieldName 源字段名称
     * @param targetFieldName 目标字段名称
     * @param searchText      搜索文字
     * @return 是否匹配
     */
    private boolean matchWithLocaleAndSearch(String sourceFieldName, String targetFieldName, String searchText) {
        // A mapped pair matches when either side's name contains the text.
        return matchSearch(sourceFieldName, searchText) || matchSearch(targetFieldName, searchText);
    }

    /**
     * The tile info is cached even when the search hides the tile, so the key keeps its partner
     * data.
     */
    private void appendMappedField(FieldMapLabelEntity source, FieldMapLabelEntity target, FlexPanelAp fieldsContainerFlexAp, String searchText) {
        FlexPanelAp fieldFlexAp = FieldMapConfDrawPageUtil.combineUnselectedMappedFieldAp(source, target);
        cacheMappedFieldInfo(fieldFlexAp.getKey(), source, target);
        if (matchWithLocaleAndSearch(source.getFieldName(), target.getFieldName(), searchText)) {
            fieldsContainerFlexAp.getItems().add(fieldFlexAp);
        }
    }

    /**
     * Links both sides on first sight of the key and stores the source side under the tile key; an
     * existing entry is left unchanged.
     */
    private void cacheMappedFieldInfo(String key, FieldMapLabelEntity source, FieldMapLabelEntity target) {
        SWCPageCache pageCache = getSWCPageCache();
        Map<String, String> treeNodeInfo = getSelectedNodeInfo(pageCache);
        FieldMapLabelEntity fieldFlexInfo = decodeFieldMapLabelEntity(treeNodeInfo.get(key));

        if (null != fieldFlexInfo) {
            return;
        }
        target.setIsMapped(true);
        target.setRelationEntityJson(encodeFieldMapLabelEntity(source));

        source.setIsMapped(true);
        source.setRelationEntityJson(encodeFieldMapLabelEntity(target));

        treeNodeInfo.put(key, encodeFieldMapLabelEntity(source));

        pageCache.put(getSelectedTreeNodeId(), treeNodeInfo);
    }


    /**
     * Dynamic tiles have no design-time control, so for tile keys a container bound to this plugin
     * is supplied and tile clicks reach click().
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        if (isClickableFieldFlex(key)) {
            bindFieldFlexClick(key, args);
        }
    }

    private void bindFieldFlexClick(String key, OnGetControlArgs args) {
        Container container = new Container();
        container.setKey(key);
        container.setView(this.getView());
        container.addClickListener(this);
        args.setControl(container);
    }

    private boolean isClickableFieldFlex(String key) {
        return key.contains("flex_fieldum") || key.contains("flex_fieldmm");
    }

    /**
     * Only deletions in the main entry rebuild the tree; sub-entry deletions refresh through their
     * own callers.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        if (StringUtils.equals(ENTRY_ENTITY, args.getEntryProp().getName())) {
            updateTreeView();
        }
    }

    /**
     * Routes confirm answers by callback id; only "Yes" counts as acceptance, so the target-object
     * branch treats every other result as a request to roll back.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.equals(UNMAP) && isClickYes(messageBoxClosedEvent)) {
            unmapSelectedFields();
            updateTreeView();
        } else if (callBackId.contains(DELETE_ROW) && isClickYes(messageBoxClosedEvent)) {
            // The rows deleted are those selected in the grid when the answer arrives.
            int[] selectRowIndex = getSelectRowIndex();
            this.getModel().getEntryEntity(ENTRY_ENTITY);
            this.getModel().deleteEntryRows(ENTRY_ENTITY, selectRowIndex);
        } else if (callBackId.contains(METADATA_GRP_BACK) || callBackId.contains(TARGET_OBJECT_BACK)) {
            String cacheId = getCacheIdByCallBackId(callBackId);
            String position = getPositionByCallBackId(callBackId);
            if (isClickYes(messageBoxClosedEvent)) {
                resetIfChangedMetaDataGroup(cacheId);
            } else {
                rollbackEntityDataByCacheIdAndPosition(cacheId, position);
            }
            updateTreeView();
        }
        // Checked separately from the chain above; on Yes every entry row is removed, otherwise
        // the old activity is put back.
        if (PAY_ROLL_ACT.equals(callBackId)) {
            if (isClickYes(messageBoxClosedEvent)) {
                clearEntryEnty();
            } else {
                setPayRollActOldValue();
            }
        }
    }

    /**
     * Restores the cached previous activity id inside beginInit/endInit and refreshes that field.
     */
    private void setPayRollActOldValue() {
        swcPageCache = new SWCPageCache(this.getView());
        Object payRollAct = swcPageCache.get(PAY_ROLL_ACT, Long.class);
        this.getModel().beginInit();
        this.getModel().setValue(PAY_ROLL_ACT, payRollAct);
        this.getModel().endInit();
        this.getView().updateView(PAY_ROLL_ACT);
    }

    /**
     * Deletes every entry row by passing all indexes, e.g. 3 rows give [0, 1, 2].
     */
    private void clearEntryEnty() {
        int length = this.getModel().getEntryEntity(ENTRY_ENTITY).size();
        int[] rows = new int[length];
        for (int n = 0; n < length; n++) {
            rows[n] = n;
        }
        this.getModel().deleteEntryRows(ENTRY_ENTITY, rows);
    }

    /**
     * The roll-back target is always the entry's target object field, whatever the callback id.
     */
    private String getPositionByCallBackId(String callBackId) {
        return FORM_FIELD_TARGET_OBJECT;
    }

    /**
     * Group callbacks use the group cache key; every other routed id uses the target-object key.
     */
    private String getCacheIdByCallBackId(String callBackId) {
        if (callBackId.contains(METADATA_GRP_BACK)) {
            return MAP_KEY_OLD_GRP_VALUE;
        }
        return MAP_KEY_TARGET_OBJECT_VALUE;
    }

    /**
     * Runs when the user accepts clearing mappings after a target-object change.
     */
    private void resetIfChangedMetaDataGroup(String cacheId) {
        swcPageCache = getSWCPageCache();
        String oldMetaData = getSWCPageCache().get(cacheId, String.class);
        if (StringUtils.isBlank(oldMetaData)) {
            return;
        }
        // The cached value is "id#row": the row part picks the entry whose mappings are cleared,
        // and the old id with the row's API deploy names the node whose tile state is dropped. A
        // blank value leaves everything unchanged.
        String[] idAndRow = oldMetaData.split("#");
        IEntryOperate entryOperate = this.getModel();
        // Making the cached row current makes deleteEntryData clear that row's detail rather than
        // another row's.
        entryOperate.setEntryCurrentRowIndex(ENTRY_ENTITY, Integer.parseInt(idAndRow[1]));
        entryOperate.deleteEntryData(FORM_FIELD_MAP);

        DynamicObject dynamicObject = this.getModel().getEntryEntity(ENTRY_ENTITY).get(Integer.parseInt(idAndRow[1]));
        swcPageCache.remove(getNodeId(idAndRow[0], dynamicObject.getString(FIELD_APIDEPLOY_ID)));
    }

    private boolean isClickYes(MessageBoxClosedEvent messageBoxClosedEvent) {
        return StringUtils.equals("Yes", messageBoxClosedEvent.getResultValue());
    }

    /**
     * Puts the cached old id back into the cached row, e.g. "1001#2" sets the target object of row
     * 2 to "1001", inside beginInit/endInit, then refreshes the grid.
     */
    private void rollbackEntityDataByCacheIdAndPosition(String cacheId, String position) {
        swcPageCache = getSWCPageCache();
        String cacheValue = swcPageCache.get(cacheId, String.class);
        String[] idAndRow = cacheValue.split("#");
        this.getModel().beginInit();
        this.getView().getModel().setValue(position, idAndRow[0], Integer.parseInt(idAndRow[1]));
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    private void rollbackDataByCacheIdAndPosition(String cacheId, String position) {
        swcPageCache = getSWCPageCache();
        String cacheValue = swcPageCache.get(cacheId, String.class);
        String[] strs = cacheValue.split("#");
        this.getModel().beginInit();
        this.getView().getModel().setValue(position, strs[0]);
        this.getModel().endInit();
        this.getView().updateView(position);
    }

    /**
     * Refuses with an error when no mapped tile is selected; otherwise asks for confirmation,
     * whose answer goes to confirmCallBack under UNMAP.
     */
    private void showUnmapConfirm() {
        SWCPageCache pageCache = getSWCPageCache();
        List<String> selectedFields = getSelectedMappedFields(pageCache);
        if (CollectionUtils.isEmpty(selectedFields)) {
            String errMsg = ResManager.loadKDString("请选择需要解除关联的字段。", "FileMapManagerEdit_7", PROJECT_RESOURCE);
            this.getView().showErrorNotification(errMsg);
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("确认解除关联？",
                        "FileMapManagerEdit_5", PROJECT_RESOURCE, new Object[0]),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(UNMAP, this));
    }

    /**
     * 获取分录 当前对象
     *
     * @param nodeId
     * @return
     */
    private DynamicObject getDynamicObjByNodeId(String nodeId) {
        // Returns the first entry row whose entity id and API deploy id equal the two parts of the
        // node id, or null for a blank id, an id without '#', or no match.
        if (StringUtils.isBlank(nodeId) || !StringUtils.contains(nodeId, "#")) {
            return null;
        }
        String[] tableNumbers = nodeId.split("#");
        String targetObject = tableNumbers[0];
        String metadata = tableNumbers[1];
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);

        return entryEntity.stream()
                .filter(dynamicObject -> StringUtils.equals(targetObject, dynamicObject.getString(FIELD_ENTITY_OBJECT_ID))
                        && StringUtils.equals(metadata, dynamicObject.getString(FIELD_APIDEPLOY_ID)))
                .findFirst()
                .orElse(null);
    }

    /**
     * 获取分录对象的Index
     *
     * @param nodeId
     * @return
     */
    private Integer getIndexFromEntityByNodeId(String nodeId) {
        // Same match as getDynamicObjByNodeId but returns the row index, or null.
        if (StringUtils.isBlank(nodeId) || !StringUtils.contains(nodeId, "#")) {
            return null;
        }
        String[] tableNumbers = nodeId.split("#");
        String targetObject = tableNumbers[0];
        String metadata = tableNumbers[1];
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject object = entryEntity.get(i);
            if (StringUtils.equals(targetObject, object.getString(FIELD_ENTITY_OBJECT_ID))
                    && StringUtils.equals(metadata, object.getString(FIELD_APIDEPLOY_ID))) {
                return i;
            }
        }
        return null;
    }

    /**
     * Redraws only the container of the box where Enter was pressed, filtered by its text; with no
     * node loaded nothing happens.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        String key = search.getKey();
        String searchText = evt.getText();
        String nodeId = this.getSelectedTreeNodeId();
        if (StringUtils.isBlank(nodeId) || !StringUtils.contains(nodeId, "#")) {
            return;
        }
        String[] tableNumbers = nodeId.split("#");
        String sourceTable = tableNumbers[0];
        String targetTable = tableNumbers[1];

        switch (key) {
            case CONTROL_KEY_SEARCH_SOURCE:
                drawUnmappedObjectFieldContainer(sourceTable, searchText);
                break;
            case CONTROL_KEY_SEARCH_TARGET:
                drawUnmappedApiDataFieldContainer(Long.valueOf(targetTable), searchText);
                break;
            case CONTROL_KEY_TARGET_MAPPED:
                drawMappedFieldContainer(sourceTable, Long.valueOf(targetTable), searchText, nodeId);
                break;
            default:
                break;
        }
    }

    /**
     * Required by CellClickListener; no action on a single click.
     */
    @Override
    public void cellClick(CellClickEvent event) {

    }

    /**
     * Required by CellClickListener; no action on a double click.
     */
    @Override
    public void cellDoubleClick(CellClickEvent event) {

    }
}

/*
 * Edit-form plugin for an attendance integration mapping scheme with two entry grids, sum and
 * detail, where each row pairs an attendance item with an attendance business item. Button
 * operations open modal list pickers, either for attendance items or for another scheme to copy
 * rows from. The picker's close callback comes back under the same operate key and batch-creates
 * rows in the matching grid. The business-item lookups exclude items already used in their own
 * grid. The item scope field decides which grid panel is shown and clears the hidden grid's rows,
 * and saving is cancelled when a referenced business item fails the org-permission and status
 * query.
 */
package kd.swc.hsbs.formplugin.web.basedata.attintegnew;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 考勤集成映射方案编辑表单插件
 */
public class AttIntegMapScmNewEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, EntryGridBindDataListener, ICloseCallBack {

    /**
     * Action id given to the confirm listener that checkAttBizItem creates when it finds business
     * items outside the query result.
     */
    private static final String KEY_CHECK_ATT_BIZ_ITEM = "checkAttBizItem";

    /**
     * Compared with datatype.id in the business-item lookup filter, so that lookup only lists
     * records whose data type id equals this value.
     */
    private static final long BIZ_ITEM_DATA_TYPE_NUMBER = 1010L;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 考勤业务项目F7选择前过滤
        BasedataEdit sumAttBizItem = this.getControl("sumattbizitem");
        BasedataEdit detailAttBizItem = this.getControl("detailattbizitem");
        // Both business-item lookups share this plugin as their listener, and beforeF7Select tells
        // them apart by property name.
        sumAttBizItem.addBeforeF7SelectListener(this);
        detailAttBizItem.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before binding so panel visibility matches the stored item scope; with scope 0 or 1
        // this can also delete rows from the grid that the scope hides.
        handleFlexByItemScope((String)this.getModel().getValue("itemscope"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        QFilter qFilter;
        // Each lookup gets a filter built from its own grid, so an item already chosen in the sum
        // grid is hidden only in the sum lookup, not in the detail one.
        switch (name) {
            case "sumattbizitem":
                qFilter = getAttBizItemF7Filter("sumentryentity", "sumattbizitem.id");
                this.setF7Filter(beforeF7SelectEvent, qFilter);
                break;
            case "detailattbizitem":
                qFilter = getAttBizItemF7Filter("detailentryentity", "detailattbizitem.id");
                this.setF7Filter(beforeF7SelectEvent, qFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String key = args.getProperty().getName();
        switch (key) {
            case "itemscope": // 考勤项目范围 录入方式
                // Only the first change is read; its new value decides panel visibility and which
                // grid's rows are deleted.
                handleFlexByItemScope((String)args.getChangeSet()[0].getNewValue());
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // Picker operations only open a form here; rows are added later in closedCallBack, which
        // receives this operate key back as its action id.
        switch (formOperate.getOperateKey()) {
            case "addsumitems":
            case "adddetailitems":
                showAttItemF7(formOperate.getOperateKey());
                break;
            // 选取考勤集成映射方案复制考勤项目
            case "getsummap":
            case "getdetailmap":
                showAttIntegMapScmF7(formOperate.getOperateKey());
                break;
            case "save":
                // 检查考勤业务项目是否处于有效状态
                if (!checkAttBizItem()) {
                    // The save is stopped here, while the box listing the failing items has
                    // already been shown by checkAttBizItem.
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        switch (closedCallBackEvent.getActionId()) {
            case "addsumitems":
            case "adddetailitems":
                // The handler does nothing when the return data is null or is not a selected-row
                // collection.
                if (closedCallBackEvent.getReturnData() != null) {
                    Object returnData = closedCallBackEvent.getReturnData();
                    if (returnData instanceof ListSelectedRowCollection) {
                        ListSelectedRowCollection attItems = (ListSelectedRowCollection) returnData;
                        // The primary keys of the chosen attendance items become new rows, created
                        // after the grid's existing rows.
                        List<Object> attItemIds = attItems.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                        String entityKey = "addsumitems".equals(closedCallBackEvent.getActionId()) ? "sumentryentity" : "detailentryentity";
                        newEntriesOperate(entityKey, attItemIds);
                    }
                }
                break;
            // 选取考勤集成映射方案复制考勤项目
            case "getsummap":
            case "getdetailmap":
                if (closedCallBackEvent.getReturnData() != null) {
                    Object returnData = closedCallBackEvent.getReturnData();
                    if (returnData instanceof ListSelectedRowCollection) {
                        ListSelectedRowCollection attIntegMapScms = (ListSelectedRowCollection) returnData;
                        String entityKey = "getsummap".equals(closedCallBackEvent.getActionId()) ? "sumentryentity" : "detailentryentity";
                        // Only the first selected row is read; showAttIntegMapScmF7 opens this
                        // picker as single-select.
                        copyEntryFromSelectedData(entityKey, attIntegMapScms.get(0).getPrimaryKeyValue());
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * 检查考勤业务项目是否处于有效状态
     * @return true 全部有效，false 部分处于无效状态
     */
    private boolean checkAttBizItem() {
        // Starts true and turns false once any referenced business item is missing from the query
        // result.
        boolean result = true;
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Without an org the check is skipped and the save goes ahead.
        if (org == null) {
            return result;
        }
        DynamicObjectCollection sumEntryDatas = this.getModel().getEntryEntity("sumentryentity");
        DynamicObjectCollection detailEntryDatas = this.getModel().getEntryEntity("detailentryentity");
        // Ids are merged across both grids, so an item used in sum and detail rows is checked and
        // listed only once.
        Map<Long, DynamicObject> attBizItemMap = collectAttBizItemIdSet(sumEntryDatas, detailEntryDatas);
        SWCDataServiceHelper attBizItemHelper = new SWCDataServiceHelper("hsbs_attbizitem");
        List<Long> orgIdList = new ArrayList<>(1);
        orgIdList.add((Long) org.getLong("id"));
        // Permission filter for the business-item entity, scoped to the form's single org; when it
        // comes back null, only the status, enable and id conditions apply.
        QFilter bizItemFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_attbizitem", orgIdList, true);
        if (bizItemFilter == null) {
            bizItemFilter = new QFilter("status", "=", "C");
        } else {
            bizItemFilter.and(new QFilter("status", "=", "C"));
        }
        bizItemFilter.and(new QFilter("enable", "=", "1"));
        bizItemFilter.and(new QFilter("id", "in", attBizItemMap.keySet()));
        // Only ids are read, because membership in this result is the whole test.
        DynamicObjectCollection attBizItems = attBizItemHelper.queryOriginalCollection("id", new QFilter[] {bizItemFilter});
        Set<Long> effectiveBizItemIdSet = attBizItems.stream().map(attBizItem -> attBizItem.getLong("id")).collect(Collectors.toSet());

        // 无效考勤业务项目
        List<String> attBiaItemNameList = new ArrayList<>(attBizItemMap.size());
        // Example: rows reference items 5 and 7 and the query returns only 5; item 7's name is
        // collected and result becomes false.
        for (Map.Entry<Long, DynamicObject> attBizItemEntry : attBizItemMap.entrySet()) {
            if (!effectiveBizItemIdSet.contains(attBizItemEntry.getKey())) {
                attBiaItemNameList.add(attBizItemEntry.getValue().getString("name"));
                result = false;
            }
        }

        if (!result) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_CHECK_ATT_BIZ_ITEM, this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("我知道了", "AttIntegMapScmNewEdit_0", "swc-hsas-formplugin", new Object[0]));
            // Single-button box with the Yes button relabelled; it only informs, and the caller
            // cancels the save.
            MessageBoxOptions options = MessageBoxOptions.OK;
            String msg = ResManager.loadKDString("以下考勤业务项目不在当前算发薪管理组织范围内，保存失败。",
                "AttIntegMapScmNewEdit_1",
                "swc-hsas-formplugin", new Object[0]);
            // Names are joined with ';', for example "A;B" for two failing items, and shown as the
            // detail text under the message.
            StringBuilder itemDescBuilder = new StringBuilder();
            for (String itemName : attBiaItemNameList) {
                if (itemDescBuilder.length() > 0) {
                    itemDescBuilder.append(';');
                }
                itemDescBuilder.append(itemName);
            }
            this.getView().showConfirm(msg, itemDescBuilder.toString(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }

        return result;
    }

    /**
     * 收集合计项目和明细项目中包含的考勤业务项目
     * @param sumEntryDatas 合计项目数据行
     * @param detailEntryDatas 明细项目数据行
     * @return 考勤业务项目ID到考勤业务项目的映射
     */
    private Map<Long, DynamicObject> collectAttBizItemIdSet(DynamicObjectCollection sumEntryDatas, DynamicObjectCollection detailEntryDatas) {
        // Keyed by id, so a later row with the same item overwrites the earlier entry; rows with
        // no business item are skipped.
        Map<Long, DynamicObject> attBizItemIdMap = new HashMap<>(sumEntryDatas.size() + detailEntryDatas.size());
        for (DynamicObject sumEntryData : sumEntryDatas) {
            DynamicObject attBizItem = sumEntryData.getDynamicObject("sumattbizitem");
            if (attBizItem != null) {
                attBizItemIdMap.put(attBizItem.getLong("id"), attBizItem);
            }
        }
        for (DynamicObject detailEntryData : detailEntryDatas) {
            DynamicObject attBizItem = detailEntryData.getDynamicObject("detailattbizitem");
            if (attBizItem != null) {
                attBizItemIdMap.put(attBizItem.getLong("id"), attBizItem);
            }
        }
        return attBizItemIdMap;
    }

    /**
     * 从选中的考勤集成映射方案复制考勤项目分录
     */
    private void copyEntryFromSelectedData(String entityKey, Object selectDataId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_attintegmapscmnew");
        // Loads the chosen scheme in full so its entry rows can be read.
        DynamicObject selectData = helper.queryOne(selectDataId);
        List<Long> attItemList = new ArrayList<>(10);
        List<Long> attBizItemList = new ArrayList<>(10);
        TableValueSetter setter = new TableValueSetter();
        // Reads the two id columns of the matching grid in row order, then clears that grid on
        // this form, so the copy replaces the current rows rather than appending to them.
        if ("sumentryentity".equals(entityKey)) {
            DynamicObjectCollection sumEntry = selectData.getDynamicObjectCollection("sumentryentity");
            for (DynamicObject sumData : sumEntry) {
                attItemList.add(sumData.getLong("sumattitem.id"));
                attBizItemList.add(sumData.getLong("sumattbizitem.id"));
            }
            setter.addField("sumattitem");
            setter.addField("sumattbizitem");
            this.getModel().deleteEntryData("sumentryentity");
        } else {
            DynamicObjectCollection detailEntry = selectData.getDynamicObjectCollection("detailentryentity");
            for (DynamicObject detailData : detailEntry) {
                attItemList.add(detailData.getLong("detailattitem.id"));
                attBizItemList.add(detailData.getLong("detailattbizitem.id"));
            }
            setter.addField("detailattitem");
            setter.addField("detailattbizitem");
            this.getModel().deleteEntryData("detailentryentity");
        }

        // The two lists are filled in step, so index i pairs the item and business item of the
        // source's row i.
        for (int index = 0; index < attItemList.size(); index++) {
            setter.addRow(attItemList.get(index), attBizItemList.get(index));
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are created between beginInit and endInit, and updateView then refreshes the grid
        // so the new rows appear.
        model.beginInit();
        model.batchCreateNewEntryRow(entityKey, setter);
        model.endInit();
        this.getView().updateView(entityKey);
    }

    private QFilter getAttBizItemF7Filter(String entityKey, String propertyName) {
        QFilter qFilter;
        // Starts from the status and enable filter, then narrows it to one data type, to items not
        // already in the grid, and to attitemtype 1 for the sum grid or 0 for the detail grid.
        qFilter = this.buildF7Filter();
        qFilter.and(new QFilter("datatype.id", "=", BIZ_ITEM_DATA_TYPE_NUMBER));
        Set<Long> ignoreIds = this.getIgnoreIds(entityKey, propertyName);
        // The not-in condition is added only when the grid yields ids, so an empty grid adds no id
        // condition.
        if (CollectionUtils.isNotEmpty(ignoreIds)) {
            qFilter.and(new QFilter("id", "not in", ignoreIds));
        }
        if ("sumentryentity".equals(entityKey)) {
            qFilter.and(new QFilter("attitemtype", "=", "1"));
        } else {
            qFilter.and(new QFilter("attitemtype", "=", "0"));
        }
        return qFilter;
    }

    /**
     * Clears the business item on every row of both grids and refreshes only the grids that had
     * rows.
     */
    private void restField() {
        DynamicObjectCollection sumEntry = this.getModel().getEntryEntity("sumentryentity");
        DynamicObjectCollection detailEntry = this.getModel().getEntryEntity("detailentryentity");
        if (CollectionUtils.isNotEmpty(sumEntry)) {
            for (DynamicObject data : sumEntry) {
                data.set("sumattbizitem", null);
            }
            this.getView().updateView("sumentryentity");
        }
        if (CollectionUtils.isNotEmpty(detailEntry)) {
            for (DynamicObject data : detailEntry) {
                data.set("detailattbizitem", null);
            }
            this.getView().updateView("detailentryentity");
        }
    }

    private void setF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, QFilter qFilter) {
        // Assumes the lookup opens a list form; any other show parameter would fail this cast.
        ListShowParameter param = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        param.getListFilterParameter().setFilter(qFilter);
    }

    private QFilter buildF7Filter() {
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        return qFilter;
    }

    /**
     * 添加考勤项目分录
     */
    private void newEntriesOperate(String entityKey, List<Object> attItemIds) {
        // Nothing is created for a null or empty selection.
        if (CollectionUtils.isEmpty(attItemIds)) {
            return;
        }
        String attItemKey = "sumentryentity".equals(entityKey) ? "sumattitem" : "detailattitem";
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        TableValueSetter values = new TableValueSetter();
        // One-column setter: each new row gets only the attendance item, and its business item
        // stays empty.
        values.addField(attItemKey, new Object[0]);
        for (Object attItemId : attItemIds) {
            values.addRow(new Object[] {attItemId});
        }
        model.beginInit();
        model.batchCreateNewEntryRow(entityKey, values);
        model.endInit();
        getView().updateView(entityKey);
    }

    /**
     * 考勤项目多选F7，过滤掉当前分录中已有的考勤项目
     */
    private void showAttItemF7(String operateKey) {
        String entityKey = "addsumitems".equals(operateKey) ? "sumentryentity" : "detailentryentity";
        QFilter filters = new QFilter("enable", "=", "1");
        filters.and(new QFilter("status", "=", "C"));
        filters.and(new QFilter("iscurrentversion", "=", "1"));
        // Allowed item types are 2 for both grids plus 3 for sum or 1 for detail, so addsumitems
        // searches types {2, 3} and adddetailitems searches {2, 1}.
        Set<String> itemTypeSet = new HashSet(2);
        itemTypeSet.add("2");
        if ("sumentryentity".equals(entityKey)) {
            itemTypeSet.add("3");
        } else {
            itemTypeSet.add("1");
        }
        filters.and(new QFilter("itemtype", "in", itemTypeSet));
        // Hides attendance items already in the target grid, so the picker cannot add the same
        // item twice.
        Set<Long> ignoreIds = this.getIgnoreIds(entityKey, "sumentryentity".equals(entityKey) ? "sumattitem.id" : "detailattitem.id");
        if (CollectionUtils.isNotEmpty(ignoreIds)) {
            filters.and(new QFilter("id", "not in", ignoreIds));
        }
        // Opens a modal list picker; the operate key passed as the callback id routes the result
        // back to closedCallBack.
        ListShowParameter showParameter = openF7("wtbd_attitem", "bos_listf7");
        showParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
        showParameter.getListFilterParameter().getQFilters().add(filters);
        getView().showForm(showParameter);
    }

    private void showAttIntegMapScmF7(String operateKey) {
        QFilter filters = new QFilter("enable", "=", "1");
        filters.and(new QFilter("status", "=", "C"));
        filters.and(new QFilter("iscurrentversion", "=", "1"));

        // 按有权限的组织过滤
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHLXNRR9KPZ", "hsbs_attintegmapscmnew", "47150e89000000ac");
        // When the user lacks permission on all orgs, the list is narrowed to schemes visible to
        // the permitted orgs; full permission adds no org condition.
        if (!hasPermOrgResult.hasAllOrgPerm() ) {
            QFilter attIntegMapScmFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_attintegmapscmnew", new ArrayList<>(hasPermOrgResult.getHasPermOrgs()), true);
            if (attIntegMapScmFilter != null) {
                filters.and(attIntegMapScmFilter);
            }
        }
        // A sum copy excludes schemes with scope 1 and a detail copy excludes scope 0, so only
        // schemes whose scope allows that grid are offered.
        if ("getsummap".equals(operateKey)) {
            filters.and(new QFilter("itemscope", "!=", "1")); // 明细
        } else {
            filters.and(new QFilter("itemscope", "!=", "0")); // 合计
        }

        ListShowParameter showParameter = openF7("hsbs_attintegmapscmnew", "bos_listf7");
        showParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
        showParameter.getListFilterParameter().getQFilters().add(filters);
        // Overrides the multi-select set by openF7, so the callback receives one scheme.
        showParameter.setMultiSelect(false); // 单选
        getView().showForm(showParameter);
    }

    private Set<Long> getIgnoreIds(String entityKey, String propertyName) {
        IDataModel model = this.getModel();
        Set<Long> ignoreIds = Sets.newHashSet();
        // Reads the current in-memory rows, so unsaved additions are excluded as well.
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection entryentities = dataEntity.getDynamicObjectCollection(entityKey);
        for (DynamicObject entryentity : entryentities) {
            // The property path reads a referenced record's id, for example sumattitem.id for the
            // sum grid.
            Long attItemId = entryentity.getLong(propertyName);
            ignoreIds.add(attItemId);
        }
        return ignoreIds;
    }

    /**
     * Shared picker setup: modal, 960 by 580 px, lookup mode, multi-select and no title; callers
     * add their filter and close callback.
     */
    private ListShowParameter openF7(String billFormId, String f7FormId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setBillFormId(billFormId);
        showParameter.setFormId(f7FormId);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(false);
        showParameter.setHasRight(true);
        return showParameter;
    }

    /**
     * 根据考勤项目范围 录入方式 动态显示 合计 明细
     */
    private void handleFlexByItemScope(String itemScope) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // Scope 0 shows only the sum panel and deletes detail rows, and scope 1 does the reverse;
        // any other value, including null, shows both panels and keeps all rows.
        if ("0".equals(itemScope)) { // 合计
            getView().setVisible(Boolean.FALSE, new String[]{"detailadvconap"});
            getView().setVisible(Boolean.TRUE, new String[]{"sumadvconap"});
            if (CollectionUtils.isNotEmpty(dataEntity.getDynamicObjectCollection("detailentryentity"))) {
                getModel().deleteEntryData("detailentryentity");
            }
        } else if ("1".equals(itemScope)) { // 明细
            getView().setVisible(Boolean.TRUE, new String[]{"detailadvconap"});
            getView().setVisible(Boolean.FALSE, new String[]{"sumadvconap"});
            if (CollectionUtils.isNotEmpty(dataEntity.getDynamicObjectCollection("sumentryentity"))) {
                getModel().deleteEntryData("sumentryentity");
            }
        } else { // 合计/明细
            getView().setVisible(Boolean.TRUE, new String[]{"detailadvconap"});
            getView().setVisible(Boolean.TRUE, new String[]{"sumadvconap"});
        }
    }
}

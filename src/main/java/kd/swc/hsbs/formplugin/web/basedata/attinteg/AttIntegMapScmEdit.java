/*
 * Edit form plugin for a mapping bill whose entry rows pair attendance items with business items.
 * At registration it swaps the attperiod field for an AttPeriodBasedataEdit and hooks F7 selection
 * for the period type, business item and attendance period fields, as well as the add_items
 * button. The F7 lists are limited to data with status C and enable 1, tied to the form's country
 * or the general area type. They also leave out items already present in the entry rows.
 * Selections from the modal lists return through closedCallBack: attendance items become new entry
 * rows and the chosen period fills attperiod. Changing country or org clears the period type and
 * every row's business item.
 */
package kd.swc.hsbs.formplugin.web.basedata.attinteg;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * AttIntegMapScmEdit
 * 考勤字段同步集成关系单据功能-编辑页面
 *
 */
public class AttIntegMapScmEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, EntryGridBindDataListener,
                                                                  ICloseCallBack {

    /** 考勤期间类型字段 **/
    private static final String CAL_PERIOD_TYPE = "calperiodtype";
    private static final String COUNTRY         = "country";
    /** 增加考勤项目 **/
    private static final String ADD_ATT_ITEMS   = "add_items";
    private static final String ATT_ITEM        = "attitem";
    private static final String BIZ_ITEM        = "bizitem";
    /** 考勤核算期间 **/
    private static final String ATT_PERIOD      = "attperiod";

    /** 适用区域：(字段)适用区域类型  */
    public static final String FIELD_AREATYPE = "areatype";
    /** 适用区域：1(值)通用区域  */
    public static final String FIELD_AREATYPE_GENERAL = "1";
    /** 适用区域：2(值)指定区域  */
    public static final String FIELD_AREATYPE_ASSIGN = "2";

    /** 业务项目数据类型为数字 */
    private static final String BIZ_ITEM_DATA_TYPE_NUMBER = "1010_S";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 使用新的考勤期间F7
        Container panelap = this.getView().getControl("fieldsetpanelap");
        // The swap and re-index have to happen before getControl(ATT_PERIOD) below, because
        // showAttPeriodF7 casts the event source to AttPeriodBasedataEdit.
        replaceBasedataEdit(panelap.getItems());
        this.getView().createControlIndex(panelap.getItems());

        // 考勤期间类型
        BasedataEdit calPeriodTypeEdit = this.getView().getControl(CAL_PERIOD_TYPE);
        calPeriodTypeEdit.addBeforeF7SelectListener(this);

        // 业务项目
        BasedataEdit bizItemEdit = this.getView().getControl(BIZ_ITEM);
        bizItemEdit.addBeforeF7SelectListener(this);

        // 考勤核算期间
        BasedataEdit attPeriodEdit = this.getView().getControl(ATT_PERIOD);
        attPeriodEdit.addBeforeF7SelectListener(this);

        // The add_items click leads to its operation, which beforeDoOperation handles by opening
        // the attendance item picker.
        this.addClickListeners(ADD_ATT_ITEMS);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 设置当前登录组织
        Object org = this.getModel().getValue("org");
        // Only an empty org is filled, using the current request's org id; setDataChanged(false)
        // keeps this default from counting as an unsaved edit.
        if (org == null) {
            // 设置控制组织
            long orgID = RequestContext.get().getOrgId();
            this.getModel().setValue("org", orgID);
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        switch (name) {
            // 考勤期间
            case CAL_PERIOD_TYPE:
                this.setF7Filter(event, this.buildF7Filter());
                break;
            // 业务项目
            case BIZ_ITEM:
                // Business items get the shared country and area filter plus cycle "0" and data
                // type number 1010_S, and any id already chosen in an entry row is excluded.
                QFilter qFilter = this.buildF7Filter();
                qFilter.and(new QFilter("cycle", "=", "0"));
                qFilter.and(new QFilter("datatype.number", "=", BIZ_ITEM_DATA_TYPE_NUMBER));

                Set<Long> ignoreIds = getIgnoreIds(BIZ_ITEM + ".id");
                // With no entry rows the set is empty, and no not-in condition is added.
                if (CollectionUtils.isNotEmpty(ignoreIds)) {
                    qFilter.and(new QFilter("id", "not in", ignoreIds));
                }

                this.setF7Filter(event, qFilter);
                break;
            // 考勤核算期间
            case ATT_PERIOD:
                this.showAttPeriodF7(event);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String key = args.getProperty().getName();
        switch (key) {
            // 所属国家和所属组织均清空考勤期间和业务项目
            case COUNTRY:
            case "org":
                // A change to either field clears the period type and the business items chosen
                // under the old value, because the period type and business item F7 filters are
                // built from the country.
                restField();
                break;
            default:
                break;
        }
    }


    /**
     * Only the first direct item keyed attperiod is replaced, and the new edit keeps the same key.
     */
    private void replaceBasedataEdit(List<Control> items) {
        for (int i = 0; i < items.size(); i++) {
            Control item = items.get(i);
            if (ATT_PERIOD.equals(item.getKey())) {
                BasedataEdit basedataEdit = (BasedataEdit) item;
                AttPeriodBasedataEdit attPeriodBasedataEdit = new AttPeriodBasedataEdit();
                attPeriodBasedataEdit.setKey(basedataEdit.getKey());
                items.set(i, attPeriodBasedataEdit);
                return;
            }
        }
    }

    private void restField() {
        // 清空考勤期间值
        this.getModel().setValue(CAL_PERIOD_TYPE, null);
        this.getView().updateView(CAL_PERIOD_TYPE);

        // 清空每行中业务项目值
        DynamicObjectCollection datas = this.getModel().getEntryEntity("entryentity");
        // Entry rows are changed on the entity objects directly, so updateView on entryentity is
        // needed to show the cleared values in the grid.
        if (CollectionUtils.isNotEmpty(datas)) {
            for (DynamicObject data : datas) {
                data.set(BIZ_ITEM, null);
            }
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Sets the given filter as the list filter of the F7 that is about to open.
     */
    private void setF7Filter(BeforeF7SelectEvent event, QFilter qFilter) {
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        param.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Starts from the form's country id, adds area type "1" with or, then adds status C and enable
     * 1 with and; the period type and business item F7s both start from this filter.
     */
    private QFilter buildF7Filter() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long country = dataEntity.getLong(COUNTRY + ".id");
        QFilter qFilter = new QFilter(COUNTRY, "=", country);
        qFilter.or(new QFilter(FIELD_AREATYPE, "=", FIELD_AREATYPE_GENERAL));
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        return qFilter;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        switch (formOperate.getOperateKey()) {
            // Only opens the picker; the rows are added later in closedCallBack, which is matched
            // by the same action id.
            case ADD_ATT_ITEMS:
                this.showAttItemF7();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        switch (closedCallBackEvent.getActionId()) {
            case ADD_ATT_ITEMS:
                // Return data that is null or not a ListSelectedRowCollection leaves the form
                // unchanged.
                if (closedCallBackEvent.getReturnData() != null) {
                    Object returnData = closedCallBackEvent.getReturnData();
                    if (returnData instanceof ListSelectedRowCollection) {
                        ListSelectedRowCollection attItems = (ListSelectedRowCollection) returnData;
                        // Each selected row contributes its primary key, in the order of the
                        // collection.
                        List<Object> attItemIds = attItems.stream().map(ListSelectedRow::getPrimaryKeyValue)
                                .collect(Collectors.toList());
                        newEntriesOperate(attItemIds);
                    }
                }
                break;
            case ATT_PERIOD:
                if (closedCallBackEvent.getReturnData() != null) {
                    Object returnData = closedCallBackEvent.getReturnData();
                    if (returnData instanceof ListSelectedRowCollection) {
                        ListSelectedRowCollection periodIds = (ListSelectedRowCollection) returnData;
                        // The period list is opened single-select, so only the first row is read.
                        ListSelectedRow periodId = periodIds.get(0);
                        this.getModel().setValue(ATT_PERIOD, periodId.getPrimaryKeyValue());
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     *  批量新增分录
     */
    private void newEntriesOperate(List<Object> attItemIds) {
        // An empty selection adds no rows.
        if (CollectionUtils.isEmpty(attItemIds)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // One column, attitem, and one row per id; for example, ids 11 and 12 create two entry
        // rows whose attitem values are 11 and 12.
        TableValueSetter values = new TableValueSetter();
        // 字段名
        values.addField(ATT_ITEM);
        for (Object attItemId : attItemIds) {
            values.addRow(attItemId);
        }
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", values);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 考勤项目F7
     */
    private void showAttItemF7() {
        // 查询有效，已审核，当前版本的考勤项目
        QFilter filters = new QFilter("enable", "=", "1");
        filters.and(new QFilter("status", "=", "C"));
        filters.and(new QFilter("iscurrentversion", "=", "1"));

        // Items already present in any entry row are left out of the picker, so the same item
        // cannot be added twice this way.
        Set<Long> ignoreIds = getIgnoreIds(ATT_ITEM + ".id");
        if (CollectionUtils.isNotEmpty(ignoreIds)) {
            filters.and(new QFilter("id", "not in", ignoreIds));
        }
        FormShowParameter showParameter = openF7("hsbs_attitem", "bos_listf7");
        // The action id add_items lets closedCallBack turn the selection into rows; the filters
        // are passed as a serialized custom parameter.
        showParameter.setCloseCallBack(new CloseCallBack(this, ADD_ATT_ITEMS));
        showParameter.setCustomParam("filters", filters.toSerializedString());
        this.getView().showForm(showParameter);
    }

    /**
     * 考勤核算期间F7
     */
    private void showAttPeriodF7(BeforeF7SelectEvent event) {
        // 查询有效，已审核的考勤核算期间
        QFilter filters = new QFilter("enable", "=", "1");
        filters.and(new QFilter("status", "=", "C"));

        AttPeriodBasedataEdit basedataEdit = (AttPeriodBasedataEdit) event.getSource();
        String method = event.getSourceMethod();
        // Typed lookups and values set by id or number keep the standard F7 flow, limited by the
        // enable and status filter added to the event.
        if ("getLookUpList".equals(method) || "setItemByIdFromClient".equals(method) || "setItemByNumber".equals(method)) {
            event.addCustomQFilter(filters);
            return;
        }
        // A click cancels the built-in F7 and opens a modal single-select list instead, passing
        // the edit's search values and the serialized filters; the choice comes back in
        // closedCallBack under action id attperiod.
        if ("click".equals(method)) {
            event.setCancel(true);

            ListShowParameter showParameter = openF7("hsbs_attperiod", "bos_listf7");
            showParameter.setMultiSelect(false);
            showParameter.setCloseCallBack(new CloseCallBack(this, ATT_PERIOD));

            Map<String, List<Object>> searchValueMap = basedataEdit.getSearchValueMap();
            showParameter.setCustomParam("searchValueMap", searchValueMap);

            showParameter.setCustomParam("filters", filters.toSerializedString());
            this.getView().showForm(showParameter);
        }
        // Every source method other than the three lookup methods ends cancelled, including click
        // after its own list has been shown.
        event.setCancel(true);
    }

    /**
     * 获取分录中已存在的指定属性id
     */
    private Set<Long> getIgnoreIds(String propertyName) {
        // getDataEntity(true) includes the entry rows; each row adds its id for the given
        // property, and the set keeps one copy of each id.
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection entryentities = dataEntity.getDynamicObjectCollection("entryentity");
        Set<Long> ignoreIds = Sets.newHashSet();
        for (DynamicObject entryentity : entryentities) {
            Long attItemId = entryentity.getLong(propertyName);
            ignoreIds.add(attItemId);
        }
        return ignoreIds;
    }

    /**
     * Builds a modal 960 by 580 pixel lookup list for the given bill form that is multi-select by
     * default; showAttPeriodF7 turns multi-select off, and callers set the close callback and
     * filters before showing it.
     */
    private ListShowParameter openF7(String billFormId, String f7FormId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 业务实体
        showParameter.setBillFormId(billFormId);
        // 多选的F7列表界面(基础资料为"bos_listf7")
        showParameter.setFormId(f7FormId);

        // 设置F7弹窗的属性
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);

        // 必须
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(true);

        // 隐藏标题
        showParameter.setShowTitle(false);
        showParameter.setHasRight(true);

        return showParameter;
    }

}

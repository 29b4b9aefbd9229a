/*
 * Drives the edit form of a tax item mapping scheme with two grids: salarymapentry rows pair a
 * presalaryitem with a pretaxcategory and a pretaxitem, and taxmapentry rows chain
 * aftertaxcategory, aftertaxitem and aftersalaryitem. A field in a chain stays disabled until the
 * field before it has a value, and changing an earlier value clears the later one; beforeBindData
 * sets this for loaded rows and propertyChanged keeps it during edits. beforeF7Select narrows each
 * lookup by row values, country and organization. Adding salary items requires an organization,
 * then opens a multi-select list whose close callback appends one salarymapentry row per pick.
 */
package kd.swc.hsbs.formplugin.web.taxmap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * The class is its own F7 listener, so one beforeF7Select method filters all three lookup fields.
 */
public class TaxItemMappingSchemeEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * This operation key is handled twice: beforeDoOperation checks the organization and
     * afterDoOperation opens the salary item list.
     */
    private static final String ADDSALARYITEM_KEY = "donothing_addsalaryitem";// 添加薪酬项目按钮
    /**
     * This action id ties the list's close callback back to addSalaryMapEntry.
     */
    private static final String ADD_SALARYITEM_RTN = "addSalaryItemReturn";// 添加薪酬项目回调值

    /**
     * Both ids are compared with caltaxtype.id in beforeF7Select: the first restricts pretaxitem
     * candidates, the second aftertaxitem candidates.
     */
    private static final Long SIT_CALTAXTYPE_SUBMITTAX = 1102850557313347584L;// 预缴个税
    private static final Long SIT_CALTAXTYPE_TAXRETURN = 1102850747902521344L;// 退补个税


    @Override
    public void registerListener(EventObject eventObject) {
        // All three fields share this listener, so beforeF7Select tells them apart by property
        // name.
        BasedataEdit preTaxItem = this.getView().getControl("pretaxitem");//预扣缴税项目
        BasedataEdit afterTaxItem = this.getView().getControl("aftertaxitem");// 扣缴税率
        BasedataEdit afterSalaryItem = this.getView().getControl("aftersalaryitem");// 退补薪酬项目

        preTaxItem.addBeforeF7SelectListener(this);
        afterTaxItem.addBeforeF7SelectListener(this);
        afterSalaryItem.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 参数字段为空时扣缴税率不可编辑，扣缴税率为空时退补薪酬字段不可编辑
        DynamicObjectCollection detailEntry = this.getModel().getEntryEntity("taxmapentry");
        // index follows the iteration order, so it matches the grid row index that setEnable
        // expects.
        int index = 0;
        for (DynamicObject row : detailEntry) {
            DynamicObject afterTaxCategory = row.getDynamicObject("aftertaxcategory");// 扣缴项目对应的参数字段
            if (SWCObjectUtils.isEmpty(afterTaxCategory)) {
               this.getView().setEnable(Boolean.FALSE, index, new String[]{"aftertaxitem"});
            }
            DynamicObject afterTaxItem = row.getDynamicObject("aftertaxitem");// 扣缴税率
            if (SWCObjectUtils.isEmpty(afterTaxItem)) {
                this.getView().setEnable(Boolean.FALSE, index, new String[]{"aftersalaryitem"});
            }
            index++;
        }

        // After the enable flags are set, the taxmapentry grid is redrawn at its current row.
        int entryIndex = this.getModel().getEntryCurrentRowIndex("taxmapentry");
        this.getView().updateView("taxmapentry", entryIndex);

        this.setIsShowTaxItemEnable();// 预扣缴项目对应的参数字段为空时，页面的预扣缴税项目为灰态

        this.setOrgIdValue();
    }

    // 新增且组织为空时赋默认组织
    private void setOrgIdValue() {
        // Only a new form whose org.id reads 0, meaning no org is set, gets a default; a form
        // opened with an org, or one not in ADDNEW status, keeps its value.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        DynamicObject data = this.getModel().getDataEntity();
        long  existOrgId = data.getLong("org.id");
        if (OperationStatus.ADDNEW == parameter.getStatus() && existOrgId == 0L) {
            // The caller's SELECT_ORG_ID custom parameter takes precedence, and without it the
            // current request's org is used. A non-numeric string makes Long.parseLong throw
            // NumberFormatException.
            String orgIdStr = (String) parameter.getCustomParam("SELECT_ORG_ID");
           long  orgId = 0L;
            if (orgIdStr == null) {
                orgId = RequestContext.get().getOrgId();
            } else {
                orgId = Long.parseLong(orgIdStr);
            }
            this.getModel().setValue("org", orgId);
            return;
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        // rowIndex is the grid row of the field being opened and indexes whichever entry
        // collection the field belongs to.
        String fieldKey = evt.getProperty().getName();
        int rowIndex = evt.getRow();
        DynamicObjectCollection preItemEntity = this.getModel().getEntryEntity("salarymapentry");// 获取工资薪金所得分录数据
        DynamicObjectCollection afterItemEntity = this.getModel().getEntryEntity("taxmapentry");// 获取正常工资薪金所得分录数据
        DynamicObject countryObj = (DynamicObject) this.getModel().getValue("country");// 获取国家值

        switch (fieldKey) {
            case "pretaxitem":
                // The size check only guards against an empty grid. The row at rowIndex is read,
                // including its presalaryitem for the data type.
                if (preItemEntity.size() > 0) {
                    DynamicObject entry = preItemEntity.get(rowIndex);
                    DynamicObject preSalaryItemObj = entry.getDynamicObject("presalaryitem");// 获取行内工资项目
                    Long dataTypeId = preSalaryItemObj.getLong("datatype.id");// 获取工资项目数据类型
                    Long taxCategoryId = entry.getLong("pretaxcategory.id");// 获取预扣缴项目对应的参数字段值
                    // Matches when the multi-valued taxcategories field contains this row's
                    // category id.
                    QFilter filter = new QFilter("taxcategories.fbasedataid_id", "=", taxCategoryId);// 1.参数字段 filter
                    filter.and(new QFilter("datatype.id", "=", dataTypeId));// 2.数据类型 filter
                    // Without a country on the form, this filter asks for country.id 0.
                    long countryId = 0L;
                    if (!SWCObjectUtils.isEmpty(countryObj)) {
                        countryId = countryObj.getLong("id");
                    }
                    filter.and("country.id", "=", countryId);// 3.国家 filter
                    filter.and("caltaxtype.id", "=", SIT_CALTAXTYPE_SUBMITTAX);// 4.计税方式为预缴个税 filter
                    filter.and(new QFilter("enable", "=", "1"));// 5.数据状态 filter
                    filter.and(new QFilter("status", "=", "C"));// 6.使用状态 filter

                    List<QFilter> qFilters = new ArrayList(1);
                    qFilters.add(filter);
                    ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                    listFilterParameter.setQFilters(qFilters);// 设置预处理过滤条件
                }
                break;
            case "aftertaxitem":
                // Unlike the pretaxitem case, no data type is filtered here; candidates depend
                // only on the row's aftertaxcategory, the country and SIT_CALTAXTYPE_TAXRETURN.
                if (afterItemEntity.size() > 0) {
                    DynamicObject entry = afterItemEntity.get(rowIndex);
                    Long taxCategoryId = entry.getLong("aftertaxcategory.id");// 获取扣缴项目对应的参数字段值
                    QFilter filter = new QFilter("taxcategories.fbasedataid_id", "=", taxCategoryId);// 1.参数字段 filter
                    long countryId = 0L;
                    if (!SWCObjectUtils.isEmpty(countryObj)) {
                        countryId = countryObj.getLong("id");
                    }
                    filter.and("country.id", "=", countryId);// 2.国家 filter
                    filter.and("caltaxtype.id", "=", SIT_CALTAXTYPE_TAXRETURN);// 3.计税方式为退补个税 filter
                    filter.and(new QFilter("enable", "=", "1"));// 4.数据状态 filter
                    filter.and(new QFilter("status", "=", "C"));// 5.使用状态 filter

                    List<QFilter> qFilters = new ArrayList(1);
                    qFilters.add(filter);
                    ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                    listFilterParameter.setQFilters(qFilters);// 设置预处理过滤条件
                }
                break;
            case "aftersalaryitem":
                // The data type comes from the row's aftertaxitem. propertyChanged enables
                // aftersalaryitem only once aftertaxitem holds a value.
                if (afterItemEntity.size() > 0) {
                    DynamicObject entry = afterItemEntity.get(rowIndex);
                    DynamicObject afterTaxItemObj = entry.getDynamicObject("aftertaxitem");// 获取行内扣缴税率
                    Long dataTypeId = afterTaxItemObj.getLong("datatype.id");// 获取扣缴税率数据类型
                    // With no country chosen, the country filter compares country with 0.
                    DynamicObject country = (DynamicObject) this.getModel().getValue("country");
                    long countryId = 0L;
                    if (!SWCObjectUtils.isEmpty(country)) {
                        countryId = country.getLong("id");
                    }
                    QFilter filter = new QFilter("datatype.id", "=", dataTypeId);// 1.数据类型 filter
                    filter.and(new QFilter("calblock", "=", "1"));// 2.计税标识为是 filter
                    filter.and(new QFilter("enable", "=", "1"));// 3.数据状态 filter
                    filter.and(new QFilter("status", "=", "C"));// 4.使用状态 filter
                    filter.and(new QFilter("taxtag", "=", "2"));// 5.计税细项标签 filter
                    // 6.权限组织 filter
                    DynamicObject dataEntity = this.getModel().getDataEntity();
                    Long orgId = dataEntity.getLong("org.id");
                    // Adds the base-data permission filter for hsbs_salaryitem, computed for the
                    // form's organization.
                    QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem",
                            orgId);
                    filter.and(useOrgFilter);
                    // 7.使用地区 filter
                    QFilter noCountryFilter = new QFilter("areatype", "=", "1");
                    QFilter countryFilter = new QFilter("areatype", "=", "2");
                    countryFilter.and("country", "=", countryId);
                    // Items of areatype 1 pass for any country, and items of areatype 2 pass only
                    // when their country equals the form's. For example, with country 7 an
                    // areatype 2 item of country 7 passes and one of country 8 fails.
                    filter.and(noCountryFilter.or(countryFilter));

                    List<QFilter> qFilters = new ArrayList(1);
                    qFilters.add(filter);
                    ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                    listFilterParameter.setQFilters(qFilters);// 设置预处理过滤条件
                }
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        String opKey = operate.getOperateKey();
        switch (opKey){
            case "newentry": // 行内新增按钮：
                DynamicObjectCollection detailEntry = this.getModel().getEntryEntity("taxmapentry");
                // The new row will be appended at index size(), and this runs before it exists, so
                // its flags are set ahead of time. For example, with 3 rows the new row at index 3
                // gets aftertaxitem and aftersalaryitem disabled.
                this.getView().setEnable(Boolean.FALSE, detailEntry.size(),
                        new String[]{"aftertaxitem", "aftersalaryitem"});// 禁用扣缴税率和退补薪酬项目
                break;
            case ADDSALARYITEM_KEY:
                // A cancelled operation does not run, so the salary item list opens only when an
                // organization is chosen.
                checkOrg(args);
                break;
            default:
                break;
        }
    }

    // 校验“算发薪管理组织”是否为空
    private void checkOrg(BeforeDoOperationEventArgs args) {
        DynamicObject orgObj = (DynamicObject) this.getModel().getValue("org");// 获取算发薪管理组织
        if (SWCObjectUtils.isEmpty(orgObj)) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择“算发薪管理组织”。","TaxItemMappingSchemeEdit_2", "swc-hsbs-formplugin",
                            new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // country.id and org.id read 0 when empty, and getSalaryItemFilters uses them as they are.
        Long countryId = dataEntity.getLong("country.id");
        Long orgId = dataEntity.getLong("org.id");
        switch (opKey) {
            case ADDSALARYITEM_KEY: // 添加薪酬项目按钮
                List<QFilter> salaryItemFilters = getSalaryItemFilters(countryId, orgId);// 获取算发薪项目过滤条件
                // Opens hsbs_salaryitem in the bos_listf7 list form, and its close callback
                // carries ADD_SALARYITEM_RTN.
                openItemF7("hsbs_salaryitem", ADD_SALARYITEM_RTN, salaryItemFilters, "bos_listf7");// 弹出算发薪项目选择列表
                break;
            default:
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        // Only the first change in the set is handled, and its row index is where the enable flags
        // are applied.
        int index = changeSet[0].getRowIndex();
        IDataModel model = this.getModel();
        switch (fieldKey) {
            case "pretaxcategory":
                DynamicObject preNewObj = (DynamicObject) changeSet[0].getNewValue();// 预扣缴项目对应的参数字段（新值）
                DynamicObject preOldObj = (DynamicObject) changeSet[0].getOldValue();// 预扣缴项目对应的参数字段（旧值）
                // The item is cleared only when a previous category existed and differs. Filling
                // an empty category keeps any pretaxitem already chosen.
                if (preOldObj != null && !SWCObjectUtils.equals(preNewObj, preOldObj)) {
                    model.setValue("pretaxitem", null);// 清空预扣缴税项目
                }
                if (SWCObjectUtils.isEmpty(preNewObj)) { // 预扣缴项目对应的参数字段为空时禁用预扣缴税项目
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{"pretaxitem"});
                } else {
                    this.getView().setEnable(Boolean.TRUE, index, new String[]{"pretaxitem"});
                }
                break;
            case "aftertaxcategory":
                DynamicObject afterNewObj = (DynamicObject) changeSet[0].getNewValue();// 扣缴项目对应的参数字段（新值）
                DynamicObject afterOldObj = (DynamicObject) changeSet[0].getOldValue();// 扣缴项目对应的参数字段（旧值）
                if (afterOldObj != null && !SWCObjectUtils.equals(afterNewObj, afterOldObj)) {
                    model.setValue("aftertaxitem", null);// 扣缴项目对应的参数字段变更时扣缴税率清空
                }
                if (SWCObjectUtils.isEmpty(afterNewObj)) {// 扣缴项目对应的参数字段为空时禁用扣缴税率和退补薪酬项目
                    this.getView().setEnable(Boolean.FALSE, index,
                            new String[]{"aftertaxitem", "aftersalaryitem"});
                } else {
                    // A new category enables aftertaxitem but keeps aftersalaryitem disabled until
                    // aftertaxitem itself is filled.
                    this.getView().setEnable(Boolean.TRUE, index, new String[]{"aftertaxitem"});
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{"aftersalaryitem"});
                }
                break;
            case "aftertaxitem":
                DynamicObject newObj = (DynamicObject) changeSet[0].getNewValue();// 扣缴税率（新值）
                DynamicObject oldObj = (DynamicObject) changeSet[0].getOldValue();// 扣缴税率（旧值）
                if (oldObj != null && !SWCObjectUtils.equals(newObj, oldObj)) {
                    model.setValue("aftersalaryitem", null, index);// 当扣缴税率发生变化时退补薪酬项目应为空
                }
                if (SWCObjectUtils.isEmpty(newObj)) {// 当扣缴税率为空时退补薪酬项目应为灰色
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{"aftersalaryitem"});
                } else {
                    this.getView().setEnable(Boolean.TRUE, index, new String[]{"aftersalaryitem"});
                }
                break;
        }
    }


    // 预扣缴项目对应的参数字段为空时，页面的预扣缴税项目为灰态
    private void setIsShowTaxItemEnable() {
        DynamicObjectCollection detailEntry = this.getModel().getEntryEntity("salarymapentry");
        // Called from beforeBindData and after rows are added, this method only disables fields;
        // rows that have a category are left unchanged.
        int index = 0;
        for (DynamicObject row : detailEntry) {
            DynamicObject preTaxCategory = row.getDynamicObject("pretaxcategory");// 预扣缴项目对应的参数字段
            if (SWCObjectUtils.isEmpty(preTaxCategory)) {
                this.getView().setEnable(Boolean.FALSE, index, new String[]{"pretaxitem"});
            }
            index++;
        }
    }

    // 算发薪项目过滤条件
    private List<QFilter> getSalaryItemFilters(Long countryId, Long orgId) {

        List<QFilter> qFilters = new ArrayList(1);

        // Same shape as the aftersalaryitem lookup filter, but with calblock 0 and taxtag 1
        // instead of 1 and 2, and with no data type condition.
        QFilter filter = new QFilter("calblock", "=", "0");// 1.计税标识为否 filter
        filter.and(new QFilter("enable", "=", "1"));// 2.数据状态 filter
        filter.and(new QFilter("status", "=", "C"));// 3.使用状态 filter
        filter.and(new QFilter("taxtag", "=", "1"));//  4.计税细项标签 filter
        // 5.权限组织 filter
        QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", orgId);
        filter.and(useOrgFilter);
        // 6.使用地区 filter
        QFilter noCountryFilter = new QFilter("areatype", "=", "1");
        QFilter countryFilter = new QFilter("areatype", "=", "2");
        countryFilter.and("country", "=", countryId);
        filter.and(noCountryFilter.or(countryFilter));
        qFilters.add(filter);

        return qFilters;
    }


    // 弹出不同基础资料界面
    private void openItemF7(String billFormId, String callBackParam,
                            List<QFilter> qFilters, String formId) {
        // Opens a modal, multi-select lookup sized 960 by 580 px. Its close callback returns
        // callBackParam as the action id, which closedCallBack switches on.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setBillFormId(billFormId);
        showParameter.setFormId(formId);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);// 带出关闭按钮
        showParameter.setMultiSelect(true);//是否多选
        showParameter.setShowTitle(false);// 是否显示标题栏 true是
        showParameter.setHasRight(true);// 是否有权限
        // The given filters become the list's preset filters.
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters,null));
        showParameter.setCloseCallBack(new CloseCallBack(this, callBackParam));
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String callBackValue = closedCallBackEvent.getActionId();
        // The return data is cast to a selected-row collection, and addSalaryMapEntry ignores null
        // or empty collections.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

        switch (callBackValue) {
            case ADD_SALARYITEM_RTN:
                addSalaryMapEntry(rows);// 处理添加薪酬项目信息
                break;
            default:
                break;
        }
    }

    // 处理工资项目基础资料信息
    private void addSalaryMapEntry(ListSelectedRowCollection rows) {
        if (rows ==null || rows.size() ==0) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        DynamicObjectCollection collection = this.getModel().getEntryEntity("salarymapentry");
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("presalaryitem", new Object[0]); // 工资项目

        // New rows go after the existing ones, so index starts at the current row count. For
        // example, with 2 rows and 3 picks, rows 2, 3 and 4 get pretaxitem disabled.
        int index = collection.size();
        // Init mode keeps the model from raising change events while the rows are filled, and
        // endInit closes it after the batch creation.
        model.beginInit();
        for (ListSelectedRow listSelectedRow : rows) {
            vs.addRow(new Object[] {listSelectedRow.getPrimaryKeyValue()});
            this.getView().setEnable(Boolean.FALSE, index, new String[]{"pretaxitem"});
            index ++;
        }
        // Creates one row per selected item in a single call, each with only presalaryitem set,
        // from that item's primary key.
        model.batchCreateNewEntryRow("salarymapentry",vs);
        model.endInit();

        this.setIsShowTaxItemEnable();// 预扣缴项目对应的参数字段为空时，页面的预扣缴税项目为灰态

        // Redraws the grid so the new rows and their enable flags show.
        this.getView().updateView("salarymapentry");

    }

}

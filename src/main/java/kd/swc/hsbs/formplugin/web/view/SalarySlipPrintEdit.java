/*
 * Edit plugin for a salary-slip print setting, which keeps a grid ("entryentity") of salary items
 * with display name, show-zero and show-empty flags. The print template picker is limited to
 * enabled templates registered for the "hsas_calperson" form. Clicking the "additem" toolbar item
 * needs a country to be set. It then opens a salary item list, filtered by organisation, rows
 * already in the grid, status, country and data rule. That list's close callback queries the
 * picked items and batch-appends them as rows. Changing the country while rows exist shows an
 * OK/Cancel confirm, and its callback hands the outcome and the previous country to AreaHelper.
 */
package kd.swc.hsbs.formplugin.web.view;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 工资条打印设置编辑插件
 *
 */
public class SalarySlipPrintEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String FIELD_SALARYITEM = "salaryitem";
    private static final String FIELD_SHOWNAME = "displayname";
    private static final String FIELD_ISSHOWZERO = "iszerodisplay";
    private static final String FIELD_ISSHOWNULL = "isemptydisplay";
    private static final String FIELD_PRINTTPL = "printtpl";
    private static final String FIELD_COUNTRY = "country";
    /**
     * Toolbar whose item clicks reach itemClick; it is registered in registerListener, and without
     * that the "additem" button would do nothing.
     */
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        addItemClickListeners(ADVCONTOOLBARAP);
        // 添加F7监听
        BasedataEdit printTemplateEdit = this.getView().getControl(FIELD_PRINTTPL);
        // The plugin itself is the F7 listener for the print template field, which is how
        // beforeF7Select gets to add its id filter.
        printTemplateEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String fieldKey = arg.getProperty().getName();
        switch (fieldKey) {
            // 只允许选择核算人员上启用的打印模板
            case FIELD_PRINTTPL:
                // The template ids are recomputed each time the picker opens, so enabling or
                // disabling a template takes effect on the next open.
                Set<String> printTplIdSet = getPrintTplIdSet("hsas_calperson");
                ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
                QFilter filter = new QFilter("id", "in", printTplIdSet);
                // The id filter is appended to the list's existing filters rather than replacing
                // them.
                param.getListFilterParameter().getQFilters().add(filter);
                break;
            default:
                break;
        }
    }

    /**
     * 获取打印方案模板ID
     * @param formId 单据标识
     * @return String set
     */
    private Set<String> getPrintTplIdSet(String formId) {
        // Reads manage-print-template records bound to the given form with enable "1" and collects
        // each one's printtplid.id; the HashSet keeps an id once even when several records point
        // at the same template.
        QFilter filter = new QFilter("billformid", "=", formId);
        filter.and("enable", "=", "1");
        DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load("bos_manageprinttpl", "printtplid", new QFilter[] {filter});
        Set<String> printTplIdSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            printTplIdSet.add(dynamicObject.getString("printtplid.id"));
        }
        return printTplIdSet;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only "additem" is acted on; every other key has already been passed to the parent class
        // above.
        switch (key) {
            case "additem":
                this.openSalaryItemF7();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // Only the country field leads to the confirm check; other field changes are not handled
        // here.
        if (fieldKey.equals(FIELD_COUNTRY)) {
            this.checkOpenConfirmPage(args.getChangeSet(), Boolean.FALSE);
        }
    }

    /**
     * 判断是否需要弹出确认页面
     * 
     * @param changeSets
     */
    private void checkOpenConfirmPage(ChangeData[] changeSets, Boolean isAreaType) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(KEY_ENTRYENTITY);
        // With no entry rows there is nothing the country change could affect, so no confirm is
        // shown.
        if (entryEntity.isEmpty()) {
            return;
        }
        // 变更数据是空，不处理
        if (null == changeSets || changeSets.length == 0) {
            return;
        }
        String customValue = "";
        // Only the first change record is read. Its old value is the previous country, turned into
        // its id string; it stays "" when there was none. Example: switching away from a country
        // with id 1001 passes "1001" as the dialog's custom value.
        ChangeData changeData = changeSets[0];
        Object oldValue = changeData.getOldValue();
        if (oldValue != null) {
            DynamicObject country = (DynamicObject)oldValue;
            Object countryId = country.get("id");
            customValue = String.valueOf(countryId);
        }

        String msg = ResManager.loadKDString("切换后将清空“薪酬项目”，确定继续？", "SalarySlipPrintEdit_0", "swc-hsbs-formplugin");
        // The callback id FIELD_COUNTRY is what confirmCallBack matches on, and the custom value
        // carries the previous country id into that callback.
        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(FIELD_COUNTRY),
            null, customValue);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String callStr = event.getActionId();
        Object returnData = event.getReturnData();
        ListSelectedRowCollection dataColl = null;
        switch (callStr) {
            case "hsbs_salaryitem":
                // The return data is read as a selected-row collection; a null result is
                // tolerated, since addItemsToEntity returns early on null.
                dataColl = (ListSelectedRowCollection) returnData;
                this.addItemsToEntity(dataColl);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String[] entryEntityKeys = {KEY_ENTRYENTITY};
        if (FIELD_COUNTRY.equals(messageBoxClosedEvent.getCallBackId())) {
            // AreaHelper receives the dialog event, with its result and old-country value,
            // together with the model, the view and the entry keys it may act on.
            AreaHelper.confirmAfterModifyCountry(messageBoxClosedEvent, getModel(), getView(), null, entryEntityKeys);
        }

    }

    /**
     * 打开薪酬项目F7
     */
    private void openSalaryItemF7() {
        // 国家地区是否有值
        if (!checkCountry()) {
            return;
        }
        // The action id given to CloseCallBack must equal the case label in closedCallBack, or
        // picked items are never added.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsbs_salaryitem", true);
        showParameter.setHasRight(true);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsbs_salaryitem"));
        // Filters are built once when the list opens, so "already in the grid" means the rows
        // present at that moment.
        showParameter.setListFilterParameter(new ListFilterParameter(this.getSalaryItemFilter(), null));
        getView().showForm(showParameter);
    }

    /**
     * 校验国家是否有值
     * 
     * @return boolean
     */
    private boolean checkCountry() {
        Object country = this.getModel().getValue(FIELD_COUNTRY);
        // A missing country stops the picker with a tip, since the item filter depends on the
        // country's area.
        if (country == null) {
            getView().showTipNotification(
                ResManager.loadKDString("请先选择国家/地区。", "SalarySlipPrintEdit_1", "swc-hsbs-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 获取薪酬项目过滤条件
     * 
     * @return 过滤条件
     */
    private List<QFilter> getSalaryItemFilter() {
        List<QFilter> qFilters = new ArrayList<>(5);
        // 1、过滤业务组织
        MainEntityType billEntityType = this.getModel().getDataEntityType();
        // The organisation filter is added only when the entity declares a main-org property and
        // that org has a primary key; the key is cast to long.
        String mainOrgProp = billEntityType.getMainOrg();
        if (StringUtils.isNotBlank(mainOrgProp)) {
            DynamicObject mainOrgObj = (DynamicObject) getModel().getValue(mainOrgProp);
            if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                long orgID = (long) mainOrgObj.getPkValue();
                IBaseDataService baseDataService = getModel().getService(IBaseDataService.class);
                QFilter qFilter = baseDataService.getBaseDataFilter("hsbs_salaryitem", orgID);
                qFilters.add(qFilter);
            }
        }
        // 排除已经存在的明细信息
        List<Long> billIds = this.getEntryItemIds();
        // The "not in" filter is skipped for an empty grid, so it is never given an empty list.
        if (billIds.size() > 0) {
            qFilters.add(new QFilter("id", "not in", billIds));
        }
        // 附加启用状态过滤
        qFilters.add(new QFilter("enable", "=", "1"));
        // 薪酬项目过滤状态=C
        qFilters.add(new QFilter("status", "=", "C"));

        // 薪酬项目基础字段，按照国家/地区进行过滤
        long countryId = this.getModel().getDataEntity().getLong("country.id");
        // AreaHelper builds the area filter from the country id and the literal "2"; a null result
        // means no area restriction is added.
        QFilter areaFilter = AreaHelper.addAreaFilter(countryId, "2");
        if (null != areaFilter) {
            qFilters.add(areaFilter);
        }

        // 添加F7薪酬项目数据规则过滤
        final String FIXEDFORMID = "/US+X3ECAB+C";
        // Looks up the data rule for the salaryitem property of hsbs_salslipprint under the fixed
        // form id; a null result means no rule filter is added.
        QFilter salaryItemDataRuleFilter =
            SWCPermissionServiceHelper.getDataRuleForBdProp(FIXEDFORMID, "hsbs_salslipprint", FIELD_SALARYITEM);
        if (salaryItemDataRuleFilter != null) {
            qFilters.add(salaryItemDataRuleFilter);
        }

        return qFilters;
    }

    /**
     * 获取明细现有薪酬项目ID
     * 
     * @return 已存在的ID集合
     */
    private List<Long> getEntryItemIds() {
        // Rows with an empty salary item are skipped, and the contains check keeps each id once,
        // so two rows both holding item 7 yield [7].
        DynamicObjectCollection coll = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject dynamicObject : coll) {
            DynamicObject salaryitemObj = (DynamicObject)dynamicObject.get(FIELD_SALARYITEM);
            if (!SWCBaseUtils.isEmpty(salaryitemObj)) {
                long salaryitemId = salaryitemObj.getLong("id");
                if (!billIds.contains(salaryitemId)) {
                    billIds.add(salaryitemId);
                }
            }
        }
        return billIds;
    }

    /**
     * 将薪酬项目添加至分录
     * 
     * @param dataColl 分录数据
     */
    private void addItemsToEntity(ListSelectedRowCollection dataColl) {
        // A null or empty selection leaves the grid untouched.
        if (dataColl == null || dataColl.size() == 0) {
            return;
        }
        List<Long> billIds = new ArrayList<>(dataColl.size());
        // 过滤薪酬项目
        for (ListSelectedRow listSelectedRow : dataColl) {
            // The primary key goes through its string form, so a key held as either Long or String
            // becomes a Long.
            billIds.add(Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString()));
        }
        // 查询出薪酬项目的值
        String selectProperties = "id,name,number,datatype.id,datatype.name";
        // Results are ordered by number ascending, so new rows are appended in item-number order
        // whatever order they were picked in.
        QFilter filter = new QFilter("id", "in", billIds);
        DynamicObject[] coll = new SWCDataServiceHelper("hsbs_salaryitem").query(selectProperties, new QFilter[] {filter},
            "number asc");
        this.loadItemToEntity(coll);
    }

    /**
     * 将项目数据装载至分录中
     * 
     * @param coll
     */
    private void loadItemToEntity(DynamicObject[] coll) {
        List<String> failList = new ArrayList<>();
        int total = 0;
        int success = 0;
        int fail = 0;
        int index = 0;
        // 获取存在的分录信息
        List<Long> entryItemIds = getEntryItemIds();
        // The ids are read at load time rather than reused from when the list opened, so a row
        // added in between still counts as a duplicate.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        // Field order here must match the value order in each addRow: item id, display name
        // (initially the item name), show-zero false, show-empty false.
        vs.addField(FIELD_SALARYITEM);
        vs.addField(FIELD_SHOWNAME);
        vs.addField(FIELD_ISSHOWZERO);
        vs.addField(FIELD_ISSHOWNULL);
        for (DynamicObject dynamicObject : coll) {
            total++;
            long salaryItemId = dynamicObject.getLong("id");
            String salaryItemName = dynamicObject.getString("name");
            // 过滤已存在数据
            if (entryItemIds.contains(salaryItemId)) {
                // A picked item already in the grid is counted as a failure and named in failList.
                // Example: 3 picked with 1 already present gives total 3, success 2, fail 1.
                fail++;
                failList.add(
                    ResManager.loadKDString("{0}已存在，无法重复添加。", "SalarySlipPrintEdit_2", "swc-hsbs-formplugin",
                    salaryItemName));
                continue;
            }

            success++;
            vs.addRow(new Object[] {salaryItemId, salaryItemName, false, false});
        }

        model.batchCreateNewEntryRow(KEY_ENTRYENTITY, vs);
        // endInit closes the init block opened by beginInit and must follow the batch creation;
        // updateView then refreshes the grid.
        model.endInit();
        this.getView().updateView(KEY_ENTRYENTITY);

        // 提示添加错误的数据
        if (fail != 0) {
            // The summary form is shown only when something failed; a fully successful add shows
            // no message.
            String totalMessage =
                ResManager.loadKDString("共添加{0}个薪酬项目，{1}个添加成功，{2}个添加失败。", "SalarySlipPrintEdit_3", "swc-hsbs-formplugin",
                total, success, fail);
            this.showOperationResult(
                ResManager.loadKDString("添加薪酬项目", "SalarySlipPrintEdit_4", "swc-hsbs-formplugin"), totalMessage,
                failList);
        }
    }

    /**
     * 显示项目添加结果
     * 
     * @param operateName 操作名称
     * @param title 标题
     * @param failList 失败结果
     */
    private void showOperationResult(String operateName, String title, List<String> failList) {
        // The helper builds the result form's show parameter from the operation name, the summary
        // line and the per-item failure texts.
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failList);
        this.getView().showForm(parameters);
    }
}

/*
 * Edit form for a scheme that maps salary items (hsbs_salaryitem) to insurance items
 * (sitbs_insuranceitem), one pair per row of the entity entityentity. The Add operation opens a
 * multi-select salary item list, and closedCallBack turns the chosen items into new rows. Clicking
 * a row's insurance item name opens a single-select insurance item list; its callback fills that
 * row. Filters for both pickers depend on the scheme's org, its country, the rows already present
 * and the salary item's storage type, so changing the country clears all rows. Display fields of
 * the insurance item are not bound data: they are filled from a remote service before binding and
 * whenever an item is picked.
 */
package kd.swc.hsbs.formplugin.web.insurancemap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Description: 算发薪项目与险种项目
 *
 */
public class InsuranceItemMappingSchemeEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Used both as the operation key of the Add button and as the close-callback action id of the
     * salary item picker.
     */
    private static final String ADD_KEY = "donothing_add";

    /**
     * Used both as the form id of the insurance item list and as its close-callback action id.
     */
    private static final String SITBS_INSURENCE_ITEM = "sitbs_insuranceitem";

    private static final String SALARYITEM_KEY = "salaryitem";

    @Override
    public void registerListener(EventObject evt) {
        // Registering the name cell for clicks is what makes click() open the insurance item
        // picker.
        this.addClickListeners("insuranceitemname");
        // The salary item picker of a row is filtered in beforeF7Select.
        BasedataEdit salaryItem = this.getView().getControl(SALARYITEM_KEY);
        // Makes beforeF7Select apply the same salary item filter to the row picker as the Add
        // button uses.
        salaryItem.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        //填充险种项目费用项根据后台字段
        loadInsuranceItem();
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // When the form is opened with custom param isChange = true, the page cache gets
        // isClearRow = "false"; a missing or false flag leaves the cache as it was.
        if (Objects.nonNull(customParams) && Objects.nonNull(customParams.get("isChange")) && (Boolean)customParams.get("isChange")){
            getPageCache().put("isClearRow", "false");
        }
    }

    /**
     * 填充险种项目费用项根据后台字段
     */
    private void loadInsuranceItem() {
        // Entries are read with getDataEntity(true) so that every row's insurance item id is
        // loaded.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entityentity = dataEntity.getDynamicObjectCollection("entityentity");
        List<Long> itemIds = entityentity.stream().map(entity -> entity.getLong("insuranceitem")).collect(Collectors.toList());
        if (SWCListUtils.isEmpty(itemIds)) {
            return;
        }
        // One remote call returns, per insurance item id, its groupname, insuranceitemnumber and
        // insuranceitemname; a row whose id is missing from the result keeps its current values.
        Map<Long, Map<String, String>> resultMap = (Map<Long, Map<String, String>>) SWCMServiceUtils.invokeSITService("sitbs",
                "ISITBSService", "getInsuranceItemByIds", new Object[]{itemIds});
        for (int i = 0; i < entityentity.size(); i++) {
            Long itemId = entityentity.get(i).getLong("insuranceitem");
            Map<String, String> itemContentMap = resultMap.get(itemId);
            if (itemContentMap != null) {
                this.getModel().setValue("groupname", itemContentMap.get("groupname"), i);
                this.getModel().setValue("insuranceitemnumber", itemContentMap.get("insuranceitemnumber"), i);
                this.getModel().setValue("insuranceitemname", itemContentMap.get("insuranceitemname"), i);
            }
        }
        // Filling display fields is not a user edit, so the data-changed flag is reset.
        this.getView().getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        switch (opKey) {
            case ADD_KEY:
                // The operation is cancelled and replaced by opening the salary item list; the
                // rows are added later in closedCallBack.
                args.setCancel(true);
                QFilter itemFilter = getItemFilter();
                openItemF7("hsbs_salaryitem", ADD_KEY, Collections.singletonList(itemFilter), "bos_listf7", true);
                break;
            case "save":
                // Users who are not super users may save only when they hold permission on the
                // scheme's org, either through all-org permission or with the org id in the
                // permitted list; otherwise the save is cancelled and an error naming the org is
                // shown.
                if(!SWCPermissionServiceHelper.isSuperUser()){
                    HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHLXNRR9KPZ", "hsbs_insurproscheme", "47150e89000000ac");
                    long orgId = this.getModel().getDataEntity().getLong("org.id");
                    if(!permOrgs.hasAllOrgPerm()){
                        List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
                        if(hasPermOrgs == null || !hasPermOrgs.contains(orgId)){
                            args.setCancel(true);
                            this.getView().showErrorNotification(ResManager.loadKDString(
                                    "暂无算发薪管理组织“{0}”权限，操作失败。",
                                    "InsuranceItemMappingSchemeEdit_0",
                                    "swc-hsbs-formplugin",new Object[]{this.getModel().getDataEntity().getString("org.name")}));
                        }
                    }
                }
                break;
            case "donothing":
                // This operation key is cancelled so it runs no operation.
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    /**
     * Insurance items offered must belong to the given country, be enabled and have status C; the
     * list is mutable so click() can add a storage type condition.
     */
    private List<QFilter> getSinsuranceItemFilter(Long countryId) {
        List<QFilter> qFilters = new ArrayList<>(1);
        QFilter filter = new QFilter("country", "=", countryId);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        qFilters.add(filter);
        return qFilters;
    }

    /**
     * Builds the salary item filter used by both the Add button and the row picker.
     */
    private QFilter getItemFilter() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", dataEntity.getLong("org.id"));
        QFilter filter = new QFilter("salaryitemtype.id", "=", 1393357138549742592L);
        DynamicObjectCollection entityentity = dataEntity.getDynamicObjectCollection("entityentity");
        // 过滤掉已经选过的数据
        List<Long> existIds = entityentity.stream().map(object -> object.getLong("salaryitem.id")).collect(Collectors.toList());
        filter.and(new QFilter("id", "not in", existIds));
        QFilter areaType1Filter = new QFilter("areatype", "=", "1");
        QFilter areaType2Filter = new QFilter("areatype", "=", "2");
        areaType2Filter.and(new QFilter("country", "=", dataEntity.getLong("country.id")));
        // Items with areatype 1 are offered regardless of country, while items with areatype 2
        // must match the scheme's country.
        filter.and(areaType2Filter.or(areaType1Filter));
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        // Only items whose data type stores num or amount can be mapped.
        filter.and("datatype.storagetype", "in", Arrays.asList("num", "amount"));
        filter.and(baseDataFilter);
        return filter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String callBackValue = closedCallBackEvent.getActionId();
        // The return data is cast to a row collection; both handlers ignore null or empty data.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        switch (callBackValue) {
            case SITBS_INSURENCE_ITEM:
                setSinsurItemValue(rows);
                break;
            case ADD_KEY:
                addItemEntry(rows);
                break;
            default:
                break;
        }
    }

    /**
     * Opens a modal lookup list of billFormId, 960 by 580 px, with the given filters and single or
     * multi selection; on close, closedCallBack receives callBackParam as the action id.
     */
    private void openItemF7(String billFormId, String callBackParam, List<QFilter> qFilters, String formId,
                            boolean isMulti) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setBillFormId(billFormId);
        showParameter.setFormId(formId);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(isMulti);
        showParameter.setShowTitle(false);
        showParameter.setHasRight(true);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        showParameter.setCloseCallBack(new CloseCallBack(this, callBackParam));
        this.getView().showForm(showParameter);
    }

    /**
     * The list is opened single-select, so only the first selected row is used.
     */
    private void setSinsurItemValue(ListSelectedRowCollection rows) {
        // 选择一个
        if (rows != null && rows.size() != 0) {
            List<Long> itemIds = rows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
            Map<Long, Map<String, String>> resultMap = (Map<Long, Map<String, String>>) SWCMServiceUtils.invokeSITService("sitbs",
                    "ISITBSService", "getInsuranceItemByIds", new Object[]{itemIds});
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // The target is the current entry row, which is the row whose name cell was clicked.
            int rowIndex = model.getEntryCurrentRowIndex("entityentity");
            ListSelectedRow listSelectedRow = rows.get(0);
            Map<String, String> itemContentMap = resultMap.get((Long) listSelectedRow.getPrimaryKeyValue());
            // If the service returns nothing for the chosen id, the row is left unchanged,
            // including its insuranceitem field.
            if (itemContentMap != null) {
                model.setValue("insuranceitem", listSelectedRow.getPrimaryKeyValue(), rowIndex);
                model.setValue("groupname", itemContentMap.get("groupname"), rowIndex);
                model.setValue("insuranceitemnumber", itemContentMap.get("insuranceitemnumber"), rowIndex);
                model.setValue("insuranceitemname", itemContentMap.get("insuranceitemname"), rowIndex);
            }
        }
    }

    /**
     * Adds one new row per selected salary item, with only salaryitem set; the insurance item is
     * picked later per row.
     */
    private void addItemEntry(ListSelectedRowCollection rows) {
        if (rows != null && rows.size() != 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("salaryitem");
            for (ListSelectedRow listSelectedRow : rows) {
                vs.addRow(new Object[]{listSelectedRow.getPrimaryKeyValue()});
            }
            // The rows are created in init mode, so updateView is called afterwards to show them
            // in the grid.
            model.beginInit();
            model.batchCreateNewEntryRow("entityentity", vs);
            model.endInit();
            this.getView().updateView("entityentity");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case SALARYITEM_KEY:
                // Only the salaryitem field gets the shared filter, so a row cannot pick an item
                // already used in any row.
                beforeF7SelectEvent.addCustomQFilter(getItemFilter());
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        switch (fieldKey) {
            case "country":
                // All rows are deleted, since both pickers filter by country and the existing
                // pairs may no longer fit.
                this.getModel().deleteEntryData("entityentity");
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "insuranceitemname":
                // Opens the insurance item picker for the current row, limited to the scheme's
                // country and the salary item's storage type; e.g. a salary item stored as amount
                // offers only insurance items whose storage type is amount.
                DynamicObject dataEntity = this.getModel().getDataEntity();
                Long countryId = dataEntity.getLong("country.id");
                int entityIndex = this.getModel().getEntryCurrentRowIndex("entityentity");
                DynamicObject salaryitem = (DynamicObject) this.getModel().getValue("salaryitem", entityIndex);
                // 当前行未选算发薪项目
                if(salaryitem == null){
                    return;
                }
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
                // The storage type is queried again from hsbs_salaryitem because the row's value
                // may not carry datatype.storagetype.
                salaryitem = helper.queryOne("datatype.storagetype", salaryitem.getPkValue());
                if(salaryitem == null){
                    return;
                }
                List<QFilter> insuranceItemFilters = getSinsuranceItemFilter(countryId);
                insuranceItemFilters.add(new QFilter("datatype.storagetype", "=", salaryitem.getString("datatype.storagetype")));
                openItemF7(SITBS_INSURENCE_ITEM, SITBS_INSURENCE_ITEM, insuranceItemFilters,
                        "bos_templatetreelistf7", false);
                break;
            default:
                break;
        }
    }
}

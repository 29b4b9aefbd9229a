/*
 * List plugin for business data dimensions that shapes the list view and drives a batch-add flow
 * from payroll groups. The batch-add flow starts with the "donothing_batchadd" operation, which
 * shows a confirm box. Answering it with Yes opens a multi-select payroll group picker whose close
 * callback builds one new dimension per chosen group, saves them all in one local save, reports
 * the outcome and refreshes the list. Other handlers trim columns to a caller-supplied key list,
 * send payroll group name links to the group's own form, and narrow the filter panel's "enable"
 * choices and payroll group lookup. The permission filters are built the same way in the filter
 * panel and in the picker.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizdatadim;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BizDataDimList extends AbstractListPlugin {

    private static final String KEY_PAYROLLGROUP = "payrollgroup";

    /**
     * Callback id that ties the confirm box shown in beforeDoOperation to the branch in
     * confirmCallBack.
     */
    private static final String BATCH_ADD_CONFIRM = "batchAddConfirm";

    /**
     * Close-callback id that ties the payroll group picker opened by showPayrollGrpF7 to the
     * branch in closedCallBack.
     */
    private static final String PAYROLLGRP_CLOSE = "payrollGrpClose";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The custom param is a comma-separated list of field keys. It is split without trimming,
        // so "a, b" yields the key " b", which no column key matches. With no param, all columns
        // stay.
        String showColumnKeysStr
                = (String) this.getView().getFormShowParameter().getCustomParam("showColumnKeys");
        if (SWCStringUtils.isNotEmpty(showColumnKeysStr)) {
            // keep only the columns listed in showColumnKeys
            Set<String> showColumnKeys
                    = Arrays.stream(showColumnKeysStr.split(",")).collect(Collectors.toSet());
            List<IListColumn> listColumns = args.getListColumns();
            // An explicit iterator is used so columns can be removed during the walk without a
            // ConcurrentModificationException.
            Iterator<IListColumn> iterator = listColumns.iterator();
            while (iterator.hasNext()) {
                IListColumn column = iterator.next();
                if (!showColumnKeys.contains(column.getListFieldKey())) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String key = args.getFieldName();
        if ("payrollgroup_name".equals(key)) {
            // open the payroll group instead of the default link target
            args.setCancel(true);
            // The clicked row's primary key is used to read the linked payroll group id, because
            // the list row itself does not carry it.
            Object pkId = ((ListView) this.getView()).getFocusRowPkId();
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizdatadim");
            DynamicObject bizDataDim = helper.queryOne("id, payrollgroup.id", pkId);
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("hsas_payrollgrp");
            // The group form opens read-only in a new main tab, keyed by the payroll group's id
            // rather than the dimension's.
            showParameter.setPkId(bizDataDim.getLong("payrollgroup.id"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String opKey = ((FormOperate) args.getSource()).getOperateKey();

        // Only the confirm box is shown here; the operation is not cancelled. The real work starts
        // once the user answers, in confirmCallBack.
        if ("donothing_batchadd".equals(opKey)) {
            this.getView()
                    .showConfirm(
                            ResManager.loadKDString(
                                    "\u6279\u91cf\u9009\u62e9\u85aa\u8d44\u6838\u7b97\u7ec4\u8fdb\u884c\u65b0\u589e\uff0c\u65b0\u589e\u6570\u636e\u5c06\u4f1a\u81ea\u52a8\u5f15\u7528\u85aa\u8d44\u6838\u7b97\u7ec4\u7684\u7f16\u7801\u548c\u540d\u79f0\uff0c\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u5f00\u59cb\u9009\u62e9\u3002",
                                    "BizDataDimList_0", "swc-hsbs-formplugin",
                                    new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BATCH_ADD_CONFIRM));
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes result opens the picker; any other answer ends the batch-add flow with no
        // change.
        if (BATCH_ADD_CONFIRM.equals(callBackId)
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.showPayrollGrpF7();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();

        if (PAYROLLGRP_CLOSE.equals(actionId)) {
            ListSelectedRowCollection returnData =
                    (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // No return data means the picker was closed without confirming a selection.
            if (null == returnData) {
                return;
            }

            Object[] primaryKeys = returnData.getPrimaryKeyValues();

            // An empty key array also ends the flow, so no query, save or refresh runs.
            if (SWCArrayUtils.isEmpty(primaryKeys)) {
                return;
            }
            this.dealReturnData(primaryKeys);
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        String fieldKey = args.getListFieldKey();
        switch (fieldKey) {
            case "payrollgroup.enable":
                // keep only the "0" and "1" combo items
                List<ValueMapItem> valueMapItems = args.getComboItems();
                // Items are first gathered and then removed in one removeAll call, since removing
                // inside the for-each loop would throw ConcurrentModificationException. For
                // example, items "0", "1" and "2" leave only "0" and "1".
                List<ValueMapItem> waitDelValueMapItems = new ArrayList<>(valueMapItems.size());
                for (ValueMapItem valueMapItem : valueMapItems) {
                    if (!"0".equals(valueMapItem.getValue()) && !"1".equals(valueMapItem.getValue())) {
                        waitDelValueMapItems.add(valueMapItem);
                    }
                }
                valueMapItems.removeAll(waitDelValueMapItems);
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "payrollgroup.name":
                List<QFilter> filters = args.getQfilters();
                // The org filter limits groups to orgs the user holds this permission item for on
                // the dimension entity. The same arguments are used in showPayrollGrpF7, so the
                // filter panel and the picker offer the same groups.
                QFilter orgFilter = SWCPermissionServiceHelper.getOrgFilterByOrgPerm("/UHLXNRR9KPZ", "hsbs_bizdatadim",
                        "47150e89000000ac", "hsas_payrollgrp");
                Set<Long> payrollGrpIds = SWCPermissionServiceHelper
                        .getPayrollGrpSetByPermItem("/UHLXNRR9KPZ", "hsbs_bizdatadim", "47150e89000000ac");
                // A null id set adds no id restriction, leaving only the org filter. A non-null
                // set, even an empty one, adds an "id in" filter.
                if (null != payrollGrpIds) {
                    QFilter prgFilter = new QFilter("id", "in", payrollGrpIds);
                    filters.add(prgFilter);
                }
                filters.add(orgFilter);
                break;
            default:
                break;
        }
    }


    private void dealReturnData(Object[] primaryKeys) {
        DynamicObject[] payrollGrpArr = this.getPayrollGrpByIds(primaryKeys);
        DynamicObject[] bizDataDimArr = this.constructBizDataDims(payrollGrpArr);
        // The total passed on is the number of selected keys, not the number of groups the query
        // returned. A selected group that the query does not return therefore counts as a failure
        // in the result dialog.
        this.invokeSaveOperation(bizDataDimArr, primaryKeys.length);
        // The list refresh runs whether the save succeeded fully, partly or not at all.
        this.getView().invokeOperation("refresh");
    }

    private DynamicObject[] constructBizDataDims(DynamicObject[] payrollGrpArr) {
        List<DynamicObject> bizDataDimList = new ArrayList<>(payrollGrpArr.length);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizdatadim");

        // One batch of ids is drawn up front, one per group, and handed out by position. For
        // example, three groups get ids[0], ids[1] and ids[2] in array order.
        long[] ids = DB.genLongIds("hsbs_bizdatadim", payrollGrpArr.length);

        int index = 0;
        for (DynamicObject payrollGrp : payrollGrpArr) {
            String number = payrollGrp.getString("number");
            String name = payrollGrp.getString("name");
            // new dimension takes number, name and org from the payroll group
            DynamicObject bizDataDim = helper.generateEmptyDynamicObject();
            bizDataDim.set("id", ids[index]);
            bizDataDim.set("number", number);
            bizDataDim.set("name", name);
            bizDataDim.set(KEY_PAYROLLGROUP, payrollGrp);
            // The org object loaded with the group is reused as is, so the new record belongs to
            // the same org as its payroll group.
            bizDataDim.set("org", payrollGrp.getDynamicObject("org"));
            // The creator is set explicitly to the current request's user.
            bizDataDim.set("creator", RequestContext.get().getCurrUserId());
            bizDataDimList.add(bizDataDim);
            index++;
        }
        return bizDataDimList.toArray(new DynamicObject[0]);
    }

    private DynamicObject[] getPayrollGrpByIds(Object[] ids) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter filter = new QFilter("id", "in", ids);
        // Only number, name and org are loaded, which are the fields constructBizDataDims copies.
        // The order of the returned rows is not tied to the order of the keys.
        return helper.query("number,name,org", new QFilter[]{filter});
    }

    private void invokeSaveOperation(DynamicObject[] bizDataDimArr, int totalCount) {
        OperateOption opOption = OperateOption.create();

        OperationServiceImpl operationService = new OperationServiceImpl();

        // All records go through one local "save" operation. The result therefore covers the whole
        // batch, and its success keys tell how many rows were stored.
        OperationResult tempOpResult = operationService.localInvokeOperation("save",
                bizDataDimArr, opOption);

        if (tempOpResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("\u64cd\u4f5c\u6210\u529f\u3002", "BizDataDimList_1",
                    "swc-hsbs-formplugin", new Object[0]));
        } else {
            List<IOperateInfo> allErrorOrValidateInfo = tempOpResult.getAllErrorOrValidateInfo();
            // A failure that carries no per-row messages is shown as a single error notification
            // with the overall message, and the result dialog is skipped.
            if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
                this.getView().showErrorNotification(tempOpResult.getMessage());
                return;
            }
            // Each row message becomes one entry in the dialog. For example, 5 selected with 3
            // successes passes 5, 3 and then derives 2 failures.
            this.showBatchAddFailModal(allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).collect(
                    Collectors.toList()), totalCount, tempOpResult.getSuccessPkIds().size());
        }
    }


    private void showPayrollGrpF7() {
        ListShowParameter listShowParameter = new ListShowParameter();

        listShowParameter.setBillFormId("hsas_payrollgrp");
        // The generic list lookup form is opened over payroll group data. Multi-select and lookup
        // mode make it return a ListSelectedRowCollection to closedCallBack.
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("600");
        inlineStyleCss.setWidth("1000");
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        listShowParameter.setShowTitle(false);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setHasRight(true);
        // Without this callback id the selection would not reach closedCallBack's branch, and no
        // records would be created.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, PAYROLLGRP_CLOSE));

        List<QFilter> filters = new ArrayList<>(2);
        QFilter orgFilter = SWCPermissionServiceHelper.getOrgFilterByOrgPerm("/UHLXNRR9KPZ", "hsbs_bizdatadim",
                "47150e89000000ac", "hsas_payrollgrp");
        Set<Long> payrollGrpIds = SWCPermissionServiceHelper
                .getPayrollGrpSetByPermItem("/UHLXNRR9KPZ", "hsbs_bizdatadim", "47150e89000000ac");
        if (null != payrollGrpIds) {
            QFilter prgFilter = new QFilter("id", "in", payrollGrpIds);
            filters.add(prgFilter);
        }
        filters.add(orgFilter);
        // The filters are added to the picker's own list filter, so groups outside the user's
        // permission never appear for selection.
        listShowParameter.getListFilterParameter().getQFilters().addAll(filters);
        this.getView().showForm(listShowParameter);
    }

    private void showBatchAddFailModal(List<String> errorMsgList, int totalCount, int successCount) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");

        // The standard operation result form receives the title and message list as custom params,
        // with hasMore set to false.
        parameters.setCustomParam("hasMore", Boolean.FALSE);
        parameters.setShowTitle(false);

        // The three placeholders take the total, success and failure counts in that order; the
        // failure count is total minus success.
        String title = MessageFormat.format(ResManager.loadKDString(
                "\u5171{0}\u6761\u6570\u636e\uff0c\u65b0\u589e\u6210\u529f{1}\u6761\uff0c\u5931\u8d25{2}\u6761\u3002",
                "BizDataDimList_2", "swc-hsbs-formplugin",
                new Object[0]), totalCount, successCount, totalCount - successCount);

        parameters.setCustomParam("title", title);
        parameters.setCustomParam("errorMsg", errorMsgList);
        this.getView().showForm(parameters);
    }
}

/*
 * Drives the edit page of a pay subject and its payment entry grid (payorgent). The cash
 * integration value decides which payment columns are visible and required. Switching it with rows
 * present first asks for confirmation, then either clears the entry or puts the old value back.
 * Only one row may be the default, and replacing it also needs confirmation. A modal scope form is
 * opened for the focused row, and its result is written back to that same row. The F7 pickers for
 * agent pay org and law entity are narrowed before they open. Row seq values are renumbered after
 * rows are loaded, added or deleted.
 */
package kd.swc.hsbs.formplugin.web.basedata.paysubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.paysubject.PaySubjectLawHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbs.business.basedata.paysubject.PaySubjectHelper;
import kd.swc.hsbs.common.enums.CashIntergrationEnum;
import kd.swc.hsbs.formplugin.web.basedata.HisBaseDataSummaryEdit;

/**
 * Registers itself in registerListener as the BeforeF7SelectListener of the agentpayorg and
 * lawentity fields, so beforeF7Select handles both.
 */
public class PaySubjectEdit extends HisBaseDataSummaryEdit implements BeforeF7SelectListener {
    private static final String AP_AGENTPAY = "agentpayap";
    private static final String CASHINTERGRATION = "cashintergration";
    private static final String PAYENTITY = "payorgent";
    private static final String AGENTPAYORG = "agentpayorg";
    private static final String ISDEFAULT = "isdefault";
    private static final String SCOPEOPERATION = "scopeoperation";
    /**
     * Operation keys of the two links in the scopeoperation column: CHECKSCOPE opens the scope
     * form read-only and SETSCOPE opens it editable.
     */
    private static final String CHECKSCOPE = "donothing_checkscope";
    private static final String SETSCOPE = "donothing_setscope";
    private static final String ADDAGENTPAYORG = "donothing_addagentpayorg";
    private static final String CONFIRMCHANGE = "confirmchange";
    /**
     * Callback ids: CALL_BACK_SCOPE routes the scope form's close to closedCallBack, and
     * CALL_BACK_CASH routes the cash integration confirmation to confirmCallBack.
     */
    private static final String CALL_BACK_SCOPE = "call_back_scope";
    private static final String CALL_BACK_CASH = "call_back_cash";

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        
        // On a history page the country field is disabled as soon as the view is attached, before
        // any data is bound.
        if (BaseDataHisHelper.isHisPage(getView())) {
            BasedataEdit countryEdit = (BasedataEdit) this.getView().getControl("country");
            if (countryEdit != null) {
                countryEdit.setEnable(null, false, 0);
            }
        }
    }

    @Override
    public void initialize() {
        final EntryGrid entryGrid = this.getControl(PAYENTITY);
        // Runs each time a row of the entry is packaged for the client, so a redraw through
        // updateView re-evaluates which scope links that row shows.
        entryGrid.addPackageDataListener(pkEvent -> {
            if(pkEvent.getSource() instanceof OperationColumn && SCOPEOPERATION.equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey())){
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                BillOperationStatus billStatus =  ((BillShowParameter) getView().getFormShowParameter()).getBillStatus();
                final boolean isDefault =pkEvent.getRowData().getBoolean(ISDEFAULT);
                for (OperationColItem operationColItem : operationColItems) {
                    // A default row hides every scope link. A non-default row shows setscope only
                    // while the bill is ADDNEW or EDIT, and shows checkscope only in other
                    // statuses.
                    if(isDefault){
                        operationColItem.setVisible(false);
                    }else{
                        String operationKey =operationColItem.getOperationKey();
                        boolean isHisPage = BaseDataHisHelper.isHisPage(getView());
                        boolean isModify = BillOperationStatus.ADDNEW.equals(billStatus) || BillOperationStatus.EDIT.equals(billStatus);
                        if(!isModify && SETSCOPE.equals(operationKey)){
                            operationColItem.setVisible(false);
                        }
                        if(isModify && CHECKSCOPE.equals(operationKey)){
                            operationColItem.setVisible(false);
                        }
                        // 多版本控制下的操作控制
                        String pageStatus = this.getPageCache().get("pageStatus");
                        String mutexOperKey = this.getPageCache().get("MUTEX_OPER_KEY");
                        this.getPageCache().get("hisPageEnable");
                        // On a history page in edit status, or under the "modify" mutex key, the
                        // row is forced to show setscope and hide checkscope, whatever the bill
                        // status decided above.
                        if (isHisPage && ("edit".equals(pageStatus) || "modify".equals(mutexOperKey))){
                            // 其他版本，支持预览，设置适用范围
                            if(CHECKSCOPE.equals(operationKey)){
                                operationColItem.setVisible(false);
                            } else if(SETSCOPE.equals(operationKey)){
                                operationColItem.setVisible(true);
                            }
                        }
                    }
                }
            }
            
        });
    }
    
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        OrgEdit payOrg = this.getControl(AGENTPAYORG);
        payOrg.addBeforeF7SelectListener(this);
        BasedataEdit lawEntity = this.getControl("lawentity");
        lawEntity.addBeforeF7SelectListener(this);


    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 控制法人的必填
        Object needlaw = SWCSalaryParameterServiceHelper.getSalaryParam("paysubject","needlaw");
        // The value is read as Boolean.parseBoolean of its string form, so only text equal to
        // "true", ignoring case, makes lawentity required. Null or any other text leaves the field
        // as it was.
        if(needlaw != null &&  Boolean.parseBoolean(String.valueOf(needlaw))){
            BasedataEdit lawentityEdit = (BasedataEdit) this.getView().getControl("lawentity");
            lawentityEdit.setMustInput(true);
        }
    }


    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        String cashintergration = this.getModel().getDataEntity().getString(CASHINTERGRATION);
        // indexOfIgnoreCase >= 0 means the value only has to contain the KINGDEE code, ignoring
        // case, to count as that integration. propertyChanged and confirmCallBack use the same
        // test.
        boolean isKingdee = cashintergration != null && SWCStringUtils
            .indexOfIgnoreCase(cashintergration, CashIntergrationEnum.KINGDEE.getCode()) >= 0;
        setAgentpayVisible(isKingdee);
        this.initTips();
        BillOperationStatus billStatus =  ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        // A history page that is adding a new record hides the summaryap panel.
        if(BaseDataHisHelper.isHisPage(getView()) && BillOperationStatus.ADDNEW.equals(billStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"summaryap"});
        }
        // 设置法人信息必填
        if(PaySubjectLawHelper.getLawIsMust()){
            BasedataEdit lawEntity = this.getControl("lawentity");
            lawEntity.setMustInput(true);
        }

    }


    public void afterLoadData(EventObject eventObject) {
        updateEntrySeq();
        // Renumbering writes seq on the rows, so the model is marked unchanged afterwards;
        // otherwise a freshly loaded record would look edited.
        this.getModel().setDataChanged(false);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propName = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        // Only the first entry of the change set is used, both for the new value and for the row
        // index.
        ChangeData changeData = changeSet[0];
        switch (propName) {
            case CASHINTERGRATION:
                String cashintergration = (String) changeData.getNewValue();
                Boolean isKingdee = cashintergration != null && SWCStringUtils
                    .indexOfIgnoreCase(cashintergration, CashIntergrationEnum.KINGDEE.getCode()) >= 0;              
                // With no payment rows nothing is lost, so the columns switch at once. Otherwise
                // the switch waits for the confirmation in changeCashInterGartion, because
                // confirming it clears the entry.
                if(this.getModel().getDataEntity(true).getDynamicObjectCollection(PAYENTITY).isEmpty()){
                    setAgentpayVisible(isKingdee);
                }else{
                    changeCashInterGartion();
                }
                break;
            case ISDEFAULT:
                Boolean isdefault = (Boolean) changeData.getNewValue();
                // Turning isdefault on may need a swap with another default row. Turning it off
                // only redraws that row.
                if (isdefault != null && isdefault) {
                    isDefaultEvent();
                }else {
                    // Redraws the changed row so its scope links reappear now that it is no longer
                    // default.
                    getView().updateView(PAYENTITY,changeData.getRowIndex());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置初始化提示信息
     */
    private void initTips() {
        // The prompt service returns a list of strings, and the loop keeps only the last one. An
        // empty list leaves the label text empty.
        List<String> promptString = (List<String>)SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSService",
            "queryPromptForString",
            new Object[] {this.getModel().getDataEntityType().getName(), PAYENTITY + "lab", this.getModel().getDataEntity()});
        String tipsValue = "";
        for (String entry : promptString) {
            tipsValue = entry;
        }
        Label label = this.getControl(PAYENTITY + "lab");
        label.setText(tipsValue);
        // 支付主体提示
        promptString = (List<String>)SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSService",
            "queryPromptForString",
            new Object[] {this.getModel().getDataEntityType().getName(), CASHINTERGRATION, this.getModel().getDataEntity()});
        tipsValue = "";
        for (String entry : promptString) {
            tipsValue = entry;
        }
        // The same service is queried for the cashintergration field, and its last prompt is
        // attached to that field as a text tip.
        Tips tips = new Tips();
        tips.setType("text");
        tips.setContent(new LocaleString(tipsValue));
        TipsSupport control = this.getControl(CASHINTERGRATION);
        control.addTips(tips);
    }

    private void isDefaultEvent() {
        final EntryGrid grid = this.getControl(PAYENTITY);
        int[] rows = grid.getSelectRows();
        // The first selected grid row is taken to be the row whose isdefault was just switched on.
        int selectRow = rows[0];
        Integer defaultOrgInex = getDefaultOrgIndex(selectRow);
        final Boolean selectedIsdefault = (Boolean) this.getModel()
            .getValue(ISDEFAULT, selectRow);
        String cashInterGration = this.getModel().getDataEntity().getString(CASHINTERGRATION);
        // The confirmation is shown only when another row is already default. Otherwise this row
        // simply becomes the sole default and is redrawn.
        if (defaultOrgInex != null && (selectedIsdefault != null && selectedIsdefault)) {
            String msg ;
            // An exact match against the KINGDEE code picks the "fund organization" wording; any
            // other value picks the "account" wording.
            if(SWCStringUtils.equals(CashIntergrationEnum.KINGDEE.getCode(),cashInterGration)){
                msg = ResManager.loadKDString("每个支付主体只能设置一个默认付款资金组织，确认替换现有的默认付款资金组织？","PaySubjectEdit_BLUE_1","swc-hsbs-formplugin");
            }
            else{
                msg = ResManager.loadKDString("每个支付主体只能设置一个默认付款账号，确认替换现有的默认付款账号？","PaySubjectEdit_BLUE_2","swc-hsbs-formplugin");
            }
            MessageBoxOptions options = MessageBoxOptions.YesNo;
            ConfirmCallBackListener listener = new ConfirmCallBackListener(
                "setDefaultOrg");
            // The Yes/No answer comes back to confirmCallBack under the id "setDefaultOrg".
            getView().showConfirm(msg, options, listener);
        }
        else {
            this.getView().updateView(PAYENTITY,getCurrentRowIndex());
        }
    }

    private void changeCashInterGartion() {
        String msg = ResManager.loadKDString("变更对接出纳系统，将清空付款信息，确认继续变更？","PaySubjectEdit_BLUE_3","swc-hsbs-formplugin");
        Map<Integer, String> btnNameMaps = new HashMap<>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),ResManager.loadKDString("取消","PaySubjectEdit_BLUE_4","swc-hsbs-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("确定","PaySubjectEdit_BLUE_5","swc-hsbs-formplugin"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmCallBackListener listener = new ConfirmCallBackListener(
            CALL_BACK_CASH);
        // The answer comes back to confirmCallBack under CALL_BACK_CASH. The change has already
        // been written to the model, so Cancel there has to put the old value back.
        getView().showConfirm(msg, "", options, ConfirmTypes.Save,listener, btnNameMaps); 
    }

    /**
     * Returns the index of the first default row other than selectRow, which is compared as a row
     * index, or null when there is none.
     */
    private Integer getDefaultOrgIndex(int selectRow) {
        // Example: rows 0..2 with only row 1 default. For selectRow 2 this returns 1; for
        // selectRow 1 it returns null, because the selected row itself is skipped.
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(PAYENTITY);
        DynamicObject entryRow = null;
        int size = entryRows.size();
        for (int i = 0; i < size; i++) {
            if (i != selectRow) {
                entryRow = entryRows.get(i);
                boolean isdefault = entryRow.getBoolean(ISDEFAULT);
                if (isdefault) {
                    return i;
                }
            }
        }
        return null;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
        // A closed form that returns no data, such as the scope form closed without confirming,
        // changes nothing.
        if (null == returnData) {
            return;
        }
        switch (closedCallBackEvent.getActionId()){
            case CALL_BACK_SCOPE:
                Map<String, Object> paySubjectScopeMap = (Map<String,Object>)returnData.get("paySubjectScopeMap");
                setPayEntityData(paySubjectScopeMap);
                break;
            default:
                break;
        }
    }

    /** * 确认回调 * * @param event */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String key = event.getCallBackId();
        switch (key) {
            case "setDefaultOrg":
                // Yes swaps the default onto the selected row. Any other answer turns the selected
                // row's isdefault back off.
                if (event.getResult().equals(MessageBoxResult.Yes)) {
                    swapDefaultPayOrg();
                } else {
                    rollBackChangeDefaulet();
                }
                break;
            case CALL_BACK_CASH:
                String cashintergration = this.getModel().getDataEntity().getString(CASHINTERGRATION);
                Boolean isKingdee = cashintergration != null && SWCStringUtils
                    .indexOfIgnoreCase(cashintergration, CashIntergrationEnum.KINGDEE.getCode()) >= 0;  
                if (event.getResult().equals(MessageBoxResult.Yes)) {
                    setAgentpayVisible(isKingdee);     
                    clearAgentPayOrg();                          
                }else{
                    // Cancel restores the previous value by flipping it: a value containing the
                    // KINGDEE code becomes null, and anything else becomes the KINGDEE code. It is
                    // written inside beginInit/endInit and then redrawn, so the reverting write is
                    // made in init mode.
                    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                    model.beginInit();
                    cashintergration = isKingdee? null : CashIntergrationEnum.KINGDEE.getCode();  
                    this.getModel().setValue(CASHINTERGRATION, cashintergration);
                    model.endInit();
                    this.getView().updateView(CASHINTERGRATION);                    
                }
                break;
            default:
                break;
        }
    }

    /**
     * Used when the user declines the swap. Only the selected row is changed, so the existing
     * default stays as it was.
     */
    private void rollBackChangeDefaulet() {
        final EntryGrid grid = this.getControl(PAYENTITY);
        int[] rows = grid.getSelectRows();
        int selectRow = rows[0];
        this.getModel().setValue(ISDEFAULT, Boolean.FALSE, selectRow);
    }

    private void swapDefaultPayOrg() {
        final EntryGrid grid = this.getControl(PAYENTITY);
        int[] rows = grid.getSelectRows();
        int selectRow = rows[0];
        // Looks up the previous default before writing anything, because once the selected row is
        // set to true the search must still skip it to find the old row.
        int oldRow =getDefaultOrgIndex(selectRow);
        this.getModel().setValue(ISDEFAULT, Boolean.TRUE, selectRow);
        this.getModel().setValue(ISDEFAULT, Boolean.FALSE, oldRow);
        this.getView().updateView(PAYENTITY, selectRow);
    }



    /**
     * Example: visible=true makes agentpayorg required and shown, hides agentpayaccount and
     * agentpaybank and makes them optional, and marks the entry itself as required. visible=false
     * does the reverse.
     */
    private void setAgentpayVisible(boolean visible) {
        EntryGrid payentity = this.getControl(PAYENTITY);
        payentity.setMustInput(AGENTPAYORG, visible);
        payentity.setMustInput("agentpayaccount",!visible);
        payentity.setMustInput("agentpaybank",!visible);
        payentity.setMustInput(PAYENTITY, visible);
        this.getView().setVisible(!visible, new String[]{"agentpayaccount", "agentpaybank"});
        this.getView().setVisible(visible, new String[]{AGENTPAYORG});
    }
    
    private FormShowParameter getScopeForm(){
        FormShowParameter parameter = new FormShowParameter();
        // Closing the modal scope form calls back into closedCallBack with CALL_BACK_SCOPE.
        parameter.setCloseCallBack(new CloseCallBack(this, CALL_BACK_SCOPE)); 
        parameter.setFormId("hsbs_paysubjectscope");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    private Map<String, Object> getScopeData() {
        Map<String, Object> paySubjectScopeMap = new HashMap<>(16);
        // Reads the row that has focus on the client, so the scope form always describes the
        // focused row and not necessarily the selected one.
        DynamicObject dataEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(PAYENTITY).get(getCurrentRowIndex());
        DynamicObjectCollection salaryItem =  dataEntity.getDynamicObjectCollection("salaryitemmul");
        DynamicObjectCollection payMethod = dataEntity.getDynamicObjectCollection("paymethodmul");
        DynamicObjectCollection currency = dataEntity.getDynamicObjectCollection("currencymul");
        DynamicObjectCollection bankPurpose = dataEntity.getDynamicObjectCollection("bankpurposemul");
        String filterGridData = dataEntity.getString("applicationscope");
        paySubjectScopeMap.put("filterGridData",filterGridData);
        // Each multi-select base data collection is reduced to a list of the referenced ids taken
        // from fbasedataid_id. setPayEntityData reads these lists back under the same map keys.
        paySubjectScopeMap.put("salaryItem",salaryItem.stream().map(object -> object.getLong("fbasedataid_id")).collect(Collectors.toList()));
        paySubjectScopeMap.put("payMethod",payMethod.stream().map(object -> object.getLong("fbasedataid_id")).collect(Collectors.toList()));
        paySubjectScopeMap.put("currency",currency.stream().map(object -> object.getLong("fbasedataid_id")).collect(Collectors.toList()));
        paySubjectScopeMap.put("bankPurpose",bankPurpose.stream().map(object -> object.getLong("fbasedataid_id")).collect(Collectors.toList()));
        return paySubjectScopeMap;
    }

    private int getCurrentRowIndex() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        return proxy.getEntryState(PAYENTITY).getFocusRow();
    }

    private void setPayEntityData(Map<String, Object> paySubjectScopeMap) {
        String filterGridData = (String) paySubjectScopeMap.get("filterGridData");
        List<Long> salaryItem = (List<Long>) paySubjectScopeMap.get("salaryItem");
        List<Long> payMethod = (List<Long>) paySubjectScopeMap.get("payMethod");
        List<Long> currency = (List<Long>) paySubjectScopeMap.get("currency");
        List<Long> bankPurpose = (List<Long>) paySubjectScopeMap.get("bankPurpose");
        // 当前行
        int currentRowIndex = getCurrentRowIndex();
        this.getModel().setValue("applicationscope", filterGridData,currentRowIndex);
        this.getModel().setValue("salaryitemmul", salaryItem.toArray(),currentRowIndex);
        this.getModel().setValue("paymethodmul", payMethod.toArray(),currentRowIndex);
        this.getModel().setValue("currencymul", currency.toArray(),currentRowIndex);
        this.getModel().setValue("bankpurposemul", bankPurpose.toArray(),currentRowIndex);


    }

    //按钮的前事件

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        final FormOperate forOperate = (FormOperate) args.getSource();
        String key = forOperate.getOperateKey();
        switch (key) {
            case CONFIRMCHANGE:
                ((BillShowParameter)this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.VIEW);
                this.getView().updateView(PAYENTITY);
                break;
            case ADDAGENTPAYORG:
                // New rows are created in init mode, with isdefault taken from
                // createEntryTableSetter. The grid is then redrawn, and afterDoOperation renumbers
                // seq.
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                model.beginInit();
                model.batchCreateNewEntryRow(PAYENTITY, createEntryTableSetter());
                model.endInit();
                this.getView().updateView(PAYENTITY);
                break;
            case "save":
            case "submit":
            case "audit":
                // Save, submit and audit all carry the variable isSave="true" on the operation's
                // option.
                forOperate.getOption().setVariableValue("isSave","true");
                break;
            case CHECKSCOPE:
                FormShowParameter scopeForm = getScopeForm();
                // The same scope form is opened, but in VIEW status, so the scope can be inspected
                // and not edited.
                scopeForm.setStatus(OperationStatus.VIEW); 
                scopeForm.setCustomParam("paySubjectScopeMap", getScopeData());
                getView().showForm(scopeForm);
                break;
            case SETSCOPE:
                FormShowParameter scopeForm2 = getScopeForm();
                scopeForm2.setCustomParam("paySubjectScopeMap", getScopeData());
                getView().showForm(scopeForm2);
                break;
            default:break;
        }
    }

    //按钮的后事件
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        switch (args.getOperateKey()) {
            case ADDAGENTPAYORG:
                // Adding or deleting rows leaves gaps or duplicates in seq, so the rows are
                // renumbered afterwards.
                updateEntrySeq();
                break;
            case "deleteentry":
                updateEntrySeq();
                break;
            case "unsubmit":
                ((BillShowParameter)this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.EDIT);
                getView().updateView(PAYENTITY);
                break;
            case "save":
            case "submit":
            case "donothing_confirmchange":
            case CONFIRMCHANGE:
                getView().updateView(PAYENTITY);
                break;
            default:break;
        }
    }


    private void updateEntrySeq() {
        final IDataModel dataModel = this.getModel();
        DynamicObjectCollection payentityColl = dataModel
            .getDataEntity(true).getDynamicObjectCollection(PAYENTITY);
        // Numbers rows from 1 in collection order. Example: after deleting the middle of three
        // rows, the remaining two get seq 1 and 2.
        int seq = 1;
        for (DynamicObject dynamicObject : payentityColl) {
            dynamicObject.set("seq", seq);
            seq++ ;
        }
    }


    /**
     * 创建分录新增行的默认值，没有默认行时新行设为默认
     * 
     * @return TableValueSetter 新增行的取值
     */
    private TableValueSetter createEntryTableSetter() {
        TableValueSetter entry = new TableValueSetter();
        entry.addField(ISDEFAULT);
        boolean isDefault = false;
        DynamicObjectCollection coll = this.getModel().getDataEntity(true).getDynamicObjectCollection(PAYENTITY);
        if (coll != null ) {
            List<DynamicObject> orgs = coll.stream()
                .filter(data -> data.getBoolean(ISDEFAULT)).collect(Collectors.toList());
            // The new row becomes default only when no existing row is default. Example: an empty
            // entry gives a default first row, and later rows are added as non-default.
            isDefault = orgs.isEmpty();
        }
        entry.addRow(isDefault);
        return entry;
    }

    /**
     * 分录清空
     */
    private void clearAgentPayOrg(){
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();   
        // Removes every payment row, which is why changing the cash integration asks for
        // confirmation first.
        model.deleteEntryData(PAYENTITY);

    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        switch (key) {
            case AGENTPAYORG:
                List<Long> fiOrgList = PaySubjectHelper.getFiReceiveOrgList();
                if (fiOrgList != null) {
                    FormShowParameter parameter = event.getFormShowParameter();
                    List<Long> billList = getBillAgentPayOrgList();
                    // The range offered excludes every org already chosen in the entry, including
                    // the one on the row being edited. Sub-organizations of the allowed orgs are
                    // included. When the helper returns null, the picker is left unfiltered.
                    fiOrgList.removeAll(billList);
                    parameter.setCustomParam("range", fiOrgList);
                    parameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
                }
                break;

            case "lawentity":
                setFilterBeforeSelectLawEntity(event);
                break;
            default:
                break;
        }
    }

    private void setFilterBeforeSelectLawEntity(BeforeF7SelectEvent event) {
        // 获取有效版本
        SWCDataServiceHelper paySubjectHelper = new SWCDataServiceHelper("hsbs_paysubject");
        // A pay subject version counts as valid in one of two cases. One is datastatus among the
        // valid history statuses with iscurrentversion "0". The other is status A or B with
        // iscurrentversion "1".
        QFilter statusTempFilter = new QFilter("status", "in", Arrays.asList("A","B"));
        QFilter statusAuditFilter = new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        statusTempFilter.and(new QFilter("iscurrentversion", "=","1"));
        statusAuditFilter.and(new QFilter("iscurrentversion", "=", "0"));
        statusAuditFilter.or(statusTempFilter);

        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Other pay subjects (different boid) whose effective period overlaps this one. Their bsed
        // must not be after this bsled, and their bsled must not be before this bsed. An empty
        // bsled is treated as the maximum lose-effect date.
        QFilter lawEntityFilter = new QFilter("boid", "!=", dataEntity.getLong("boid"));
        Date bsled = dataEntity.getDate("bsled");
        lawEntityFilter.and(new QFilter("bsed", "<=", bsled == null ? SWCBaseUtils.getMaxLoseEffectDate() : bsled ));
        lawEntityFilter.and(new QFilter("bsled", ">=", dataEntity.getDate("bsed")));


        DynamicObject[]  paySubjectObjs = paySubjectHelper.query("lawentity", new QFilter[]{lawEntityFilter, statusAuditFilter });
        List<Long> idList = new ArrayList<Long>(10);
        for (DynamicObject paySubjectObj : paySubjectObjs){
            Long lawId = paySubjectObj.getLong("lawentity.id");
            // An id of 0 means the subject has no law entity, so it is not added to the exclusion
            // list.
            if (!(lawId == 0)){
                idList.add(lawId);
            }
        }


        // Law entities already used by an overlapping valid pay subject are removed from the
        // picker.
        QFilter idFilter = new QFilter("id", "not in", idList);

        event.addCustomQFilter(idFilter);
    }

    private List<Long> getBillAgentPayOrgList() {
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(PAYENTITY);
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject entryRow : entryRows) {
            // Rows without an org contribute the id 0.
            long agentpayOrgId = entryRow.getLong("agentpayorg.id");
            billIds.add(agentpayOrgId);
        }
        return billIds;
    }

    /**
     * Builds a new list on each call holding the eight field keys name, number, bsed, status,
     * enable, country, countryimg and ismodify, in that order, as the fixed summary keys.
     */
    protected List<String> getFixSummarykeyList() {
        List<String> fixSummarykeyList = new ArrayList<>();
        fixSummarykeyList.add("name");
        fixSummarykeyList.add("number");
        fixSummarykeyList.add("bsed");
        fixSummarykeyList.add("status");
        fixSummarykeyList.add("enable");
        fixSummarykeyList.add("country");
        fixSummarykeyList.add("countryimg");
        fixSummarykeyList.add("ismodify");
        return fixSummarykeyList;
    }
    
}

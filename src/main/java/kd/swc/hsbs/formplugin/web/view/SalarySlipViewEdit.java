/*
 * Drives the edit form of a salary slip view setting. It shows or hides panels and sets required
 * flags for the self-service auto-send and mail-send options, and it lets the user insert label
 * placeholders into the mail theme and the rich-text body. It keeps a two-level grid of groups
 * (entryentity) with the items of each group (subentryentity). Groups and items are added through
 * F7 or selection forms whose close callbacks write rows back, and a move-group form relocates
 * selected items between groups. Before save-like operations it requires a send way, copies the
 * editor text into emailcontent, derives validduration and blanks the settings of unticked send
 * ways.
 */
package kd.swc.hsbs.formplugin.web.view;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.common.model.MultiLangEnumBridge;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.cal.helper.CalItemHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.common.vo.SalaryItemGroupObject;

@SuppressWarnings("all")
public class SalarySlipViewEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    private static final String SEQ = "seq";
    private static final String ITEMCOUNT = "itemcount";
    private static final String QUERYSCOPE = "queryscope";
    private static final String CURRENCYTYPE = "currencytype";
    private static final String AUTOENDNOTE = "autoendnote";
    private static final String ISSHOWPAYFLOW = "isshowpayflow";
    private static final String DEFAULTTITLE = "defaulttitle";
    private static final String ISNEEDCONFIRM = "isneedconfirm";
    private static final String SALARYITEMTYPE = "salaryitemtype";
    private static final String RICHTEXTEDITORAP = "richtexteditorap";

    private static final String MAILSENDER = "mailsender";
    private static final String EMAILTHEME = "emailtheme";
    private static final String TABPAGEAUTOENDAP = "flexpanelautoendap";
    private static final String TABPAGEMAILAP = "flexpanelemailap";
    private static final String ISAUTOENDSUMMARY = "isautoendsummary";
    private static final String ISAUTOENDTOPSHOW = "isautoendtopshow";
    private static final String ISZERODISPLAY = "iszerodisplay";
    private static final String ITEMDISPLAYNAME = "itemdisplayname";
    private static final String ISUNLIMITED = "isunlimited";
    private static final String VALIDDURATION = "validduration";
    private static final String QUERYDURATION = "queryduration";
    private static final String ISPUSHNOTIFY = "ispushnotify";
    private static final String GROUPNAME = "groupname";
    private static final String GROUPDISPLAYNAME = "groupdisplayname";
    private static final String STRUINSTAG_ID = "struinstag.id";
    private static final String SALARYITEMTYPE_ID = "salaryitemtype.id";
    private static final String HSBS_MOVEGROUP = "hsbs_movegroup";
    private static final String ISSENDBYAUTO = "issendbyauto";
    private static final String ISSENDBYMAIL = "issendbymail";
    private static final String ENTRYENTITY = "entryentity";
    private static final String SUBENTRYENTITY = "subentryentity";
    /**
     * Data type id compared with each item's itemdatatype.id; the auto-summary checks accept only
     * items whose type equals this value, and zero display accepts it among others.
     */
    private static final long AMOUNT_ID = 1020L;
    private static final String EMAILCONTENT = "emailcontent";
    private static final String AUDITCONFIRMCHANGE ="auditconfirmchange";
    private static final String FIELD_AREATYPE = "areatype";
    // 通用的区域类型：1
    private static final String FIELD_AREATYPE_GENERAL = "1";
    // 指定的区域类型：2
    private static final String FIELD_AREATYPE_ASSIGN = "2";
    private static final String FIELD_COUNTRY = "country";
    /**
     * The same constant names the confirm in checkOpenConfirmPage and is matched in
     * confirmCallBack, so both sides always agree on the id as it is spelled here.
     */
    private static final String CALLBACK_COUNTRY = "calllbackcountry";
    private static final String MSG_TEMP = "msgtemplate";
    private static final String ITEMCATEGORY = "itemcategory";
    private static final String ITEM = "item";

    /**
     * Each key is "theme" or "email" followed by a LABEL_MAP key; setArgToTheme and
     * setArgToRichText split the key on that prefix to find the placeholder text, so a new key
     * here needs a matching LABEL_MAP entry.
     */
    private static final String[] OPTIONAL_PARAMETER_ARRAY = new String[]{"themenamelabel","themenumberlabel",
            "themecompanylabel","themedepartmentlabel","themejoblabel","themepayrolldatelabel","themedaterangelabel"
            ,"themecalcountlabel","themecurrentdatelabel","emailnamelabel","emailnumberlabel"
            ,"emailcompanylabel","emaildepartmentlabel","emailjoblabel","emailpayrolldatelabel"
            ,"emaildaterangelabel","emailcalcountlabel","emailcurrentdatelabel"};

    /**
     * Localized placeholder texts keyed by the label suffix, e.g. "joblabel"; getLabelValue calls
     * loadKDString on the entry directly, so a missing suffix fails with a NullPointerException.
     */
    private static final Map<String, MultiLangEnumBridge> LABEL_MAP = new HashMap<>(16);
    static {
        LABEL_MAP.put("namelabel", new MultiLangEnumBridge("员工姓名","SalarySlipViewEdit_6","swc-hsbs-formplugin"));
        LABEL_MAP.put("numberlabel", new MultiLangEnumBridge("员工编号","SalarySlipViewEdit_16","swc-hsbs-formplugin"));
        LABEL_MAP.put("companylabel", new MultiLangEnumBridge("公司","SalarySlipViewEdit_3","swc-hsbs-formplugin"));
        LABEL_MAP.put("departmentlabel", new MultiLangEnumBridge("部门","SalarySlipViewEdit_4","swc-hsbs-formplugin"));
        LABEL_MAP.put("joblabel", new MultiLangEnumBridge("岗位","SalarySlipViewEdit_5","swc-hsbs-formplugin"));
        LABEL_MAP.put("payrolldatelabel", new MultiLangEnumBridge("薪资所属年月","SalarySlipViewEdit_17","swc-hsbs-formplugin"));
        LABEL_MAP.put("daterangelabel", new MultiLangEnumBridge("薪资起止日期","SalarySlipViewEdit_18","swc-hsbs-formplugin"));
        LABEL_MAP.put("calcountlabel", new MultiLangEnumBridge("核算次数","SalarySlipViewEdit_19","swc-hsbs-formplugin"));
        LABEL_MAP.put("currentdatelabel", new MultiLangEnumBridge("当前日期","SalarySlipViewEdit_7","swc-hsbs-formplugin"));
    }

    /**
     * Maps the short category code returned by the item selection form to the entity name stored
     * in itemcategory; setSubEntryByCalItem writes null as the category for any code not listed.
     */
    private static final Map<String, String> ITEM_MAP = ImmutableMap.<String, String>builder()
            .put("SL", "hsbs_salaryitem")
            .put("BS", "hsbs_bizitem")
            .put("SP", "hsbs_supportitem")
            .put("FT", "hsbs_fetchitem")
            .build();

    @Override
    public void registerListener(EventObject eventObject) {
        // Wires the detail toolbar, makes every placeholder label clickable, and registers this
        // plugin as the before-F7 listener of the message template field so beforeF7Select can
        // check or adjust the picker.
        super.registerListener(eventObject);
        addItemClickListeners("advcontoolbarap_detail");
        // 为内容区域的标签添加点击事件
        this.addClickListeners(OPTIONAL_PARAMETER_ARRAY);
        BasedataEdit fieldEdit = this.getView().getControl(MSG_TEMP);
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Only the message template field is handled; other F7 fields open unchanged.
        if (StringUtils.equals(fieldKey, MSG_TEMP)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("msg_template");
            // 统计薪资条可用的消息模板
            QFilter filter = new QFilter("msgentity", "=", "hsas_salaryslip");
            // Counts templates whose msgentity is hsas_salaryslip; with a count of zero the picker
            // is cancelled and an error shown, otherwise it opens with tplF7MultiSelect set to
            // true.
            int count = helper.count(new QFilter[] { filter });
            if (count <= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "当前无可用消息模板，请前往“基础服务云>公共设置>消息设置>消息模板”进行新增。", "SalarySlipViewEdit_31",
                        "swc-hsbs-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("tplF7MultiSelect", Boolean.TRUE);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Placeholder insertion only happens while the bill status is "A"; in every other status
        // label clicks fall through with no effect here.
        String saveStatus = this.getModel().getDataEntity().getString("status");
        if ("A".equals(saveStatus)) {
            Control sControl = (Control) evt.getSource();
            switch (sControl.getKey()) {
                case "themenamelabel":
                case "themenumberlabel":
                case "themecompanylabel":
                case "themedepartmentlabel":
                case "themejoblabel":
                case "themepayrolldatelabel":
                case "themedaterangelabel":
                case "themecalcountlabel":
                case "themecurrentdatelabel":
                    // Theme labels append the placeholder text to the email theme field on the
                    // model.
                    setArgToTheme(sControl.getKey());
                    break;
                case "emailnamelabel":
                case "emailnumberlabel":
                case "emailcompanylabel":
                case "emaildepartmentlabel":
                case "emailjoblabel":
                case "emailpayrolldatelabel":
                case "emaildaterangelabel":
                case "emailcalcountlabel":
                case "emailcurrentdatelabel":
                    // Email labels insert the placeholder into the rich-text editor on the client
                    // side.
                    setArgToRichText(sControl.getKey());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        DecimalEdit queryEdit = this.getView().getControl(QUERYDURATION);
        // Query duration is made required on every bind, and the currency type field is hidden
        // regardless of the data.
        queryEdit.setMustInput(true);
        this.getView().setVisible(Boolean.FALSE, new String[] { CURRENCYTYPE });
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        // The config steps below only read the bill and set visibility, required and enable
        // states; sendByAutoConfig and loadSubEntryCalItem also write model values and then reset
        // the data-changed flag, so binding alone never marks the bill as modified.
        super.afterBindData(eventObject);
        // 是否需要发邮件设置
        sendByMailConfig();
        // 推送自助设置
        puchNotifyConfig();
        // 标签设置
        textAndLabelConfig();
        // 实时自动发放设置
        sendByAutoConfig();
        // 邮件发放设置
        richTextEditConfig();
        // 填入邮件内容
        setEmailContent();
        // 工资核算项目
        loadSubEntryCalItem();
        // 设置置顶按钮
        refreshTopShowEnable(((AbstractFormDataModel) this.getModel()).getEntityEntity(ENTRYENTITY));
        // 历史页面禁用部分字段
        if (BaseDataHisHelper.isHisPage(getView())) {
            this.getView().setEnable(false, "number", FIELD_COUNTRY);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // Only the first change set is read; its old value is used solely by the country case,
        // where it is the previously chosen country object or null.
        ChangeData changeData = args.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        switch (name) {
            case ISSENDBYAUTO:
                showAutoEndPanel();
                break;
            case ISSENDBYMAIL:
                showMailPanel();
                break;
            case GROUPDISPLAYNAME:
                verifyGroupDisplayName();
                break;
            case ITEMDISPLAYNAME:
                verifyItemDisplayName();
                break;
            case ISPUSHNOTIFY:
                puchNotifyConfig();
                break;
            case ISAUTOENDSUMMARY:
                summaryConfig();
                break;
            case ISAUTOENDTOPSHOW:
                topShowCountChecker();
                break;
            case ISUNLIMITED:
                validDurationConfig();
                break;
            case ISZERODISPLAY:
                zeroDisplayConfig();
                break;
            case FIELD_COUNTRY:
                // 切换国家，判断是否需要清空工资条项目，且确认是否打开
                checkOpenConfirmPage(oldValue);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "saveandnew":
            case "submit":
            case "audit":
            case "auditconfirmchange":
            case "changesave":
                // For save-like operations setSendWayMustInput cancels and returns true when no
                // send way is ticked, so the follow-up steps run only when the operation goes on.
                // The editor text is copied before clearCacheData, which may then blank the mail
                // fields when mail sending is not ticked.
                if (!setSendWayMustInput(args)) {
                    setEmailContentFromEditor();
                    setValidDuration();
                    clearCacheData();
                }
                break;
            case "close":
                // Close is likewise cancelled when no send way is ticked; otherwise only the
                // editor text is copied into emailcontent, without deriving the duration or
                // clearing settings.
                if (!setSendWayMustInput(args)) {
                    setEmailContentFromEditor();
                }
                break;
            case "donothing_movegroup":
                // Moving groups is validated here; the move form itself opens only in
                // afterDoOperation, once this check has not cancelled the operation.
                checkEntryAndDetail(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "donothing_addsalaryitem":
                // 新增工资条项目
                openCalItemF7();
                break;
            case "donothing_movegroup":
                // 分组间移动
                openMoveGroupPlugin();
                break;
            case "donothing_addgroup": // 新增分组
                openF7BySalaryClassRef();
                break;
            case "deleteentry_detail":
                // After rows are deleted the current group's item count is recomputed; passing
                // false to the shared helper means the summary flag is never unticked by a
                // deletion.
                int index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                setItemCount((AbstractFormDataModel) this.getModel(), index);
                break;
            case "save":
            case "enable":
            case "disable":
                if (args.getOperationResult().isSuccess()) {
                    // 保存或启用或禁用成功 创建组织为只读
                    this.getView().setEnable(false, "createorg");
                }
                break;
            case "audit":
            case "unaudit":
            case "submit":
                // 提交、审核或反审核成功后将邮件内容设置成只读 重新加载邮件内容
                if (args.getOperationResult().isSuccess()) {
                    this.getView().setEnable(false, RICHTEXTEDITORAP);
                }
                // The stored email content is reloaded into the editor whether or not the
                // operation succeeded; a blank value leaves the editor as it is.
                setEmailContent();
                break;
            case "unsubmit":
                // 撤回成功后将邮件内容设置成可编辑
                if (args.getOperationResult().isSuccess()) {
                    this.getView().setEnable(true, RICHTEXTEDITORAP);
                }
                setEmailContent();
                break;
            case "copy": // 复制：创建组织可编辑
            case "new":
                this.getView().setEnable(true, "createorg");
                break;
            case "newentry":
                // A new group row needs its top-show cell enabled or disabled by its summary flag,
                // so every row is refreshed.
                refreshTopShowEnable(((AbstractFormDataModel) this.getModel()).getEntityEntity(ENTRYENTITY));
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        final String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CALLBACK_COUNTRY:
            	// 切换国家
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                String[] entryEntityKeys = {SUBENTRYENTITY, ENTRYENTITY};
                // The OK or cancel result of the country confirm is handed to AreaHelper together
                // with the model, the view and both entry keys, the items' key listed before the
                // groups' key.
                AreaHelper.confirmAfterModifyCountry(event, model, this.getView(), null, entryEntityKeys);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The action ids match the CloseCallBack ids set in openCalItemF7, openF7BySalaryClassRef
        // (via openF7) and openMoveGroupPlugin.
        switch (actionId) {
            case "hsbs_viewitemselect": // 工资条查看项目选择
                setSubEntryByCalItem(closedCallBackEvent);
                break;
            case "hsbs_salaryitemtype": // 工资条项目分组引入
                setEntryValueBySalaryItemType(closedCallBackEvent);
                break;
            case HSBS_MOVEGROUP:
                moveSalaryItemToOtherGroup(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * 工资条项目组间移动
     */
    private void moveSalaryItemToOtherGroup(ClosedCallBackEvent event) {
        // A null return means the move form was closed without choosing a target group.
        if (event.getReturnData() == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();

        IDataModel model = this.getModel();
        DynamicObjectCollection subEntryEntityList = model.getEntryEntity(SUBENTRYENTITY);
        SubEntryGrid subEntryGrid = this.getControl(SUBENTRYENTITY);
        // Selected rows index into the items of the group currently shown, which is the source
        // group, so they are gathered into fromObjectColl before the current group changes.
        int[] selectedRows = subEntryGrid.getEntryState().getSelectedRows();
        DynamicObjectCollection fromObjectColl = new DynamicObjectCollection();
        boolean hasNonAmountItem = false;
        for (int index : selectedRows) {
            DynamicObject subEntryObj = subEntryEntityList.get(index);
            fromObjectColl.add(subEntryObj);
            // 如果改分组是自动汇总分组，则需判断已选择的子项目是否为金额类型
            long dataTypeId = subEntryObj.getLong("itemdatatype.id");
            if (dataTypeId != AMOUNT_ID) {
                hasNonAmountItem = true;
            }
        }

        // Both seq values are 1-based and are turned into entry row indexes by subtracting 1, e.g.
        // a target group with seq 3 is addressed as row 2.
        int fromParentSeq = (int) returnData.get("fromParentSeq") - 1;
        SalaryItemGroupObject toParentObject = (SalaryItemGroupObject) returnData.get("selectedObj");
        int toParentSeq = toParentObject.getSeq() - 1;
        // 目标分组
        model.setEntryCurrentRowIndex(ENTRYENTITY, toParentSeq);
        DynamicObjectCollection toSubEntryEntityColl = this.getModel().getEntryEntity(SUBENTRYENTITY);
        DynamicObject toParentRow = (DynamicObject) toSubEntryEntityColl.getParent();
        // 是否为自动汇总
        boolean summaryFlag = toParentRow.getBoolean(ISAUTOENDSUMMARY);
        // 判断是否分组下均为金额类型项目
        if (summaryFlag && hasNonAmountItem) {
            this.getView().showErrorNotification(ResManager.loadKDString("分组下包含数据类型不为金额的工资条项目，无法进行汇总。", "SalarySlipViewEdit_26", "swc-hsbs-formplugin", new Object[0]));
            // When the target group sums automatically and any moved item is not of the amount
            // type, summary is switched off on the target; the move itself still proceeds.
            model.setValue(ISAUTOENDSUMMARY, false, toParentSeq);
        }
        // New rows are appended after the target's last item and entryIndex walks through them,
        // e.g. a target with 4 items receiving 2 gets rows 4 and 5 filled in selection order.
        int entryIndex = toSubEntryEntityColl.size();
        this.getModel().appendEntryRow(SUBENTRYENTITY, entryIndex, fromObjectColl.size());

        // The target's item count is set right after appending, from the size including the
        // appended rows.
        model.setValue(ITEMCOUNT, this.getModel().getEntryEntity(SUBENTRYENTITY).size(), toParentSeq);
        // Six fields are copied one by one between beginInit and endInit; any other field of the
        // moved rows keeps the default of the new row.
        model.beginInit();
        for (DynamicObject movedRow : fromObjectColl) {
            this.getModel().setValue(ITEMCATEGORY, movedRow.get(ITEMCATEGORY), entryIndex);
            this.getModel().setValue(ITEM, movedRow.get(ITEM), entryIndex);
            this.getModel().setValue("itemdatatype", movedRow.get("itemdatatype"), entryIndex);
            this.getModel().setValue(ITEMDISPLAYNAME, movedRow.get(ITEMDISPLAYNAME), entryIndex);
            this.getModel().setValue(ISZERODISPLAY, movedRow.get(ISZERODISPLAY), entryIndex);
            this.getModel().setValue("isemptydisplay", movedRow.get("isemptydisplay"), entryIndex);
            entryIndex++;
        }
        model.endInit();
        // Switching back to the source group is needed because deleteEntryRows removes rows from
        // the current group's items, using the rows still selected in the item grid.
        model.setEntryCurrentRowIndex(ENTRYENTITY, fromParentSeq);
        EntryGrid entryGrid = this.getControl(SUBENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        model.deleteEntryRows(SUBENTRYENTITY, selectRows);
        // The source group's count is recomputed after the deletion, then both grids are redrawn.
        model.setValue(ITEMCOUNT, this.getModel().getEntryEntity(SUBENTRYENTITY).size(), fromParentSeq);
        this.getView().updateView(ENTRYENTITY);
        this.getView().updateView(SUBENTRYENTITY);
    }

    /**
     * 是否视图可编辑(历史不可编辑、单据当前版本未保存不可编辑)
     */
    private boolean isViewEditable() {
        // On the current page the view is editable unless status is "B" or "C"; on a history page
        // it is editable only when datastatus is "-5".
        if (BaseDataHisHelper.isCurrPage(this.getView())) {
            String dyObjStatus = this.getModel().getDataEntity().getString("status");
            if (!"B".equals(dyObjStatus) && !"C".equals(dyObjStatus)) {
                return true;
            }
            return false;
        } else {
            String dyObjStatus = this.getModel().getDataEntity().getString("datastatus");
            if ("-5".equals(dyObjStatus)) {
                return true;
            }
            return false;
        }
    }

    /**
     * 邮件标签设置
     */
    private void textAndLabelConfig() {
        // The editor and every placeholder label share the same editable result, so on a read-only
        // view clicks and typing are both blocked.
        boolean isViewEditable = isViewEditable();
        // 邮件内容
        this.getView().setEnable(isViewEditable, RICHTEXTEDITORAP);
        // 给标签设置可更改
        this.getView().setEnable(isViewEditable, OPTIONAL_PARAMETER_ARRAY);
    }

    /**
     * 根据推送信息提醒配置显示
     */
    private void puchNotifyConfig() {
        // The message template is visible and required only while push notify is ticked; this runs
        // on bind and again whenever ispushnotify changes.
        boolean isPushNotify = this.getModel().getDataEntity().getBoolean(ISPUSHNOTIFY);
        if (isPushNotify) {
            this.getView().setVisible(Boolean.TRUE, new String[] { MSG_TEMP });
            BasedataEdit msgBaseData = (BasedataEdit) this.getView().getControl(MSG_TEMP);
            msgBaseData.setMustInput(true);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { MSG_TEMP });
            ((BasedataEdit) this.getView().getControl(MSG_TEMP)).setMustInput(false);
        }

    }

    /**
     * 根据自动汇总设置 启用或禁用自动发放置顶设置；勾选汇总时，若分组下存在非金额项目，则报错并取消汇总
     */
    private void summaryConfig() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Works on the current group row only; its items are read from that row's own subentry
        // collection.
        int index = model.getEntryCurrentRowIndex(ENTRYENTITY);
        DynamicObjectCollection entityEntity = model.getEntityEntity(ENTRYENTITY);
        DynamicObject entryObj = entityEntity.get(index);
        DynamicObjectCollection subEntityEntity = entryObj.getDynamicObjectCollection(SUBENTRYENTITY);

        boolean summaryFlag = entryObj.getBoolean(ISAUTOENDSUMMARY);
        // When summary is ticked, the first item whose type is not AMOUNT_ID resets summary to 0,
        // shows an error and returns before top-show is enabled.
        if (summaryFlag) {
            for (DynamicObject object : subEntityEntity) {
                Long datatype = object.getLong("itemdatatype.id");
                if (!datatype.equals(AMOUNT_ID)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("分组下包含数据类型不为金额的工资条项目，无法进行汇总。", "SalarySlipViewEdit_26",
                            "swc-hsbs-formplugin", new Object[0]));
                    getModel().setValue(ISAUTOENDSUMMARY, 0, index);
                    return;
                }
            }
            this.getView().setEnable(Boolean.TRUE, index, new String[] { ISAUTOENDTOPSHOW });
        } else {
            // Unticking summary also clears top-show on that row and disables it, so top-show can
            // only be set on groups that sum.
            this.getModel().setValue(ISAUTOENDTOPSHOW, 0, index);
            this.getView().setEnable(Boolean.FALSE, index, new String[] { ISAUTOENDTOPSHOW });
        }
    }

    /**
     * 工资条项目的数据类型非金额/数值时，将“数据为0时显示”的值改成否。
     */
    private void zeroDisplayConfig() {
        // 获取列表的数据
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        // 获取分组数据项目分录
        int index = model.getEntryCurrentRowIndex(ENTRYENTITY);
        DynamicObjectCollection entityEntity = model.getEntityEntity(ENTRYENTITY);
        DynamicObject entryObj = entityEntity.get(index);

        // 获取分组下工资项
        int subIndex = model.getEntryCurrentRowIndex(SUBENTRYENTITY);
        DynamicObjectCollection subEntityEntity = entryObj.getDynamicObjectCollection(SUBENTRYENTITY);
        DynamicObject subEntryObj = subEntityEntity.get(subIndex);
        boolean isZeroDisplay = subEntryObj.getBoolean(ISZERODISPLAY);
        if (isZeroDisplay) {
            String itemName = subEntryObj.getString(ITEMCATEGORY);
            // Rows without an item category, such as a blank row just added, are left as they are.
            if (SWCStringUtils.isEmpty(itemName)) {
                return;
            }
            Long type = subEntryObj.getLong("itemdatatype.id");
            // Only three data type ids, AMOUNT_ID among them, may keep zero display ticked; any
            // other resets the flag to 0 and reports an error.
            if (!type.equals(1010L) && !type.equals(AMOUNT_ID) && !type.equals(1040L)) {
                this.getModel().setValue(ISZERODISPLAY, 0, subIndex);
                this.getView().showErrorNotification(ResManager.loadKDString("工资条项目的数据类型为非金额/数值，无法设置“数据为0时显示”。", "SalarySlipViewEdit_28", "swc-hsbs-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 邮件发放（编辑/查看）并且可编辑才允许编辑 富文本编辑框
     */
    private void richTextEditConfig() {
        // In edit status on an editable view the creating org is locked, and the editor is enabled
        // only when mail sending is ticked.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        boolean mailFlag = this.getModel().getDataEntity().getBoolean(ISSENDBYMAIL);
        if (OperationStatus.EDIT.equals(status) && isViewEditable()) {
            this.getView().setEnable(Boolean.FALSE, "createorg");
            if (mailFlag) {
                this.getView().setEnable(Boolean.TRUE, RICHTEXTEDITORAP);
            }
        }
        // In view status with mail ticked the editor is disabled even on an editable view.
        if (mailFlag && OperationStatus.VIEW.equals(status) && isViewEditable()) {
            this.getView().setEnable(Boolean.FALSE, RICHTEXTEDITORAP);
        }
    }

    /**
     * 实时自动发放设置
     */
    private void sendByAutoConfig() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean endAutoFlag = dataEntity.getBoolean(ISSENDBYAUTO);
        if (!endAutoFlag) {
            this.getView().setVisible(Boolean.FALSE, new String[] { ISAUTOENDTOPSHOW, ISAUTOENDSUMMARY, TABPAGEAUTOENDAP });
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] { ISAUTOENDTOPSHOW, ISAUTOENDSUMMARY, TABPAGEAUTOENDAP });
        }
        // The user edits queryduration while validduration is the stored value: on bind
        // queryduration is filled from validduration, or with 0 and locked when unlimited is
        // ticked; setValidDuration copies it back before saving.
        int validDuration = dataEntity.getInt(VALIDDURATION);
        boolean isUnlimited = dataEntity.getBoolean(ISUNLIMITED);
        if (isUnlimited) {
            this.getView().setEnable(Boolean.FALSE, new String[] { QUERYDURATION });
            validDuration = 0;
        }
        this.getModel().setValue(QUERYDURATION, validDuration);

        // Resetting the changed flag keeps the bind-time write of queryduration from marking the
        // bill as modified.
        getModel().setDataChanged(false);
    }

    /**
     * 填入邮件内容
     */
    private void setEmailContent() {
        String emailContent = this.getModel().getDataEntity().getString(EMAILCONTENT);
        // A blank stored content leaves the editor unchanged instead of clearing it.
        if (StringUtils.isNotBlank(emailContent)) {
            RichTextEditor richTextEditor = (RichTextEditor) this.getView().getControl(RICHTEXTEDITORAP);
            richTextEditor.setText(emailContent);
        }
    }

    /**
     * 邮件发放设置 根据是否邮件发放设置发件人、邮件主题是否必录
     */
    private void sendByMailConfig() {
        // 获取发件人、邮件主题控件信息
        BasedataEdit baseEdit = (BasedataEdit) this.getControl(MAILSENDER);
        TextEdit textEdit = (TextEdit) this.getControl(EMAILTHEME);
        boolean isSendByMailFlag = this.getModel().getDataEntity().getBoolean(ISSENDBYMAIL);

        // Mail sender and theme are required only when mail sending is ticked, and the mail panel
        // is shown accordingly.
        if (isSendByMailFlag) {
            this.getView().setVisible(Boolean.TRUE, new String[] { TABPAGEMAILAP });
            baseEdit.setMustInput(true);
            textEdit.setMustInput(true);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { TABPAGEMAILAP });
            baseEdit.setMustInput(false);
            textEdit.setMustInput(false);
        }
    }

    /**
     * 参数插入主题
     */
    private void setArgToTheme(String key) {
        // The key is split on "theme" and element 1 is the label suffix, e.g. "themejoblabel"
        // gives "joblabel", whose localized text is wrapped in braces.
        String[] textValueArr = key.split("theme");
        key = textValueArr[1];
        String labelArg = "{" + getLabelValue(key) + "}";
        // 获取已经存在值
        String oldEmailThemeValue = this.getModel().getDataEntity().getString(EMAILTHEME);

        if (StringUtils.isNotEmpty(oldEmailThemeValue)) {
            // An existing theme is trimmed before the placeholder is appended, so trailing spaces
            // are dropped; an empty theme just becomes the placeholder.
            oldEmailThemeValue = oldEmailThemeValue.trim() + labelArg;
            this.getModel().setValue(EMAILTHEME, oldEmailThemeValue);
        } else {
            this.getModel().setValue(EMAILTHEME, labelArg);
        }
        // 主题获取焦点
        TextEdit textEdit = (TextEdit) this.getControl(EMAILTHEME);
        // Focus is moved to the theme field after each insertion.
        textEdit.setFocus(true);
    }

    /**
     * 参数插入邮件正文
     */
    private void setArgToRichText(String labelKey) {
        // The key is split on "email" the same way, e.g. "emailcompanylabel" gives "companylabel".
        String[] textValueArr = labelKey.split("email");
        labelKey = textValueArr[1];
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // The placeholder is sent to the editor through its client-side insertText method, so it
        // reaches emailcontent only when setEmailContentFromEditor runs before an operation.
        clientViewProxy.invokeControlMethod(RICHTEXTEDITORAP, "insertText",new Object[]{"{" + getLabelValue(labelKey) + "}"});
    }

    private String getLabelValue(String key) {
        return LABEL_MAP.get(key).loadKDString();
    }

    /**
     * 有效期设置：勾选不限制时缓存查询时长并清零、不可编辑；取消勾选时恢复缓存的查询时长并可编辑
     */
    private void validDurationConfig() {
        boolean isUnlimited = this.getModel().getDataEntity().getBoolean(ISUNLIMITED);
        if (isUnlimited) {
            // Ticking unlimited stores the current queryduration in the page cache as a string,
            // e.g. "12", then sets it to 0 and locks the field.
            int queryDuration = this.getModel().getDataEntity().getInt(QUERYDURATION);
            getPageCache().put(QUERYDURATION, String.valueOf(queryDuration));
            this.getModel().setValue(QUERYDURATION, 0);
            this.getView().setEnable(Boolean.FALSE, new String[] { QUERYDURATION });
        } else {
            // Unticking restores the cached value, e.g. "12" back to 12, or 0 when nothing was
            // cached such as after a reload with unlimited already ticked.
            String queryDuration = getPageCache().get(QUERYDURATION);
            int duration = 0;
            if (!StringUtils.isEmpty(queryDuration)) {
                duration = Integer.parseInt(queryDuration);
            }
            this.getModel().setValue(QUERYDURATION, duration);
            this.getView().setEnable(Boolean.TRUE, new String[] { QUERYDURATION });
        }
    }

    /**
     * 工资条项目显示名称校验
     */
    private void verifyItemDisplayName() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // The focused group comes from the client entry state, and making it current lets
        // getEntryEntity(SUBENTRYENTITY) return that group's items; with no focused row nothing is
        // checked.
        int index = proxy.getEntryState(ENTRYENTITY).getFocusRow();
        if (index == -1) {
            return;
        }
        // 当前分录
        this.getModel().setEntryCurrentRowIndex(ENTRYENTITY, index);
        // 子分录
        EntryGrid entryGrid = this.getControl(SUBENTRYENTITY);
        int focusRow = entryGrid.getEntryState().getFocusRow();
        if (focusRow == -1) {
            return;
        }
        DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity(SUBENTRYENTITY);
        DynamicObject focusDyObj = subEntryEntity.get(focusRow);
        String focusItemName = focusDyObj.getString(ITEMDISPLAYNAME);
        if (SWCStringUtils.isEmpty(focusItemName)) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // Display names are compared across the items of every group, skipping the focused row
        // itself; each duplicate found shows a notification naming the item, but the typed value
        // is kept.
        for (DynamicObject entryDyObj : entryEntity) {
            DynamicObjectCollection subDyObjColl = entryDyObj.getDynamicObjectCollection(SUBENTRYENTITY);
            for (int rowIndex = 0; rowIndex < subDyObjColl.size(); rowIndex++) {
                DynamicObject dynamicObject = subDyObjColl.get(rowIndex);
                final String entryDisplayName = dynamicObject.getString(ITEMDISPLAYNAME);
                if (!focusDyObj.equals(dynamicObject) && focusItemName.equals(entryDisplayName)) {
                    DynamicObject subEntryObj = subEntryEntity.get(focusRow);
                    final String itemName = subEntryObj.getString("item.name");
                    String tipMessage = MessageFormat.format(ResManager.loadKDString("工资条项目“{0}”的显示名称“{1}”已存在，请重新输入。", "SalarySlipViewEdit_13", "swc-hsbs-formplugin", new Object[0]), itemName, focusItemName);
                    this.getView().showErrorNotification(tipMessage);
                }
            }
        }
    }

    /**
     * 分组名称校验
     */
    private void verifyGroupDisplayName() {
        // 分录
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int focusRow = entryGrid.getEntryState().getFocusRow();
        if (focusRow == -1) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        DynamicObject focusDyObj = entryEntity.get(focusRow);
        String focusGroupName = focusDyObj.getString(GROUPDISPLAYNAME);
        if (SWCStringUtils.isEmpty(focusGroupName)) {
            return;
        }
        // Group display names are compared with every other group; a duplicate only shows a
        // notification and the value stays, so the later checks in checkEntryAndDetail still
        // apply.
        for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
            DynamicObject dynamicObject = entryEntity.get(rowIndex);
            final String entryDisplayName = dynamicObject.getString(GROUPDISPLAYNAME);
            if (focusGroupName.equals(entryDisplayName) && !focusDyObj.equals(dynamicObject)) {
                this.getView().showErrorNotification(ResManager.loadKDString("工资条项目分组显示名称不可重复，请重新输入。", "SalarySlipViewEdit_11", "swc-hsbs-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 显示邮件部分
     */
    private void showMailPanel() {
        TextEdit themeEdit = (TextEdit) this.getControl(EMAILTHEME);
        BasedataEdit senderEdit = (BasedataEdit) this.getControl(MAILSENDER);
        boolean isSendByMailFlag = this.getModel().getDataEntity().getBoolean(ISSENDBYMAIL);
        senderEdit.setMustInput(isSendByMailFlag);
        themeEdit.setMustInput(isSendByMailFlag);
        // Sender and theme required flags always follow the mail flag, while the summary checkbox
        // visibility is set from the auto-send flag only when mail is unticked.
        if (isSendByMailFlag) {
            this.getView().setVisible(Boolean.TRUE, new String[] { TABPAGEMAILAP });
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { TABPAGEMAILAP });
            boolean autoFlag = this.getModel().getDataEntity().getBoolean(ISSENDBYAUTO);
            if (autoFlag) {
                this.getView().setVisible(Boolean.TRUE, new String[] { ISAUTOENDSUMMARY });
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] { ISAUTOENDSUMMARY });
            }
        }
    }

    /**
     * 显示自助配置页面
     */
    private void showAutoEndPanel() {
        boolean endAutoFlag = this.getModel().getDataEntity().getBoolean(ISSENDBYAUTO);
        // The auto-send panel, summary and top-show controls are shown together only while auto
        // sending is ticked.
        if (endAutoFlag) {
            this.getView().setVisible(Boolean.TRUE, new String[] { TABPAGEAUTOENDAP, ISAUTOENDSUMMARY,ISAUTOENDTOPSHOW});
        } else {
            this.getView().setVisible(Boolean.FALSE,new String[] { TABPAGEAUTOENDAP, ISAUTOENDSUMMARY,ISAUTOENDTOPSHOW});
        }
    }

    private Set<Long> getIntersectionInColls(DynamicObject[] array, List<Long> list) {
        // Returns the ids of array rows that also appear in list, e.g. rows 1, 2, 3 against list
        // 2, 3, 9 give 2 and 3; either input empty gives null, which callers test before use.
        if ((SWCArrayUtils.isEmpty(array)) || CollectionUtils.isEmpty(list)) {
            return null;
        }
        Set<Long> set = new HashSet<>(list.size());
        for (Long value: list) {
            set.add(value);
        }
        Set<Long> intersectionSet = new HashSet<>(array.length);
        for (DynamicObject salaryItem: array) {
            long salaryItemId = salaryItem.getLong("id");
            if (set.contains(salaryItemId)) {
                intersectionSet.add(salaryItemId);
            }
        }
        return intersectionSet;
    }

    /**
     * 选择薪资项目分类关闭回调
     */
    private void setEntryValueBySalaryItemType(ClosedCallBackEvent closedCallBackEvent) {
        // Return data is the list selection from the salary item type F7; nothing is done when the
        // selection is empty.
        ListSelectedRowCollection selectedCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (CollectionUtils.isEmpty(selectedCollection)) {
            return;
        }
        DynamicObjectCollection entityEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        String entityId = this.getView().getEntityId();
        SWCDataServiceHelper viewHelper = new SWCDataServiceHelper(entityId);
        SWCDataServiceHelper typeHelper = new SWCDataServiceHelper("hsbs_salaryitemtype");
        Object[] primaryKeyValues = selectedCollection.getPrimaryKeyValues();
        // Selected types are loaded and keyed by id so each selected row finds its record; a
        // selection missing from the query result is skipped without creating a group.
        DynamicObject[] dynamicObjects = typeHelper.query(primaryKeyValues);
        Map<Long, DynamicObject> dataMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            dataMap.put(dynamicObject.getLong("id"), dynamicObject);
        }

        // 设置工资条项目分组主分录数据
        for (ListSelectedRow selectedRow : selectedCollection) {
            DynamicObject dynamicObject = dataMap.get(((Long) selectedRow.getPrimaryKeyValue()));
            if (dynamicObject == null) {
                continue;
            }
            // Each new group takes the type name as both name and display name and is appended
            // directly to the live group collection.
            DynamicObject emptyDynamicObject = viewHelper.generateEmptyEntryDynamicObject(ENTRYENTITY);
            String name = dynamicObject.getString("name");
            emptyDynamicObject.set(GROUPNAME, name);
            emptyDynamicObject.set(GROUPDISPLAYNAME, name);
            emptyDynamicObject.set(SALARYITEMTYPE, dynamicObject);
            entityEntity.add(emptyDynamicObject);
        }

        // 设置工资条项目子分录数据
        // 选择薪资项目分类下的薪资项目数据
        SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        // Items of the chosen types are loaded when enable is "1", status is "C" and they are
        // visible to the creating org; with a country set, they are further filtered on area type
        // 2 with that country id or on area type 1.
        QFilter qFilter = new QFilter(SALARYITEMTYPE_ID, "in", primaryKeyValues);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and("status", "=", "C");
        // 区域类型过滤
        long countryId = this.getModel().getDataEntity().getLong("country.id");
        if (countryId != 0) {
            QFilter areaFilter = new QFilter(FIELD_AREATYPE, "=", FIELD_AREATYPE_ASSIGN);
            areaFilter.and("country.id", "=", countryId);
            areaFilter.or(new QFilter(FIELD_AREATYPE, "=", FIELD_AREATYPE_GENERAL));
            qFilter.and(areaFilter);
        }
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter("hsbs_salaryitem", this.getModel().getDataEntity().getLong("createorg.id")));

        String selectProperties = SALARYITEMTYPE + ',' + "datatype" + ',' + "name";
        DynamicObject[] salaryItemDynamicObjects = salaryItemHelper.query(selectProperties, new QFilter[] { qFilter });

        // 提示一下哪些项目已存在于其他分组中，提高一个用户体验
        Set<Long> intersectionSet = null;
        // Items already in any group under hsbs_salaryitem are excluded, and the tip states how
        // many, e.g. 3 overlapping items give a tip with the number 3.
        List<Long> subEntrySalaryItemIds = getSubEntrySalaryItemIds();
        if (!(subEntrySalaryItemIds == null || subEntrySalaryItemIds.isEmpty())) {
            intersectionSet = getIntersectionInColls(salaryItemDynamicObjects, subEntrySalaryItemIds);
            if (!(intersectionSet == null || intersectionSet.isEmpty())) {
                String tipMessage = String.format(Locale.ROOT, ResManager.loadKDString("添加的分组中%d个薪酬项目已存在，已为您自动排除。", "SalarySlipViewEdit_23", "swc-hsbs-formplugin", new Object[0]),intersectionSet.size());
                this.getView().showTipNotification(tipMessage);
            }
        }

        // 将所有数据添加到各自的薪资项目分组
        for (DynamicObject entryObj : entityEntity) {
            DynamicObjectCollection dynamicObjectCollection = entryObj.getDynamicObjectCollection(SUBENTRYENTITY);
            int index = 1;
            for (DynamicObject salaryItemObj : salaryItemDynamicObjects) {
                long salaryItemId = salaryItemObj.getLong("id");
                if (intersectionSet != null && !intersectionSet.isEmpty() && intersectionSet.contains(salaryItemId)) {
                    continue;
                }
                long typeId = salaryItemObj.getLong("salaryitemtype.id");
                long entrySalaryItemTypeId = entryObj.getLong(SALARYITEMTYPE_ID);
                if (entrySalaryItemTypeId == typeId) {
                    DynamicObject emptyDynamicObject = viewHelper.generateEmptyEntryDynamicObject(SUBENTRYENTITY);
                    emptyDynamicObject.set(ITEMDISPLAYNAME, salaryItemObj.getString("name"));
                    emptyDynamicObject.set(SEQ, index++);
                    emptyDynamicObject.set(ITEMCATEGORY, "hsbs_salaryitem");
                    emptyDynamicObject.set(ITEM, salaryItemObj);
                    emptyDynamicObject.set("itemdatatype", salaryItemObj.get("datatype"));
                    dynamicObjectCollection.add(emptyDynamicObject);
                }
            }
            entryObj.set(ITEMCOUNT, dynamicObjectCollection.size());
        }
        // The groups were changed directly on the collection, so they are pushed into the model
        // cache and the grids redrawn.
        updateModelCacheAndPage(entityEntity);
    }

    /**
     * 设置有效期
     */
    private void setValidDuration() {
        // When unlimited is ticked validduration is left untouched here, while queryduration was
        // already forced to 0.
        boolean unlimited = this.getModel().getDataEntity().getBoolean(ISUNLIMITED);
        if (!unlimited) {
            int queryDuration = this.getModel().getDataEntity().getInt(QUERYDURATION);
            this.getModel().setValue(VALIDDURATION, queryDuration);
        }
    }

    /**
     * 将富文本内容设置给实体的邮件内容属性
     */
    private void setEmailContentFromEditor() {
        RichTextEditor richTextEditor = (RichTextEditor) this.getView().getControl(RICHTEXTEDITORAP);
        this.getModel().setValue(EMAILCONTENT, richTextEditor.getText());
    }

    /**
     * 设置发放方式为必录 提交、暂存、审核时
     */
    private boolean setSendWayMustInput(BeforeDoOperationEventArgs args) {
        // Returns true and cancels the operation with an error when neither auto nor mail sending
        // is ticked; callers use the result to skip their follow-up steps.
        boolean isSendByAutoVal = this.getModel().getDataEntity().getBoolean(ISSENDBYAUTO);
        boolean isSendByMailVal = this.getModel().getDataEntity().getBoolean(ISSENDBYMAIL);
        boolean noSendWay = !isSendByAutoVal && !isSendByMailVal;
        if (noSendWay) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("请至少选择一项发布方式。", "SalarySlipViewEdit_9", "swc-hsbs-formplugin", new Object[0]));
        }
        return noSendWay;
    }

    /**
     * 打开薪资项目分类F7选择页面
     */
    private void openF7BySalaryClassRef() {
        long countryId = this.getModel().getDataEntity().getLong("country.id");
        // A country is required before picking salary item types.
        if (0 == countryId) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择国家/地区后再选择“工资条项目”。", "SalarySlipViewEdit_30", "swc-hsbs-formplugin", new Object[0]));
            return;
        }
        QFilter countryFilter = AreaHelper.addCountryFilter(countryId);
        List<Long> billIds = getEntryEntityIds();
        // The picker lists salary item types of the chosen country, visible to the creating org,
        // and not already used by a group; openF7 further limits them to enable "1" and status
        // "C".
        final QFilter filter = BaseDataServiceHelper.getBaseDataFilter("hsbs_salaryitemtype", this.getModel().getDataEntity().getLong("createorg.id"));
        if (filter != null) {
            countryFilter.and(filter);
        }
        if (!CollectionUtils.isEmpty(billIds)) {
            countryFilter.and(new QFilter("id", "not in", billIds));
        }
        this.openF7("hsbs_salaryitemtype", true, "hsbs_salaryitemtype", countryFilter);
    }

    /**
     * 查找列表中是否已重复
     */
    private int findElement(DynamicObjectCollection coll, final DynamicObject element, final int except) {

        // Returns the index of another row with the same display name when that row has no salary
        // item type, otherwise -1; a null collection or an empty display name also gives -1.
        if (coll == null) {
            return -1;
        }

        final String elementGroupName = element.getString(GROUPDISPLAYNAME);
        if (StringUtils.isEmpty(elementGroupName)) {
            return -1;
        }

        for (int i = 0; i < coll.size(); i++) {
            final DynamicObject dynamicObject = coll.get(i);
            final String entryDisplayName = dynamicObject.getString(GROUPDISPLAYNAME);

            // 判断分组是否为自定义
            DynamicObject typeObj = dynamicObject.getDynamicObject(SALARYITEMTYPE);
            // Both flags come from the same null test, so a row is compared only when its
            // salaryitemtype is null, e.g. two custom groups both named "Bonus" match each other.
            boolean customFlag = typeObj == null ? true : false;
            boolean entryF7Flag = typeObj == null ? false : true;
            // 若分组为自定义，判断是否存在其他分组名称相同，名字不可重复
            if (customFlag && !entryF7Flag && elementGroupName.equals(entryDisplayName) && !element.equals(dynamicObject)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 移动分组
     */
    private void openMoveGroupPlugin() {
        // The parent of the current item collection is the source group; every other group becomes
        // a choice in the move form.
        DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity(SUBENTRYENTITY);
        DynamicObject parentEntryEntity = (DynamicObject) subEntryEntity.getParent();
        DynamicObjectCollection parentColl = new DynamicObjectCollection();
        DynamicObjectCollection coll = this.getModel().getEntryEntity(ENTRYENTITY);
        // 可选择移动的分组为除自身分组外的分组
        for (Iterator<DynamicObject> iterator = coll.iterator(); iterator.hasNext();) {
            DynamicObject next = iterator.next();
            if (!next.equals(parentEntryEntity)) {
                parentColl.add(next);
            }
        }
        FormShowParameter parameter = new FormShowParameter();
        // 映射标识
        parameter.setFormId(HSBS_MOVEGROUP);
        // 设置打开方式
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 当前分组和序号 用于区分哪一个分组
        parameter.setCustomParam("fromParentSeq", parentEntryEntity.getInt(SEQ));
        // 所有分组数据 用于填充选择列表数据
        List<SalaryItemGroupObject> transferList = new ArrayList<>(parentColl.size());
        SalaryItemGroupObject groupObject = null;
        // Groups are sent as SalaryItemGroupObject values carrying seq, names, type id and
        // struinstag id; the returned selected object's seq picks the target row.
        for (final DynamicObject dynamicObject : parentColl) {
            groupObject = new SalaryItemGroupObject();
            groupObject.setSeq(dynamicObject.getInt(SEQ));
            groupObject.setGroupName(dynamicObject.getString(GROUPNAME));
            groupObject.setGroupDisplayName(dynamicObject.getString(GROUPDISPLAYNAME));
            groupObject.setSalaryItemType(dynamicObject.getLong(SALARYITEMTYPE_ID));
            groupObject.setStruinstag(dynamicObject.getLong(STRUINSTAG_ID));
            transferList.add(groupObject);
        }
        parameter.setCustomParam(ENTRYENTITY, transferList);
        // 设置关闭回调
        parameter.setCloseCallBack(new CloseCallBack(this, HSBS_MOVEGROUP));
        this.getView().showForm(parameter);
    }

    /**
     * 对主分录和分组分录数据进行判断
     */
    private void checkEntryAndDetail(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection coll = this.getModel().getEntryEntity(ENTRYENTITY);
        // Fewer than two groups cancels, since a move needs another group; each failing check
        // below also cancels but does not stop, so several notifications can appear at once.
        if (CollectionUtils.isEmpty(coll) || coll.size() == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请添加工资条项目分组信息。", "SalarySlipViewEdit_1", "swc-hsbs-formplugin", new Object[0]));
            args.setCancel(true);
        }
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject dynamicObject = coll.get(i);
            if (SWCStringUtils.isEmpty(dynamicObject.getString(GROUPDISPLAYNAME))) {
                this.getView().showTipNotification(ResManager.loadKDString("存在分组显示名称为空的数据，请填写对应的名称。", "SalarySlipViewEdit_20", "swc-hsbs-formplugin", new Object[0]));
                args.setCancel(true);
            }
            // Duplicate custom group names cancel the move; groups backed by a salary item type
            // are not compared.
            int elementIndex = findElement(coll, dynamicObject, i);
            if (elementIndex != -1) {
                this.getView().showErrorNotification(ResManager.loadKDString("自定义分组名称不允许重复，请修改。", "SalarySlipViewEdit_21", "swc-hsbs-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
        SubEntryGrid subEntryGrid = this.getControl(SUBENTRYENTITY);
        // Selected rows come from the current group's item grid, and at least one must be
        // selected.
        int[] selectedRows = subEntryGrid.getEntryState().getSelectedRows();
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移动分组的工资条项目。", "SalarySlipViewEdit_2", "swc-hsbs-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 新增工资条项目
     */
    private void openCalItemF7() {
        // Adding items needs a country, at least one group, and a display name on the current
        // group; each missing condition shows a message and returns.
        long countryId = this.getModel().getDataEntity().getLong("country.id");
        if (0 == countryId) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择国家/地区后再选择“工资条项目”。", "SalarySlipViewEdit_30", "swc-hsbs-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection coll = this.getModel().getEntryEntity(ENTRYENTITY);
        if (CollectionUtils.isEmpty(coll)) {
            this.getView().showTipNotification(ResManager.loadKDString("请添加工资条项目分组信息。", "SalarySlipViewEdit_1", "swc-hsbs-formplugin", new Object[0]));
            return;
        }
        // 分组名称不可为空
        DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity(SUBENTRYENTITY);
        DynamicObject parentEntryEntity = (DynamicObject) subEntryEntity.getParent();
        if (SWCStringUtils.isEmpty(parentEntryEntity.getString(GROUPDISPLAYNAME))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写分组的显示名称。", "SalarySlipViewEdit_12", "swc-hsbs-formplugin", new Object[0]));
            return;
        }
        // Builds one serialized filter per item entity so the selection form excludes items
        // already used and items outside the creating org and country.
        final Map<String, String> itemFilter = getSubEntryCalItemFilter(countryId);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsbs_viewitemselect");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsbs_viewitemselect"));
        showParameter.setCustomParam("dataFilter", itemFilter);
        this.getView().showForm(showParameter);
    }

    /**
     * 获得主控数据全部分组中子分录项目的id集合
     */
    private List<Long> getSubEntrySalaryItemIds() {
        // Only items whose category is hsbs_salaryitem are collected, so items of other categories
        // never count as overlaps; duplicates across groups are kept.
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity(ENTRYENTITY);
        if (CollectionUtils.isEmpty(entryColl)) {
            return null;
        }
        List<Long> billIdList = new ArrayList<>(entryColl.size());
        for (DynamicObject dynamicObject : entryColl) {
            DynamicObjectCollection subEntryColl = dynamicObject.getDynamicObjectCollection(SUBENTRYENTITY);
            if (!CollectionUtils.isEmpty(subEntryColl)) {
                billIdList.addAll(subEntryColl.stream().filter(subEntry -> "hsbs_salaryitem".equals(subEntry.getString(ITEMCATEGORY))).map((subEntry) -> subEntry.getLong("item.id")).collect(Collectors.toList()));
            }
        }
        return billIdList;
    }

    /**
     * 加载子分录中的工资核算项目的数据类型
     */
    private void loadSubEntryCalItem() {
        // 获取实体分录数据
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity(ENTRYENTITY);
        if (CollectionUtils.isEmpty(entryColl)) {
            return;
        }

        // 获取分录中的项目集合Id
        Map<String, List<Long>> itemMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : entryColl) {
            DynamicObjectCollection subEntryColl = dynamicObject.getDynamicObjectCollection(SUBENTRYENTITY);
            this.getItemIdMap(subEntryColl, itemMap);
        }

        // 项目类型-项目id-数据类型
        final HashBasedTable<String, Long, Long> itemDataType = HashBasedTable.create();
        itemMap.forEach((itemCategory, itemIds) -> {
            QFilter filter = new QFilter("id", "in", itemIds);
            DynamicObjectCollection itemCol = CalItemHelper.getItemCol(itemCategory, "id,datatype.id", filter, "");
            itemCol.forEach(itemData -> {
                itemDataType.put(itemCategory, itemData.getLong("id"), itemData.getLong("datatype.id"));
            });
        });

        // 设置分录中的值
        IDataModel model = this.getModel();
        for (int entryIndex = 0; entryIndex < entryColl.size(); entryIndex++) {
            DynamicObject dynamicObject = entryColl.get(entryIndex);
            // Making each group current lets setValue with subIndex address that group's items.
            model.setEntryCurrentRowIndex(ENTRYENTITY, entryIndex);
            DynamicObjectCollection subEntryColl = dynamicObject.getDynamicObjectCollection(SUBENTRYENTITY);
            for (int subIndex = 0; subIndex < subEntryColl.size(); subIndex++) {
                DynamicObject subData = subEntryColl.get(subIndex);
                // An item missing from the query result gets null as its data type, since the
                // table returns null for an absent cell.
                this.getModel().setValue("itemdatatype", itemDataType.get(subData.getString(ITEMCATEGORY), subData.getLong("item.id")), subIndex);
            }
        }
        this.getView().updateView(SUBENTRYENTITY);
        // Only data types were refreshed for display, so the bill is marked unchanged.
        this.getModel().setDataChanged(false);
    }

    /**
     * 拼装核算项目过滤条件
     */
    private Map<String, String> getSubEntryCalItemFilter(long countryId) {
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity(ENTRYENTITY);
        if (CollectionUtils.isEmpty(entryColl)) {
            return null;
        }

        // 拿到当前分录中已经存在的工资核算项目id
        Map<String, List<Long>> itemMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : entryColl) {
            DynamicObjectCollection subEntryColl = dynamicObject.getDynamicObjectCollection(SUBENTRYENTITY);
            this.getItemIdMap(subEntryColl, itemMap);
        }

        // 生成核算项目过滤表达式
        final Map<String, String> itemFilterMap = new HashMap<>(16);
        Long orgId = this.getModel().getDataEntity().getLong("createorg.id");
        // For each of the four item entities: the base data filter of the creating org, or a 1 = 1
        // filter when none is returned, then exclusion of ids already used in that category, then
        // the country filter, serialized to Base64.
        Arrays.asList("hsbs_salaryitem", "hsbs_bizitem", "hsbs_fetchitem", "hsbs_supportitem").forEach(item -> {
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter(item, orgId);
            if (filter == null) {
                filter = new QFilter("1", "=", 1);
            }
            List<Long> ids = itemMap.get(item);
            if (!CollectionUtils.isEmpty(ids)) {
                filter.and(new QFilter("id", "not in", ids));
            }
            filter.and(AreaHelper.addCountryFilter(countryId));
            itemFilterMap.put(item, SerializationUtils.serializeToBase64(filter));
        });
        return itemFilterMap;
    }

    /**
     * 获取子分录项目id集合
     */
    private void getItemIdMap(DynamicObjectCollection subEntryColl, Map<String, List<Long>> itemMap) {
        if (!CollectionUtils.isEmpty(subEntryColl)) {
            subEntryColl.forEach(subEntry -> {
                String itemCategory = subEntry.getString(ITEMCATEGORY);
                // Ids are appended under their category, creating the list on first use; a null
                // category becomes a null key, which HashMap allows.
                List<Long> billIdList = itemMap.computeIfAbsent(itemCategory, key -> new ArrayList<>(10));
                billIdList.add(subEntry.getLong("item.id"));
            });
        }
    }

    /**
     * 获取分录中已经存在的薪资项目的类别Id
     */
    private List<Long> getEntryEntityIds() {
        DynamicObjectCollection coll = this.getModel().getEntryEntity(ENTRYENTITY);
        if (CollectionUtils.isEmpty(coll)) {
            return null;
        }
        List<Long> billIdList = new ArrayList<>(coll.size());
        for (DynamicObject dynamicObject : coll) {
            // Collects the salary item type id of every group; openF7BySalaryClassRef uses the
            // result to exclude types already added.
            billIdList.add(dynamicObject.getLong(SALARYITEMTYPE_ID));
        }
        return billIdList;
    }

    /**
     * 打开F7列表页面
     */
    private void openF7(String formId, boolean isMultiSelect, String actionId, QFilter filter) {
        ListShowParameter showParam = ShowFormHelper.createShowListForm(formId, isMultiSelect);
        // Every F7 opened here is limited to enable "1" and status "C", with the caller's filter
        // added on top.
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("status", "=", "C");
        if (filter != null) {
            qFilter.and(filter);
        }
        showParam.getListFilterParameter().setFilter(qFilter);
        showParam.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(showParam);
    }

    /**
     * 选择查看项目关闭回调
     */
    private void setSubEntryByCalItem(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        // Columns are declared in the order itemcategory, item, itemdisplayname, itemdatatype, and
        // each addRow below must follow the same order.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField(ITEMCATEGORY, new Object[0]);
        setter.addField(ITEM, new Object[0]);
        setter.addField(ITEMDISPLAYNAME, new Object[0]);
        setter.addField("itemdatatype", new Object[0]);
        model.beginInit();

        boolean hasSelectedAutoEndSummary = false;
        // New items go into the current group; its summary flag decides whether a non-amount item
        // matters.
        int index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        if (index != -1) {
            DynamicObjectCollection entityEntity = model.getEntityEntity(ENTRYENTITY);
            if (!CollectionUtils.isEmpty(entityEntity)) {
                DynamicObject entryObj = entityEntity.get(index);
                hasSelectedAutoEndSummary = entryObj.getBoolean(ISAUTOENDSUMMARY);
            }
        }

        boolean hasUnSummary = false;
        DynamicObjectCollection selectedCollection = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
        for (DynamicObject selectedData : selectedCollection) {
            Long dataTypeId = selectedData.getLong("datatypeid");
            // hasUnSummary becomes true at the first item that is not of the amount type when the
            // group sums, and stays true for the remaining rows.
            if (hasSelectedAutoEndSummary && !hasUnSummary && !isDataTypeAmount(dataTypeId)) {
                hasUnSummary = true;
            }
            final LocaleString localeName = new LocaleString(selectedData.getString("itemname"));
            // The category code is mapped through ITEM_MAP and the name wrapped in a LocaleString
            // before the row is added.
            setter.addRow(new Object[] { ITEM_MAP.get(selectedData.getString(ITEMCATEGORY)), selectedData.getLong("itemid"),
                    localeName, dataTypeId });
        }

        // New rows are created in one batch in the current group's items while the model is in
        // init mode, then the grid is redrawn.
        model.batchCreateNewEntryRow(SUBENTRYENTITY, setter);
        this.getView().updateView(SUBENTRYENTITY);
        model.endInit();
        // Count and summary are set after endInit, through setValue on the group row.
        this.setItemCountAndIsAutoEndSummary(model, index, hasUnSummary);
    }

    private boolean isDataTypeAmount(final long dataTypeId) {
        return (dataTypeId == AMOUNT_ID) ? true : false;
    }

    /**
     * 设置项目个数和是否汇总
     */
    private void setItemCountAndIsAutoEndSummary(AbstractFormDataModel model, int index, boolean hasUnAutoEndSummary) {
        // A current row index of -1 means no group is current, and nothing is updated.
        if (index == -1) {
            return;
        }
        DynamicObjectCollection entityEntity = model.getEntityEntity(ENTRYENTITY);
        if (!CollectionUtils.isEmpty(entityEntity)) {
            DynamicObject entryObj = entityEntity.get(index);
            DynamicObjectCollection collection = entryObj.getDynamicObjectCollection(SUBENTRYENTITY);
            // The item count is the size of the group's whole item collection after the change,
            // e.g. 4 existing plus 2 new gives 6.
            model.setValue(ITEMCOUNT, collection.size(), index);

            boolean summaryFlag = entryObj.getBoolean(ISAUTOENDSUMMARY);
            // Summary is unticked only when it was ticked and a non-amount item was added.
            if (summaryFlag && hasUnAutoEndSummary) {
                model.setValue(ISAUTOENDSUMMARY, Boolean.FALSE, index);
                this.getView().showErrorNotification(ResManager.loadKDString("分组下包含数据类型不为金额的工资条项目，无法进行汇总。", "SalarySlipViewEdit_26", "swc-hsbs-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 保存时清除未勾选的发放方式对应的配置数据
     */
    private void clearCacheData() {
        boolean endAutoFlag = getModel().getDataEntity().getBoolean(ISSENDBYAUTO);
        // When auto sending is off its settings are reset: queryscope to 0, currencytype to 1 and
        // the other fields to null.
        if (!endAutoFlag) {
            // 清空推送自助配置的数据
            getModel().setValue(ISPUSHNOTIFY, null);
            getModel().setValue(QUERYSCOPE, 0);
            getModel().setValue(CURRENCYTYPE, 1);
            getModel().setValue(ISNEEDCONFIRM, null);
            getModel().setValue(DEFAULTTITLE, null);
            getModel().setValue(ISSHOWPAYFLOW, null);
            getModel().setValue(AUTOENDNOTE, null);
        }
        boolean isSendByMailFlag = this.getModel().getDataEntity().getBoolean(ISSENDBYMAIL);
        // When mail sending is off, sender and theme are cleared and the editor emptied;
        // emailcontent itself was set from the editor just before this step.
        if (!isSendByMailFlag) {
            // 清空邮件配置的数据
            getModel().setValue(MAILSENDER, null);
            getModel().setValue(EMAILTHEME, null);
            RichTextEditor richTextEditor = (RichTextEditor) this.getView().getControl(RICHTEXTEDITORAP);
            richTextEditor.setText(null);
        }
    }

    /**
     * 删除分录操作后，重新设置项目个数
     */
    private void setItemCount(AbstractFormDataModel model, int index) {
        setItemCountAndIsAutoEndSummary(model, index, false);
    }

    /**
     * 刷新视图主分录的置顶设置
     */
    private void refreshTopShowEnable(DynamicObjectCollection entityEntity) {
        // Top-show is enabled exactly on the rows whose summary is ticked and disabled on all
        // others.
        for (int index = 0; index < entityEntity.size(); index++) {
            DynamicObject entryObj = entityEntity.get(index);
            boolean summaryFlag = entryObj.getBoolean(ISAUTOENDSUMMARY);
            if (summaryFlag) {
                this.getView().setEnable(Boolean.TRUE, index, new String[] { ISAUTOENDTOPSHOW });
            } else {
                this.getView().setEnable(Boolean.FALSE, index, new String[] { ISAUTOENDTOPSHOW });
            }
        }
    }

    /**
     * 将修改的实体对象更新到model中
     */
    private void updateModelCacheAndPage(DynamicObjectCollection entityEntity) {
        // The group collection was changed outside the model, so updateEntryCache syncs it before
        // both grids are redrawn and top-show enablement recomputed for every row.
        getModel().updateEntryCache(entityEntity);
        this.getView().updateView(ENTRYENTITY);
        this.getView().updateView(SUBENTRYENTITY);
        refreshTopShowEnable(entityEntity);
    }

    /**
     * 勾选置顶显示时校验已汇总且置顶的分组个数，超过8个则取消当前勾选并报错
     */
    private void topShowCountChecker() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        int count = 0;
        // Counts groups that both sum and show on top, in row order; once 8 have been counted, the
        // next one found resets top-show on the current row and returns. With exactly 8 nothing
        // happens; with 9 the ninth triggers the reset. Groups that show on top without summing
        // are not counted.
        for (int index = 0; index < entryEntity.size(); index++) {
            if (entryEntity.get(index).getBoolean(ISAUTOENDSUMMARY) && entryEntity.get(index).getBoolean(ISAUTOENDTOPSHOW)) {
                if (count >= 8) {
                    // 勾选超过8个弹框提示
                    final int selectedIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                    this.getModel().setValue(ISAUTOENDTOPSHOW, 0, selectedIndex);
                    this.getView().showErrorNotification(ResManager.loadKDString("自助端顶部最多显示8个工资条项目分组。", "SalarySlipViewEdit_25", "swc-hsbs-formplugin", new Object[0]));
                    return;
                }
                count++;
            }
        }
    }

    /**
     * 切换国家/地区后，如果存在工资条项目，则给与确认弹窗
     */
    private void checkOpenConfirmPage(Object oldValue) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity(SUBENTRYENTITY);
        // No confirm is needed when there are no groups and no items.
        if (entryEntity.isEmpty() && (subEntryEntity == null || subEntryEntity.isEmpty())) {
            return;
        }

        // A null old value means no country was set before, so the first choice never asks for
        // confirmation.
        if (null == oldValue) {
            return;
        }

        DynamicObject country = (DynamicObject) oldValue;
        Object countryId = country.get("id");
        // The old country id travels as the confirm's custom value for the callback, or an empty
        // string when the id is null.
        String customValue = "";
        if (countryId != null)
            customValue = String.valueOf(countryId);

        this.getView().showConfirm(ResManager.loadKDString("切换后将清空“工资条项目”，确定继续？", "SalarySlipViewEdit_29", "swc-hsbs-formplugin", new Object[0]),
                "", MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CALLBACK_COUNTRY),
                null, customValue);
    }

}

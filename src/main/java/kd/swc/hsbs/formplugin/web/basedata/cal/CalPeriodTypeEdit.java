/*
 * Edit-form plugin for a pay-period type: a header that holds the frequency, area and
 * period-number rules, and an entry grid ("entryentity") of periods, each with start and end
 * dates. Form events route into validation helpers, and several results are kept between events.
 * The page cache key "entryway" ("addnew", "operation" or "number") decides whether entry rows can
 * be edited, and each row's "refstatus" flag marks periods already referenced elsewhere. Save,
 * submit and audit are checked before they run, then re-invoked through confirm dialogs with an
 * "operation" option that skips the checks a second time. Batch generation hands work to a
 * CalPeriodFrequencyService chosen by frequency type and reports overlaps in a result form.
 */
package kd.swc.hsbs.formplugin.web.basedata.cal;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.cal.helper.CalFrequencyFilterHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.enums.CalFrequencyEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbs.business.calperiod.CalPeriodFrequencyFactory;
import kd.swc.hsbs.business.calperiod.CalPeriodFrequencyService;
import kd.swc.hsbs.business.calperiod.CalShowFormServiceHelper;
import kd.swc.hsbs.common.vo.BatchGenerateReturnInfo;
import kd.swc.hsbs.formplugin.web.basedata.HisBaseDataSummaryEdit;

/**
 * 期间类型维护
 */
public class CalPeriodTypeEdit extends HisBaseDataSummaryEdit implements EntryGridBindDataListener, BeforeF7SelectListener {

    /**
     * Used only to log the reference-query timing and date parse failures.
     */
    private static final Log logger = LogFactory.getLog(CalPeriodTypeEdit.class);

    /**
     * 周期类型：周/半月/双周/日/其他，流水号必填校验
     */
    private static final CalFrequencyEnum[] MUST_INPUT_SERIAL_NUMBER = {
            CalFrequencyEnum.WEEK, CalFrequencyEnum.HALF_MONTH, CalFrequencyEnum.BIWEEKLY, CalFrequencyEnum.DAY, CalFrequencyEnum.OTHER};


    /**
     * 周期类型：年/半年/季度/月，日期唯一校验
     */
    private static final CalFrequencyEnum[] UNIQUE_PERIOD_DATE = {
            CalFrequencyEnum.YEAR, CalFrequencyEnum.HALF_YEAR, CalFrequencyEnum.SEASON, CalFrequencyEnum.MONTH};

    /**
     * The regex is one character class over a Unicode range, so a single matching character
     * anywhere in the string is enough for isContainsChinese to report it.
     */
    private String regEx = "[\u4e00-\u9fa5]";

    /**
     * Compiled once per plugin instance and reused by isContainsChinese for both the prefix and
     * the suffix check.
     */
    private Pattern pat = Pattern.compile(regEx);

    /**
     * Returns a fresh list of the five header field keys (name, number, status, enable, country)
     * to the parent class on each call.
     */
    @Override
    protected List<String> getFixSummarykeyList() {
        List<String> fixSummaryKeyList = new ArrayList<>(10);
        fixSummaryKeyList.add("name");
        fixSummaryKeyList.add("number");
        fixSummaryKeyList.add("status");
        fixSummaryKeyList.add("enable");
        fixSummaryKeyList.add("country");
        return fixSummaryKeyList;
    }

    /**
     * Runs for a brand-new record only. It marks the page as "addnew", which setOperationVisible
     * later reads to leave entry rows editable.
     */
    @Override
    public void createNewData(BizDataEventArgs args) {
        IPageCache pageCache = this.getPageCache();
        // Must be set before any grid binding, because setOperationVisible falls back to the
        // parent view's cache when this key is empty.
        pageCache.put("entryway", "addnew");
        // 基本信息面板、期间面板展开
        this.setFlexCollapse(false);
        // 不必录
        this.setFieldMustInput(false, "halfmonthfirstday", "halfmonthsecday", "monthday", "weekday");
        // The three frequency-rule groups start hidden; setFrequencyFlexVisible shows the right
        // one once a frequency is chosen.
        this.getView().setVisible(Boolean.FALSE, "monthfrequencyrule", "salfmonthfrequencyrule", "weekfrequencyrule");

    }

    /**
     * Both steps only read the model, so they are safe to run on defaults: the sample number is
     * built from whatever prefix, subject, suffix and serial values exist, and country is made
     * required unless areatype is "1".
     */
    @Override
    public void afterCreateNewData(EventObject object) {

        this.generateSampleNumber();
        this.initCountryVisibleAndMustInput();
    }

    /**
     * Unlike afterCreateNewData, a loaded record also needs its frequency-rule groups shown for
     * the stored type and its reference flags refreshed before binding, so that referenced rows
     * end up locked.
     */
    @Override
    public void afterLoadData(EventObject eventObject) {
        // 生成样例
        this.generateSampleNumber();
        // 初始化地区类型
        this.initCountryVisibleAndMustInput();
        // 设置频度规则显隐
        this.setFrequencyFlexVisible(this.getDynamicObject().getString("calfrequency.type"));
        // 基本信息面板、期间面板折叠
        this.setFlexCollapse(true);
        // 批量查询分录中的期间是否被引用
        long startTime = System.currentTimeMillis();
        // One reference check covers every saved row (primary key non-zero) in a single batch.
        // Rows found referenced get refstatus 1, and their messages are cached for later delete
        // attempts.
        this.setRefStatus();
        long endTime = System.currentTimeMillis();
        logger.info("查询期间信息是否被引用耗时：{}", endTime - startTime);
    }

    /**
     * Registers for grid binding, so that reference status and button visibility are recomputed on
     * every rebind, and for F7 selection on calfrequency, so that the frequency list can be
     * filtered by area and country.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addDataBindListener(this);
        BasedataEdit frequency = this.getView().getControl("calfrequency");
        frequency.addBeforeF7SelectListener(this);
    }

    /**
     * Refresh order matters: refstatus must be current before setOperationVisible, because
     * setEntryFieldEnableByStatus locks rows whose refstatus is true.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        this.setRefStatus();
        this.setOperationVisible();
    }

    /**
     * 表单加载数据之后处理
     *
     * @param args
     */
    @Override
    public void afterBindData(EventObject args) {
        // invokeOperation("setentryenable") goes back through beforeDoOperation, which calls
        // setOperationVisible. The visibility logic therefore runs inside the operation pipeline
        // rather than directly.
        super.afterBindData(args);
        this.getView().invokeOperation("setentryenable");
        // 根据分录是否有数据进行修改情况加载相应字段编辑情况
        this.setPeriodNumberEnableByEntryNums();
        // With one or more entry rows, the period-number fields and the frequency rule fields are
        // locked, because generated period codes and dates depend on them.
        this.setFrequencyEnable();
        IPageCache pageCache = this.getPageCache();
        // Batch generation is offered only while rows are being edited ("operation"); new records
        // and the read-only "number" mode hide it.
        if (SWCStringUtils.equals("addnew", pageCache.get("entryway")) || SWCStringUtils.equals("number", pageCache.get("entryway"))) {
            this.getView().setVisible(Boolean.FALSE, "batchgenerate");
        }
    }

    /**
     * Central gate for form operations. Most branches cancel the operation and replace it with a
     * confirm dialog or a form; confirmCallBack or closedCallBack later re-invokes the same key
     * with the "operation" option so that the second pass runs without these checks.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // 删除分录行
            case "deleteentry":
                // Cancels the built-in delete when rows are selected and asks for confirmation;
                // the real delete happens in batchDeleteEntry.
                this.beforeDeleteEntry(args);
                break;
            // 新增分录
            case "newentry":
                this.validateFrequencyNotNull(args);
                break;
            // 保存、提交、审核前校验分录，带有operation标记时跳过
            case "save":
            case "entrysave":
            case "submit":
            case "audit":
                if (operate.getOption().tryGetVariableValue("operation", new RefObject<>()))
                    break;
                // Submitting with no rows is allowed only after the user confirms
                // submitShowConfirm; save and audit with an empty grid pass straight through.
                int entryRowCount = this.getEntryRowCount();
                // 分录无值提示
                if (SWCStringUtils.equals(operateKey, "submit") && entryRowCount == 0) {
                    args.setCancel(true);
                    this.submitShowConfirm();
                    break;
                }
                // 分录有值校验
                if (entryRowCount > 0) {
                    // Filled by validateRefStatus with row index to row entity and reused by every
                    // later check, so the rows are read from the model once.
                    Map<Integer, DynamicObject> calPeriodMap = new HashMap<>(entryRowCount);
                    // 有引用状态发生变更，禁止操作
                    if (!this.validateRefStatus(entryRowCount, calPeriodMap)) {
                        args.setCancel(true);
                        this.getView().showMessage(ResManager.loadKDString("期间数据引用状态发生变更，请刷新页面后重新编辑。",
                                "CalPeriodEdit_47", "swc-hsbs-formplugin"));
                        break;
                    }
                    // Runs the ordered row checks (overlap, serial digits, duplicate year-month,
                    // duplicate name, date span); the first failure cancels the operation.
                    this.validateEntryData(args, operateKey, calPeriodMap);
                }
                break;
            // 刷新
            case "refresh":
                // Refresh after a successful save lands here, so the page returns to read-only
                // "number" mode.
                this.resetEntryWay();
                break;
            case "batchgenerate":
                this.showBatchGenerateForm(args);
                break;
            case "setentryenable":
                this.setOperationVisible();
                break;
            // 禁用
            case "disable":
                if (operate.getOption().tryGetVariableValue("operation", new RefObject<>()))
                    break;
                // Disable always needs an explicit confirmation; confirmCallBack re-issues it with
                // the "operation" option, which the check above lets through.
                args.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("被禁用的期间类型下的所有期间将不可再用，已被引用的期间不受影响，确认继续禁用？",
                        "CalPeriodEdit_51", "swc-hsbs-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("disable", this));
                break;
            default:
                break;
        }
    }

    /**
     * Post-operation handling: propagates the header frequency into new rows, switches the page
     * into edit mode, and refreshes or redraws after saving.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "newentry":
                // Each new row copies the header calfrequency into its own periodcalfrequency
                // field.
                this.getModel().setValue("periodcalfrequency", this.getModel().getDataEntity().getDynamicObject("calfrequency"));
                // Frequency fields are locked on the first row only; later rows find them already
                // locked.
                if (this.getModel().getEntryRowCount("entryentity") == 1) {
                    this.setFrequencyEnableByEntryNums(false);
                }
                break;
            case "donothing_editentry":
                IPageCache pageCache = this.getPageCache();
                // Switches the cached mode to "operation", so later rebinds (setOperationVisible)
                // keep the rows editable. Referenced rows stay locked by
                // setEntryFieldEnableByStatus.
                pageCache.put("entryway", "operation");
                this.setEntryFieldEnableByStatus(true);
                this.setFrequencyEnable();
                this.setEntryOperateVisible(Boolean.FALSE);
                this.getView().setVisible(Boolean.TRUE, "batchgenerate");
                this.setFrequencyFlexVisible(this.getDynamicObject().getString("calfrequency.type"));
                break;
            // 成功后刷新页面
            case "submit":
            case "save":
            case "entrysave":
            case "audit":
                OperationResult saveOperationResult = afterDoOperationEventArgs.getOperationResult();
                // On success, refresh reloads the record and, through beforeDoOperation, sets
                // "entryway" to "number". On failure only the grid is redrawn, so dates cleared by
                // validateRepeatDate show up.
                if (saveOperationResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                    break;
                }
                this.getView().updateView("entryentity");
                break;
            default:
                break;
        }
    }

    /**
     * Handles answers from the showConfirm and showMessage dialogs opened in this class;
     * callBackId matches the id given to each ConfirmCallBackListener.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case "deleteentry":
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    this.batchDeleteEntry();
                }
                break;
            case "submit":
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    // Re-invokes submit with the "operation" flag so that beforeDoOperation skips
                    // both the empty-entry prompt and the row checks.
                    this.getView().invokeOperation(callBackId, this.createOperateOption());
                }
                break;
            case "updateEntryEntityView":
                // Reached when the user closes an informational message about overlapping or
                // invalid dates. The redraw makes the fields cleared in the model visible in the
                // grid.
                this.resetEntryFiledValue();
                this.setOperationVisible();
                break;
            case "batchgenerate":
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    // The half-month interval warning was accepted, so batch generation is
                    // re-invoked; the "operation" flag only affects the save, submit, audit and
                    // disable branches, so showBatchGenerateForm runs again.
                    this.getView().invokeOperation("batchgenerate", this.createOperateOption());
                }
                break;
            case "disable":
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    this.getView().invokeOperation("disable", this.createOperateOption());
                }
                break;
            default:
                break;
        }


    }

    /**
     * Handles results from child forms opened with a CloseCallBack whose action id is the
     * operation key or "batchgenerate" or "updateEntryEntityView".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "save":
            case "entrysave":
                Object entrySaveReturnData = closedCallBackEvent.getReturnData();
                // The date-span confirm form opened by validateEntryData returns a Boolean when
                // the user chooses to continue; any other return value (such as null on cancel)
                // leaves the save undone.
                if (entrySaveReturnData instanceof Boolean) {
                    this.getView().invokeOperation(actionId, this.createOperateOption());
                }
                break;
            case "submit":
            case "audit":
                this.submitAndAuditCloseCallBack(closedCallBackEvent, actionId);
                break;
            case "batchgenerate":
                // Null means the batch form closed without generating anything.
                BatchGenerateReturnInfo batchGenerateReturnInfo = (BatchGenerateReturnInfo) closedCallBackEvent.getReturnData();
                if (batchGenerateReturnInfo != null) {
                    // The generator needs the header frequency's primary key in addition to what
                    // the user entered in the batch form.
                    batchGenerateReturnInfo.setCalFrequencyPkValue((Long) this.getModel().getDataEntity().getDynamicObject("calfrequency").getPkValue());
                    int[] rows = this.batchGenerateCalPeriod(batchGenerateReturnInfo);
                    // After the new rows are added, all rows are checked for overlap. If any pair
                    // overlaps, every row the generator returned in rows is removed again, so a
                    // failed batch leaves the grid as it was before.
                    Map<Integer, DynamicObject> repeatIndexs = this.validateRepeatDatesd();
                    if (repeatIndexs.size() > 0) {
                        this.getModel().deleteEntryRows("entryentity", rows);
                    }
                    showBatchGenerateResultForm(batchGenerateReturnInfo, repeatIndexs);
                }
                break;
            case "updateEntryEntityView":
                this.resetEntryFiledValue();
                this.setOperationVisible();
                break;
            default:
                break;
        }
    }

    /**
     * 分录删除行后处理
     *
     * @param args
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        // Once the last row is gone, the frequency and period-number fields are unlocked again,
        // because no saved period depends on them any more.
        if (this.getModel().getEntryRowCount("entryentity") == 0) {
            this.setFrequencyEnableByEntryNums(true);
            this.setPeriodNumberEnableByEntryNums();
        }
        this.getView().updateView("entryentity");
    }

    /**
     * 关闭页面之前处理
     *
     * @param event
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // When opened from a list page, clears the list's "entryway" key so that the next record
        // opened from the list does not inherit this mode. It then refreshes the list and pushes
        // that action to the client.
        super.beforeClosed(event);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null && SWCStringUtils.equals("bos_list", parentView.getEntityId())) {
            IPageCache parentPageCache = parentView.getPageCache();
            parentPageCache.remove("entryway");
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }


    /**
     * Field-change dispatcher. Most branches refresh derived display state; the date branches
     * validate and may clear the value just entered.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        switch (fieldKey) {
            case "useorg":
                // 设置频度规则字段显隐
                this.setFrequencyFlexVisible(this.getDynamicObject().getString("calfrequency.type"));
                // 使用组织变更后频度规则字段可编辑
                this.setFrequencyEnableByEntryNums(true);
                break;
            case "calfrequency":
                DynamicObject calFrequency = this.getDynamicObject().getDynamicObject("calfrequency");
                if (calFrequency != null) {
                    String type = calFrequency.getString("type");
                    // 设置频度规则字段显隐
                    this.setFrequencyFlexVisible(type);
                    break;
                }
                // 设置频度规则字段显隐
                this.setFrequencyFlexVisible(null);
                break;
            case "halfmonthfirstday":
            case "halfmonthsecday":
                // Half-month start days are checked as soon as either of them changes;
                // validateHalfMonthRule does nothing until both are set.
                this.validateHalfMonthRule(this.getDynamicObject(), fieldKey);
                break;
            case "periodnumbersubject":
            case "periodnumberprefix":
            case "periodnumbersuffix":
            case "serialnumber":
                // Any part of the period code changed, so the sample code is rebuilt and the
                // prefix and suffix are checked again.
                this.generateSampleNumber();
                break;
            case "startdate":
            case "enddate":
                // Three steps in sequence: overlap of the single date, then start-not-after-end
                // and range overlap, then defaults derived from the end date. Each step gets the
                // previous result, and a FALSE anywhere skips the defaults.
                Boolean flag = this.validatorDateOverlap(fieldKey, args);
                flag = this.validatorDateRule(fieldKey, flag, args);
                this.setGangedFieldValue(fieldKey, flag);
                break;
            case "periodyear":
            case "perioddate":
                this.checkPeriodDate(fieldKey);
                break;
            // 国家变更时清空频度字段的值
            case "country":
                // The frequency list is filtered by country (see beforeF7Select), so a frequency
                // chosen for the old country is cleared.
                this.getModel().setValue("calfrequency", null);
                break;
            case "areatype":
                this.setCountryVisibleAndMustInput();
                break;
            default:
                break;
        }

    }

    /**
     * Filters the frequency F7 list by area type: "2" requires a country and filters by its
     * primary key, "1" filters with key 0, and any other area type leaves the list unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "calfrequency":
                DynamicObject country = (DynamicObject) this.getModel().getValue("country");
                String areaType = (String) this.getModel().getValue("areatype");
                // With area type "2" and no country the picker is not opened at all; a tip is
                // shown instead.
                if (country == null && SWCStringUtils.equals("2", areaType)) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先维护国家/地区。"
                            , "CalPeriodEdit_26", "swc-hsbs-formplugin"));
                    break;
                }
                if (country != null && SWCStringUtils.equals("2", areaType)) {
                    CalFrequencyFilterHelper.setCalFrequencyFilter(evt, (Long) country.getPkValue());
                } else if (SWCStringUtils.equals("1", areaType)) {
                    CalFrequencyFilterHelper.setCalFrequencyFilter(evt, 0L);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置国家字段的显隐/必录属性
     */
    private void setCountryVisibleAndMustInput() {
        // Unlike initCountryVisibleAndMustInput, this runs on a user change, so it also clears
        // dependent values: frequency always, and country too when switching to "1".
        String areaType = (String) this.getModel().getValue("areatype");
        if (SWCStringUtils.equals("1", areaType)) {
            this.getModel().setValue("country", null);
            this.getModel().setValue("calfrequency", null);
            // setFieldMustInput(false) also hides the country field, because required state and
            // visibility are set to the same flag.
            this.setFieldMustInput(false, "country");
        } else if (SWCStringUtils.equals("2", areaType)) {
            this.getModel().setValue("calfrequency", null);
            this.getView().setVisible(Boolean.TRUE, "country");
            this.setFieldMustInput(true, "country");
        }
    }

    /**
     * 初始化地区类型相关的字段属性
     */
    private void initCountryVisibleAndMustInput() {
        // Load-time variant: sets only required and visible state and clears no values, so stored
        // country and frequency survive opening the record.
        String areaType = (String) this.getModel().getValue("areatype");
        if (SWCStringUtils.equals("1", areaType)) {
            this.setFieldMustInput(false, "country");
        } else {
            this.setFieldMustInput(true, "country");
        }
    }

    /**
     * 设置业务数据是否被引用的状态
     */
    private void setRefStatus() {
        // Only sets refstatus to 1 for referenced rows and never resets it to 0, so a flag once
        // set stays set for the life of the page.
        int entryRowCount = this.getEntryRowCount();
        // The map is filled only as a side effect of getRefDynamicObject and is not needed by this
        // method.
        Map<Integer, DynamicObject> calPeriodMap = new HashMap<>(16);
        List<Integer> calPeriodIndexs = this.getRefDynamicObject(entryRowCount, calPeriodMap);
        for (Integer calPeriodIndex : calPeriodIndexs) {
            DynamicObject entryDynamicObject = this.getEntryDynamicObject(calPeriodIndex);
            // 已有被引用的行需要设置状态为1
            entryDynamicObject.set("refstatus", 1);
        }
    }

    /**
     * 校验分录中期间的引用状态是否发生变更
     *
     * @param entryRowCount 数据总数
     * @return true:状态未发生变更；false:状态变更。
     */
    private boolean validateRefStatus(int entryRowCount, Map<Integer, DynamicObject> calPeriodMap) {
        // True when no row moved from unreferenced to referenced; calPeriodMap is also filled for
        // later use by validateEntryData.
        return this.alteredCalPeriodIndex(entryRowCount, calPeriodMap).isEmpty();
    }

    /**
     * 获取引用状态变更的期间数据的索引
     *
     * @param entryRowCount 数据总数
     * @return 引用状态变更的期间数据索引
     */
    private List<Integer> alteredCalPeriodIndex(int entryRowCount, Map<Integer, DynamicObject> calPeriodMap) {
        // Compares the live reference result with the refstatus each row holds in the page. A
        // referenced row whose flag is false is reported as changed.
        List<Integer> alteredCalPeriodIndex = new ArrayList<>(entryRowCount);
        List<Integer> calPeriodIndexs = this.getRefDynamicObject(entryRowCount, calPeriodMap);
        for (Integer calPeriodIndex : calPeriodIndexs) {
            DynamicObject calPeriod = calPeriodMap.get(calPeriodIndex);
            if (!calPeriod.getBoolean("refstatus")) {
                alteredCalPeriodIndex.add(calPeriodIndex);
            }
        }
        return alteredCalPeriodIndex;
    }

    /**
     * Collects saved rows (primary key non-zero) into a primary-key-to-row-index map, queries
     * references for those keys in one call, and maps the referenced keys back to row indexes. It
     * also fills calPeriodMap with every row, saved or not.
     */
    private List<Integer> getRefDynamicObject(int entryRowCount, Map<Integer, DynamicObject> calPeriodMap) {
        // 分录数据中已保存的期间信息索引
        Map<Long, Integer> PkIndexMapping = new HashMap<>(entryRowCount);
        List<Long> calPeriodIds = new ArrayList<>(entryRowCount);
        // 缓存分录中数据
        for (int index = 0; index < entryRowCount; index++) {
            DynamicObject entryDynamicObject = this.getEntryDynamicObject(index);
            calPeriodMap.put(index, entryDynamicObject);
            Long pkValue = (Long) entryDynamicObject.getPkValue();
            // Rows not yet saved have primary key 0 and cannot be referenced, so they are kept out
            // of the query. For example, rows 0 and 2 saved with keys 11 and 12 and row 1 new
            // would query [11, 12] only.
            if (pkValue != 0) {
                PkIndexMapping.put(pkValue, index);
                calPeriodIds.add(pkValue);
            }
        }

        // Each returned key comes from the check result, so the lookup in the map below finds the
        // row index it came from.
        List<Long> calPeriodPKs = this.baseDataCheckRefrence(calPeriodIds);
        // 已有引用的数据的索引
        List<Integer> calPeriodIndexs = new ArrayList<>(10);
        for (Long calPeriodPK : calPeriodPKs) {
            Integer calPeriodIndex = PkIndexMapping.get(calPeriodPK);
            calPeriodIndexs.add(calPeriodIndex);
        }
        return calPeriodIndexs;
    }

    /**
     * 薪资期间信息引用校验
     *
     * @param calPeriodIds
     * @return
     */
    private List<Long> baseDataCheckRefrence(List<Long> calPeriodIds) {
        // 根据ID查询引用的薪资期间信息
        ArrayList<Long> calPeriodPKs = new ArrayList<>(10);
        // An empty list returns early, before calPeriodIds.get(0) could run on no elements.
        if (calPeriodIds.isEmpty()) {
            return calPeriodPKs;
        }
        SWCDataServiceHelper calPeriodTypeHelper = new SWCDataServiceHelper("hsbs_calperiod");
        // The object for the first id is built only to obtain the hsbs_calperiod entity type that
        // the reference checker requires; only the listed fields are asked for.
        DynamicObject dynamicObject = calPeriodTypeHelper.generateDynamicObject(calPeriodIds.get(0), "number,name");
        BasedataEntityType basedataEntityType = (BasedataEntityType) dynamicObject.getDataEntityType();
        Map<Object, BaseDataCheckRefrenceResult> checkResult = baseDataCheckRefrence(basedataEntityType, calPeriodIds.toArray());
        // Messages are stored in the page cache under each referenced primary key, where
        // getDeleteRowsIndex reads them when a delete is refused.
        this.cacheReferenceMessage(checkResult);
        // 遍历校验结果
        for (Object calPeriodPK : checkResult.keySet()) {
            // Only referenced ids appear as keys in the check result, so the key set is the list
            // of referenced periods.
            calPeriodPKs.add((Long) calPeriodPK);
        }
        return calPeriodPKs;
    }

    /**
     * 缓存引用信息
     *
     * @param checkResult 引用校验信息
     */
    private void cacheReferenceMessage(Map<Object, BaseDataCheckRefrenceResult> checkResult) {
        for (Map.Entry<Object, BaseDataCheckRefrenceResult> entry : checkResult.entrySet()) {
            BaseDataCheckRefrenceResult refrenceResult = entry.getValue();
            // Builds a readable message from the referencing entity's display name and the
            // referencing column; the column name is the fallback when no field matches.
            MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
            String billName = refMainType.getDisplayName().toString();
            String fieldName = refrenceResult.getRefenceKey().getRefCol();
            for (IDataEntityProperty property : refMainType.getAllFields().values()) {
                // A plain field matches when its alias equals the referencing column, compared
                // without regard to case.
                if (property instanceof IFieldHandle && StringUtils.equalsIgnoreCase(property.getAlias(), refrenceResult.getRefenceKey().getRefCol())) {
                    fieldName = ((IFieldHandle) property).getDisplayName().toString();
                    break;
                }
                // 针对多选基础资料字段
                if (property instanceof MulBasedataProp && StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefCol(), "fbasedataid") && StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefTable(), property.getAlias())) {
                    fieldName = property.getDisplayName().toString();
                    break;
                }
            }
            IPageCache pageCache = this.getPageCache();
            pageCache.put(entry.getKey().toString(), MessageFormat.format(ResManager.loadKDString("存在引用不能被删除，“{0}”的字段“{1}”引用了此资料数据。"
                    , "CalPeriodEdit_49", "swc-hsbs-formplugin"), billName, fieldName));
        }
    }

    /**
     * 基础资料引用校验
     *
     * @param baseEntityType 引用实体
     * @param objIds         数据id
     * @return 引用信息
     */
    private static Map<Object, BaseDataCheckRefrenceResult> baseDataCheckRefrence(BasedataEntityType baseEntityType, Object[] objIds) {
        // Drafts are excluded from the reference check (setDraftValidReference(false)).
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        checker.setDraftValidReference(false);
        return checker.checkRef(baseEntityType, objIds);
    }

    /**
     * 半月起始日校验：两日相等时清空当前字段，间隔不在13-16范围时提示
     *
     * @param dataEntity
     * @param field      提示在那个字段后面
     */
    private void validateHalfMonthRule(DynamicObject dataEntity, String field) {
        // getInt yields 0 for an unset day, and that case returns at once so that no warning
        // appears while only one day is filled in.
        int firstSelectDay = dataEntity.getInt("halfmonthfirstday");
        int secSelectDay = dataEntity.getInt("halfmonthsecday");
        if (firstSelectDay == 0 || secSelectDay == 0) {
            return;
        }
        if (firstSelectDay == secSelectDay) {
            // The field is cleared between beginInit and endInit so that the clearing is not
            // treated as a new user change.
            this.getModel().beginInit();
            dataEntity.set(field, null);
            this.getModel().endInit();
            this.getView().showMessage(ResManager.loadKDString("首起始日与次起始日不能相等，请重新填写。", "CalPeriodEdit_48", "swc-hsbs-formplugin"));
            return;
        }
        // The two days may be entered in either order, hence the absolute value. For example, days
        // 1 and 16 give 15 and pass; days 1 and 20 give 19 and only show a warning, the value is
        // kept.
        int interval = Math.abs(secSelectDay - firstSelectDay);
        if (interval < 13 || interval > 16) {
            this.getView().showMessage(ResManager.loadKDString("两个起始日的日期间隔不符合频度类型为半月的日期规范，若有误请进行修改。", "CalPeriodEdit_2", "swc-hsbs-formplugin"));
        }
    }

    private void resetEntryFiledValue() {
        this.getView().updateView("entryentity");
    }

    /**
     * The marker recognised by beforeDoOperation: any operation carrying the variable "operation"
     * skips the save, submit, audit and disable checks.
     */
    private OperateOption createOperateOption() {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("operation", "true");
        return operateOption;
    }

    private void submitAndAuditCloseCallBack(ClosedCallBackEvent closedCallBackEvent, String operationKey) {
        Object submitReturnData = closedCallBackEvent.getReturnData();
        // A Boolean return value means the user chose to continue despite the date-span warnings.
        // The empty-grid prompt is still shown first when the grid has no rows.
        if (submitReturnData instanceof Boolean) {
            int entryRowCount = this.getEntryRowCount();
            if (entryRowCount == 0) {
                this.submitShowConfirm();
            } else {
                this.getView().invokeOperation(operationKey, this.createOperateOption());
            }
        }
    }

    /**
     * The prompt includes the type's number. Its ConfirmCallBackListener id is "submit", so a Yes
     * answer re-submits through confirmCallBack.
     */
    private void submitShowConfirm() {
        this.getView().showConfirm(String.format(Locale.ROOT, ResManager.loadKDString("%s: 期间分录内容为空，是否继续？",
                "CalPeriodEdit_38", "swc-hsbs-formplugin"), this.getModel().getDataEntity().getString("number")), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("submit", this));
    }

    /**
     * 非引用状态下的校验规则
     *
     * @param args
     * @param callBackId
     * @param calPeriodMap
     */
    private void validateEntryData(BeforeDoOperationEventArgs args, String callBackId, Map<Integer, DynamicObject> calPeriodMap) {
        // Checks run in a fixed order and each failure cancels and returns. Only the last, the
        // date span, lets the user continue, through a confirm form that comes back in
        // closedCallBack.
        int entryRowCount = this.getEntryRowCount();
        boolean repeatDateResult = this.validateRepeatDate(entryRowCount, calPeriodMap);
        if (!repeatDateResult) {
            this.getView().showMessage(ResManager.loadKDString("存在重复的期间开始日期与结束日期。",
                    "CalPeriodEdit_39", "swc-hsbs-formplugin"), MessageTypes.Default, new ConfirmCallBackListener("updateEntryEntityView", this));
            args.setCancel(true);
            return;
        }
        // 查询频度类型
        String frequency = this.getDynamicObject().getString("calfrequency.type");
        // True means a required serial-number digit count is missing.
        boolean serialNumberResult = this.validateSerialNumber(frequency);
        if (serialNumberResult) {
            this.getView().showMessage(ResManager.loadKDString("当频度类型为 “其他、日、周、双周、半月” 时，为避免生成的期间编码重复，请维护“流水号位数”字段的值。",
                    "CalPeriodEdit_0", "swc-hsbs-formplugin"));
            args.setCancel(true);
            return;
        }
        boolean uniqueDateResult = this.uniquePeriodDate(frequency, entryRowCount, calPeriodMap);
        if (uniqueDateResult) {
            this.getView().showMessage(ResManager.loadKDString("存在重复的所属年月会导致期间编码生成错误，请修改重复的“所属年月”字段值。",
                    "CalPeriodEdit_1", "swc-hsbs-formplugin"));
            args.setCancel(true);
            return;
        }

        // Duplicate names are shown in an operation-result form reporting one document failed, and
        // the operation is cancelled without a way to continue.
        List<String> failMessages = this.uniquePeriodName(entryRowCount, calPeriodMap);
        if (!failMessages.isEmpty()) {
            args.setCancel(true);
            String operationName = this.getOperationName(callBackId);
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operationName, String.format(Locale.ROOT, ResManager.loadKDString("共1张单据，%s成功0张，失败1张。", "CalPeriodEdit_15", "swc-hsbs-formplugin"), operationName), failMessages);
            this.getView().showForm(parameters);
            return;
        }

        List<String> dateFailMessages = this.validateDateStandard(frequency, entryRowCount, calPeriodMap);
        if (!dateFailMessages.isEmpty()) {
            args.setCancel(true);
            String title = this.getOperationConfirmTitle(frequency);
            String operationName = this.getOperationName(callBackId);
            // The CloseCallBack action id is the operation key, so continuing from this form
            // re-invokes save, entrysave, submit or audit in closedCallBack.
            FormShowParameter operationResultParameter = SWCShowFormServiceHelper.getOperationConfirmParameter(new CloseCallBack(this, callBackId), operationName, title, dateFailMessages, true);
            this.getView().showForm(operationResultParameter);
        }

    }

    /**
     * 唯一性校验
     *
     * @param entryRowCount 分录总条数
     */
    private boolean validateRepeatDate(int entryRowCount, Map<Integer, DynamicObject> calPeriodMap) {
        // Pairwise overlap test with inclusive ends: two ranges overlap when each starts no later
        // than the other ends. For example, day 1–31 and day 31–28 of the next month share day 31
        // and count as overlapping. Only the later index j of each pair is recorded.
        List<Integer> repeatIndexs = new ArrayList<>(entryRowCount);
        IDataModel model = this.getModel();
        if (entryRowCount > 1) {
            for (int index = 0; index < entryRowCount; index++) {
                DynamicObject target = calPeriodMap.get(index);
                Date targetStartDate = target.getDate("startdate");
                Date targetEndDate = target.getDate("enddate");
                for (int j = index + 1; j < entryRowCount; j++) {
                    DynamicObject source = calPeriodMap.get(j);
                    Date sourceStartDate = source.getDate("startdate");
                    Date sourceEndDate = source.getDate("enddate");
                    // Pairs with a missing date are skipped, so incomplete rows never count as
                    // duplicates.
                    if (targetStartDate == null || targetEndDate == null || sourceStartDate == null || sourceEndDate == null) continue;
                    if (targetStartDate.getTime() <= sourceEndDate.getTime() && targetEndDate.getTime() >= sourceStartDate.getTime()) {
                        repeatIndexs.add(j);
                    }
                }
            }
        }
        // Dates are cleared only when two or more overlap hits were recorded; the return value
        // still reports failure for a single hit.
        if (repeatIndexs.size() > 1) {
            for (int index : repeatIndexs) {
                // The rows are fetched from the model again because the clearing must change the
                // live entry rows; the grid is redrawn later by the message callback or
                // afterDoOperation.
                DynamicObject dynamicObject = model.getEntryRowEntity("entryentity", index);
                dynamicObject.set("startdate", null);
                dynamicObject.set("enddate", null);
            }
        }

        return repeatIndexs.size() == 0;
    }

    /**
     * 标记分录数据处于重新维护状态
     */
    private void resetEntryWay() {
        IPageCache pageCache = this.getPageCache();
        // "number" makes setOperationVisible lock every row and show only the maintenance button,
        // the page's read-only state.
        pageCache.put("entryway", "number");
    }

    private void setGangedFieldValue(String field, Boolean flag) {
        // Only an accepted end date fills dependent fields: period year and year-month come from
        // the end date, and the rate and pay dates default to it only when empty.
        if (SWCStringUtils.equals(field, "enddate") && flag) {
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject dynamicObject = this.getEntryDynamicObject(currentRowIndex);
            Date currentEndDate = dynamicObject.getDate("enddate");
            try {
                // 设置所属年份
                dynamicObject.set("periodyear", SWCDateTimeUtils.formatDateToDate(currentEndDate, "yyyy"));
                // 设置所属年月
                dynamicObject.set("perioddate", SWCDateTimeUtils.formatDateToDate(currentEndDate, "yyyy-MM"));
            } catch (ParseException e) {
                // A parse failure is logged and the rest still runs, so the rate and pay dates are
                // still filled.
                logger.error("日期转换异常");
            }
            if (dynamicObject.getDate("ratedate") == null)
                // 取率日期和支付日期为空时默认取结束日期
                dynamicObject.set("ratedate", currentEndDate);
            if (dynamicObject.getDate("paydate") == null)
                dynamicObject.set("paydate", currentEndDate);
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 日期唯一性校验
     *
     * @param frequency     频度类型
     * @param entryRowCount 分录条数
     */
    private boolean uniquePeriodDate(String frequency, int entryRowCount, Map<Integer, DynamicObject> calPeriodMap) {
        // 流水号主题
        String periodNumberSubject = this.getDynamicObject().getString("periodnumbersubject");
        // Applies only when the period code is built from the year-month and the frequency is
        // year, half-year, season or month, where two rows in the same month would produce the
        // same code. The frequency must be a CalFrequencyEnum constant name, since valueOf throws
        // otherwise.
        if (SWCStringUtils.equals(periodNumberSubject, "perioddate") && Arrays.asList(UNIQUE_PERIOD_DATE).contains(CalFrequencyEnum.valueOf(frequency))) {
            HashMap<String, List<Integer>> belongYearMonthMap = new HashMap<>(entryRowCount);
            for (int index = 0; index < entryRowCount; index++) {
                DynamicObject dynamicObject = calPeriodMap.get(index);
                Date date = dynamicObject.getDate("perioddate");
                if (date != null) {
                    // Rows are grouped by year and month (yyyy/MM); any group with two or more
                    // rows fails the check. Rows without a year-month are left out.
                    String belongYearMonth = SWCDateTimeUtils.format(date, "yyyy/MM");
                    if (!belongYearMonthMap.containsKey(belongYearMonth)) {
                        belongYearMonthMap.put(belongYearMonth, new ArrayList<>(10));
                    }
                    belongYearMonthMap.get(belongYearMonth).add(index + 1);
                }
            }
            for (Map.Entry<String, List<Integer>> entry : belongYearMonthMap.entrySet()) {
                List<Integer> value = entry.getValue();
                if (value.size() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验日期范围规则
     *
     * @param frequency     频度类型
     * @param entryRowCount 分录总数
     */
    private List<String> validateDateStandard(String frequency, int entryRowCount, Map<Integer, DynamicObject> calPeriodMap) {
        // Collects one message for each row whose day interval is outside the range allowed for
        // the frequency.
        List<String> failMessages = new ArrayList<>(entryRowCount);
        for (int index = 0; index < entryRowCount; index++) {
            DynamicObject dynamicObject = calPeriodMap.get(index);
            StringBuilder stringBuilder = new StringBuilder();
            Date startDate = dynamicObject.getDate("startdate");
            Date endDate = dynamicObject.getDate("enddate");
            // The loop stops at the first row with a missing start or end date, so rows after it
            // are not checked.
            if (startDate == null || endDate == null) {
                break;
            }
            long interval = SWCDateTimeUtils.dateDiff("d", startDate, endDate);
            boolean flag = this.dateDiff(frequency, interval);
            if (flag) {
                String start = ResManager.loadKDString("期间开始日期", "CalPeriodEdit_13", "swc-hsbs-formplugin");
                String end = ResManager.loadKDString("期间结束日期", "CalPeriodEdit_14", "swc-hsbs-formplugin");
                stringBuilder.append(start);
                stringBuilder.append('-');
                stringBuilder.append(end);
                stringBuilder.append('：');
                stringBuilder.append(SWCDateTimeUtils.format(startDate, SWCDateTimeUtils.getUserDateFormat()));
                stringBuilder.append('-');
                stringBuilder.append(SWCDateTimeUtils.format(endDate, SWCDateTimeUtils.getUserDateFormat()));
                failMessages.add(stringBuilder.toString());
            }
        }
        return failMessages;
    }

    /**
     * 日期规则
     *
     * @param frequency 频度类型
     */
    private boolean dateDiff(String frequency, long interval) {
        // True means out of range. The accepted interval values are one below the day counts
        // quoted in getOperationConfirmTitle; for example MONTH accepts 27 to 30 while the title
        // states 28 to 31. Frequencies not listed (DAY, OTHER) always pass.
        CalFrequencyEnum calFrequencyEnum = CalFrequencyEnum.valueOf(frequency);
        switch (calFrequencyEnum) {
            case MONTH:
                if (interval < 27 || interval > 30) {
                    return true;
                }
                break;
            case HALF_MONTH:
                if (interval < 12 || interval > 15) {
                    return true;
                }
                break;
            case WEEK:
                if (interval != 6) {
                    return true;
                }
                break;
            case BIWEEKLY:
                if (interval != 13) {
                    return true;
                }
                break;
            case SEASON:
                if (interval < 88 || interval > 91) {
                    return true;
                }
                break;
            case HALF_YEAR:
                if (interval < 180 || interval > 183) {
                    return true;
                }
                break;
            case YEAR:
                if (interval < 364 || interval > 365) {
                    return true;
                }
                break;
            default:
                return false;
        }
        return false;
    }

    /**
     * Builds the confirm title from a localised frequency name and the allowed day-count text. An
     * unlisted frequency leaves both parts empty in the formatted message.
     */
    private String getOperationConfirmTitle(String frequency) {
        String stanard = "";
        String frequencyName = "";
        CalFrequencyEnum calFrequencyEnum = CalFrequencyEnum.valueOf(frequency);
        switch (calFrequencyEnum) {
            case MONTH:
                stanard = ResManager.loadKDString("介于28至31", "CalPeriodEdit_6", "swc-hsbs-formplugin");
                frequencyName = ResManager.loadKDString("月", "CalPeriodEdit_32", "swc-hsbs-formplugin");
                break;
            case HALF_MONTH:
                stanard = ResManager.loadKDString("介于13至16", "CalPeriodEdit_7", "swc-hsbs-formplugin");
                frequencyName = ResManager.loadKDString("半月", "CalPeriodEdit_31", "swc-hsbs-formplugin");
                break;
            case WEEK:
                stanard = ResManager.loadKDString("等于7", "CalPeriodEdit_8", "swc-hsbs-formplugin");
                frequencyName = ResManager.loadKDString("周", "CalPeriodEdit_29", "swc-hsbs-formplugin");
                break;
            case BIWEEKLY:
                stanard = ResManager.loadKDString("等于14", "CalPeriodEdit_9", "swc-hsbs-formplugin");
                frequencyName = ResManager.loadKDString("双周", "CalPeriodEdit_30", "swc-hsbs-formplugin");
                break;
            case SEASON:
                stanard = ResManager.loadKDString("介于89至92", "CalPeriodEdit_10", "swc-hsbs-formplugin");
                frequencyName = ResManager.loadKDString("季度", "CalPeriodEdit_33", "swc-hsbs-formplugin");
                break;
            case HALF_YEAR:
                stanard = ResManager.loadKDString("介于181至184", "CalPeriodEdit_11", "swc-hsbs-formplugin");
                frequencyName = ResManager.loadKDString("半年", "CalPeriodEdit_34", "swc-hsbs-formplugin");
                break;
            case YEAR:
                stanard = ResManager.loadKDString("为365或366", "CalPeriodEdit_12", "swc-hsbs-formplugin");
                frequencyName = ResManager.loadKDString("年", "CalPeriodEdit_35", "swc-hsbs-formplugin");
                break;
            default:
                break;
        }
        return MessageFormat.format(ResManager.loadKDString("频度类型为{0}的期间，期间开始日期与期间结束日期的间隔应当{1}，存在不符合规范的数据，是否继续？", "CalPeriodEdit_5", "swc-hsbs-formplugin"), frequencyName, stanard);
    }

    /**
     * 期间名称唯一性校验
     *
     * @param entryRowCount 分录总条数
     */
    private List<String> uniquePeriodName(int entryRowCount, Map<Integer, DynamicObject> calPeriodMap) {
        // Groups 1-based row numbers by non-empty period name; empty names are never compared.
        HashMap<String, List<Integer>> periodNameMap = new HashMap<>(entryRowCount);
        for (int index = 0; index < entryRowCount; index++) {
            DynamicObject dynamicObject = calPeriodMap.get(index);
            if (SWCStringUtils.isNotEmpty(dynamicObject.getString("periodname"))) {
                if (!periodNameMap.containsKey(dynamicObject.getString("periodname"))) {
                    periodNameMap.put(dynamicObject.getString("periodname"), new ArrayList<>(10));
                }
                periodNameMap.get(dynamicObject.getString("periodname")).add(index + 1);
            }
        }
        return buildFailMessage(periodNameMap);
    }

    /**
     * One message for each name used more than once. For example, the same name on rows 2 and 5
     * becomes row text "2,5", with the trailing comma cut off by the substring.
     */
    private List<String> buildFailMessage(HashMap<String, List<Integer>> periodNameMap) {
        List<String> failMessages = new ArrayList<>(10);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        for (Map.Entry<String, List<Integer>> entry : periodNameMap.entrySet()) {
            List<Integer> value = entry.getValue();
            if (value.size() > 1) {
                String periodName = entry.getKey();
                StringBuilder stringBuilder = new StringBuilder();
                value.forEach(row -> stringBuilder.append(row).append(','));
                String failMessage = MessageFormat.format(ResManager.loadKDString("{0} 期间信息第{1}行， 期间名称重复: {2}。", "CalPeriodEdit_16", "swc-hsbs-formplugin")
                        , dataEntity.getString("number"), stringBuilder.substring(0, stringBuilder.length() - 1), periodName);
                failMessages.add(failMessage);
            }
        }
        return failMessages;
    }

    private String getOperationName(String callBackId) {
        // Any key other than save, entrysave or submit is named as audit.
        if (SWCStringUtils.equals(callBackId, "save") || SWCStringUtils.equals(callBackId, "entrysave")) {
            return ResManager.loadKDString("保存", "CalPeriodEdit_36", "swc-hsbs-formplugin");
        }
        if (SWCStringUtils.equals(callBackId, "submit")) {
            return ResManager.loadKDString("提交", "CalPeriodEdit_37", "swc-hsbs-formplugin");
        }
        return ResManager.loadKDString("审核", "CalPeriodEdit_50", "swc-hsbs-formplugin");
    }

    /**
     * True means an error: the code subject is the year-month, the frequency is week, half-month,
     * biweekly, day or other, and the serial digit count is 0 (unset). Several such periods can
     * fall in one month, so the serial number keeps their codes apart.
     */
    private boolean validateSerialNumber(String frequency) {
        DynamicObject dataEntity = this.getDynamicObject();
        String subjectcoding = dataEntity.getString("periodnumbersubject");
        CalFrequencyEnum calFrequencyEnum = CalFrequencyEnum.valueOf(frequency);
        // 流水号主题为所属年月，并且周期类型为周、半月、双周、日、其他时，流水号位数必录
        if (SWCStringUtils.equals(subjectcoding, "perioddate") && Arrays.asList(MUST_INPUT_SERIAL_NUMBER).contains(calFrequencyEnum)) {
            int serialnumber = dataEntity.getInt("serialnumber");
            return serialnumber == 0;
        }
        return false;
    }

    private void beforeDeleteEntry(BeforeDoOperationEventArgs args) {
        // Without a selection the built-in delete continues unchanged; with a selection it is
        // cancelled in favour of the confirm dialog, whose Yes leads to batchDeleteEntry.
        int[] selectRows = this.getEntryIndexArrByEntryName("entryentity");
        if (selectRows.length == 0) {
            return;
        }
        args.setCancel(true);
        this.getView().showConfirm(String.format(Locale.ROOT, ResManager.loadKDString("你已选择%s条记录，删除后不可恢复，是否继续？"
                , "CalPeriodEdit_18", "swc-hsbs-formplugin"), selectRows.length), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteentry", this));
    }

    private void setOperationVisible() {
        // enable "0" locks every row and hides all entry buttons, whatever the cached mode.
        String enable = (String) this.getModel().getValue("enable");
        if (SWCStringUtils.equals("0", enable)) {
            this.setEntryFieldEnableByStatus(false);
            this.getView().setVisible(Boolean.FALSE, "maintenance", "batchgenerate", "addrow", "delrow", "saveperiodentity", "cancel");
            return;
        }
        IPageCache pageCache = this.getPageCache();
        String enterWay = pageCache.get("entryway");
        // A form opened from a list may not have its own mode yet, so it takes the parent's
        // "entryway" and caches it locally for later rebinds.
        if (SWCStringUtils.isEmpty(enterWay)) {
            IPageCache parentPageCache = this.getView().getParentView().getPageCache();
            enterWay = parentPageCache.get("entryway");
            pageCache.put("entryway", enterWay);
        }
        if (SWCStringUtils.isNotEmpty(enterWay)) {
            switch (enterWay) {
                // 新增
                case "addnew":
                    // 编辑分录
                case "operation":
                    // "addnew" falls through to the same handling as "operation": rows editable
                    // apart from referenced ones, row buttons shown, maintenance hidden.
                    this.setEntryFieldEnableByStatus(true);
                    this.setEntryOperateVisible(Boolean.FALSE);
                    break;
                // 不可编辑期间信息
                case "number":
                    this.setEntryFieldEnableByStatus(false);
                    this.setEntryOperateVisible(Boolean.TRUE);
                    break;
                default:
                    break;
            }
        } else {
            // No mode found in either cache is handled like a disabled record: everything locked
            // and hidden.
            this.setEntryFieldEnableByStatus(false);
            this.getView().setVisible(Boolean.FALSE, "maintenance", "batchgenerate", "addrow", "delrow", "saveperiodentity", "cancel");
        }
    }

    /**
     * 根据获取的值，更改分录中字段的编辑状态
     *
     * @param flag true可编辑，false编辑不可编辑
     */
    private void setEntryFieldEnableByStatus(boolean flag) {
        int entryRowCount = this.getEntryRowCount();
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject dynamicObject = this.getEntryDynamicObject(i);
            // Referenced rows stay locked even in edit mode, so their dates and names cannot be
            // changed.
            if (flag && dynamicObject.getBoolean("refstatus")) {
                this.setEntryEntityFieldEnable(Boolean.FALSE, i);
            } else {
                this.setEntryEntityFieldEnable(flag, i);
            }
        }
    }

    private void setEntryEntityFieldEnable(Boolean flag, int index) {
        this.getView().setEnable(flag, index, "periodname", "enddate", "startdate", "periodyear", "ratedate", "paydate", "perioddate");
    }

    /**
     * 根据分录是否有值设置是否启用使用频度
     */
    private void setFrequencyEnable() {
        int entryRowCount = this.getEntryRowCount();
        // With no rows only calfrequency itself is unlocked; the rule fields keep whatever enabled
        // state they already have.
        if (entryRowCount == 0) {
            this.getView().setEnable(Boolean.TRUE, "calfrequency");
        } else {
            // 设置相关频度规则字段不能编辑
            this.getView().setEnable(Boolean.FALSE, "calfrequency", "monthday", "halfmonthfirstday", "halfmonthsecday", "weekday", "country", "areatype");
        }
    }

    /**
     * 基本信息面板、期间面板展开或折叠
     *
     * @param flag 值
     */
    private void setFlexCollapse(boolean flag) {
        Container baseInfoContainer = this.getView().getControl("fs_baseinfo");
        Container periodContainer = this.getView().getControl("flexpanelap2");
        baseInfoContainer.setCollapse(flag);
        periodContainer.setCollapse(flag);
    }

    /**
     * 从期间分录中删除行
     */
    private void batchDeleteEntry() {
        // Reference flags and cached messages are refreshed first, so rows referenced since load
        // are refused and getDeleteRowsIndex has a message for each.
        this.setRefStatus();
        int[] selectRows = this.getEntryIndexArrByEntryName("entryentity");
        List<String> failList = new ArrayList<>(10);
        int[] deleteRows = this.getDeleteRowsIndex(selectRows, failList);
        IEntryOperate model = this.getModel();
        // 批量删除分录行
        model.deleteEntryRows("entryentity", deleteRows);

        // 存在删除失败的行时展示操作结果
        if (!failList.isEmpty()) {
            // A result form appears only when at least one row was refused. For example, 5
            // selected with 2 referenced reports 5 total, 3 deleted and 2 failed.
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    ResManager.loadKDString("删行", "CalPeriodEdit_52", "swc-hsbs-formplugin"),
                    MessageFormat.format(ResManager.loadKDString("共{0}条记录，删除成功{1}条，失败{2}条。"
                            , "CalPeriodEdit_19", "swc-hsbs-formplugin"), selectRows.length, deleteRows.length, selectRows.length - deleteRows.length), failList);
            this.getView().showForm(parameters);
        }

        // Deleting the last row unlocks the frequency and period-number fields, as afterDeleteRow
        // does.
        if (model.getEntryEntity("entryentity").size() == 0) {
            this.setFrequencyEnableByEntryNums(true);
            this.setPeriodNumberEnableByEntryNums();
        }
        this.setOperationVisible();
    }

    /**
     * 将符合删除条件的行返回
     *
     * @param entryGridSelectRows 分录中选则行集合
     * @param failList            错误结果集合
     * @return 删除行的索引
     */
    private int[] getDeleteRowsIndex(int[] entryGridSelectRows, List<String> failList) {
        List<Integer> deleteRowList = new ArrayList<>(10);
        IPageCache pageCache = this.getPageCache();
        for (int index : entryGridSelectRows) {
            DynamicObject dynamicObject = this.getEntryDynamicObject(index);
            if (dynamicObject.getBoolean("refstatus")) {
                // The message is the period number followed by the cached reference text keyed by
                // the row's primary key, which setRefStatus stored just before.
                failList.add(String.format(Locale.ROOT, "%s：" + pageCache.get(dynamicObject.getPkValue().toString()), dynamicObject.getString("periodnumber")));
                continue;
            }
            deleteRowList.add(index);
        }
        return deleteRowList.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * 日期的所属年月or所属年份
     *
     * @param fieldKey 触发字段
     */
    private void checkPeriodDate(String fieldKey) {
        // Uses the client grid's first selected row; with no selection nothing is checked.
        int rowIndex = this.getCurrentRowIndex();
        if (rowIndex < 0) return;
        DynamicObject dynamicObject = this.getEntryDynamicObject(rowIndex);
        // 所属年月或者所属年份的值
        Date fieldValue = dynamicObject.getDate(fieldKey);
        if (fieldValue == null)
            return;
        Date startDate = dynamicObject.getDate("startdate");
        Date endDate = dynamicObject.getDate("enddate");

        String format = "";
        // Checks the chosen year, or year-month, against both start and end date and stops at the
        // first mismatch. It only shows a tip; the value entered is kept.
        if (fieldKey.equals("periodyear")) {
            format = "yyyy";
            if (startDate != null && !SWCDateTimeUtils.format(startDate, format).equals(SWCDateTimeUtils.format(fieldValue, format))) {
                this.getView().showTipNotification(ResManager.loadKDString("所属年份与期间开始日期/期间结束日期所在年份不一致，可能导致数据错误。", "CalPeriodEdit_22", "swc-hsbs-formplugin"));
                return;
            }
            if (endDate != null && !SWCDateTimeUtils.format(endDate, format).equals(SWCDateTimeUtils.format(fieldValue, format))) {
                this.getView().showTipNotification(ResManager.loadKDString("所属年份与期间开始日期/期间结束日期所在年份不一致，可能导致数据错误。", "CalPeriodEdit_22", "swc-hsbs-formplugin"));
                return;
            }
        } else {
            format = "yyyy/MM";
            if (startDate != null && !SWCDateTimeUtils.format(startDate, format).equals(SWCDateTimeUtils.format(fieldValue, format))) {
                this.getView().showTipNotification(ResManager.loadKDString("所属年月与期间开始日期/期间结束日期所在月份不一致，可能导致数据错误。", "CalPeriodEdit_23", "swc-hsbs-formplugin"));
                return;
            }
            if (endDate != null && !SWCDateTimeUtils.format(endDate, format).equals(SWCDateTimeUtils.format(fieldValue, format))) {
                this.getView().showTipNotification(ResManager.loadKDString("所属年月与期间开始日期/期间结束日期所在月份不一致，可能导致数据错误。", "CalPeriodEdit_23", "swc-hsbs-formplugin"));
            }
        }
    }

    /**
     * 期间日期之间重叠校验
     *
     * @param field 触发校验字段
     */
    private Boolean validatorDateOverlap(String field, PropertyChangedArgs args) {
        // The row comes from the change set rather than the grid selection; -1 means the change
        // did not come from a grid row.
        int entryCurrentRowIndex = args.getChangeSet()[0].getRowIndex();
        if (entryCurrentRowIndex == -1) {
            return Boolean.FALSE;
        }
        DynamicObject currentDynamicObject = this.getEntryDynamicObject(entryCurrentRowIndex);
        Date currentDate = currentDynamicObject.getDate(field);
        if (currentDate == null)
            return Boolean.FALSE;
        int total = this.getEntryRowCount();
        for (int index = 0; index < total; index++) {
            if (index == entryCurrentRowIndex)
                continue;
            DynamicObject dynamicObject = this.getEntryDynamicObject(index);
            Date startDate = dynamicObject.getDate("startdate");
            Date endDate = dynamicObject.getDate("enddate");
            if (startDate == null || endDate == null)
                continue;
            // The new date fails when it lies inside another complete row's range, ends included.
            // For example, with another row spanning days 1 to 31 of a month, a start date on day
            // 15 is cleared.
            if (!startDate.after(currentDate) && !endDate.before(currentDate)) {
                currentDynamicObject.set(field, null);
                String multiLanguageField = this.getMultiLanguageField(field);
                this.getView().showMessage(MessageFormat.format(ResManager.loadKDString("填入的期间{0}日期与分录中已存在的第{1}行期间的起止日期{2}至{3}重叠，请重新填入其他值。"
                        , "CalPeriodEdit_24", "swc-hsbs-formplugin"), multiLanguageField, index + 1
                        , SWCDateTimeUtils.format(startDate, SWCDateTimeUtils.getUserDateFormat()), SWCDateTimeUtils.format(endDate, SWCDateTimeUtils.getUserDateFormat())),
                        MessageTypes.Default, new ConfirmCallBackListener("updateEntryEntityView", this));
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 期间日期大小规则校验
     *
     * @param field 触发字段
     */
    private Boolean validatorDateRule(String field, Boolean flag, PropertyChangedArgs args) {
        // Skips all checks when the single-date overlap already failed, and passes that failure on
        // to setGangedFieldValue.
        if (!flag) {
            return Boolean.FALSE;
        }
        int entryCurrentRowIndex = args.getChangeSet()[0].getRowIndex();
        if (entryCurrentRowIndex == -1) {
            return Boolean.FALSE;
        }
        DynamicObject currentDynamicObject = this.getEntryDynamicObject(entryCurrentRowIndex);
        Date currentStartDate = currentDynamicObject.getDate("startdate");
        Date currentEndDate = currentDynamicObject.getDate("enddate");
        // With only one date entered nothing can be compared yet, so it returns TRUE and the
        // end-date defaults can still be filled.
        if (currentStartDate == null || currentEndDate == null)
            return Boolean.TRUE;
        // 期间开始日期与期间结束日期大小关系校验
        if (currentStartDate.after(currentEndDate)) {
            currentDynamicObject.set(field, null);
            String message = this.getErrorMessage(field);
            this.getView().showMessage(message, MessageTypes.Default, new ConfirmCallBackListener("updateEntryEntityView", this));
            return Boolean.FALSE;
        }
        return this.validatorDateRule(currentDynamicObject, entryCurrentRowIndex, currentStartDate, currentEndDate, field);
    }

    /**
     * 期间日期重叠校验
     *
     * @param currentStartDate     期望日期
     * @param currentEndDate       期望日期
     * @param currentDynamicObject
     * @param field                字段
     * @param entryCurrentRowIndex 校验行
     */
    private Boolean validatorDateRule(DynamicObject currentDynamicObject, int entryCurrentRowIndex, Date currentStartDate, Date currentEndDate, String field) {
        // Range check against every other row: the current range may not contain another row's
        // start or end date. This catches a new range that surrounds a shorter existing period,
        // which the single-date check cannot see.
        int total = this.getEntryRowCount();
        for (int index = 0; index < total; index++) {
            // 不校验当前行
            if (index == entryCurrentRowIndex)
                continue;
            DynamicObject dynamicObject = this.getEntryDynamicObject(index);
            Date startDate = dynamicObject.getDate("startdate");
            Date endDate = dynamicObject.getDate("enddate");
            // For example, a current range of day 1 to 28 with another row starting on day 15 is
            // rejected even though neither of its own dates lies inside the other row.
            if (startDate != null && !currentStartDate.after(startDate) && !currentEndDate.before(startDate)) {
                currentDynamicObject.set(field, null);
                this.getErrorMessage(field, index, startDate, endDate);
                return Boolean.FALSE;
            }
            if (endDate != null && !currentStartDate.after(endDate) && !currentEndDate.before(endDate)) {
                currentDynamicObject.set(field, null);
                this.getErrorMessage(field, index, startDate, endDate);
                return Boolean.FALSE;
            }
            if (startDate != null && endDate != null && !currentStartDate.after(startDate) && !currentEndDate.before(endDate)) {
                currentDynamicObject.set(field, null);
                this.getErrorMessage(field, index, startDate, endDate);
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Despite its name it shows the overlap message; missing start or end dates of the other row
     * are shown as empty text.
     */
    private void getErrorMessage(String field, int index, Date startDate, Date endDate) {
        String multiLanguageField = this.getMultiLanguageField(field);
        String message;
        message = ResManager.loadKDString("填入的期间{0}日期与分录中已存在的第{1}行期间的起止日期{2}至{3}重叠，请重新填入其他值。",
                "CalPeriodEdit_24", "swc-hsbs-formplugin");
        this.getView().showMessage(MessageFormat.format(message, multiLanguageField,
                index + 1, startDate == null ? "" : SWCDateTimeUtils.format(startDate, SWCDateTimeUtils.getUserDateFormat()),
                endDate == null ? "" : SWCDateTimeUtils.format(endDate, SWCDateTimeUtils.getUserDateFormat())), MessageTypes.Default, new ConfirmCallBackListener("updateEntryEntityView", this));
    }

    /**
     * 获取日期校验失败时提示信息
     *
     * @param field 日期字段
     * @return
     */
    private String getErrorMessage(String field) {
        // Any other field key gives an empty message.
        switch (field) {
            case "startdate":
                return ResManager.loadKDString("期间开始日期不能大于期间结束日期，请重新填入其他值。", "CalPeriodEdit_20", "swc-hsbs-formplugin");
            case "enddate":
                return ResManager.loadKDString("期间结束日期不能小于期间开始日期，请重新填入其他值。", "CalPeriodEdit_21", "swc-hsbs-formplugin");
            default:
                return "";
        }
    }

    /**
     * 获取当前字段的多语言
     *
     * @param field 字段
     * @return 字段多语言
     */
    private String getMultiLanguageField(String field) {
        switch (field) {
            case "startdate":
                return ResManager.loadKDString("开始", "CalPeriodEdit_3", "swc-hsbs-formplugin");
            case "enddate":
                return ResManager.loadKDString("结束", "CalPeriodEdit_4", "swc-hsbs-formplugin");
            default:
                return "";
        }
    }

    /**
     * 非空校验，频度必录、期间起始日规则必录
     *
     * @param args
     */
    private void validateFrequencyNotNull(BeforeDoOperationEventArgs args) {
        // Both checks share one message. The service is picked by frequency type, and its first
        // check reports a missing frequency while the second reports missing start-rule
        // parameters.
        DynamicObject dataEntity = this.getDynamicObject();
        String frequency = dataEntity.getString("calfrequency.type");
        CalPeriodFrequencyService calPeriodFrequencyService = CalPeriodFrequencyFactory.getCalPeriodFrequencyService(frequency, this, this.getModel());
        if (calPeriodFrequencyService.frequencyNotNull(frequency)) {
            this.getView().showMessage(ResManager.loadKDString("请先维护基本信息中的“频度”和“期间起始规则”两字段的值。", "CalPeriodEdit_25", "swc-hsbs-formplugin"));
            args.setCancel(true);
            return;
        }
        if (calPeriodFrequencyService.parametersMandatory()) {
            this.getView().showMessage(ResManager.loadKDString("请先维护基本信息中的“频度”和“期间起始规则”两字段的值。", "CalPeriodEdit_25", "swc-hsbs-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Period-number fields are editable only while the grid is empty, because existing period
     * codes were built from them.
     */
    private void setPeriodNumberEnableByEntryNums() {
        int entryRowCount = this.getEntryRowCount();
        boolean flag = true;
        if (entryRowCount > 0)
            flag = false;
        this.getView().setEnable(flag, "periodnumberprefix", "periodnumbersubject", "periodnumbersuffix", "serialnumber");
    }

    private void setFrequencyEnableByEntryNums(boolean flag) {
        // Locks or unlocks the same seven fields that setFrequencyEnable locks when rows exist.
        this.getView().setEnable(flag, "calfrequency", "monthday", "halfmonthfirstday", "halfmonthsecday", "weekday", "country", "areatype");
    }

    /**
     * 生成期间编码样例
     */
    private void generateSampleNumber() {
        DynamicObject calPeriodType = this.getDynamicObject();
        // 编码前缀
        String periodNumberPrefix = calPeriodType.getString("periodnumberprefix");
        // A prefix containing a matching character is cleared and the sample is not rebuilt, so
        // the previous sample stays until the next change.
        if (this.isContainsChinese(periodNumberPrefix)) {
            calPeriodType.set("periodnumberprefix", null);
            this.getView().showMessage(ResManager.loadKDString("编码前缀不允许输入中文。", "CalPeriodEdit_27", "swc-hsbs-formplugin"));
            return;
        }
        // 编码后缀
        String periodNumberSuffix = calPeriodType.getString("periodnumbersuffix");
        if (this.isContainsChinese(periodNumberSuffix)) {
            calPeriodType.set("periodnumbersuffix", null);
            this.getView().showMessage(ResManager.loadKDString("编码后缀不允许输入中文。", "CalPeriodEdit_28", "swc-hsbs-formplugin"));
            return;
        }
        // 流水号主题
        String periodNumberSubject = calPeriodType.getString("periodnumbersubject");
        String periodNumberSubjectValue;
        // The sample uses today's date: yyyyMM when the subject is the year-month, yyyyMMdd for
        // any other subject.
        if ("perioddate".equals(periodNumberSubject)) {
            periodNumberSubjectValue = SWCDateTimeUtils.format(new Date(), "yyyyMM");
        } else {
            periodNumberSubjectValue = SWCDateTimeUtils.format(new Date(), "yyyyMMdd");
        }
        // 流水号位数 1：一位 2：两位
        int serialNumber = calPeriodType.getInt("serialnumber");
        String periodNumberSerialNumber = "";
        if (serialNumber == 1) {
            periodNumberSerialNumber = "1";
        } else if (serialNumber == 2) {
            periodNumberSerialNumber = "01";
        }
        // Serial digits 1 and 2 give "1" and "01"; any other value adds nothing. For example,
        // prefix "P", subject year-month, suffix "S" and two digits give "P", then the current
        // yyyyMM, then "S01".
        String periodNumberSample = periodNumberPrefix + periodNumberSubjectValue + periodNumberSuffix + periodNumberSerialNumber;
        this.getModel().setValue("periodnumberexample", periodNumberSample);
    }

    /**
     * 判断字符串是否为包含中文
     *
     * @param str 待校验的字符串
     * @return true为包含，false为不包含
     */
    private boolean isContainsChinese(String str) {
        if (SWCStringUtils.isEmpty(str)) {
            return false;
        }
        return pat.matcher(str).find();
    }

    /**
     * 设置频度可见字段
     *
     * @param frequency 频度类型值
     */
    private void setFrequencyFlexVisible(String frequency) {
        CalPeriodFrequencyService calPeriodFrequencyService = CalPeriodFrequencyFactory.getCalPeriodFrequencyService(frequency, this, this.getModel());
        calPeriodFrequencyService.setVisible(this.getModel());
    }

    /**
     * The required flag and visibility are set together, so making a field optional here also
     * hides it.
     */
    private void setFieldMustInput(boolean tag, String... keys) {
        for (String key : keys) {
            FieldEdit fieldEdit = this.getControl(key);
            fieldEdit.setMustInput(tag);
            fieldEdit.setVisible(key, tag);
        }
    }

    /**
     * 设置分录行内操作按钮可见
     *
     * @param flag 可见性
     */
    private void setEntryOperateVisible(Boolean flag) {
        // The maintenance button and the row-editing buttons are always shown in opposite states.
        IFormView view = this.getView();
        view.setVisible(flag, "maintenance");
        view.setVisible(!flag, "addrow", "delrow", "saveperiodentity", "cancel");
    }

    /**
     * 列表当前行
     *
     * @return 当前选择行
     */
    private int getCurrentRowIndex() {
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        // Reads the selection from the client-side grid state; an empty selection gives -1.
        int[] rowIndexs = proxy.getEntryState("entryentity").getSelectedRows();
        if (rowIndexs.length == 0)
            return -1;
        return rowIndexs[0];
    }

    /**
     * 获取分录Grid中选中的索引
     *
     * @param entryName 分录名称
     * @return 行索引数组
     */
    private int[] getEntryIndexArrByEntryName(String entryName) {
        EntryGrid entryGrid = this.getView().getControl(entryName);
        return entryGrid.getSelectRows();
    }

    private DynamicObject getDynamicObject() {
        return this.getModel().getDataEntity();
    }

    private int getEntryRowCount() {
        return this.getModel().getEntryRowCount("entryentity");
    }

    private DynamicObject getEntryDynamicObject(int index) {
        return this.getModel().getEntryRowEntity("entryentity", index);
    }


    /**
     * 展示批量生成期间表单
     *
     * @param args
     */
    private void showBatchGenerateForm(BeforeDoOperationEventArgs args) {

        // 校验数据的合法性
        List<Map<String, Date>> result = this.validateEntryDateNotNull();
        // A null result means at least one row lacks a date; generation needs every existing
        // period complete to place new ones.
        if (result == null) {
            this.getView().showMessage(ResManager.loadKDString("请先填写完整的期间开始结束日期。"
                    , "CalPeriodEdit_53", "swc-hsbs-formplugin"));
            args.setCancel(true);
            return;
        }

        String frequency = this.getDynamicObject().getString("calfrequency.type");
        CalPeriodFrequencyService calPeriodFrequencyService = CalPeriodFrequencyFactory.getCalPeriodFrequencyService(frequency, this, this.getModel());
        // 频度类型校验
        if (calPeriodFrequencyService.frequencyNotNull(frequency)) {
            this.getView().showMessage(ResManager.loadKDString("请先维护基本信息中的“频度”和“期间起始规则”两字段的值。", "CalPeriodEdit_25", "swc-hsbs-formplugin"));
            args.setCancel(true);
            return;
        }
        Map<String, Object> map = new HashMap<>(16);

        // 判断按钮是否可用
        if (calPeriodFrequencyService.checkButtonEnable(args, map)) {
            map.put("calfrequency.type", frequency);
            map.put("calfrequency", this.getDynamicObject().getLong("calfrequency.id"));
            // Existing period ranges are handed to the batch form.
            map.put("calPeriod", result);
            this.getView().showForm(CalShowFormServiceHelper.getBatchGenerateForm(map, new CloseCallBack(this, "batchgenerate")));
        } else {
            // 半月起始日间隔不合规时弹出确认框
            Object code = map.get("code");
            if (code != null) {
                // Yes re-invokes batchgenerate through confirmCallBack; since beforeDoOperation
                // runs showBatchGenerateForm again, the service's check decides once more.
                this.getView().showConfirm(ResManager.loadKDString("两个起始日的日期间隔不符合频度类型为“半月”的日期规范，确定继续?"
                        , "CalPeriodEdit_46", "swc-hsbs-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("batchgenerate", this));
            } else {
                // 频度类型和期间起始规则没有录入
                this.getView().showMessage(ResManager.loadKDString("请先维护基本信息中的“频度”和“期间起始规则”两字段的值。","CalPeriodEdit_25","swc-hsbs-formplugin"));
            }
            args.setCancel(true);
        }
    }

    /**
     * 获取开始日期结束日期的封装信息
     */
    private List<Map<String, Date>> validateEntryDateNotNull() {
        int rowCount = this.getEntryRowCount();
        List<Map<String, Date>> result = new ArrayList<>(rowCount);
        for (int index = 0; index < rowCount; index++) {
            DynamicObject calPeriod = this.getEntryDynamicObject(index);
            Date startDate = calPeriod.getDate("startdate");
            Date endDate = calPeriod.getDate("enddate");
            // Returns null rather than a partial list as soon as one row has a missing date.
            if (startDate == null || endDate == null) {
                result.clear();
                return null;
            }
            Map<String, Date> map = new HashMap<>(16);
            map.put("startdate", startDate);
            map.put("enddate", endDate);
            result.add(map);
        }
        return result;
    }

    /**
     * The service is chosen again from the current header frequency type; it adds the generated
     * rows to the model and returns their row indexes.
     */
    private int[] batchGenerateCalPeriod(BatchGenerateReturnInfo batchGenerateReturnInfo) {
        String frequency = this.getDynamicObject().getString("calfrequency.type");
        CalPeriodFrequencyService calPeriodFrequencyService = CalPeriodFrequencyFactory.getCalPeriodFrequencyService(frequency, this, this.getModel());
        return calPeriodFrequencyService.batchGenerateCalPeriod(batchGenerateReturnInfo);
    }

    /**
     * Same inclusive overlap test as validateRepeatDate but over live rows and without clearing
     * anything. It records the earlier row of each overlapping pair, keyed by index, so each row
     * appears once.
     */
    private Map<Integer, DynamicObject> validateRepeatDatesd() {

        int entryRowCount = this.getEntryRowCount();
        Map<Integer, DynamicObject> repeatIndexs = new HashMap<>(16);
        if (entryRowCount > 1) {
            for (int index = 0; index < entryRowCount; index++) {
                DynamicObject target = this.getEntryDynamicObject(index);
                Date targetStartDate = target.getDate("startdate");
                Date targetEndDate = target.getDate("enddate");
                for (int j = index + 1; j < entryRowCount; j++) {
                    DynamicObject source = this.getEntryDynamicObject(j);
                    Date sourceStartDate = source.getDate("startdate");
                    Date sourceEndDate = source.getDate("enddate");
                    if (targetStartDate == null || targetEndDate == null || sourceStartDate == null || sourceEndDate == null) continue;
                    if (targetStartDate.getTime() <= sourceEndDate.getTime() && targetEndDate.getTime() >= sourceStartDate.getTime()) {
                        repeatIndexs.put(index, target);
                    }
                }
            }
        }
        return repeatIndexs;
    }

    private void showBatchGenerateResultForm(BatchGenerateReturnInfo batchGenerateReturnInfo, Map<Integer, DynamicObject> repeatIndexs) {

        IFormView view = this.getView();

        Date startDate = batchGenerateReturnInfo.getStartDate();
        int createRowCount = batchGenerateReturnInfo.getCreateRowCount();
        // Success means no overlaps were found after generation; on failure the generated rows
        // were already removed by closedCallBack.
        boolean operationResult = repeatIndexs.size() == 0;
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("hsbs_generateresult");

        formShowParameter.setShowTitle(false);

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "updateEntryEntityView"));

        String title;

        if (operationResult) {
            // On success the return info is kept as JSON in the page cache and the frequency
            // fields are locked, because the grid now holds rows.
            this.getPageCache().put("batchGenerateReturnInfo", SerializationUtils.toJsonString(batchGenerateReturnInfo));
            // 设置频度不可编辑
            this.setFrequencyEnableByEntryNums(false);
            title = ResManager.loadKDString("操作成功", "CalPeriodEdit_41", "swc-hsbs-formplugin");
            formShowParameter.setCustomParam("firstPeriod", batchGenerateReturnInfo.getFirstPeriod());
            formShowParameter.setCustomParam("lastPeriod", batchGenerateReturnInfo.getLastPeriod());
        } else {
            List<String> messages = this.getGenerateFailMessages(repeatIndexs);
            StringBuilder buf = new StringBuilder();
            int len = messages.size();
            for (int index = 0; index < len; index++) {
                // 每条信息单独一行
                buf.append("<div style='font-size:14px;color:#333333'>").append(messages.get(index)).append("</div>");
            }
            formShowParameter.setCustomParam("failMessages", buf.toString().trim());
            title = ResManager.loadKDString("操作失败", "CalPeriodEdit_42", "swc-hsbs-formplugin");
        }
        formShowParameter.setCustomParam("rowcount", createRowCount);
        formShowParameter.setCustomParam("title", title);
        formShowParameter.setCustomParam("startDate", SWCDateTimeUtils.formatUseUserFormat(startDate));
        formShowParameter.setCustomParam("operationResult", operationResult);
        view.showForm(formShowParameter);
    }

    /**
     * 非法数据封装
     *
     * @param repeatIndexs 行数据
     * @return 信息
     */
    private List<String> getGenerateFailMessages(Map<Integer, DynamicObject> repeatIndexs) {
        // Each entry becomes "start-end" in the user's date format; the order follows the HashMap,
        // not the row order.
        List<String> failMessages = new ArrayList<>(repeatIndexs.size());
        String formatString = SWCDateTimeUtils.getUserDateFormat();
        for (Map.Entry<Integer, DynamicObject> repeat : repeatIndexs.entrySet()) {
            StringBuilder failMessage = new StringBuilder();
            DynamicObject calPeriod = repeat.getValue();
            failMessage.append(SWCDateTimeUtils.format(calPeriod.getDate("startdate"), formatString)).append('-').append(SWCDateTimeUtils.format(calPeriod.getDate("enddate"), formatString));
            failMessages.add(failMessage.toString());
        }
        return failMessages;
    }

}

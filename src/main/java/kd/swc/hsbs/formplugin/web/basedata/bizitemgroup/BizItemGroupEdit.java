/*
 * A form plugin for a business item group, edited as two tab pages: a range tab where business
 * items are added to or removed from the entry grid, and a style tab for model type and currency
 * fill settings. Both binding and F7 selection derive each row's display bounds, decimal scale and
 * editable submit fields from the linked business item, and property changes check submitted
 * values or dates against those bounds. Moving between tabs runs the next and previous operations;
 * next saves first unless the status is B or C or the form is in view mode. Audit takes two
 * passes: the first is cancelled for a confirm box, and a page-cache flag lets the re-invoked
 * audit through and sets isaudit.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitemgroup;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.BizItemGroupServiceHelper;
import kd.swc.hsbs.service.BizItemGroupService;

/**
 * @Description: 业务项目分组  表单插件
 */
public class BizItemGroupEdit extends SWCDataBaseEdit  implements TabSelectListener, BeforeF7SelectListener {

    /**
     * Keys of the two tab pages inside "tabap"; tabSelected switches on them, and the next and
     * previous operations activate one or the other.
     */
    private static final String RANGE_SETTING_AP = "rangesettingap";
    private static final String STYLE_SETTING_AP = "stylesettingap";
    /**
     * Control that setWizardApEnable disables when status is "A" and enables for any other status.
     */
    private static final String AP_WIZARD = "wizardap";
    /**
     * Callback id passed to the audit confirm box; confirmCallBack compares against it to send the
     * answer to auditResultCalBack.
     */
    private static final String AUDIT_CAL_BACK = "auditCalBack";
    /**
     * Header field that setVeritcalBtnEnable forces to "1" and locks when a row blocks it, and
     * that stays locked once isaudit is "1".
     */
    private static final String MODEL_TYPE = "modeltype";
    private static final String BUTTON_DELETEBIZITEM = "delete";  // 删除业务项目按钮
    private static final String CALPERIODTYPE_AP = "calperiodtype";
    /**
     * Finds img tags whose src ends in one of the listed image extensions; flag 2 is
     * Pattern.CASE_INSENSITIVE, so ".PNG" matches too. Group 1 is the optional opening quote and
     * group 2 the path with its extension, which getImageSrc reads.
     */
    private static Pattern pattern = Pattern.compile("<img\\b[^>]*\\bsrc\\b\\s*=\\s*('|\")?([^'\"\n\r\f>]+(\\.jpg|\\.bmp|\\.eps|\\.gif|\\.mif|\\.miff|\\.png|\\.tif|\\.tiff|\\.svg|\\.wmf|\\.jpe|\\.jpeg|\\.dib|\\.ico|\\.tga|\\.cut|\\.pic)\\b)[^>]*>", 2);

    /**
     * Wires clicks on the "advcontoolbarap" toolbar to itemClick, tab changes to tabSelected, and
     * the period type F7 to beforeF7Select so its list can be filtered by organization.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addItemClickListeners("advcontoolbarap");
        Tab tabSteps = this.getControl("tabap");
        tabSteps.addTabSelectListener(this);
        BasedataEdit calPeriodTypeEdit = this.getControl(CALPERIODTYPE_AP);
        calPeriodTypeEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Sets enablement from status and isaudit, shows the range-tab buttons, applies the
        // currency field rules, then always opens on the range tab whatever tab was last used.
        super.beforeBindData(eventObject);

        this.setWizardApEnable();
        this.setRangeSettingPageBtnVisible();
        this.setPeriorAndImportStyle();
        this.loadFillCurrency();

        Tab tabSteps = this.getControl("tabap");
        tabSteps.activeTab(RANGE_SETTING_AP);
    }

    /**
     * After audit (isaudit "1") the period type and model type can no longer be edited; before
     * audit their enablement is left as the form defines it.
     */
    private void setPeriorAndImportStyle() {
        String isAudit = (String) this.getModel().getValue("isaudit");
        if(SWCStringUtils.equals(isAudit, "1")){
            this.getView().setEnable(Boolean.FALSE, new String[]{CALPERIODTYPE_AP,MODEL_TYPE});
        }
    }

    private void setWizardApEnable() {
        String status = (String) this.getModel().getValue("status");
        if(SWCStringUtils.equals(status, "A")){
            this.getView().setEnable(Boolean.FALSE, new String[]{AP_WIZARD});
        }else{
            this.getView().setEnable(Boolean.TRUE, new String[]{AP_WIZARD});
        }
    }

    /**
     * Fills the display-only columns of each entry row from its business item, because those
     * values are not stored on the row itself, then sets per-row editability and the decimal scale
     * of the submit columns.
     */
    @Override
    public void afterBindData(EventObject eventObject) {

        // 获取分录实体
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("entryentity");

        for (int index = 0;index<entryDatas.size();index++){
            DynamicObject entryData = entryDatas.get(index);
            Long dataTypeId = entryData.getLong("bizitem.datatype.id");
            String maxValue;
            String minValue;
            int decimalScale = 0;
            // Only data type 1010 gets bounds and a scale. Example: maxvalue 100 with scalelimit
            // "2" is shown as "100.00", and 1.005 becomes "1.01" because rounding mode 4 is
            // HALF_UP. For 1010 rows scalelimit must hold an integer string, since parseInt throws
            // on anything else.
            if(dataTypeId.longValue() == 1010L){
                String scaleLimit = entryData.getString("bizitem.scalelimit");
                decimalScale = Integer.parseInt(scaleLimit);

                // A "1" in ismaxvalnull or isminvalnull means no bound, shown as an empty string;
                // submitMaxAndMinValueCheck later reads the empty string as a missing bound.
                maxValue = SWCStringUtils.equals("1",entryData.getString("bizitem.ismaxvalnull")) ? "" : entryData.getBigDecimal("bizitem.maxvalue").setScale(decimalScale,4).toPlainString();
                minValue = SWCStringUtils.equals("1",entryData.getString("bizitem.isminvalnull")) ? "" : entryData.getBigDecimal("bizitem.minvalue").setScale(decimalScale,4).toPlainString();
            }else{
                maxValue = "";
                minValue = "";
            }

            this.getModel().setValue("maxvalue",maxValue,index);
            this.getModel().setValue("minvalue",minValue,index);
            this.getModel().setValue("decimalscale",decimalScale,index);
            int maxInputTime = entryData.getInt("bizitem.maxinputtime");
            this.getModel().setValue("maxinputtime",maxInputTime,index);
            // 按数据类型设置提报字段是否可编辑
            this.setSubmitFieldEnable(dataTypeId,index);

        }
        //设置分录字段小数点位数
        this.setSubmitDecimalScale("entryentity","submitmaxvalue","decimalscale");
        this.setSubmitDecimalScale("entryentity","submitminvalue","decimalscale");

        // The writes above only rebuild derived values, so the change flag is cleared to keep an
        // unedited record from counting as modified.
        this.getModel().setDataChanged(false);
    }

    /**
     * Only the first entry of the change set is read, so each check runs for a single row at a
     * time.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        String fieldKey = args.getProperty().getName();
        ChangeData[] changeData = args.getChangeSet();
        switch (fieldKey){
            case "submitmaxvalue":
            case "submitminvalue":
                BigDecimal submitVal = (BigDecimal)changeData[0].getNewValue();
                int rowIndex = changeData[0].getRowIndex();
                this.submitMaxAndMinValueCheck(submitVal,fieldKey,rowIndex);
                break;
            case "submitstartdate":
            case "submitenddate":
                Date submitDate = (Date)changeData[0].getNewValue();
                int dateIndex = changeData[0].getRowIndex();
                this.submitStartAndEndDateCheck(submitDate,fieldKey,dateIndex);
                break;
            case "currencyfilltype" :
                this.loadFillCurrency();
                String newVal = (String)changeData[0].getNewValue();
                // Value "1" also clears any chosen currency, while loadFillCurrency has already
                // hidden the field and made it optional.
                if (SWCStringUtils.equals(newVal, "1")) {
                    this.getModel().setValue("sysfillcurrency", null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs two checks in order on a submit date change: start must not be after end, then the date
     * must fall within the business item's earliestdate and lastdate. It stops at the first
     * failure and only shows a notification; the changed value stays in the model.
     */
    private void submitStartAndEndDateCheck(Date submitDate, String fieldKey, int dateIndex) {

        BizItemGroupService service = new BizItemGroupService();

        // The grid index is zero-based, so one is added for the message: index 0 shows as row 1.
        String preErrorMsg = MessageFormat.format(ResManager.loadKDString("“业务项目构成”第{0}行：","BizItemGroupEdit_13",
                "swc-hsbs-formplugin",new Object[0]), dateIndex + 1);
        boolean dateCheck = true;
        // The changed value takes the start or end slot depending on the field, so the service
        // always receives (start, end) in that order.
        if(SWCStringUtils.equals(fieldKey,"submitstartdate")){
            Date endDate = (Date)this.getModel().getValue("submitenddate",dateIndex);
            dateCheck = service.checkSubmitStartAndEndDate(submitDate,endDate);
        }else {
            Date startDate = (Date)this.getModel().getValue("submitstartdate",dateIndex);
            dateCheck = service.checkSubmitStartAndEndDate(startDate,submitDate);
        }

        if(!dateCheck){
            String errorMsg = ResManager.loadKDString("提报最晚日期应晚于提报最早日期。","BizItemGroupEdit_17",
                    "swc-hsbs-formplugin",new Object[0]);
            this.getView().showErrorNotification(preErrorMsg + errorMsg);
            return;
        }

        // The two message keys share the same text; the second is chosen only for a non-null end
        // date.
        String errorMsgStr = ResManager.loadKDString("请确保提报日期在项目日期范围内：{0}~{1}。","BizItemGroupEdit_18",
                "swc-hsbs-formplugin",new Object[0]);
        if(SWCStringUtils.equals(fieldKey,"submitenddate") && submitDate != null){
            errorMsgStr = ResManager.loadKDString("请确保提报日期在项目日期范围内：{0}~{1}。","BizItemGroupEdit_19",
                    "swc-hsbs-formplugin",new Object[0]);
        }

        // 获取分录实体
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("entryentity");
        // Without rows, or without a business item on the row, there is no range to check, so only
        // the ordering check above applies.
        if(entryDatas == null || entryDatas.size() == 0){
            return;
        }
        DynamicObject entryObj = entryDatas.get(dateIndex);
        if(entryObj == null){
            return;
        }
        DynamicObject bizItemObj = entryObj.getDynamicObject("bizitem");
        if(SWCObjectUtils.isEmpty(bizItemObj)){
            return;
        }
        //  提报日期在项目的日期范围内
        Date earliestDate = bizItemObj.getDate("earliestdate");
        Date lastDate = bizItemObj.getDate("lastdate");
        dateCheck = service.checkSubmitDateRange(earliestDate,lastDate,submitDate);

        if(!dateCheck){
            // A missing bound is shown as a blank character in its placeholder, so an open-ended
            // range reads like "2024-01-01~ ".
            String errorMsg = MessageFormat.format(errorMsgStr, earliestDate == null
                            ? ' '
                            : HRInteDateTimeUtil.formatDate("hsbs_bizitem","earliestdate",earliestDate),
                    lastDate == null
                            ? ' '
                            : HRInteDateTimeUtil.formatDate("hsbs_bizitem","lastdate",lastDate));
            this.getView().showErrorNotification(preErrorMsg + errorMsg);
        }
    }

    /**
     * Mirrors the date check for submitted numbers: the submitted min must not exceed the
     * submitted max, then the value must lie within the row's maxvalue and minvalue as set by
     * afterBindData or addBizItemDatas. Only a notification is shown on failure.
     */
    private void submitMaxAndMinValueCheck(BigDecimal submitVal, String fieldKey, int rowIndex) {

        BizItemGroupService service = new BizItemGroupService();

        String preErrorMsg = MessageFormat.format(ResManager.loadKDString("“业务项目构成”第{0}行：","BizItemGroupEdit_13",
                "swc-hsbs-formplugin",new Object[0]), rowIndex + 1);
        boolean maxAndMinCheck = true;
        // The service always receives (min, max); the changed value fills whichever slot its field
        // names.
        if(SWCStringUtils.equals(fieldKey,"submitminvalue")){
            BigDecimal maxVal = (BigDecimal)this.getModel().getValue("submitmaxvalue",rowIndex);
            maxAndMinCheck = service.checkSubmitMaxAndMinVal(submitVal,maxVal);
        }else {
            BigDecimal minVal = (BigDecimal)this.getModel().getValue("submitminvalue",rowIndex);
            maxAndMinCheck = service.checkSubmitMaxAndMinVal(minVal,submitVal);
        }

        if(!maxAndMinCheck){
            String errorMsg = ResManager.loadKDString("提报最大输入值应≥提报最小输入值。","BizItemGroupEdit_14",
                    "swc-hsbs-formplugin",new Object[0]);
            this.getView().showErrorNotification(preErrorMsg + errorMsg);
            return;
        }
        // The min-value message is the default; the max-value message is used only when
        // submitmaxvalue changed to a non-null value.
        String errorMsgStr = ResManager.loadKDString("请输入符合项目最大、最小值范围的最小值：{0}~{1}。","BizItemGroupEdit_16",
                "swc-hsbs-formplugin",new Object[0]);
        if(SWCStringUtils.equals(fieldKey,"submitmaxvalue") && submitVal != null){
            errorMsgStr = ResManager.loadKDString("请确保提报的最大输入值在项目的最大和最小值范围内：{0}~{1}。","BizItemGroupEdit_15",
                    "swc-hsbs-formplugin",new Object[0]);
        }
        //  值范围在项目的值范围内
        BigDecimal maxValueDecimal = null;
        BigDecimal minValueDecimal = null;
        // The row bounds are strings with an empty value meaning no bound, so they become
        // BigDecimal only when non-empty and otherwise go to the service as null.
        String maxValStr = (String) this.getModel().getValue("maxvalue",rowIndex);
        if(SWCStringUtils.isNotEmpty(maxValStr)){
            maxValueDecimal = new BigDecimal(maxValStr);
        }
        String minValStr = (String) this.getModel().getValue("minvalue",rowIndex);
        if(SWCStringUtils.isNotEmpty(minValStr)){
            minValueDecimal = new BigDecimal(minValStr);
        }
        maxAndMinCheck = service.checkSubmitValueRange(minValueDecimal,maxValueDecimal,submitVal);

        if(!maxAndMinCheck){
            DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("entryentity");
            DynamicObject entryObj = entryDatas.get(rowIndex);
            DynamicObject bizItemObj = entryObj.getDynamicObject("bizitem");
            // The bounds are rescaled to the item's scalelimit with HALF_UP for display; for
            // example bounds 0 and 50 with scale 2 print as "0.00~50.00".
            String scaleLimit = bizItemObj.getString("scalelimit");
            int scale = Integer.parseInt(scaleLimit);
            String errorMsg = MessageFormat.format(errorMsgStr,
                    minValueDecimal == null ? ' ' : minValueDecimal.setScale(scale,4).toPlainString(),
                    maxValueDecimal == null ? ' ' :maxValueDecimal.setScale(scale,4).toPlainString());
            this.getView().showErrorNotification(preErrorMsg + errorMsg);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

        // Selecting the style tab refreshes modeltype on the client before the tab's setup runs;
        // other tab keys are ignored.
        String tabKey = tabSelectEvent.getTabKey();
        switch (tabKey){
            case RANGE_SETTING_AP:
                this.rangeSettingApClickEvent();
                break;
            case STYLE_SETTING_AP:
                this.getView().updateView(MODEL_TYPE);
                this.styleSettingApClickEvent();
                break;
            default:
                break;
        }
    }

    private void rangeSettingApClickEvent() {
        this.setRangeSettingPageBtnVisible();
    }

    /**
     * Range tab shows only the next-step button; setStyleSettingPageBtnVisible is its exact
     * opposite for the style tab.
     */
    private void setRangeSettingPageBtnVisible() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"beforestep","bar_save","bar_submit"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"nextstep"});
    }

    /**
     * The change flag is read first because setVeritcalBtnEnable may write modeltype; the closing
     * reset keeps that automatic write from counting as an unsaved edit.
     */
    private void styleSettingApClickEvent() {
        boolean dataChanged = this.getModel().getDataChanged();
        this.setStyleSettingPageBtnVisible();
        this.loadTempleteTable();
        this.setVeritcalBtnEnable();
        this.loadFillCurrency();
        // Loading the tab may set modeltype to "1". Restoring the earlier change flag keeps that
        // from counting as an unsaved edit.
        this.getModel().setDataChanged(dataChanged);
    }

    /**
     * Fill type "2" shows sysfillcurrency and makes it required; every other value hides it and
     * drops the requirement, so a hidden field never blocks saving.
     */
    private void loadFillCurrency() {
        String currencyFillType = (String)this.getModel().getValue("currencyfilltype");
        if(SWCStringUtils.equals(currencyFillType,"2")){
            this.getView().setVisible(Boolean.TRUE, new String[]{"sysfillcurrency"});
            FieldEdit sysFillCurrencyEdit = this.getView().getControl("sysfillcurrency");
            sysFillCurrencyEdit.setMustInput(true);
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"sysfillcurrency"});
            FieldEdit sysFillCurrencyEdit = this.getView().getControl("sysfillcurrency");
            sysFillCurrencyEdit.setMustInput(false);
        }
    }

    /**
     * Decides whether modeltype may be chosen: it is blocked when the entry is empty, when any row
     * has no business item, or when any item has cycle "1"; the loop stops at the first such row.
     */
    private void setVeritcalBtnEnable() {

        boolean canClick = true;
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
        if(entryColl == null || entryColl.size() == 0){
            canClick = false;
        }else{
            for (Object entry : entryColl){
                DynamicObject entryObj = (DynamicObject)entry;
                DynamicObject bizItemObj = entryObj.getDynamicObject("bizitem");
                if (SWCObjectUtils.isEmpty(bizItemObj)){
                    canClick = false;
                    break;
                }

                String cycle = bizItemObj.getString("cycle");
                if(SWCStringUtils.equals(cycle,"1")){
                    canClick = false;
                    break;
                }
            }
        }

        // Audited records only get the field locked; the value is not touched, so a stored
        // modeltype survives even when rows would block it.
        String isAudit = (String) this.getModel().getValue("isaudit");
        if(SWCStringUtils.equals(isAudit, "1")){
            this.getView().setEnable(Boolean.FALSE, new String[]{MODEL_TYPE});
            return;
        }

        // When blocked, the value is forced to "1" before locking, so the saved record never keeps
        // another model type with an entry that cannot use it.
        if(!canClick){
            this.getModel().setValue(MODEL_TYPE,"1");
            this.getView().setEnable(Boolean.FALSE, new String[]{MODEL_TYPE});
            return;
        }else{
            this.getView().setEnable(Boolean.TRUE, new String[]{MODEL_TYPE});
            return;
        }
    }

    /**
     * Loads the prompt content for the "verticaltable" and "herizontable" hint controls from the
     * hrcs service, turning relative image paths into full URLs so the images load in the page. A
     * null or empty result leaves that hint unchanged.
     */
    private void loadTempleteTable() {
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hsbs_bizitemgroup");
        // An empty hsbs_bizitemgroup object is sent as the third service argument; no data from
        // the current record is passed.
        DynamicObject tipsObject = orm.generateEmptyDynamicObject();

        List<String> veriticalResult = (List) SWCMServiceUtils.invokeHRMPService("hrcs",
                "IHRCSService", "queryPromptContent", new Object[]{"hsbs_bizitemgroup", "verticalflex", tipsObject});
        if(veriticalResult != null && veriticalResult.size()>0){
            Hint hintap = this.getControl("verticaltable");
            String promptContent = veriticalResult.get(0);
            List<String> imgUrls = this.getImageSrc(promptContent);
            // The HashSet removes duplicate paths so each distinct path is replaced once; replace
            // already covers every occurrence. Example: "img/a.png" becomes the domain context
            // URL, then "/", then "img/a.png".
            for (String imgUrl : new HashSet<>(imgUrls)) {
                String imageFullUrl = UrlService.getDomainContextUrl() + "/" + imgUrl;
                promptContent = promptContent.replace(imgUrl, imageFullUrl);
            }
            hintap.setConent(promptContent);
        }

        List<String> herizonResult = (List) SWCMServiceUtils.invokeHRMPService("hrcs",
                "IHRCSService", "queryPromptContent", new Object[]{"hsbs_bizitemgroup", "herizonflex", tipsObject});
        if(herizonResult != null && herizonResult.size()>0){
            Hint hintap = this.getControl("herizontable");
            String promptContent = herizonResult.get(0);
            List<String> imgUrls = this.getImageSrc(promptContent);
            for (String imgUrl : new HashSet<>(imgUrls)) {
                // 拼接完整路径
                String imageFullUrl = UrlService.getDomainContextUrl() + "/" + imgUrl;
                promptContent = promptContent.replace(imgUrl, imageFullUrl);
            }
            hintap.setConent(promptContent);
        }
    }

    /**
     * Collects the src of every matching img tag in document order, duplicates included.
     */
    private List<String> getImageSrc(String htmlCode) {
        List<String> imageSrcList = new ArrayList<>();
        Matcher matcher = pattern.matcher(htmlCode);
        String quote = null;
        String src = null;
        while (matcher.find()) {
            quote = matcher.group(1);
            // A quoted src is taken whole; an unquoted one ends at the first whitespace, so
            // src=img/a.png alt=x yields "img/a.png".
            src = quote == null || quote.trim().length() == 0 ? matcher.group(2).split("\\s+")[0] : matcher.group(2);
            imageSrcList.add(src);
        }
        return imageSrcList;
    }

    private void setStyleSettingPageBtnVisible() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"beforestep","bar_save","bar_submit"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"nextstep"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // Handles three operations: save gets a "save" option flag passed to the operation,
        // next-page either switches tab or saves, and audit goes through the confirm flow.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if(SWCStringUtils.equals("save",operateKey)){
            source.getOption().setVariableValue("save", Boolean.TRUE.toString());
        }else if(SWCStringUtils.equals("donothing_nextpage",operateKey)){
            // 下一步判定是保存还是操作
            String status = (String)this.getModel().getValue("status");
            OperationStatus opeStatus = this.getView().getFormShowParameter().getStatus();

            // In edit or add mode, status B or C moves to the style tab without saving; any other
            // status runs save, and afterDoOperation changes tab only if that save succeeds. In
            // view mode nothing can be saved, so the tab changes at once.
            if(OperationStatus.VIEW.getValue() != opeStatus.getValue()){
                // 已提交或已审核状态直接进入下一步，不保存
                if(SWCStringUtils.equals(status,"B") || SWCStringUtils.equals(status,"C")){
                    Tab styleTabSteps = this.getControl("tabap");
                    styleTabSteps.activeTab(STYLE_SETTING_AP);
                }else {
                    // 其他状态先保存
                    this.getView().invokeOperation("save");
                }
            }else{
                // 查看状态直接下一步到第二个tab页面  Tab
                Tab styleTabSteps = this.getControl("tabap");
                styleTabSteps.activeTab(STYLE_SETTING_AP);
            }
        }else if(SWCStringUtils.equals("audit",operateKey)){
            // 点击 审核按钮
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            // The flag is keyed by page id and set only by auditResultCalBack. When true, isaudit
            // is set before the operation runs and the flag is reset so the next audit asks again;
            // when absent or false, the operation is cancelled and a confirm box is shown instead.
            Boolean doAudit = pageCache.get(this.getView().getPageId() + "_doAudit", Boolean.class);
            if(doAudit != null && doAudit) {
                // 已确认，不再提示
                this.getModel().setValue("isaudit","1");
                pageCache.put(this.getView().getPageId() + "_doAudit", Boolean.FALSE);
            }else {
                // 取消操作
                args.setCancel(true);
                // 显示确认信息框
                this.getView().showConfirm(ResManager.loadKDString("审核成功后将不可修改【期间类型】和【导入及查看样式设置】，是否继续？",
                        "BizItemGroupEdit_20", "swc-hsbs-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(AUDIT_CAL_BACK));
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Previous step returns to the range tab and reloads the stored style settings; a
        // successful save opens the style tab; unaudit refreshes the whole view so locked fields
        // are redrawn.
        String key = args.getOperateKey();

        switch (key){
            case "donothing_beforepage":
                // 上一步
                Tab tabSteps = this.getControl("tabap");
                tabSteps.activeTab(RANGE_SETTING_AP);
                this.recoverStyleSetting();
                break;
            case "save":
                // 保存
                if(args.getOperationResult().isSuccess()){
                    Tab styleTabSteps = this.getControl("tabap");
                    styleTabSteps.activeTab(STYLE_SETTING_AP);
                }
                break;
            case "unaudit":
                this.getView().updateView();
                break;
            default:
                break;
        }
    }

    /**
     * Only the audit confirm box is handled here; any other callback id is ignored.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // 获取回调标识
        String callBackId = event.getCallBackId();

        // 获取点击按钮返回值
        MessageBoxResult result = event.getResult();

        // AUDIT_CAL_BACK is the id passed to the confirm box in beforeDoOperation.
        if(SWCStringUtils.equals(callBackId,AUDIT_CAL_BACK)){
            this.auditResultCalBack(result);
        }
    }

    /**
     * Discards unsaved style-tab edits by reading modeltype, sysfillcurrency and currencyfilltype
     * back from the stored record. A group with no id yet, or no stored record, keeps its current
     * values.
     */
    private void recoverStyleSetting() {
        Long bizItemGroupId = (Long) this.getModel().getValue("id");
        if(bizItemGroupId == null || bizItemGroupId == 0){
            return;
        }
        BizItemGroupServiceHelper helper = new BizItemGroupServiceHelper();
        DynamicObject bizItemGroupObj = helper.getStyleSettingById(bizItemGroupId);
        if(SWCObjectUtils.isEmpty(bizItemGroupObj)){
            return;
        }
        this.getModel().setValue(MODEL_TYPE,bizItemGroupObj.get("modeltype"));
        this.getModel().setValue("sysfillcurrency",bizItemGroupObj.get("sysfillcurrency"));
        this.getModel().setValue("currencyfilltype",bizItemGroupObj.get("currencyfilltype"));
    }

    /**
     * Any other answer drops the audit, leaving nothing changed; Yes sets the page-cache flag
     * first so the re-invoked audit passes beforeDoOperation.
     */
    private void auditResultCalBack(MessageBoxResult result) {
        if (MessageBoxResult.Yes.equals(result)){
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put(this.getView().getPageId() + "_doAudit", Boolean.TRUE);
            this.getView().invokeOperation("audit");
        }
    }

    /**
     * Toolbar "addbizitem" opens the selection list and "delete" runs delBizItem; other items are
     * ignored.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // 获取点击按钮的标识
        String fieldKey = evt.getItemKey();

        switch (fieldKey){
            case "addbizitem":
                this.openBizItemF7();
                break;
            case BUTTON_DELETEBIZITEM:
                this.delBizItem();
                break;
            default:
                break;
        }
    }

    /**
     * Removes selected entry rows but keeps business items already referenced by business data in
     * the hpdi service. A group that has no id yet cannot be referenced, so its selected rows are
     * deleted directly without any remote call.
     */
    private void delBizItem() {
        Long bizItemGroupId = (Long)this.getModel().getValue("id");
        if (bizItemGroupId == null || bizItemGroupId == 0){
            this.getView().invokeOperation("deleteentry");
            return;
        }

        DynamicObjectCollection bizItemColl = this.getModel().getEntryEntity("entryentity");
        if(bizItemColl == null || bizItemColl.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","BizItemGroupEdit_10",
                    "swc-hsbs-formplugin",new Object[0]));
            return;
        }
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows == null || selectRows.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","BizItemGroupEdit_10",
                    "swc-hsbs-formplugin",new Object[0]));
            return;
        }
        // cacheBizItemMap keeps selection order for the failure list; cacheIndexMap maps each item
        // id back to its grid row. Rows without a business item are skipped in both.
        Map<Long, Map<String, Object>> cacheBizItemMap = new LinkedHashMap<>(selectRows.length);
        Map<Long,Integer> cacheIndexMap = new HashMap<>(selectRows.length);
        JSONArray bizItemIds = new JSONArray();

        for (int index : selectRows) {
            Object entryObj = bizItemColl.get(index);
            if(entryObj == null){
                continue;
            }

            DynamicObject bizItemObj = ((DynamicObject)entryObj).getDynamicObject("bizitem");

            if(SWCObjectUtils.isEmpty(bizItemObj)){
                continue;
            }
            Long bizItemId = bizItemObj.getLong("id");

            cacheIndexMap.put(bizItemId, index);
            bizItemIds.add(bizItemId);

            Map<String, Object> bizItemInfo = new HashMap<>(2);
            bizItemInfo.put("name", bizItemObj.getString("name"));
            bizItemInfo.put("number", bizItemObj.getString("number"));
            cacheBizItemMap.put(bizItemId, bizItemInfo);
        }

        // 业务错误信息提示
        Map<String, Object> params = new HashMap<>(2);
        params.put("bizItemGroupId", bizItemGroupId);
        params.put("bizItemIds", bizItemIds);

        // Asks the hpdi service which of the selected items are used by this group; a null or
        // empty result, or no "bizItemIdsUsed" entry, means none are used and the whole selection
        // is deleted.
        Map<String, Object> useResult = (Map)SWCMServiceUtils.invokeSWCService(
                "hpdi",
                "IHPDIBizDataService",
                "getUsedBizItemsFromBizItemGroup",
                new Object[]{params});

        if (useResult == null || useResult.size() == 0) {
            this.getView().invokeOperation("deleteentry");
            return;
        }

        Set<Long> bizItemIdsUsedSet = (Set)useResult.get("bizItemIdsUsed");

        if (bizItemIdsUsedSet == null || bizItemIdsUsedSet.size() == 0) {
            this.getView().invokeOperation("deleteentry");
            return;
        }
        // Unused items are deleted by reselecting only their rows and then running deleteentry,
        // since that operation acts on the grid selection. Example: rows 0, 2 and 4 selected with
        // row 2 used leaves rows 0 and 4 selected for deletion.
        List<Integer> delEntryList = new ArrayList<>(10);
        for (Map.Entry<Long, Integer> entry : cacheIndexMap.entrySet()) {
            Long bizItemId = entry.getKey();
            if (!bizItemIdsUsedSet.contains(bizItemId)) {
                delEntryList.add(entry.getValue());
            }
        }
        if(delEntryList!=null && delEntryList.size()>0){
            int[] delIndex = new int[delEntryList.size()];
            for(int i = 0; i<delEntryList.size(); i++){
                delIndex[i] = delEntryList.get(i);
            }
            entryGrid.selectRows(delIndex,-1);
            this.getView().invokeOperation("deleteentry");
        }
        // The grid is refreshed even when every selected item was used and nothing was deleted.
        this.getView().updateView("entryentity");
        List<Map<String, Object>> delList = new ArrayList<>(bizItemIdsUsedSet.size());
        for (Map.Entry<Long, Map<String,Object>> entry : cacheBizItemMap.entrySet()) {
            Long bizItemId = entry.getKey();
            if (bizItemIdsUsedSet.contains(bizItemId)) {
                delList.add(entry.getValue());
            }
        }
        if(delList!=null && delList.size()>0){
            // totalCount is the number of selected rows, so 5 selected with 2 used reports 5
            // total, 3 succeeded and 2 failed.
            this.showDelFailF7(delList, selectRows.length);
        }
    }

    /**
     * Opens the standard operation result form as a modal, passing a summary title and one "number
     * name" line per item that could not be deleted.
     */
    private void showDelFailF7(List<Map<String, Object>> delList, int totalCount) {
        // 显示不能删除的业务项
        int failCount = delList.size();

        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setCustomParam("hasMore", false);
        parameters.setShowTitle(false);

        String title = MessageFormat.format(
                ResManager.loadKDString("共{0}条数据，删除成功{1}条，失败{2}条。"
                        ,"BizItemGroupEdit_11","swc-hsbs-formplugin"
                        ,new Object[0]),
                totalCount, totalCount - failCount, failCount);
        parameters.setCustomParam("title", title);

        // 组装提示文本
        StringBuilder errorMsg = new StringBuilder();
        // Each line ends with CRLF, so the result form lists one item per line.
        String errorTpl = ResManager.loadKDString("{0} {1}已经被业务数据引用，不能删除。\r\n"
                ,"BizItemGroupEdit_12", "swc-hsbs-formplugin", new Object[0]);
        for (Map<String, Object> delMap : delList) {
            String number = (String) delMap.get("number");
            String name = (String) delMap.get("name");

            errorMsg.append(MessageFormat.format(errorTpl, number, name));
        }
        parameters.setCustomParam("errorMsg", errorMsg.toString());

        getView().showForm(parameters);
    }

    /**
     * Opens a modal multi-select list of business items filtered by the group's creating
     * organization. Without a creating organization nothing opens; the chosen rows return through
     * closedCallBack with action id "hsbs_bizitem".
     */
    private void openBizItemF7() {
        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObject orgObj = data.getDynamicObject("createorg");
        if (SWCObjectUtils.isEmpty(orgObj)) {
            return;
        }

        // 建立查询条件
        QFilter qFilter = this.getFilterByOrg("hsbs_bizitem", orgObj.getLong("id"));
        // Items with isextprop "1" are never offered, and items already on the entry are excluded
        // so none can be added twice.
        qFilter.and("isextprop", "!=", "1");
        // 过滤已选择的数据
        DynamicObjectCollection entry = data.getDynamicObjectCollection("entryentity");
        Set<Long> idList = new HashSet<>(16);
        if (entry.size() > 0) {
            idList.addAll(entry.stream().map(obj -> obj.getLong("bizitem.id")).collect(Collectors.toSet()));
        }
        if (idList.size() > 0) {
            qFilter.and("id", "not in", idList);
        }

        ListShowParameter showParameter = new ListShowParameter();

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setBillFormId("hsbs_bizitem");
        showParameter.setFormId("hsbs_bizitemtreelistf7");

        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(false);
        // 设置有查看权限
        showParameter.setHasRight(true);
        // The action id must match the one closedCallBack checks, or the selection would be
        // dropped.
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsbs_bizitem"));
        showParameter.getListFilterParameter().setFilter(qFilter);
        showParameter.setCustomParam("filterLeftTree", "1");

        getView().showForm(showParameter);
    }

    /**
     * The parent handles the callback first; only the business item list's return data is turned
     * into new rows here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);

        String callBackValue = closedCallBackEvent.getActionId();
        if(SWCStringUtils.equals(callBackValue,"hsbs_bizitem")){
            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            this.addBizItemDatas(rows);
        }
    }

    /**
     * Appends one entry row per chosen business item, computing the same display bounds and scale
     * as afterBindData, then sets editability for every row, old and new, and reapplies the column
     * scale on the client.
     */
    private void addBizItemDatas(ListSelectedRowCollection selectedRows) {
        // 如果用户未选择，则直接返回
        if (selectedRows == null || selectedRows.size() == 0) {
            return;
        }

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        TableValueSetter vs = new TableValueSetter();
        // 设置分录字段
        vs.addField("bizitem");
        vs.addField("maxvalue");
        vs.addField("minvalue");
        vs.addField("maxinputtime");
        vs.addField("decimalscale");

        // 批量填充数据
        List<Long> fids = selectedRows.stream().map(row -> (Long)row.getPrimaryKeyValue()).collect(Collectors.toList());

        SWCDataServiceHelper bizItemHelper = new SWCDataServiceHelper("hsbs_bizitem");
        // Only the fields needed for the derived columns are loaded; the item itself is set by id
        // in the first column.
        String fields = "id,minvalue,isminvalnull,maxvalue,ismaxvalnull,datatype.id, scalelimit, maxinputtime";
        DynamicObject[] bizItemData = bizItemHelper.query(fields,new QFilter[]{new QFilter("id", "in", fids)});

        // Query results are keyed by id so rows follow the list selection order, not the query
        // order; ids missing from the result are skipped.
        Map<Long,DynamicObject> bizItemDataMap = new HashMap<>(bizItemData.length);
        for (DynamicObject bizItemObj : bizItemData){
            bizItemDataMap.put(bizItemObj.getLong("id"), bizItemObj);
        }

        for(Long bizItemId : fids){
            DynamicObject item = bizItemDataMap.get(bizItemId);

            if(SWCObjectUtils.isEmpty(item)){
                continue;
            }

            Long dataTypeId = item.getLong("datatype.id");
            String maxValue;
            String minValue;
            int decimalscale = 0;
            if(dataTypeId.longValue() == 1010L){
                String scaleLimit = item.getString("scalelimit");
                decimalscale = Integer.parseInt(scaleLimit);

                maxValue = SWCStringUtils.equals("1",item.getString("ismaxvalnull")) ? "" : item.getBigDecimal("maxvalue").setScale(decimalscale,4).toPlainString();
                minValue = SWCStringUtils.equals("1",item.getString("isminvalnull")) ? "" : item.getBigDecimal("minvalue").setScale(decimalscale,4).toPlainString();
            }else{
                maxValue = "";
                minValue = "";
            }

            long maxInputTime = item.getLong("maxinputtime");
            // Values must follow the addField order above: bizitem, maxvalue, minvalue,
            // maxinputtime, decimalscale.
            vs.addRow(item.getLong("id"), maxValue, minValue,maxInputTime,decimalscale);
        }

        // The rows are created between beginInit and endInit, so the batch insert runs in the
        // model's init mode, and the grid is then redrawn to show them.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
        // 获取分录实体
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
        if(entryColl != null && entryColl.size() > 0){
            for (int index = 0; index < entryColl.size(); index++){
                Object entry = entryColl.get(index);
                if(entry == null){
                    continue;
                }
                DynamicObject entryObj = (DynamicObject)entry;
                DynamicObject bizItemObj = entryObj.getDynamicObject("bizitem");
                if(SWCObjectUtils.isEmpty(bizItemObj)){
                    continue;
                }
                Long dataTypeId = bizItemObj.getLong("datatype.id");
                this.setSubmitFieldEnable(dataTypeId,index);
            }
        }

        //设置分录字段小数点位数
        this.setSubmitDecimalScale("entryentity","submitmaxvalue","decimalscale");
        this.setSubmitDecimalScale("entryentity","submitminvalue","decimalscale");
    }

    /**
     * Calls the client grid's setColEditorProp method with the value column, the property "sf" and
     * the scale column, so each row of the value column follows its own decimalscale value.
     */
    private void setSubmitDecimalScale(String entryKey, String decimalFldKey, String scaleFldKey) {

        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);

        clientViewProxy.invokeControlMethod(entryKey, "setColEditorProp",
                new Object[]{decimalFldKey, "sf", scaleFldKey});
    }

    /**
     * Data type 1010 enables only the submitted value fields and 1050 only the submitted date
     * fields; any other type disables all four, so each row has at most one pair editable.
     */
    private void setSubmitFieldEnable(Long dataTypeId, int index) {
        // 按数据类型设置提报值、提报日期字段是否可用
        if(dataTypeId.longValue() == 1010L){
            this.getView().setEnable(Boolean.TRUE,index,new String[]{"submitmaxvalue","submitminvalue"});
            this.getView().setEnable(Boolean.FALSE, index,new String[]{"submitstartdate","submitenddate"});
        }else if(dataTypeId.longValue() == 1050L){
            this.getView().setEnable(Boolean.FALSE, index,new String[]{"submitmaxvalue","submitminvalue"});
            this.getView().setEnable(Boolean.TRUE,index,new String[]{"submitstartdate","submitenddate"});
        }else{
            this.getView().setEnable(Boolean.FALSE, index,new String[]{"submitmaxvalue","submitminvalue","submitstartdate","submitenddate"});
        }

    }

    /**
     * Limits the period type F7 to entries allowed for the creating organization; with no
     * organization, or for any other field, the list is left unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 获取基础资料名称
        String name = beforeF7SelectEvent.getProperty().getName();
        switch (name){
            case "calperiodtype":
                DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("createorg");
                if (SWCObjectUtils.isEmpty(orgObj)) {
                    return;
                }
                Long orgId = orgObj.getLong("id");
                // 查询具有核算权限的核算期间类型
                QFilter filter = getFilterByOrg("hsbs_calperiodtype",orgId);
                beforeF7SelectEvent.addCustomQFilter(filter);
                break;
            default:
                break;
        }
    }

    /**
     * 构造基础资料过滤条件
     */
    private QFilter getFilterByOrg(String entityID,Long orgId) {
        // Both the business item and the period type lists use it: only records with enable "1"
        // and status "C" that also pass the permission filter for that entity and organization.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and(SWCPermissionServiceHelper.getBaseDataFilter(entityID,orgId));
        return filter;
    }
}

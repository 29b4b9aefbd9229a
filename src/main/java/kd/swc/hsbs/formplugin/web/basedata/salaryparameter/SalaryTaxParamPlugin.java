/*
 * Backs a form that shows, per salary-parameter tree node, the list of countries/regions with tax
 * calculation and lets the user edit, save, cancel or sync that list. On binding, the node id from
 * the show parameter is used to read the saved parameter JSON, rebuild the country entry grid and
 * store the id in the page cache. beforeDoOperation later hands that cached id to the save
 * operation. Clearing a row's opentaxcal switch is checked against payroll tasks and calculation
 * rules of the country and reverted if either blocks it. The tax-sync operation appends countries
 * from TaxCountryInfoPullService that the grid lacks, and changeViewStatus keeps the toolbar
 * buttons in step with view/edit status.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.service.TaxCountryInfoPullService;

/**
 * 薪酬个税管理-引用个税计算接口属性参数类
 *
 */
public class SalaryTaxParamPlugin extends SWCDataBaseEdit {
    /**
     * Used only to record date-parse failures while loading saved rows in loadCountryEntry.
     */
    private static final Log     logger              = LogFactory.getLog(SalaryTaxParamPlugin.class);

    private static final String  OPKEY_SAVE          = "save";
    private static final String  OPKEY_EDIT          = "edit";
    private static final String  OPKEY_CANCEL        = "cancel";
    private static final String  BAR_SAVE            = "barsave";
    private static final String  BAR_EDIT            = "baredit";
    private static final String  BAR_TAX_SYNC        = "bartaxsync";
    private static final String  TAX_SYNC_OP         = "taxsync";
    private static final String  BAR_CANCEL          = "barcancel";
    /**
     * Callback id that routes the answer of the unsaved-changes prompt from checkDataChange to
     * confirmCallBack.
     */
    private static final String  CONFIRM_TAX_SAVE    = "confirm_tax_save";
    /**
     * Key under which this form's page id is put into the parent view's page cache.
     */
    private static final String  PARAM_PAGEID        = "PARAM_PAGEID";
    /**
     * Entry entity rebuilt by both loadCountryEntry and taxInfoSync.
     */
    private static final String  COUNTRY_ENTRYENTITY = "countryentryentity";


    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Tree node id; loadCountryEntry parses it with Long.parseLong, so a null or non-numeric
        // value throws there.
        String nodeId = (String) showParameter.getCustomParam("id");
        //加载国家地区
        this.loadCountryEntry(nodeId);
        // 树节点id作为缓存保存
        this.getPageCache().put("id", nodeId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 保存数据时，需要增加树参数，用来标识树节点
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case OPKEY_SAVE:
                // 保存操作需要绑定当前树节点
                formOperate.getOption().setVariableValue("id",
                        this.getPageCache().get("id"));
                break;
            // Edit switches to edit status before the operation runs, whereas save changes status
            // only after success in afterDoOperation.
            case OPKEY_EDIT:
                // 编辑时切换为编辑状态
                this.changeViewStatus(OperationStatus.EDIT);
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String optKey = args.getProperty().getName();
        // Only the opentaxcal switch is handled; changes to any other property pass through with
        // no action.
        if (SWCStringUtils.equals(optKey, "opentaxcal")) {
            //修改开启个税计算时进行校验
            this.openTaxCalChangeEvent(args);
        }
    }

    private void openTaxCalChangeEvent(PropertyChangedArgs args) {
        ChangeData[] changeDatas = args.getChangeSet();
        // Only the first ChangeData is examined; its row index is reused when the value is
        // reverted.
        ChangeData data = changeDatas[0];
        int rowIndex = data.getRowIndex();
        Boolean oldVal = (Boolean) data.getOldValue();
        Boolean newVal = (Boolean) data.getNewValue();
        // A null old or new value skips the check entirely.
        if (oldVal == null || newVal == null) {
            return;
        }
        // 当且仅当从“是”到“否”时做校验
        if (!oldVal || newVal) {
            // Example: old true, new false gives !true || false = false, so the check continues;
            // false to true, true to true and false to false all return here.
            return;
        }
        // Read without a row index, unlike the revert below, which writes to rowIndex.
        Object countryIdObj = this.getModel().getValue("countryid");
        // Stays 0 when the value is neither Integer nor Long (for example null), and both queries
        // then run with country id 0.
        long countryId = 0;
        if (countryIdObj instanceof Integer) {
            countryId = Long.parseLong(String.valueOf(countryIdObj));
        } else if (countryIdObj instanceof Long) {
            countryId = (long) countryIdObj;
        }
        // Both checks are run before deciding; each queries the database and returns true only
        // when it finds no blocking rows.
        boolean calPayRollTaskAllow = judgeCalPayRollTaskAllow(countryId);
        boolean calRuleAllow = judgeCalRuleAllow(countryId);
        // 存在未结束的核算任务或开启个税计算的计算规则时，恢复为开启
        if (!calPayRollTaskAllow || !calRuleAllow) {
            String msg = ResManager.loadKDString("当前国家地区下的所有核算任务的任务状态为“已审批通过”、“已废弃”且该国家地区下的计算规则所有当前生效以及未来生效的版本的个税计算开关状态为“否”才可以变更。", "SalaryTaxParamPlugin_1", "swc-hsbs-formplugin");
            this.getView().showTipNotification(msg);
            // Writing TRUE fires propertyChanged again with old false and new true, which returns
            // early at the guard above, so the revert does not recurse.
            this.getModel().setValue("opentaxcal", Boolean.TRUE, rowIndex);
            // Clears the dirty flag so the reverted edit does not trigger the unsaved-changes
            // prompt when cancelling.
            this.getModel().setDataChanged(false);
            return;
        }
    }

    /**
     * 判断计算规则是否允许变更个税计算开关
     *
     * @param countryId 国家地区ID
     * @return true 允许变更
     */
    private boolean judgeCalRuleAllow(long countryId) {
        // Only ids are fetched; the check needs nothing but whether any row matches.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        String field = "id";
        // 查询该国家地区下已启用、当前版本且开启个税计算的计算规则
        QFilter filter = new QFilter("country.id", "=", countryId);
        filter.and("enable", "=", "1");
        filter.and("iscurrentversion", "=", Boolean.TRUE);
        filter.and("datastatus", "in", new String[]{"0", "1"});
        filter.and("opentaxcal", "=", "1");
        DynamicObject[] calRuleArray = helper.query(field, new QFilter[]{filter});
        if (calRuleArray == null || calRuleArray.length == 0) {
            // A null or empty result both mean no enabled current rule of this country has tax
            // calculation on, so the change is allowed.
            return true;
        }
        return false;
    }

    /**
     * 判断核算任务是否允许变更个税计算开关
     *
     * @param countryId 国家地区ID
     * @return true 允许变更
     */
    private boolean judgeCalPayRollTaskAllow(long countryId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String field = "id";
        // Every task of the country whose taskstatus is neither of the two excluded codes counts
        // as blocking.
        QFilter filter = new QFilter("country.id", "=", countryId);
        filter.and("taskstatus", "!=", "4");
        filter.and("taskstatus", "!=", "6");
        DynamicObject[] taskStatusArray = helper.query(field, new QFilter[]{filter});
        if (taskStatusArray == null || taskStatusArray.length == 0) {
            // Allowed only when no such task exists; null and empty results are treated alike.
            return true;
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 判断操作结果
        if (!args.getOperationResult().isSuccess()) {
            // A failed operation leaves status, dirty flag and grid unchanged.
            return;
        }
        switch (operateKey) {
            case OPKEY_SAVE:
                // 保存完转查看态
                this.changeViewStatus(OperationStatus.VIEW);
                // Cleared after save so a later cancel sees no pending changes.
                this.getModel().setDataChanged(false);
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "SalarySlipParameterEdit_2", "swc-hsbs-formplugin"));
                //保存后重新设置个税计算缓存
                TaxCalServiceHelper.setTaxCalCacheMap();
                break;
            case OPKEY_CANCEL:
                // 进行数据校验，若数据无变更，则直接退出；有变更时，弹框确认是否保存退出。
                if (!this.checkDataChange()) {
                    this.getView().updateView();
                }
                break;
            case TAX_SYNC_OP:
                // Runs only after the taxsync operation itself has succeeded; the merged rows are
                // not saved until the user saves.
                this.taxInfoSync();
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (CONFIRM_TAX_SAVE.equals(event.getCallBackId())) {
            // Yes carries the label for exiting without saving, so the form returns to view status
            // and updateView redraws it.
            if (event.getResult().equals(MessageBoxResult.Yes)) {
                this.changeViewStatus(OperationStatus.VIEW);
                this.getView().updateView();
            }
        }
    }

    /**
     * 同步已开启个税管理的国家地区
     */
    private void taxInfoSync() {
        //1、获取已开启个税管理的国家地区
        TaxCountryInfoPullService service = new TaxCountryInfoPullService();
        List<DynamicObject> taxCountryList = service.getTaxCountryInfo();
        // An empty source is reported as success without touching the grid.
        if (taxCountryList == null || taxCountryList.size() == 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "SalaryTaxParamPlugin_0", "swc-hsbs-formplugin"));
            return;
        }
        //获取“已开启个税的国家地区”分录数据
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity(COUNTRY_ENTRYENTITY);
        //获取要新增的的数据
        List<DynamicObject> increamentCountry = this.getIncreamentCountryData(taxCountryList, entryDatas);
        // When every source country is already in the grid, nothing is rebuilt but success is
        // still shown.
        if (increamentCountry == null || increamentCountry.size() == 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "SalaryTaxParamPlugin_0", "swc-hsbs-formplugin"));
            return;
        }
        //新增差异数据到“已开启个税的国家地区”分录
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
        // beginInit and endInit bracket the delete-and-recreate of the grid below.
        model.beginInit();
        // 构造批量插入行所用的值对象
        TableValueSetter setter = new TableValueSetter();
        setter.addField("countryname");
        setter.addField("opentaxcal");
        setter.addField("operator");
        setter.addField("operatetime");
        setter.addField("countryid");
        // Field order must match the element order of every Object[] passed to addRow; this sync
        // writes six fields, including countrynumber, which loadCountryEntry does not set.
        setter.addField("countrynumber");
        //已开启个税的国家地区”分录原数据
        if (entryDatas != null && entryDatas.size() > 0) {
            // Existing rows are copied into the setter first because deleteEntryData below clears
            // the grid; without this the sync would drop them, and their opentaxcal values are
            // kept as they are.
            for (DynamicObject entryObj : entryDatas) {
                setter.addRow(new Object[]{entryObj.get("countryname"), entryObj.get("opentaxcal"), entryObj.get("operator"),
                        entryObj.get("operatetime"), entryObj.get("countryid"), entryObj.get("countrynumber")});
            }
        }
        //获取分录的其他数据值
        long operatorId = RequestContext.get().getCurrUserId();
        // One timestamp and the current user are shared by all rows added in this sync.
        Date operateTime = new Date();
        // Newly synced countries are always added with tax calculation switched on.
        boolean enableTaxCal = true;
        //同步新增的数据
        for (DynamicObject increamentObj : increamentCountry) {
            // Name, id and number come from the source row's country object; a source row without
            // one would throw here.
            DynamicObject countryObj = increamentObj.getDynamicObject("country");
            String countryName = countryObj.getString("name");
            long countryId = countryObj.getLong("id");
            String countryNumber = countryObj.getString("number");
            setter.addRow(new Object[]{countryName, enableTaxCal, operatorId, operateTime, countryId, countryNumber});
        }
        // 删除原分录数据，再批量新增
        model.deleteEntryData(COUNTRY_ENTRYENTITY);
        // Rows are created in setter order, existing first then new; example: grid A, B and source
        // B, C give A, B, C.
        model.batchCreateNewEntryRow(COUNTRY_ENTRYENTITY, setter);
        model.endInit();
        // Only the entry control is redrawn.
        this.getView().updateView(COUNTRY_ENTRYENTITY);
        this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "SalaryTaxParamPlugin_0", "swc-hsbs-formplugin"));
    }


    /**
     * 获取“已开启个税管理的国家地区”分录要同步新增内容
     *
     * @param taxCountryList 已开启个税管理的国家地区
     * @param entryDatas     已开启个税的国家地区”分录原数据
     * @return 要新增的数据
     */
    private List<DynamicObject> getIncreamentCountryData(List<DynamicObject> taxCountryList, DynamicObjectCollection entryDatas) {
        if (entryDatas == null || entryDatas.size() == 0) {
            // With an empty grid the source list itself is returned, so every source country is
            // added.
            return taxCountryList;
        }
        // 比较差异，获取要新增的数据
        List<DynamicObject> retList = new ArrayList<>(10);
        // 获取已开启个税的国家地区”分录原数据的“已开启个税的国家地区ID”
        Map<Long, DynamicObject> entryMap = new HashMap<>(entryDatas.size());
        // Indexes grid rows by countryid; a duplicate id overwrites the earlier row, which is
        // harmless because only membership is tested.
        for (DynamicObject entryObj : entryDatas) {
            long countryId = entryObj.getLong("countryid");
            entryMap.put(countryId, entryObj);
        }
        for (DynamicObject taxCountryObj : taxCountryList) {
            DynamicObject countryObj = taxCountryObj.getDynamicObject("country");
            long taxCountryId = countryObj.getLong("id");
            // Example: grid ids {1, 2} and source ids 2, 3, 3 yield both rows for 3, since
            // duplicates within the source are not collapsed.
            if (!entryMap.containsKey(taxCountryId)) {
                retList.add(taxCountryObj);
            }
        }
        return retList;
    }

    /**
     * 加载“已开启个税管理的国家地区”json数据
     *
     * @param cfgId 树节点id
     */
    private void loadCountryEntry(String cfgId) {
        this.getView().getParentView().getPageCache().put(PARAM_PAGEID, this.getView().getPageId());
        // The node id must be numeric; the returned JSON string holds the saved countryInfo array.
        String paramStr = SWCSalaryParameterServiceHelper.getSalaryParamData(Long.parseLong(cfgId));
        if (SWCStringUtils.isEmpty(paramStr)) {
            // Each of the three empty cases (no string, empty object, no countryInfo) ends in view
            // status without changing the grid.
            this.changeViewStatus(OperationStatus.VIEW);
            return;
        }
        JSONObject paramObj = JSONObject.parseObject(paramStr);
        if (paramObj == null || paramObj.size() == 0) {
            this.changeViewStatus(OperationStatus.VIEW);
            return;
        }
        JSONArray countryArray = paramObj.getJSONArray("countryInfo");
        if (countryArray == null || countryArray.size() == 0) {
            this.changeViewStatus(OperationStatus.VIEW);
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
        model.beginInit();
        // 构造批量插入行所用的值对象
        TableValueSetter setter = new TableValueSetter();
        setter.addField("countryname");
        setter.addField("opentaxcal");
        setter.addField("operator");
        setter.addField("operatetime");
        setter.addField("countryid");
        // Only five fields are set here, so rows loaded from saved JSON get no countrynumber;
        // taxInfoSync copies it over as it stands.
        for (int i = 0; i < countryArray.size(); i++) {
            JSONObject countryObj = countryArray.getJSONObject(i);
            String countryName = countryObj.getString("countryName");
            // fastjson returns false for a missing enableTaxCal and 0 for missing operatorId or
            // countryId.
            boolean enableTaxCal = countryObj.getBooleanValue("enableTaxCal");
            long operatorId = countryObj.getLongValue("operatorId");
            String operateTimeStr = countryObj.getString("operateTime");
            Date operateTime = null;
            try {
                operateTime = SWCDateTimeUtils.parseDate(operateTimeStr, "yyyy-MM-dd HH:mm:ss");
            } catch (ParseException e) {
                // An unparseable time is only logged; the row is still added with a null operate
                // time.
                logger.error(e.getMessage());
            }
            long countryId = countryObj.getLongValue("countryId");
            setter.addRow(new Object[]{countryName, enableTaxCal, operatorId, operateTime, countryId});
        }
        // 删除原分录数据，再批量新增
        model.deleteEntryData(COUNTRY_ENTRYENTITY);
        model.batchCreateNewEntryRow(COUNTRY_ENTRYENTITY, setter);
        model.endInit();
        // Status is set before the redraw so the toolbar buttons match the loaded data.
        this.changeViewStatus(OperationStatus.VIEW);
        this.getView().updateView("contentpanelap");
        // Cleared last, after the rows are rebuilt, so a freshly loaded form is not reported as
        // edited.
        model.setDataChanged(false);
    }


    /**
     * 校验数据是否有变更
     *
     * @return true 数据有变更
     */
    private boolean checkDataChange() {
        boolean isChange = this.getView().getModel().getDataChanged();
        // 对数据进行校验，根据变更判断是否弹框
        if (isChange) {
            // Button labels: Cancel returns to editing, Yes exits without saving; only Yes is
            // acted on in confirmCallBack.
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("返回编辑", "SalaryParameterTreePlugin_0", "swc-hsbs-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("直接退出", "SalaryParameterTreePlugin_1", "swc-hsbs-formplugin"));
            String msg = ResManager.loadKDString(
                    "检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。",
                    "SalaryParameterTreePlugin_2", "swc-hsbs-formplugin");
            // 消息内容需要换行时，加入换号符
            msg = msg.replaceAll("\\\\r\\\\n", "\r\n");
            // The callback id lets confirmCallBack recognise this dialog's answer.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                    CONFIRM_TAX_SAVE, this);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, this.getView().getModel().getChangeDesc(), options,
                    ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
        // The answer arrives later through confirmCallBack, so this re-read returns true whenever
        // the prompt was shown.
        return this.getView().getModel().getDataChanged();
    }

    /**
     * 修改界面状态，编辑转查看/查看转编辑
     *
     * @param status 界面状态
     */
    private void changeViewStatus(OperationStatus status) {
        this.getView().setStatus(status);
        // View status shows only the edit button; edit status shows save, cancel and tax sync
        // instead.
        boolean isVisible = OperationStatus.VIEW.equals(status);
        this.getView().setVisible(!isVisible, new String[]{BAR_SAVE, BAR_CANCEL, BAR_TAX_SYNC});
        this.getView().setVisible(isVisible, new String[]{BAR_EDIT});
    }
}

/*
 * Drives an edit form for an attendance interface parameter: it loads stored settings by the "id"
 * custom parameter, shows them read-only, and lets the user switch to edit, change the enable
 * flag, scheme and mapping-rule rows, then save or cancel. The enable flag and scheme decide which
 * panels are visible and whether the "entryentity" rows are kept. Each row pairs an admin org with
 * a mapping scheme. Rows can be added in bulk through a modal admin-org lookup, whose return comes
 * back via closedCallBack. Lookups for both fields are narrowed in beforeF7Select, and admin orgs
 * already present in the rows are excluded. The model's changed flag links afterDoOperation,
 * checkDataChange and confirmCallBack to decide when a cancel needs confirming.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.constants.WtcInteCfgConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 考勤接口配置编辑
 */
public class WtcInteCfgParamPlugin extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Toolbar item keys toggled by changeViewStatus: edit shows only in view status, save and
     * cancel only in edit status.
     */
    private static final String BAR_SAVE = "barsave";
    private static final String BAR_EDIT = "baredit";
    private static final String BAR_CANCEL = "barcancel";
    private static final String OPKEY_CANCEL = "cancel";
    /**
     * Callback id that ties the confirm raised in checkDataChange to confirmCallBack; confirms
     * with any other id are ignored there.
     */
    private static final String CONFIRM_WTCINTEPARAM_SAVE = "confirm_wtcinteparam_save";
    /**
     * Used both as the operation key that opens the admin-org lookup and as the close-callback
     * action id, so closedCallBack can recognise that lookup's return.
     */
    private static final String KEY_ADD_ADMIN_ORG = "donothing_addadminorg";
    /**
     * Panel keys shown or hidden by handleFlexByScheme according to the enable flag and scheme.
     */
    private static final String KEY_SCHEME_PANEL = "schemepanelap";
    private static final String KEY_MAP_RULE_PANEL = "maprulepanelap";

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin on both base data fields, so beforeF7Select can narrow their
        // lookups; without it the F7 lists would be unfiltered.
        super.registerListener(e);

        BasedataEdit schemeEdit = this.getControl("attintegmapscm");
        schemeEdit.addBeforeF7SelectListener(this);

        BasedataEdit adminOrgEdit = this.getControl("adminorghr");
        adminOrgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        // 获取参数
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Long.parseLong below throws NumberFormatException when this custom parameter is absent
        // or not numeric.
        String nodeId = (String)showParameter.getCustomParam("id");
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(Long.parseLong(nodeId));
        // With no stored parameters the page is laid out as disabled with scheme one, which hides
        // both panels and clears the rows.
        if (null != paramMap) {
            this.initParam(paramMap);
            // Reads back the values initParam just wrote; the scheme value is cast to String and
            // parsed, so a non-numeric value would throw here.
            this.handleFlexByScheme((Boolean)this.getModel().getValue("isenablewtcinte"),
                Integer.valueOf((String)this.getModel().getValue("scheme")), true);
        } else {
            this.handleFlexByScheme(false, WtcInteCfgConstants.FIELD_SCHEME_ONE, true);
        }

        // The page always opens read-only, and the changed flag is reset afterwards so the values
        // written during loading are not treated as user edits that a cancel would warn about.
        this.changeViewStatus(OperationStatus.VIEW);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        switch (name) {
            // Scheme lookup lists only records that are enabled, in status "C" and flagged as the
            // current version.
            case "attintegmapscm":
                // 仅显示启用，审核状态， 最新版本的记录
                QFilter qFilter = new QFilter("enable", "=", "1");
                qFilter.and(new QFilter("status", "=", "C"));
                qFilter.and(new QFilter("iscurrentversion", "=", "1"));
                setF7Filter(beforeF7SelectEvent, qFilter);
                break;
            case "adminorghr":
                // Same filter as the bulk-add lookup, so an admin org already present in a row
                // cannot be picked twice.
                QFilter adminorgFilter = getAdminorgFilter();
                setF7Filter(beforeF7SelectEvent, adminorgFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // Passes the form's "id" custom parameter into the save operation as the variable
            // "id".
            case "save":
                operate.getOption().setVariableValue("id",
                    (String)this.getView().getFormShowParameter().getCustomParam("id"));
                break;
            case KEY_ADD_ADMIN_ORG: {
                // Opens a modal multi-select admin-org list; the close callback carries operateKey
                // so closedCallBack receives the selected rows.
                ListShowParameter showParameter = this.openF7("haos_adminorghr", "haos_orgtreelistf7");
                showParameter.setCloseCallBack(new CloseCallBack(this, operateKey));

                // 将主列表已经选择了的行政组织过滤掉，避免重复，只需要过滤最新行政版本即可
                QFilter filter = getAdminorgFilter();

                // The filter is added to the list's existing filters rather than replacing them.
                showParameter.getListFilterParameter().getQFilters().add(filter);

                showParameter.setMultiSelect(true);

                this.getView().showForm(showParameter);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Row deletion returns before the result check, so it never changes the view status or
        // layout.
        if ("deleteentry".equals(operateKey)) {
            return;
        }
        if (args.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case "save":
                    // 保存后更新模型状态
                    this.getModel().setDataChanged(false);
                    // After a successful save the flag is cleared and the layout re-applied with
                    // isInit true before returning to view status.
                    this.handleFlexByScheme((Boolean)this.getModel().getValue("isenablewtcinte"),
                        Integer.valueOf((String)this.getModel().getValue("scheme")), true);
                    this.changeViewStatus(OperationStatus.VIEW);
                    break;
                case OPKEY_CANCEL:
                    // With no unsaved changes the view is refreshed at once; otherwise
                    // checkDataChange shows a confirm, and the refresh is deferred to
                    // confirmCallBack.
                    if (!this.checkDataChange()) {
                        this.getView().updateView();
                    }
                    break;
                case "edit":
                    this.changeViewStatus(OperationStatus.EDIT);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        switch (name) {
            // Changing the flag marks the data changed and always applies scheme one. Turning it
            // off therefore resets scheme to one, hides both panels and clears the rows.
            case "isenablewtcinte":
                this.getModel().setDataChanged(true);
                this.handleFlexByScheme((Boolean)args.getChangeSet()[0].getNewValue(), WtcInteCfgConstants.FIELD_SCHEME_ONE, false);
                break;
            case "scheme":
                // A scheme change keeps the current enable flag; the new value arrives as a String
                // and is parsed.
                this.handleFlexByScheme((Boolean)this.getModel().getValue("isenablewtcinte"),
                    Integer.valueOf((String)args.getChangeSet()[0].getNewValue()), false);
                break;
            default:
                break;
        }
    }

    /**
     * 提示框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (!CONFIRM_WTCINTEPARAM_SAVE.equals(event.getCallBackId())) {
            return;
        }
        // 显示当前数据
        if (event.getResult().equals(MessageBoxResult.Yes)) {
            this.changeViewStatus(OperationStatus.VIEW);
            this.getView().updateView();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        switch (closedCallBackEvent.getActionId()) {
            // 添加行政组织回调
            case KEY_ADD_ADMIN_ORG:
                // Null return data, for example after closing without choosing, and any type other
                // than ListSelectedRowCollection are ignored.
                if (null != closedCallBackEvent.getReturnData()) {
                    Object returnData = closedCallBackEvent.getReturnData();
                    if (returnData instanceof ListSelectedRowCollection) {
                        ListSelectedRowCollection rows = (ListSelectedRowCollection)returnData;
                        // Each selected row's primary key becomes one new entry row.
                        List<Object> adminOrgIdList = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                        newEntriesOperate(adminOrgIdList);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 批量添加行政组织
     */
    private void newEntriesOperate(List<Object> adminOrgIdList) {

        // An empty selection adds nothing and skips the redraw.
        if (CollectionUtils.isEmpty(adminOrgIdList)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();

        // Builds a one-column table, one row per id. Three selected orgs give three new rows with
        // only adminorghr set.
        TableValueSetter values = new TableValueSetter();
        values.addField("adminorghr");
        for (Object adminOrgId : adminOrgIdList) {
            values.addRow(new Object[] {adminOrgId});
        }
        // Rows are created between beginInit and endInit, and the entry is then redrawn explicitly
        // with updateView.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", values);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 判断数据是否有变化，是则弹框提示
     */
    private boolean checkDataChange() {
        // Returns the changed flag. When it is true, it also shows an OK/Cancel confirm whose
        // Cancel button reads "返回编辑" and whose Yes button reads "直接退出", with the model's change
        // description as detail.
        boolean isChange = this.getView().getModel().getDataChanged();
        if (isChange) {
            // 自定义按钮名称
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("返回编辑", "WtcInteCfgParamPlugin_2", "swc-hsbs-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("直接退出", "WtcInteCfgParamPlugin_3", "swc-hsbs-formplugin", new Object[0]));
            String msg =
                ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "WtcInteCfgParamPlugin_4", "swc-hsbs-formplugin", new Object[0]);
            // The regex matches a literal backslash-r-backslash-n in the loaded text and turns it
            // into a real line break.
            msg = msg.replaceAll("\\\\r\\\\n", "\r\n");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_WTCINTEPARAM_SAVE, this);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, this.getView().getModel().getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
        // True means a confirm is now pending, so afterDoOperation skips its own refresh.
        return this.getView().getModel().getDataChanged();
    }

    /**
     * 修改视图状态
     */
    private void changeViewStatus(OperationStatus status) {
        this.getView().setStatus(status);
        // In view status, save, cancel and deleteentry are hidden and edit is shown; in edit
        // status the reverse holds.
        Boolean isVisible = OperationStatus.VIEW.equals(status);
        this.getView().setVisible(!isVisible, BAR_SAVE, BAR_CANCEL, "deleteentry");
        this.getView().setVisible(isVisible, BAR_EDIT);
    }

    /**
     * 设置F7过滤
     */
    private void setF7Filter(BeforeF7SelectEvent event, QFilter qFilter) {
        ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
        // setFilter replaces any filter already on the lookup's list with the given one.
        param.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 构建F7列表显示参数
     */
    private ListShowParameter openF7(String billFormId, String f7FormId) {
        // Builds a 960x580 modal list in lookup mode with multi-select and no title; the caller
        // opens it and sets any callback.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置单据标识
        showParameter.setBillFormId(billFormId);
        // 设置列表标识
        showParameter.setFormId(f7FormId);

        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);

        // 设置返回模式
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(false);
        showParameter.setHasRight(true);
        return showParameter;
    }

    /**
     * Disabled: both panels are hidden, scheme is forced to one and the rows are cleared. Scheme
     * one: both panels are shown and the rows are kept. Scheme three: the scheme panel is shown,
     * the map-rule panel hidden and the rows cleared. Any other scheme: the map-rule panel is
     * hidden and the rows cleared. "radiofield2" is hidden only when isInit is true, and never in
     * the scheme-three branch. A null flag throws on unboxing.
     */
    private void handleFlexByScheme(Boolean isenablewtcinte, Integer scheme, boolean isInit) {
        // 未启用接口：不显示方案和映射规则，清空分录
        if (!isenablewtcinte) {
            if (isInit) {
                this.getView().setVisible(Boolean.FALSE, "radiofield2");
            }
            this.getView().setVisible(Boolean.FALSE, KEY_SCHEME_PANEL, KEY_MAP_RULE_PANEL);
            this.getModel().setValue("scheme", WtcInteCfgConstants.FIELD_SCHEME_ONE);
            this.getModel().deleteEntryData("entryentity");
        } else {
            // 第一套方案：显示方案和映射规则
            if (WtcInteCfgConstants.FIELD_SCHEME_ONE.equals(scheme)) {
                this.getView().setVisible(Boolean.TRUE, KEY_SCHEME_PANEL, KEY_MAP_RULE_PANEL);
                if (isInit) {
                    this.getView().setVisible(Boolean.FALSE, "radiofield2");
                }
            } else if (WtcInteCfgConstants.FIELD_SCHEME_THREE.equals(scheme)) { // 第三套方案
                this.getView().setVisible(Boolean.TRUE, KEY_SCHEME_PANEL);
                this.getView().setVisible(Boolean.FALSE, KEY_MAP_RULE_PANEL);
                this.getModel().deleteEntryData("entryentity"); // 清空映射规则分录
            } else { // 其他方案：隐藏映射规则，清空分录
                this.getView().setVisible(Boolean.FALSE, KEY_MAP_RULE_PANEL);
                this.getModel().deleteEntryData("entryentity");
                if (isInit) {
                    this.getView().setVisible(Boolean.FALSE, "radiofield2");
                }
            }
        }
    }

    /**
     * 回显参数，先删除所有分录再重新加载
     */
    private void initParam(Map<String, Object> paramMap) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // 启用接口
        Boolean enableWtcInte = (Boolean)paramMap.get("enableWtcInte");
        model.setValue("isenablewtcinte", enableWtcInte);
        // 初始化方案属性
        Integer scheme = (Integer)paramMap.getOrDefault("scheme", WtcInteCfgConstants.FIELD_SCHEME_THREE);
        model.setValue("scheme", scheme);
        // 初始化分录
        List<Map<String, Object>> mapRuleList = (List<Map<String, Object>>)paramMap.get("mapRuleList");
        // 先清空分录
        this.getModel().deleteEntryData("entryentity");
        if (CollectionUtils.isNotEmpty(mapRuleList)) {
            TableValueSetter values = new TableValueSetter();
            values.addField("adminorghr");
            values.addField("containssub");
            values.addField("attintegmapscm");

            for (Map<String, Object> mapRule : mapRuleList) {
                // Missing values default to 0L for both base data fields and "1" for containssub.
                // A rule holding only adminorghr 100 becomes the row (100, "1", 0).
                values.addRow(new Object[] {mapRule.getOrDefault("adminorghr", 0L),
                    mapRule.getOrDefault("containssub", "1"),
                    mapRule.getOrDefault("attintegmapscm", 0L)});
            }

            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", values);
            model.endInit();
        }

        // The redraw runs even with no saved rules, so the cleared entry is shown empty.
        this.getView().updateView("entryentity");
    }

    private QFilter getAdminorgFilter() {
        // 审核状态且为当前版本的行政组织过滤器
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(BaseDataHisHelper.getHisCurrFilter());

        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        // 避免重复选取已经选择过的行政组织
        Set<Long> ignoreIds = Sets.newHashSet();
        for (DynamicObject entry : entrys) {
            Long adminOrgId = entry.getLong("adminorghr.id");
            ignoreIds.add(adminOrgId);
        }
        // For rows holding orgs 10 and 20, this adds "id not in {10, 20}". With no rows, no
        // exclusion is added.
        if (!CollectionUtils.isEmpty(ignoreIds)) {
            filter.and(new QFilter("id", "not in", ignoreIds));
        }
        return filter;
    }

}

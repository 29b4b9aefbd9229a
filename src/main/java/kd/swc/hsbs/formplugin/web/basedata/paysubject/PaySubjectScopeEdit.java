/*
 * Edits the applicable scope of a pay subject in a form opened by a parent page, which passes a
 * map under "paySubjectScopeMap" and receives an edited map back. beforeBindData loads the four
 * advanced-config multi-value fields from that map and decides whether the advanced section shows.
 * afterBindData restricts, relabels and reorders the filter grid columns and restores the saved
 * filter condition. Toggling checkcfg runs the open or close operation, and closing is allowed
 * only when the four collections are empty. Saving checks bracket balance and that some scope
 * exists, returns the map to the parent, and sets the page cache key "isClose" so beforeClosed
 * skips the discard prompt.
 */
package kd.swc.hsbs.formplugin.web.basedata.paysubject;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 适用范围编辑
 */
public class PaySubjectScopeEdit extends SWCDataBaseEdit {

    /**
     * Property key of the boolean that shows or hides the advanced configuration; propertyChanged
     * watches it and operateCfg writes it.
     */
    private final static String CONFIG = "checkcfg";
    /**
     * Operation keys invoked by setEntryFieldEnable and handled in beforeDoOperation; they carry
     * no logic of their own.
     */
    private final static String OPENCONFIG = "donothing_opencfg";
    private final static String CLOSECONFIG = "donothing_closecfg";
    private static final String SAVE = "donothing_save";
    /**
     * Callback id that links the confirm box shown in beforeClosed to the branch in
     * confirmCallBack.
     */
    private static final String CONFIRM_SAVE = "confirm_save";

    /**
     * Filter field keys offered in the grid. Their order here sets the column order in
     * afterBindData through indexOf, and each key needs a caption in getMap or its column is
     * skipped.
     */
    private static List<String> fileds = Arrays.asList(
            "payrollgroup.name",// 薪资核算组
            "adminorg.name",// 挂靠行政组织
            "hsas_empposorgrelhr.company.name",// 所属公司
            "hsas_empposorgrelhr.adminorg.name",// 行政组织
            "hsas_empentrel.laborreltype.name",// 用工关系类型
            "hsas_empentrel.laborrelstatus.name"// 用工关系状态
    );

    /**
     * Comparison operator ids kept for every filter column, so only "in" and "not in" stay
     * selectable.
     */
    private static LinkedHashSet<String> compareTypes = new LinkedHashSet<String>(
            Arrays.asList(CompareTypeEnum.IN.getId(), CompareTypeEnum.NOTIN.getId()));

    @Override
    public void beforeBindData(EventObject eventObject) {
        // The grid is set up before binding so that its columns come from that entity and only
        // from the listed fields.
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        filterGrid.setEntityNumber("hsas_payaccountpersonquery");
        filterGrid.setFilterFieldKeys(fileds);

        // The map is required: setScopeData and afterBindData read it without a null check, and
        // setScopeData needs each of its four id lists present.
        Map<String, Object> paySubjectScopeMap = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("paySubjectScopeMap");

        this.setScopeData(paySubjectScopeMap);

        // 如果当前操作不是查看操作，给返回按钮隐藏
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (!OperationStatus.VIEW.equals(status)) {
            this.getView().setVisible(false, "btnback");
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();

        // The array is sized to all returned columns, and each kept column goes to its position in
        // fileds. For example, a column for "adminorg.name" lands in slot 1 whatever order the
        // grid returned it in.
        int size = filterColumns.size();
        Map<String, Object>[] sortFilterColumns = new Map[size];
        Map<String, String> filedNameLangMap = getMap();
        for (Map<String, Object> column : filterColumns) {
            String fieldName = (String) column.get("fieldName");
            String name = filedNameLangMap.get(fieldName);
            // A column whose field has no caption in getMap is neither relabelled nor placed, so
            // its slot stays empty.
            if (name == null) {
                continue;
            }
            column.put("fieldCaption", name);
            int index = fileds.indexOf(fieldName);
            sortFilterColumns[index] = column;

            // 构造算子，只需要包含、不包含
            List<CompareTypeDto> compareTypeDtos = (List<CompareTypeDto>) column.get("compareTypes");
            // Replaces the column's operator list with only the ids found in compareTypes.
            column.put("compareTypes", compareTypeDtos.stream().filter(compareTypeDto -> compareTypes.contains(compareTypeDto.getId())).collect(Collectors.toList()));
        }
        filterGrid.setFilterColumns(Arrays.asList(sortFilterColumns));

        Map<String, Object> paySubjectScopeMap = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("paySubjectScopeMap");
        String filterGridData = (String) paySubjectScopeMap.get("filterGridData");
        // An empty or absent filterGridData means no condition was saved, so the grid stays blank.
        if (SWCStringUtils.isNotEmpty(filterGridData)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterGridData, FilterCondition.class);

            // 设置适用人员范围 返回条件
            filterGrid.SetValue(filterCondition);
        }
        // Runs after binding because initTips passes the current data entity to the prompt
        // service.
        this.initTips();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the three keys below are handled; any other operation passes through unchanged.
        switch (operateKey) {
            case OPENCONFIG:
                this.operateCfg(true);
                break;
            case CLOSECONFIG:
                // Closing goes through checkCfg, which may refuse and set the checkbox back to
                // true.
                this.checkCfg();
                break;
            case SAVE: {
                Map<String, Object> paySubjectScopeMap = new HashMap<>(16);
                // checkData fills the map and cancels the operation itself on failure. Only on
                // success is the data returned and isClose set, so the following close does not
                // prompt.
                if (this.checkData(paySubjectScopeMap, args)) {
                    Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
                    returnData.put("isOk", Boolean.TRUE);
                    returnData.put("paySubjectScopeMap", paySubjectScopeMap);
                    this.getView().returnDataToParent(returnData);
                    this.getPageCache().put("isClose", "1");
                }
                break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // Only the first change in the change set is used.
        ChangeData changeData = args.getChangeSet()[0];
        switch (fieldKey) {
            case CONFIG:
                this.setEntryFieldEnable(changeData);
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        final String isClose = this.getView().getPageCache().get("isClose");
        // Without isClose equal to "1" (set after a successful save or after choosing to exit), a
        // close in edit mode is cancelled and a confirm box is shown, while view mode closes
        // directly.
        if (!SWCStringUtils.equals("1", isClose)) {
            if (OperationStatus.VIEW.equals(status)) {
                return;
            }
            String msg = ResManager.loadKDString("若您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。",
                    "PaySubjectScopeEdit_BLUE_7", "swc-hsbs-formplugin", new Object[0]);
            Map<Integer, String> btnNameMaps = new HashMap(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "PaySubjectScopeEdit_BLUE_8", "swc-hsbs-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "PaySubjectScopeEdit_BLUE_9", "swc-hsbs-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            ConfirmCallBackListener listener = new ConfirmCallBackListener(CONFIRM_SAVE);
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, listener, btnNameMaps);
            // Cancels this close; the real close happens later in confirmCallBack if the user
            // chooses to exit.
            event.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 关闭
        if (CONFIRM_SAVE.equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Only Yes, labelled "直接退出", closes the page. isClose is set first so that
            // beforeClosed does not prompt again on this close; Cancel keeps the page open for
            // editing.
            if (result.equals(MessageBoxResult.Yes)) {
                this.getView().getPageCache().put("isClose", "1");
                this.getView().close();
            }
        }
    }

    private void setEntryFieldEnable(ChangeData changeData) {
        // A null value is ignored; true invokes OPENCONFIG and false invokes CLOSECONFIG, and both
        // are then handled in beforeDoOperation.
        Object openCfg = changeData.getNewValue();
        if (null != openCfg) {
            if ((Boolean) openCfg) {
                this.getView().invokeOperation(OPENCONFIG);
            } else {
                this.getView().invokeOperation(CLOSECONFIG);
            }
        }
    }

    private void initTips() {
        // Asks the hrcs service for prompt strings for this entity's "advancelab" control, given
        // the current data entity.
        List<String> promptString = (List<String>) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSService",
                "queryPromptForString", new Object[]{this.getModel().getDataEntityType().getName(), "advancelab",
                        this.getModel().getDataEntity()});
        String tipsValue = "";
        // The loop keeps only the last entry, so with several prompts only the last one shows, and
        // with none the label is set to an empty string.
        for (String entry : promptString) {
            tipsValue = entry;
        }
        Label label = (Label) this.getControl("advancelab");
        label.setText(tipsValue);
    }

    /**
     * Builds captions keyed by the same field keys as fileds; a key missing here makes
     * afterBindData skip that column.
     */
    private Map<String, String> getMap() {
        Map<String, String> filedNameLangMap = new HashMap<>(16);
        String name = ResManager.loadKDString("薪资核算组", "PaySubjectScopeEdit_BLUE_0", "swc-hsbs-formplugin", new Object[0]);
        filedNameLangMap.put("payrollgroup.name", name);
        //用工关系类型
        name = ResManager.loadKDString("用工关系类型", "PaySubjectScopeEdit_BLUE_1", "swc-hsbs-formplugin", new Object[0]);
        filedNameLangMap.put("hsas_empentrel.laborreltype.name", name);
        //用工关系状态
        name = ResManager.loadKDString("用工关系状态", "PaySubjectScopeEdit_BLUE_2", "swc-hsbs-formplugin", new Object[0]);
        filedNameLangMap.put("hsas_empentrel.laborrelstatus.name", name);
        //所属公司
        name = ResManager.loadKDString("所属公司", "PaySubjectScopeEdit_BLUE_3", "swc-hsbs-formplugin", new Object[0]);
        filedNameLangMap.put("hsas_empposorgrelhr.company.name", name);
        //行政组织
        name = ResManager.loadKDString("行政组织", "PaySubjectScopeEdit_BLUE_4", "swc-hsbs-formplugin", new Object[0]);
        filedNameLangMap.put("hsas_empposorgrelhr.adminorg.name", name);
        //挂靠行政组织
        name = ResManager.loadKDString("挂靠行政组织", "PaySubjectScopeEdit_BLUE_6", "swc-hsbs-formplugin", new Object[0]);
        filedNameLangMap.put("adminorg.name", name);

        return filedNameLangMap;
    }

    private void checkCfg() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection salaryItem = dataEntity.getDynamicObjectCollection("salaryitem");
        DynamicObjectCollection payMethod = dataEntity.getDynamicObjectCollection("paymethod");
        DynamicObjectCollection currency = dataEntity.getDynamicObjectCollection("currency");
        DynamicObjectCollection bankPurpose = dataEntity.getDynamicObjectCollection("bankpurpose");

        // Any non-empty collection among the four blocks the collapse. An error is shown and
        // checkcfg is set back to true, so the section stays open.
        boolean isHaveData = !salaryItem.isEmpty() || !payMethod.isEmpty() || !currency.isEmpty() || !bankPurpose.isEmpty();
        if (isHaveData) {
            this.getView().showErrorNotification(ResManager.loadKDString("高级配置为空时可收起。",
                    "PaySubjectScopeEdit_BLUE_5", "swc-hsbs-formplugin", new Object[0]));
            this.getModel().setValue(CONFIG, true);
        } else {
            operateCfg(false);
        }
    }

    /**
     * Keeps visibility, the cache entry "isShow" and the checkbox in step; checkData reads
     * "isShow" from the cache to decide whether advanced values count.
     */
    private void operateCfg(Boolean isShow) {
        this.getView().setVisible(isShow, "advancedconfig");
        this.getView().getPageCache().put("isShow", isShow.toString());
        this.getModel().setValue(CONFIG, isShow);
    }

    /**
     * 校验数据和返回数据
     *
     * @param paySubjectScopeMap
     * @return boolean
     */
    private boolean checkData(Map<String, Object> paySubjectScopeMap, BeforeDoOperationEventArgs args) {
        FilterGrid filterGrid = this.getView().getControl("filtergridap");

        // The condition is serialized only when it has rows and its brackets balance; unbalanced
        // brackets cancel the save at once.
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition condition = filterGridState.getFilterCondition();
        List<SimpleFilterRow> relFilters = condition.getFilterRow();
        String data = "";
        if (relFilters != null && relFilters.size() > 0) {
            // isCompleteness returns true when the brackets do not balance, which is the error
            // case here.
            if (isCompleteness(relFilters)) {
                this.getView().showErrorNotification(ResManager.loadKDString("检测到适用人员范围-条件设置括号不完整，将导致参数识别失败，请调整。",
                        "PaySubjectScopeEdit_BLUE_10", "swc-hsbs-formplugin", new Object[0]));
                args.setCancel(true);
                return false;
            }
            data = SerializationUtils.toJsonString(condition);
        }

        DynamicObject dataEntity = this.getModel().getDataEntity();
        // If the cache has no "isShow" entry, Boolean.valueOf gives false and advanced values do
        // not count toward saving.
        Boolean isShow = Boolean.valueOf(this.getView().getPageCache().get("isShow"));

        DynamicObjectCollection salaryItem = dataEntity.getDynamicObjectCollection("salaryitem");
        DynamicObjectCollection payMethod = dataEntity.getDynamicObjectCollection("paymethod");
        DynamicObjectCollection currency = dataEntity.getDynamicObjectCollection("currency");
        DynamicObjectCollection bankPurpose = dataEntity.getDynamicObjectCollection("bankpurpose");

        paySubjectScopeMap.put("filterGridData", data);
        // Each collection is reduced to a list of ids read from "fbasedataid_id", the same shape
        // setScopeData reads back on the next open.
        paySubjectScopeMap.put("salaryItem", salaryItem.stream().map(item -> item.getLong("fbasedataid_id")).collect(Collectors.toList()));
        paySubjectScopeMap.put("payMethod", payMethod.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList()));
        paySubjectScopeMap.put("currency", currency.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList()));
        paySubjectScopeMap.put("bankPurpose", bankPurpose.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList()));

        // Saving is allowed when the filter data is non-empty, or when the advanced section is
        // shown and any of the four collections has values. For example, with no filter rows and a
        // hidden section, the result is false even if the collections still hold ids.
        boolean isSave = SWCStringUtils.isNotEmpty(data) || (isShow && (!salaryItem.isEmpty() || !payMethod.isEmpty() || !currency.isEmpty() || !bankPurpose.isEmpty()));
        if (!isSave) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先维护适用范围。",
                    "PaySubjectScopeEdit_BLUE_11", "swc-hsbs-formplugin", new Object[0]));
            args.setCancel(true);
        }
        return isSave;
    }

    /**
     * 初始化数据
     *
     * @param paySubjectScopeMap
     */
    private void setScopeData(Map<String, Object> paySubjectScopeMap) {
        // Each list is written as an array into its multi-value field, and the advanced section is
        // shown exactly when at least one list is non-empty.
        List<Long> salaryItem = (List<Long>) paySubjectScopeMap.get("salaryItem");
        List<Long> payMethod = (List<Long>) paySubjectScopeMap.get("payMethod");
        List<Long> currency = (List<Long>) paySubjectScopeMap.get("currency");
        List<Long> bankPurpose = (List<Long>) paySubjectScopeMap.get("bankPurpose");

        this.getModel().setValue("salaryitem", salaryItem.toArray());
        this.getModel().setValue("paymethod", payMethod.toArray());
        this.getModel().setValue("currency", currency.toArray());
        this.getModel().setValue("bankpurpose", bankPurpose.toArray());

        this.operateCfg(!salaryItem.isEmpty() || !payMethod.isEmpty() || !currency.isEmpty() || !bankPurpose.isEmpty());
    }

    /**
     * Scans the rows in order, pushing each left-bracket character and popping once per
     * right-bracket character. It returns true when the brackets are unbalanced and false when
     * they balance, including when there are no brackets. For example, rows "((" and ")" leave one
     * bracket open and give true. Each character counts, whatever it is.
     */
    public boolean isCompleteness(List<SimpleFilterRow> relFilters) {
        Stack<Character> stack = new Stack<>();
        for (SimpleFilterRow relFilter : relFilters) {
            String leftBracket = relFilter.getLeftBracket();
            if (!leftBracket.isEmpty()) {
                char[] chars = leftBracket.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    stack.push(chars[i]);
                }
            }
            String rightBracket = relFilter.getRightBracket();
            if (!rightBracket.isEmpty()) {
                char[] chars = rightBracket.toCharArray();
                for (char aChar : chars) {
                    // A closing bracket with nothing open makes the set unbalanced at once, for
                    // example a first row whose right bracket is ")".
                    if (stack.isEmpty()) {
                        return true;
                    } else {
                        stack.pop();
                    }
                }
            }
        }
        // Any left bracket still open after the last row makes the set unbalanced.
        return !stack.isEmpty();
    }
}

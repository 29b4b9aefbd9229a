/*
 * Drives the edit form for a payslip summary view, where salary items are kept either under
 * user-chosen item-type groups (the entryentity rows) or, when isgroup is off, under one default
 * group row that serves as a flat list. Toolbar clicks are checked in beforeItemClick and then
 * open list pickers or the move-group dialog in itemClick; each dialog reports back through
 * closedCallBack, which builds group rows, item rows, or moves items between groups. Switching
 * isgroup or the country asks for confirmation when rows exist, and confirmCallBack then clears
 * the entries or reverts. Most item reads follow the model's current group row, because the
 * subentryentity collection belongs to that row.
 */
package kd.swc.hsbs.formplugin.web.view;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.common.vo.SalaryItemGroupObject;

// 工资条汇总视图的编辑插件
public class SalarySlipSumViewEdit extends SWCDataBaseEdit {

    // 新增项目分组
    private static final String ADD_SALARY_ITEM_TYPE = "addsalaryitemtype";
    // 项目分组
    private static final String SALARY_ITEM_TYPE = "salaryitemtype";
    // 项目分组id
    private static final String SALARY_ITEM_TYPE_ID = "salaryitemtype.id";
    // 项目分组名字
    private static final String SALARY_ITEM_TYPE_NAME = "salaryitemtype.name";
    // 新增项目分组返回
    private static final String ADD_SALARY_ITEM_TYPE_CALL_BACK = "addsalaryitemtypecallback";
    // 新增工资项目
    private static final String ADD_SALARY_ITEM = "addsalaryitem";
    // 新增工资项目返回
    private static final String ADD_SALARY_ITEM_CALL_BACK = "addsalaryitemcallback";
    // 移动分组
    private static final String MOVE_GROUP = "movegroup";

    /**
     * Panels that are shown only in grouped mode; afterCreateNewData, afterBindData and
     * isGroupPropertyChanged always toggle these two together with the movegroup button.
     */
    private static final String SALARY_ITEM_GROUP_FLEX = "salaryitemgroupflex";
    private static final String ICON_FLEX = "iconflex";
    /**
     * Header boolean that chooses grouped mode (true) or the single default group used as a flat
     * item list (false).
     */
    private static final String IS_GROUP = "isgroup";
    // 国家/地区
    private static final String COUNTRY = "country";
    // 显示名称
    private static final String GROUP_DISPLAY_NAME = "groupdisplayname";
    // 工资条项目数
    private static final String ITEM_COUNT = "itemcount";
    // 工资条列表
    private static final String SUBENTRYENTITY = "subentryentity";
    // 子界面删除行
    private static final String SUB_ENTITY_DELETE_ENTRY = "subentity_deleteentry";
    // 显示名称
    private static final String SUB_GROUP_DISPLAY_NAME = "subgroupdisplayname";
    // 工资条项目
    private static final String SALARY_ITEM= "salaryitem";
    // 工资条项目ID
    private static final String SALARY_ITEM_ID= "salaryitem.id";

    /**
     * This and IS_EMPTY_DISPLAY are per-item display flags; they are among the four fields copied
     * when items move to another group.
     */
    private static final String IS_ZERO_DISPLAY= "iszerodisplay";

    private static final String IS_EMPTY_DISPLAY= "isemptydisplay";

    /**
     * Passed as the custom parameter value "0" to the move-group dialog.
     */
    private static final String SALARYCLASSREF = "salaryclassref";

    /**
     * A new record starts in the grouped layout, so the group panels and the move button are made
     * visible regardless of any earlier state.
     */
    public void afterCreateNewData(EventObject e) {
        // 设置可见
        this.getView().setVisible(true, SALARY_ITEM_GROUP_FLEX, ICON_FLEX, MOVE_GROUP);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // Existing records decide the layout from the stored isgroup value; grouped records keep
        // the panels as already shown.
        Boolean isGroup = dataEntity.getBoolean(IS_GROUP);
        if(!isGroup){
            this.getView().setVisible(false, SALARY_ITEM_GROUP_FLEX, ICON_FLEX, MOVE_GROUP);
        }

        // 初始化时，若已审核，则禁用以下字段
        if(dataEntity.getBoolean("isaudit")){
            this.getView().setEnable(false, "createorg", COUNTRY, "number", "ctrlstrategy");
        }

        // Focusing and selecting the first group row makes the item grid show that group's items
        // on open, since the item grid follows the focused group row.
        AbstractGrid grid = this.getView().getControl("entryentity");
        grid.getEntryState().setFocusRow(0);
        grid.selectRows(0);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbars must be registered or beforeItemClick and itemClick never fire for their
        // buttons.
        this.addItemClickListeners("advcontoolbarap1");
        this.addItemClickListeners("advcontoolbarap_detail");

    }

    /**
     * Runs before itemClick; cancelling the event here stops the matching itemClick branch, so
     * each branch only has to check its preconditions.
     */
    public void beforeItemClick(BeforeItemClickEvent evt){
        String key = evt.getItemKey();

        switch (key) {
            case ADD_SALARY_ITEM_TYPE:
                // validateCountry returns true when the country is missing, so true means block
                // the click.
                if (validateCountry()) {
                    evt.setCancel(true);
                }
                break;
            case ADD_SALARY_ITEM:
                validateAddSalaryItem(evt);
                break;
            case MOVE_GROUP:
                validateMoveGroup(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        switch (key) {
            case ADD_SALARY_ITEM_TYPE:
                // The type picker is limited to the header country and, when groups already exist,
                // to types not yet used by any group, so the same type cannot form two groups
                // through this picker.
                QFilter countryFilter = AreaHelper.addCountryFilter(this.getModel().getDataEntity().getLong("country.id"));
                List<Long> billIds = this.getEntryEntityIds();
                if(!CollectionUtils.isEmpty(billIds)){
                    countryFilter.and(new QFilter("id", "not in", billIds));
                }
                openF7("hsbs_salaryitemtype", true,
                        ADD_SALARY_ITEM_TYPE_CALL_BACK, countryFilter);
                break;
            case ADD_SALARY_ITEM:
                openSalaryItemF7();
                break;
            case MOVE_GROUP:
                openMoveGroupPlugin();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change entry is read, which holds the field's old and new value for this
        // edit.
        ChangeData changeData = e.getChangeSet()[0];

        switch (propertyName) {
            case IS_GROUP:
                boolean hasConfiguredRows = false;
                // An old value of false means the user is moving from flat to grouped mode, so the
                // items of the current (default) group are what would be lost; otherwise,
                // including a null old value, the group rows are checked.
                if(changeData.getOldValue() != null && !(boolean)changeData.getOldValue()){
                    DynamicObjectCollection rows = this.getModel().getEntryEntity(SUBENTRYENTITY);
                    hasConfiguredRows = !CollectionUtils.isEmpty(rows);
                }else {
                    DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
                    hasConfiguredRows = !CollectionUtils.isEmpty(rows);
                }

                // With data present the change is only applied after the user confirms in
                // confirmCallBack; with nothing to lose the layout is rebuilt immediately.
                if(hasConfiguredRows){
                    getView().showConfirm(ResManager.loadKDString("切换后将清空已配置的汇总项目设置，确定继续？",
                            "SalarySlipSumViewEdit_6", "swc-hsbs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(IS_GROUP, this));
                }else {
                    isGroupPropertyChanged((Boolean)changeData.getNewValue());
                }
                break;
            case COUNTRY:
                Object oldValue = changeData.getOldValue();
                // Only the old value is needed; checkOpenConfirmPage decides whether anything
                // would be cleared and attaches the old country id to the confirmation.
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

        switch (operateKey){
            // Save and submit share the same checks; the first failure shows a tip, cancels the
            // operation and ends the method.
            case "save":
            case "submit":
                DynamicObject dataEntity = this.getModel().getDataEntity();
                Boolean isGroup = dataEntity.getBoolean(IS_GROUP);
                if(isGroup){
                    // 当为分组界面时，至少存在一个分组记录，且分组及工资项目的显示名称不能为空
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                    // Grouped mode needs at least one group row, and every group and every item
                    // under it needs a display name; for example one group with an item whose
                    // display name is blank cancels the save.
                    if(CollectionUtils.isEmpty(entryEntity)){
                        this.getView().showTipNotification(ResManager.loadKDString("请至少添加一个薪酬项目分组。",
                                "SalarySlipSumViewEdit_4", "swc-hsbs-formplugin", new Object[0]));
                        args.setCancel(true);
                        break;
                    }else {
                        for(DynamicObject entryObj : entryEntity){
                            String groupDisplayName =  entryObj.getString(GROUP_DISPLAY_NAME);
                            if (SWCStringUtils.isEmpty(groupDisplayName)) {
                                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“显示名称”。",
                                        "SalarySlipSumViewEdit_8", "swc-hsbs-formplugin", new Object[0]));
                                args.setCancel(true);
                                return;
                            }

                            // Items are read from each group row's own collection, so items of
                            // groups that are not focused are checked too.
                            DynamicObjectCollection subEntryRows =
                                    entryObj.getDynamicObjectCollection(SUBENTRYENTITY);
                            for(DynamicObject subEntryObj : subEntryRows){
                                String subGroupDisplayName = subEntryObj.getString(SUB_GROUP_DISPLAY_NAME);
                                if(SWCStringUtils.isEmpty(subGroupDisplayName)){
                                    this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“显示名称”。",
                                            "SalarySlipSumViewEdit_8", "swc-hsbs-formplugin", new Object[0]));
                                    args.setCancel(true);
                                    return;
                                }
                            }
                        }
                    }
                }else {
                    // 当为非分组界面时，至少存在一个工资项目记录
                    DynamicObjectCollection entryEntity =  this.getModel().getEntryEntity(SUBENTRYENTITY);

                    if(CollectionUtils.isEmpty(entryEntity)){
                        this.getView().showErrorNotification(ResManager.loadKDString("请至少添加一个薪酬项目。",
                                "SalarySlipSumViewEdit_10", "swc-hsbs-formplugin", new Object[0]));
                        args.setCancel(true);
                        break;
                    }else {
                        for(DynamicObject subEntryObj : entryEntity){
                            String subGroupDisplayName = subEntryObj.getString(SUB_GROUP_DISPLAY_NAME);
                            if(SWCStringUtils.isEmpty(subGroupDisplayName)){
                                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“显示名称”。",
                                        "SalarySlipSumViewEdit_8", "swc-hsbs-formplugin", new Object[0]));
                                args.setCancel(true);
                                return;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        switch (operateKey){
            case SUB_ENTITY_DELETE_ENTRY:
                // After item rows are deleted the stored count on the current group would be
                // stale, so it is recalculated from the remaining rows.
                setItemCountAndIsAutoEndSummary();
                break;
            case "audit":
                if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
                    // A successful audit locks the same header fields that afterBindData locks for
                    // already audited records.
                    this.getView().setEnable(false, "createorg", COUNTRY, "number", "ctrlstrategy");
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();

        switch (actionId){
            case IS_GROUP:
                // The model already holds the new isgroup value here, since propertyChanged ran
                // after the value was set.
                Boolean isGroup = this.getModel().getDataEntity().getBoolean(IS_GROUP);
                if(messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)){
                    // 清空汇总项目设置，并按是否分组设置界面可见性
                    isGroupPropertyChanged(isGroup);
                } else{
                    // 取消，复原设置
                    this.getModel().beginInit();
                    // Setting the inverted value inside beginInit/endInit restores the earlier
                    // mode without raising propertyChanged again, which would reopen the
                    // confirmation; updateView then redraws the checkbox.
                    this.getModel().setValue(IS_GROUP, !isGroup);
                    this.getModel().endInit();
                    this.getView().updateView(IS_GROUP);
                }
                break;
            case COUNTRY:
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                boolean isGroup2 = this.getModel().getDataEntity().getBoolean(IS_GROUP);
                if (isGroup2) {
                    // In grouped mode both the group rows and their items are handed over for
                    // clearing; in flat mode only the items are, so the default group row is kept.
                    String[] entryEntityKeys = {SUBENTRYENTITY,"entryentity"};
                    AreaHelper.confirmAfterModifyCountry(messageBoxClosedEvent, model, this.getView(), null, entryEntityKeys);
                } else {
                    String[] entryEntityKeys = {SUBENTRYENTITY};
                    AreaHelper.confirmAfterModifyCountry(messageBoxClosedEvent, model, this.getView(), null, entryEntityKeys);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String callStr = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        ListSelectedRowCollection dataColl = null;
        switch (callStr) {
            case ADD_SALARY_ITEM_TYPE_CALL_BACK:
                // Return data is cast without a check; a null result from a closed picker is
                // handled inside createEntryEntity and createSubEntryEntity.
                dataColl = (ListSelectedRowCollection) returnData;
                createEntryEntity(dataColl);
                break;
            case ADD_SALARY_ITEM_CALL_BACK:
                dataColl = (ListSelectedRowCollection) returnData;
                createSubEntryEntity(dataColl);
                break;
            // This action id equals the form id used when openMoveGroupPlugin registers its close
            // callback.
            case "hsbs_movegroup":
                moveSalaryItemToOtherGroup(closedCallBackEvent);
                break;
            default:
                break;
        }

    }

    // 校验新增薪酬项目是否可行
    private void validateAddSalaryItem(BeforeItemClickEvent evt) {
        if (validateCountry()) {
            evt.setCancel(true);
            return;
        }

        Boolean isGroup = this.getModel().getDataEntity().getBoolean(IS_GROUP);
        if(isGroup){
            // 当为分组界面时，新增薪资项目时，应该先存在薪资项目分类
            DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
            if(CollectionUtils.isEmpty(coll)){
                this.getView().showTipNotification(ResManager.loadKDString("请添加薪酬项目分组。",
                        "SalarySlipSumViewEdit_7", "swc-hsbs-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }

        DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity(SUBENTRYENTITY);
        // The parent of the current item collection is the focused group row, i.e. the group the
        // picked items will be added to.
        DynamicObject parentEntryEntity = (DynamicObject) subEntryEntity.getParent();
        if (SWCStringUtils.isEmpty(parentEntryEntity.getString(GROUP_DISPLAY_NAME))) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写分组的显示名称。",
                    "SalarySlipViewEdit_12", "swc-hsbs-formplugin", new Object[0]));
            evt.setCancel(true);
        }

    }

    // 校验国家/地区是否为空
    private boolean validateCountry() {
        // 先校验国家
        if (this.getModel().getValue(COUNTRY) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择国家/地区。",
                    "SalarySlipSumViewEdit_0", "swc-hsbs-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Clears the current group's items before the groups themselves, then rebuilds for the new
     * mode; flat mode gets one default group so items always have a parent row.
     */
    private void isGroupPropertyChanged(Boolean isGroup){
        // 清空工资条项目
        this.getModel().deleteEntryData(SUBENTRYENTITY);
        // 清空分组
        this.getModel().deleteEntryData("entryentity");

        if(!isGroup){
            // 增加默认分组
            createDefaultEntryEntity();
        }
        // 根据isGroup设置面板可见性
        this.getView().setVisible(isGroup, SALARY_ITEM_GROUP_FLEX, ICON_FLEX, MOVE_GROUP);
    }

    // 当切换时检查是否需要进行确认
    private void checkOpenConfirmPage(Object oldValue){
        // A first-time country choice has nothing to clear, so no confirmation is needed.
        if(null == oldValue){
            return;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection subentryEntity = this.getModel().getEntryEntity(SUBENTRYENTITY);

        // Also skipped when no group rows exist and the current group has no items.
        if(entryEntity.isEmpty()
                && (subentryEntity == null || subentryEntity.isEmpty())){
            return;
        }
        DynamicObject country = (DynamicObject)oldValue;
        Object countryId = country.get("id");
        // The old country id travels as the confirmation's custom value, empty when the old object
        // has no id; the COUNTRY branch of confirmCallBack passes the whole event to
        // AreaHelper.confirmAfterModifyCountry.
        String countryIdStr="";
        if(countryId!=null){
            countryIdStr=String.valueOf(countryId);
        }
        getView().showConfirm(ResManager.loadKDString("切换后将清空“薪酬项目”，确定继续？",
                "SalarySlipSumViewEdit_11", "swc-hsbs-formplugin",
                new Object[0]), "", MessageBoxOptions.OKCancel, null,
                new ConfirmCallBackListener(COUNTRY), null,countryIdStr);
    }

    // 校验是否可以移动分组
    private void validateMoveGroup(BeforeItemClickEvent evt) {
        DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
        if(CollectionUtils.isEmpty(coll) || coll.size() == 1){
            // 以上两种情况中均不存在分组可用于移动，
            // 第一种情况下因为不存在分组， 不适合进行移动
            // 第二种情况下只有一个分组，无法移动到另外的分组中，不适合进行移动
            this.getView().showTipNotification(ResManager.loadKDString("请添加薪酬项目分组。",
                    "SalarySlipSumViewEdit_7", "swc-hsbs-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        // 检查是否存在工资项目分组显示名称为空的数据
        Map<String, HashSet<Integer>> groupDisplayName = null;
        for(DynamicObject dynamicObject : coll){
            if(SWCStringUtils.isEmpty(dynamicObject.getString(GROUP_DISPLAY_NAME))){
                this.getView().showTipNotification(ResManager.loadKDString("存在分组显示名称为空的数据，请填写对应的名称。",
                        "SalarySlipSumViewEdit_3", "swc-hsbs-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // The name-to-seq map is built once, on the first group that has a name, and reused
            // for the remaining groups.
            if(groupDisplayName == null){
                groupDisplayName = getGroupDisplayName();
            }
            // 遍历侦测是否存在组名相重复的情况
            HashSet<Integer> elementIndex = findElement(dynamicObject, groupDisplayName);

            if(elementIndex != null && elementIndex.size() >0){
                this.getView().showTipNotification(ResManager.loadKDString("自定义分组名称不允许重复，请修改。",
                        "SalarySlipSumViewEdit_5", "swc-hsbs-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }

        SubEntryGrid subEntryGrid = this.getControl(SUBENTRYENTITY);
        int[] selectRows = subEntryGrid.getEntryState().getSelectedRows();
        if(selectRows.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移动分组的薪酬项目。",
                    "SalarySlipSumViewEdit_2", "swc-hsbs-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
    }

    /**
     * Returns the seqs of other group rows sharing this row's display name; the set in the map is
     * changed in place, so the same map must not be reused for another full pass.
     */
    private HashSet<Integer> findElement(DynamicObject element, Map<String, HashSet<Integer>> groupDisplayName) {
        HashSet<Integer> repeatIndexs = groupDisplayName.get(element.getString(GROUP_DISPLAY_NAME));
        if (repeatIndexs != null) {
            // 移除自身所在行的序号，剩余的即为重复行
            repeatIndexs.remove(element.getInt("seq"));
        }
        return repeatIndexs;
    }

    /**
     * Maps each group display name to the seq numbers of rows carrying it; an empty map is
     * returned when there are no group rows.
     */
    private Map<String, HashSet<Integer>> getGroupDisplayName() {
        Map<String, HashSet<Integer>> groupDisplayName = new HashMap<>(16);
        DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");

        if (coll == null) {
            return groupDisplayName;
        }

        for (DynamicObject dynamicObject : coll) {
            String entryDisplayName = dynamicObject.getString(GROUP_DISPLAY_NAME );
            // A name seen again reuses its existing set, so every row with that name ends up in
            // one set.
            HashSet<Integer> indexs = groupDisplayName.get(entryDisplayName);
            if (indexs == null) {
                indexs = new HashSet<>(10);
            }
            indexs.add(dynamicObject.getInt("seq"));
            groupDisplayName.put(entryDisplayName, indexs);
        }
        return groupDisplayName;
    }

    // 点击【移动到其他分组】按钮后，打开其他分组的plugin
    private void openMoveGroupPlugin() {
        DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity(SUBENTRYENTITY);
        // The group the selected items come from is the parent of the current item collection,
        // i.e. the focused group row.
        DynamicObject parentEntryEntity = (DynamicObject) subEntryEntity.getParent();
        DynamicObjectCollection parentColl = new DynamicObjectCollection();

        // 获取所有分组
        DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
        // 过滤掉当前行的父分组
        for(DynamicObject next : coll){
            // Groups are compared by seq, so every group except the source is offered as a target.
            if(next.getInt("seq") != parentEntryEntity.getInt("seq")){
                parentColl.add(next);
            }
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsbs_movegroup");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 传递当前选中行父亲seq
        parameter.setCustomParam("fromParentSeq", parentEntryEntity.getInt("seq"));
        parameter.setCustomParam(SALARYCLASSREF, "0");

        // 传递可选父级列表
        List<SalaryItemGroupObject> transferList = new ArrayList<>(parentColl.size());
        // Each offered group is sent as a SalaryItemGroupObject carrying its seq, type name,
        // display name and type id, so the dialog can list the groups without reading this model.
        for(DynamicObject dynamicObject : parentColl){
            SalaryItemGroupObject groupObject = new SalaryItemGroupObject();
            groupObject.setSeq(dynamicObject.getInt("seq"));
            groupObject.setGroupName(dynamicObject.getString(SALARY_ITEM_TYPE_NAME));
            groupObject.setGroupDisplayName(dynamicObject.getString(GROUP_DISPLAY_NAME));
            groupObject.setSalaryItemType(dynamicObject.getLong(SALARY_ITEM_TYPE_ID));
            transferList.add(groupObject);
        }

        parameter.setCustomParam("entryentity", transferList);
        parameter.setCloseCallBack(new CloseCallBack(this, "hsbs_movegroup"));

        this.getView().showForm(parameter);
    }

    // 转移分组操作
    private void moveSalaryItemToOtherGroup(ClosedCallBackEvent closedCallBackEvent) {
        // Null return data means the dialog closed without a choice, so nothing moves.
        if(closedCallBackEvent.getReturnData() == null){
            return;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();

        IDataModel model = this.getModel();
        DynamicObjectCollection subEntryEntityList = model.getEntryEntity(SUBENTRYENTITY);

        // 先获取选中的行，并缓存起来，方便后续移动数据
        SubEntryGrid subEntryGrid = this.getControl(SUBENTRYENTITY);
        // Selected rows must be captured before the current group row changes, since both the item
        // collection and the grid selection follow the focused group.
        int[] selectedRows = subEntryGrid.getEntryState().getSelectedRows();
        DynamicObjectCollection fromObjectColl = new DynamicObjectCollection();
        for(int index : selectedRows){
            DynamicObject subEntryObj = subEntryEntityList.get(index);
            fromObjectColl.add(subEntryObj);
        }

        // Seqs are 1-based while row indexes are 0-based; for example a returned seq of 3 becomes
        // row index 2.
        int fromParentSeq = (Integer) returnData.get("fromParentSeq") - 1;
        SalaryItemGroupObject toParentObject = (SalaryItemGroupObject) returnData.get("selectedObj");
        int toParentSeq = toParentObject.getSeq() - 1;

        // 设置目的行索引
        model.setEntryCurrentRowIndex("entryentity", toParentSeq);

        // 重新获取目标分组的子分录集合，在末尾追加行
        DynamicObjectCollection toSubEntryEntityColl = this.getModel().getEntryEntity(SUBENTRYENTITY);
        // New rows go after the existing ones; for example a target with 3 items receiving 2 gets
        // rows at indexes 3 and 4 and a count of 5.
        int entryIndex = toSubEntryEntityColl.size();
        this.getModel().appendEntryRow(SUBENTRYENTITY, entryIndex, fromObjectColl.size());

        // 更新明细数量
        model.setValue(ITEM_COUNT, this.getModel().getEntryEntity(SUBENTRYENTITY).size(), toParentSeq);

        // 设置子分录数据
        model.beginInit();
        for(DynamicObject movedRow : fromObjectColl){
            this.getModel().setValue(SALARY_ITEM, movedRow.get(SALARY_ITEM) , entryIndex);
            this.getModel().setValue(SUB_GROUP_DISPLAY_NAME, movedRow.get(SUB_GROUP_DISPLAY_NAME) , entryIndex);
            this.getModel().setValue(IS_ZERO_DISPLAY, movedRow.get(IS_ZERO_DISPLAY) , entryIndex);
            this.getModel().setValue(IS_EMPTY_DISPLAY, movedRow.get(IS_EMPTY_DISPLAY) , entryIndex);
            entryIndex ++;
        }
        model.endInit();

        // 切换回原分录，删除数据
        model.setEntryCurrentRowIndex("entryentity", fromParentSeq);

        // 删除时，应该删除选中的行
        EntryGrid entryGrid = this.getControl(SUBENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        model.deleteEntryRows(SUBENTRYENTITY, selectRows);

        // 更新明细数量
        model.setValue(ITEM_COUNT, this.getModel().getEntryEntity(SUBENTRYENTITY).size(), fromParentSeq);

        // Both grids are redrawn because rows were changed in two groups, then the target group is
        // selected so the moved items are shown.
        this.getView().updateView("entryentity");
        this.getView().updateView(SUBENTRYENTITY);

        // 选中目标分组
        AbstractGrid grid = this.getView().getControl("entryentity");
        grid.selectRows(toParentSeq);
    }

    /**
     * Adds the picked salary items under the current group, using the picked list row's primary
     * key as the item and its name as the initial display name.
     */
    private void createSubEntryEntity(ListSelectedRowCollection dataColl) {
        if (dataColl == null) {
            return;
        }

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();

        // 先初始化表格中行列的值
        TableValueSetter setter = new TableValueSetter();
        // The setter's field order must match the value order added per row below: item first,
        // display name second.
        setter.addField(SALARY_ITEM, new Object[0]);
        setter.addField(SUB_GROUP_DISPLAY_NAME, new Object[0]);

        model.beginInit();
        for (ListSelectedRow listSelectedRow : dataColl) {
            setter.addRow(new Object[]{listSelectedRow.getPrimaryKeyValue(),
                    new LocaleString(listSelectedRow.getName())});
        }

        // 然后再批量插入数据
        model.batchCreateNewEntryRow(SUBENTRYENTITY, setter);

        // 刷新页面
        this.getView().updateView(SUBENTRYENTITY);
        model.endInit();
        // The count is recalculated only after endInit, on the group that received the rows.
        setItemCountAndIsAutoEndSummary();

        // The current group row is selected again so the item grid keeps showing the group that
        // just received the items.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        AbstractGrid grid = this.getView().getControl("entryentity");
        grid.selectRows(entryCurrentRowIndex);
    }

    // 更新当前分组的工资条项目数
    private void setItemCountAndIsAutoEndSummary(){
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        if(index == -1){
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        DynamicObjectCollection entityEntity = model.getEntityEntity("entryentity");
        if(!CollectionUtils.isEmpty(entityEntity)){
            DynamicObject entryObj = entityEntity.get(index);
            DynamicObjectCollection collection = entryObj.getDynamicObjectCollection(SUBENTRYENTITY);
            model.setValue(ITEM_COUNT, collection.size(), index);
        }
    }

    // 获取已添加分组的项目分类id
    private List<Long> getEntryEntityIds() {
        DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(coll)) {
            return null;
        }

        List<Long> billIdList = new ArrayList<>(coll.size());
        for (DynamicObject dynamicObject : coll) {
            if (dynamicObject.getLong(SALARY_ITEM_TYPE_ID) != 0) {
                billIdList.add(dynamicObject.getLong(SALARY_ITEM_TYPE_ID));
            }
        }
        return billIdList;
    }

    /**
     * Opens a list picker for formId whose filter is enable = "1" and status = "C" combined with
     * the caller's filter; the chosen rows come back through closedCallBack under actionId.
     */
    private void openF7(String formId, boolean  isMultiSelect, String actionId, QFilter filter) {
        ListShowParameter showParam = ShowFormHelper.createShowListForm(formId, isMultiSelect);

        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("status", "=", "C");
        qFilter.and(filter);

        showParam.getListFilterParameter().setFilter(qFilter);
        showParam.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(showParam);
    }

    // 增加默认的实体行
    private void createDefaultEntryEntity() {
        // Used in flat mode so items always have a parent group; the row is added to the
        // collection directly rather than through the model.
        DynamicObjectCollection entityEntity = this.getModel().getEntryEntity("entryentity");

        SWCDataServiceHelper viewHelper = new SWCDataServiceHelper(this.getView().getEntityId());
        DynamicObject emptyDynamicObject = viewHelper.generateEmptyEntryDynamicObject("entryentity");

        // 设置数据
        emptyDynamicObject.set(GROUP_DISPLAY_NAME, ResManager.loadKDString("默认分组", "SalarySlipSumViewEdit_1",
                "swc-hsbs-formplugin", new Object[0]));
        entityEntity.add(emptyDynamicObject);

        // 更新缓存
        this.getModel().updateEntryCache(entityEntity);
        this.getView().updateView("entryentity");
    }

    /**
     * Turns picked item types into group rows and fills each new group with the matching salary
     * items, then refreshes both grids and selects the first group.
     */
    private void createEntryEntity(ListSelectedRowCollection dataColl) {
        if (dataColl == null) {
            return;
        }

        // 先从结果中拿出所有的id
        List<Long> salaryItemTypeIds = new ArrayList<>(dataColl.size());
        for (ListSelectedRow listSelectedRow : dataColl) {
            // Each primary key is cast to Long; these ids limit the salary item query to the
            // picked types.
            salaryItemTypeIds.add((Long) listSelectedRow.getPrimaryKeyValue());
        }

        // 查询弹窗中选中的项目分类
        SWCDataServiceHelper typeHelper = new SWCDataServiceHelper("hsbs_salaryitemtype");
        Object[] primaryKeyValues = dataColl.getPrimaryKeyValues();
        // The full type objects are loaded so each new group row can hold the type reference and
        // take its name as the default display name.
        DynamicObject[] dynamicObjects = typeHelper.query(primaryKeyValues);

        DynamicObjectCollection entityEntity = this.getModel().getEntryEntity("entryentity");

        // 初始化详情信息
        String entityId = this.getView().getEntityId();
        SWCDataServiceHelper viewHelper = new SWCDataServiceHelper(entityId);

        // 遍历插入
        for (DynamicObject dynamicObject : dynamicObjects){
            DynamicObject emptyDynamicObject = viewHelper.generateEmptyEntryDynamicObject("entryentity");

            String name = dynamicObject.getString("name");

            // 设置数据
            emptyDynamicObject.set(SALARY_ITEM_TYPE, dynamicObject);
            emptyDynamicObject.set(GROUP_DISPLAY_NAME, name);

            entityEntity.add(emptyDynamicObject);
        }

        // 获取工资项目表的明细
        SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        // Salary items are limited to the picked types, enabled and status C, the header country,
        // a datatype of 1020 and the base-data permission filter for the header creating org,
        // matching what openSalaryItemF7 offers.
        QFilter qFilter = new QFilter(SALARY_ITEM_TYPE, "in", salaryItemTypeIds);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and("status", "=", "C");

        // 按国家地区过滤
        qFilter.and(AreaHelper.addCountryFilter(this.getModel().getDataEntity().getLong("country.id")));
        // 按数据类型过滤时只显示金额类型的
        qFilter.and(new QFilter("datatype", "=", 1020L));
        // 权限控制
        qFilter.and(SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", this.getModel().getDataEntity().getLong("createorg.id")));

        String selectProperties = "id,name,salaryitemtype";
        DynamicObject[] salaryItemDynamicObjects = salaryItemHelper.query(selectProperties,new QFilter[]{qFilter});

        // 可能存在某些情况下，已存在的 工资项目 再次添加，所以先判断是否存在，剔除已存在的工资项目
        Set<Long> intersectionInColls = null;
        // Items already present in any group are collected so the same item is not added twice;
        // for example existing ids {10, 11} and queried ids {10, 12} give {10}, a message counting
        // 1, and only 12 added.
        List<Long> subEntrySalaryItemIds = getSubEntrySalaryItemIds();
        if(subEntrySalaryItemIds != null && !subEntrySalaryItemIds.isEmpty()){
            // 校验取交集结果，若不为空，则通知用户
            intersectionInColls = getIntersectionInColls(salaryItemDynamicObjects, subEntrySalaryItemIds);
            if(intersectionInColls != null && !intersectionInColls.isEmpty()){
                String tipMessage = String.format(Locale.ROOT, ResManager.loadKDString(
                        "添加的分组中%d个薪酬项目已存在，已为您自动排除。", "SalarySlipSumViewEdit_12",
                        "swc-hsbs-formplugin", new Object[0]), intersectionInColls.size());
                this.getView().showTipNotification(tipMessage);
            }
        }

        // Every group row is visited, including groups that existed before this pick; a row only
        // receives items whose type id equals its own, and each visited row's itemcount is
        // rewritten from its item collection.
        for(DynamicObject entryObj : entityEntity){
            DynamicObjectCollection dynamicObjectCollection = entryObj.getDynamicObjectCollection(SUBENTRYENTITY);
            // Seq numbering restarts at 1 for each group row and counts only the items added in
            // this pass.
            int index = 1;
            for(DynamicObject salaryItemObj : salaryItemDynamicObjects){
                // 判断该工资项目是否存在于已添加的工资项目列表
                long salaryItemId = salaryItemObj.getLong("id");
                if(intersectionInColls != null
                        && !intersectionInColls.isEmpty()
                        && intersectionInColls.contains(salaryItemId)){
                    // 如果已存在，则跳过该工资项目
                    continue;
                }

                // 只添加属于该分组的工资项目
                long salaryItemType = salaryItemObj.getLong(SALARY_ITEM_TYPE_ID);
                if(entryObj.getLong(SALARY_ITEM_TYPE_ID) == salaryItemType){
                    DynamicObject emptyDynamicObject = viewHelper.generateEmptyEntryDynamicObject(SUBENTRYENTITY);

                    emptyDynamicObject.set(SALARY_ITEM, salaryItemObj);
                    emptyDynamicObject.set(SUB_GROUP_DISPLAY_NAME, salaryItemObj.getString("name"));
                    emptyDynamicObject.set("seq", index++);

                    dynamicObjectCollection.add(emptyDynamicObject);
                }
            }
            entryObj.set(ITEM_COUNT, dynamicObjectCollection.size());
        }

        updateModelCacheAndPage(entityEntity);

        // 将数据设置为选中
        AbstractGrid grid = this.getView().getControl("entryentity");
        grid.selectRows(0);
    }

    /**
     * Returns the ids of array entries whose id is also in list, or null when either input is
     * empty.
     */
    private Set<Long> getIntersectionInColls(DynamicObject[] array, List<Long> list) {
        if(SWCArrayUtils.isEmpty(array) || CollectionUtils.isEmpty(list)){
            return null;
        }

        // The list is turned into a set so each membership test is a hash lookup instead of a list
        // scan.
        Set<Long> salaryItemSet = new HashSet<>(list);
        Set<Long> intersectionSet = new HashSet<>(array.length);

        for(DynamicObject salaryItemObj : array){
            long entrySalaryItemId = salaryItemObj.getLong("id");
            if(salaryItemSet.contains(entrySalaryItemId)){
                intersectionSet.add(entrySalaryItemId);
            }
        }
        return intersectionSet;
    }

    /**
     * Pushes a directly edited group collection into the model cache and redraws both grids so
     * group rows and their items show the new data.
     */
    private void updateModelCacheAndPage(DynamicObjectCollection entityEntity){
                // 更新缓存并刷新界面
        this.getModel().updateEntryCache(entityEntity);
        this.getView().updateView("entryentity");
        this.getView().updateView(SUBENTRYENTITY);

    }

    private void openSalaryItemF7() {
        // Ids from every group are excluded, not just the current one, so an item can be added
        // only once across the whole view.
        List<Long> billIds = getSubEntrySalaryItemIds();
        //增加国家地区过滤
        QFilter filter = AreaHelper.addCountryFilter(this.getModel().getDataEntity().getLong("country.id"));
        if (!CollectionUtils.isEmpty(billIds) ) {
            filter.and(new QFilter("id", "not in", billIds));
        }
        // 按数据类型过滤时只显示金额类型的
        filter.and(new QFilter("datatype", "=", 1020L));
        // 权限控制
        filter.and(SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", this.getModel().getDataEntity().getLong("createorg.id")));
        // Picked items come back through ADD_SALARY_ITEM_CALL_BACK and are added to the current
        // group by createSubEntryEntity.
        openF7("hsbs_salaryitem", true, ADD_SALARY_ITEM_CALL_BACK, filter);
    }

    // 获取所有分组下已添加的薪酬项目id
    private List<Long> getSubEntrySalaryItemIds() {
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryColl)) {
            return null;
        }

        List<Long> billIdList = new ArrayList<>(entryColl.size());
        for (DynamicObject dynamicObject : entryColl) {
            DynamicObjectCollection subEntryColl = dynamicObject.getDynamicObjectCollection(SUBENTRYENTITY);
            if (!CollectionUtils.isEmpty(subEntryColl)) {
                subEntryColl.forEach(subEntry ->{
                    billIdList.add(subEntry.getLong(SALARY_ITEM_ID));
                });
            }
        }
        return billIdList;
    }
}

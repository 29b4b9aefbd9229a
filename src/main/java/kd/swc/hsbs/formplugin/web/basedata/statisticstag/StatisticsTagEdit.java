/*
 * Edit form for a statistics tag that keeps the parent-tag field consistent with the tag level,
 * area type and country. When one of those three changes and no parent is set, the form applies
 * the change at once. Otherwise it asks for confirmation, passing the field name as the callback
 * id and the old value as the custom value; confirmCallBack then either restores the old value or
 * clears the parent. beforeF7Select limits the parent lookup to tags one level higher, from the
 * creating org or its superiors, with a matching area and permission to add juniors.
 * setParentTagByTagLevel decides whether the parent is enabled and required.
 */
package kd.swc.hsbs.formplugin.web.basedata.statisticstag;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description 薪酬统计编辑插件
 */
public class StatisticsTagEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    private static final String KEY_PARENT_TAG = "parent";
    private static final String KEY_TAG_LEVEL = "taglevel";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_ENABLE_ADD_JUNIOR = "enableaddjunior";
    private static final String KEY_IS_LEAF = "isleaf";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Hooks the parent field's lookup so that beforeF7Select can cancel it or add filters to
        // it.
        BasedataEdit control = this.getControl(KEY_PARENT_TAG);
        control.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Area type and country state is set up before the parent-tag rules are applied.
        AreaHelper.initAreaTypeAndcountryStatus(this.getModel(),this.getView());
        // This runs on every load, so a tag with no level or with level 1 has its parent cleared
        // here.
        this.setParentTagByTagLevel();

        // [存在下级标签时]灰化[标签级别]、[允许添加下级标签]
        Boolean isLeaf = (Boolean) this.getModel().getValue(KEY_IS_LEAF);
        // Only an explicit false locks the fields; a null isleaf value leaves them enabled.
        if(Boolean.FALSE.equals(isLeaf)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{KEY_TAG_LEVEL, KEY_ENABLE_ADD_JUNIOR});
        }
        else {
            this.getView().setEnable(Boolean.TRUE, new String[]{KEY_TAG_LEVEL, KEY_ENABLE_ADD_JUNIOR});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        switch(propertyName) {
            case "areatype":{//地区类型
                confirmAreaTypeAndCountryChange(true,args.getChangeSet());
                break;
            }
            case "country":{//国家/地区
                confirmAreaTypeAndCountryChange(false,args.getChangeSet());
                break;
            }
            case KEY_TAG_LEVEL:{// 标签级别
                // With no parent set, the level change needs no confirmation and the parent rules
                // are reapplied at once.
                if(this.getModel().getValue(KEY_PARENT_TAG) == null) {
                    setParentTagByTagLevel();
                }
                else {
                    // The old level's id is sent as the confirm's custom value so that a cancel
                    // can restore it. A null old level sends null, and a cancel then clears the
                    // level.
                    DynamicObject oldTagLevel = (DynamicObject) args.getChangeSet()[0].getOldValue();
                    this.getView().showConfirm( ResManager.loadKDString("切换后将清除“上级类别”，确定继续？",
                                            "StatisticsTagEdit_0", "swc-hsbs-formplugin", new Object[0]),"", MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(KEY_TAG_LEVEL), null, oldTagLevel == null ? null : String.valueOf(oldTagLevel.getLong("id")));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if(KEY_PARENT_TAG.equals(fieldKey)) { // 上级标签
            // 检查地区类型、国家是否填写正确
            if(!AreaHelper.checkArea(this.getModel().getDataEntity())){
                // The lookup is cancelled until checkArea accepts the area type and country.
                this.getView().showErrorNotification(ResManager.loadKDString("请选择国家/地区后再选择“上级类别”。",
                        "StatisticsTagEdit_1", "swc-hsas-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            // 取得标签级别
            DynamicObject tagLevel = (DynamicObject) this.getModel().getValue(KEY_TAG_LEVEL);
            int level = tagLevel.getInt(KEY_LEVEL);
            List<QFilter> filterList = new ArrayList<>(10);
            // A parent must sit exactly one level up; for a level-3 tag, only level-2 tags are
            // offered.
            filterList.add(new QFilter("taglevel.level", QCP.equals, level - 1));

            // 组织过滤
            DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
            // This stays null when there is no creating org, so no org filter is added and the
            // lookup receives a null org list.
            List<Long> superiorOrgIdList = null;
            if(createOrg != null) {
                Long createOrgId = createOrg.getLong("id");
                // 上级组织
                superiorOrgIdList = OrgUnitServiceHelper.getAllSuperiorOrgs("29", createOrgId);
                // 当前组织
                superiorOrgIdList.add(createOrgId);
                // Offered parents come from the creating org or from any org the service returns
                // as its superior.
                filterList.add(new QFilter("createorg", QCP.in, superiorOrgIdList));
            }

            // 地区过滤
            QFilter areaFilter;
            // A parent qualifies if its area type is "1" or, when a country is set, if it has the
            // same country.
            areaFilter = new QFilter("areatype", QCP.equals, "1");
            DynamicObject country = (DynamicObject) this.getModel().getValue("country");
            if(country != null) {
                areaFilter.or(new QFilter("country", QCP.equals, country.getLong("id")));
                // 地区数据来源
                event.getFormShowParameter().setCustomParam("countryId", country.getString("id"));
            }
            filterList.add(areaFilter);
            // Only tags that allow adding juniors can be chosen as parents.
            filterList.add(new QFilter(KEY_ENABLE_ADD_JUNIOR, QCP.equals, "1"));

            // These parameters pass the same level and org scope on to the lookup form.
            event.getFormShowParameter().setCustomParam("isFromStatisticsTag", "1");
            event.getFormShowParameter().setCustomParam("level", level - 1);
            event.getFormShowParameter().setCustomParam("createOrgIdList", superiorOrgIdList);

            event.getCustomQFilters().addAll(filterList);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // The parent field is the field list handed to the area confirm handlers, with no entry
        // fields.
        String[] keys = {KEY_PARENT_TAG};
        String[] entryEntityKeys = {};
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case "areatype":{//地区类型
                AreaHelper.confirmAfterModifyAraeType(event,this.getModel(),this.getView(),keys,entryEntityKeys);
                break;
            }
            case "country":{//国家/地区
                AreaHelper.confirmAfterModifyCountry(event, this.getModel(), this.getView(), keys, entryEntityKeys);
                break;
            }
            case KEY_TAG_LEVEL: { // 标签级别修改
                if(MessageBoxResult.Cancel.equals(event.getResult())){
                    // The old level is restored between beginInit and endInit, so the restore is
                    // not handled as a fresh user change that would raise the confirm again.
                    this.getModel().beginInit();
                    String oldTagLevelId = event.getCustomVaule();
                    if(SWCStringUtils.isEmpty(oldTagLevelId)) {
                        this.getModel().setValue(KEY_TAG_LEVEL, null);
                    }
                    else {
                        this.getModel().setValue(KEY_TAG_LEVEL, Long.valueOf(oldTagLevelId));
                    }
                    this.getModel().endInit();
                    // Refreshes the level field so the restored value is shown.
                    this.getView().updateView(KEY_TAG_LEVEL);
                }
                else {
                    // On confirm the parent is cleared first; the level rules then decide whether
                    // the parent is enabled and required.
                    this.getModel().setValue(KEY_PARENT_TAG, null);
                    setParentTagByTagLevel();
                }
                break;
            }
            default:
                break;
        }
    }

    private void confirmAreaTypeAndCountryChange(boolean isAreaType , ChangeData[] changeDataSets) {
        // With no parent set, the area and country status is updated at once without asking.
        if(this.getModel().getValue(KEY_PARENT_TAG) == null) {
            AreaHelper.setAreaTypeAndcountryStatus(this.getModel(), this.getView());
        }else{
            String customValue = "";
            ChangeData changeData = changeDataSets[0];
            Object oldValue = changeData.getOldValue();
            String callBack;
            // The area type's old value is kept as a string. A country's old value is an object
            // whose id becomes text; for example, id 1001 gives "1001". An empty old value sends
            // "".
            if(isAreaType){//地区类型
                if(oldValue != null){
                    customValue = (String)changeData.getOldValue();
                }
                callBack = "areatype";
            }else{//国家/地区
                if(oldValue != null){
                    DynamicObject country = (DynamicObject) oldValue;
                    Object countryId = country.get("id");
                    customValue = String.valueOf(countryId);
                }
                callBack = "country";
            }
            this.getView().showConfirm( ResManager.loadKDString("切换后将清除“上级类别”，确定继续？",
                    "StatisticsTagEdit_0", "swc-hsbs-formplugin", new Object[0]),"", MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(callBack), null, customValue);

        }
    }

    /**
     * 根据标签等级设置上级标签是否可以选择
     */
    private void setParentTagByTagLevel(){
        DynamicObject tagLevel = (DynamicObject) this.getModel().getValue(KEY_TAG_LEVEL);
        if ( tagLevel == null) {
            // With no level, the parent is disabled and cleared but still marked as required.
            this.getView().setEnable(Boolean.FALSE, KEY_PARENT_TAG);
            this.getModel().setValue(KEY_PARENT_TAG, null);
            FieldEdit parentTagField = this.getControl(KEY_PARENT_TAG);
            parentTagField.setMustInput(true);
        }else {
            // 一级标签时，禁选择上级标签
            if(tagLevel.getInt(KEY_LEVEL) == 1){
                // At level 1 the parent is disabled, cleared and optional.
                this.getView().setEnable(Boolean.FALSE, KEY_PARENT_TAG);
                this.getModel().setValue(KEY_PARENT_TAG, null);
                FieldEdit parentTagField = this.getControl(KEY_PARENT_TAG);
                parentTagField.setMustInput(false);
            }else {
                // 非一级标签时，必录上级标签
                this.getView().setEnable(Boolean.TRUE, KEY_PARENT_TAG);
                // At any other level the parent is enabled and required, and its current value is
                // kept.
                FieldEdit parentTagField = this.getControl(KEY_PARENT_TAG);
                parentTagField.setMustInput(true);
            }
        }
        // Refreshes the parent field so the enable and must-input changes are shown.
        this.getView().updateView(KEY_PARENT_TAG);
    }
}

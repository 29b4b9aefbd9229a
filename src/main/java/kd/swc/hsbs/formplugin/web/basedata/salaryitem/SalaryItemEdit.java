package kd.swc.hsbs.formplugin.web.basedata.salaryitem;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.business.statistictag.StatisticsTagHelper;

public class SalaryItemEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    private static final String FIELD_DATATYPE = "datatype";

    private static final String FIELD_DATALENGTH = "datalength";

    private static final String FIELD_DATAPRECISION = "dataprecision";

    private static final String FIELD_DATAROUND = "dataround";

    private static final String FIELD_ISSYSPRESET = "issyspreset";

    private static final String FIELD_PRESETNAME = "presetname";

    // 发放项目字段标识
    private static final String FIELD_ISPAYOUTITEM = "ispayoutitem";

    private static final String FIELD_AREATYPE  = "areatype";

    private static final String FIELD_SALARYITEMTYPE = "salaryitemtype";

    // 是否进行费用分摊
    public final static String IS_COST_ALLOT = "iscostallot";

    // 主字段分组的字段
    private static final String[] mainFields = {"number", FIELD_DATATYPE, FIELD_DATALENGTH,
        FIELD_SALARYITEMTYPE};

    private static final String CALLBACK_AREATYPE = "areaType";

    //国家
    private static final String FIELD_COUNTRY = "country";

    // 统计标签
    private static final String FIELD_STATISTICS_TAG = "statisticstag";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"costconfiglink"});
        BasedataEdit salaryItemTypeEdit = (BasedataEdit) this.getControl(FIELD_SALARYITEMTYPE);
        // Both the salary item type and the statistics tag pickers route to beforeF7Select, which
        // branches on the field name.
        salaryItemTypeEdit.addBeforeF7SelectListener(this);
        // 统计标签的过滤
        salaryItemTypeEdit = (BasedataEdit) this.getControl(FIELD_STATISTICS_TAG);
        salaryItemTypeEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The data type id is used both for field state and for the cost panel check below.
        Long dataTypeId = getModel().getDataEntity().getLong("datatype.id");
        setDataTypeCtlSate(dataTypeId, false);

        Boolean issyspreset = (Boolean) getModel().getValue(FIELD_ISSYSPRESET);
        // A null preset flag would fail on unboxing here.
        if (!issyspreset.booleanValue()) {
            this.getView().setVisible(Boolean.valueOf(false), new String[]{FIELD_PRESETNAME});
        }

        // 初始化精度缓存
        cacheDataPrecisonScale();

        String dataEnable = (String) getModel().getValue("enable");
        // Only enable "10" keeps the main fields editable. Any other value locks them.
        if (!SWCStringUtils.equals("10", dataEnable)) {
            mainFieldSetEnable(false);
        } else {
            mainFieldSetEnable(true);
        }

        // 初始化区域类型默认值,国家状态
        AreaHelper.initAreaTypeAndcountryStatus(this.getModel(), this.getView());
        //根据国家的税务服务状态设置纳税标签的权限
        setFieldEnableByTaxStatus("taxtag");

        // 数据类型为金额时，按费用功能的启用情况显示费用分摊设置
        if (1020L == dataTypeId) {
            setCostItemVisible();
        } else {
            isShowCostFlex(false);
        }

        setDatatypeEnable();
    }

    private void cacheDataPrecisonScale() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long dataTypeId = dataEntity.getLong("datatype.id");
        // Only numeric items cache their scale. For other types the cache keeps whatever it held
        // before.
        if (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId) {
            Integer scal = dataEntity.getInt("dataprecision.scale");
            SWCPageCache cache = new SWCPageCache(this.getView());
            cache.put("scale", scal);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
                openConfirmPage(args, formOperate);
                break;
            default:
                break;
        }
    }

    /**
     * Guards save and submit of a numeric item whose enable value is "1" against lowering decimal
     * precision below the cached scale, asking for confirmation before the operation runs.
     */
    private void openConfirmPage(BeforeDoOperationEventArgs args, FormOperate formOperate) {
        // 只有数值类型且启用状态为"1"的薪酬项目才检查精度变化
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long dataTypeId = dataEntity.getLong("datatype.id");
        String dataEnable = dataEntity.getString("enable");
        if (!(dataTypeId == DataTypeEnum.NUMBERIC.getDbId() && "1"
            .equals(dataEnable))) {
            return;
        }

        SWCPageCache cache = new SWCPageCache(this.getView());
        Integer dbScal = cache.get("scale", Integer.class);
        // With no cached scale the baseline is 0, and no scale is below 0, so a record that was
        // never cached never triggers the prompt.
        if (dbScal == null) {
            dbScal = 0;
        }
        int scal = dataEntity.getInt("dataprecision.scale");
        // Only a lower scale prompts: cached 4 and new 2 asks for confirmation, while cached 2 and
        // new 4 saves directly.
        if (scal >= dbScal) {
            // 精度未减小则不需要提醒
            return;
        }
        RefObject<String> afterConfirm = new RefObject<>();
        // The confirm callback re-runs this operation with a variable named after the operate key,
        // so finding it means the user already confirmed; without this check the prompt would
        // reopen on every retry.
        if (formOperate.getOption().tryGetVariableValue(formOperate.getOperateKey(), afterConfirm)) {
            return;
        }
        String msg = ResManager.loadKDString("请注意：修改后将影响历史数据的小数位展示，已存储的历史数据不会修改，"
                + "可能导致合计行数据与明细汇总数据不相等，确定要修改精度吗？",
            "SalaryItemEdit_7", "swc-hsas-formplugin", args.getListSelectedData().size());
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
            formOperate.getOperateKey());
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(msg, options, confirmCallBacks);
        // The operation is cancelled here and re-invoked from confirmCallBack only when the user
        // answers Yes.
        args.setCancel(true);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String opkey = operate.getOperateKey();

        if (SWCStringUtils.equals("unaudit", opkey)) {
            // 反审核后控制纳税标签和计算分组的可编辑性
            this.setEnableTaxField();
        }

        setDatatypeEnable();

        // The baseline moves to the new scale only after a successful save or submit, so a failed
        // save keeps asking against the old scale.
        if ("save".equals(opkey) || "submit".equals(opkey)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // 保存成功缓存新精度
                cacheDataPrecisonScale();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case FIELD_SALARYITEMTYPE:
                // 薪酬项目类别 区域类型与国家过滤
                event.addCustomQFilter(getAreaTypeAndCountryFilter());
                break;
            case FIELD_STATISTICS_TAG:
                // 统计标签
                List<QFilter> filterList = new ArrayList<>(10);
                // 创建组织
                DynamicObject createOrg = (DynamicObject) getModel().getValue("createorg");
                if (createOrg != null) {
                    event.getFormShowParameter().setCustomParam("createOrgId", createOrg.getString("id"));
                }

                // 国家
                DynamicObject country = (DynamicObject) getModel().getValue(FIELD_COUNTRY);
                if (country != null) {
                    event.getFormShowParameter().setCustomParam("countryId", country.getString("id"));
                }

                // 过滤区域类型和国家
                filterList.add(getAreaTypeAndCountryFilter());
                // The statistics tag picker receives the create org and country ids as custom
                // parameters along with the area and tag-level filters.
                event.getFormShowParameter().setCustomParam("isFromStatisticsTag", "0");
                // 按标签等级过滤
                QFilter dataFilter = StatisticsTagHelper.getTagLevelFilterForStatisticTag();

                // The tag-level filter is optional. A null result adds no condition.
                if (dataFilter != null) {
                    filterList.add(dataFilter);
                }
                event.getCustomQFilters().addAll(filterList);
                break;
            default:
                break;
        }
    }

    public void beforeImportData(BeforeImportDataEventArgs args) {
        // Without this flag afterImportData would not be raised for imported rows.
        args.setFireAfterImportData(true);
    }

    @Override
    public void afterImportData(ImportDataEventArgs args) {
        super.afterImportData(args);
        Map<String, Object> dataMap = args.getSourceData();
        // 未导入数据长度时按数据类型设置默认长度
        BillModel billModel = (BillModel) args.getSource();
        long dataTypeId = billModel.getDataEntity().getLong("dataType.id");
        // The default applies only when the import row has no datalength column. An explicit
        // value, even empty, is kept.
        if (!dataMap.containsKey(FIELD_DATALENGTH)) {
            // Types 1010, 1020 and 1040 get length 13, matching setDataTypeCtlSate's defaults. All
            // other types get 0.
            if (1010L == dataTypeId || 1020L == dataTypeId || 1040L == dataTypeId) {
                billModel.setValue(FIELD_DATALENGTH, 13);
            } else {
                billModel.setValue(FIELD_DATALENGTH, 0);
            }
        }

        Boolean enableTaxCal = Boolean.FALSE;
        //导入的情况，要根据国家的税务状态设置是否显示是否发放项目的
        String areaType = (String) dataMap.get("areatype");
        // Only area type "2" reads the country number from the import row. Any other area type
        // leaves tax calculation off, so showIsPayOutItem does nothing.
        if (!SWCStringUtils.isEmpty(areaType)
            &&SWCStringUtils.equals("2",areaType)) {
            //导入范围为国家，则获取国家值
            @SuppressWarnings({"unchecked"})
            Map<String, Object> countroyMap = (Map<String, Object>) dataMap.get("country");
            if (countroyMap != null) {
                String countryNum = (String) countroyMap.get("number");
                if (!SWCStringUtils.isEmpty(countryNum)) {
                    //获取到国家的税务状态
                    enableTaxCal =
                        TaxCalServiceHelper.getTaxCalEnableStatusByCountryNumber(countryNum);
                }
            }
        }
        showIsPayOutItem(enableTaxCal);
    }

    /**
     * 设置纳税标签字段是否录入必输
     * @param mustInput 是否必录
     */
    private void setTaxTagMustInput(boolean mustInput){
        ComboEdit taxTagField = (ComboEdit)getView().getControl("taxtag");
        taxTagField.setMustInput(mustInput);
        getView().updateView("taxtag");
    }

    /**
     * 根据国家的纳税状态设置字段的权限
     * @param fields 要设置权限的字段集合
     */
    private void setFieldEnableByTaxStatus(String... fields) {
        // An empty area type, area type "1" or no country disables the given fields and makes tax
        // tag optional. Only a country with tax calculation enabled makes them editable and tax
        // tag required.
        String areaType = (String) this.getModel().getValue(FIELD_AREATYPE);
        //区域类别为空或者为全球
        if (SWCStringUtils.isEmpty(areaType) || SWCStringUtils.equals(areaType, "1")) {
            getView().setEnable(Boolean.FALSE, fields);
            setTaxTagMustInput(false);//不录入必输
            return;
        }
        //区域类别不为空并且不为全球
        DynamicObject countryObj = (DynamicObject) getModel().getValue(FIELD_COUNTRY);
        //国家为空
        if (SWCObjectUtils.isEmpty(countryObj)) {
            getView().setEnable(Boolean.FALSE, fields);
            setTaxTagMustInput(false);//不录入必输
            return;
        }

        long countryId = countryObj.getLong("id");
        //国家的税务服务状态
        Boolean enableTaxCal = TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(countryId);
        //调用方法判断是否显示发放项目
        showIsPayOutItem(enableTaxCal);
        if (enableTaxCal) {
            //如果为true，则需要设置为可编辑
            getView().setEnable(Boolean.TRUE, fields);
            setTaxTagMustInput(true);//必须录入
            return;
        }
        //否则，设置为不可编辑
        getView().setEnable(Boolean.FALSE, fields);
        setTaxTagMustInput(false);//不录入必输
    }

    /**
     * 根据区域类型或者国家的变化，设置纳税标签的值
     */
    private void setTaxTagValueByAreaOrCountryChange(){
        // Any case except a country with tax calculation enabled resets tax tag to "0". The last
        // branch also reopens ispayoutitem, which showIsPayOutItem may have locked.
        String areaType = (String) this.getModel().getValue(FIELD_AREATYPE);
        //区域类别为空或者为全球
        if (SWCStringUtils.isEmpty(areaType) || SWCStringUtils.equals(areaType, "1")) {
            getModel().setValue("taxtag","0");
            setTaxTagMustInput(false);//不录入必输
            return;
        }
        //区域类别不为空并且不为全球
        DynamicObject countryObj = (DynamicObject) getModel().getValue(FIELD_COUNTRY);
        //国家为空
        if (SWCObjectUtils.isEmpty(countryObj)) {
            getModel().setValue("taxtag","0");
            setTaxTagMustInput(false);//不录入必输
            return;
        }

        long countryId = countryObj.getLong("id");
        //国家的税务服务状态
        Boolean enableTaxCal = TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(countryId);
        if (enableTaxCal!=null && enableTaxCal) {
            setTaxTagMustInput(true);//必须录入
            return;
        }
        //否则，重置纳税标签并开放发放项目
        getModel().setValue("taxtag","0");
        setTaxTagMustInput(false);//不录入必输
        getView().setEnable(Boolean.TRUE,new String[]{FIELD_ISPAYOUTITEM});
    }

    /**
     * 主字段是否可编辑/不可编辑
     * @param enableBoolean 可编辑/不可编辑
     */
    private void mainFieldSetEnable(boolean enableBoolean) {
        getView().setEnable(enableBoolean, mainFields);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propertyName = args.getProperty().getName();
        switch (propertyName) {
            case FIELD_DATATYPE:
                ChangeData[] changeData = args.getChangeSet();
                DynamicObject dataObj = (DynamicObject) changeData[0].getNewValue();
                DynamicObject oldDataObj = (DynamicObject) changeData[0].getOldValue();
                // 清空薪酬项目的费用相关字段值
                cleanCostInfo(oldDataObj);

                // A cleared data type stays 0, which sends setDataTypeCtlSate to the no-type
                // branch and clears length, precision and rounding.
                long dataTypeId = 0;
                if (!SWCObjectUtils.isEmpty(dataObj)) {
                    dataTypeId = dataObj.getLong("id");
                }

                // true: a user change resets length, precision and rounding defaults.
                // afterBindData passes false so stored values are not overwritten on load.
                setDataTypeCtlSate(dataTypeId, true);

                if (1020L == dataTypeId) {
                    // 金额类型：显示费用分摊相关设置
                    setCostItemVisible();
                } else {
                    isShowCostFlex(false);
                }
                break;
            case FIELD_ISPAYOUTITEM:
                setDataTypeToMoney(propertyName,args);
                //设置数据类型是否可编辑
                setDatatypeEnable();
                break;
            case FIELD_AREATYPE:
                // 区域类型改变 薪酬项目类别 统计标签变为空
                checkOpenConfirmPage(args.getChangeSet(), Boolean.TRUE);
                this.setFieldEnableByTaxStatus("taxtag");
                setTaxTagValueByAreaOrCountryChange();
                break;
            case FIELD_COUNTRY:
                // 国家改变 薪酬项目类别 统计标签变为空
                checkOpenConfirmPage(args.getChangeSet(), Boolean.FALSE);
                this.setFieldEnableByTaxStatus("taxtag");
                setTaxTagValueByAreaOrCountryChange();
                break;
            case IS_COST_ALLOT:
                // 是否进行费用分摊变更
                boolean isCostAllot = getModel().getDataEntity().getBoolean(IS_COST_ALLOT);
                // 费用分摊配置折叠面板根据选择是否进行费用分摊而显示
                getView().setVisible(isCostAllot,new String[] {"fieldgrouppanelap"});
                break;
            case "taxtag":
                //如果纳税标签改变，则根据标签判断是否显示“发放项目”
                ChangeData[] taxTagChanges = args.getChangeSet();
                if (!SWCArrayUtils.isEmpty(taxTagChanges)) {
                    // When no country is set, tax calculation counts as off and the payout item
                    // state is left unchanged.
                    DynamicObject countryObj = (DynamicObject) getModel().getValue(FIELD_COUNTRY);
                    if (SWCObjectUtils.isEmpty(countryObj)){
                        showIsPayOutItem(Boolean.FALSE);
                        break;
                    }
                    long countryId = countryObj.getLong("id");
                    Boolean enableTaxCal =
                        TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(countryId);
                    showIsPayOutItem(enableTaxCal);
                }
                break;
            case FIELD_SALARYITEMTYPE:
                // 薪酬项目类别变化时带出计算分组
                salaryItemTypeChangeEvent(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // The salary item type and statistics tag fields are the ones the area type and country
        // confirmations act on. No entry entities are involved.
        String[] keys = {FIELD_SALARYITEMTYPE,FIELD_STATISTICS_TAG};
        String[] entryEntityKeys = {};
        // "areaType" and "country" are the callback ids that checkOpenConfirmPage registers.
        if (CALLBACK_AREATYPE.equals(event.getCallBackId())) {
            AreaHelper.confirmAfterModifyAraeType(event, getModel(),
                getView(), keys, entryEntityKeys);
        } else if (FIELD_COUNTRY.equals(event.getCallBackId())) {
            AreaHelper.confirmAfterModifyCountry(event, getModel(),
                getView(), keys, entryEntityKeys);
        }else if ("save".equals(event.getCallBackId()) || "submit".equals(
            event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                OperateOption option = OperateOption.create();
                option.setVariableValue(event.getCallBackId(), "true");
                this.getView().invokeOperation(event.getCallBackId(), option);
            }
        }
    }



    private void salaryItemTypeChangeEvent(PropertyChangedArgs args) {
        DynamicObject salaryItemTypeObj = (DynamicObject)getModel().getValue(FIELD_SALARYITEMTYPE);
        // Clearing the item type also clears calblock. Otherwise calblock takes the type's value.
        if(salaryItemTypeObj == null){
            getModel().setValue("calblock",null);
        }else{
            String calBlock = salaryItemTypeObj.getString("calblock");
            getModel().setValue("calblock",calBlock);
        }
    }

    /**
     * Asks before an area type or country change when salary item type or statistics tag already
     * hold a value. isAraeType selects which callback id and old value are used.
     */
    private void checkOpenConfirmPage(ChangeData[] changeSets,
        Boolean isAraeType) {
        Object salaryItemType = getModel().getValue(FIELD_SALARYITEMTYPE);
        Object statisticsTag =  getModel().getValue(FIELD_STATISTICS_TAG);
        //区域类型、国家、薪酬项目、统计标签 间的逻辑关联
        if (salaryItemType == null && statisticsTag == null) {
            AreaHelper.setAreaTypeAndcountryStatus(getModel(),getView());
        } else if (null != changeSets && changeSets.length != 0) {
            String customValue = "";
            String callBack = "";
            // The old value goes to the dialog as its custom value: the old area type string, or
            // the old country id. An empty old value becomes "".
            if (isAraeType) {
                ChangeData changeData = changeSets[0];
                Object oldValue = changeData.getOldValue();
                if (oldValue != null) {
                    customValue = (String) changeData.getOldValue();
                }
                callBack = CALLBACK_AREATYPE;
            } else {
                ChangeData changeData = changeSets[0];
                Object oldValue = changeData.getOldValue();
                if (oldValue != null) {
                    DynamicObject country = (DynamicObject) oldValue;
                    Object countryId = country.get("id");
                    customValue = String.valueOf(countryId);
                }
                callBack = FIELD_COUNTRY;
            }
            // 薪酬项目类别或统计标签不为空弹提示框
            getView().showConfirm(ResManager.loadKDString("切换后将清空“薪酬项目类别”及“薪酬项目统计类别”，确定继续？",
                    "SalaryItemEdit_6", "swc-hsbs-formplugin", new Object[0]), "",
                MessageBoxOptions.OKCancel, null,
                new ConfirmCallBackListener(callBack), null, customValue);
        }
    }

    /**
     * 只针对算术收入数据类型的薪酬项目的费用相关字段清空，且
     * 1、数据类型变为非算术收入，清空费用相关字段
     * 2、数据类型由非算术变为算术收入， 此时薪酬项目上费用相关字段没有值，无需清空
     * @param oldDataObj 值修改前的的数据类型动态对象
     */
    private void cleanCostInfo(DynamicObject oldDataObj) {
        // Cost fields are cleared only when the previous type was 1020. Other types never set
        // them.
        if (!SWCObjectUtils.isEmpty(oldDataObj)) {
            long oldDataTypeId = Long.valueOf(oldDataObj.getLong("id"));
            if (1020L == oldDataTypeId) {
                this.getView().getModel().setValue(IS_COST_ALLOT,null);
                this.getView().getModel().setValue("isfixedcost", null);
            }
        }
    }

    private void setDataTypeToMoney(String propertyName,PropertyChangedArgs args){
        String dataEnable = (String) getModel().getValue("enable");
        long dataTypeId = getModel().getDataEntity().getLong(FIELD_DATATYPE + ".id");
        if (propertyName.equals(FIELD_ISPAYOUTITEM)) {
            //如果是发放项目为是，并且为启用时，数据类型必须为算术收入
            String ispayoutitem = getModel().getDataEntity().getString(FIELD_ISPAYOUTITEM);
            if(SWCStringUtils.equals("1",ispayoutitem)){
                // A payout item needs data type 1020. When enable is "1" and the type differs, the
                // flag is rolled back. Otherwise the type is set to 1020, which raises
                // propertyChanged for datatype and applies the 1020 defaults.
                if (SWCStringUtils.equals(dataEnable,"1") && dataTypeId!=1020L) {
                    getView().showTipNotification(ResManager.loadKDString("实发项目的数据类型须为“金额”类型。",
                        "SalaryItemEdit_1", "swc-hsbs-formplugin", new Object[0]));
                    getModel().setValue(FIELD_ISPAYOUTITEM, "0");
                }else{
                    getModel().setValue(FIELD_DATATYPE,1020L);
                }
            }
        }
    }

    /**
     * 数据类型字段的控制状态
     *
     * @param dataTypeId 数据类型ID
     * @param setDefaultData 是否设置默认值
     */
    private void setDataTypeCtlSate(long dataTypeId, boolean setDefaultData) {
        // Each type decides which of length, precision and rounding are visible and required. 1050
        // and 1060 share the same handling. Any other id, including 0, counts as no type.
        if (1010L == dataTypeId) {
            // 数字
            setDataTypeCtlNum(setDefaultData);
        } else if (1020L == dataTypeId) {
            // 金额
            setDataTypeCtlAmount(setDefaultData);
        } else if (1030L == dataTypeId) {
            // 文本
            setDataTypeCtlText(setDefaultData);
        } else if (1040L == dataTypeId) {
            // 整型
            setDataTypeCtlInt(setDefaultData);
        } else if (1050L == dataTypeId) {
            // 其它类型
            setDataTypeCtlOther(setDefaultData);
        } else if (1060L == dataTypeId) {
            // 其它类型
            setDataTypeCtlOther(setDefaultData);
        } else {
            // 未选择数据类型
            setDataTypeCtlNull(setDefaultData);
        }
    }


    /**
     * Does nothing when tax calculation is off for the country, so earlier enable states stay as
     * they were.
     */
    private void showIsPayOutItem(Boolean enableTaxCal) {
        // 启用税务计算时按纳税标签控制发放项目和计算分组
        if(enableTaxCal) {
            // beginInit/endInit keep the setValue below from raising propertyChanged for
            // ispayoutitem again. updateView then pushes the value to the page.
            getModel().beginInit();
            String taxtag = getModel().getDataEntity().getString("taxtag");
            getView().setEnable(Boolean.TRUE,new String[]{FIELD_ISPAYOUTITEM});
            // Tax tag "2" forces ispayoutitem to "0" and locks both it and calblock. Tax tag "1"
            // locks only calblock. Any other tag leaves both editable.
            if(SWCStringUtils.equals("2",taxtag)){
                getModel().setValue(FIELD_ISPAYOUTITEM,"0");
                setDatatypeEnable();
                getView().setEnable(Boolean.FALSE,new String[]{FIELD_ISPAYOUTITEM,"calblock"});
            }else if(SWCStringUtils.equals("1",taxtag)){
                getView().setEnable(Boolean.FALSE,new String[]{"calblock"});
            }
            getModel().endInit();
            this.getView().updateView(FIELD_ISPAYOUTITEM);
        }
    }

    /**
     * 只有薪酬项目的数据类型可以费用分摊，并且启用费用相关功能，页面显示调整费用关联项调项
     */
    private void setCostItemVisible() {
        boolean enableCost = CostHelper.isEnableCost();
        isShowCostFlex(enableCost);
        // The configuration panel shows only when cost allocation is ticked, even if cost is
        // enabled.
        boolean isCostAllot = getModel().getDataEntity().getBoolean(IS_COST_ALLOT);
        // 费用分摊配置折叠面板根据选择是否进行费用分摊而显示
        getView().setVisible(isCostAllot,new String[] {"fieldgrouppanelap"});
    }

    /**
     * 是否显示调整费用关联项配置扩展设置
     * @param flag 是否显示
     */
    private void isShowCostFlex(boolean flag) {
        getView().setVisible(flag,new String[] {"costallotsetting"});
    }

    /**
     * 已审核且启用状态为"1"时，纳税标签和计算分组不可编辑
     */
    private void setEnableTaxField() {
        String enable = (String) getModel().getValue("enable");
        String status = (String) getModel().getValue("status");
        // Only status "A" with enable "1" locks tax tag and calblock. Other states leave them as
        // they were.
        if ("A".equals(status) && "1"
            .equals(enable)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"taxtag","calblock"});
        }
    }

    /**
     * 设置数据类型是否可编辑
     */
    private void setDatatypeEnable() {
        String enable = getModel().getDataEntity().getString("enable");
        String status = getModel().getDataEntity().getString("status");
        String ispayoutitem = getModel().getDataEntity().getString(FIELD_ISPAYOUTITEM);
        // Only enable "10" with status "A" changes the data type's editability here. A payout item
        // is pinned to type 1020.
        if(SWCStringUtils.equals("10",enable)
            && SWCStringUtils.equals("A",status)){
            if(SWCStringUtils.equals("1",ispayoutitem)) {
                // The value is set inside init so the data type change handler does not run from
                // this call.
                getModel().beginInit();
                getModel().setValue(FIELD_DATATYPE,1020L);
                getView().setEnable(Boolean.FALSE, new String[] {FIELD_DATATYPE});
                getModel().endInit();
                getView().updateView(FIELD_DATATYPE);
            }else{
                getView().setEnable(Boolean.TRUE, new String[] {FIELD_DATATYPE});
            }
        }
    }

    /**
     * 设置默认值
     *
     * @param setDefaultData 是否设置默认值
     */
    private void setDataTypeCtlNum(boolean setDefaultData) {
        setDataTypeCtlState(false, true, true);
        // Numeric length is fixed at 13 and locked. Precision and rounding are filled only when
        // empty, so a user's choice survives a re-selection.
        this.getView().setEnable(Boolean.FALSE, new String[] {FIELD_DATALENGTH});
        if (setDefaultData) {
            this.getView().getModel().setValue(FIELD_DATALENGTH, 13);
            if (this.getView().getModel().getValue(FIELD_DATAPRECISION) == null) {
                this.getView().getModel().setValue(FIELD_DATAPRECISION, 1030L);
            }
            if (this.getView().getModel().getValue(FIELD_DATAROUND) == null) {
                this.getView().getModel().setValue(FIELD_DATAROUND, 1010L);
            }
        }
    }

    /**
     * 设置默认值
     *
     * @param setDefaultData 是否设置默认值
     */
    private void setDataTypeCtlAmount(boolean setDefaultData) {
        setDataTypeCtlState(false, false, true);
        if (setDefaultData) {
            this.getView().getModel().setValue(FIELD_DATALENGTH, 13);
            // Amount always clears precision, while rounding is kept if already set.
            this.getView().getModel().setValue(FIELD_DATAPRECISION, null);
            if (this.getView().getModel().getValue(FIELD_DATAROUND) == null) {
                this.getView().getModel().setValue(FIELD_DATAROUND, 1010L);
            }
        }
    }

    /**
     * 设置默认值
     *
     * @param setDefaultData 是否设置默认值
     */
    private void setDataTypeCtlInt(boolean setDefaultData) {
        setDataTypeCtlState(false, false, false);
        this.getView().setEnable(Boolean.FALSE, new String[] {FIELD_DATALENGTH});
        if (setDefaultData) {
            this.getView().getModel().setValue(FIELD_DATALENGTH, 13);
            this.getView().getModel().setValue(FIELD_DATAPRECISION, null);
            this.getView().getModel().setValue(FIELD_DATAROUND, null);
        }
    }

    /**
     * 设置默认值
     *
     * @param setDefaultData 是否设置默认值
     */
    private void setDataTypeCtlText(boolean setDefaultData) {
        setDataTypeCtlState(true, false, false);
        // Text is the only type whose length the user may edit. Its default is 200.
        this.getView().setEnable(Boolean.TRUE, new String[] {FIELD_DATALENGTH});
        if (setDefaultData) {
            this.getView().getModel().setValue(FIELD_DATALENGTH, 200);
            this.getView().getModel().setValue(FIELD_DATAPRECISION, null);
            this.getView().getModel().setValue(FIELD_DATAROUND, null);
        }
    }

    /**
     * 设置默认值
     *
     * @param setDefaultData 是否设置默认值
     */
    private void setDataTypeCtlOther(boolean setDefaultData) {
        setDataTypeCtlState(false, false, false);
        if (setDefaultData) {
            this.getView().getModel().setValue(FIELD_DATALENGTH, null);
            this.getView().getModel().setValue(FIELD_DATAPRECISION, null);
            this.getView().getModel().setValue(FIELD_DATAROUND, null);
        }
    }

    /**
     * 设置为默认值
     *
     * @param setDefaultData 是否设置默认值
     */
    private void setDataTypeCtlNull(boolean setDefaultData) {
        setDataTypeCtlState(true, true, true);
        if (setDefaultData) {
            this.getView().getModel().setValue(FIELD_DATALENGTH, null);
            this.getView().getModel().setValue(FIELD_DATAPRECISION, null);
            this.getView().getModel().setValue(FIELD_DATAROUND, null);
        }
    }

    /**
     * 设置数据类型字段的控制状态
     *
     * @param datalengthCtlState 数据长度控制状态
     * @param dataprecisionCtlState 数据精度控制状态
     * @param dataroundCtlState 数据舍入控制状态
     */
    private void setDataTypeCtlState(boolean datalengthCtlState, boolean dataprecisionCtlState,
        boolean dataroundCtlState) {

        DecimalEdit datalengthCtl = (DecimalEdit) this.getView().getControl(FIELD_DATALENGTH);

        BasedataEdit dataprecisionCtl = (BasedataEdit) this.getView()
                .getControl(FIELD_DATAPRECISION);

        BasedataEdit dataroundCtl = (BasedataEdit) this.getView().getControl(FIELD_DATAROUND);

        // Each field's required flag always matches its visibility, so a hidden field is never
        // required.
        datalengthCtl.setMustInput(datalengthCtlState);

        datalengthCtl.setVisible("", datalengthCtlState);

        dataprecisionCtl.setMustInput(dataprecisionCtlState);

        dataprecisionCtl.setVisible("", dataprecisionCtlState);

        dataroundCtl.setMustInput(dataroundCtlState);

        dataroundCtl.setVisible("", dataroundCtlState);
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        if ("costconfiglink".equals(clkKey)) {
            // 跳转到薪资项目费用分摊映射表页面
            ListShowParameter show = new ListShowParameter();
            show.setBillFormId("pcs_costpayrollcalmap");
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(show);
        }

    }

    /**
     * 获取薪酬项目类别的过滤条件 根据区域类型和国家过滤
     * @return 过滤条件
     */
    private QFilter getAreaTypeAndCountryFilter() {
        DynamicObject salaryItemObj = getModel().getDataEntity();
        // 区域类型
        String areaType = salaryItemObj.getString(FIELD_AREATYPE);
        // 国家
        long countryId = salaryItemObj.getLong("country.id");
        // Builds (areatype = X AND country = id) OR areatype = "1" when X is "2". For example, a
        // country item with country id 5 matches its own country's rows plus every area type "1"
        // row. For any other area type only the equality test applies.
        QFilter filter = new QFilter(FIELD_AREATYPE, "=", areaType);
        // 区域类别为国家时，按国家过滤并包含区域类别为"1"的数据
        if ("2".equals(areaType)) {
            filter.and("country", "=", countryId);
            // 统计标签和薪酬类别共用这份过滤条件
            QFilter areaTypeQFilter = new QFilter(FIELD_AREATYPE,
                "=", "1");
            filter.or(areaTypeQFilter);
        }
        return filter;
    }
}

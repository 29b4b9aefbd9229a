/*
 * Drives the edit form of a business item, whose layout depends on the data type, the cycle flag,
 * the area type and the multiple-input choice. On bind, and again whenever one of those fields
 * changes, helpers show, hide, enable or require fields, rebuild the consume-method dropdown and
 * copy stored decimal min/max values back into text inputs. Switching cycle from "1" to "0", or
 * turning the extension-property switch off, first asks the user to confirm; confirmCallBack then
 * applies or reverts the change, reading page-cache keys that the change handlers wrote. Toolbar
 * buttons open a multi-select list whose returned rows are appended to the property entry, or
 * delete selected entry rows while keeping rows flagged as audited. Before save or submit, the
 * text min/max inputs are parsed into decimal fields plus null flags.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.service.BizItemService;

/**
 * 业务项目编辑界面插件
 **/
public class BizItemEdit extends SWCDataBaseEdit {

    /**
     * Accepts an optional sign, one or more digits and an optional fraction of 1 to 10 digits:
     * "-12.5" and "+3" match, while "1.", ".5", "1e3" and an 11-digit fraction do not. Only
     * checkInputValue uses it, to decide whether to show a field tip.
     */
    private static final String REGEX = "^(\\-|\\+)?\\d+(\\.\\d{1,10})?$";

    /**
     * Callback id for the confirm box raised when cycle changes from "1" to "0"; confirmCallBack
     * branches on it.
     */
    private static final String CYCLE_CHANGE_CALLBACK = "cycleChangeCallBack";

    /**
     * Callback id for the confirm box raised when isextprop goes from on to off; confirmCallBack
     * branches on it.
     */
    private static final String EXTPROP_CHANGE_CALLBACK = "extPropChangeCallBack";

    /**
     * Item key of the toolbar button that opens the property selection list in itemClick.
     */
    private static final String BTN_ADDPROP = "addprop";

    /**
     * Item key of the toolbar button that deletes selected property entry rows in itemClick.
     */
    private static final String BTN_DELPROP = "delprop";

    @Override
    public void registerListener(EventObject eventObject){
        super.registerListener(eventObject);
        // Without this listener on the advcontoolbarap toolbar, itemClick would never receive the
        // add and delete property buttons.
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Starts from a hidden state; checkDataType and checkAreaType below then show only what
        // the current data type and area type need.
        getView().setVisible(Boolean.FALSE,new String[]{"inputminval","scalelimit","inputmaxval","datalength","country"});
        DynamicObject data = this.getModel().getDataEntity();
        this.checkDataType();
        this.initMaxValueAndMinEnable();
        this.checkAreaType();
        String cycle = data.getString("cycle");
        // Passes true so only the dropdown items are rebuilt and the stored consumemethod value is
        // kept as loaded.
        this.setConsumemethodSelectValue(cycle,data.getLong("datatype.id"), data.getString("multipleinput"),true);
        this.checkMultipleinput(data.getString("multipleinput"));
        // Passes true so multipleinput is disabled for a cycle item but not overwritten while the
        // record is being loaded.
        this.setMultipleinputFiled(cycle,true);
        this.setIslistgenerateFiled(cycle);
        this.setIsSalaryStdFiled(cycle);
        this.setFiledsEnable();
        // Runs after initMaxValueAndMinEnable so that the text inputs are filled with the stored
        // decimals at the current scale limit.
        this.initMaxValueAndMinValue();
        this.initTips();
        this.setExtPropAndBizItemEntryStyle();
        this.bizItemPropEntryInputValSet();
        this.bizItemPropEntryDataLengthSet();
        this.showSelectCheckBox();
        // The helpers above write values (formatted min/max, islistgenerate, issalarystd,
        // country); clearing the flag keeps a freshly opened record from counting as edited
        // because of those writes.
        this.getModel().setDataChanged(false);
    }

    /**
     * The entry's select-checkbox column is hidden for status "B" or "C" and shown for any other
     * status, including null.
     */
    private void showSelectCheckBox(){
        String status = (String) this.getModel().getValue("status");
        if(SWCStringUtils.equals(status,"B") || SWCStringUtils.equals(status,"C")){
            //已提交、已审核状态
            Map<String, Object> map = new HashMap<>(1);
            map.put("selchexkbox", false);
            this.getView().updateControlMetadata("bizitempropentry", map);
        }else{
            Map<String, Object> map = new HashMap<>(1);
            map.put("selchexkbox", true);
            this.getView().updateControlMetadata("bizitempropentry", map);
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // After a successful save or submit the form is refreshed so it shows the persisted state;
        // unsubmit and unaudit first reapply the field lock from setFiledsEnable and then refresh.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey){
            case "save":
            case "submit":
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                if(operationResult.isSuccess()){
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "unsubmit":
            case "unaudit":
                this.setFiledsEnable();
                this.getView().invokeOperation("refresh");
                break;
            default:break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        // Routes each field change to the helper that owns that field's dependent layout; most
        // branches read only the first entry of the change set.
        String fieldKey = changedArgs.getProperty().getName();
        ChangeData[] changeData = changedArgs.getChangeSet();
        DynamicObject data = this.getModel().getDataEntity();
        switch (fieldKey){
            case "datatype":
                DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
                // Acts only on a real change to a non-null type, so clearing the type or
                // re-selecting the same one leaves the dependent values alone.
                if(newValue != null && !newValue.equals(changeData[0].getOldValue())){
                    // Clears every type-specific value so nothing set for the previous type
                    // survives, such as a scale limit left behind when switching to a type that
                    // hides it; the writes sit between beginInit and endInit, and updateView then
                    // redraws the form once.
                    this.getModel().beginInit();
                    this.getModel().setValue("inputminval",null);
                    this.getModel().setValue("inputmaxval",null);
                    this.getModel().setValue("datalength",null);
                    this.getModel().setValue("scalelimit",null);
                    this.getModel().setValue("earliestdate",null);
                    this.getModel().setValue("lastdate",null);
                    this.getModel().setValue("currency",null);
                    this.getModel().setValue("consumemethod",null);
                    this.checkDataType();
                    this.initMaxValueAndMinEnable();
                    // Passes false so that, when multipleinput is "1", consumemethod receives the
                    // new type's default value.
                    this.setConsumemethodSelectValue(data.getString("cycle"),newValue.getLong("id"),data.getString("multipleinput"),false);
                    this.getModel().endInit();
                    this.getView().updateView();
                }
                break;
            case "datalength":
                // A length of zero or less is cleared, so entering 0 or -3 leaves datalength
                // empty; the write of null fires this case again, but null passes the check, so it
                // stops there.
                Integer dataLength = (Integer) this.getModel().getValue("datalength");
                if(dataLength != null && dataLength <= 0){
                    this.getModel().setValue("datalength",null);
                }
                break;
            case "isextprop":
                this.extPropChangeEvent(changedArgs);
                break;
            case "areatype":
                String newAreaType = (String) changeData[0].getNewValue();
                String oldAreaType = (String) changeData[0].getOldValue();
                // An unchanged area type is ignored, so checkAreaType does not clear the country
                // for nothing.
                if(SWCStringUtils.equals(newAreaType,oldAreaType)){
                    return;
                }
                this.checkAreaType();
                break;
            case "multipleinput":
                String multipleinput = (String) changeData[0].getNewValue();
                // An empty multipleinput is ignored; otherwise maxinputtime is shown or hidden and
                // the consume-method items are rebuilt for the new choice.
                if(SWCStringUtils.isEmpty(multipleinput)){
                    return;
                }
                this.checkMultipleinput(multipleinput);
                this.setConsumemethodSelectValue(data.getString("cycle"),data.getLong("datatype.id"),multipleinput,false);
                break;
            case "oneoffconsume":
                String oneOffConsume = (String) changeData[0].getNewValue();
                if(SWCStringUtils.isEmpty(oneOffConsume)){
                    return;
                }
                break;
            case "cycle":
                ChangeData[] changeDatas = changedArgs.getChangeSet();
                String oldVal =(String)changeDatas[0].getOldValue();
                String newVal =(String)changeDatas[0].getNewValue();
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                // Only the change from "1" to "0" needs confirmation because it drops the
                // extension properties; the values are cached for confirmCallBack, which runs
                // after the user answers.
                if(SWCStringUtils.equals(oldVal,"1") && SWCStringUtils.equals(newVal,"0")){
                    // 循环项切换成非循环项
                    pageCache.put("cycleNewVal",newVal);
                    pageCache.put("cycleOldVal",oldVal);
                    this.getView().showConfirm(ResManager.loadKDString("非循环项不支持设置扩展属性，相关设置将清空，是否继续？", "BizItemEdit_11", "swc-hsbs-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CYCLE_CHANGE_CALLBACK));
                }else{
                    // Every other change is applied at once, and the flag is set first because
                    // cycleChangeEvent does nothing without it.
                    pageCache.put("cycleCanDoChange",Boolean.TRUE);
                    this.cycleChangeEvent(newVal);
                }
                break;
            case "inputminval":
            case "inputmaxval":
                // Both inputs share one check, keyed by the changed field so that the tip lands on
                // the right control.
                String inputValue = (String)changeData[0].getNewValue();
                this.checkInputValue(fieldKey,inputValue);
                break;
            case "scalelimit":
                String scaleLimit = (String)changeData[0].getNewValue();
                // Enabling is refreshed before the values are checked again, so that an empty
                // limit disables both inputs and skips the check.
                initMaxValueAndMinEnable();
                this.checkMaxValueAndMinValue(scaleLimit);
                break;
            default:break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // 获取点击按钮的标识
        String fieldKey = evt.getItemKey();
        // Handles only the two property buttons; any other item key falls through with no action.
        if (SWCStringUtils.equals(BTN_ADDPROP, fieldKey)) {
            this.openBizPropItemF7();
        }else if(SWCStringUtils.equals(BTN_DELPROP,fieldKey)){
            this.delBizPropItem();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String callBackValue = closedCallBackEvent.getActionId();
        // 关闭页面回传值获取
        if (SWCStringUtils.equals(callBackValue,"hsbs_bizitemprop")) {
            ListSelectedRowCollection rows =(ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            addBizItemPropDatas(rows);
            // Both fill steps walk the whole entry, so rows that were already present are
            // refreshed along with the new ones.
            bizItemPropEntryInputValSet();
            bizItemPropEntryDataLengthSet();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        if(SWCStringUtils.equals(callBackId,CYCLE_CHANGE_CALLBACK)){
            // On confirmation the cycle layout is applied and every property entry row is removed,
            // because a non-cycle item keeps no extension properties.
            if (MessageBoxResult.Yes.equals(result)) {
                String cycleNewVal = pageCache.get("cycleNewVal", String.class);
                pageCache.put("cycleCanDoChange",Boolean.TRUE);
                this.cycleChangeEvent(cycleNewVal);
                this.getModel().deleteEntryData("bizitempropentry");
                // 修改前扩展属性为开才需要设置
                Boolean isExtProp=(Boolean) this.getModel().getValue("isextprop");
                // When the switch is on, overExtPropChangeEvent is set before the switch is turned
                // off, so that extPropChangeEvent swallows the resulting change instead of asking
                // a second time.
                if(isExtProp != null && isExtProp){
                    pageCache.put("overExtPropChangeEvent",Boolean.TRUE);
                    this.getModel().setValue("isextprop",Boolean.FALSE);
                }
            } else {
                // On cancel cycle is set back to the cached old value "1"; that write fires
                // propertyChanged from "0" to "1", which takes the direct branch and reapplies the
                // cycle layout.
                String cycleOldVal = pageCache.get("cycleOldVal", String.class);
                this.getModel().setValue("cycle",cycleOldVal);
            }
        }else if(SWCStringUtils.equals(callBackId,EXTPROP_CHANGE_CALLBACK)){
            // On confirmation the flag lets setExtPropAndBizItemEntryStyle run once, hiding the
            // property set, and then the entry rows are cleared.
            if (MessageBoxResult.Yes.equals(result)) {
                // 关闭扩展属性提示，点击确定
                // 设置canDoChange在setExtPropAndBizItemEntryStyle方法内会生效并删除缓存
                pageCache.put("extPropCanDoChange",Boolean.TRUE);
                this.setExtPropAndBizItemEntryStyle();
                this.getModel().deleteEntryData("bizitempropentry");
            } else {
                // 关闭扩展属性提示，点击取消，还原开关
                boolean extPropOldVal = pageCache.get("extPropOldVal", Boolean.class);
                this.getModel().setValue("isextprop",extPropOldVal);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // Only save and submit convert the text inputs; other operations pass through untouched.
        if(SWCStringUtils.equals("save", operateKey) || SWCStringUtils.equals("submit", operateKey)){
            DynamicObject bizItemObj = this.getModel().getDataEntity();
            String minVal = bizItemObj.getString("inputminval");
            String maxVal = bizItemObj.getString("inputmaxval");
            // An empty input only sets the null flag to "1"; a non-empty one must parse as a
            // BigDecimal, and a parse failure cancels the operation before the max value is looked
            // at.
            if(SWCStringUtils.isEmpty(minVal)){
                this.getModel().setValue("isminvalnull","1");
            }else{
                BigDecimal minValue = null;
                try {
                    minValue = new BigDecimal(minVal);
                } catch (Exception e) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请按要求填写“最小输入值”。", "BizItemEdit_9", "swc-hsbs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Stores the plain string form, so an input of "1e3", which the regex tip rejects
                // but BigDecimal accepts, is saved as "1000".
                this.getModel().setValue("minvalue", minValue.toPlainString());
                this.getModel().setValue("isminvalnull","0");
            }
            if(SWCStringUtils.isEmpty(maxVal)){
                this.getModel().setValue("ismaxvalnull","1");
            }else{
                BigDecimal maxValue = null;
                try {
                    maxValue = new BigDecimal(maxVal);
                } catch (Exception e) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请按要求填写“最大输入值”。", "BizItemEdit_10", "swc-hsbs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                this.getModel().setValue("maxvalue", maxValue.toPlainString());
                this.getModel().setValue("ismaxvalnull","0");
            }
            // 在操作参数中标记保存
            source.getOption().setVariableValue("save", Boolean.TRUE.toString());
        }
    }

    private void extPropChangeEvent(PropertyChangedArgs event){
        SWCPageCache newPageCache = new SWCPageCache(this.getView());
        // A one-shot flag set right before the code itself rewrites isextprop; when present, the
        // change event caused by that write is consumed and the flag removed, so repeated toggling
        // settles on the last value.
        boolean overExtPropChangeEvent=Boolean.FALSE;
        if(newPageCache.get("overExtPropChangeEvent",Boolean.class)!=null){
            overExtPropChangeEvent= newPageCache.get("overExtPropChangeEvent",Boolean.class);
        }
        // 业务项目-多次密集切换扩展属性切换开关，以最后切换结果为准；
        if(overExtPropChangeEvent){
            newPageCache.remove("overExtPropChangeEvent");
            return;
        }
        ChangeData[] extPropChangeDatas = event.getChangeSet();
        // A null old or new value counts as off.
        Boolean extPropOldVal =Boolean.FALSE;
        if(extPropChangeDatas[0].getOldValue() != null){
            extPropOldVal  = (boolean)extPropChangeDatas[0].getOldValue();
        }
        Boolean extPropNewVal =Boolean.FALSE;
        if(extPropChangeDatas[0].getNewValue() != null){
            extPropNewVal = (boolean)extPropChangeDatas[0].getNewValue();
        }
        // 判断是开 => 关
        if (extPropOldVal && !extPropNewVal){
            // When enable is "1" and any entry row is flagged as audited, turning off is refused:
            // a tip is shown and the switch is restored through the one-shot flag.
            if(this.getUnAuditStatus()){
                // 业务项目是审核状态时候，判断是否存在审核过的扩展属性；如果存在审核过的扩展属性，则不能修改
                if (this.isExitAuditPropData()){
                    this.getView().showTipNotification(ResManager.loadKDString("无法修改业务项目属性，因为存在已审核过的数据。", "BizItemEdit_16", "swc-hsbs-formplugin", new Object[0]));
                    // 业务项目-多次密集切换扩展属性切换开关，以最后切换结果为准；
                    newPageCache.put("overExtPropChangeEvent",Boolean.TRUE);
                    this.getModel().setValue("isextprop", extPropOldVal );
                }else{
                    // 弹出确认，结果在confirmCallBack中处理
                    newPageCache.put("extPropOldVal",extPropOldVal);
                    newPageCache.put("extPropNewVal",extPropNewVal);
                    this.getView().showConfirm(ResManager.loadKDString("关闭扩展属性将清空业务项目属性，是否继续？", "BizItemEdit_12", "swc-hsbs-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(EXTPROP_CHANGE_CALLBACK));
                }
            }else{
                // 弹出确认，结果在confirmCallBack中处理
                newPageCache.put("extPropOldVal",extPropOldVal);
                newPageCache.put("extPropNewVal",extPropNewVal);
                this.getView().showConfirm(ResManager.loadKDString("关闭扩展属性将清空业务项目属性，是否继续？", "BizItemEdit_12", "swc-hsbs-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(EXTPROP_CHANGE_CALLBACK));
            }
        }else{
            // 设置canDoChange在setExtPropAndBizItemEntryStyle方法内会生效并删除缓存
            newPageCache.put("extPropCanDoChange",Boolean.TRUE);
            this.setExtPropAndBizItemEntryStyle();
        }
    }

    /**
     * 是否存在审核过的扩展属性
     * @return
     */
    private boolean isExitAuditPropData(){
        boolean isExit = false;
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("bizitempropentry");
        // Returns true on the first row whose propisaudit is "1"; an empty entry gives false.
        for (DynamicObject entryObj : entryColl) {
            String isAudit = entryObj.getString("propisaudit");
            if(SWCStringUtils.equals(isAudit,"1")){
                return true;
            }
        }
        return isExit;
    }

    /**
     * A successful tip carries no text and clears the field's error; a failed tip carries the
     * message.
     */
    private FieldTip showValidateTip(boolean isHide,String msg,String field){
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isHide);
        fieldTip.setFieldKey(field);
        if(!isHide){
            fieldTip.setTip(msg);
        }
        return fieldTip;
    }

    /**
     * Only data type 1010 keeps a min/max range. The stored decimals are formatted at the scale
     * limit, or at 10 places when the limit is empty, rounding half up: a minvalue of 2.345 shows
     * as "2.35" under limit "2" and as "2.3450000000" with no limit. The null flags written in
     * beforeDoOperation decide whether an input stays empty.
     */
    private void initMaxValueAndMinValue(){
        DynamicObject dataType=(DynamicObject)this.getModel().getValue("datatype");
        if(SWCObjectUtils.isEmpty(dataType)){
            return;
        }
        long dataTypeId=dataType.getLong("id");
        if(1010L == dataTypeId){
            DynamicObject bizItemObj = this.getModel().getDataEntity();
            String scaleLimit = bizItemObj.getString("scalelimit");
            BigDecimal maxVal=bizItemObj.getBigDecimal("maxvalue");
            BigDecimal minVal=bizItemObj.getBigDecimal("minvalue");
            Boolean isMinValNull=bizItemObj.getBoolean("isminvalnull");
            boolean isMaxValNull=bizItemObj.getBoolean("ismaxvalnull");
            int scale=10;
            if(StringUtils.isNotEmpty(scaleLimit)){
                scale=Integer.parseInt(scaleLimit);
            }
            if(isMinValNull){
                this.getModel().setValue("inputminval",null);
            }else{
                this.getModel().setValue("inputminval",minVal.setScale(scale, RoundingMode.HALF_UP).toPlainString());
            }
            if(isMaxValNull){
                this.getModel().setValue("inputmaxval",null);
            }else{
                this.getModel().setValue("inputmaxval",maxVal.setScale(scale, RoundingMode.HALF_UP).toPlainString());
            }
        }
    }

    /**
     * 启用状态不为10时，业务项目类型、数据长度、是否循环、编码设置为不允许编辑
     */
    private void setFiledsEnable(){
        // This method only disables these fields; nothing shown in this class enables them again.
        String enable=(String)this.getModel().getValue("enable");
        if(!"10".equals(enable)){
            this.getView().setEnable(Boolean.FALSE,new String [] {"datatype","datalength","cycle","number"});
        }
    }

    /**
     * 循环项时禁用多次录入和耗用方式字段，非初始化时多次录入置为0
     * @param cycle
     */
    private void setMultipleinputFiled(String cycle,boolean isInit){
        // For a cycle item multipleinput and consumemethod become read-only, and outside init
        // multipleinput is forced to "0", which fires its own change event and hides maxinputtime.
        Boolean isCycle = cycle.equals("1") ? Boolean.TRUE : Boolean.FALSE;
        if(isCycle){
            this.getView().setEnable(Boolean.FALSE,new String[]{"multipleinput","consumemethod"});
            if(!isInit){
                this.getModel().setValue("multipleinput","0");
            }
        } else {
            this.getView().setEnable(Boolean.TRUE,new String[]{"multipleinput","consumemethod"} );
        }
    }

    /**
     * 是否循环  切换对  业务项目结果表 生成
     */
    private void setIslistgenerateFiled(String cycle){
        // Unlike multipleinput, islistgenerate is forced to "0" for a cycle item even while the
        // record is being bound.
        Boolean isCycle = cycle.equals("1") ? Boolean.TRUE : Boolean.FALSE;
        if(isCycle){
            this.getView().setEnable(Boolean.FALSE,new String[]{"islistgenerate"});
            this.getModel().setValue("islistgenerate","0");
        } else {
            this.getView().setEnable(Boolean.TRUE,new String[]{"islistgenerate"} );
        }
    }

    /**
     * 是否循环  切换对  issalarystd 字段显示的影响
     */
    private void setIsSalaryStdFiled(String cycle){
        // The flag is visible only for a cycle item; otherwise it is hidden and reset to "0" so
        // that a hidden value is not kept.
        Boolean isCycle = SWCStringUtils.equals(cycle, "1") ? Boolean.TRUE : Boolean.FALSE;
        if(isCycle){
            this.getView().setVisible(Boolean.TRUE,new String[]{"issalarystd"});
        } else {
            this.getView().setVisible(Boolean.FALSE,new String[]{"issalarystd"} );
            this.getModel().setValue("issalarystd","0");
        }
    }

    /**
     * 多次录入方式 选择值  1 的时候 显示字段
     * @param multipleinput
     */
    private void checkMultipleinput(String multipleinput){
        // Shows maxinputtime and makes it required only when multipleinput is "1"; any other value
        // hides it and drops the requirement.
        DecimalEdit maxInputTime = (DecimalEdit)this.getControl ("maxinputtime");
        if(SWCStringUtils.equals("1",multipleinput)){
            this.getView().setVisible(Boolean.TRUE,new String[]{"maxinputtime"});
            maxInputTime.setMustInput(true);
        } else {
            this.getView().setVisible(Boolean.FALSE,new String[]{"maxinputtime"});
            maxInputTime.setMustInput(false);
        }
    }

    /**
     * 根据开关是否开启或关闭，显示扩展属性和业务项目属性字段
     */
    private void setExtPropAndBizItemEntryStyle() {
        // Runs when extPropCanDoChange is absent or true and removes the key afterwards. isextprop
        // is shown only for cycle "1", and the property set only while the switch is also on.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // canDoChange为null或者true时，执行
        boolean extPropCanDoChange=Boolean.TRUE;
        if(pageCache.get("extPropCanDoChange",Boolean.class)!=null){
            extPropCanDoChange =pageCache.get("extPropCanDoChange",Boolean.class);
        }
        if(extPropCanDoChange){
            String isCycle = (String) this.getModel().getValue("cycle");
            if(SWCStringUtils.equals(isCycle,"1")){
                this.getView().setVisible(Boolean.TRUE, new String[]{"isextprop"});
                boolean isExtProp = (boolean) this.getModel().getValue("isextprop");
                if(isExtProp){
                    this.getView().setVisible(Boolean.TRUE, new String[]{"bizitempropset"});
                }else{
                    this.getView().setVisible(Boolean.FALSE, new String[]{"bizitempropset"});
                }
            }else{
                this.getView().setVisible(Boolean.FALSE, new String[]{"isextprop", "bizitempropset"});
            }
            pageCache.remove("extPropCanDoChange");
        }
    }

    /**
     * 根据是否循环和数据类型ID设置耗用方式的下拉项
     * @param cycle
     * @param dataTypeId
     * @param multipleinput
     * @param isInitFlag
     */
    private void setConsumemethodSelectValue(String cycle,long dataTypeId, String multipleinput,boolean isInitFlag){
        // Builds the items from cycle and data type. A non-cycle item gets two items with default
        // "1" for types 1050 and 1030, six items with default "5" for 1010 and 1020, and no items
        // for any other type; a cycle item always gets six. Outside init the value is set only
        // when multipleinput is "1": a non-cycle item of type 1020 then gets "5".
        Boolean isCycle = cycle.equals("1") ? Boolean.TRUE : Boolean.FALSE;
        ComboEdit comboEdit = (ComboEdit) this.getControl("consumemethod");
        List<ComboItem> data = new ArrayList<>(10);
        String defaultValue  = null;
        if(!isCycle){
            if(1050L == dataTypeId || 1030L == dataTypeId){
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("最新","BizItemEdit_0","swc-hsbs-formplugin",new Object[0])),"1"));
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("最早","BizItemEdit_1","swc-hsbs-formplugin",new Object[0])),"2"));
                defaultValue = "1";
            } else if (1010L == dataTypeId || 1020L == dataTypeId){
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("最新","BizItemEdit_0","swc-hsbs-formplugin",new Object[0])),"1"));
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("最早","BizItemEdit_1","swc-hsbs-formplugin",new Object[0])),"2"));
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("最大","BizItemEdit_2","swc-hsbs-formplugin",new Object[0])),"3"));
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("最小","BizItemEdit_3","swc-hsbs-formplugin",new Object[0])),"4"));
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("汇总","BizItemEdit_4","swc-hsbs-formplugin",new Object[0])),"5"));
                data.add(new ComboItem(new LocaleString(ResManager.loadKDString("平均","BizItemEdit_5","swc-hsbs-formplugin",new Object[0])),"6"));
                defaultValue = "5";
            }
        } else {
            data.add(new ComboItem(new LocaleString( ResManager.loadKDString("最新","BizItemEdit_0","swc-hsbs-formplugin",new Object[0])),"1"));
            data.add(new ComboItem(new LocaleString( ResManager.loadKDString("最早","BizItemEdit_1","swc-hsbs-formplugin",new Object[0])),"2"));
            data.add(new ComboItem(new LocaleString( ResManager.loadKDString("最大","BizItemEdit_2","swc-hsbs-formplugin",new Object[0])),"3"));
            data.add(new ComboItem(new LocaleString( ResManager.loadKDString("最小","BizItemEdit_3","swc-hsbs-formplugin",new Object[0])),"4"));
            data.add(new ComboItem(new LocaleString( ResManager.loadKDString("汇总","BizItemEdit_4","swc-hsbs-formplugin",new Object[0])),"5"));
            data.add(new ComboItem(new LocaleString( ResManager.loadKDString("平均","BizItemEdit_5","swc-hsbs-formplugin",new Object[0])),"6"));
            // A cycle item is set to "1" at once when not initialising, before the multipleinput
            // check below.
            if(!isInitFlag){
                this.getModel().setValue("consumemethod","1");
            }
        }
        comboEdit.setComboItems(data);
        // During init only the items change, so the stored value is kept.
        if(isInitFlag){
            return;
        }
        if(SWCStringUtils.equals(multipleinput,"1") ){
            this.getModel().setValue("consumemethod",defaultValue);
        }
    }

    /**
     *  根据不同的类型  显示不同的字段
     */
    private void checkDataType(){
        // Both requirements are cleared first so that a requirement from the previous type does
        // not linger. Type 1010 shows min/max and a required scale limit, 1030 a required data
        // length, 1020 currency and 1050 the date range; a null or any other type hides all of
        // them.
        DynamicObject dataType=(DynamicObject)this.getModel().getValue("datatype");
        FieldEdit dataLengthField = (FieldEdit)this.getControl("datalength");
        dataLengthField.setMustInput(false);
        FieldEdit scaleLimitField = (FieldEdit)this.getControl("scalelimit");
        scaleLimitField.setMustInput(false);
        if(dataType == null){
            this.getView().setVisible(Boolean.FALSE,new String[]{"inputminval","inputmaxval","datalength","earliestdate","lastdate","currency","scalelimit"});
            return;
        }
        long dataTypeId=dataType.getLong("id");
        if(1010L == dataTypeId){

            this.getView().setVisible(Boolean.TRUE,new String[]{"inputminval","inputmaxval","scalelimit"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"datalength","earliestdate","lastdate","currency"});
            scaleLimitField.setMustInput(true);
        }else if(1030L == dataTypeId){
            this.getView().setVisible(Boolean.FALSE,new String[]{"inputminval","inputmaxval","earliestdate","lastdate","currency","scalelimit"});
            this.getView().setVisible(Boolean.TRUE,new String[]{"datalength"});
            dataLengthField.setMustInput(true);
        } else if(1020L == dataTypeId){
            this.getView().setVisible(Boolean.TRUE,new String[]{"currency"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"datalength","earliestdate","lastdate","scalelimit","inputminval","inputmaxval"});
        } else if (1050L == dataTypeId){
            this.getView().setVisible(Boolean.TRUE,new String[]{"earliestdate","lastdate"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"datalength","inputminval","inputmaxval","currency","scalelimit"});
        } else {
            this.getView().setVisible(Boolean.FALSE,new String[] {"inputminval","inputmaxval", "datalength", "earliestdate", "lastdate", "currency","scalelimit"});
        }
    }

    /**
     * 区域类型为2时显示国家/地区字段并必录，否则清空并隐藏
     */
    private void checkAreaType(){
        String areaType = (String)this.getModel().getValue("areatype");
        FieldEdit contryField=(FieldEdit)this.getControl("country");
        // Any value other than "2", including null, clears the country, so a value chosen earlier
        // does not stay behind a hidden field.
        if("2".equals(areaType)){
            this.getView().setVisible(Boolean.TRUE,new String[]{"country"});
            contryField.setMustInput(true);
        }else{
            this.getModel().setValue("country",null);
            this.getView().setVisible(Boolean.FALSE,new String[]{"country"});
            contryField.setMustInput(false);
        }
    }

    /**
     * 最大输入值和最小输入值根据小数位数限制是否可用：如果小数位数为空，不可用；否则可用
     */
    private void initMaxValueAndMinEnable(){
        // Called again after each scale limit change, before checkMaxValueAndMinValue checks the
        // inputs against the new limit.
        String scaleLimit = (String) this.getModel().getValue("scalelimit");
        if(SWCStringUtils.isEmpty(scaleLimit)){
            this.getView().setEnable(Boolean.FALSE,new String[]{"inputminval","inputmaxval"});
        }else{
            this.getView().setEnable(Boolean.TRUE,new String[]{"inputminval","inputmaxval"});
        }
    }

    /**
     * 最小输入值和最大输入值输入值校验正确  10位小数以内或空
     * @param fieldKey
     * @param inputValue
     */
    private void checkInputValue(String fieldKey,String inputValue){
        // Works in two stages: a value that fails the regex gets an error tip and stops there;
        // otherwise the tip is cleared and the scale is compared with the scale limit. For example
        // "3.14159" has scale 5, so under limit "2" an error notification is shown, while the
        // value itself stays in the field.
        String msg=ResManager.loadKDString("请输入数值（10位小数以内）或空。", "BizItemEdit_6", "swc-hsbs-formplugin", new Object[0]);
        FieldTip tip=null;
        String scaleLimit=(String)this.getModel().getValue("scalelimit");
        if(SWCStringUtils.isNotEmpty(inputValue) && !inputValue.matches(REGEX)){
            if("inputminval".equals(fieldKey)){
                tip=this.showValidateTip(false,msg,"inputminval");
            } else {
                tip=this.showValidateTip(false,msg,"inputmaxval");
            }
            this.getView().showFieldTip(tip);
            return;
        }

        if("inputminval".equals(fieldKey)){
            tip=this.showValidateTip(true,msg,"inputminval");
        } else {
            tip=this.showValidateTip(true,msg,"inputmaxval");
        }
        this.getView().showFieldTip(tip);

        if(SWCStringUtils.isNotEmpty(inputValue) && !SWCStringUtils.isEmpty(scaleLimit)){
            // Trailing zeros count, so "1.500" has scale 3.
            int scale=new BigDecimal(inputValue).scale();
            if(scale > Integer.parseInt(scaleLimit)){
                if("inputminval".equals(fieldKey)){
                    getView().showErrorNotification(
                        ResManager.loadKDString("最小输入值不符合小数位数限制。", "BizItemEdit_7", "swc-hsbs-formplugin", new Object[0]));
                }else{
                    getView().showErrorNotification(
                        ResManager.loadKDString("最大输入值不符合小数位数限制。", "BizItemEdit_8", "swc-hsbs-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 小数位数限制变更后，对当前的最大输入值和最小输入值进行校验
     * @param scaleLimit
     */
    private void checkMaxValueAndMinValue(String scaleLimit){
        // With no scale limit both inputs are disabled, so there is nothing to check.
        if(SWCStringUtils.isEmpty(scaleLimit)){
            return;
        }
        String maxValue=(String)this.getModel().getValue("inputmaxval");
        this.checkInputValue("inputmaxval",maxValue);
        String minValue=(String)this.getModel().getValue("inputminval");
        this.checkInputValue("inputminval",minValue);
    }


    private void initTips(){
        // Asks the remote service for prompts of the islistgenerate field on this entity; the last
        // string in the returned list becomes the text tip, and an empty list gives an empty tip.
        List<String> promptString=(List<String>)SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSService", "queryPromptForString",
                new Object[]{this.getModel().getDataEntityType().getName(), "islistgenerate",this.getModel().getDataEntity()});
        String tipsValue = "";
        for(String entry:promptString){
            tipsValue = entry;
        }
        Tips tips = new Tips();
        tips.setType("text");
        tips.setContent(new LocaleString(tipsValue));
        TipsSupport control = (TipsSupport) getControl("islistgenerate");
        control.addTips(tips);
    }


    /**
     * Applies the cycle layout only while cycleCanDoChange is true, then removes the key so that a
     * later call needs the flag set again.
     */
    private void cycleChangeEvent(String cycleNewVal) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Both callers, the direct branch in propertyChanged and the confirmed branch in
        // confirmCallBack, put the flag into the cache before calling.
        boolean cycleCanDoChange = pageCache.get("cycleCanDoChange",Boolean.class);
        if(cycleCanDoChange){
            DynamicObject data = this.getModel().getDataEntity();
            this.setMultipleinputFiled(cycleNewVal,false);
            this.setIslistgenerateFiled(cycleNewVal);
            this.setIsSalaryStdFiled(cycleNewVal);
            long dataTypeId = data.getLong("datatype.id");
            // A datatype id of 0 means no type is selected, so the dropdown is left as it is.
            if(dataTypeId != 0){
                String multipleInput = data.getString("multipleinput");
                this.setConsumemethodSelectValue(cycleNewVal,dataTypeId,multipleInput,false);
            }
            this.setExtPropAndBizItemEntryStyle();
            // 业务项目设置为循环项时，最大可录入次数值设为0
            if(SWCStringUtils.equals(cycleNewVal,"1")){
                this.getModel().setValue("maxinputtime",0);
            }
            pageCache.remove("cycleCanDoChange");
        }
    }

    /**
     * 打开业务项目属性F7选择页面
     */
    private void openBizPropItemF7() {
        // 只过滤状态为“C - 已审核”，并且启用状态为“已启用”的数据
        DynamicObject data = this.getModel().getDataEntity(true);
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject createOrgObj = this.getModel().getDataEntity().getDynamicObject("createorg");
        Long createOrgId = createOrgObj.getLong("id");
        QFilter createOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitemprop", createOrgId);
        if(createOrgFilter != null){
            qFilter.and(createOrgFilter);
        }

        // 排除已选择的数据
        DynamicObjectCollection entry = data.getDynamicObjectCollection("bizitempropentry");
        Set<Long> idList = new HashSet<>(16);
        if(entry.size() > 0){
            // Ids already referenced in the entry are excluded so that the same property cannot be
            // added twice.
            idList.addAll(entry.stream()
                    .map(obj -> obj.getLong("bizitemprop.id"))
                    .collect(Collectors.toSet()));
        }
        if(idList.size() > 0){
            qFilter.and("id", "not in", idList);
        }

        // F7列表设置
        ListShowParameter showParameter = new ListShowParameter();
        // 弹框展开，模式窗口
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 列表是 业务项目属性 列表
        showParameter.setBillFormId("hsbs_bizitemprop");
        // 形态是F7列表
        showParameter.setFormId("bos_listf7");
        // F7宽高设置
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // 多选
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(false);
        showParameter.setHasRight(true);
        // Call Back
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsbs_bizitemprop"));
        showParameter.getListFilterParameter().setFilter(qFilter);
        this.getView().showForm(showParameter);
    }

    /**
     * 删除业务项目属性，已审核的不能被删
     */
    private void delBizPropItem(){
        Long bizItemId = (Long) this.getModel().getValue("id");
        // An unsaved item, with id null or 0, deletes the selected rows directly without checking
        // audit flags.
        if(bizItemId == null || bizItemId == 0L){
            this.getView().invokeOperation("deleteentry");
        }else{
            // 未选择要执行的数据
            DynamicObjectCollection bizItemPropColl = this.getModel().getEntryEntity("bizitempropentry");
            if (bizItemPropColl == null || bizItemPropColl.size() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "BizItemEdit_13", "swc-hsbs-formplugin", new Object[0]));
                return;
            }
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("bizitempropentry");
            int[] selectRows = entryGrid.getSelectRows();
            if(selectRows == null || selectRows.length == 0){
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "BizItemEdit_13", "swc-hsbs-formplugin", new Object[0]));
            }else{
                // Selected rows are split by propisaudit: audited ones collect their property
                // number for the failure list, the others keep their row index for deletion.
                List<String> auditList = new ArrayList<>(10);
                List<Integer> unAuditList = new ArrayList<>(10);
                for (int selectRow : selectRows) {
                    DynamicObject entryObj = bizItemPropColl.get(selectRow);
                    String isAudit = entryObj.getString("propisaudit");
                    if(SWCStringUtils.equals(isAudit,"1")){
                        DynamicObject bizItemObj = entryObj.getDynamicObject("bizitemprop");
                        String bizItemNumber = bizItemObj.getString("number");
                        auditList.add(bizItemNumber);
                    }else{
                        unAuditList.add(selectRow);
                    }
                }
                // With no audited rows, the plain delete runs only if something was selected; with
                // only audited rows nothing is deleted and every selected row is reported as
                // failed.
                if (auditList.size() == 0){
                    if(unAuditList.size() != 0){
                        this.getView().invokeOperation("deleteentry");
                    }
                }else {
                    if (unAuditList.size() == 0) {
                        this.showDelFailF7(auditList,auditList.size());
                    }else{
                        if(unAuditList.size() > 0){
                            // In the mixed case the grid selection is narrowed to the unaudited
                            // rows before deleteentry, so audited rows survive. For example, with
                            // 5 selected and 2 audited, 3 rows are deleted and the dialog reports
                            // 5 total, 3 succeeded and 2 failed.
                            int[] delIndex = new int[unAuditList.size()];
                            for(int i=0; i<unAuditList.size();i++){
                                delIndex[i] = unAuditList.get(i);
                            }
                            entryGrid.selectRows(delIndex, 1);
                            this.getView().invokeOperation("deleteentry");
                        }
                        this.getView().updateView("bizitempropentry");
                        this.showDelFailF7(auditList,selectRows.length);
                    }
                }
            }
        }
    }

    /**
     * 删除数据错误信息合并展示
     * @param delList
     */
    private void showDelFailF7(List<String> delList,int totalCount) {
        // Success is counted as the total minus the failures; each failed property number adds one
        // line to the error text shown in the result form.
        int failCount = delList.size();
        // 获取前端容器并初始化
        FormShowParameter parameters = new FormShowParameter();
        // 弹框展开，模式窗口
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        // 操作结果页面
        parameters.setFormId("bos_operationresult");
        //自定义参数
        parameters.setCustomParam("hasMore", false);
        parameters.setShowTitle(false);
        String titleTpl = ResManager.loadKDString("共{0}条数据，删除成功{1}条，失败{2}条。", "BizItemEdit_14", "swc-hsbs-formplugin", new Object[0]);
        String title = MessageFormat.format(titleTpl, totalCount, totalCount - failCount, failCount);
        parameters.setCustomParam("title", title);
        // 遍历数据组装信息字符串 | 业务项目的属性已审核 ，不能删除。
        StringBuilder errorMsg = new StringBuilder();
        String errorTpl = ResManager.loadKDString("{0}：该项目的属性已审核 ，不能删除。\r\n", "BizItemEdit_15", "swc-hsbs-formplugin", new Object[0]);
        for (String delNumber : delList) {
            errorMsg.append(MessageFormat.format(errorTpl, delNumber));
        }
        // 将错误信息传入F7
        parameters.setCustomParam("errorMsg", errorMsg.toString());
        // 显示界面
        this.getView().showForm(parameters);
    }


    private void addBizItemPropDatas(ListSelectedRowCollection selectedRows){
        // Nothing is added when the list was closed without a selection.
        if(selectedRows == null || selectedRows.size() == 0){
            return;
        }
        List<Long> bizItemPropIdList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow listSelectedRow : selectedRows) {
            long bizItemPropId = (long) listSelectedRow.getPrimaryKeyValue();
            bizItemPropIdList.add(bizItemPropId);
        }
        BizItemService bizItemService = new BizItemService();
        // Data lengths for all selected properties are fetched in one batch call; an id missing
        // from the map gets a null data length.
        Map<Long, Integer> propDataLenMap = bizItemService.batchGetBizItemPropDataLen(bizItemPropIdList);
        AbstractFormDataModel model=(AbstractFormDataModel)this.getModel();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("bizitemprop");
        vs.addField("propdatalength");
        for (ListSelectedRow listSelectedRow : selectedRows) {
            long bizItemPropId = (long) listSelectedRow.getPrimaryKeyValue();
            vs.addRow(new Object[]{bizItemPropId,propDataLenMap.get(bizItemPropId)});
        }
        // All rows are created in one batch call with the property reference and data length
        // filled in, and the entry is redrawn afterwards.
        model.beginInit();
        model.batchCreateNewEntryRow("bizitempropentry",vs);
        model.endInit();
        getView().updateView("bizitempropentry");
    }

    /**
     * Returns true only when enable is "1"; extPropChangeEvent uses it to decide whether audited
     * rows block turning the switch off.
     */
    private boolean getUnAuditStatus(){
        boolean isAudit = Boolean.FALSE;
        String enable=(String)getModel().getValue("enable");
        // 是否是已审核状态
        if(SWCStringUtils.equals(enable,"1")){
            isAudit=Boolean.TRUE;
        }
        return isAudit;
    }

    /**
     * For each entry row whose property has data type 1010, the property's stored min/max is
     * formatted into the row the same way initMaxValueAndMinValue does it for the item: half-up at
     * the property's scale limit, or at 10 places. Rows without a property or type are skipped.
     */
    private void bizItemPropEntryInputValSet(){
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("bizitempropentry");
        if(entryColl == null || entryColl.size() == 0){
            return;
        }
        // 业务项目属性为数值类型时，将其最小输入值/最大输入值带到分录上
        int size = entryColl.size();
        for(int i=0; i < size; i++){
            DynamicObject entryObj = entryColl.get(i);
            DynamicObject bizItemPropObj = entryObj.getDynamicObject("bizitemprop");
            if(SWCObjectUtils.isEmpty(bizItemPropObj)){
                continue;
            }
            DynamicObject dataType=bizItemPropObj.getDynamicObject("datatype");
            if(SWCObjectUtils.isEmpty(dataType)){
                 continue;
            }
            long dataTypeId=dataType.getLong("id");
            if(1010L == dataTypeId){
                String scaleLimit = bizItemPropObj.getString("scalelimit");
                BigDecimal maxVal=bizItemPropObj.getBigDecimal("maxvalue");
                BigDecimal minVal=bizItemPropObj.getBigDecimal("minvalue");
                String isMinValNull=bizItemPropObj.getString("isminvalnull");
                String isMaxValNull=bizItemPropObj.getString("ismaxvalnull");
                int scale=10;
                if(StringUtils.isNotEmpty(scaleLimit)){
                    scale=Integer.parseInt(scaleLimit);
                }
                // Here the null flags are read as strings, and "1" leaves the row value empty.
                if(SWCStringUtils.equals(isMinValNull, "1")){
                    this.getModel().setValue("propinputminval",null,i);
                }else{
                    this.getModel().setValue("propinputminval",minVal.setScale(scale, RoundingMode.HALF_UP).toPlainString(),i);
                }
                if(SWCStringUtils.equals(isMaxValNull, "1")){
                    this.getModel().setValue("propinputmaxval",null,i);
                }else {
                    this.getModel().setValue("propinputmaxval",maxVal.setScale(scale, RoundingMode.HALF_UP).toPlainString(),i);
                }
            }
        }
    }

    /**
     * 在选择业务项目属性后，带入分录上展示并且同时带入数据长度值
     */
    private void bizItemPropEntryDataLengthSet(){
        // Copies each referenced property's datalength into the row's propdatalength; a null
        // length leaves the row's existing value, such as the one set in addBizItemPropDatas,
        // unchanged.
        DynamicObjectCollection propEntryColl = this.getModel().getEntryEntity("bizitempropentry");
        if (propEntryColl == null || propEntryColl.size() == 0) {
            return;
        }
        for (int i = 0; i < propEntryColl.size(); i++) {
            DynamicObject propEntryObj = propEntryColl.get(i);
            DynamicObject bizItemPropObj = propEntryObj.getDynamicObject("bizitemprop");
            if (!SWCObjectUtils.isEmpty(bizItemPropObj)) {
                Integer propDataLen = (Integer)bizItemPropObj.get("datalength");
                if (propDataLen != null){
                    // 设置分录字段“数据长度”
                    this.getModel().setValue("propdatalength", propDataLen, i);
                }
            }
        }
    }
}

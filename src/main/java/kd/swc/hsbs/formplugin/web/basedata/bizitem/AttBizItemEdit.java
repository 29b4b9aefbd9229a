/*
 * Drives the edit form of a business item. The selected data type id decides which value fields
 * are visible, required and selectable, and the area type decides whether country is shown and
 * required. Minimum and maximum inputs are kept as text in inputminval and inputmaxval. They are
 * checked against a numeric pattern and the chosen scale as they change, and before save or submit
 * they are turned into minvalue and maxvalue plus isminvalnull and ismaxvalnull flags. On load,
 * afterBindData runs the same helpers, writes the stored numbers back rounded to the scale, and
 * marks the model unchanged.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FieldTip;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.util.StringUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class AttBizItemEdit extends SWCDataBaseEdit {

    /**
     * Accepts an optional sign, one or more digits and, optionally, a dot followed by 1 to 10
     * digits: "-12.5" and "+3" match, while ".5", "1." and "1e3" do not.
     */
    private static final String REGEX = "^(\\-|\\+)?\\d+(\\.\\d{1,10})?$";

    /**
     * 不可见的字段如果赋值了，直接关闭页面，会提示字段被修改
     **/
    @Override
    public void afterBindData(EventObject eventObject) {
        // Everything that depends on the type is hidden first. checkDataType then shows only the
        // fields for the current data type, and checkAreaType shows country again when the area
        // type is "2".
        getView().setVisible(Boolean.FALSE, new String[] { "inputminval", "scalelimit", "inputmaxval", "datalength", "country" });

        // checkAreaType may clear country and setConsumemethodSelectValue may set consumemethod to
        // "5", so these helpers change values as well as visibility. The final
        // setDataChanged(false) undoes the dirty state those writes cause.
        DynamicObject data = getModel().getDataEntity();
        // 数据类型值修改时，设置各个字段的值和是否可见
        checkDataType();
        // 初始化最最大值最大小值的是否可用
        initMaxValueAndMinEnable();
        // 地区类型修改
        checkAreaType();
        // 根据数据类型设置计算依据的可选项
        setConsumemethodSelectValue(data.getLong("datatype.id"));
        // 设置数据类型、编码等的可用性
        setFiledsEnable();
        // 根据保留的小数位数重置最大输入值和最小输入值
        initMaxValueAndMinValue();

        // 绑定数据后，设置面板的值不修改
        getModel().setDataChanged(false);

    }

    /**
     * 保存、提交、撤销提交、反审核操作后，更新视图
     * 
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Save and submit refresh only when the operation succeeded; unaudit and unsubmit reapply
        // field enabling and refresh whatever the result.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                if (operationResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "unaudit":
            case "unsubmit":
                // 设置数据类型、编码等的可用性
                setFiledsEnable();
                // setFiledsEnable only ever disables fields, so this call cannot enable them
                // again.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        // Only the first entry of the change set is read, and fields not listed below are ignored.
        String fieldKey = changedArgs.getProperty().getName();
        ChangeData[] changeData = changedArgs.getChangeSet();
        switch (fieldKey) {
            case "datatype":
                // A cleared (null) data type, or an unchanged one, leaves every dependent field as
                // it is.
                DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
                // 数据类型和之前不一样时才修改
                if (newValue != null && !newValue.equals(changeData[0].getOldValue())) {
                    // 设置开始初始化
                    getModel().beginInit();
                    // Each value that depends on the type is cleared, so nothing typed under the
                    // old data type survives. consumemethod is cleared too and may be set back to
                    // "5" by setConsumemethodSelectValue.
                    getModel().setValue("inputminval", null);
                    getModel().setValue("inputmaxval", null);
                    getModel().setValue("datalength", null);
                    getModel().setValue("scalelimit", null);
                    getModel().setValue("earliestdate", null);
                    getModel().setValue("lastdate", null);
                    getModel().setValue("currency", null);
                    getModel().setValue("consumemethod", null);
                    checkDataType();
                    initMaxValueAndMinEnable();
                    setConsumemethodSelectValue(newValue.getLong("id"));
                    // 设置结束初始化
                    getModel().endInit();
                    // 设置字段不可见
                    getView().updateView();
                }
                break;
            case "datalength":
                // 限制输入一个非零正整数
                Integer dataLength = (Integer) getModel().getValue("datalength");
                // Zero and negative lengths are cleared. Null passes this check, so an empty
                // length is caught only by the required flag that checkDataType sets.
                if (dataLength != null && dataLength <= 0) {
                    getModel().setValue("datalength", null);
                }
                break;
            case "areatype":
                // 计算地区类型
                String newAreaType = (String) changeData[0].getNewValue();
                String oldAreaType = (String) changeData[0].getOldValue();
                // Nothing happens when the area type did not actually change, which keeps a chosen
                // country from being cleared.
                if (SWCStringUtils.equals(newAreaType, oldAreaType)) {
                    return;
                }
                checkAreaType();
                break;
            case "inputminval":
            case "inputmaxval":
                // 最小输入的值
                String inputValue = (String) changeData[0].getNewValue();
                // Validation only shows tips or errors; the typed text stays in the field either
                // way.
                checkInputValue(fieldKey, inputValue);
                break;
            case "scalelimit":
                // 查看小数位数是否为空
                String scaleLimit = (String) changeData[0].getNewValue();
                // The inputs are enabled or disabled first, then both existing bounds are checked
                // again against the new scale. For example, a maximum of "1.234" with the scale
                // changed to "2" raises the maximum-value error.
                initMaxValueAndMinEnable();
                checkMaxValueAndMinValue(scaleLimit);
                break;
            default:
                break;
        }
    }

    /**
     * 操作之前，将最小、最大输入值取值作为处理后的最大值和最小值放到前端
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs for save and submit only. Each bound is parsed, stored as plain text in minvalue or
        // maxvalue, and flagged with "0"; an empty bound sets its flag to "1" and leaves the
        // stored value unchanged. For example, "0012.50" is stored as "12.50", and "1E3" parses
        // and is stored as "1000".
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // 仅当为保存或提交的操作时，才去验证界面值并放值
        if (SWCStringUtils.equals("save", operateKey) || SWCStringUtils.equals("submit", operateKey)) {
            DynamicObject bizItemObj = getModel().getDataEntity();
            String minVal = bizItemObj.getString("inputminval");
            String maxVal = bizItemObj.getString("inputmaxval");
            if (SWCStringUtils.isEmpty(minVal)) {
                this.getModel().setValue("isminvalnull", "1");
            } else {
                BigDecimal minValue = null;
                try {
                    minValue = new BigDecimal(minVal);
                } catch (Exception e) {
                    getView().showTipNotification(ResManager.loadKDString("请按要求填写“最小输入值”。", "BizItemEdit_9",
                        "swc-hsbs-formplugin", new Object[0]));
                    // A bound that does not parse shows a tip and cancels the operation. Returning
                    // here also skips the maximum check and the option variable below.
                    args.setCancel(true);
                    return;
                }
                this.getModel().setValue("minvalue", minValue.toPlainString());
                this.getModel().setValue("isminvalnull", "0");
            }
            if (SWCStringUtils.isEmpty(maxVal)) {
                this.getModel().setValue("ismaxvalnull", "1");
            } else {
                BigDecimal maxValue = null;
                try {
                    maxValue = new BigDecimal(maxVal);
                } catch (Exception e) {
                    getView().showTipNotification(ResManager.loadKDString("请按要求填写“最大输入值”。", "BizItemEdit_10",
                        "swc-hsbs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                this.getModel().setValue("maxvalue", maxValue.toPlainString());
                this.getModel().setValue("ismaxvalnull", "0");
            }
            // Set only when both bounds were empty or parsed; the value is the text "true" under
            // the variable name save.
            source.getOption().setVariableValue("save", Boolean.TRUE.toString());
        }
    }

    /**
     * Builds a field tip for one field: isHide true marks it successful with no text, while false
     * attaches msg as the tip text.
     */
    private FieldTip showValidateTip(boolean isHide, String msg, String field) {
        FieldTip fieldTip = new FieldTip();
        // 是否隐藏
        fieldTip.setSuccess(isHide);
        // 控件key
        fieldTip.setFieldKey(field);
        if (!isHide) {
            fieldTip.setTip(msg);
        }
        return fieldTip;
    }

    /**
     * 根据小数保留位数初始化最大最小输入值 格式为四舍五入到X位小数
     */
    private void initMaxValueAndMinValue() {
        // Applies only to data type 1010. Stored bounds are rounded HALF_UP to scalelimit, or to
        // 10 places when scalelimit is empty, and written to the inputs. With minvalue 2.345 and
        // scale "2" the input shows "2.35", and with scale "0" the value 2.5 shows "3". A set null
        // flag empties the input instead.
        DynamicObject dataType = (DynamicObject) getModel().getValue("datatype");
        // 如果数据类型为空
        if (SWCObjectUtils.isEmpty(dataType)) {
            return;
        }
        long dataTypeId = dataType.getLong("id");
        // 当数据类型带小数位数时，去根据小数位数重置最大最小输入框
        if (1010L == dataTypeId) {
            DynamicObject bizItemObj = getModel().getDataEntity();
            // 小数位设置
            String scaleLimit = bizItemObj.getString("scalelimit");
            BigDecimal maxVal = bizItemObj.getBigDecimal("maxvalue");
            BigDecimal minVal = bizItemObj.getBigDecimal("minvalue");
            Boolean isMinValNull = bizItemObj.getBoolean("isminvalnull");
            boolean isMaxValNull = bizItemObj.getBoolean("ismaxvalnull");
            // 小数位数
            int scale = 10;
            if (StringUtils.isNotEmpty(scaleLimit)) {
                scale = Integer.parseInt(scaleLimit);
            }
            // 如果之前保存的用户设置的最小输入值，则放入界面 ; 如果之前保存的用户没有设置最小输入值，最小输入框的值为空
            if (isMinValNull) {
                this.getModel().setValue("inputminval", null);
            } else {
                this.getModel().setValue("inputminval", minVal.setScale(scale, RoundingMode.HALF_UP).toPlainString());
            }
            // 如果之前保存的用户设置的最大输入值，则放入界面 ; 如果之前保存的用户没有设置最大输入值，最大输入框的值为空
            if (isMaxValNull) {
                this.getModel().setValue("inputmaxval", null);
            } else {
                this.getModel().setValue("inputmaxval", maxVal.setScale(scale, RoundingMode.HALF_UP).toPlainString());
            }
        }
    }

    /**
     * 在提交或审核后，设置不可输入
     */
    private void setFiledsEnable() {
        // Disables type, length, number, item type and calculation basis whenever enable is
        // anything other than "10", null included.
        String enable = (String) getModel().getValue("enable");
        if (!"10".equals(enable)) {
            this.getView().setEnable(Boolean.FALSE, new String[] { "datatype", "datalength", "number", "attitemtype", "consumemethod" });
        }
    }

    /**
     * 设置“计算依据”选择
     * 
     * @param dataTypeId 数据类型id
     */
    private void setConsumemethodSelectValue(long dataTypeId) {
        // Rebuilds the calculation-basis options from the data type id. Ids 1050 and 1030 get
        // options "1" and "2", ids 1010 and 1020 get only "5", which is also selected, and any
        // other id leaves the list empty.
        ComboEdit comboEdit = this.getControl("consumemethod");
        List<ComboItem> data = new ArrayList<>(10);
        // 数据类型是文本或者日期时，要设置最新取值和最早取值
        if (1050L == dataTypeId || 1030L == dataTypeId) {
            data.add(
                new ComboItem(new LocaleString(ResManager.loadKDString("最新", "BizItemEdit_0", "swc-hsbs-formplugin", new Object[0])),
                    "1"));
            data.add(
                new ComboItem(new LocaleString(ResManager.loadKDString("最早", "BizItemEdit_1", "swc-hsbs-formplugin", new Object[0])),
                    "2"));
            // 数据类型是数字或金额时，要设置USUM(汇总)
        } else if (1010L == dataTypeId || 1020L == dataTypeId) {
            data.add(
                new ComboItem(new LocaleString(ResManager.loadKDString("汇总", "BizItemEdit_4", "swc-hsbs-formplugin", new Object[0])),
                    "5"));
            // The single available option is selected at once, which also overwrites a stored
            // value when the form loads.
            getModel().setValue("consumemethod", "5");
        }
        comboEdit.setComboItems(data);
    }

    /**
     * 设置可见属性
     */
    private void checkDataType() {
        // Both required flags are reset first, so a previous type's requirement never lingers.
        // Then 1010 shows the bounds and a required scale, 1030 shows only a required length, 1020
        // shows only currency, and 1050 shows the two dates. Any other id hides all of these
        // fields.
        DynamicObject dataType = (DynamicObject) getModel().getValue("datatype");
        // 数据长度
        FieldEdit dataLengthField = this.getControl("datalength");
        dataLengthField.setMustInput(false);
        // 小数位数
        FieldEdit scaleLimitField = this.getControl("scalelimit");
        scaleLimitField.setMustInput(false);
        // With no data type, every dependent field is hidden and neither length nor scale is
        // required.
        if (dataType == null) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "inputminval", "inputmaxval", "datalength", "earliestdate", "lastdate", "currency", "scalelimit" });
            return;
        }
        long dataTypeId = dataType.getLong("id");
        if (1010L == dataTypeId) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "inputminval", "inputmaxval", "scalelimit" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "datalength", "earliestdate", "lastdate", "currency" });
            scaleLimitField.setMustInput(true);
        } else if (1030L == dataTypeId) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "inputminval", "inputmaxval", "earliestdate", "lastdate", "currency", "scalelimit" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "datalength" });
            dataLengthField.setMustInput(true);
        } else if (1020L == dataTypeId) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "currency" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "datalength", "earliestdate", "lastdate", "scalelimit", "inputminval", "inputmaxval" });
        } else if (1050L == dataTypeId) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "earliestdate", "lastdate" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "datalength", "inputminval", "inputmaxval", "currency", "scalelimit" });
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { "inputminval", "inputmaxval", "datalength", "earliestdate", "lastdate", "currency", "scalelimit" });
        }
    }

    /**
     * 在地区类型修改时，判断修改情况
     */
    private void checkAreaType() {
        // Area type "2" shows country and makes it required. Any other value, null included,
        // clears country and hides it, so switching away loses the chosen country.
        String areaType = (String) getModel().getValue("areatype");
        FieldEdit contryField = this.getControl("country");
        // 地区类型为条件地区时，国家可选、必填
        if ("2".equals(areaType)) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "country" });
            contryField.setMustInput(true);
        } else {
            getModel().setValue("country", null);
            this.getView().setVisible(Boolean.FALSE, new String[] { "country" });
            contryField.setMustInput(false);
        }
    }

    /**
     * 初始化最大最小输入框
     */
    private void initMaxValueAndMinEnable() {
        // 小数位数
        String scaleLimit = (String) getModel().getValue("scalelimit");
        // 当小数位数是是空的时候，去控制最大最小输入框不可输入
        if (SWCStringUtils.isEmpty(scaleLimit)) {
            // The bound inputs stay disabled until a scale is chosen; checkInputValue compares
            // decimal places only against a non-empty scale.
            this.getView().setEnable(Boolean.FALSE, new String[] { "inputminval", "inputmaxval" });
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] { "inputminval", "inputmaxval" });
        }
    }

    /**
     * 根据正则先判断输入的是否是正确的数字 然后判断输入了几位小数，比对设置的保留位数，看是否一致
     */
    private void checkInputValue(String fieldKey, String inputValue) {
        // 输入数值不符合要求，则提示错误
        String msg = ResManager.loadKDString("请输入数值（10位小数以内）或空。", "BizItemEdit_6", "swc-hsbs-formplugin", new Object[0]);
        // The pattern is checked first, and a non-matching value shows the tip on that field and
        // stops. Otherwise the tip is set to success. When both the value and scalelimit are
        // present, the value's decimal count is compared with scalelimit; for example, "3.125" has
        // scale 3 and fails a limit of "2".
        FieldTip tip = null;
        String scaleLimit = (String) getModel().getValue("scalelimit");
        // 当最大输入值或者最小输入值不为空，且不符合正则的时候，给错误提示
        if ((SWCStringUtils.isNotEmpty(inputValue)) && (!inputValue.matches(REGEX))) {
            if ("inputminval".equals(fieldKey)) {
                tip = showValidateTip(false, msg, "inputminval");
            } else {
                tip = showValidateTip(false, msg, "inputmaxval");
            }
            getView().showFieldTip(tip);
            return;
        } else {
            if ("inputminval".equals(fieldKey)) {
                tip = showValidateTip(true, msg, "inputminval");
            } else {
                tip = showValidateTip(true, msg, "inputmaxval");
            }
            getView().showFieldTip(tip);

            if ((SWCStringUtils.isNotEmpty(inputValue)) && (!SWCStringUtils.isEmpty(scaleLimit))) {
                // 判断小数位数，大于小数点设置的位数的则提示不符合小数位数限制
                int scale = new BigDecimal(inputValue).scale();
                if (scale > Integer.parseInt(scaleLimit)) {
                    if ("inputminval".equals(fieldKey)) {
                        getView().showErrorNotification(
                            ResManager.loadKDString("最小输入值不符合小数位数限制。", "BizItemEdit_7", "swc-hsbs-formplugin", new Object[0]));
                    } else {
                        getView().showErrorNotification(
                            ResManager.loadKDString("最大输入值不符合小数位数限制。", "BizItemEdit_8", "swc-hsbs-formplugin", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * 当界面修改小数位数时，需要去根据设置的值，去重新校验最大值和最小值
     * 
     * @param scaleLimit
     */
    private void checkMaxValueAndMinValue(String scaleLimit) {

        // An empty scale skips the new check, so tips already shown on the bounds stay as they
        // were.
        if (!SWCStringUtils.isEmpty(scaleLimit)) {
            // 最大值
            String maxValue = (String) getModel().getValue("inputmaxval");
            checkInputValue("inputmaxval", maxValue);
            // 最小值
            String minValue = (String) getModel().getValue("inputminval");
            checkInputValue("inputminval", minValue);
        }
    }

}

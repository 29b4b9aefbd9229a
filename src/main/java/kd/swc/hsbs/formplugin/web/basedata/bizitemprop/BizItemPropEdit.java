/*
 * Drives the edit form for a business item property, showing only the fields that suit the chosen
 * data type and checking the numeric minimum and maximum inputs. Typed bounds live in the text
 * fields inputminval and inputmaxval, while saved bounds live in minvalue and maxvalue plus the
 * flags isminvalnull and ismaxvalnull. Before save or submit the text is parsed into the stored
 * fields. On load the stored values are rounded back into the text fields at the scalelimit
 * precision. Input edits are checked against a decimal pattern and against scalelimit, and only
 * give tips or notifications.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitemprop;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FieldTip;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.util.StringUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.hsbs.common.enums.DataTypeEnum;

/**
 * The BizItemPropEdit FormPlugin
 */
public class BizItemPropEdit extends SWCDataBaseEdit {

	/**
	 * Accepts an optional sign, digits and at most ten fractional digits, so "-12.5" matches while
	 * "1e5", ".5" and eleven decimals do not.
	 */
	private static final String REGEX = "^(\\-|\\+)?\\d+(\\.\\d{1,10})?$";

	/**
	 * The order matters: visibility first, then editability, then filling the bound text fields,
	 * and last resetting the dirty flag so those programmatic setValue calls do not count as user
	 * changes.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		propParamSetByDataType();
		initMaxValueAndMinEnable();
		setFiledsEnable();
		initMaxValueAndMinValue();
		getModel().setDataChanged(false);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
		String fieldKey = propertyChangedArgs.getProperty().getName();
		ChangeData[] changeData = propertyChangedArgs.getChangeSet();
		// A new data type hides or shows fields and empties every type-specific value, so values
		// from the old type never carry over.
		if (SWCStringUtils.equals(fieldKey, "datatype")) {
			propParamSetByDataType();
			// 所有字段的值清空
			clearInputValue("datalength", "scalelimit", "inputminval", "inputmaxval", "earliestdate", "lastdate");
		} else if (SWCStringUtils.equals(fieldKey, "scalelimit")) {
			// A new decimal limit re-enables the bound inputs when it is filled and re-checks any
			// bounds already typed against it.
			String scaleLimit = (String) changeData[0].getNewValue();
			initMaxValueAndMinEnable();
			checkMaxValueAndMinValue(scaleLimit);
		} else if (SWCStringUtils.equals(fieldKey, "inputminval") || SWCStringUtils.equals(fieldKey, "inputmaxval")) {
			String inputValue = (String) changeData[0].getNewValue();
			checkInputValue(fieldKey, inputValue);
		}
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate source = (FormOperate) args.getSource();
		String opt = source.getOperateKey();
		// The text bounds are parsed here, because edit-time checks only warn and do not block the
		// operation.
		if (SWCStringUtils.equals("save", opt) || SWCStringUtils.equals("submit", opt)) {
			DynamicObject bizItemObj = getModel().getDataEntity();
			// 得到原始输入的最大最小值
			String minVal = bizItemObj.getString("inputminval");
			String maxVal = bizItemObj.getString("inputmaxval");
			// An empty bound is stored only as flag "1" and minvalue is left untouched, so the
			// flag, not the number, marks the absence.
			if (SWCStringUtils.isEmpty(minVal)) {
				getModel().setValue("isminvalnull", "1");
			} else {
				BigDecimal minValue = null;
				try {
					// BigDecimal parsing is what gates saving; on failure the operation is
					// cancelled before the maximum is looked at.
					minValue = new BigDecimal(minVal);
				} catch (Exception ex) {
					this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“最小输入值”。",
							"BizItemPropEdit_3", "swc-hsbs-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				// Stored in plain notation, so for example "0012.50" becomes "12.50".
				getModel().setValue("minvalue", minValue.toPlainString());
				getModel().setValue("isminvalnull", "0");
			}
			if (SWCStringUtils.isEmpty(maxVal)) {
				getModel().setValue("ismaxvalnull", "1");
			} else {
				BigDecimal maxValue = null;
				try {
					maxValue = new BigDecimal(maxVal);
				} catch (Exception ex) {
					this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“最大输入值”。",
							"BizItemPropEdit_4", "swc-hsbs-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				getModel().setValue("maxvalue", maxValue.toPlainString());
				getModel().setValue("ismaxvalnull", "0");
			}
			// This is reached only when both bounds are empty or parse, and it marks the operation
			// option before it runs.
			source.getOption().setVariableValue("save", Boolean.TRUE.toString());
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch (operateKey) {
			// After unaudit the enable status may have changed, so the lock on data type and
			// length is applied again.
			case "unaudit":
				setFiledsEnable();
				break;
			case "submit": {
				OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
				// A successful save or submit refreshes the form, which reloads through
				// beforeBindData and rounds the stored bounds again.
				if (operationResult.isSuccess()){
					this.getView().invokeOperation("refresh");
				}
			}
			break;
			case "save": {
				OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
				if (operationResult.isSuccess()){
					this.getView().invokeOperation("refresh");
				}
				break;
			}
			default:
				break;
		}
	}
	/**
	 * 使用状态不为“10”时，禁用数据类型、数据长度
	 */
	private void setFiledsEnable(){
		String enable = (String)getModel().getValue("enable");
		// Any enable value other than "10", null included, locks both fields, and nothing here
		// unlocks them again.
		if(!"10".equals(enable)){
			this.getView().setEnable(Boolean.FALSE,new String[]{"datatype","datalength"});
		}
	}
	/**
	 * 检查最大和最小值
	 * 
	 * @param scaleLimit
	 */
	private void checkMaxValueAndMinValue(String scaleLimit) {
		// With no limit there is nothing to check the scale against, and the inputs are disabled
		// anyway.
		if (!SWCStringUtils.isEmpty(scaleLimit)) {
			String maxValue = (String) getModel().getValue("inputmaxval");
			checkInputValue("inputmaxval", maxValue);
			String minValue = (String) getModel().getValue("inputminval");
			checkInputValue("inputminval", minValue);
		}
	}

	/**
	 * 校验输入框
	 * 
	 * @param inputValue
	 */
	private void checkInputValue(String fieldKey, String inputValue) {
		String msg = ResManager.loadKDString("请输入数值（10位小数以内）或空。", "BizItemPropEdit_0",
				"swc-hsbs-formplugin", new Object[0]);
		FieldTip tip = null;
		String scaleLimit = (String) getModel().getValue("scalelimit");
		// A pattern failure shows the red tip and returns early, so the scale check only runs on
		// well-formed numbers, where new BigDecimal cannot throw.
		if (SWCStringUtils.isNotEmpty(inputValue) && !inputValue.matches(REGEX)) {
			if ("inputminval".equals(fieldKey)) {
				tip = showValidateTip(false, msg, "inputminval");
			} else {
				tip = showValidateTip(false, msg, "inputmaxval");
			}
			this.getView().showFieldTip(tip);
			return;
		} else {
			// A valid or empty value sends a success tip, which clears any tip left by an earlier
			// bad entry.
			if ("inputminval".equals(fieldKey)) {
				tip = showValidateTip(true, msg, "inputminval");
			} else {
				tip = showValidateTip(true, msg, "inputmaxval");
			}
			this.getView().showFieldTip(tip);
		}
		if (SWCStringUtils.isNotEmpty(inputValue) && !SWCStringUtils.isEmpty(scaleLimit)) {
			// Trailing zeros count toward scale: "3.140" has scale 3, so with scalelimit "2" the
			// error notification is shown even though the value equals 3.14.
			int scale = new BigDecimal(inputValue).scale();
			if (scale > Integer.parseInt(scaleLimit)) {
				if ("inputminval".equals(fieldKey)) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("最小输入值不符合小数位数限制。", "BizItemPropEdit_1", "swc-hsbs-formplugin", new Object[0]));
				} else {
					this.getView().showErrorNotification(
							ResManager.loadKDString("最大输入值不符合小数位数限制。", "BizItemPropEdit_2", "swc-hsbs-formplugin", new Object[0]));
				}

			}
		}
	}

	private FieldTip showValidateTip(boolean isHide, String msg, String field) {
		FieldTip fieldTip = new FieldTip();
		fieldTip.setSuccess(isHide);
		fieldTip.setFieldKey(field);
		// A success tip carries no text, and only a failing tip gets the message.
		if (!isHide) {
			fieldTip.setTip(msg);
		}
		return fieldTip;
	}

	/**
	 * 最大值和最小值是否可编辑
	 */
	private void initMaxValueAndMinEnable() {
		String scaleLimit = (String) getModel().getValue("scalelimit");
		// The bounds can only be edited once a decimal limit is chosen, so their scale can always
		// be checked.
		if (SWCStringUtils.isEmpty(scaleLimit)) {
			this.getView().setEnable(Boolean.FALSE, new String[] {"inputminval", "inputmaxval"});
		} else {
			this.getView().setEnable(Boolean.TRUE, new String[] {"inputminval", "inputmaxval"});
		}
	}

	/**
	 * 根据数据类型的不同，设置属性是否可见
	 */
	private void propParamSetByDataType() {
		// 获取数据
		DynamicObject bizItemObj = getModel().getDataEntity();
		// 获取数据类型
		DynamicObject dataTypeObj = bizItemObj.getDynamicObject("datatype");
		// With no data type, all six type-specific fields are hidden.
		if (SWCObjectUtils.isEmpty(dataTypeObj)) {
			this.getView().setVisible(Boolean.FALSE,
					new String[] {"datalength", "scalelimit", "inputminval", "inputmaxval", "earliestdate", "lastdate"});
			return;
		}
		long dataTypeId = dataTypeObj.getLong("id");
		// A data type id matching none of the three enum codes leaves visibility as it was.
		if (dataTypeId == DataTypeEnum.NUMBERIC.getCode()) {
			// 数据类型为数字
			setOrCancelMustInput(false);
			this.getView().setVisible(Boolean.TRUE, new String[] {"scalelimit", "inputminval", "inputmaxval"});
			this.getView().setVisible(Boolean.FALSE, new String[] {"datalength", "earliestdate", "lastdate"});
		} else if (dataTypeId == DataTypeEnum.TEXT.getCode()) {
			// 数据类型为文本(Text)
			setOrCancelMustInput(true);
			this.getView().setVisible(Boolean.TRUE, new String[] {"datalength"});
			this.getView().setVisible(Boolean.FALSE,
					new String[] {"scalelimit", "inputminval", "inputmaxval", "earliestdate", "lastdate"});
		} else if (dataTypeId == DataTypeEnum.DATE.getCode()) {
			// 数据类型为日期(Date)
			this.getView().setVisible(Boolean.TRUE, new String[] {"earliestdate", "lastdate"});
			this.getView().setVisible(Boolean.FALSE, new String[] {"datalength", "scalelimit", "inputminval", "inputmaxval"});
		}
	}

	private void clearInputValue(String... fieldIds) {
		for (String fieldId : fieldIds) {
			getModel().setValue(fieldId, null);
		}
	}

	private void setOrCancelMustInput(boolean isText) {
		FieldEdit dataLengthField = (FieldEdit) getControl("datalength");
		// Both fields are first made required, then the one that does not fit the type is
		// released: text keeps datalength required, and numeric keeps scalelimit required.
		dataLengthField.setMustInput(true);
		FieldEdit scaleLimitField = (FieldEdit) getControl("scalelimit");
		scaleLimitField.setMustInput(true);
		if (isText) {
			scaleLimitField.setMustInput(false);
		} else {
			dataLengthField.setMustInput(false);
		}
		// Only scalelimit is refreshed on the client after the must-input change.
		this.getView().updateView("scalelimit");
	}

	private void initMaxValueAndMinValue() {
		DynamicObject dataType = (DynamicObject) getModel().getValue("datatype");
		if (SWCObjectUtils.isEmpty(dataType)) {
			return;
		}
		long dataTypeId = dataType.getLong("id");
		// 基据 数字类型编号
		long NUMBER_ID = DataTypeEnum.NUMBERIC.getCode();
        // Bounds are rebuilt only for the numeric type, since the other types hide these fields.
        if ((NUMBER_ID == dataTypeId)) {
            DynamicObject bizItemObj = getModel().getDataEntity();
            String scaleLimit = bizItemObj.getString("scalelimit");
			BigDecimal maxVal = bizItemObj.getBigDecimal("maxvalue");
			BigDecimal minVal = bizItemObj.getBigDecimal("minvalue");
			String isMinValNull = bizItemObj.getString("isminvalnull");
			String isMaxValNull = bizItemObj.getString("ismaxvalnull");
            // When no limit is set, ten decimals are used, matching the pattern's maximum.
            int scale = 10;
            if (StringUtils.isNotEmpty(scaleLimit)) {
                scale = Integer.parseInt(scaleLimit);
            }
            // Flag "1" means the bound was saved empty, so the text field stays blank instead of
            // showing a number.
            if (SWCStringUtils.equals(isMinValNull, "1")) {
                getModel().setValue("inputminval", null);
            } else {
                // For example, a stored 1.5 with scalelimit "3" shows as "1.500", and with no
                // limit it shows as "1.5000000000".
                getModel().setValue("inputminval", minVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString());
            }
            if (SWCStringUtils.equals(isMaxValNull, "1")) {
                getModel().setValue("inputmaxval", null);
            } else {
                getModel().setValue("inputmaxval", maxVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString());
            }
		}
	}

}

/*
 * Sets up the calculation frequency edit form. On an existing record it locks the identifying
 * fields and shows or hides the country field by area type. A new record only starts with country
 * required. Area type changes later re-apply the country rule.
 */
package kd.swc.hsbs.formplugin.web.basedata.cal;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * The CalFrequencyEdit FormPlugin
 *
 */
public class CalFrequencyEdit extends AbstractFormPlugin {
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 修改的时候，name,type,coefficient和通用所有国家不能修改
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// For a new record, only must-input is set here, and country visibility is left alone
		// until area type changes.
		if (!OperationStatus.ADDNEW.equals(status)) {
			this.getView().setEnable(Boolean.FALSE, new String[] {"name", "type", "coefficient", "areatype", "country"});
			// 如果不是通用，需显示国家字段
			checkAreaType();
		} else {
			FieldEdit contryField = (FieldEdit) this.getControl("country");
			contryField.setMustInput(true);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
		String fieldKey = propertyChangedArgs.getProperty().getName();
		ChangeData[] changeData = propertyChangedArgs.getChangeSet();
		if (SWCStringUtils.equals("areatype", fieldKey)) {
			String newValue = (String) changeData[0].getNewValue();
			String oldValue = (String) changeData[0].getOldValue();
			// An unchanged area type returns early, so the country value is not cleared for
			// nothing.
			if (SWCStringUtils.equals(newValue, oldValue)) {
				return;
			}
			checkAreaType();
		}
	}

	/**
	 * 校验国家字段显隐和必填
	 */
	private void checkAreaType() {
		String areaType = (String) getModel().getValue("areatype");
		FieldEdit contryField = (FieldEdit) this.getControl("country");
		// Only area type "2" shows and requires country; any other value, null included, clears
		// the country value and hides the field.
		if ("2".equals(areaType)) {
			this.getView().setVisible(Boolean.TRUE, new String[] {"country"});
			contryField.setMustInput(true);
		} else {
			getModel().setValue("country", null);
			this.getView().setVisible(Boolean.FALSE, new String[] {"country"});
			contryField.setMustInput(false);
		}
	}


}

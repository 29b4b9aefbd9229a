/*
 * Backs the modal move-to dialog. Its row number field starts empty, and the OK button returns
 * that number to the parent page with an "ok" status and then closes the dialog. Only the OK path
 * returns data.
 */
package kd.swc.hsbs.formplugin.web.view.item;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.swc.hsbp.common.constants.CalItemTreeConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 描述: 移动到界面插件
 *
 */
public class CalItemMoveToPlugin extends SWCDataBaseEdit implements CalItemTreeConstants {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btnok" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Clears any default value so the user enters the target row explicitly.
		this.getView().getModel().setValue("rownumber", null);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String clickedKey = source.getKey();
		switch (clickedKey) {
		case "btnok":
			this.doOkBtn();
			break;
		default:
			break;
		}
	}

	/**
	 * 确定按钮
	 */
	public void doOkBtn() {
		// The parent treats this value as 1-based and clamps it into the grid's range.
		int rowNumber = this.getModel().getDataEntity().getInt("rownumber");
		Map<String, Object> returnData = new HashMap<>(16);
		returnData.put("clickStatus", "ok");
		returnData.put("rownumber", rowNumber);
		this.getView().returnDataToParent(returnData);
		this.getView().close();
	}
}

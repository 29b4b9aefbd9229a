/*
 * Sets edit status and button visibility from the list the form was opened from. Before binding,
 * it compares that list's bill form id with this form's entity id. When they match, the form
 * enters edit status, shows save and cancel, hides close and enables alias and description.
 * Otherwise only close is shown. A form whose parent is not a list view is left unchanged.
 */
package kd.swc.hsbs.formplugin.web.basedata.cloudcolla;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @description 从列表打开时按来源切换编辑状态与按钮可见性
 */
public class OpClsTypeStatusChangeEdit extends AbstractFormPlugin implements IBillPlugin {
	

	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		IFormView view = getView();
		IFormView parentView = view.getParentView();
		if (!(parentView instanceof ListView)) {
			return;
		}
		String parentEntityId = ((ListView) parentView).getBillFormId();
		// Equal ids mean the form was opened from its own entity's list.
		if (SWCStringUtils.equals(parentEntityId, view.getEntityId())) {
			view.setStatus(OperationStatus.EDIT);
			((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
			view.setVisible(Boolean.TRUE, new String[] { "btncancel", "btnsave"});
			view.setVisible(Boolean.FALSE, new String[] { "btnclose"});
			view.setEnable(Boolean.TRUE, new String[] { "alias", "description"});
		} else {
			view.setVisible(Boolean.TRUE, new String[] { "btnclose" });
			view.setVisible(Boolean.FALSE, new String[] { "btncancel", "btnsave" });
		}
	}
}

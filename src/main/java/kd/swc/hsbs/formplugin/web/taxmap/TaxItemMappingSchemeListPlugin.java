/*
 * Guards list operations. For the audit and enable operation keys, it cancels the operation and
 * shows an error notification when more than one row is selected, so those actions run on one
 * record at a time. Every other key passes through unchanged.
 */
package kd.swc.hsbs.formplugin.web.taxmap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 个税项目映射方案列表插件
 */
public class TaxItemMappingSchemeListPlugin extends SWCDataBaseList {

	/*
	 * 在列表执行操作之前触发；审核、启用操作不支持批量
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		switch (operateKey) {
		case "audit":
		case "enable":
			ListSelectedRowCollection rowCol = getSelectedRows();
			// Zero or one selected row lets the operation continue; two or more cancel it.
			if (rowCol.size() > 1) {
				args.setCancel(true);
				String errorMsg = ResManager.loadKDString("不支持批量操作，请重新选择数据。", "TaxItemMappingSchemeListPlugin_0", "swc-hsbs-formplugin", new Object[0]);
				this.getView().showErrorNotification(errorMsg);
				return;
			}
			
			break;
		default:
			break;
		}
	}
}

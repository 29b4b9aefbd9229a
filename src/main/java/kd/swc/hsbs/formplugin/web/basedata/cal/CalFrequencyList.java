/*
 * Customises the calculation frequency list in three ways. Coefficient cells are shown without
 * trailing zeros. Disabling runs in two passes, so the user confirms with the count of selected
 * rows before anything is disabled. Outside lookup mode the listed rows are limited by the user's
 * data-rule permission filters.
 */
package kd.swc.hsbs.formplugin.web.basedata.cal;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * The CalFrequencyList FormPlugin
 *
 */
public class CalFrequencyList extends AbstractListPlugin {

	@Override
	public void packageData(PackageDataEvent evt) {
		super.packageData(evt);
		// 系数列去掉末尾的0后显示
		DynamicObject rowData = evt.getRowData();
		// The coefficient is read for every cell, but it is only used when the cell belongs to the
		// coefficient column.
		BigDecimal coefficient = rowData.getBigDecimal("coefficient");

		if (((ColumnDesc)evt.getSource()).getFieldProp() != null
				&& SWCStringUtils.equals(((ColumnDesc)evt.getSource()).getFieldProp().getName(), "coefficient")) {
			// For example, a stored 2.5000 is displayed as 2.5.
			evt.setFormatValue(coefficient.stripTrailingZeros());
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// “禁用选中的%s行记录，将导致被禁用的频度不可再被引用（已经被引用的不受影响），是否继续？
		if (SWCStringUtils.equals("disable", operateKey)) {
			// The first pass has no "operation" variable, so it is cancelled and the user is asked
			// to confirm; the re-invoked pass from confirmCallBack carries the variable and goes
			// straight through.
			boolean operation = operate.getOption().tryGetVariableValue("operation", new RefObject());
			if (operation) {
				return;
			}
			args.setCancel(true);
			String message = String.format(
					Locale.ROOT, ResManager.loadKDString(
							"禁用选中的%s行记录，将导致被禁用的频度不可再被引用（已经被引用的不受影响），是否继续？", "CalFrequencyList_0",
							"swc-hsbs-formplugin", new Object[0]),
					operate.getListSelectedData().size());
			// The callback id "disable" must match the case in confirmCallBack, or a confirmed
			// dialog does nothing.
			this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("disable"));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		switch (event.getCallBackId()) {
			case "disable":
				// Only a Yes result re-runs the operation, so cancelling the dialog leaves the
				// records unchanged.
				if (MessageBoxResult.Yes.equals(event.getResult())) {
					OperateOption operateOption = OperateOption.create();
					// Setting this variable is what lets beforeDoOperation skip the dialog, which
					// stops the confirm from repeating forever.
					operateOption.setVariableValue("operation", "true");
					this.getView().invokeOperation("disable", operateOption);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Filters are only added when the form is opened as a list; a lookup list, as when picking
		// a frequency from another form, gets no permission filter here.
		if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
			ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
			// 非查找模式时，添加权限过滤
			if (!listShowParameter.isLookUp()) {
				// 获取数据规则权限filter
				List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
						.getAuthorizedDataRuleQFilter("/UHLXNRR9KPZ", "hsbs_calfrequency",
								"47150e89000000ac");
				// A null result adds no filter, and any filters returned are appended to the
				// existing ones, not replacing them.
				if (authorizedDataRuleQFilter != null) {
					e.getQFilters().addAll(authorizedDataRuleQFilter);
				}
			}
		}
	}

}

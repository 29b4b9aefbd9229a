/*
 * Keeps a dimension's org field derived from its selected payroll group and limits which payroll
 * groups can be picked. New records start with org cleared. propertyChanged copies the payroll
 * group's org whenever the group changes, and afterImportData fills org for imported rows that
 * have a group but no org. beforeF7Select narrows the payroll group picker by the user's org
 * permission and, when such a set is returned, by an explicit set of permitted group ids.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizdatadim;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;

public class BizDataDimEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
	
	private static final Log logger = LogFactory.getLog(BizDataDimEdit.class);
	
	private static final String KEY_PAYROLLGROUP = "payrollgroup";

	@Override
	public void registerListener(EventObject event){
		super.registerListener(event);
		BasedataEdit payrollGroup = (BasedataEdit)this.getControl(KEY_PAYROLLGROUP);
		// Registers this plugin as the F7 listener so that beforeF7Select can add filters to the
		// payroll group picker.
		payrollGroup.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject eventObject) {
		DynamicObject dataEntity = getModel().getDataEntity();
		if (!SWCObjectUtils.isEmpty(dataEntity)) {
			dataEntity.set("org",null);
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String controlKey = args.getProperty().getName();
		if (KEY_PAYROLLGROUP.equals(controlKey)) {
//			计薪组织 组织 联动
			ChangeData changeData = args.getChangeSet()[0];
			// Only the first change set entry is read. Clearing the group clears org, while
			// picking a group copies that group's org from the changed row and refreshes the org
			// field.
			if (SWCObjectUtils.isEmpty(changeData.getNewValue())) {
				getModel().getDataEntity().set("org",null);
			}else {
				DynamicObject org = changeData.getDataEntity().getDynamicObject("payrollgroup.org");
				getModel().getDataEntity().set("org",org);
				getView().updateView("org");
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		List<QFilter> filters = new ArrayList(2);
		switch (fieldKey) {
			case KEY_PAYROLLGROUP:
				QFilter orgFilter = SWCPermissionServiceHelper.getOrgFilterByOrgPerm("/UHLXNRR9KPZ", "hsbs_bizdatadim", "47150e89000000ac", "hsas_payrollgrp");
				Set<Long> payrollGrpIds = SWCPermissionServiceHelper.getPayrollGrpSetByPermItem("/UHLXNRR9KPZ", "hsbs_bizdatadim", "47150e89000000ac");
				// A null id set adds no id restriction, leaving only the org permission filter.
				// Fields other than the payroll group get no extra filters.
				if (null != payrollGrpIds) {
					//按权限项限定可选的计薪组
					QFilter prgFilter = new QFilter("id", "in",payrollGrpIds);
					filters.add(prgFilter);
				}
				filters.add(orgFilter);
				break;
			default:
		}
		ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
		listShowParameter.getListFilterParameter().getQFilters().addAll(filters);
	}

	/**
	 * 导入后按计薪组为空的组织赋值
	 */
	@Override
	public void afterImportData(ImportDataEventArgs args) {
		super.afterImportData(args);
		BillModel billModel = (BillModel) args.getSource();
		DynamicObject dataEntity = billModel.getDataEntity();
		DynamicObject payrollGroup = dataEntity.getDynamicObject(KEY_PAYROLLGROUP);
		// Org is filled only when the imported row has a payroll group and no org of its own, so
		// an org supplied in the import file is kept.
		if (!SWCObjectUtils.isEmpty(payrollGroup) && SWCObjectUtils.isEmpty(dataEntity.getDynamicObject("org"))) {
			dataEntity.set("org", payrollGroup.getDynamicObject("org"));
		}
	}
}

/*
 * Handles the business item group list: submit, import and audit operations, org-permission
 * filtering, and the filter on the period-type selector. An audit runs in two passes. The first
 * attempt is cancelled and a confirmation is shown. Answering Yes stores a page-cache flag keyed
 * by page id and invokes audit again. The second pass sees the flag, resets it and lets the audit
 * proceed. Ids that audited successfully are then passed to
 * BizItemGroupServiceHelper.updateSuccessAuditDatas.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitemgroup;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.hsbs.BizItemGroupServiceHelper;
import kd.swc.hsbs.formplugin.web.importUtils.SWCImportData;

public class BizItemGroupList extends SWCDataBaseList {

    /**
     * Callback id that links the audit confirmation dialog back to confirmCallBack.
     */
    private static final String AUDIT_CAL_BACK = "auditCalBack";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		if (SWCStringUtils.equals("submit", operateKey)) {
			// 录入界面将提交标识带到界面上
			formOperate.getOption().setVariableValue("submit", Boolean.TRUE.toString());
		} else if (SWCStringUtils.equals("importdata", operateKey)) {
			// SWCImportData runs the import itself, and the event is cancelled so the default
			// import operation does not also run.
			SWCImportData importData = new SWCImportData(this.getView(), formOperate);
			importData.invokeOperation();
			args.setCancel(true);
		} else if (SWCStringUtils.equals("audit", operateKey)) {
		    SWCPageCache swcPageCache = new SWCPageCache(this.getView());
            // Keying the flag by page id keeps separate list pages from sharing a confirmation.
            Boolean doListAudit = swcPageCache.get(this.getView().getPageId() + "_doListAudit", Boolean.class);
            // A missing flag (null) or false means the user has not confirmed yet, so the dialog
            // is shown.
            if(doListAudit == null || !doListAudit) {
                args.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("审核成功后将不可修改【期间类型】和【导入及查看样式设置】，是否继续？", "BizItemGroupList_1",
                    "swc-hsbs-formplugin",
                    new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(AUDIT_CAL_BACK));
            } else {
                // Resetting the flag means the next audit on this page asks for confirmation
                // again.
                swcPageCache.put(this.getView().getPageId() + "_doListAudit", Boolean.FALSE);
            }
        }
	}
	
	@Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        MessageBoxResult selectedResult = evt.getResult();
        if (SWCStringUtils.equals(callBackId, AUDIT_CAL_BACK)) {
            auditResultCalBack(selectedResult);
        }
    }

    private void auditResultCalBack(MessageBoxResult selectedResult) {
        // Only a Yes result sets the flag and re-invokes audit; any other answer leaves the audit
        // cancelled.
        if (MessageBoxResult.Yes.equals(selectedResult)) {
            SWCPageCache swcPageCache = new SWCPageCache(this.getView());
            swcPageCache.put(this.getView().getPageId() + "_doListAudit", Boolean.TRUE);
            this.getView().invokeOperation("audit");
        }
    }

    @Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String key = args.getOperateKey();
		if (SWCStringUtils.equals("audit", key)) {
			// Only ids that audited successfully are passed on, and nothing is updated when there
			// are none.
			List<Object> sucPkIds = args.getOperationResult().getSuccessPkIds();
			if (sucPkIds != null && sucPkIds.size() > 0) {
				updateAuditStatus(sucPkIds);
			}
			
		}
	}
	
	@Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> qFilters = args.getQfilters();
        // Only the period-type name field gets the extra permission filter; other fields keep the
        // default filters.
        switch (fieldName) {
        case "calperiodtype.name":
            qFilters.add(this.calPeriodTypeFilter());
            break;
        }
    }
	/**
	 * Returns "1 = 1" for users with permission on all orgs; otherwise returns a base-data filter
	 * on hsbs_calperiodtype for the permitted orgs.
	 */
	private QFilter calPeriodTypeFilter() {
        String entityName = ((IListView) this.getView()).getBillFormId();
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHLXNRR9KPZ", entityName, "47150e89000000ac");
        String calPeriodTypeEntity = "hsbs_calperiodtype";
        if (hasPermOrgResult.hasAllOrgPerm()) {
            return new QFilter("1", "=", Integer.valueOf(1));
        }
        List<Long> allOrgList = hasPermOrgResult.getHasPermOrgs();
        return SWCPermissionServiceHelper.getBaseDataFilter(calPeriodTypeEntity, allOrgList, true);
    }
	
	public void setFilter(SetFilterEvent args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode the list gets no permission filter.
        if (listShowParameter.isLookUp()) {
            return;
        }
        HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHLXNRR9KPZ", "hsbs_bizitemgroup", "47150e89000000ac");
		// Full org permission needs no restriction, so no filter is added.
		if (permOrgResult.hasAllOrgPerm()) {
			return;
		}
		List<Long> permOrgIds = permOrgResult.getHasPermOrgs();
		QFilter permissionQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitemgroup", permOrgIds, true);
		args.getQFilters().add(permissionQFilter);
    }
	
	/**
	 * Each primary key is cast to Long, so a key of any other type would throw ClassCastException.
	 */
	private void updateAuditStatus(List<Object> sucPkIds) {
		List<Long> updateIds = new ArrayList<Long>(sucPkIds.size());
		for (Object pkId : sucPkIds) {
			updateIds.add((Long) pkId);
		}
		BizItemGroupServiceHelper helper = new BizItemGroupServiceHelper();
		helper.updateSuccessAuditDatas(updateIds);
	}
}

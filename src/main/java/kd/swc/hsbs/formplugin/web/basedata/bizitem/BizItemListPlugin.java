/*
 * List plugin for business items that hides rows with classification "1". It also narrows the
 * business item category choices, both in column filters and in the filter container's F7 picker,
 * to the categories allowed for the user's permitted organizations.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitem;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class BizItemListPlugin extends SWCDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(getClassificationFilter());
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);

        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
         
        // Only the category name field gets the extra filter; other field names add nothing.
        switch (fieldName) {
            case "bizitemcategory.name":
                filters.add(this.bizBizItemcategoryFilter());
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();

        List<QFilter> filters = args.getQfilters();

        switch (fieldName) {
            case "bizitemcategory.name":
                filters.add(this.bizBizItemcategoryFilter());
                break;
        }
    }

    /**
     * Asks the permission helper for the organizations permitted on this list's form, using the
     * fixed ids as given. Full permission yields the always-true filter 1 = 1; otherwise the
     * result is a base-data filter on hsbs_bizitemcategory limited to the permitted organization
     * ids.
     */
    private QFilter bizBizItemcategoryFilter() {
        // 单据标识
        String entityName = ((IListView) this.getView()).getBillFormId();
        // 权限类型
        String permType = "47150e89000000ac";

        HasPermOrgResult hasPermOrgResult =
            SWCPermissionServiceHelper.getPermOrgs("29", "/UHLXNRR9KPZ", entityName,
                permType);
        if (hasPermOrgResult.hasAllOrgPerm()) {
            return new QFilter("1", "=", 1);
        }
        // 获取符合条件的组织ids
        List<Long> allOrgList = hasPermOrgResult.getHasPermOrgs();
        // 获取权限过滤条件
        return SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitemcategory", allOrgList, true);
    }
    
    /**
     * The opposite of AttBizItemListPlugin's filter: rows with classification "1" are excluded
     * here.
     */
    private QFilter getClassificationFilter() {
        return new QFilter("classification", "!=", "1");
    }
}

/*
 * List plugin for result fetch configurations. Before a delete runs, it sets the
 * "ignorerefentityids" variable on the operation to the hsbs_fetchconfigitem entity. When the
 * filter container opens a lookup on the calculation scene id or name column, it limits the
 * choices to organisations the user holds permission for. That permission is fetched through
 * SWCPermissionServiceHelper.
 */
package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import java.util.List;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 算薪结果 取数配置 列表插件
 * 

 */
public class CalResultFetchConfigList extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // Only the delete operation gets this variable; every other operation passes through
        // unchanged.
        if (SWCStringUtils.equals("delete", key)) {
            formOperate.getOption().setVariableValue("ignorerefentityids", "hsbs_fetchconfigitem");
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            // The id case has no break, so it falls through to the name case, and both columns get
            // the same permission filter.
            case "calscene.fbasedataid.id":
                // 算薪场景
            case "calscene.fbasedataid.name": {
                // 算薪场景
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29",
                        "/UHMBBGZQ65X", "hsbs_resultfetchconfig",
                        "47150e89000000ac");
                // A null result or full organisation permission adds no filter; otherwise choices
                // are limited to org.id values in the permitted list.
                if(permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                    filters.add(new QFilter("org.id", 
                            "in", permOrgs.getHasPermOrgs()));
                }
                break;
            }
            // Lookups on any other field keep their default filters.
            default:
                break;
        }
    }

}

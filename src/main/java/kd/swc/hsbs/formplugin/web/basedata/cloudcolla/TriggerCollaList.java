/*
 * Narrows the filter choices on the trigger collaboration list. The app filter column and the app
 * picker in the filter container show only apps in the default clouds. The entity object picker
 * lists entities whose app belongs to the clouds numbered SWC or SIT, and it also receives the
 * default clouds' app ids as JSON.
 */
package kd.swc.hsbs.formplugin.web.basedata.cloudcolla;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.swc.hsbs.business.cloudcolla.HSBSCloudCollaHelper;

/**
 *
 * HSBS
 *
 * 列表页
 *
 */
public class TriggerCollaList extends AbstractListPlugin {

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);

        String fieldName = args.getFieldName();

        switch (fieldName) {
            // Adds the bizcloud restriction to the filters of the app number column so its choices
            // match the app picker.
            case "bizapp.number":
                List<QFilter> filters = args.getQFilters();
                // 筛选默认云
                List<String>  cloudIdList = HSBSCloudCollaHelper.getDefaultCloudIds();
                QFilter filter = new QFilter("bizcloud", "in", cloudIdList);
                filters.add(filter);
                break;
            default:
                //空的switch..case兼容
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();

        switch (fieldName) {
            case "bizapp.name":
                // 筛选默认云
                List<String>  cloudIdList = HSBSCloudCollaHelper.getDefaultCloudIds();
                // Mirrors the edit form's app picker: the same default cloud ids and focusCloudId
                // go into custom params alongside the bizcloud filter.
                args.getCustomParams().put("bizcloudids",cloudIdList);
				args.getCustomParams().put("focusCloudId", "/U+QDTL900//");
				QFilter filter = new QFilter("bizcloud", "in", cloudIdList);
                filters.add(filter);
                break;
            case "entityobject.name":
                List<String> cloudNums = new ArrayList<>(2);
                cloudNums.add("SWC");
                cloudNums.add("SIT");
                // Filters through the path bizappid.bizcloud.number on cloud numbers, while the
                // custom param below carries app ids derived from the default cloud ids, a
                // separate source.
                QFilter filter1 = new QFilter("bizappid" + '.' + "bizcloud" + '.' + "number", "in", cloudNums);
                filters.add(filter1);
				List<String> cloudIds = HSBSCloudCollaHelper.getDefaultCloudIds();
				List<String> bizAppIds = HRAppServiceHelper.getAPPByCloudIds(cloudIds);
				args.getCustomParams().put("bizappids", SerializationUtils.toJsonString(bizAppIds));
				break;
			default:
                //空的switch..case兼容
        }
    }
}

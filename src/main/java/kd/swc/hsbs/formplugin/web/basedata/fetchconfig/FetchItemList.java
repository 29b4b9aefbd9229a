/*
 * Fetch item list that shows, for each item, the config it belongs to and that config's type,
 * dimension and calculation-fetch flag. setFilter turns a filter on the fetchconfig column into an
 * id filter over the matching fetch items. The custom ListDataProvider fills those display columns
 * for each loaded page from one batch lookup in FetchConfigHelper. Clicking the fetchconfig link
 * opens the linked config form in a new tab, in edit or view status depending on the user's
 * permission.
 */
package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbs.business.basedata.fetchconfig.FetchConfigHelper;

/**
 * @Description 取数项目列表界面
 *
 */
public class FetchItemList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent args) {
        super.setFilter(args);
        List<QFilter> qFilters = args.getQFilters();
        // Additions and removals are collected and applied after the loop, because changing
        // qFilters while iterating over it would break the iteration.
        List<QFilter> addQFilterList = new ArrayList<>(10);
        List<QFilter> removeQFilterList = new ArrayList<>(10);

        for (QFilter qFilter : qFilters) {
            if (null == qFilter) {
                continue;
            }

            String property = qFilter.getProperty();
            // Only filters on the fetchconfig property are rewritten; all others stay unchanged.
            if (!SWCStringUtils.equals(property, "fetchconfig")) {
                continue;
            }

            List<Long> fetchItemIds = FetchConfigHelper.selectRelatedFetchItemIdList(qFilter);
            // When no fetch items match, the original filter stays in place.
            if (!CollectionUtils.isEmpty(fetchItemIds)) {
                Object value = qFilter.getValue();
                String cp = qFilter.getCP();
                // An "=" comparison with value "EMPTY" becomes "id not in" the related items, e.g.
                // related ids [5, 7] give id not in (5, 7). Every other comparison becomes "id in"
                // them.
                if (SWCStringUtils.equals(cp, "=") && SWCStringUtils.equals(value.toString(), "EMPTY")) {
                    addQFilterList.add(new QFilter("id", "not in", fetchItemIds));
                } else {
                    addQFilterList.add(new QFilter("id", "in", fetchItemIds));
                }
                removeQFilterList.add(qFilter);
            }
            // The loop stops after the first fetchconfig filter, whether or not it was replaced,
            // so any later fetchconfig filters are left untouched.
            break;
        }

        qFilters.addAll(addQFilterList);
        qFilters.removeAll(removeQFilterList);

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        // The provider wraps the default page query and decorates the rows before the list renders
        // them.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection collection = super.getData(start, limit);
                // Collects the primary keys of this page only, so the related lookup is one batch
                // call per page.
                List<Long> pkIds = new ArrayList<>(collection.size());
                collection.forEach(param -> pkIds.add((Long) param.getPkValue()));
                Map<Long, DynamicObject> relatedFetchItemMap = FetchConfigHelper.getRelatedFetchItemList(pkIds);
                // A null map leaves the page exactly as loaded.
                if (null == relatedFetchItemMap) {
                    return collection;
                }

                for (DynamicObject dynamicObject : collection) {
                    setFetchConfigData(relatedFetchItemMap, dynamicObject);
                }

                return collection;
            }
        });
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode the link is not intercepted, and default handling applies.
        if (listShowParameter.isLookUp()) {
            return;
        }
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (SWCStringUtils.equals("fetchconfig", fieldName)) {
            this.clickFetchConfigHyperLink(args);
        }

    }

    private void setFetchConfigData(Map<Long, DynamicObject> relatedFetchItemMap, DynamicObject dynamicObject) {
        long fetchItem = dynamicObject.getLong("id");
        // Items with no related config record keep their columns as loaded.
        DynamicObject fetchItemObj = relatedFetchItemMap.get(fetchItem);
        if (null == fetchItemObj) {
            return;
        }

        // 维度
        String dimensionality = "";
        String calTaskName = ResManager.loadKDString("核算任务", "FetchConfigEdit_9", "swc-hsbs-formplugin");
        String calObjectName = ResManager.loadKDString("核算对象", "FetchConfigEdit_6", "swc-hsbs-formplugin");
        // Dimensionality "1" shows the 核算任务 label, any other non-blank value shows the 核算对象 label,
        // and a blank value stays empty.
        if (StringUtils.isNotBlank(fetchItemObj.getString("fetchconfig.dimensionality"))) {
            dimensionality = StringUtils.equals(fetchItemObj.getString("fetchconfig.dimensionality"),
                "1") ? calTaskName : calObjectName;
        }

        // 计算取数
        String calculationfetch = "";
        // Value "true" maps to 是; any other non-blank value maps to 否.
        if (StringUtils.isNotBlank(fetchItemObj.getString("fetchconfig.calculationfetch"))) {
            String openName = ResManager.loadKDString("是", "FetchConfigEdit_24", "swc-hsbs-formplugin");
            String closeName = ResManager.loadKDString("否", "FetchConfigEdit_25", "swc-hsbs-formplugin");
            calculationfetch = StringUtils.equals(fetchItemObj.getString("fetchconfig.calculationfetch"),
                "true") ? openName : closeName;
        }

        // 取数配置类别
        String configType = "";
        String fetchConfigType = fetchItemObj.getString("configtype");
        // The config type picks which related config supplies the name in the fetchconfig column.
        // Types "1" and "2" also override the dimension and calculation-fetch values derived
        // above, while "0" keeps them. Any other type leaves the name column as loaded and shows
        // an empty type.
        switch (fetchConfigType) {
            case "0":
                configType = ResManager.loadKDString("取数配置", "FetchConfigEdit_27", "swc-hsbs-formplugin");
                dynamicObject.set("fetchconfig", fetchItemObj.get("fetchconfig.name"));
                break;
            case "1":
                configType = ResManager.loadKDString("薪酬结果取数配置", "FetchConfigEdit_28", "swc-hsbs-formplugin");
                // Salary result configs always show the 核算对象 dimension and 否, whatever the fields
                // above held.
                dimensionality = ResManager.loadKDString("核算对象", "FetchConfigEdit_6", "swc-hsbs-formplugin");
                calculationfetch = ResManager.loadKDString("否", "FetchConfigEdit_25", "swc-hsbs-formplugin");
                dynamicObject.set("fetchconfig", fetchItemObj.get("resultfetchconfig.name"));
                break;
            case "2":
                configType = ResManager.loadKDString("插件取数配置", "CustFetchConfigEdit_2", "swc-hsbs-formplugin");
                // Plug-in configs take the dimension from their own record and always show 否.
                dimensionality = StringUtils.equals(fetchItemObj.getString("custfetchconfig.dimensionality"),
                    "1") ? calTaskName : calObjectName;
                calculationfetch = ResManager.loadKDString("否", "FetchConfigEdit_25", "swc-hsbs-formplugin");
                dynamicObject.set("fetchconfig", fetchItemObj.get("custfetchconfig.name"));
                break;
            default:
                break;
        }

        // For every row with a related record, these three columns are overwritten with display
        // text.
        dynamicObject.set("dimensionality", dimensionality);
        dynamicObject.set("calculationfetch", calculationfetch);
        dynamicObject.set("configtype", configType);
    }

    private void clickFetchConfigHyperLink(HyperLinkClickArgs args) {
        // Cancelling stops the platform's default link handling, since the form is opened here
        // instead.
        args.setCancel(true);
        IListView listView = (IListView) this.getView();
        long pkId = ObjectConverter.convert(listView.getFocusRowPkId(), Long.class, true);
        // Finds the related config record by the fetch item id of the focused row.
        QFilter qFilter = new QFilter("fetchitem", "=", pkId);
        DynamicObject dynamicObject = FetchConfigHelper.getRelatedFetchItemInfo(qFilter,
            "fetchconfig,resultfetchconfig,custfetchconfig,configtype");
        // A missing related record and a missing fetch item (checked next) both end with the same
        // data-no-longer-exists message.
        if (null == dynamicObject) {
            String errorTips = ResManager.loadKDString("数据已不存在。", "FetchConfigEdit_26", "swc-hsbs-formplugin");
            this.getView().showErrorNotification(errorTips);
            return;
        }
        // 校验当前行单据是否仍存在
        IListView listview = (IListView) this.getView();
        long enrollId = (Long) listview.getFocusRowPkId();
        String formId = listview.getBillFormId();
        boolean exists = SWCShowFormServiceHelper.isExists(enrollId, formId);
        if (!exists) {
            String errorTips = ResManager.loadKDString("数据已不存在。", "FetchConfigEdit_26", "swc-hsbs-formplugin");
            this.getView().showErrorNotification(errorTips);
            return;
        }
        String configtype = dynamicObject.getString("configtype");
        // fetchconfig.id is the default target; types "1" and "2" replace it with the id of their
        // own config kind.
        long fetchConfig = dynamicObject.getLong("fetchconfig.id");
        long currUserId = RequestContext.get().getCurrUserId();
        boolean addFlag = false;
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        // 选中的取数配置
        if (StringUtils.equals(configtype, "0")) {
            // Each type sets its own form id and checks the same permission constants against that
            // form to choose edit or view status. An unknown type leaves the form id unset and
            // addFlag false.
            baseShowParameter.setFormId("hsbs_fetchconfig");
            addFlag = SWCPermissionServiceHelper.hasPerm(currUserId, "/UHLXNRR9KPZ", "hsbs_fetchconfig",
                    "4715a0df000000ac");
        }
        if (StringUtils.equals(configtype, "1")) {
            baseShowParameter.setFormId("hsbs_resultfetchconfig");
            addFlag = SWCPermissionServiceHelper.hasPerm(currUserId, "/UHLXNRR9KPZ", "hsbs_resultfetchconfig",
                    "4715a0df000000ac");
            fetchConfig = dynamicObject.getLong("resultfetchconfig.id");
        }
        if (StringUtils.equals(configtype, "2")) {
            baseShowParameter.setFormId("hsbs_custfetchconfig");
            addFlag = SWCPermissionServiceHelper.hasPerm(currUserId, "/UHLXNRR9KPZ", "hsbs_custfetchconfig",
                    "4715a0df000000ac");
            fetchConfig = dynamicObject.getLong("custfetchconfig.id");
        }
        //设置打开方式
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //有权限时以编辑状态打开，否则以查看状态打开
        if (addFlag) {
            baseShowParameter.setStatus(OperationStatus.EDIT);
        } else {
            baseShowParameter.setStatus(OperationStatus.VIEW);
        }
        baseShowParameter.setPkId(fetchConfig);
        // The page id joins the list's page id, "form" and the config id, e.g. list page P and
        // config 42 give Pform42. The same config opened from this list therefore always gets the
        // same page id.
        baseShowParameter.setPageId(getView().getPageId() + "form" + fetchConfig);
        getView().showForm(baseShowParameter);
    }
}

/*
 * Shows salary-item statistics tags as a tree list and adds three behaviours around it. It narrows
 * the tree when the page is opened with the custom parameter isFromStatisticsTag, and it orders
 * both the tree and the list by long number and then number. It fills the parent tag number into
 * exported rows. Before a disable, it asks for confirmation when any selected tag has child tags.
 * beforeItemClick cancels the toolbar disable and shows a confirm box with callback id "disable",
 * and confirmCallBack then runs the disable operation itself.
 */
package kd.swc.hsbs.formplugin.web.basedata.statisticstag;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbs.business.statistictag.StatisticsTagHelper;

/**
 * <code>StatisticsTagList</code>
 * </p>
 * 薪酬项目统计标签列表界面
 */
public class StatisticsTagList extends AbstractTreeListPlugin {

    /**
     * Flag field queried in beforeItemClick; a false value marks a tag that has child tags.
     */
    private static final String KEY_IS_LEAF = "isleaf";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Needed so that itemClick receives the "viewbystatistictag" toolbar button.
        addItemClickListeners("viewbystatistictag");
    }

    @Override
    public void initializeTree(EventObject eventObject) {
        super.initializeTree(eventObject);
        // Null means the caller passed no isFromStatisticsTag parameter, so the tree keeps its
        // default filter.
        QFilter treeFilter = buildTreeFilter();
        if (treeFilter != null) {
            // The existing tree filters are cleared first, so only the computed filter narrows the
            // tree nodes.
            getTreeModel().getTreeFilter().clear();
            getTreeModel().getTreeFilter().add(treeFilter);
        }

        TreeListModel model = (TreeListModel) getTreeModel();
        // Sorting by long number keeps each parent before its children, because "01" sorts before
        // "01.02".
        model.getQueryParas().put("order", "longnumber asc, number asc");
    }
    @Override
    public void setFilter(SetFilterEvent event) {
        // The default order is applied only when the user has not already chosen a sort order.
        if (SWCStringUtils.isEmpty(event.getOrderBy())) {
            event.setOrderBy("longnumber asc, number asc");
        }
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent event) {
        DynamicObject[] datas = event.getQueryValues();
        if (datas.length == 0) {
            return;
        }
        // The export rows carry the ids but not the parent number, so parent.number is fetched in
        // one query for every id on this page.
        List<Long> ids = Arrays.stream(datas).map(data -> data.getLong("id")).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_statisticstag");
        DynamicObjectCollection queryDatas = helper.queryOriginalCollection("id,parent.number",
                new QFilter[] {new QFilter("id", "in", ids)});
        Map<Long, String> parentTagNumberMap = new HashMap<>(ids.size());
        for (DynamicObject queryData : queryDatas) {
            parentTagNumberMap.put(queryData.getLong("id"), queryData.getString("parent.number"));
        }
        for (DynamicObject data : datas) {
            // The column is filled only when the export template includes parenttagnumber. Ids
            // missing from the query result get null.
            if (data.containsProperty("parenttagnumber")) {
                data.set("parenttagnumber", parentTagNumberMap.get(data.getLong("id")));
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "tbldisable":
                BillList list = this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                // Primary keys of the rows ticked in the list.
                Object[] pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_statisticstag");
                DynamicObjectCollection tags = helper.queryOriginalCollection("number,isleaf",new QFilter[]{new QFilter("id","in",pkIds)});
                StringBuilder tagNumberBuilder = new StringBuilder();
                for (DynamicObject tag : tags) {
                    // Only tags with child tags, that is where isleaf is false, are named in the
                    // warning.
                    if (!tag.getBoolean(KEY_IS_LEAF)) {
                        if (tagNumberBuilder.length() > 0) {
                            tagNumberBuilder.append(',');
                        }
                        tagNumberBuilder.append(tag.getString("number"));
                    }
                }
                // When every selected tag is a leaf, the builder stays empty and the disable
                // proceeds without a prompt.
                if (tagNumberBuilder.length() > 0) {
                    String confimMsg = ResManager.loadKDString("薪酬项目统计类别“{0}”存在下级统计类别，禁用后将同时禁用其基础资料及所有下级基础资料，确认继续？", "StatisticsTagList_0",
                        "swc-hsbs-formplugin", new Object[0]);
                    // For example, the non-leaf numbers "A01" and "A02" fill {0} as "A01,A02".
                    confimMsg = MessageFormat.format(confimMsg, tagNumberBuilder.toString());
                    this.getView().showConfirm(confimMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("disable", this));
                    // Cancelling stops the disable from running before the user answers. If the
                    // user confirms, confirmCallBack starts it again.
                    evt.setCancel(true);
                }
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // The id "disable" must match the ConfirmCallBackListener registered in beforeItemClick.
        if ("disable".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            this.getView().invokeOperation("disable");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "viewbystatistictag":
                openStatisticTagItemView();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the hsbs_statistictagtree list in a new main tab. Its page id is this page's id plus a
     * fixed suffix, which ties the new page to this one.
     */
    private void openStatisticTagItemView() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hsbs_statistictagtree");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setPageId(getView().getPageId() + "statistictagtree");
        showParameter.setCaption(
                ResManager.loadKDString("按类别查看薪酬项目", "StatisticsTagList_1", "swc-hsbs-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * 薪酬标签树形列表数据过滤条件
     *
     * @return 过滤条件，无需过滤时返回null
     */
    private QFilter buildTreeFilter() {
        // Every value below is read from the custom parameters set by whoever opened this page.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 未传入isFromStatisticsTag参数时不做筛选
        if (SWCStringUtils.isEmpty((String)formShowParameter.getCustomParam("isFromStatisticsTag"))) {
            return null;
        }
        // The base condition is enabled tags whose area type is "1" or, when countryId is passed,
        // whose country is that id.
        QFilter filter = new QFilter("enable", "=", "1");
        String countryIdStr = (String)formShowParameter.getCustomParam("countryId");
        QFilter areaFilter = new QFilter("areatype", "=", "1");
        if (SWCStringUtils.isNotEmpty(countryIdStr)) {
            areaFilter.or(new QFilter("country", "=", Long.valueOf(countryIdStr)));
        }
        filter.and(areaFilter);

        // Any non-empty value other than "1" takes the else branch below.
        boolean isFromStatisticsTag = "1".equals(formShowParameter.getCustomParam("isFromStatisticsTag"));
        List<QFilter> dataFilterList = new ArrayList<>(2);
        // Helper filters are collected separately and passed to the query together with the main
        // filter.
        QFilter countryDataFilter = StatisticsTagHelper.getCountryFilterForStatisticTag();
        if (countryDataFilter != null) {
            dataFilterList.add(countryDataFilter);
        }
        if (isFromStatisticsTag) {
            // In this branch only tags with enableaddjunior set are kept. Level and creating
            // organisations narrow the result further when they are supplied.
            filter.and(new QFilter("enableaddjunior", "=", "1"));
            Integer level = (Integer)formShowParameter.getCustomParam("level");
            if (level != null) {
                filter.and(new QFilter("taglevel.level", "=", level));
            }
            List<Long> createOrgIdList = (List<Long>)formShowParameter.getCustomParam("createOrgIdList");
            if (!CollectionUtils.isEmpty(createOrgIdList)) {
                filter.and(new QFilter("createorg", "in", createOrgIdList));
            }
        } else {
            String createOrgIdStr = (String)formShowParameter.getCustomParam("createOrgId");
            if (SWCStringUtils.isNotEmpty(createOrgIdStr)) {
                // Applies the base-data permission filter of hsbs_statisticstag for the given
                // creating organisation.
                filter.and(
                    SWCPermissionServiceHelper.getBaseDataFilter("hsbs_statisticstag", Long.valueOf(createOrgIdStr)));
            }
            QFilter dataFilter = StatisticsTagHelper.getTagLevelFilterForStatisticTag();
            if (dataFilter != null) {
                dataFilterList.add(dataFilter);
            }
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_statisticstag");
        dataFilterList.add(filter);
        // Only id and long number are needed, because the final tree filter is built from the
        // long-number segments.
        DynamicObjectCollection allDatas = helper.queryOriginalCollection("id,longnumber", dataFilterList.toArray(new QFilter[0]));

        if (CollectionUtils.isEmpty(allDatas)) {
            // This condition is always false, so when nothing matches the tree shows no nodes
            // rather than every tag.
            return new QFilter("1", "!=", 1);
        }

        // 收集长编码中的所有层级编码，使上级节点也能显示在树中
        Set<String> numberSet = new HashSet<>(10);
        // For example, the long number "01.0102.010203" adds 01, 0102 and 010203, so the ancestors
        // of each matching tag also appear.
        for (DynamicObject data : allDatas) {
            String longNumber = data.getString("longnumber");
            if (!longNumber.contains(".")) {
                numberSet.add(longNumber);
                continue;
            }
            String[] numbers = longNumber.split("\\.");
            numberSet.addAll(Arrays.asList(numbers));
        }
        // The tree is restricted by tag number rather than by id.
        return new QFilter("number", "in", numberSet);
    }

}

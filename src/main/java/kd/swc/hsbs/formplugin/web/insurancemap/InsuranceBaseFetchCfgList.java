/*
 * Adds a base-fetch item name column and a drill-down link to the list of base-fetch
 * configurations. For each page of rows, beforePackageData fetches the item info of every row in
 * one service call and stores it in GlobalParam under SINSUR_BS_FETCH_CFG_AND_ITEM_REF.
 * packageData then reads that map for each cell of the basefetchitemname column, so it relies on
 * beforePackageData having run first for the same page. Clicking that column looks up the focused
 * row's item again and opens it read-only in a modal window. In the history list,
 * beforeCreateListColumns reports which hyperlink columns must not use the default link action.
 */
package kd.swc.hsbs.formplugin.web.insurancemap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.util.GlobalParam;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbs.business.insurance.service.SInsurBaseFetchCfgService;

public class InsuranceBaseFetchCfgList extends HRDataBaseList {
    private Log log = LogFactory.getLog(InsuranceBaseFetchCfgList.class);
    /**
     * Column key of the item name cell; packageData and billListHyperLinkClick both switch on it.
     */
    private final String SINSUR_BS_FETCH_IIEM_NAME = "basefetchitemname";
    /**
     * GlobalParam key that carries the per-page map from beforePackageData to packageData.
     */
    private final String SINSUR_BS_FETCH_CFG_AND_ITEM_REF = "SINSUR_BS_FETCH_CFG_AND_ITEM_REF";
    @Override
    public void setFilter(SetFilterEvent event) {
        // Lists the newest created records first; records created at the same time are ordered by
        // ascending number.
        event.setOrderBy("createtime desc,number asc");
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        // 缓存 map
        DynamicObjectCollection rows = event.getPageData();
        // With an empty or missing page, no service call is made and the map stored in GlobalParam
        // is not replaced.
        if(rows == null || rows.isEmpty()){
            return;
        }
        // Collects the ids of the whole page so one service call covers every row, instead of one
        // call per cell.
        List<Long> billIds = rows.stream().map(object -> object.getLong("id")).collect(Collectors.toList());
        // 1、查询引用
        Map<String,Map<String,String>>resultMap = SInsurBaseFetchCfgService.getBaseFetchItemInfoByCfg(billIds,1);
        // The stored map is keyed by the record id as a string and holds the item's "name" and
        // "id".
        GlobalParam.set(SINSUR_BS_FETCH_CFG_AND_ITEM_REF,resultMap);
    }
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) evt.getSource();
        // If no map was stored, or it is empty, every column keeps its default formatting.
        Map<String,Map<String, String>> baseFetchCfgInfoMap = (Map<String,Map<String, String>>)GlobalParam.get(SINSUR_BS_FETCH_CFG_AND_ITEM_REF);
        if(baseFetchCfgInfoMap == null || baseFetchCfgInfoMap.isEmpty()){
            return;
        }
        switch (columnDesc.getKey()) {
            case SINSUR_BS_FETCH_IIEM_NAME:
                // The id is read as a string to match the map keys; a row with no entry, or an
                // entry with no name, keeps its default cell value.
                String billId = evt.<DynamicObject>getRowData().getString("id");
                Map<String, String> baseFetchCfgInfo = baseFetchCfgInfoMap.get(billId);
                if(baseFetchCfgInfo != null && baseFetchCfgInfo.get("name") != null){
                    evt.setFormatValue(baseFetchCfgInfo.get("name"));
                }
                break;
            default:
                break;
        }

    }


    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        Object parameter = event.getParameter();

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Only the history list is handled: hyperlink columns other than number and name are
        // joined with commas, e.g. "a,b", and stored as the custom param notOpenDefaultHyperLink;
        // if no such column exists, the param is not set.
        if(BaseDataHisHelper.isHisList(this.getView())){
            List<IListColumn> listColumns = args.getListColumns();
            if(listColumns == null){
                return;
            }
            StringJoiner hyperlinkFields = new StringJoiner(",");
            for (IListColumn listColumn : listColumns) {
                String listFieldKey = listColumn.getListFieldKey();
                if(listColumn.isHyperlink() && SWCStringUtils.isNotEmpty(listFieldKey) && !"number".equals(listFieldKey) && !"name".equals(listFieldKey)){
                    hyperlinkFields.add(listFieldKey);
                }
            }
            if(hyperlinkFields.length() > 0){
                this.getView().getFormShowParameter().setCustomParam("notOpenDefaultHyperLink",hyperlinkFields.toString());
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
      String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Only the base-fetch item column is handled here; clicks on other columns keep their
        // default behaviour.
        if (SINSUR_BS_FETCH_IIEM_NAME.equals(fieldName)) {
            // The default link action is cancelled first, so a row without a linked item opens
            // nothing at all.
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            // The focused row's key is used both as a Long for the query and as a string for the
            // lookup, because the result map is keyed by string.
            String baseFetchCfgIdStr = String.valueOf(listView.getFocusRowPkId());
            Long baseFetchCfgId = Long.valueOf(baseFetchCfgIdStr);
            Map<String, String> baseFetchItemInfo = SInsurBaseFetchCfgService.getBaseFetchItemInfoByCfg(Collections.singletonList(baseFetchCfgId), 1).get(baseFetchCfgIdStr);
            if (baseFetchItemInfo == null ||baseFetchItemInfo.get("id") == null) {
                return;
            }
            Long baseFetchItemId = Long.parseLong(baseFetchItemInfo.get("id"));
            //打开基数取数项目
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setPkId(baseFetchItemId);
            baseShowParameter.setStatus(OperationStatus.VIEW);
            String appId = this.getView().getFormShowParameter().getCheckRightAppId();
            // The page id joins this view's page id, the app id and the item id, so each item gets
            // its own page id per list and app.
            String pageId = this.getView().getPageId() + appId + baseFetchItemId;
            baseShowParameter.setPageId(pageId);
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            baseShowParameter.setFormId("sitbs_basefetchitem");
            log.info("InsuranceBaseFetchCfgList.billListHyperLinkClick: begin to open baseFetchCfg.");
            this.getView().showForm(baseShowParameter);
        }
    }
}

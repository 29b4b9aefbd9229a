/*
 * Fixes selected list columns in place for four bill forms, but not in lookup (F7) lists.
 * initialize builds a map from bill form id to the field keys to fix. beforeCreateListColumns
 * looks up the current bill form id in that map and calls setFixed(true) on each matching column.
 * A flag in the page cache makes this run only once per page, so later column creation leaves the
 * columns alone.
 */
package kd.swc.hsbs.formplugin.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 列表插件：将一些字段列设置为定列
 *
 */
public class HSBSFixedFieldListPlugin extends AbstractListPlugin {

    /**
     * Bill form id to list field keys; a form missing here gets no fixed columns.
     */
    private Map<String , List<String>> FixFieldListMap;

    /** 参数标识该表单是否已经定列 **/
    private static final String PARAM_ISFIXED = "param_isfixed";

    @Override
    public void initialize() {
        super.initialize();
        initFixFieldListMap();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
        // 查找（F7）列表不做定列处理
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            // Lookup lists keep their normal column layout.
            if (listShowParameter.isLookUp()) {
            return;
        }

        List<String> fixedFieldKeyList = getFixedFieldKeyList();
        // A form id missing from the map gives null, so unregistered forms return here.
        if (null == fixedFieldKeyList || fixedFieldKeyList.size() < 1){
            return;
        }

        IPageCache pageCache = this.getView().getPageCache();
        String isFixed = pageCache.get(PARAM_ISFIXED);
        // Any non-empty flag means this page already fixed its columns.
        if (SWCStringUtils.isNotEmpty(isFixed)){
            return;
        }

        // index counts the columns fixed so far, and the scan stops once it reaches the number of
        // keys.
        int index = 0;
        int size = fixedFieldKeyList.size();
        List<IListColumn> columns = args.getListColumns();
        Iterator columnsIterator = columns.iterator();

        // The inner do-while skips columns whose key is not listed, and the outer loop fixes the
        // match. Example with keys createorg.name, number, name and columns number, status, name,
        // createorg.name, remark: number is fixed (1), status is skipped, name (2) and
        // createorg.name (3) are fixed, then index equals 3 and remark is never read.
        while(true) {
            IListColumn iListColumn;
            do {
                // The flag is stored even when some keys matched no column.
                if (!columnsIterator.hasNext() || index>= size) {
                    //将已定过列的标识放入缓存中，防止下次点击重复定列
                    pageCache.put(PARAM_ISFIXED,"TRUE");
                    return;
                }
                iListColumn = (IListColumn)columnsIterator.next();
            } while(!fixedFieldKeyList.contains(iListColumn.getListFieldKey()));

            iListColumn.setFixed(true);
            index++;
        }
    }

    private List<String> getFixedFieldKeyList(){
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String formId = listShowParameter.getBillFormId();
        return FixFieldListMap.get(formId);
    }

    /**
     * All four forms use the same three keys, each in its own list.
     */
    private void initFixFieldListMap(){
        FixFieldListMap = new HashMap<>();
        //薪酬项目列表
        List<String> salaryItemFixFieldList = new ArrayList<String>(3);
        salaryItemFixFieldList.add("createorg.name");
        salaryItemFixFieldList.add("number");
        salaryItemFixFieldList.add("name");
        FixFieldListMap.put("hsbs_salaryitem",salaryItemFixFieldList);
        //薪酬科目列表
        List<String> paysubjectFixFieldList = new ArrayList<String>(3);
        paysubjectFixFieldList.add("createorg.name");
        paysubjectFixFieldList.add("number");
        paysubjectFixFieldList.add("name");
        FixFieldListMap.put("hsbs_paysubject",paysubjectFixFieldList);

        //取数配置列表
        List<String> fetchConfigFixFieldList = new ArrayList<String>(3);
        fetchConfigFixFieldList.add("createorg.name");
        fetchConfigFixFieldList.add("number");
        fetchConfigFixFieldList.add("name");
        FixFieldListMap.put("hsbs_fetchconfig",fetchConfigFixFieldList);

        //取数项目列表
        List<String> fetchItemFixFieldList = new ArrayList<String>(3);
        fetchItemFixFieldList.add("createorg.name");
        fetchItemFixFieldList.add("number");
        fetchItemFixFieldList.add("name");
        FixFieldListMap.put("hsbs_fetchitem",fetchItemFixFieldList);


    }
}

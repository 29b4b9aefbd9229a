/*
 * Adds a toolbar action to a list that generates related configuration data for one selected
 * record. registerListener routes toolbar clicks to itemClick. itemClick requires exactly one
 * selected row, passes that row's primary key to FileServiceHelper and then shows a success
 * notice.
 */
package kd.swc.hsbs.formplugin.web.relatepanel;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mvc.list.ListView;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.hsbs.business.file.FileServiceHelper;

public class FileDetailDisplaySetList extends SWCDataBaseList {
    private static final String APPID_HSBP = "hsbp";

    private static final String RELATEPAGE_PRE = "relatePage_";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        addItemClickListeners("_toolbar_");
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        if("genconfdata".equals(evt.getItemKey())){
            ListSelectedRowCollection selectedRows = ((ListView)this.getView()).getSelectedRows();
            // A null selection, no rows or several rows all stop here with a tip, because the
            // helper works on a single record's key.
            if(selectedRows == null || selectedRows.size() != 1){
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据进行操作。", "FileMultiDataListPlugin_0", "swc-hsbp-formplugin", new Object[0]));
                return;
            }
            FileServiceHelper.genRelatePreDataForButton(selectedRows.get(0).getPrimaryKeyValue());
            this.getView().showSuccessNotification(ResManager.loadKDString("生成配置数据成功。", "FileDetailDisplaySetList_0", "swc-hsbp-formplugin", new Object[0]));
        }
    }

}

/*
 * Shows a pick list of source fields handed in by the opening form and returns the chosen row to
 * it. After data binding, the custom parameter "srcfieldslist" is loaded into the "entryentity"
 * grid. The OK and cancel buttons are registered in initialize so that click receives them. On OK
 * the first selected row goes back to the parent under "fieldInfo" with "clickStatus" set to "ok",
 * and the page closes; cancel just closes the page.
 */
package kd.swc.hsbs.formplugin.web.formula.item;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description: 取值公式选择字段表单项目
 */
public class ItemSrcfieldPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 显示字段列表
        showSrcfieldList();
    }

    @Override
    public void initialize() {
        super.initialize();

        // Without this registration the click handler below is never called for these two buttons.
        this.addClickListeners(new String[]{"btnok", "btncancel"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctlSource = (Control) evt.getSource();
        Map<String, Object> returnData = new HashMap<>(); // 页面返回值
        IDataModel model = this.getModel();
        if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            EntryGrid entryGrid = getControl("entryentity");
            int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
            // With nothing selected, a tip is shown and the method returns before the close call,
            // so the page stays open for another try.
            if (ObjectUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择要执行的数据。", "ItemSrcfieldPlugin_0", "swc-hsbs-formplugin")));
                return;
            }
            // Only the first entry of the selection array is used, so a multi-row selection still
            // returns a single row.
            DynamicObject selectedRow = entryEntity.get(selectedRows[0]);

            returnData.put("clickStatus", "ok");
            returnData.put("fieldInfo", selectedRow);
            this.getView().returnDataToParent(returnData);
        }
        // 关闭当前页
        this.getView().close();
    }


    /**
     * 载入数据源集合
     */
    @SuppressWarnings("unchecked")
    private void showSrcfieldList() {
        List<Map<String, String>> list =
                (List<Map<String, String>>) this.getView().getFormShowParameter().getCustomParam("srcfieldslist");

        // A null or empty list leaves the grid untouched.
        if (!ObjectUtils.isEmpty(list)) {
            // 载入数据
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // The batch insert sits between beginInit and endInit, and updateView afterwards
            // refreshes the grid on screen.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("srcfieldnum", new Object[] {});
            vs.addField("srcfieldname", new Object[] {});
            // Each map becomes one row whose values follow the order the fields were added, e.g.
            // {srcfieldnum: "A", srcfieldname: "B"} becomes row ("A", "B"); a missing key gives
            // null in that column.
            for (Map<String, String> fieldinfo : list) {
                String srcfieldnum = fieldinfo.get("srcfieldnum");
                String srcfieldname = fieldinfo.get("srcfieldname");
                vs.addRow(new Object[] {srcfieldnum, srcfieldname});
            }
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

}

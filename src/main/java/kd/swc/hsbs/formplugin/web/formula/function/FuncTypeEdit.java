/*
 * Sets up the function-group edit form: preset groups open read only, forms that stay editable
 * hide the close button, and the changed flag is cleared after binding so that opening the form
 * does not mark the data as modified.
 */
package kd.swc.hsbs.formplugin.web.formula.function;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * description: 函数分组编辑
 *
 */
public class FuncTypeEdit extends SWCDataBaseEdit {

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        Boolean issyspreset = dynamicObject.getBoolean("issyspreset");
        FormShowParameter form = this.getView().getFormShowParameter();
        if (issyspreset) {// 系统预设直接只读
            form.setStatus(OperationStatus.VIEW);
        }
        // Checked after the preset override, so a preset group forced into view status keeps
        // btnclose; only forms that are still editable hide it.
        if (form.getStatus() != OperationStatus.VIEW) { // 非只读，隐藏关闭按钮
            this.getView().setVisible(Boolean.FALSE, "btnclose");
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 清掉修改标志
        this.getModel().setDataChanged(false);
    }
}

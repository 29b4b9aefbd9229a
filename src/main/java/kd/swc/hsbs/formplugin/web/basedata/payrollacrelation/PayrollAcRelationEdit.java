/*
 * Edit-page plugin that, when a form opened in add-new status finishes binding its data, clears
 * the model's changed flag, so the values filled in at load are not counted as edits by the user.
 */
package kd.swc.hsbs.formplugin.web.basedata.payrollacrelation;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description: 工资资金关系编辑页插件
 */
public class PayrollAcRelationEdit extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        OperationStatus formStatus = this.getView().getFormShowParameter().getStatus();
        // 新增时绑定数据后不视为数据已变更
        if(formStatus.equals(OperationStatus.ADDNEW)) {
            this.getModel().setDataChanged(false);
        }
    }
}

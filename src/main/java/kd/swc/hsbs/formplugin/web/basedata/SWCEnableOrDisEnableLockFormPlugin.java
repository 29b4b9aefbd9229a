/*
 * After data binding, switches the edit form to view mode when the record is disabled, or enabled
 * outside add-new. The form status and bill status both become VIEW, save and cancel are hidden,
 * and close is shown.
 */
package kd.swc.hsbs.formplugin.web.basedata;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 单表-基础资料编辑界面-启用和禁用锁定表单插件
 * 展示界面时，如果数据已启用（非新增）或已禁用则锁定表单
 */
public class SWCEnableOrDisEnableLockFormPlugin extends SWCDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        lockFormIfEnableOrDisEnable();
    }

    private void lockFormIfEnableOrDisEnable(){
        String enable = this.getModel().getDataEntity().getString("enable");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // enable "0" locks the form in every status, while enable "1" locks it only when the
        // status is not ADDNEW, so a new record whose enable is 1 stays editable.
        if((OperationStatus.ADDNEW != status && "1".equals(enable)) || "0".equals(enable) ){
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            getView().setVisible(Boolean.FALSE, new String[]{"btnsave","btncancel" });
            getView().setVisible(Boolean.TRUE, new String[]{"btnclose" });
            ((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
        }

    }
}

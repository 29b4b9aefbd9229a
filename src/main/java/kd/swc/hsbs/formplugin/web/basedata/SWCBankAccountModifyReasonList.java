/*
 * After the parent handles a list operation, the operation key donothing_new starts the view's new
 * operation; every other key gets no extra action.
 */
package kd.swc.hsbs.formplugin.web.basedata;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 单表-基础资料
 *
 */
public class SWCBankAccountModifyReasonList extends SWCDataBaseList {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "donothing_new":
                // The new operation is started only after the parent's afterDoOperation has
                // finished.
                this.getView().invokeOperation("new");
                break;
            default:break;
        }
    }
}

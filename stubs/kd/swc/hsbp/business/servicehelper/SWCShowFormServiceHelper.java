// Replacement for the sibling module's show-form helper: whether a record still exists in the store; the edit-form
// parameters of a list's clicked record; the sibling's operation-confirm form (a list of messages; continuing returns
// Boolean true) and operation-result form, opened modal with their texts as parameters.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Registry;
import kd.bos.host.Store;
import kd.bos.list.IListView;

public class SWCShowFormServiceHelper {
    public static final String OPERATION_CONFIRM_FORM = "hsbp_operationconfirm";
    public static final String OPERATION_RESULT_FORM = "hsbp_operationresult";

    public static boolean isExists(long pk, String entity) {
        return Store.exists(entity, pk);
    }

    /** The edit form of the list's clicked (focused) record; null when that record no longer exists. */
    public static BaseShowParameter getBaseShowParameter(IListView listView) {
        Object pk = listView.getFocusRowPkId();
        String entity = Registry.entityOf(listView.getBillFormId());
        if (pk == null || !Store.exists(entity, pk)) {
            return null;
        }
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId(listView.getBillFormId());
        param.setPkId(pk);
        param.setStatus(OperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return param;
    }

    public static FormShowParameter getOperationConfirmParameter(CloseCallBack closeCallBack, String operationName,
            String title, List<String> messages, boolean canContinue) {
        FormShowParameter parameter = modal(OPERATION_CONFIRM_FORM, operationName, title, messages);
        parameter.setCustomParam("canContinue", canContinue);
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    public static FormShowParameter getOperationResultParameter(String operationName, String title, List<String> messages) {
        return modal(OPERATION_RESULT_FORM, operationName, title, messages);
    }

    private static FormShowParameter modal(String formId, String operationName, String title, List<String> messages) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("operationName", operationName);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("messages", new ArrayList<>(messages));
        return parameter;
    }
}

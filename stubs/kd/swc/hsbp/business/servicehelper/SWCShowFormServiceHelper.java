// Replacement for the sibling module's show-form helper: whether a record still exists in the store; the sibling's
// operation-confirm form (a list of messages; continuing returns Boolean true) and operation-result form, opened modal
// with their texts as parameters.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Store;

public class SWCShowFormServiceHelper {
    public static final String OPERATION_CONFIRM_FORM = "hsbp_operationconfirm";
    public static final String OPERATION_RESULT_FORM = "hsbp_operationresult";

    public static boolean isExists(long pk, String entity) {
        return Store.exists(entity, pk);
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

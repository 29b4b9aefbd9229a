// Replacement for the sibling module's show-form helper (kd.swc.hsbp): whether a record still exists in the store, the
// edit-form parameters of a list's clicked record, and the standard operation-result form.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Registry;
import kd.bos.host.Store;
import kd.bos.list.IListView;

public class SWCShowFormServiceHelper {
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

    /** The operation-result form: the operation's name, the summary line and one line per failure. */
    public static FormShowParameter getOperationResultParameter(String operateName, String title, List<String> failMessages) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bos_operationresult");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("operateName", operateName);
        param.setCustomParam("title", title);
        param.setCustomParam("errorMsgs", new ArrayList<>(failMessages));
        return param;
    }
}

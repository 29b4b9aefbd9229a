// Stand-in for the platform's form operation: its key, its options, and the list rows it works on.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

public class FormOperate extends AbstractOperate {
    private final String operateKey;
    private final OperateOption option;
    private final IFormView view;
    private final ListSelectedRowCollection listSelectedData;

    public FormOperate(String operateKey, OperateOption option, IFormView view, ListSelectedRowCollection listSelectedData) {
        this.operateKey = operateKey;
        this.option = option;
        this.view = view;
        this.listSelectedData = listSelectedData;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public IFormView getView() {
        return view;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    /** The entity the operation works on: the form's entity, or on a list the entity of its records. */
    public String getEntityId() {
        return view instanceof IListView ? ((IListView) view).getBillFormId() : view.getEntityId();
    }

    /** The operation's parameters; the stand-in keeps none. */
    public Map<String, Object> getParameter() {
        return new HashMap<>();
    }

    /** The operation's name; the stand-in names an operation by its key. */
    public String getOperateName() {
        return operateKey;
    }

    /** The permission item the operation checks; the stand-in checks none. */
    public String getPermissionItemId() {
        return null;
    }

    /** Like the platform's operation objects, named by their class, e.g. "kd.bos.form.operate.Save" for save. */
    @Override
    public String toString() {
        String key = getOperateKey();
        String name = key.startsWith("donothing") ? "DoNothing" : Character.toUpperCase(key.charAt(0)) + key.substring(1);
        return "kd.bos.form.operate." + name;
    }
}

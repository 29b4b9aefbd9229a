// Stand-in for the platform's list "import" operation: opens the import start form for the operation's entity.
package kd.bos.form.operate.listop;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.Importer;

public class ImportData {
    private IFormView view;
    private String operateKey;
    private String permissionEntityId;
    private Map<String, Object> parameter;
    private String name;
    private String permissionItemId;

    public ImportData() {
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public void setPermissionEntityId(String permissionEntityId) {
        this.permissionEntityId = permissionEntityId;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter;
    }

    /** The start form's parameters: the entity to import, the operation's name and permission item. */
    protected FormShowParameter createShowParameter() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(Importer.START_FORM);
        param.setCustomParam("BillFormId", permissionEntityId);
        param.setCustomParam("name", name);
        param.setCustomParam("permissionItemId", permissionItemId);
        if (parameter != null) {
            param.setCustomParams(parameter);
        }
        return param;
    }

    public void invokeOperation() {
        view.showForm(createShowParameter());
    }
}

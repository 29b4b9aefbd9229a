// Stand-in for the platform's show parameters of an edit form: adds the record's primary key.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The bill status; until one is set, the one matching the form's status. */
    public BillOperationStatus getBillStatus() {
        return billStatus != null ? billStatus : BillOperationStatus.valueOf(getStatus().name());
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}

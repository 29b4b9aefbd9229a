// Stand-in for the platform's event before a list opens a record's bill form.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent extends EventObject {
    private BillShowParameter parameter;

    public BeforeShowBillFormEvent(Object source) {
        super(source);
    }

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    /** The show parameter of the bill form about to open. */
    public BillShowParameter getParameter() {
        return parameter;
    }
}

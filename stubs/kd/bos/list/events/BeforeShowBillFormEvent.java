// Stand-in for the platform's event before a list opens a record's bill form.
package kd.bos.list.events;

import java.util.EventObject;

public class BeforeShowBillFormEvent extends EventObject {
    public BeforeShowBillFormEvent(Object source) {
        super(source);
    }
}

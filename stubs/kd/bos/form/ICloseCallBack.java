// Stand-in for the platform's interface of a plug-in that hears child forms close.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    default void closedCallBack(ClosedCallBackEvent event) {
    }
}

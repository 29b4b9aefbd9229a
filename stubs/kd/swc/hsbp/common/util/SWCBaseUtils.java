// Replacement for the sibling module's base helper (kd.swc.hsbp): the members this project calls.
package kd.swc.hsbp.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import kd.bos.dataentity.entity.DynamicObject;

public class SWCBaseUtils {
    /** The end date of an open-ended version: 2999-12-31. */
    public static Date getMaxLoseEffectDate() {
        return new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();
    }

    public static boolean isEmpty(DynamicObject obj) {
        return obj == null;
    }
}

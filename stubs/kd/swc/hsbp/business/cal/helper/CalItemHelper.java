// Replacement for the sibling module's calculation-item helper (kd.swc.hsbp): flat rows of one item entity from the store.
package kd.swc.hsbp.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class CalItemHelper {
    public static DynamicObjectCollection getItemCol(String itemEntity, String fields, QFilter filter, String orderBy) {
        return Store.queryFlat(itemEntity, fields, new QFilter[] {filter}, orderBy == null || orderBy.isEmpty() ? null : orderBy);
    }
}

// Replacement for the sibling module's business-change marks helper (kd.swc.hsbp): the marks of changed business fields
// that a data object carries, kept per object in memory.
package kd.swc.hsbp.business.datachanged;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public class BizChangedHelper {
    private static final Map<DynamicObject, Set<String>> MARKS = Collections.synchronizedMap(new WeakHashMap<>());

    public enum OperateEnum {
        ADD, DELETE
    }

    /** Adds or removes the business-change marks of the fields on the object. */
    public static void operateBizChangedSet(DynamicObject dataEntity, List<String> fields, OperateEnum operate) {
        Set<String> marks = MARKS.computeIfAbsent(dataEntity, k -> new HashSet<>());
        if (operate == OperateEnum.DELETE) {
            fields.forEach(marks::remove);
        } else {
            marks.addAll(fields);
        }
    }
}

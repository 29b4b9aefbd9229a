// Stand-in for the platform's collection helper (kd.bos.workflow.bpmn.converter.util).
package kd.bos.workflow.bpmn.converter.util;

import java.util.Collection;

/**
 * A null collection counts as empty.
 */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}

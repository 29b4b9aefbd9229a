// Stand-in for the platform's mutex helper: locks of an operation on a record, kept in the run's shared lock table.
package kd.bos.form.operate;

import kd.bos.host.Out;
import kd.bos.mutex.DataMutex;

public class MutexHelper {
    /** The mutex group of an operation: here the operation key itself. */
    public static String getMutexGroupId(String entityKey, String operationKey) {
        return operationKey;
    }

    public static boolean require(String entityKey, Object pk, String operationKey, StringBuilder message) {
        boolean held = DataMutex.create().require(String.valueOf(pk), getMutexGroupId(entityKey, operationKey), entityKey);
        Out.print("lock " + entityKey + " " + pk + " " + operationKey + (held ? " taken" : " refused"));
        if (!held && message != null) {
            message.append("locked");
        }
        return held;
    }

    public static boolean release(String entityKey, String operationKey, String pk) {
        boolean released = DataMutex.create().release(pk, getMutexGroupId(entityKey, operationKey), entityKey);
        Out.print("unlock " + entityKey + " " + pk + " " + operationKey + (released ? " released" : " not held"));
        return released;
    }
}

// Replacement for the sibling module's micro-service caller (kd.swc.hsbp): a call by app, service and method name goes to
// the stand-in of that service, the class kd.bos.host.service.<app>.<service>, whose static method of that name and arity
// computes the answer from the store.
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SWCMServiceUtils {
    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        return invoke(app, service, method, args);
    }

    public static Object invokeSITService(String app, String service, String method, Object[] args) {
        return invoke(app, service, method, args);
    }

    public static Object invokeSWCService(String app, String service, String method, Object[] args) {
        return invoke(app, service, method, args);
    }

    private static Object invoke(String app, String service, String method, Object[] args) {
        Object[] params = args == null ? new Object[0] : args;
        try {
            Class<?> impl = Class.forName("kd.bos.host.service." + app + "." + service);
            for (Method m : impl.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == params.length) {
                    return m.invoke(null, params);
                }
            }
            throw new IllegalStateException("service " + app + "." + service + " has no method " + method);
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new IllegalStateException("no service " + app + "." + service + ": " + e, e);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        }
    }
}

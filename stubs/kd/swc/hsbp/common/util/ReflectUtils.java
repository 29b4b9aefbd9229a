// Replacement for the sibling module's reflection helper: sets a field by name, looking through the superclasses.
package kd.swc.hsbp.common.util;

import java.lang.reflect.Field;

public class ReflectUtils {
    public static void setFieldValue(String fieldName, Object target, Object value) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("cannot set " + fieldName, e);
            }
        }
        throw new IllegalArgumentException("no field " + fieldName + " in " + target.getClass().getName());
    }
}

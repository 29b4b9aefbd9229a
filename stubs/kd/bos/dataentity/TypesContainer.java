// Stand-in for the platform's type loader: an instance of a class by its name.
package kd.bos.dataentity;

public class TypesContainer {
    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalArgumentException("cannot create an instance of " + className + ": " + e, e);
        }
    }
}

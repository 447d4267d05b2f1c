package com.obvelor.lisa.remoteproxy.common;

/**
 * Helpers deciding which values are passed by value rather than through a remote proxy.
 */
public class RemoteObjectUtils {

    private RemoteObjectUtils() {
    }

    /**
     * True for primitives, their wrappers and strings: values copied as they are between the processes.
     */
    public static boolean isPrimitiveType(Class clazz) {
        return clazz.isPrimitive() || clazz == String.class || clazz == Boolean.class || clazz == Character.class
                || clazz == Byte.class || clazz == Short.class || clazz == Integer.class || clazz == Long.class
                || clazz == Float.class || clazz == Double.class || clazz == Void.class;
    }

    /**
     * The element type of a (possibly nested) array type.
     */
    public static Class getBaseType(Class clazz) {
        while (clazz.isArray()) {
            clazz = clazz.getComponentType();
        }
        return clazz;
    }

    /**
     * Loads a class by the name Class.getName() gives it, primitives included.
     */
    public static Class classForName(String name) throws ClassNotFoundException {
        Class primitive = PRIMITIVES.get(name);
        if (primitive != null) {
            return primitive;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                return Class.forName(name, false, loader);
            } catch (ClassNotFoundException e) {
                // try the loader of this class
            }
        }
        return Class.forName(name);
    }

    private static final java.util.Map<String, Class> PRIMITIVES = new java.util.HashMap<String, Class>();

    static {
        Class[] types = { boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class, double.class, void.class };
        for (Class type : types) {
            PRIMITIVES.put(type.getName(), type);
        }
    }
}

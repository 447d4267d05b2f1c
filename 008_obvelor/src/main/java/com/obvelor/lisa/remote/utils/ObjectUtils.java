package com.obvelor.lisa.remote.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Helpers on plain objects: default values of types, state carried over between reloaded instances.
 */
public class ObjectUtils {

    /**
     * The value a column of the given Java type holds when nothing is known about it: zero, false
     * or the empty string; null for other object types.
     * 
     * @param type a Java type name ("int", "java.lang.String", ...)
     * @return the default value
     */
    public static Object getDefaultValue(String type) {
        if (type == null) return null;
        if (type.equals("java.lang.String")) return "";
        if (type.equals("int") || type.equals("java.lang.Integer")) return Integer.valueOf(0);
        if (type.equals("long") || type.equals("java.lang.Long")) return Long.valueOf(0);
        if (type.equals("short") || type.equals("java.lang.Short")) return Short.valueOf((short) 0);
        if (type.equals("byte") || type.equals("java.lang.Byte")) return Byte.valueOf((byte) 0);
        if (type.equals("double") || type.equals("java.lang.Double")) return Double.valueOf(0);
        if (type.equals("float") || type.equals("java.lang.Float")) return Float.valueOf(0);
        if (type.equals("boolean") || type.equals("java.lang.Boolean")) return Boolean.FALSE;
        if (type.equals("char") || type.equals("java.lang.Character")) return Character.valueOf((char) 0);
        if (type.equals("java.math.BigDecimal")) return BigDecimal.ZERO;
        return null;
    }

    /**
     * @param rs a result set
     * @return true if the result set was made by the agent (a proxy or a class of its own) rather
     *         than by a driver
     */
    public static boolean isShell(ResultSet rs) {
        if (rs == null) return false;
        Class c = rs.getClass();
        if (Proxy.isProxyClass(c)) c = Proxy.getInvocationHandler(rs).getClass();
        return c.getName().startsWith("com.obvelor.");
    }

    /**
     * Copies the instance fields of an object into a reloaded instance of the same class (possibly from
     * another class loader): fields are matched by name and declaring class name; values whose type the
     * target field cannot hold are left out.
     * 
     * @param from the previous instance, may be null
     * @param to the new instance
     */
    public static void transferState(Object from, Object to) {
        if (from == null || to == null) return;
        for (Class c = to.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Field[] fs = ReflectionCache.getCachedInstanceFields(c);
            for (int i = 0; i < fs.length; i++) {
                if (Modifier.isFinal(fs[i].getModifiers())) continue;
                Field src = ReflectionCache.getCachedField(from.getClass(), fs[i].getName());
                if (src == null || !src.getDeclaringClass().getName().equals(c.getName())) continue;
                try {
                    Object value = src.get(from);
                    if (value == null ? !fs[i].getType().isPrimitive() : isAssignable(fs[i].getType(), value)) {
                        fs[i].set(to, value);
                    }
                } catch (Exception e) {
                    Log.getLogger().debug("transferState " + fs[i].getName() + ": " + e);
                }
            }
        }
    }

    private static boolean isAssignable(Class type, Object value) {
        if (!type.isPrimitive()) return type.isInstance(value);
        try {
            return type == value.getClass().getField("TYPE").get(null);
        } catch (Exception e) {
            return false;
        }
    }
}

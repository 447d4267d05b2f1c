package com.obvelor.lisa.remote.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Fields and methods of classes, looked up once per class and made accessible where allowed.
 */
public class ReflectionCache {
    private static final Map s_fields = new WeakHashMap();
    private static final Map s_methods = new WeakHashMap();
    private static final Map s_namedFields = new WeakHashMap();

    /** The non-static fields declared by the class (not its super classes). */
    public static Field[] getCachedInstanceFields(Class c) {
        synchronized (s_fields) {
            Field[] ret = (Field[]) s_fields.get(c);
            if (ret == null) {
                List l = new ArrayList();
                Field[] fs = c.getDeclaredFields();
                for (int i = 0; i < fs.length; i++) {
                    if (!Modifier.isStatic(fs[i].getModifiers())) {
                        fs[i].trySetAccessible();
                        l.add(fs[i]);
                    }
                }
                s_fields.put(c, ret = (Field[]) l.toArray(new Field[l.size()]));
            }
            return ret;
        }
    }

    /** The non-static methods declared by the class (not its super classes). */
    public static Method[] getCachedInstanceMethods(Class c) {
        synchronized (s_methods) {
            Method[] ret = (Method[]) s_methods.get(c);
            if (ret == null) {
                List l = new ArrayList();
                Method[] ms = c.getDeclaredMethods();
                for (int i = 0; i < ms.length; i++) {
                    if (!Modifier.isStatic(ms[i].getModifiers())) {
                        ms[i].trySetAccessible();
                        l.add(ms[i]);
                    }
                }
                s_methods.put(c, ret = (Method[]) l.toArray(new Method[l.size()]));
            }
            return ret;
        }
    }

    /** The field of that name declared by the class or a super class, or null. */
    public static Field getCachedField(Class c, String name) {
        synchronized (s_namedFields) {
            Map byName = (Map) s_namedFields.get(c);
            if (byName == null) s_namedFields.put(c, byName = new java.util.HashMap());
            if (byName.containsKey(name)) return (Field) byName.get(name);
            Field f = null;
            for (Class k = c; k != null && f == null; k = k.getSuperclass()) {
                try {
                    f = k.getDeclaredField(name);
                    f.trySetAccessible();
                } catch (NoSuchFieldException e) {
                }
            }
            byName.put(name, f);
            return f;
        }
    }
}

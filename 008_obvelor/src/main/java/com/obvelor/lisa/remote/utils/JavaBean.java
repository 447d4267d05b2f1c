/*
 * Snapshots the readable properties of an object into a map by invoking its no-argument get and is
 * methods. It walks class by class from the object's own class up to, but excluding, Object.
 * Values can then be read by property name or filtered to simple types with getSimple.
 */
package com.obvelor.lisa.remote.utils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JavaBean {
    private Map m_fields = new HashMap();
    public JavaBean(Object src) {
        if (src != null) {
            // "clazz" holds the runtime class name.
            m_fields.put("clazz", src.getClass().getName());
            Class c = src.getClass();
            while (c.getSuperclass() != null && !c.equals(Object.class)) {
                Method[] ms = ReflectionCache.getCachedInstanceMethods(c);
                for (int i = 0; i < ms.length; i++) {
                    String name = ms[i].getName();
                    // The prefix is stripped to form the key, so getCount maps to "Count" and
                    // isOpen to "Open".
                    if (name.startsWith("get"))
                        name = name.substring(3);
                    else if (name.startsWith("is"))
                        name = name.substring(2);
                    else
                        continue;
                    // Only getters with no parameters that return a non-void primitive or a
                    // Serializable type are read; a getter whose invocation fails is skipped.
                    if (ms[i].getParameterTypes().length == 0 && 
                            ((ms[i].getReturnType().isPrimitive() && ms[i].getReturnType() != void.class)
                            || Serializable.class.isAssignableFrom(ms[i].getReturnType()))) {
                        try {
                            m_fields.put(name, ms[i].invoke(src));
                        } catch (IllegalAccessException e) {
                        } catch (InvocationTargetException e) {
                        }
                    }
                }
                c = c.getSuperclass();
            }
        }
    }
    
    public Map getSimple() {
        Map simpleFields = new HashMap();
        Iterator i = m_fields.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            Object val = e.getValue();
            if (val != null) {
                if (val instanceof Number || val instanceof Boolean || val instanceof Character
                        || val instanceof String || val instanceof String[]) 
                    simpleFields.put(e.getKey(), val);
            }
        }
        return simpleFields;
    }
    
    public Object get(String key) {
        return m_fields.get(key);
    }
    
    public int getInt(String key) {
        // Absent keys give 0. A present key must map to a non-null Integer, or the cast or
        // unboxing throws.
        return ((m_fields.containsKey(key)) ? ((Integer)get(key)).intValue() : 0);
    }
}

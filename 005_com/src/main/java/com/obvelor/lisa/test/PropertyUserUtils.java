package com.obvelor.lisa.test;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Enumeration;

/**
 * Helpers for {@link PropertyUser} implementations: they add to a collection the names of the
 * properties ({{name}}) used in strings, parameter lists and objects.
 */
public final class PropertyUserUtils {

    private PropertyUserUtils() {
    }

    /** Adds the names of the {{properties}} used in s. */
    @SuppressWarnings("rawtypes")
    public static void fillGettersFromString(Collection c, String s) {
        if (s != null && s.length() > 0)
            TestExec.getKeysFromString(c, s);
    }

    /** Adds the names of the {{properties}} used in the keys and values of the list. */
    @SuppressWarnings("rawtypes")
    public static void fillGettersFromParameterList(Collection c, ParameterList pl) {
        addAllPropsWithBraceBrace(c, pl);
    }

    /** Adds the names of the {{properties}} used in the keys and values of the list. */
    @SuppressWarnings("rawtypes")
    public static void addAllPropsWithBraceBrace(Collection c, ParameterList pl) {
        if (pl == null)
            return;
        for (Enumeration<Parameter> e = pl.terms(); e.hasMoreElements();) {
            Parameter p = e.nextElement();
            fillGettersFromString(c, p.getKey());
            fillGettersFromString(c, p.getValue());
        }
    }

    /**
     * Looks at the public no-argument getters of o that return a String or a ParameterList. With
     * referenced, adds the {{properties}} used in their values; otherwise adds the values of the
     * String getters whose name ends with "Property" or "Prop" (names of properties the object
     * sets).
     */
    @SuppressWarnings("rawtypes")
    public static void autoFillPropsFromObject(Collection c, Object o, boolean referenced) {
        if (o == null)
            return;
        for (Method m : o.getClass().getMethods()) {
            if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class)
                continue;
            String n = m.getName();
            if (!n.startsWith("get") || n.length() == 3)
                continue;
            Class<?> rt = m.getReturnType();
            try {
                if (rt == String.class) {
                    String v = (String) m.invoke(o);
                    if (referenced)
                        fillGettersFromString(c, v);
                    else if ((n.endsWith("Property") || n.endsWith("Prop")) && v != null && v.length() > 0)
                        addName(c, v);
                } else if (referenced && rt == ParameterList.class) {
                    addAllPropsWithBraceBrace(c, (ParameterList) m.invoke(o));
                }
            } catch (Exception e) {
                // a getter that fails adds nothing
            }
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void addName(Collection c, String name) {
        c.add(name);
    }
}

package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes values of an object graph by dotted paths ("a.b.c": each step a bean property,
 * a field, a map key or a list/array index), and filters frames by simple "path op value" conditions.
 */
public class OQLUtils {

    /**
     * @param o the object the path starts at
     * @param path the dotted path
     * @return the value at the path, or null if a step gives null or cannot be resolved
     */
    public static Object get(Object o, String path) {
        String[] steps = path.trim().split("\\.");
        for (int i = 0; i < steps.length && o != null; i++) {
            o = step(o, steps[i]);
        }
        return o;
    }

    /**
     * Sets the value at a path; the text is converted to the type of the target property or field.
     * 
     * @param o the object the path starts at
     * @param path the dotted path
     * @param value the new value as text
     */
    public static void set(Object o, String path, String value) {
        path = path.trim();
        int dot = path.lastIndexOf('.');
        if (dot != -1) {
            o = get(o, path.substring(0, dot));
        }
        if (o == null) {
            return;
        }
        String name = path.substring(dot + 1);
        try {
            if (o instanceof Map) {
                ((Map) o).put(name, value);
                return;
            }
            if (o instanceof List) {
                ((List) o).set(Integer.parseInt(name), value);
                return;
            }
            if (o.getClass().isArray()) {
                Array.set(o, Integer.parseInt(name), convert(value, o.getClass().getComponentType()));
                return;
            }
            String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            Method[] ms = o.getClass().getMethods();
            for (int i = 0; i < ms.length; i++) {
                if (ms[i].getName().equals(setter) && ms[i].getParameterTypes().length == 1) {
                    Object v = convert(value, ms[i].getParameterTypes()[0]);
                    if (v != null || value == null) {
                        ms[i].invoke(o, new Object[] { v });
                        return;
                    }
                }
            }
            Field f = ReflectionCache.getCachedField(o.getClass(), name);
            if (f != null) {
                f.set(o, convert(value, f.getType()));
            }
        } catch (Exception e) {
            Log.getLogger().debug("OQL set " + path + ": " + e);
        }
    }

    private static Object step(Object o, String name) {
        try {
            if (o instanceof Map) {
                return ((Map) o).get(name);
            }
            if (o instanceof List) {
                return ((List) o).get(Integer.parseInt(name));
            }
            if (o.getClass().isArray()) {
                return Array.get(o, Integer.parseInt(name));
            }
            String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            Method m = null;
            try {
                m = o.getClass().getMethod("get" + cap, new Class[0]);
            } catch (NoSuchMethodException e) {
                try {
                    m = o.getClass().getMethod("is" + cap, new Class[0]);
                } catch (NoSuchMethodException e2) {
                }
            }
            if (m != null) {
                return m.invoke(o, new Object[0]);
            }
            Field f = ReflectionCache.getCachedField(o.getClass(), name);
            return f == null ? null : f.get(o);
        } catch (Exception e) {
            return null;
        }
    }

    private static Object convert(String value, Class type) {
        if (value == null || type.isAssignableFrom(String.class)) return value;
        if (type == int.class || type == Integer.class) return Integer.valueOf(value.trim());
        if (type == long.class || type == Long.class) return Long.valueOf(value.trim());
        if (type == short.class || type == Short.class) return Short.valueOf(value.trim());
        if (type == byte.class || type == Byte.class) return Byte.valueOf(value.trim());
        if (type == double.class || type == Double.class) return Double.valueOf(value.trim());
        if (type == float.class || type == Float.class) return Float.valueOf(value.trim());
        if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(value.trim());
        if (type == char.class || type == Character.class) return value.length() > 0 ? Character.valueOf(value.charAt(0)) : null;
        return null;
    }

    /**
     * One condition "path op value" on a frame; op is one of = == != &lt; &lt;= &gt; &gt;= ~ (regex find).
     * The value may be quoted; both sides are compared as numbers when both are numbers, else as text.
     */
    public static class OQLFilter {
        private static final Pattern FILTER = Pattern.compile("\\s*([^\\s=!<>~]+)\\s*(==|!=|<=|>=|=|<|>|~)\\s*(.*?)\\s*");

        private final String m_path;
        private final String m_op;
        private final String m_value;
        private final Pattern m_regex;

        public OQLFilter(String filter) {
            Matcher m = FILTER.matcher(filter);
            if (!m.matches()) {
                throw new IllegalArgumentException("Bad filter: " + filter);
            }
            m_path = m.group(1);
            m_op = m.group(2);
            String v = m.group(3);
            if (v.length() > 1 && (v.charAt(0) == '\'' || v.charAt(0) == '"') && v.charAt(v.length() - 1) == v.charAt(0)) {
                v = v.substring(1, v.length() - 1);
            }
            m_value = v;
            m_regex = "~".equals(m_op) ? Pattern.compile(v) : null;
        }

        public boolean evaluate(TransactionFrame frame) {
            Object o = get(frame, m_path);
            String s = o == null ? "null" : o.toString();
            if (m_regex != null) {
                return m_regex.matcher(s).find();
            }
            int cmp;
            try {
                cmp = Double.compare(Double.parseDouble(s), Double.parseDouble(m_value));
            } catch (NumberFormatException e) {
                cmp = s.compareTo(m_value);
            }
            if (m_op.startsWith("=")) return cmp == 0;
            if (m_op.equals("!=")) return cmp != 0;
            if (m_op.equals("<")) return cmp < 0;
            if (m_op.equals("<=")) return cmp <= 0;
            if (m_op.equals(">")) return cmp > 0;
            return cmp >= 0;
        }
    }
}

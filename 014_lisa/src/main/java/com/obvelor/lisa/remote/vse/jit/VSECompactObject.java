package com.obvelor.lisa.remote.vse.jit;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An object kept as a template plus the differences of the object from it; each difference is the
 * path to a value (fields and array indexes, from the root) and the value found there.
 */
public class VSECompactObject {
    private final Object m_template;
    private final List m_paths = new ArrayList();
    private final List m_values = new ArrayList();

    public VSECompactObject(Object template) {
        m_template = template;
    }

    public void addDiff(List path, Object value) {
        m_paths.add(path);
        m_values.add(value);
    }

    public int getDiffCount() {
        return m_paths.size();
    }

    /** A new object: a copy of the template with the differences applied. */
    public Object realize() {
        Object root = ObjectUtils.clone(m_template);
        for (int i = 0; i < m_paths.size(); i++) {
            List path = (List) m_paths.get(i);
            Object value = ObjectUtils.clone(m_values.get(i));
            if (path.isEmpty()) {
                root = value;
                continue;
            }
            Object parent = root;
            for (int j = 0; j < path.size() - 1 && parent != null; j++) {
                parent = get(parent, path.get(j));
            }
            if (parent != null) {
                set(parent, path.get(path.size() - 1), value);
            }
        }
        return root;
    }

    private static Object get(Object o, Object step) {
        try {
            return step instanceof Field ? ((Field) step).get(o) : Array.get(o, ((Integer) step).intValue());
        } catch (Exception e) {
            return null;
        }
    }

    private static void set(Object o, Object step, Object value) {
        try {
            if (step instanceof Field) {
                ((Field) step).set(o, value);
            } else {
                Array.set(o, ((Integer) step).intValue(), value);
            }
        } catch (Exception ignore) {
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("VSECompactObject[").append(m_template != null ? m_template.getClass().getName() : "null");
        for (int i = 0; i < m_paths.size(); i++) {
            sb.append("\n  ");
            for (Iterator p = ((List) m_paths.get(i)).iterator(); p.hasNext();) {
                Object step = p.next();
                sb.append(step instanceof Field ? "." + ((Field) step).getName() : "[" + step + "]");
            }
            sb.append(" = ").append(m_values.get(i));
        }
        return sb.append("]").toString();
    }
}

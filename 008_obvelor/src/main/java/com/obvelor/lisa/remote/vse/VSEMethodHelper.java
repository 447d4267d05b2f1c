package com.obvelor.lisa.remote.vse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Canned answers for methods of virtualized types that need no recorded response (setters,
 * housekeeping calls, fixed properties). Answers are registered per declaring type and method
 * name; a null answer is a valid answer, {@link #NO_METHOD_RESOLUTION} means there is none.
 */
public class VSEMethodHelper {
    public static final Object NO_METHOD_RESOLUTION = new Object();

    private final Map m_answers = new HashMap(); // Class -> Map<String,Object>

    protected void register(Class type, String method, Object answer) {
        Map answers = (Map) m_answers.get(type);
        if (answers == null) {
            m_answers.put(type, answers = new HashMap());
        }
        answers.put(method, answer);
    }

    protected void register(Class type, String[] methods, Object answer) {
        for (int i = 0; i < methods.length; i++) {
            register(type, methods[i], answer);
        }
    }

    /** The answer registered for the method on the type or on a type it is assignable to. */
    protected Object lookup(Class type, String method) {
        for (Iterator i = m_answers.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (((Class) e.getKey()).isAssignableFrom(type)) {
                Map answers = (Map) e.getValue();
                if (answers.containsKey(method)) {
                    return answers.get(method);
                }
            }
        }
        return NO_METHOD_RESOLUTION;
    }

    public Object resolve(Class type, String method, String signature) {
        return type == null ? NO_METHOD_RESOLUTION : lookup(type, method);
    }

    public Object resolve(Class type, String method, Class returnType) {
        return type == null ? NO_METHOD_RESOLUTION : lookup(type, method);
    }
}

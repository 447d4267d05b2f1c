package com.obvelor.lisa.remote.vse.jit;

import com.obvelor.lisa.remote.instrument.Rules;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * What the JIT learned of one operation: the results seen for each set of arguments, kept as
 * differences from the first result seen. Arguments never seen are not answered.
 */
public class VSEOperation {
    private final String m_className;
    private final String m_method;
    private final String m_signature;
    private int m_hitCount;
    private Object m_template;
    private final Map m_results = new HashMap(); // List<Object> args -> VSECompactObject

    public VSEOperation(String className, String method, String signature) {
        m_className = className;
        m_method = method;
        m_signature = signature;
    }

    public String getClassName() {
        return m_className;
    }

    public String getMethod() {
        return m_method;
    }

    public String getSignature() {
        return m_signature;
    }

    public int getHitCount() {
        return m_hitCount;
    }

    public void setHitCount(int hitCount) {
        m_hitCount = hitCount;
    }

    private static Object key(Object[] args) {
        return Arrays.asList(args != null ? args : new Object[0]);
    }

    public synchronized void analyze(Object src, Object[] args, Object ret) {
        try {
            if (m_template == null && ret != null) {
                m_template = ObjectUtils.clone(ret);
            }
            m_results.put(key(args), ObjectUtils.diff(m_template, ret));
        } catch (RuntimeException ignore) {
            // arguments that cannot be hashed are not learned
        }
    }

    /** The learned result for the arguments, or {@link Rules#PROCEED} to run the call. */
    public synchronized Object evaluate(Object src, Object[] args) {
        VSECompactObject compact;
        try {
            compact = (VSECompactObject) m_results.get(key(args));
        } catch (RuntimeException e) {
            compact = null;
        }
        return compact != null ? compact.realize() : Rules.PROCEED;
    }
}

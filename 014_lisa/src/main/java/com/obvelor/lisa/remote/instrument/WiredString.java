package com.obvelor.lisa.remote.instrument;

/**
 * A String rules property bound to a static field (see {@link WiredPropertyBase}).
 */
public class WiredString extends WiredPropertyBase {

    private volatile String m_value;

    public WiredString(String userKey, String def, int usage, String uiPath, String doc) {
        super(userKey, usage, uiPath, doc);
        m_value = def;
        init();
    }

    public String get() {
        return m_value;
    }

    public void set(String value) {
        m_value = value;
        changed();
    }

    /** Called after each change of the value. */
    protected void changed() {
    }

    public Class getType() {
        return String.class;
    }

    public Object getValue() {
        return m_value;
    }

    public void setValue(String text) {
        set(text);
    }

    /** Compares the current value with a String, or compares properties. */
    public boolean equals(Object o) {
        if (o instanceof String) return o.equals(m_value);
        return this == o;
    }

    public int hashCode() {
        return System.identityHashCode(this);
    }
}

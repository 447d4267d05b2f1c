package com.obvelor.lisa.remote.instrument;

/**
 * A long rules property bound to a static field (see {@link WiredPropertyBase}).
 */
public class WiredLong extends WiredPropertyBase {

    private volatile long m_value;

    public WiredLong(String userKey, long def, int usage, String uiPath, String doc) {
        super(userKey, usage, uiPath, doc);
        m_value = def;
        init();
    }

    public long get() {
        return m_value;
    }

    public void set(long value) {
        m_value = value;
        changed();
    }

    /** Called after each change of the value. */
    protected void changed() {
    }

    public Class getType() {
        return Long.class;
    }

    public Object getValue() {
        return m_value;
    }

    public void setValue(String text) {
        set(Long.parseLong(text.trim()));
    }
}

package com.obvelor.lisa.remote.instrument;

/**
 * A boolean rules property bound to a static field (see {@link WiredPropertyBase}).
 */
public class WiredBoolean extends WiredPropertyBase {

    private volatile boolean m_value;

    public WiredBoolean(String userKey, boolean def, int usage, String uiPath, String doc) {
        super(userKey, usage, uiPath, doc);
        m_value = def;
        init();
    }

    public boolean get() {
        return m_value;
    }

    public void set(boolean value) {
        m_value = value;
        changed();
    }

    /** Called after each change of the value. */
    protected void changed() {
    }

    public Class getType() {
        return Boolean.class;
    }

    public Object getValue() {
        return m_value;
    }

    public void setValue(String text) {
        set(Boolean.valueOf(text.trim()));
    }
}

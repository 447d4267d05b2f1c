package com.obvelor.lisa.remote.instrument;

/**
 * A int rules property bound to a static field (see {@link WiredPropertyBase}).
 */
public class WiredInt extends WiredPropertyBase {

    private volatile int m_value;

    public WiredInt(String userKey, int def, int usage, String uiPath, String doc) {
        super(userKey, usage, uiPath, doc);
        m_value = def;
        init();
    }

    public int get() {
        return m_value;
    }

    public void set(int value) {
        m_value = value;
        changed();
    }

    /** Called after each change of the value. */
    protected void changed() {
    }

    public Class getType() {
        return Integer.class;
    }

    public Object getValue() {
        return m_value;
    }

    public void setValue(String text) {
        set(Integer.parseInt(text.trim()));
    }
}

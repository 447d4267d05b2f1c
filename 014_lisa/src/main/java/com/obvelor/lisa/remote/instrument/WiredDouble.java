package com.obvelor.lisa.remote.instrument;

/**
 * A double rules property bound to a static field (see {@link WiredPropertyBase}).
 */
public class WiredDouble extends WiredPropertyBase {

    private volatile double m_value;

    public WiredDouble(String userKey, double def, int usage, String uiPath, String doc) {
        super(userKey, usage, uiPath, doc);
        m_value = def;
        init();
    }

    public double get() {
        return m_value;
    }

    public void set(double value) {
        m_value = value;
        changed();
    }

    /** Called after each change of the value. */
    protected void changed() {
    }

    public Class getType() {
        return Double.class;
    }

    public Object getValue() {
        return m_value;
    }

    public void setValue(String text) {
        set(Double.parseDouble(text.trim()));
    }
}

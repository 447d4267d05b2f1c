package com.obvelor.lisa.remote.utils;

public class BooleanThreadLocal {
    private final ThreadLocal m_local = new ThreadLocal() {
        protected Object initialValue() {
            return Boolean.FALSE;
        }
    };

    public boolean get() {
        return ((Boolean) m_local.get()).booleanValue();
    }

    public void set(boolean value) {
        m_local.set(Boolean.valueOf(value));
    }

    public String toString()
    {
	return m_local.get().toString();
    }
}

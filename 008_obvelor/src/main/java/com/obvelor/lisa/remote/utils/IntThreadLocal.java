/*
 * Per-thread int counter starting at 0. set turns any negative value into 0, so decrement at 0
 * leaves the counter at 0.
 */
package com.obvelor.lisa.remote.utils;

public class IntThreadLocal {
    private final ThreadLocal m_local = new ThreadLocal() {
        protected Object initialValue() {
            return new Integer(0);
        }
    };

    public int get() {
        return ((Integer) m_local.get()).intValue();
    }

    public void set(int value) {
        m_local.set(new Integer(value >= 0 ? value : 0));
    }

    public void increment() {
        set(get() + 1);
    }

    public void decrement() {
        set(get() - 1);
    }
    
    public String toString()
    {
	return m_local.get().toString();
    }
}

package com.obvelor.lisa.remote.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A long counter that can be changed from several threads at once.
 */
public class AAtomicLong extends Number {
    private static final long serialVersionUID = 1L;

    private final AtomicLong m_value;

    public AAtomicLong(long initial) {
        m_value = new AtomicLong(initial);
    }

    public long incrementAndGet() {
        return m_value.incrementAndGet();
    }

    public int intValue() {
        return (int) m_value.get();
    }

    public long longValue() {
        return m_value.get();
    }

    public float floatValue() {
        return m_value.get();
    }

    public double doubleValue() {
        return m_value.get();
    }

    public String toString() {
        return m_value.toString();
    }
}

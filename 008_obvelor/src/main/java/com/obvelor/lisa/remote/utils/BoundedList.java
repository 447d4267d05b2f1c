package com.obvelor.lisa.remote.utils;

import java.util.ArrayList;

/**
 * A list that keeps only its most recent elements: adding beyond the bound drops the oldest.
 */
public class BoundedList extends ArrayList {
    private static final long serialVersionUID = 1L;

    private final int m_bound;

    public BoundedList(int bound) {
        super(bound);
        m_bound = bound;
    }

    public boolean add(Object o) {
        super.add(o);
        while (size() > m_bound) remove(0);
        return true;
    }
}

package com.obvelor.lisa.remote.utils;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A set that compares its elements by identity, not by equals.
 */
public class IdentityHashSet extends AbstractSet {
    private final Map m_map = new IdentityHashMap();

    public boolean add(Object o) {
        return m_map.put(o, Boolean.TRUE) == null;
    }

    public boolean contains(Object o) {
        return m_map.containsKey(o);
    }

    public boolean remove(Object o) {
        return m_map.remove(o) != null;
    }

    public void clear() {
        m_map.clear();
    }

    public Iterator iterator() {
        return m_map.keySet().iterator();
    }

    public int size() {
        return m_map.size();
    }
}

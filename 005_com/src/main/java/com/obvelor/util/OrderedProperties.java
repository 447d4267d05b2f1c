package com.obvelor.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Properties that keep the order in which their keys were put: {@link #propertyNames()},
 * {@link #keys()}, {@link #keySet()} and {@link #entrySet()} (and so {@code store}) follow the
 * order of the loaded file. Defaults are not consulted by the ordered views.
 */
public class OrderedProperties extends java.util.Properties {

    private static final long serialVersionUID = 1L;

    private LinkedHashSet<Object> order = new LinkedHashSet<Object>();

    @Override
    public synchronized Object clone() {
        OrderedProperties copy = (OrderedProperties) super.clone();
        copy.order = new LinkedHashSet<Object>(order);
        return copy;
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        order.add(key);
        return super.put(key, value);
    }

    @Override
    public synchronized void putAll(Map<?, ?> t) {
        for (Map.Entry<?, ?> e : t.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public synchronized Object remove(Object key) {
        order.remove(key);
        return super.remove(key);
    }

    @Override
    public synchronized void clear() {
        order.clear();
        super.clear();
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(new ArrayList<Object>(order));
    }

    @Override
    public Enumeration<?> propertyNames() {
        return keys();
    }

    @Override
    public synchronized Set<String> stringPropertyNames() {
        Set<String> names = new LinkedHashSet<String>();
        for (Object k : order) {
            if (k instanceof String && get(k) instanceof String) {
                names.add((String) k);
            }
        }
        return Collections.unmodifiableSet(names);
    }

    @Override
    public synchronized Set<Object> keySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<Object>(order));
    }

    @Override
    public synchronized Set<Map.Entry<Object, Object>> entrySet() {
        Map<Object, Object> copy = new LinkedHashMap<Object, Object>();
        for (Object k : order) {
            copy.put(k, get(k));
        }
        return Collections.unmodifiableSet(copy.entrySet());
    }
}

package com.obvelor.lisa.remote.utils;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map whose contents belong to the calling thread: each thread sees and changes its own
 * entries.
 */
public class MapThreadLocal extends AbstractMap {
    private final ThreadLocal m_local = new ThreadLocal() {
        protected Object initialValue() {
            return new HashMap();
        }
    };

    private Map map() {
        return (Map) m_local.get();
    }

    public Object put(Object key, Object value) {
        return map().put(key, value);
    }

    public Object get(Object key) {
        return map().get(key);
    }

    public Object remove(Object key) {
        return map().remove(key);
    }

    public void clear() {
        map().clear();
    }

    public Set entrySet() {
        return map().entrySet();
    }
}

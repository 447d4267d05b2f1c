package com.obvelor.lisa.remote.utils;

import java.util.HashMap;

/**
 * A hash map whose puts and removes are logged at dev level.
 */
public class DebugMap extends HashMap {
    private static final long serialVersionUID = 1L;

    public Object put(Object key, Object value) {
        if (Log.getLogger().isDevEnabled()) Log.getLogger().dev("DebugMap put " + key);
        return super.put(key, value);
    }

    public Object remove(Object key) {
        if (Log.getLogger().isDevEnabled()) Log.getLogger().dev("DebugMap remove " + key);
        return super.remove(key);
    }
}

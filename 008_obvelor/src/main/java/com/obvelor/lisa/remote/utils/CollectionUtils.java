package com.obvelor.lisa.remote.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for collections shared between threads.
 */
public class CollectionUtils {

    /** A copy of the map taken while holding its lock, safe to iterate. */
    public static Map safeCopy(Map map) {
        if (map == null) return new HashMap();
        synchronized (map) {
            return new HashMap(map);
        }
    }
}

/*
 * Keeps process-wide, string-keyed values in separate namespaces, each backed by a Commons
 * Collections LRUMap. When a map is full, adding a new key evicts its least recently used entry;
 * the capacity is 256 unless setCapacity changes it. The outer namespace map is static, so all
 * callers in the JVM share it. Every method that touches a namespace's map is static synchronized,
 * and the overloads without a namespace delegate to DEFAULT_NAMESPACE. Namespaces are created
 * lazily by putObject or setCapacity, and reads of an unknown namespace return 0, false, null or
 * an empty set without creating one.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.map.LRUMap;

/**
 * Static, namespaced LRU maps of shared values
 */
public class SharedModelMap {



    /**
     * The default capacity of the map for each namespace
     */
    public static final int DEFAULT_CAPACITY = 256;
    @NonNls
    public static final String DEFAULT_NAMESPACE = "__" + SharedModelMap.class.getName() + "__DEFAULT_NAMESPACE";

    /**
     * LRUMap is not thread-safe and reorders entries on every get, which is why even the read
     * methods hold the class lock rather than relying on this concurrent outer map.
     */
    private static Map<String, Map<String, Object> > mapsByNamespace = new ConcurrentHashMap<String, Map<String, Object>>();

    public static int size() {
        return size(DEFAULT_NAMESPACE);
    }

    public static boolean isEmpty() {
        return isEmpty(DEFAULT_NAMESPACE);
    }

    public static boolean containsKey(String name) {
        return containsKey(DEFAULT_NAMESPACE, name);
    }

    public static boolean containsValue(Object value) {
        return containsValue(DEFAULT_NAMESPACE, value);
    }

    public static Object getObject(String name) {
        return getObject(DEFAULT_NAMESPACE, name);
    }

    public static String get(String name) {
        // Casts the stored value, so a non-String stored through putObject makes this throw
        // ClassCastException; a missing key still yields null.
        return (String)getObject(name);
    }

    public static Object putObject(String name, Object object) {
        return putObject(DEFAULT_NAMESPACE, name, object);
    }

    public static String put(String name, String value) {
        return (String)putObject(name, value);
    }

    public static Object remove(String name) {
        return remove(DEFAULT_NAMESPACE, name);
    }

    public static void clear() {
         clear(DEFAULT_NAMESPACE);
    }

    public static Set<String> keySet() {
        return keySet(DEFAULT_NAMESPACE);
    }

    public static synchronized int size(String namespace) {
        Map<String, Object> subMap = mapsByNamespace.get(namespace);
        return (subMap == null) ? 0 : subMap.size();
    }

    public static boolean isEmpty(String namespace) {
        return (size(namespace) == 0);
    }

    public static synchronized boolean containsKey(String namespace, String name) {
        Map<String, Object> subMap = mapsByNamespace.get(namespace);
        return (subMap == null) ? false : subMap.containsKey(name);
    }

    public static synchronized boolean containsValue(String namespace, Object value) {
        Map<String, Object> subMap = mapsByNamespace.get(namespace);
        return (subMap == null) ? false : subMap.containsValue(value);
    }

    public static synchronized Object getObject(String namespace, String name) {
        Map<String, Object> subMap = mapsByNamespace.get(namespace);
        return (subMap == null) ? null : subMap.get(name);
    }

    public static String get(String namespace, String name) {
        return (String)getObject(namespace, name);
    }

    public static synchronized Object putObject(String namespace, String name, Object object) {
        Map<String, Object> subMap = mapsByNamespace.get(namespace);
        if (subMap == null) {
            // The first put into a namespace creates its map at DEFAULT_CAPACITY; for example,
            // with 256 keys present, putting a 257th distinct key evicts the entry least recently
            // read or written.
            subMap = new LRUMap(DEFAULT_CAPACITY);
            mapsByNamespace.put(namespace, subMap);
        }

        // Returns the previous value for name, or null if there was none.
        return subMap.put(name, object);
    }

    public static String put(String namespace, String name, String value) {
        return (String)putObject(namespace, name, value);
    }

    public static synchronized Object remove(String namespace, String name) {
        Map<String, Object> subMap = mapsByNamespace.get(namespace);
        return (subMap == null) ? null : subMap.remove(name);
    }

    public static synchronized void clear(String namespace) {
        // Empties the namespace's map but keeps it, so a capacity set by setCapacity survives a
        // clear.
        Map<String, Object> subMap = mapsByNamespace.get(namespace);
        if(subMap != null) {
            subMap.clear();
        }
    }

    public static synchronized Set<String> keySet(String namespace) {
        Map<String, Object> subMap = mapsByNamespace.get(namespace);
        // Copies the keys into a new set, so callers can iterate or change it without the lock and
        // without affecting the map.
        Set<String> keys = new LinkedHashSet<String>();
        if(subMap != null) {
            keys.addAll(subMap.keySet());
        }
        return keys;
    }

    public static synchronized void setCapacity(String namespace, int newCapcity) {
        Map<String, Object> subMap = mapsByNamespace.get(namespace);
        // Replaces the namespace's map with a new LRUMap and copies the entries over; if the new
        // capacity is below the entry count, eviction during putAll keeps only the entries copied
        // last, and an unknown namespace is created empty.
        Map<String, Object> newMap = new LRUMap(newCapcity);
        if(subMap != null) {
            newMap.putAll(subMap);
        }

        mapsByNamespace.put(namespace, newMap);
    }


}

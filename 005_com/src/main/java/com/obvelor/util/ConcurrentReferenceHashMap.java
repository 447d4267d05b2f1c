package com.obvelor.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A concurrent map whose keys and values may be held strongly, weakly or softly. An entry whose
 * weakly or softly held key or value has been collected disappears from the map. Keys are compared
 * with {@code equals}; null keys and values are not allowed. The default holds keys weakly and
 * values strongly.
 */
public class ConcurrentReferenceHashMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {

    /** How the map holds a key or a value. */
    public enum ReferenceType {
        STRONG, WEAK, SOFT
    }

    private static final int DEFAULT_CAPACITY = 16;

    private final ConcurrentHashMap<KeyRef, Object> map;
    private final ReferenceType keyType;
    private final ReferenceType valueType;
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

    public ConcurrentReferenceHashMap() {
        this(DEFAULT_CAPACITY, ReferenceType.WEAK, ReferenceType.STRONG);
    }

    public ConcurrentReferenceHashMap(int initialCapacity, ReferenceType keyType, ReferenceType valueType) {
        this.map = new ConcurrentHashMap<KeyRef, Object>(Math.max(1, initialCapacity));
        this.keyType = keyType == null ? ReferenceType.STRONG : keyType;
        this.valueType = valueType == null ? ReferenceType.STRONG : valueType;
    }

    // ---- references ----

    private interface KeyRef {
        Object key();
    }

    private static boolean keyEquals(KeyRef a, Object o) {
        if (a == o) {
            return true;
        }
        if (!(o instanceof KeyRef)) {
            return false;
        }
        Object x = a.key();
        return x != null && x.equals(((KeyRef) o).key());
    }

    private static final class StrongKey implements KeyRef {
        private final Object key;
        private final int hash;

        StrongKey(Object key) {
            this.key = key;
            this.hash = key.hashCode();
        }

        public Object key() {
            return key;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            return keyEquals(this, o);
        }
    }

    private static final class WeakKey extends WeakReference<Object> implements KeyRef {
        private final int hash;

        WeakKey(Object key, ReferenceQueue<Object> q) {
            super(key, q);
            this.hash = key.hashCode();
        }

        public Object key() {
            return get();
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            return keyEquals(this, o);
        }
    }

    private static final class SoftKey extends SoftReference<Object> implements KeyRef {
        private final int hash;

        SoftKey(Object key, ReferenceQueue<Object> q) {
            super(key, q);
            this.hash = key.hashCode();
        }

        public Object key() {
            return get();
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            return keyEquals(this, o);
        }
    }

    private interface ValueRef {
        Object value();

        KeyRef owner();
    }

    private static final class WeakValue extends WeakReference<Object> implements ValueRef {
        private final KeyRef owner;

        WeakValue(Object value, KeyRef owner, ReferenceQueue<Object> q) {
            super(value, q);
            this.owner = owner;
        }

        public Object value() {
            return get();
        }

        public KeyRef owner() {
            return owner;
        }
    }

    private static final class SoftValue extends SoftReference<Object> implements ValueRef {
        private final KeyRef owner;

        SoftValue(Object value, KeyRef owner, ReferenceQueue<Object> q) {
            super(value, q);
            this.owner = owner;
        }

        public Object value() {
            return get();
        }

        public KeyRef owner() {
            return owner;
        }
    }

    private KeyRef newKey(Object key) {
        switch (keyType) {
        case WEAK:
            return new WeakKey(key, queue);
        case SOFT:
            return new SoftKey(key, queue);
        default:
            return new StrongKey(key);
        }
    }

    private Object newValue(Object value, KeyRef owner) {
        switch (valueType) {
        case WEAK:
            return new WeakValue(value, owner, queue);
        case SOFT:
            return new SoftValue(value, owner, queue);
        default:
            return value;
        }
    }

    @SuppressWarnings("unchecked")
    private V unwrap(Object stored) {
        if (stored instanceof ValueRef) {
            return (V) ((ValueRef) stored).value();
        }
        return (V) stored;
    }

    /** Drops the entries whose key or value has been collected. */
    private void purge() {
        Reference<?> r;
        while ((r = queue.poll()) != null) {
            if (r instanceof ValueRef) {
                map.remove(((ValueRef) r).owner(), r);
            } else {
                map.remove(r);
            }
        }
    }

    private static void check(Object o) {
        if (o == null) {
            throw new NullPointerException();
        }
    }

    // ---- map operations ----

    @Override
    public V get(Object key) {
        if (key == null) {
            return null;
        }
        purge();
        Object stored = map.get(new StrongKey(key));
        return stored == null ? null : unwrap(stored);
    }

    @Override
    public boolean containsKey(Object key) {
        return get(key) != null;
    }

    @Override
    public V put(K key, V value) {
        check(key);
        check(value);
        purge();
        KeyRef k = newKey(key);
        Object old = map.put(k, newValue(value, k));
        return old == null ? null : unwrap(old);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        check(key);
        check(value);
        purge();
        KeyRef k = newKey(key);
        Object nv = newValue(value, k);
        for (;;) {
            Object old = map.putIfAbsent(k, nv);
            if (old == null) {
                return null;
            }
            V oldValue = unwrap(old);
            if (oldValue != null) {
                return oldValue;
            }
            // the old value was collected: take its place
            if (map.replace(k, old, nv)) {
                return null;
            }
        }
    }

    @Override
    public V remove(Object key) {
        if (key == null) {
            return null;
        }
        purge();
        Object old = map.remove(new StrongKey(key));
        return old == null ? null : unwrap(old);
    }

    @Override
    public boolean remove(Object key, Object value) {
        if (key == null || value == null) {
            return false;
        }
        purge();
        KeyRef k = new StrongKey(key);
        Object stored = map.get(k);
        return stored != null && value.equals(unwrap(stored)) && map.remove(k, stored);
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        check(key);
        check(oldValue);
        check(newValue);
        purge();
        KeyRef k = new StrongKey(key);
        Object stored = map.get(k);
        if (stored == null || !oldValue.equals(unwrap(stored))) {
            return false;
        }
        KeyRef owner = findStoredKey(k);
        return owner != null && map.replace(k, stored, newValue(newValue, owner));
    }

    @Override
    public V replace(K key, V value) {
        check(key);
        check(value);
        purge();
        KeyRef k = new StrongKey(key);
        KeyRef owner = findStoredKey(k);
        if (owner == null) {
            return null;
        }
        Object old = map.replace(k, newValue(value, owner));
        return old == null ? null : unwrap(old);
    }

    /** The key object the map holds for an equal lookup key (needed as owner of a new value reference). */
    private KeyRef findStoredKey(KeyRef lookup) {
        for (KeyRef k : map.keySet()) {
            if (k.equals(lookup)) {
                return k;
            }
        }
        return null;
    }

    @Override
    public int size() {
        purge();
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public void clear() {
        map.clear();
        purge();
    }

    /**
     * A view over a snapshot of the live entries; removing through its iterator removes from the
     * map.
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        purge();
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                final List<Map.Entry<K, V>> snapshot = new ArrayList<Map.Entry<K, V>>();
                for (Map.Entry<KeyRef, Object> e : map.entrySet()) {
                    @SuppressWarnings("unchecked")
                    K k = (K) e.getKey().key();
                    V v = unwrap(e.getValue());
                    if (k != null && v != null) {
                        snapshot.add(new AbstractMap.SimpleImmutableEntry<K, V>(k, v));
                    }
                }
                final Iterator<Map.Entry<K, V>> it = snapshot.iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    private Map.Entry<K, V> last;

                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public Map.Entry<K, V> next() {
                        last = it.next();
                        return last;
                    }

                    public void remove() {
                        if (last == null) {
                            throw new IllegalStateException();
                        }
                        ConcurrentReferenceHashMap.this.remove(last.getKey());
                        last = null;
                    }
                };
            }

            @Override
            public int size() {
                return ConcurrentReferenceHashMap.this.size();
            }
        };
    }
}

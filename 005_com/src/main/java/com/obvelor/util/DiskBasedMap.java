package com.obvelor.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map whose values are held as entries of a
 * {@link CollectionsDataFile} rather than directly on the map's entries.
 * <br>
 * Call {@link #destroy()} once the map is no longer needed so that
 * its data file is destroyed.
 */
public class DiskBasedMap<K,V> extends AbstractMap<K,V> implements Map<K,V>
{
    /**
     * The data file where elements are stored when put into the map.
     */
    private CollectionsDataFile dataFile;

    /**
     * The element containing all the keys and data in the map.
     */
    private EntrySet<K, V> entries;


    /**
     * Creates an instance of {@link #DiskBasedMap(boolean)}
     * where the value passed-in to the constructor is
     * false.
     */
    public DiskBasedMap()
    {
        this(false);
    }

    /**
     * Creates a new, empty disk-based map.
     * @param usePrivate whether to create a data file of its own for
     *                   this map; otherwise no data file is passed to
     *                   the entries
     * @see CollectionsDataFile#create()
     */
    public DiskBasedMap(boolean usePrivate)
    {
        // With usePrivate false the data file is null and each entry is built with a null data
        // file.
        dataFile = usePrivate ? CollectionsDataFile.create() : null;
        entries = new EntrySet<K, V>();
    }

    /**
     * Creates an instance of {@link #DiskBasedMap(Map,boolean)}
     * where the value passed-in to the constructor is
     * false.
     */
    public DiskBasedMap(Map<? extends K, ? extends V> map)
    {
        this(map, false);
    }

    /**
     * Creates an instance of {@link #DiskBasedMap(boolean)}
     * and then copies the
     * parameter's entries into it.
     */
    public DiskBasedMap(Map<? extends K, ? extends V> map, boolean usePrivate)
    {
        this(usePrivate);
        putAll(map);
    }

    public Set<Map.Entry<K, V>> entrySet()
    {
        return entries;
    }

    public V put(K key, V value)
    {
        // Linear scan over all entries, so put costs time proportional to the map size; a match
        // only swaps the stored value and keeps the existing entry.
        for (Iterator<Map.Entry<K, V>> i = entries.iterator(); i.hasNext();)
        {
            Map.Entry<K, V> me = i.next();
            K test = me.getKey();
            if (key == null ? test == null : key.equals(test))
            {
                return me.setValue(value);
            }
        }
        // Written straight into the backing set, since AbstractMap's entry set has no add to call.
        entries.data.add(new PointerEntry<K, V>(dataFile, key, value));
        return null;
    }

    /**
     * Only a private data file is destroyed; with a shared (null) one this does nothing.
     */
    public void destroy()
    {
        if (dataFile != null)
        {
            dataFile.destroy();
        }
    }

    /**
     * Holds only the key; the value lives in a data file entry and is read back through pointer on
     * each getValue.
     */
    private static final class PointerEntry<K, V> implements Map.Entry<K, V>
    {
        private CollectionsDataFile dataFile;
        private final K key;
        private CollectionsDataFile.Entry pointer;

        PointerEntry(CollectionsDataFile dataFile, K key, V value)
        {
            this.dataFile = dataFile;
            this.key = key;
            pointer = new CollectionsDataFile.Entry(dataFile, value);
            // The value is pushed into the data file once, at construction.
            pointer.push();
        }

        public K getKey()
        {
            return key;
        }

        @SuppressWarnings("unchecked")
        public V getValue()
        {
            return (V)pointer.get();
        }

        public V setValue(V value)
        {
            // The old value is read before the pointer is freed, because it cannot be read
            // afterwards.
            V result = getValue();
            pointer.free();
            pointer = new CollectionsDataFile.Entry(dataFile, value);
            pointer.push();
            return result;
        }

        /**
         * Equality and hashCode use only the key, so the backing HashSet holds at most one entry
         * per key.
         */
        @SuppressWarnings("unchecked")
        public boolean equals(Object object)
        {
            // Entries are equal when their keys are equal.
            if (object instanceof Map.Entry)
            {
                Object theOtherKey = ((Map.Entry)object).getKey();
                return key == null ? theOtherKey == null : key.equals(theOtherKey);
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            return key == null ? 0 : key.hashCode();
        }

        /**
         * Frees the data file entry when the map entry is collected without having been removed
         * first.
         */
        @Override
        protected void finalize()
        {
            if (pointer != null)
            {
                pointer.free();
            }
        }
    }

    private static final class EntrySet<K, V> extends AbstractSet<Map.Entry<K, V>>
    {
        private Set<Map.Entry<K, V>> data = new HashSet<Map.Entry<K, V>>();

        EntrySet()
        {
        }

        public int size()
        {
            return data.size();
        }

        public Iterator<Map.Entry<K, V>> iterator()
        {
            return new Iterator<Map.Entry<K, V>>()
            {
                private Iterator<Map.Entry<K, V>> iterator = data.iterator();
                private Map.Entry<K, V> mostRecent;

                public boolean hasNext()
                {
                    return (iterator.hasNext());
                }

                public Map.Entry<K, V> next()
                {
                    return (mostRecent = iterator.next());
                }

                // The entry is dropped from the set first and its data file entry freed after, so
                // a failing remove frees nothing.
                public void remove()
                {
                    iterator.remove();
                    ((PointerEntry<K, V>)mostRecent).pointer.free();
                }
            };
        }
    }
}

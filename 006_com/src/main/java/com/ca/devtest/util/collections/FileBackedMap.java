/*
 * Stores a map's entries in a MapDB hash map inside a file and serves values through a Guava
 * LoadingCache. Every Map call goes through readAction or writeAction into doMapAction, which
 * takes a lock from the read/write lock shared by all maps on the same absolute path, opens the
 * store if needed, runs the action and commits. In on-demand mode it then closes the store. DB
 * handles are kept in a static per-path table, so maps on one file reuse the same open DB. Mode
 * switches take the write lock, and once fully closed every operation throws
 * IllegalStateException.
 */
package com.ca.devtest.util.collections;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;

import java.io.File;
import java.nio.file.Path;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * {@code FileBackedMap} is a Map implementation that stores its keys and values
 * in a MapDB database and caches values in memory.  The FileBackedMap generates its own
 * transactions, using read/write locking (shared by all maps on the same file) to protect
 * the underlying data structure.
 * <ul><li>The FileBackedMap, in addition to offering a {@link Map} implementation, also has {@link PersistentMap}
 * functionality, giving it the ability to close and reopen its backing store</li>
 * <li>The FileBackedMap is internally synchronized for reads and writes</li>
 * <li>{@linkplain Map.Entry} objects retrieved from a FileBackedMap are immutable snapshots and do not
 * reflect later modifications of the map</li>
 * <li>Keys and values <em>must be serializable</em> or they cannot be put into the map</li></ul>
 *
 * @param <K> the type of the map's keys
 * @param <V> the type of the map's values
 */
public class FileBackedMap<K, V> implements PersistentMap<K, V> {
	/**
	 * Per-instance policy for how long the DB handle stays open; read by doMapAction and
	 * getLockToUse on every call.
	 */
	@SuppressWarnings("javadoc")
    private enum FileAccessMode {
		/**
		 * DB is opened at construction or by keepDataStoreOpen and left open between calls.
		 */
		FULLY_OPEN,
		/**
		 * DB is opened inside each action and closed when the outermost action finishes; every
		 * action then takes the write lock.
		 */
		OPEN_ON_DEMAND,
		/**
		 * doMapAction rejects every operation with IllegalStateException.
		 */
		FULLY_CLOSED
	}

    /**
     * Builder for a {@link FileBackedMap}.  For method information, see
     * {@link PersistentMap} and {@link CacheBuilder}.
     *
     * @param <K> the key type of the map
     * @param <V> the value type of the map
     */
    public static class FileBackedMapBuilder<K, V> {
        /**
         * -1 leaves the cache unbounded, because build applies maximumSize only when the value is
         * >= 0; maxSize(0) is passed on, and Guava then evicts each entry right after loading.
         */
        private int maxSize = -1;
        /**
         * The default means build opens the file at once unless keepFileHandleClosed was called.
         */
        private FileAccessMode accessMode = FileAccessMode.FULLY_OPEN;
        private CacheBuilder<Object, Object> cb;
        private ValueLoader<K, V> valueLoader;

        private FileBackedMapBuilder() {
            cb = CacheBuilder.newBuilder();
        }
        public FileBackedMapBuilder<K, V> maxSize(int size) {
            this.maxSize = size;
            return this;
        }
        public FileBackedMapBuilder<K, V> softValues() {
            cb.softValues();
            return this;
        }
        public FileBackedMapBuilder<K, V> weakKeys() {
            cb.weakKeys();
            return this;
        }
        public FileBackedMapBuilder<K, V> weakValues() {
            cb.weakValues();
            return this;
        }
        @SuppressWarnings("unchecked")
		public <K1 extends K, V1 extends V> FileBackedMapBuilder<K1, V1> valueLoader(ValueLoader<K1, V1> valueLoader) {
            FileBackedMapBuilder<K1, V1> me = (FileBackedMapBuilder<K1, V1>) this;
            me.valueLoader = valueLoader;
            return me;
        }
        public FileBackedMapBuilder<K, V> keepFileHandleOpen() {
            this.accessMode = FileAccessMode.FULLY_OPEN;
            return this;
        }
        public FileBackedMapBuilder<K, V> keepFileHandleClosed() {
            // Closed here means open-on-demand, not FULLY_CLOSED.
            this.accessMode = FileAccessMode.OPEN_ON_DEMAND;
            return this;
        }
        /**
         * Passes the shared CacheBuilder to the new map; removalListener returns it retyped to
         * K1,V1, and the listener ignores evictions.
         */
        public <K1 extends K, V1 extends V> FileBackedMap<K1, V1> build(Path dataFile) {
            if (maxSize >= 0) {
                cb.maximumSize(maxSize);
            }
            @SuppressWarnings("unchecked")
			FileBackedMapBuilder<K1, V1> me = (FileBackedMapBuilder<K1, V1>) this;
            return new FileBackedMap<>(dataFile, cb.removalListener(n -> {}), me.valueLoader, accessMode);
        }
    }
    /**
     * Creates a new {@link FileBackedMapBuilder}.
     *
     * @param <K> the key type of the map
     * @param <V> the value type of the map
     * @return a new {@link PersistentMap} builder.
     */
    public static <K, V> FileBackedMapBuilder<K, V> builder() {
        return new FileBackedMapBuilder<>();
    }
    /**
     * Using the absolute path means two relative paths to one file share one DB handle and one
     * lock.
     */
    private static String getDbKeyFromFile(File file) {
        return file.getAbsolutePath();
    }

    /**
     * This instance's handle; null while the store is closed. It may be the same object other maps
     * on the file hold.
     */
    private DB db = null;
    private File file;
    /**
     * MapDB map named "caFileMap" in db; it is only valid while db is open, so it is reset
     * whenever db is.
     */
    private Map<K, V> map;
    private LoadingCache<K, V> cache;
    /**
     * Shared across instances and keyed by absolute path; handles stay in it after closing and are
     * replaced by openDB when found closed.
     */
    private static Map<String, DB> dbMap = new ConcurrentHashMap<>();
    /**
     * One lock per file, never removed, so all maps on a file serialise against each other.
     */
    private static Map<String, ReadWriteLock> dbLocks = new ConcurrentHashMap<>();
    private FileAccessMode accessMode;
    private ReadWriteLock rwLock;
    // true while an action runs, so nested actions leave closing the store to the outermost one
    private AtomicBoolean inAction;

    /**
     * The lock is looked up before any opening, so even the first open of a FULLY_OPEN map is
     * exclusive. An OPEN_ON_DEMAND map defers opening to its first action.
     */
    private FileBackedMap(Path dataFile, CacheBuilder<K, V> cacheBuilder, ValueLoader<K, V> valueLoader, FileAccessMode accessMode) {
    	inAction = new AtomicBoolean(false);
        this.file = dataFile.toFile();
        this.accessMode = accessMode;
        rwLock = dbLocks.computeIfAbsent(getDbKeyFromFile(this.file), k -> new ReentrantReadWriteLock());
        if (accessMode == FileAccessMode.FULLY_OPEN) {
            rwLock.writeLock().lock();
            try {
                ensureMapAndDb();
            } finally {
                rwLock.writeLock().unlock();
            }
        }
        cache = cacheBuilder.build(
                new CacheLoader<K, V>() {
                    @SuppressWarnings("synthetic-access")
					@Override
                    public V load(K key) throws Exception {
                        // The loader runs its own readAction. When it is reached from get, it
                        // nests inside get's action and reuses its lock and open store. The stored
                        // value, which may be null, is then passed to the ValueLoader if one was
                        // set.
                        V val = readAction(() -> map.get(key));
                        return valueLoader != null ? valueLoader.apply(key, val) : val;
                    }

                });
    }

    @Override
    public int size() {
        // Atomic holders only carry the result out of the lambda, since a lambda cannot assign a
        // local variable.
        AtomicInteger size = new AtomicInteger();
        readAction(() -> size.set(map.size()));
        return size.get();
    }

    @Override
    public boolean isEmpty() {
        AtomicBoolean empty = new AtomicBoolean();
        readAction(() -> empty.set(map.isEmpty()));
        return empty.get();
    }

    @Override
    public boolean containsKey(Object key) {
        AtomicBoolean there = new AtomicBoolean();
        readAction(() -> there.set(map.containsKey(key)));
        return there.get();
    }

    @Override
    public boolean containsValue(Object value) {
        // Linear scan: values() takes a key snapshot through a nested readAction, and iterating
        // loads every uncached value through the cache.
        AtomicBoolean there = new AtomicBoolean();
        readAction(() -> {
            Optional<V> opt = this.values().stream().filter(v -> Objects.equals(v, value)).findFirst();
            there.set(opt.isPresent());
        });
        return there.get();
    }

    @SuppressWarnings("synthetic-access")
	@Override
    public V get(Object key) {
        // Keys missing from the store return null without reaching the loader. A Guava loader may
        // not return null, so getUnchecked would otherwise fail.
        return readAction(() -> {
            if (!map.containsKey(key)) {
                return null;
            }
            return cache.getUnchecked((K)key);
        });
    }

    @Override
    public V put(K key, V value) {
        return writeAction(() -> {
            // The previous value comes through get and so through the cache, possibly
            // ValueLoader-transformed. This nested read is legal because the write lock is held.
            V val = get(key);
            map.put(key, value);
            // The cache gets the raw value, so later gets return it as is until it is evicted and
            // reloaded through the ValueLoader.
            cache.put(key, value);
            return val;
        });
    }
    @SuppressWarnings("unchecked")
	@Override
    public V remove(Object key) {
        return writeAction(() -> {
            // Returns the stored value rather than the cached one; invalidating makes the next get
            // reload from the store.
            V val = map.remove(key);
            cache.invalidate((K)key);
            return val;
        });
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        writeAction(() -> {
            map.putAll(m);
            cache.putAll(m);
        });
    }

    @Override
    public void clear() {
        writeAction(() -> {
            map.clear();
            cache.invalidateAll();
        });
    }

    @Override
    public Set<K> keySet() {
        AtomicReference<Set<K>> keys = new AtomicReference<>();
        readAction(() -> {
            // Copied into an unmodifiable set so the result stays usable after an on-demand store
            // is closed; it is a snapshot and ignores later changes.
            Set<K> s = map.keySet().stream().collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));
            keys.set(s);
            });
        return keys.get();
    }
    @SuppressWarnings("synthetic-access")
	@Override
    public Collection<V> values() {
        // Keys are fixed at call time. Each value is fetched lazily through the cache during
        // iteration, and each cache miss runs its own readAction.
        Set<K> keys = keySet();
        return new AbstractCollection<V>() {
            @Override
            public Iterator<V> iterator() {
                return new ValueIterator<>(keys.iterator(), cache::getUnchecked);
            }
            @Override
            public int size() {
                return keys.size();
            }
        };
    }

    @SuppressWarnings("synthetic-access")
	@Override
    public Set<Map.Entry<K, V>> entrySet() {
        Set<K> keys = keySet();
        return new AbstractSet<Map.Entry<K,V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                // Two iterators walk the same key snapshot in lockstep, one giving keys and one
                // giving values. No cache is passed, so remove throws
                // UnsupportedOperationException.
                return new EntryIterator<>(keys.iterator(), new ValueIterator<>(keys.iterator(), cache::getUnchecked));
            }
            @Override
            public int size() {
                return keys.size();
            }
        };

    }

    @Override
    public void doTransaction(MapTransaction<K, V> transaction) {
        // The whole transaction runs under one write lock with a single commit at the end, and its
        // writes go to both the store and the cache.
        writeAction(() -> transaction.transact(new TransactionMap<>(map, cache)));
    }

    /**
     * Maps each key from the wrapped iterator to a value, fetched only when next is called.
     */
    private static class ValueIterator<K, V> implements Iterator<V> {
        Iterator<K> keys;
        Function<K, V> valueAccessor;

        private ValueIterator(Iterator<K> keys, Function<K, V> valueAccessor) {
            this.keys = keys;
            this.valueAccessor = valueAccessor;
        }

        @Override
        public boolean hasNext() {
            return keys.hasNext();
        }

        @Override
        public V next() {
            K key = keys.next();
            return valueAccessor.apply(key);
        }

    }

    private static class EntryIterator<K, V> implements Iterator<Map.Entry<K, V>> {
        Iterator<K> keys;
        Iterator<V> values;
        /**
         * Key last returned by next; remove uses it to invalidate the cache.
         */
        K currentKey;
        LoadingCache<K, V> cache;

        private EntryIterator(Iterator<K> keys, Iterator<V> values) {
            this(keys, values, null);
        }

        private EntryIterator(Iterator<K> keys, Iterator<V> values, LoadingCache<K, V> cache) {
            this.keys = keys;
            this.values = values;
            this.cache = cache;
        }

        @Override
        public boolean hasNext() {
            // Both iterators are required to have more elements so that keys and values stay
            // paired.
            return keys.hasNext() && values.hasNext();
        }

        @Override
        public Map.Entry<K, V> next() {
            currentKey = keys.next();
            V value = values.next();
            return Maps.immutableEntry(currentKey, value);
        }

        @Override
        public void remove() {
            if (cache == null) {
                throw new UnsupportedOperationException("remove");
            }
            // Removes through the key iterator. For TransactionMap this is MapDB's live key set,
            // so the entry is deleted from the store.
            keys.remove();
            cache.invalidate(currentKey);
        }
    }

    /**
     * Only put and entrySet are overridden. The get, containsKey and remove inherited from
     * AbstractMap scan entrySet, loading values through the cache and deleting via the iterator.
     */
    private static class TransactionMap<K, V> extends AbstractMap<K, V> {
        Map<K, V> dbMap;
        LoadingCache<K, V> cache;
        TransactionMap(Map<K, V> dbMap, LoadingCache<K, V> cache) {
            this.dbMap = dbMap;
            this.cache = cache;
        }
        @Override
        public V put(K key, V value) {
            V val = dbMap.put(key, value);
            cache.put(key, value);
            return val;
        }
        @SuppressWarnings("synthetic-access")
		@Override
        public Set<Map.Entry<K, V>> entrySet() {
            return new AbstractSet<Map.Entry<K,V>>() {
                @Override
                public Iterator<Map.Entry<K, V>> iterator() {
                    // Live key set, not a snapshot; the transaction holds the write lock while
                    // using it.
                    Set<K> keys = dbMap.keySet();
                    return new EntryIterator<>(keys.iterator(), new ValueIterator<>(keys.iterator(), cache::getUnchecked), cache);
                }
                @Override
                public int size() {
                    return dbMap.size();
                }
            };
        }
    }

    @SuppressWarnings("synthetic-access")
	@Override
    public void keepDataStoreOpen() {
        // The write lock guarantees no action is mid-flight when the mode changes and the store
        // opens.
        rwLock.writeLock().lock();
        try {
            this.accessMode = FileAccessMode.FULLY_OPEN;
            ensureMapAndDb();
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @SuppressWarnings("synthetic-access")
	@Override
    public void openDataStoreOnDemand() {
        rwLock.writeLock().lock();
        try {
            this.accessMode = FileAccessMode.OPEN_ON_DEMAND;
            // Closing now is what makes the next action reopen it. Because the handle is shared,
            // other maps on the file reopen it on their next action.
            closeDbAndMap();
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    @SuppressWarnings("synthetic-access")
	@Override
    public void closeDataStore() {
        rwLock.writeLock().lock();
        try {
            this.accessMode = FileAccessMode.FULLY_CLOSED;
            closeDbAndMap();
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Rebinds map whenever the DB was reopened, because a map from a closed DB cannot be used.
     */
    private void ensureMapAndDb() {
        boolean wasClosed = dbWasReopenedFromClosed();
        if (wasClosed || this.map == null) {
            map = db.hashMap("caFileMap");
        }
    }

    private boolean dbWasReopenedFromClosed() {
        // Also catches the case where another map on the same file closed the shared handle.
        if (db == null || db.isClosed()) {
            db = openDB(file);
            return true;
        }
        return false;
    }
    /**
     * Static and synchronized so two instances cannot both create a DB for the same file at once.
     */
    private synchronized static DB openDB(File file) {
        DB sessionKeysDb;
        String dbKey = getDbKeyFromFile(file);
        if (!dbMap.containsKey(dbKey)) {
            sessionKeysDb = DBMaker.fileDB(file).closeOnJvmShutdown().make();
        } else {
            sessionKeysDb = dbMap.get(dbKey);
            if (sessionKeysDb.isClosed()) {
                sessionKeysDb = DBMaker.fileDB(file).closeOnJvmShutdown().make();
            }
        }
        // Records the handle in either branch, replacing any closed one.
        dbMap.put(dbKey, sessionKeysDb);
        return sessionKeysDb;
    }

    private void closeDbAndMap() {
        // This closes the shared handle for every map on the file, not just this one.
        if (db != null && !db.isClosed()) {
            db.close();
        }
        db = null;
        map = null;
    }

    private void readAction(Runnable r) {
        // The cast picks the interface whose default isWriteAction marks this as a read; the
        // writeAction overloads mark writes the same way.
        doMapAction((VoidReadAction)r::run);
    }

    private V readAction(Supplier<V> s) {
        return doMapAction((SupplierReadAction<V>)s::get);
    }

    private void writeAction(Runnable r) {
        doMapAction((VoidWriteAction)r::run);
    }

    private V writeAction(Supplier<V> s) {
        return doMapAction((SupplierWriteAction<V>)s::get);
    }

    private void doMapAction(VoidReadOrWriteAction action) {
        // Adapts a void action to the supplier form, returning null and keeping its read or write
        // flag.
        doMapAction(new SupplierReadOrWriteAction<V>() {
            @Override
            public V act() {
                action.act();
                return null;
            }
            @Override
            public boolean isWriteAction() {
                return action.isWriteAction();
            }
        });
    }

    private V doMapAction(SupplierReadOrWriteAction<V> action) {
        // Checked before locking, so a FULLY_CLOSED map fails fast with IllegalStateException.
        Preconditions.checkState(accessMode != FileAccessMode.FULLY_CLOSED, "Cannot perform operation on a closed FileBackedMap.");
        Preconditions.checkState(file != null, "Map state allows operations, but cannot find backing file.");

        Lock lock = getLockToUse(action);

        lock.lock();
        // the mode may have changed before the lock was taken; on-demand mode needs the write lock
        while (lock != rwLock.writeLock() && accessMode == FileAccessMode.OPEN_ON_DEMAND) {
            lock.unlock();
            lock = getLockToUse(action);
            lock.lock();
        }
        V ret;
        boolean topLevelAction = false;
        try {
        	// True only for the outermost action on this instance. In put, for example, the outer
        	// write sets the flag, so the nested get and its cache load see false and do not close
        	// the store. This flag only matters in on-demand mode, where the write lock makes
        	// actions exclusive.
        	topLevelAction = inAction.compareAndSet(false, true);
            ensureMapAndDb();
            ret = action.act();
            // Every action, nested or read-only, commits, so a nested action inside put commits
            // before put's own write.
            db.commit();
            if (topLevelAction) {
            	inAction.set(false);
            }
            // Only the outermost action, after clearing the flag, closes an on-demand store.
            // Nested actions leave it open for their caller.
            if (!inAction.get() && accessMode == FileAccessMode.OPEN_ON_DEMAND) {
                closeDbAndMap();
            }
        } finally {
            // Repeated here so an exception from act or commit still clears the flag for later
            // calls.
            if (topLevelAction) {
            	inAction.set(false);
            }
            lock.unlock();
        }
        return ret;
    }

    private Lock getLockToUse(SupplierReadOrWriteAction<?> action) {
        Lock lock;
        // in on-demand mode even reads may open or close the store, so they need exclusive access
        if (action.isWriteAction() || accessMode == FileAccessMode.OPEN_ON_DEMAND) {
            lock = rwLock.writeLock();
        } else {
            lock = rwLock.readLock();
        }
        return lock;
    }

    /**
     * Lets doMapAction pick the lock from the action's type alone; the sub-interfaces below fix
     * the answer through default methods.
     */
    private static interface ReadOrWriteAction {
        public boolean isWriteAction();
    }
    private static interface VoidReadOrWriteAction extends ReadOrWriteAction {
        public void act();
    }
    private static interface VoidReadAction extends VoidReadOrWriteAction {
        @Override
		public default boolean isWriteAction() {
            return false;
        }
    }
    private static interface VoidWriteAction extends VoidReadOrWriteAction {
        @Override
		public default boolean isWriteAction() {
            return true;
        }
    }
    /**
     * Form used by doMapAction; void actions are wrapped to return null.
     */
    private static interface SupplierReadOrWriteAction<T> extends ReadOrWriteAction {
        public T act();
    }
    private static interface SupplierReadAction<T> extends SupplierReadOrWriteAction<T> {
        @Override
		public default boolean isWriteAction() {
            return false;
        }
    }
    private static interface SupplierWriteAction<T> extends SupplierReadOrWriteAction<T> {
        @Override
		public default boolean isWriteAction() {
            return true;
        }
    }
}

package com.obvelor.lisa.common;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.w3c.dom.Element;

/**
 * {@code LisaComponentConfig} acts as a wrapper for Config classes. It holds named entries, each
 * keeping an unparsed {@link String} and a lazily evaluated parsed String.
 * <p>
 * Access to the entries is guarded by a {@link ReadWriteLock}.
 */
public abstract class LisaComponentConfig {

    /**
     * Marker default value. An entry set to this value stores {@code null} as its unparsed
     * String.
     */
    protected static final String NULL_DEFAULT = new String(new char[] {'\0'});

    private Map<String, Entry> entries;
    private final ReadWriteLock entryLock;
    private final Map<String, String> defaults;

    /**
     * Constructs an instance of {@code LisaComponentConfig} with a keyset of config identifiers
     * and the provided default values. <br>
     * Subclasses need to call the super constructor with a valid Map of defaults, which is kept
     * as an unmodifiable view.
     *
     * @param defaults
     *            a non null map of (possibly NULL_DEFAULT) default entries
     */
    protected LisaComponentConfig(Map<String, String> defaults) {
        this.entries = new HashMap<>();
        this.entryLock = new ReentrantReadWriteLock();
        // Only the view is kept; later changes to the caller's map show through in setDefault but
        // do not add entries.
        this.defaults = Collections.unmodifiableMap(defaults);
        // Every default key gets an entry here, so the key set fixed at construction is what
        // initialize and writeSubXML iterate over.
        defaults.forEach(this::putUnparsed);
    }

    /**
     * Sets an entry to the default value provided during construction.
     *
     * @param key
     *            entry to reset
     */
    protected void setDefault(String key) {
        // A key with no default gets a null unparsed value, and a new entry is created for it.
        putUnparsed(key, defaults.get(key));
    }

    /**
     * Put an unparsed String into the Map under the given key. This method flags the entry as
     * {@code dirty} and lazily evaluates the String when {@link #getParsed(String, TestExec)} is
     * called.<br>
     * If the value is {@link #NULL_DEFAULT}, {@code null} is stored instead.<br>
     * If an entry for the key already exists, it is reused and its unparsed value and dirty flag
     * are updated.
     *
     * @param key
     *            a String identifying the entry under the given {@code LisaComponent}
     * @param unparsed
     *            the unparsed string to use
     */
    protected void putUnparsed(String key, String unparsed) {
        entryLock.writeLock().lock();
        try {
            // An existing Entry is reused rather than replaced, so anything holding that Entry
            // sees the new unparsed value and dirty flag.
            Entry e = entries.containsKey(key) ? entries.get(key) : new Entry();
            // Identity comparison is intended: NULL_DEFAULT is a distinct String instance, so only
            // the marker itself maps to null, while an equal-content string passed in from
            // elsewhere is stored as given.
            e.unparsed = unparsed == NULL_DEFAULT ? null : unparsed;
            e.dirty = true;
            entries.put(key, e);
        } finally {
            entryLock.writeLock().unlock();
        }
    }

    /**
     * Returns the unparsed string held under the given entry identifier, or {@code null} if there
     * is no such entry.
     *
     * @see #getParsed(String, TestExec)
     * @param key
     *            a String identifying the entry under the given {@code LisaComponent}.
     * @return the unparsed String
     */
    protected String getUnparsed(String key) {
        entryLock.readLock().lock();
        try {
            return entries.containsKey(key) ? entries.get(key).unparsed : null;
        } finally {
            entryLock.readLock().unlock();
        }
    }

    /**
     * Returns true if the String is dirty. This would mean that the unparsed entry has been changed
     * and the parsed value is no longer valid.
     *
     * @param key
     *            a String identifying the entry under the given {@code LisaComponentConfig}
     * @return {@code true} if the unparsed value was changed after a call to {@code getParsed(key)}
     *         , {@code false} otherwise
     */
    protected boolean isDirty(String key) {
        entryLock.readLock().lock();
        try {
            return entries.containsKey(key) && entries.get(key).dirty;
        } finally {
            entryLock.readLock().unlock();
        }
    }

    /**
     * Returns the parsed value of the unparsed string. The value is cached and return through this
     * method to avoid re-processing the String.
     * <br>
     * {@link NullPointerException} will be thrown if {@code <testExec>} is {@code null}
     *
     * @param key
     *            the identifier of the Entry value to return
     * @param testExec
     *            the {@link TestExec} to use for parsing embedded variables
     * @return the {@link TestExec} re-evaluated parsed value, or {@code null} if there is no entry
     */
    protected String getParsed(String key, TestExec testExec) {
        // The null check runs before locking, so a missing TestExec fails even for keys with no
        // entry.
        Preconditions.checkNotNull(testExec, ModuleCore.resources.get("common.LisaComponentConfig.ERROR.NoTestExec")); //$NON-NLS-1$
        // The write lock is needed even for a read, because a dirty entry's cached parsed value
        // and flag are updated here.
        entryLock.writeLock().lock();
        String parsed;
        try {
            if (!entries.containsKey(key)) {
                // Returning inside try still releases the lock in finally.
                return null;
            }
            Entry e = entries.get(key);
            if (e.dirty) {
                // Parsing happens while the write lock is held, so concurrent callers for a dirty
                // entry parse it only once and the others see the cached result.
                e.parsed = parsed = testExec.parseInState(e.unparsed);
                e.dirty = false;
            } else {
                parsed = e.parsed;
            }
        } finally {
            entryLock.writeLock().unlock();
        }
        // Returned after unlock; the local copy keeps the value read under the lock.
        return parsed;
    }

    /**
     * Returns the {@code boolean} value of the given {@code key}. If the {@code parsed} unparsed
     * String cannot be interpreted as such value {@code false} will be returned.
     *
     * @param key
     *            the identifier of the Entry value to return
     * @param testExec
     *            the {@link TestExec} to use for parsing embedded variables
     * @return the parsed value as a {@code boolean}
     * @see #getParsedBoolean(String, boolean, TestExec)
     */
    protected boolean getParsedBoolean(String key, TestExec testExec) {
        return getParsedBoolean(key, false, testExec);
    }

    /**
     * Returns the {@code boolean} value of the given {@code key}. If the {@code parsed} unparsed
     * String cannot be interpreted as such value the {@code def} value will be returned.
     *
     * @param key
     *            the identifier of the Entry value to return
     * @param def
     *            a default value if the parsed value cant be interpreted as such
     * @param testExec
     *            the {@link TestExec} to use for parsing embedded variables
     * @return the parsed value as a {@code boolean}
     */
    protected boolean getParsedBoolean(String key, boolean def, TestExec testExec) {
        return StrUtil.safeBooleanValue(getParsed(key, testExec), def);
    }

    /**
     * Returns a String representation using {@link Objects#toStringHelper(Object)}. Entries are
     * added using their <i>key</i> value to the result
     */
    @Override
    public String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        entryLock.readLock().lock();
        try {
            for (String key : entries.keySet()) {
                helper.add(key, entries.get(key));
            }
        } finally {
            entryLock.readLock().unlock();
        }
        return helper.toString();
    }

    /**
     * The initialize method that parses and extracts the contents of the given XML element. The XML
     * is expected to contain data as strings representing the persisted saved state of this config.
     * The children elements will be searched for a tag named after each registered entry key
     * followed by "Unparsed", case-sensitive.
     *
     * @param element
     *            an {@link Element} to parse from and extract
     */
    @NonNls
    public void initialize(Element element) {
        entryLock.writeLock().lock();
        try {
            // putUnparsed takes the same write lock again; this works only because
            // ReentrantReadWriteLock lets the holding thread re-enter.
            for (String key : entries.keySet()) {
                // A missing child tag yields whatever findChildGetItsText returns for it,
                // replacing the current value.
                putUnparsed(key, XMLUtils.findChildGetItsText(element, key + "Unparsed"));
            }
        } finally {
            entryLock.writeLock().unlock();
        }
    }

    /**
     * Persists this config to the provided {@link PrintWriter}
     *
     * @param out
     *            a {@link PrintWriter} to use for persistence
     */
    @NonNls
    public void writeSubXML(PrintWriter out) {
        entryLock.readLock().lock();
        try {
            for (String key : entries.keySet()) {
                // getUnparsed re-acquires the read lock, which is reentrant for the thread already
                // holding it.
                XMLUtils.streamTagAndChild(out, key + "Unparsed", getUnparsed(key));
            }
        } finally {
            entryLock.readLock().unlock();
        }
    }


    /**
     * Copies the unparsed values from the provided config. If {@code overwrite} is true then each
     * entry from {@code config} will replace it's counter part identified by it's key.
     *
     * @param config
     *            a valid {@link LisaComponentConfig} instance to gather and copy values from
     * @param overwrite
     *            if {@code true} overwrite entries in this config
     */
    public void copyUnparsedValuesFrom(LisaComponentConfig config, boolean overwrite) {
        // The other config's map is read without taking its lock.
        Map<String, Entry> newEntries = config.entries;
        entryLock.writeLock().lock();
        try {
            for (Map.Entry<String, Entry> entry : newEntries.entrySet()) {
                // With overwrite false, existing keys keep their values and only keys absent here
                // are added.
                if (entries.containsKey(entry.getKey()) && overwrite) {
                    // A copy of the Entry is placed here, so the two configs do not share it
                    // afterwards.
                    entries.put(entry.getKey(), copyOf(entry.getValue()));
                    // Marked dirty so the next getParsed re-parses with the caller's TestExec
                    // instead of using the copied cached value.
                    entries.get(entry.getKey()).dirty = true;
                } else if (!entries.containsKey(entry.getKey())) {
                    entries.put(entry.getKey(), copyOf(entry.getValue()));
                }
            }
        } finally {
            entryLock.writeLock().unlock();
        }
    }

    private static Entry copyOf(Entry source) {
        Entry copy = new Entry();
        copy.unparsed = source.unparsed;
        copy.parsed = source.parsed;
        copy.dirty = source.dirty;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof LisaComponentConfig))
            return false;

        LisaComponentConfig that = (LisaComponentConfig) o;
        // Equality depends only on each entry's unparsed value, since Entry.equals ignores parsed
        // and dirty.
        return entries.equals(that.entries);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: derived from the entries map, which hashes only unparsed values.
        return entries.hashCode();
    }

    /**
     * One named config value: the raw string, its cached parse result, and whether the cache is
     * stale.
     */
    private static class Entry {

        public String unparsed;
        public String parsed;
        /**
         * True after every putUnparsed and after an overwrite copy; cleared only by getParsed.
         */
        public boolean dirty;

        /* default */Entry() {}

        @Override
        public String toString() {
            // The dirty flag is left out of the text form.
            Objects.ToStringHelper helper = Objects.toStringHelper(this);
            helper.add("unparsed", unparsed);
            helper.add("parsed", parsed);
            return helper.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            Entry entry = (Entry) o;
            // Only unparsed is compared, so two entries with different cached parses are still
            // equal.
            return unparsed != null ? unparsed.equals(entry.unparsed) : entry.unparsed == null;
        }

        @Override
        public int hashCode() {
            // Null unparsed hashes to 0, matching the null-to-null case in equals.
            return unparsed != null ? unparsed.hashCode() : 0;
        }
    }

}

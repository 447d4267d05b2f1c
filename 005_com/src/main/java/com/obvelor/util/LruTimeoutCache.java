/*
 * LRU cache whose entries also expire after a set number of idle seconds. Each put or successful
 * get stamps the key's time in lastUsed; the cache registers with Pulse when it goes from no
 * tracked keys to one, and pulse() drops entries whose stamp is older than the timeout,
 * deregistering once nothing is tracked.
 */
package com.obvelor.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LruTimeoutCache<K, V> extends LruCache<K, V> implements
        PulseCallback
{
    private int                timeout  = DEFAULT_TIMEOUT_SECONDS;

    private Map<Object, Long>  lastUsed = new HashMap<Object, Long>();

    public static final int    DEFAULT_TIMEOUT_SECONDS = 60;

    public static final int    DEFAULT_CAPACITY  = 256;

    public LruTimeoutCache(int maxEntries, int timeoutSeconds)
    {
        super(maxEntries);
        if (timeoutSeconds < 1)
        {
            throw new IllegalArgumentException("Timeout must be >= 1 second");
        }
        timeout = timeoutSeconds;
    }

    public LruTimeoutCache()
    {
        this(DEFAULT_CAPACITY, DEFAULT_TIMEOUT_SECONDS);
    }

    @Override
    public synchronized V get(Object key)
    {
        V v = super.get(key);
        // Only hits refresh the stamp; a miss leaves lastUsed untouched.
        if (v != null)
        {
            lastUsed.put(key, new Long(System.currentTimeMillis()));
        }
        return v;
    }

    @Override
    public synchronized V put(K key, V value)
    {
        // Registration happens only while no keys are tracked, so later puts do not register
        // again.
        if (lastUsed.size() == 0)
        {
            Pulse.addObject(this, 1);
        }
        lastUsed.put(key, new Long(System.currentTimeMillis()));
        return super.put(key, value);
    }

    @Override
    public synchronized V remove(Object key)
    {
        lastUsed.remove(key);
        if (lastUsed.size() == 0)
        {
            Pulse.removeObject(this);
        }
        return super.remove(key);
    }

    @Override
    public synchronized void clear()
    {
        lastUsed.clear();
        super.clear();
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
    {
        // Eviction also drops the evicted key's stamp so both maps keep the same keys.
        boolean remove = super.size() > maxEntries;
        if (remove)
        {
            lastUsed.remove(eldest.getKey());
            if (lastUsed.size() == 0)
            {
                Pulse.removeObject(this);
            }
        }
        return remove;
    }

    public synchronized void pulse()
    {
        Iterator<Map.Entry<Object, Long>> i = lastUsed.entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry<Object, Long> entry = i.next();
            // With a 60 second timeout, an entry last used at 10,000 ms is removed by a pulse
            // running after 70,000 ms.
            if (entry.getValue().longValue() < System.currentTimeMillis()
                    - timeout * 1000)
            {
                // Calls the parent's remove rather than this class's, so lastUsed is changed only
                // through the iterator during the loop.
                super.remove(entry.getKey());
                i.remove();
            }
        }
        if (lastUsed.size() == 0)
        {
            Pulse.removeObject(this);
        }
    }

    @Override
    public String toString()
    {
        return "lastUsed:" + lastUsed.toString() + " map:" + super.toString();
    }
}

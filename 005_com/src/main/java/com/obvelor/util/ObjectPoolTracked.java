package com.obvelor.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks objects out of a shared {@link ObjectPool} and remembers them, so that all of them can
 * be given back at once.
 */
public class ObjectPoolTracked {

    private final ObjectPool bucket;
    private final List<Object> checkedOut = new ArrayList<Object>();

    public ObjectPoolTracked(ObjectPool bucket) {
        this.bucket = bucket;
    }

    public synchronized Object checkOut() {
        Object o = bucket.checkOut();
        if (o != null)
            checkedOut.add(o);
        return o;
    }

    /**
     * Gives every object checked out back to the pool.
     */
    public synchronized void reset() {
        for (Object o : checkedOut)
            bucket.checkIn(o);
        checkedOut.clear();
    }

    public int availableCount() {
        return bucket.availableCount();
    }

    public synchronized int checkedOutCount() {
        return checkedOut.size();
    }
}

package com.obvelor.lisa.mobile.utils.tuple;

/**
 * Base of the tuples. Elements are numbered from 1.
 */
public abstract class Tuple {

    public static <A, B> Tuple2<A, B> create(final A _1, final B _2) {
        return new Tuple2<A, B>(_1, _2);
    }

    /**
     * Returns the element at the 1-based index i.
     */
    public Object get(final int i) {
        throw new IndexOutOfBoundsException("No element " + i + " in a tuple of size " + size());
    }

    /**
     * Returns the number of elements.
     */
    public abstract int size();
}

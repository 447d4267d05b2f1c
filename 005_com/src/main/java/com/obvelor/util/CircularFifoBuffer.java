/*
 * Gives a type-parameterised Collection view over the raw commons-collections CircularFifoBuffer,
 * a fixed-capacity queue that drops its oldest element when a new one is added while full. Every
 * method forwards to the wrapped buffer, with unchecked casts supplying the element type. The only
 * exception is clone, which builds a new buffer instead of sharing the old one.
 */
package com.obvelor.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

/**
 * This is a generic wrapper for CircularFifoBuffer from commons.
 */
public class CircularFifoBuffer<T> implements Serializable, Cloneable, Collection<T> {

    private org.apache.commons.collections.buffer.CircularFifoBuffer buffer;

    public CircularFifoBuffer(int size) {
        buffer = new org.apache.commons.collections.buffer.CircularFifoBuffer(size);
    }


    public boolean add(T element) {
        return buffer.add(element);
    }

    public boolean addAll(Collection<? extends T> c) {
        // Elements are added one by one, so with maxSize 3, adding a, b, c, d leaves b, c, d.
        return buffer.addAll(c);
    }

    public int size() {
        return buffer.size();
    }

    public boolean isEmpty() {
        return buffer.isEmpty();
    }

    public boolean contains(Object o) {
        return buffer.contains(o);
    }

    public Iterator<T> iterator() {
        return buffer.iterator();
    }

    public Object[] toArray() {
        return buffer.toArray();
    }

    public <T> T[] toArray(T[] a) {
        return (T[]) buffer.toArray(a);
    }

    public boolean remove(Object o) {
        return buffer.remove(o);
    }

    public boolean containsAll(Collection<?> c) {
        return buffer.containsAll(c);
    }

    public boolean removeAll(Collection<?> c) {
        return buffer.removeAll(c);
    }

    public boolean retainAll(Collection<?> c) {
        return buffer.retainAll(c);
    }

    public void clear() {
        buffer.clear();
    }

    public int maxSize() {
        return buffer.maxSize();
    }

    public Object clone() {
        try {
            final CircularFifoBuffer<T> clone = (CircularFifoBuffer<T>) super.clone();
            // super.clone copies only the reference, so the clone gets its own buffer of the same
            // capacity, refilled oldest first to keep the order; the elements themselves are
            // shared.
            clone.buffer = new org.apache.commons.collections.buffer.CircularFifoBuffer(buffer.maxSize());
            //noinspection unchecked
            clone.buffer.addAll(buffer);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();//shouldn't happen, since we are Cloneable
        }
    }
}

package com.obvelor.util;

/**
 * A mutable box for one object, for handing a result out of an inner class or a callback.
 */
public class ObjectHolder<T> {

    private volatile T o;

    public ObjectHolder() {
    }

    public ObjectHolder(T o) {
        this.o = o;
    }

    public T getO() {
        return o;
    }

    public void setO(T o) {
        this.o = o;
    }
}

package com.obvelor.util;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * A synchronized first-in first-out queue: {@link #push} adds at the tail, {@link #pop} and
 * {@link #peek} take from the head and throw {@link NoSuchElementException} when it is empty.
 */
public class FIFOQueue {

    private final LinkedList<Object> items = new LinkedList<Object>();

    public synchronized void push(Object o) {
        items.addLast(o);
    }

    public synchronized Object pop() {
        return items.removeFirst();
    }

    public synchronized Object peek() {
        if (items.isEmpty()) {
            throw new NoSuchElementException();
        }
        return items.getFirst();
    }

    public synchronized boolean empty() {
        return items.isEmpty();
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized void clear() {
        items.clear();
    }

    @Override
    public synchronized String toString() {
        return items.toString();
    }
}

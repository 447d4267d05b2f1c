package com.obvelor.lisa.remote.utils;

import java.util.Iterator;

/**
 * Iterates over the keys of a map, giving the value of the current key as well.
 */
interface MapIterator extends Iterator {
    Object getKey();

    Object getValue();

    Object setValue(Object value);
}

/*
 * Map that also provides a MapIterator through mapIterator.
 */
package com.obvelor.lisa.remote.utils;

import java.util.Map;

interface IterableMap extends Map{
    public MapIterator mapIterator();
}

package com.ca.devtest.util.collections;

import java.util.function.BiFunction;

/**
 * Computes the value to cache for a key when it is loaded, given the key and the value
 * read from the backing store (which may be {@code null}).
 *
 * @param <K> the type in the key position of the map
 * @param <V> the type in the value position of the map
 */
@FunctionalInterface
public interface ValueLoader<K, V> extends BiFunction<K, V, V> {
}

/*
 * Small generic helpers for null-safe comparison, predicate filtering of lists and arrays, and
 * membership tests; isIn compares through equal.
 */
package com.obvelor.lisa.mobile.utils;

import com.obvelor.lisa.mobile.utils.function.Function;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ObjectUtils {

    /**
     * Two nulls are equal and one null against a non-null is not; otherwise the first object's
     * equals decides.
     */
    public static <T> boolean equal( final T obj1, final T obj2 ) {
        if (obj1 == null && obj2 == null) {
            return true;
        }
        if (obj1 == null || obj2 == null) {
            return false;
        }
        return obj1.equals(obj2);
    }

    /**
     * Keeps the matching elements in their original order and returns them as an unmodifiable
     * list. A null predicate result throws when it is unboxed.
     */
    public static <T> List<T> filter( final List<T> list, final Function<T, Boolean> function ) {
        AssertUtils.assertArgument(list != null, "filter: the list cannot be null");
        AssertUtils.assertArgument(function != null, "filter: the function cannot be null");
        final List<T> result = new ArrayList<T>(list.size());
        for (final T obj : list) {
            if (function.apply(obj)) {
                result.add(obj);
            }
        }
        return Collections.unmodifiableList(result);
    }

    public static <T> T[] filter( final T[] array, final Function<T, Boolean> function ) {
        AssertUtils.assertArgument(array != null, "filter: the array cannot be null");
        AssertUtils.assertArgument(function != null, "filter: the function cannot be null");
        final List<T> result = new ArrayList<T>(array.length);
        for (final T obj : array) {
            if (function.apply(obj).booleanValue()) {
                result.add(obj);
            }
        }
        // The result array is created with the input array's runtime component type, so a filtered
        // String[] stays a String[] instead of becoming Object[].
        return result.toArray((T[]) Array.newInstance(array.getClass().getComponentType(), result.size()));
    }

    @SafeVarargs
    public static <T> boolean isIn( final T obj, T... set ) {
        // A null obj returns false even when the set contains null.
        if ((obj == null) || (set == null) || (set.length == 0)) {
            return false;
        }
        for (final T other : set) {
            if (equal(obj, other)) {
                return true;
            }
        }
        return false;
    }
}

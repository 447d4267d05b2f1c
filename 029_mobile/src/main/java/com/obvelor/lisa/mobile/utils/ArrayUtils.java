package com.obvelor.lisa.mobile.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Small helpers to build arrays, lists and sets from values or arrays.
 */
public class ArrayUtils {

    /**
     * Returns the given values as an array.
     */
    @SafeVarargs
    public static <T> T[] asArray(final T... values) {
        return values;
    }

    /**
     * Returns a new, modifiable list holding the given values in order.
     */
    @SafeVarargs
    public static <T> List<T> asList(final T... values) {
        AssertUtils.assertArgument(values != null, "asList: the values cannot be null");
        return new ArrayList<T>(Arrays.asList(values));
    }

    /**
     * Returns a new, modifiable set holding the given values in their order.
     */
    @SafeVarargs
    public static <T> Set<T> asSet(final T... values) {
        AssertUtils.assertArgument(values != null, "asSet: the values cannot be null");
        return new LinkedHashSet<T>(Arrays.asList(values));
    }

    /**
     * Returns a new, modifiable list holding the elements of the array in order.
     */
    public static <T> List<T> toList(final T[] array) {
        return asList(array);
    }

    /**
     * Returns a new array with the elements of the given array in reverse order.
     */
    public static <T> T[] revert(final T[] array) {
        AssertUtils.assertArgument(array != null, "revert: the array cannot be null");
        final T[] result = array.clone();
        for (int i = 0; i < result.length; i++) {
            result[i] = array[array.length - 1 - i];
        }
        return result;
    }

    /**
     * Returns a new array holding the elements of the first array followed by those of the second.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] concatenate(final T[] first, final T[] second) {
        AssertUtils.assertArgument(first != null, "concatenate: the first array cannot be null");
        AssertUtils.assertArgument(second != null, "concatenate: the second array cannot be null");
        final T[] result = (T[]) Array.newInstance(first.getClass().getComponentType(), first.length + second.length);
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}

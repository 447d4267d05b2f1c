/*
 * Boolean comparators for sorting: compareFavorTrue orders true first, compareFavorFalse orders
 * false first.
 */
package com.obvelor.lisa.mobile.utils;

public class CompareUtils {

    public static int compareFavorTrue(boolean b1, boolean b2) {
        return -Boolean.compare(b1, b2);
    }

    public static int compareFavorFalse(boolean b1, boolean b2) {
        return Boolean.compare(b1, b2);
    }
}

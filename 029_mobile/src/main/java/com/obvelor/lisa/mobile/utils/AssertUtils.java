/*
 * Small guard helpers that throw when a condition fails: IllegalArgumentException for arguments
 * and equality, and the checked FileException, carrying the file, for file checks.
 */
package com.obvelor.lisa.mobile.utils;

import java.io.File;

public class AssertUtils {

    public static void assertArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void assertEqual(Object o1, Object o2, String message) {
        // Equality is decided by ObjectUtils.equal rather than by calling equals directly.
        if (!ObjectUtils.equal(o1, o2)) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void assertFile(File file, boolean condition, String message) throws FileException {
        if (!condition) {
            throw new FileException(file, message);
        }
    }
}

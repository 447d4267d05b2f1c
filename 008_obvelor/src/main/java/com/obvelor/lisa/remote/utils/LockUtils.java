/*
 * Returns ReadWriteLock when VersionUtils.getMinorVersion() exceeds 4, otherwise ReadWriteLock14,
 * both typed as IReadWriteLock.
 */
package com.obvelor.lisa.remote.utils;

public class LockUtils {
    public static IReadWriteLock newReadWriteLock() {
        if (VersionUtils.getMinorVersion() > 4) {
            return new ReadWriteLock();
        } else {
            return new ReadWriteLock14();
        }
    }
}

/*
 * Supplies separate ILock objects for read access and for write access.
 */
package com.obvelor.lisa.remote.utils;

public interface IReadWriteLock {
    public ILock readLock();
    public ILock writeLock();
}

/*
 * Minimal lock abstraction with separate acquire and release calls.
 */
package com.obvelor.lisa.remote.utils;

public interface ILock {
    public void lock();
    public void unlock();
}

package com.obvelor.lisa.remote.utils;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Read/write lock over java.util.concurrent.
 */
public class ReadWriteLock implements IReadWriteLock {
    private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();

    private final ILock m_read = new ILock() {
        public void lock() {
            m_lock.readLock().lock();
        }

        public void unlock() {
            m_lock.readLock().unlock();
        }
    };

    private final ILock m_write = new ILock() {
        public void lock() {
            m_lock.writeLock().lock();
        }

        public void unlock() {
            m_lock.writeLock().unlock();
        }
    };

    public ILock readLock() {
        return m_read;
    }

    public ILock writeLock() {
        return m_write;
    }
}

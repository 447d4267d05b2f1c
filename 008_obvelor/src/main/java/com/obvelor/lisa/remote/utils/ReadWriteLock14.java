package com.obvelor.lisa.remote.utils;

/**
 * Read/write lock for VMs without java.util.concurrent: any number of readers or one writer; the
 * writer's thread may take the lock again.
 */
public class ReadWriteLock14 implements IReadWriteLock {
    private int m_readers;
    private Thread m_writer;
    private int m_writes;

    private final ILock m_read = new ILock() {
        public void lock() {
            synchronized (ReadWriteLock14.this) {
                while (m_writer != null && m_writer != Thread.currentThread()) {
                    waitUninterruptibly();
                }
                m_readers++;
            }
        }

        public void unlock() {
            synchronized (ReadWriteLock14.this) {
                m_readers--;
                ReadWriteLock14.this.notifyAll();
            }
        }
    };

    private final ILock m_write = new ILock() {
        public void lock() {
            synchronized (ReadWriteLock14.this) {
                Thread t = Thread.currentThread();
                while ((m_writer != null && m_writer != t) || (m_writer == null && m_readers > 0)) {
                    waitUninterruptibly();
                }
                m_writer = t;
                m_writes++;
            }
        }

        public void unlock() {
            synchronized (ReadWriteLock14.this) {
                if (--m_writes == 0) {
                    m_writer = null;
                }
                ReadWriteLock14.this.notifyAll();
            }
        }
    };

    private void waitUninterruptibly() {
        try {
            wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public ILock readLock() {
        return m_read;
    }

    public ILock writeLock() {
        return m_write;
    }
}

package com.obvelor.util;

/**
 * Waits on a monitor object until a condition holds or a time runs out. The code that changes
 * the condition must call {@code notifyAll()} on the same monitor (while holding it) so the waiter
 * checks again.
 */
public abstract class WaitCondition<T> {

    private final T monitor;

    protected WaitCondition(T monitor) {
        if (monitor == null) {
            throw new NullPointerException("monitor");
        }
        this.monitor = monitor;
    }

    /**
     * Checked while holding the monitor.
     *
     * @return true once the wait can end
     */
    protected abstract boolean checkCondition(T monitor);

    /**
     * @param timeoutMillis the longest time to wait; zero or less checks once without waiting
     * @return true if the condition held, false if the time ran out first
     */
    public boolean waitFor(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + Math.max(0, timeoutMillis);
        synchronized (monitor) {
            for (;;) {
                if (checkCondition(monitor)) {
                    return true;
                }
                long remaining = end - System.currentTimeMillis();
                if (remaining <= 0) {
                    return false;
                }
                monitor.wait(remaining);
            }
        }
    }
}

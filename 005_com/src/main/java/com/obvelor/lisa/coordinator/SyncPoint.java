package com.obvelor.lisa.coordinator;

/**
 * One named sync point: counts the parties registered for it and the ones waiting at it.
 */
public class SyncPoint {
    private final String name;
    private int registered;
    private int waiting;
    private long generation;

    public SyncPoint(String name) {
        this.name = name;
    }

    public synchronized void incrementRegistered() {
        registered++;
    }

    /**
     * Counts the caller as waiting. The caller that completes the set (all registered parties
     * waiting) returns true at once; the others block until {@link #releaseAllWhoWait()} (then
     * false) or until the time is up (false).
     */
    public synchronized boolean waitForAllToWait(long howLongMillis) {
        waiting++;
        if (waiting >= registered) {
            return true;
        }
        long gen = generation;
        long end = System.currentTimeMillis() + howLongMillis;
        while (generation == gen) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                waiting--;
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                waiting--;
                return false;
            }
        }
        return false;
    }

    /** Lets every party waiting at this point go on. */
    public synchronized void releaseAllWhoWait() {
        waiting = 0;
        generation++;
        notifyAll();
    }

    @Override
    public synchronized String toString() {
        return "SyncPoint " + name + " (" + waiting + "/" + registered + ")";
    }
}

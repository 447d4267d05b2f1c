package com.obvelor.util;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

/**
 * This class is used to keep a centralized, Timed call-back list of objects.
 * Callbacks are held by soft references; items whose callback has been
 * reclaimed are dropped from the list.
 * 
 * Here and there over the program, there comes a need to have an object do
 * something periodically. Perhaps it's to check something for status, polling,
 * or whatever. This class is to provide a central point of call-back for all the
 * needed timed events. To use, implement the PulseCallback interface and call
 * addObject when you want to put an object in this queue. Remove an object via
 * removeObject when you are done using it. Don't try to do too much in the pulse
 * method and try not to use too many pulse objects.
 */
public class Pulse implements Runnable, ThreadedEventListener {
    /** my logger */
    private static Category cat = Category.getInstance("com.obvelor.util.Pulse");

    /** keeps the pulse items */
    private static List l = Collections.synchronizedList(new LinkedList());

    /** thread support */
    private static ThreadedEventSink tes;

    /** background support */
    private static Thread pulseThread = null;

    static {
        // The event sink is set up and the one listener registered before the thread starts, so
        // the first tick already has somewhere to deliver.
        tes = new ThreadedEventSink(2, 300);
        Pulse p = new Pulse();
        tes.addListener(p);
        pulseThread = new Thread(p, "Lisa Pulse Thread");
        // Daemon, so the endless tick loop never keeps the JVM alive.
        pulseThread.setDaemon(true);
        pulseThread.start();
    }

    /**
     * How often to exec this item
     * 
     * 
     */
    public static class PulseItem {
        private boolean swinger;

        private int interval;

        private Reference ref;

        public PulseItem(PulseCallback p, int interval) {
            // Held softly, so a callback that nothing else references can be reclaimed and its
            // item is then dropped on the next tick.
            this.ref = new SoftReference(p);
            this.interval = interval;
        }

        public PulseItem(PulseCallback p, int interval, boolean oneTimer) {
            this.ref = new SoftReference(p);
            this.interval = interval;
            this.oneTimer = oneTimer;
        }

        /**
         * Ticks counted since the item was added; the item fires whenever this is a multiple of
         * the interval.
         */
        private int sequence = 0;

        private boolean oneTimer = false;

        private boolean inProcess = false;

        public int getInterval() {
            return interval;
        }

        public void setInterval(int interval) {
            // Interval is floored at 1, since the tick loop divides by it.
            if (interval < 1) interval = 1;
            this.interval = interval;
        }

        public boolean isSwinger() {
            return swinger;
        }

        public void setSwinger(boolean swinger) {
            this.swinger = swinger;
        }

        public PulseCallback getCallback() {
            return (PulseCallback) ref.get();
        }

        @Override
        public String toString() {
            return "PulseItem: interval=" + interval + " seq=" + sequence + " Object=" + getCallback();
        }
    }

    /**
     * Add an object to the pulse. Note: doesn't allow you to get any handle,
     * doesn't check for uniqueness, etc. If you are at all concerned about
     * disappearing objects, this isn't for you. Use the other add object to get
     * a handle that you can use to remove.
     */
    public static void addObject(PulseCallback o) {
        addObject(o, 1);
    }

    /**
     * Add an object to the pulse
     * 
     * @param o
     *            the callback object
     * @param interval
     *            how long the tick is
     */
    public static PulseItem addObject(PulseCallback o, int interval) {
        // Same floor as setInterval; a zero interval would make the modulo in run throw.
        if (interval <= 0) interval = 1;
        PulseItem pi = new PulseItem(o, interval);
        l.add(pi);
        return pi;
    }

    /**
     * Add an object to the pulse swing thread
     * 
     * @param o
     *            the callback object
     * @param interval
     *            how long the tick is
     */
    public static PulseItem addSwingObject(PulseCallback o, int interval) {
        if (interval <= 0) interval = 1;
        PulseItem pi = new PulseItem(o, interval);
        pi.setSwinger(true);
        l.add(pi);
        return pi;
    }

    /**
     * Add an object to the pulse one timer. Note: doesn't allow you to get any
     * handle, doesn't check for uniqueness, etc. If you are at all concerned
     * about disappearing objects, this isn't for you. Use the other add object
     * to get a handle that you can use to remove.
     * 
     * @param howLong
     *            how long the tick is
     * @param callback
     *            the callback object
     */
    public static void addOneTimer(int howLong, PulseCallback callback) {
        if (howLong <= 0) howLong = 1;
        l.add(new PulseItem(callback, howLong, true));
    }

    /**
     * Add an object to the pulse swing one timer. Note: doesn't allow you to get
     * any handle, doesn't check for uniqueness, etc. If you are at all
     * concerned about disappearing objects, this isn't for you. Use the other
     * add object to get a handle that you can use to remove.
     * 
     * @param howLongSecs
     *            how long the tick is
     * @param callback
     *            the callback object
     */
    public static void addOneTimerSwing(int howLongSecs, PulseCallback callback) {
        if (howLongSecs <= 0) howLongSecs = 1;
        PulseItem pi = new PulseItem(callback, howLongSecs, true);
        pi.setSwinger(true);
        l.add(pi);
    }

    /**
     * remove this object from the pulse
     */
    public static void removeObject(PulseCallback o) {
        removePulseCallback(o);
    }

    /**
     * remove this object from the pulse
     *
     * @return true if it was in the pulse
     */
    public static boolean removePulseCallback(PulseCallback o) {
        // synch against time removal
        synchronized (l) {
            Iterator i = l.iterator();
            PulseItem pi;
            while (i.hasNext()) {
                pi = (PulseItem) i.next();
                // Identity comparison; only the first matching item is removed, so a callback
                // added twice stays once.
                if (pi.getCallback() == o) {
                    i.remove();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get rid of this item.
     */
    public static void clearDonotuse() {
        l.clear();
    }

    /**
     * Ticks once a second and raises an event for every item that is due.
     */
    public void run() {
        while (true) {
            try {
                // Intervals count these roughly one-second ticks, so interval 5 fires about every
                // 5 seconds, later if a tick runs long.
                Thread.sleep(1000);
                // Locks the list for the whole pass so removeObject cannot change it
                // mid-iteration; the add methods go through the synchronized wrapper and wait too.
                synchronized (l) {
                    Iterator i = l.iterator();
                    PulseItem pi;
                    boolean oneTimeRemove = false;
                    while (i.hasNext()) {
                        oneTimeRemove = false;
                        pi = (PulseItem) i.next();
                        if (pi == null) continue;
                        pi.sequence++;

                        if (pi.getCallback() == null) // callback reclaimed
                        {
                            cat.debug("Weak reference now gone: " + pi);
                            i.remove();
                            continue;
                        }

                        // Firing only queues the item on the sink; the callback runs on a sink
                        // thread, so a slow callback does not stall the tick.
                        if (pi.sequence % pi.interval == 0) // time to pulse
                        {
                            tes.raiseEvent(pi);
                            oneTimeRemove = true;
                        }

                        // remove one time items
                        if (pi.oneTimer && oneTimeRemove) i.remove();
                    }
                }
            } catch (ConcurrentModificationException cme) {
                cat.debug("Concurrent mod exception, ignoring");
            } catch (Throwable e) {
                cat.info("Error while processing Pulse objects", e);
            }
        } // forever while
    }

    /**
     * A helper class to make sure all pulse objects who need it are called in a
     * swing thread context.
     * 
     * 
     */
    private static class SwingPulse implements Runnable {
        private PulseItem pi;

        public SwingPulse(PulseItem pi) {
            this.pi = pi;
        }

        public void run() {
            execPulse(pi);
        }
    }

    public void eventReceipt(Object data) {
        PulseItem pi = (PulseItem) data;
        // for Swing threads
        if (pi.isSwinger()) {
            SwingPulse sw = new SwingPulse(pi);
            // Swing callbacks are queued onto the event dispatch thread instead of running on the
            // sink thread.
            SwingUtilities.invokeLater(sw);
        } else {
            execPulse(pi);
        }
        return;
    }

    /**
     * Execs the pulse method of the pulse item.
     * 
     * @param pi
     */
    private static void execPulse(PulseItem pi) {
        long s = System.currentTimeMillis();
        // an item already running is skipped without touching its flag
        if (pi.inProcess) return;
        try {
            PulseCallback pc = pi.getCallback();
            if (pc == null) return;
            pi.inProcess = true;
            pc.pulse();
            long e = System.currentTimeMillis();
            if (cat.isDebugEnabled() && (e - s) > 500) cat.debug("This pulse took " + (e - s) + " to execute: " + pi.toString());
        } catch (Throwable tw) {
            cat.debug("Error calling object pulse()", tw);
        } finally {
            // Runs even on early return for a reclaimed callback, clearing the flag.
            pi.inProcess = false;
        }
    }

    /**
     * no one needs me at this point, (except for me). If you need timed
     * background stuff, then you should be in here someone.
     */
    private Pulse() {}
}

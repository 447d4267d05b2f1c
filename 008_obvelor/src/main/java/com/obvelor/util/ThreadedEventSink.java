package com.obvelor.util;

import com.obvelor.util.module.ModuleITKOUtils;

import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * <p/> Manager for ThreadedEventListeners. Designed for use when several listeners are used for one event, but each of which must process
 * the original event in a non returning way or in a way in which is better in another thread (the ThreadedEventSink).
 * <p/> You might use one of these in the main simulator thread will all TestMetrics and have the TestMetrics perform long operations, like
 * database writes.  This would not impact the simulator thread for long.
 * <p/> You add listeners using addListener(listener).  Then you raise the event using raiseEvent(data) or raiseEvent(key, data); one
 * event per listener is queued and handed to the event threads.
 */
public final class ThreadedEventSink implements Runnable {
    /**
     * logger
     */
    private static Logger cat = Logger.getLogger("com.obvelor.util.ThreadedEventSink");

    /**
     * only want to issue the message that the pool is at its maximum size one time
     */
    private static boolean maxThreadPoolSizeMessageLogged = false;

    /**
     * <p/> Vector of ThreadedEventListeners which will be notified of events
     */
    private final Vector<ThreadedEventListener> listeners = new Vector<ThreadedEventListener>();

    /**
     * Queue of events
     */
    private final FIFOQueue events = new FIFOQueue();

    /**
     * threads to process events
     */
    private final Vector<EventThread> threads = new Vector<EventThread>();

    /**
     * maximum age that the oldest event should ever be
     */
    private int maxAge;
    /**
     * This counter numbers the event thread names. It starts at 1 and keeps growing, so it is not
     * the current pool size.
     */
    private AtomicInteger numThreads = new AtomicInteger(1);

    /**
     * maximum number threads
     */
    private int maxThreads = 5;

    /**
     * Set when this sink has been destroyed
     */
    private volatile boolean endItAll;

    private AtomicInteger healthThreadCounter = new AtomicInteger(1);

    /**
     * <p/> Constructor
     *
     * @param numThreads number of threads to spawn
     * @param maxAge     the maximum age that the oldest event should be
     */
    public ThreadedEventSink(int numThreads, int maxAge) {
        try {
            // While this constructor runs, maxThreads still holds its default of 5, so
            // addAnotherThread stops at 5 threads. The three-argument constructor sets the real
            // limit after this returns and then adds the threads still missing.
            for (int i = 0; i < numThreads; i++) {
                addAnotherThread();
            }

            this.maxAge = maxAge;
            // A health thread is started only when maxAge is positive. Sleeping for a zero or
            // negative maxAge would either spin or throw.
            if (maxAge > 0) {
                Thread healthThread = new Thread(this);
                healthThread.setDaemon(true);
                healthThread.setName(ModuleITKOUtils.resources.get("autogen.util.ThreadedEventSink.str.0", healthThreadCounter.getAndIncrement()));
                healthThread.start();
            }
        } catch (Exception ex) {
            System.out.println(ModuleITKOUtils.resources.get("autogen.util.ThreadedEventSink.str.1", ex.getMessage()));
        }
    }

    /**
     * <p/> Constructor
     *
     * @param numThreads initial number of threads used to process events
     * @param maxAge     maximum age (in milliseconds) that the oldest event in the queue should be
     * @param maxThreads maximum number of threads - if this is set higher than the number of threads, an additional thread will be added
     *                   when the oldest waiting event is older than maxAge
     */
    public ThreadedEventSink(int numThreads, int maxAge, int maxThreads) {
        // The initial count is capped by maxThreads.
        this(Math.min(numThreads, maxThreads), maxAge);
        // now configure the thread pool size
        this.maxThreads = maxThreads;
        for (int i = threads.size(); i < Math.min(numThreads, maxThreads); i++) {
            addAnotherThread();
        }
    }

    /**
     * Adds another event thread to the pool unless it already has maxThreads threads
     */
    private synchronized void addAnotherThread() {
        // Once the pool reaches maxThreads, no thread is added and the advice text is logged only
        // once for the whole JVM.
        if (threads.size() >= maxThreads) {
            if (cat.isDebugEnabled() && !maxThreadPoolSizeMessageLogged) {
                cat.debug("There are " + maxThreads + " threads in the thread pool");
                cat.debug("If you are seeing this message, then an event was found that waited more than " + maxAge
                    + " milliseconds for delivery.");
                cat.debug("This usually indicates events are occurring faster than LISA can notify the event listeners.");
                cat.debug("Here are possible ways to resolve this:");
                cat.debug("1. Reduce the number of instances in the staging document");
                cat.debug("2. Stage the test to multiple simulators on multiple machines (to distribute the load)");
                cat.debug("3. In the staging document, reduce the number of events captured for reporting");
                cat.debug("4. Increase the memory allocation for LISA (memory thrashing can cause poor performance)");

                maxThreadPoolSizeMessageLogged = true;
            }
            return;
        }

        try {
            EventThread et = new EventThread(this, ModuleITKOUtils.resources.get("autogen.util.ThreadedEventSink.str.2", numThreads.getAndIncrement()));
            et.start();
            threads.addElement(et);
            if (cat.isDebugEnabled()) {
                cat.debug("Added thread to pool, size is now: " + threads.size());
            }
        } catch (Exception ex) {
            cat.error("addAnotherThread", ex);
        }
    }

    /**
     * See if the queue is getting too old
     */
    @Override
    public void run() {
        for (; ; ) {
            try {
                // The health check runs once every maxAge milliseconds. When the oldest queued
                // event has waited longer than maxAge, one more thread is added, and no more than
                // one is added per check.
                Thread.sleep(maxAge);

                synchronized (this) {
                    if (endItAll) {
                        return;
                    }
                }

                // The queue can be emptied between this check and the peek. The
                // NoSuchElementException handler below covers that case.
                if (events.empty()) {
                    continue;
                }

                ThreadedEvent e = (ThreadedEvent) events.peek();
                if (e != null && (e.ts + maxAge) < System.currentTimeMillis()) {
                    // we've got a problem.
                    addAnotherThread();
                }
            } catch (NoSuchElementException nsee) {
                // don't care
            } catch (InterruptedException e) {
                cat.debug("HealthEx: " + e.getMessage(), e);
            }
        }
    }

    /**
     * <p/> Add a ThreadedEventListener to the collection of listeners
     *
     * @param tel the ThreadedEventListener to add to this sink
     */
    public synchronized void addListener(ThreadedEventListener tel) {
        synchronized (listeners) {
            listeners.addElement(tel);
        }
    }

    /**
     * <p/> Removes a ThreadedEventListener from the collection of listeners
     *
     * @param tel the ThreadedEventListener to remove from this bean
     */
    public synchronized void removeListener(ThreadedEventListener tel) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                // The index is moved back after a removal, so an equal listener shifted into its
                // place is checked too.
                if (tel.equals(listeners.elementAt(i))) {
                    listeners.removeElementAt(i);
                    i--;
                }
            }
        }
    }

    /**
     * <p/> Raise an event.
     *
     * @param data object defining structure of event
     */
    public synchronized void raiseEvent(Object data) {
        raiseEvent(null, data);
    }

    /**
     * <p/> Raise an event.
     *
     * @param data object defining structure of event
     * @param key  key eg the TestNode which generated the event - if a thread is already handling an event with this key, the new
     *             event goes to that thread.  setting this null makes no difference.
     */
    public synchronized void raiseEvent(Object key, Object data) {
        try {
            // One event is queued for every listener, and each event carries the same data, key
            // and timestamp source. With no listeners, nothing is queued.
            for (int i = 0; i < listeners.size(); i++) {
                ThreadedEvent e = new ThreadedEvent();
                e.event = data;
                e.key = key;
                e.ts = System.currentTimeMillis();
                e.tel = listeners.elementAt(i);
                events.push(e);
                // Each notify wakes one event thread waiting in getEvent on this same monitor.
                notify();
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    /**
     * Getter for maxThreads
     *
     * @return the maximum number of threads used to process events
     */
    public int getMaxThreads() {
        return maxThreads;
    }

    /**
     * Setter maxThreads
     *
     * @param maxThreads the number of threads to use
     */
    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    /**
     * Remove all the events waiting on the queue
     */
    public synchronized void purgeQueue() {
        try {
            while (events.size() > 0) {
                events.pop();
            }
        } catch (Exception ex) {
            cat.error("Purging failed with an exception", ex);
        }
    }

    /**
     * Return the number events waiting
     *
     * @return the number of events that will be processed
     */
    public int getNumEventsWaiting() {
        return events.size();
    }

    /**
     * Destroy this instance: discards queued events and listeners and tells the event threads to end.
     */
    public synchronized void destroy() {

        // The end flag is set first, so the health thread and the event threads see it once they
        // wake up from notifyAll.
        endItAll = true;

        events.clear();

        listeners.clear();

        for (EventThread eventThread : threads) {
            eventThread.endIt = true;
        }

        notifyAll();

        threads.clear();

    }

    /**
     * <p/> Gets a single event from the FIFOQueue.
     */
    synchronized void getEvent(EventThread caller) {
        caller.currentEvent = null;

        for (; ; ) {
            try {
                // Events that were handed over because they share a key with this thread's current
                // event are taken first. This keeps events with the same key on one thread, in
                // order.
                if (!caller.privateStack.empty()) {
                    ThreadedEvent e = (ThreadedEvent) caller.privateStack.pop();
                    // Another waiting thread is woken when the queue still holds events, because
                    // this thread is taking from its private stack and not from the queue.
                    if (!events.empty()) {
                        notify();
                    }

                    caller.currentEvent = e;
                    return;
                }

                // get from queue
                if (!events.empty()) {
                    ThreadedEvent e = (ThreadedEvent) events.pop();
                    if (e.key != null) {
                        // go through each thread - if one of them is
                        // processing
                        // the same key, just give it to them
                        for (int i = 0; i < threads.size(); i++) {
                            EventThread et = threads.elementAt(i);

                            // When another thread is already working on an event with this key,
                            // the event is passed to that thread's private stack, and the caller
                            // goes back to the queue.
                            if (et.currentEvent != null && et.currentEvent.key != null
                                && et.currentEvent.key.equals(e.key)) {
                                et.privateStack.push(e);
                                e = null;
                                break;
                            }
                        }
                    }

                    if (e == null) continue;
                    caller.currentEvent = e;
                    return;
                }

                // check for the end
                if (caller.endIt) {
                    return;
                }

                // The timed wait also catches an end flag or a handed-over event even when no
                // notify arrives.
                wait(300);
            } catch (Exception ex) {
                // don't care
            }
        }
    }
}

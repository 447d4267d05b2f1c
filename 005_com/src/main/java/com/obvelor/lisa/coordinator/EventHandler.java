/*
 * Receives test events as a listener and passes each one to an optional local history writer and
 * an optional stats keeper. Events not matched by the filter then go into a bounded queue. A
 * daemon thread started by the constructor polls that queue. When enough events are waiting, or
 * enough time has passed since the last send, the thread drains the queue and sends the batch to
 * the Coordinator in one remote call, with up to three attempts. The queue, lastTS and the die
 * flag are shared between callers and the sender thread, and dump is synchronized so that the
 * thread and destroy never drain at the same time.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.history.HistoryWriteSupport;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestEventMgr;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles dispatching events back to Coordinator in batches, optionally updating local stats and
 * writing history locally.
 */
public final class EventHandler
    implements TestEventListener, Runnable {

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.coordinator.EventHandler");

    /** every EVENT_POOL_POLL ms, see if there are enough events to dump back to Coordinator */
    public static int EVENT_POOL_POLL;

    /**
     * don't let the event pool get bigger than this before sending the events back to
     * Coordinator.
     */
    public static int DUMP_AT_LEAST_THIS_MANY_AT_A_TIME;

    /**
     * don't let the event pool sit around too long before marking it for sending. This really
     * defines how frequently events are sent back to Coordinator.
     */
    public static int EVENT_POOL_MAXWAIT;

    /**
     * ensure we don't exceed this size of queue.
     */
    public static int MAX_QUEUE_SIZE;

    Coordinator c = null; // who to send the events to eventually
    Thread sender = null;

    // events matching the filter are never queued for sending
    int[] filter = TestEvent.noFilter;
    /**
     * Time of the last dump attempt, or of construction; run compares it with EVENT_POOL_MAXWAIT
     * to decide when a small batch must be sent.
     */
    long lastTS;

    private StatKeeper stats;
    private final LinkedBlockingQueue<TestEvent> queue;

    private HistoryWriteSupport writer = null;

    /**
     * Volatile so the sender thread sees destroy's write without taking the lock.
     */
    private volatile boolean die = false;
    /**
     * Shared by all handlers so each sender thread gets a distinct number in its name.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);

    static {
        // If any property fails to parse, all four values are reset, including those already
        // parsed. For example, lisa.eventPoolPoll=abc sets the poll to 250 and the queue limit to
        // 1000, instead of the property defaults of 100 and 8192.
        try {
            EVENT_POOL_POLL = Integer.parseInt(System.getProperty("lisa.eventPoolPoll", "100"));
            DUMP_AT_LEAST_THIS_MANY_AT_A_TIME = Integer
                    .parseInt(System.getProperty("lisa.eventPoolSize", "32"));
            EVENT_POOL_MAXWAIT = Integer.parseInt(System.getProperty("lisa.eventPoolMaxWait",
                    "1000"));
            MAX_QUEUE_SIZE = Integer.parseInt(System
                    .getProperty("lisa.eventPool.maxQueueSize", "8192"));
        } catch (Exception e) {
            EVENT_POOL_POLL = 250;
            DUMP_AT_LEAST_THIS_MANY_AT_A_TIME = 32;
            EVENT_POOL_MAXWAIT = 1000;
            MAX_QUEUE_SIZE = 1000;
        }
    }

    /** Creates a handler without local stats */
    public EventHandler(Coordinator c, boolean localHistoryWriting) {
        this(c, localHistoryWriting, null);
    }

    /** Creates a handler that also feeds the given stats with incoming events */
    public EventHandler(Coordinator c, boolean localHistoryWriting, StatKeeper stats) {
        // The capacity is fixed here, so put in testEvent blocks when the queue is full and holds
        // back the producer instead of growing memory.
        queue = new LinkedBlockingQueue<TestEvent>(MAX_QUEUE_SIZE);
        this.c = c;
        this.stats = stats;
        sender = new Thread(this);
        // As a daemon, the sender does not keep the JVM alive after other threads end.
        sender.setDaemon(true);
        sender.setName("Event Handler " + counter.incrementAndGet());
        sender.start();
        lastTS = System.currentTimeMillis();

        if (localHistoryWriting) {
            writer = new HistoryWriteSupport(c, false, false, Integer.MAX_VALUE, true);
        }
    }

    // create our simulator events filter
    public void setFilter(int[] filter) {
        cat.debug("New filter. Was " + Arrays.toString(this.filter) + " new filter is "
                + Arrays.toString(filter));
        this.filter = filter;
    }

    public int[] getFilter() {
        return TestEvent.noFilter;
    }

    public void destroy() {
        try {
            // die is set first so the sender loop exits at its next check. The second dump sends
            // events that were queued while the first one was delivering.
            die = true;
            dump();
            dump();
        } catch (Throwable tw) {
            // Failures from either dump are logged and swallowed so the history writer is still
            // shut down below.
            cat.error("Problem delivering events to Coordinator");
        }

        if (writer != null) {
            writer.destroy();
            writer = null;
        }
    }

    public void testEvent(TestEvent ev) {
        // Reading the field once means a concurrent destroy that clears writer cannot cause a null
        // dereference between the check and the call.
        HistoryWriteSupport localWriter = writer;
        if (localWriter != null) {
            // we have a history writer, so push the event to the write support locally
            if (cat.isTraceEnabled()) {
                cat.trace("Pushing event to historyWriteSupport " + ev.getEvent());
            }
            localWriter.pushEventFromEventHandler(ev);
        }

        // Stats and local history see every event, including those the filter drops below.
        if (stats != null) {
            if (cat.isTraceEnabled()) {
                cat.trace("Updating stats with incoming event " + ev.getEvent());
            }
            stats.testEvent(ev);
        }

        // The filter only controls what is sent to the Coordinator.
        if (TestEventMgr.isEventFiltered(ev, filter)) {
            if (cat.isTraceEnabled()) {
                cat.trace("Nobody wants this event, discarding");
            }
            return;
        }

        try {
            if (cat.isTraceEnabled()) {
                cat.trace("Queuing event " + ev.getEvent());
            }
            // Blocks while the queue is at MAX_QUEUE_SIZE; an interrupt during that wait reaches
            // the caller as an IllegalStateException.
            queue.put(ev);
        } catch (InterruptedException e) {
            throw new IllegalStateException("Couldn't put anything new on the event queue", e);
        }
    }

    public void run() {
        // if the last run dumped a lot, quickly dump this time just in case there are
        // even more waiting to go
        int numDumpedLastTime = 0;
        // The loop ends only at the die check; any exception in a pass is logged and the next pass
        // begins.
        while (true) {
            try {
                if (die) {
                    return;
                }

                // The sleep is skipped only when the last dump sent at least a full batch and
                // events are still queued. With the defaults, a dump of 40 events with 5 more
                // waiting means the next check happens immediately.
                if (numDumpedLastTime < DUMP_AT_LEAST_THIS_MANY_AT_A_TIME || queue.size() == 0) {
                    Thread.sleep(EVENT_POOL_POLL);
                }

                // Takes the same lock as dump, so the condition check and the drain happen
                // together.
                synchronized (this) {
                    // The && binds before the ||. With the defaults, 3 events 1.2 s after the last
                    // dump are sent, 32 events after 200 ms are sent, and 3 events after 500 ms
                    // wait.
                    if (lastTS + EVENT_POOL_MAXWAIT < System.currentTimeMillis() && queue.size() > 0
                            || queue.size() >= DUMP_AT_LEAST_THIS_MANY_AT_A_TIME) {

                        if (cat.isDebugEnabled()) {
                            cat.debug("Dumping " + queue.size() + " events.");
                        }
                        // Only updated when a dump happens, so a pass without a dump keeps the
                        // earlier count for the sleep decision.
                        numDumpedLastTime = dump();
                    }
                }
            } catch (Exception ex) {
                cat.warn(Strings.get("sim.exInEH"), ex);
            }
        }
    }

    /** did we get any events */
    public int size() {
        return queue.size();
    }

    /**
     * The retry sleep in dump runs while this object's lock is held, which also delays the run
     * loop and destroy.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SWL", justification = "sleeping with a lock held only on remoteException")
    synchronized int dump()
        throws RemoteException {

        long startTime = System.currentTimeMillis();
        try {
            List<TestEvent> events = new ArrayList<TestEvent>();
            if (queue.size() == 0) {
                return 0;
            }

            // Moves everything queued at this moment; events added during delivery stay queued for
            // the next dump.
            queue.drainTo(events);
            if (events.size() == 0) {
                return 0;
            }

            boolean worked = false;
            // A zero-length array makes toArray allocate one of the right size and type.
            TestEvent[] testEvents = new TestEvent[0];
            int retryCount = 0;
            // At most three calls to fireTestEvents, with a 250 ms pause after each failed one.
            do {
                try {
                    if (cat.isDebugEnabled()) {
                        cat.debug("Sending " + events.size() + " events to " + c);
                    }
                    if (BaseCoordinator.eventLogger.isDebugEnabled()) {
                        BaseCoordinator.eventLogger.debug("Sending " + events.size()
                                + " events to " + c);
                    }
                    c.fireTestEvents(events.toArray(testEvents));
                    worked = true;
                } catch (RemoteException re) {
                    if (retryCount < 3) {
                        cat.warn("Error delivering events, trying again: " + re.getMessage(), re);
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        cat.error("Could not deliver events to Coordinator after 3 tries: "
                                + re.getMessage(), re);
                    }
                }
            } while (!worked && ++retryCount < 3);

            // Drained events are not put back on the queue. After a total failure they are gone,
            // but still counted in the return value.
            if (!worked) {
                cat.error("Could not deliver " + events.size() + " events to Coordinator after 3 tries!");
            }

            // Reset after every attempt, successful or not, which restarts the max-wait window.
            lastTS = System.currentTimeMillis();

            // The costly size measurement runs only for delivered batches and only with event
            // debug logging on.
            if (worked && BaseCoordinator.eventLogger.isDebugEnabled()) {
                instrumentEventSending(events);
            }
            // run uses this count to decide whether to skip its next sleep.
            return events.size();
        } finally {
            if (cat.isDebugEnabled()) {
                cat.debug("dump() took " + (System.currentTimeMillis() - startTime) + " ms");
            }
        }
    }

    /**
     * Serializes the whole batch once to measure its real size, then builds per-event-name counts
     * and approximate byte totals. TreeMap keeps the names in sorted order in the log. If
     * serialization fails, sizeof stays 0 and the histograms are still logged.
     */
    private void instrumentEventSending(List<TestEvent> events) {
        int sizeof = 0;
        TestEvent[] testEvents = new TestEvent[0];
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(events.toArray(testEvents));
            oos.close();
            sizeof = out.toByteArray().length;
        } catch (Exception e) {
            BaseCoordinator.eventLogger.error("could not determine event size", e);
        }

        TreeMap<String, Integer> histogram = new TreeMap<String, Integer>();
        TreeMap<String, Integer> sizes = new TreeMap<String, Integer>();
        for (TestEvent e : events) {
            int id = e.getEventId();
            String name = TestEvent.getNameFromID(id);
            Integer count = histogram.get(name);
            // The first event of a name starts both maps; later events of that name add to them.
            if (count == null) {
                histogram.put(name, 1);
                sizes.put(name, approxSizeOfTestEvent(e));
            } else {
                histogram.put(name, count + 1);
                sizes.put(name, sizes.get(name) + approxSizeOfTestEvent(e));
            }
        }

        BaseCoordinator.eventLogger.debug("Sent these events/counts " + histogram);
        BaseCoordinator.eventLogger.trace("approx size in bytes " + sizes);
        BaseCoordinator.eventLogger.trace("Serialized size in bytes " + sizeof);
    }

    /**
     * Counts two bytes per character across six string fields, plus 16. For example, fields
     * totalling 50 characters give 116.
     */
    private int approxSizeOfTestEvent(TestEvent te) {
        // really rough...
        return (te.getTestName().length() + te.getTestRun().length() + te.getSimulator().length()
                + te.getShortDesc().length() + te.getLongDesc().length() + te.getStepName()
                    .length()) * 2 + 16;
    }
}

/*
 * Collects test events from the local test engine and sends them to a coordinator in batches on a
 * daemon thread. Each incoming event first updates the optional stat keeper and optional local
 * history writer, then, if it passes the caller's filter, joins a bounded queue. The sender thread
 * wakes every poll interval and drains the whole queue into one remote call once a batch size is
 * reached or the oldest batch has waited long enough. The batch send (dump), filter changes,
 * getFilter and toString share the instance lock, so they never run at the same time.
 */
package com.obvelor.lisa.simulator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.BaseCoordinator;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.HistoryWriteSupport;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.test.EventDeliveryException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestEventMgr;
import com.obvelor.util.StrUtil;
import com.obvelor.util.advice.TimeAdvice;
import com.obvelor.util.advice.TimeAdvisor;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handle multiple simultaneous events and send a batch of them to the coordinator.
 */
public final class  EventHandler implements TestEventListener, Runnable
{
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.simulator.EventHandler");
    /**
     * Seconds that testEvent blocks waiting for room in a full queue before it gives up; 60 is the
     * fallback passed in when the property is absent.
     */
    private static int timeout =  StrUtil.safeIntValue(System.getProperty("lisa.cs.eventHandler.timeout.seconds"), 60);
    public static int EVENT_POOL_POLL;
    public static int DUMP_AT_LEAST_THIS_MANY_AT_A_TIME;
    public static int MAX_QUEUE_SIZE;
    public static int EVENT_POOL_MAXWAIT;
    public static boolean RECORD_EVENTS;

    Coordinator c  = null;
    Thread sender = null;
    /**
     * Merged filter that getFilter returns: the caller's filter plus what the stat keeper needs.
     * Volatile so testEvent sees a new array without taking the lock.
     */
    volatile int filter[] = TestEvent.noFilter;
    /**
     * Only the caller's own filter; testEvent uses it to decide whether an event is queued for the
     * coordinator.
     */
    volatile int filterNotIncludingStatsFilter[] = TestEvent.noFilter;
    /**
     * Time of construction or of the last dump, successful or not; run compares it with
     * EVENT_POOL_MAXWAIT to flush small batches.
     */
    long lastTS;
    private StatKeeper stats;
    /**
     * Bounded by MAX_QUEUE_SIZE, read when each handler is created, so the static block below has
     * already run.
     */
    private final LinkedBlockingQueue<TestEvent> queue = new LinkedBlockingQueue<TestEvent>(MAX_QUEUE_SIZE);
    private HistoryWriteSupport writer = null;
    /**
     * Checked once per pass of run, so setting it ends the sender thread within about one poll
     * interval.
     */
    private volatile boolean die = false;
    private WriterAdvice writerAdvice = null;

    static
    {
        try
        {
            RECORD_EVENTS = Boolean.parseBoolean(System.getProperty("lisa.recordEvents", "true"));
            EVENT_POOL_POLL = Integer.parseInt(System.getProperty("lisa.eventPoolPoll", "100"));
            DUMP_AT_LEAST_THIS_MANY_AT_A_TIME = Integer.parseInt(System.getProperty("lisa.eventPoolSize", "32"));
            EVENT_POOL_MAXWAIT = Integer.parseInt(System.getProperty("lisa.eventPoolMaxWait", "1000"));
            MAX_QUEUE_SIZE = Integer.parseInt(System.getProperty("lisa.eventPool.maxQueueSize", "8192"));
        }
        catch (Exception e)
        {
            // A single bad value replaces every setting with these fallbacks, including ones that
            // parsed, and the poll and queue-size fallbacks differ from the property defaults
            // above.
            cat.error("Failed to parse properties", e);
            RECORD_EVENTS = true;
            EVENT_POOL_POLL = 250;
            DUMP_AT_LEAST_THIS_MANY_AT_A_TIME = 32;
            EVENT_POOL_MAXWAIT = 1000;
            MAX_QUEUE_SIZE = 1000;
        }
    }

    /**
     * Create a new EventHandler without a stat keeper.
     *
     * @param c   an active coordinator to talk to
     * @param localHistoryWriting set to true if you want an HWS writing history locally
     */
    public EventHandler(Coordinator c, boolean localHistoryWriting)
    {
        this(c, localHistoryWriting, null);
    }

    /**
     * Create a new EventHandler for talking to the controller.
     *
     * @param c   an active coordinator to talk to
     * @param localHistoryWriting set to true if you want an HWS writing history locally
     * @param stats to push events to, may be null
     */
    public EventHandler(Coordinator c, boolean localHistoryWriting, StatKeeper stats)
    {
        this.c = c;
        this.stats = stats;

        // The thread is a daemon so an idle sender does not keep the JVM alive; it starts polling
        // immediately, before the local history writer is created.
        sender = new Thread(this);
        sender.setDaemon(true);
        sender.setName(ModuleCore.resources.get("autogen.coordinator.EventHandler.str.0", counter.incrementAndGet()));
        sender.start();
        lastTS = System.currentTimeMillis();

        if (localHistoryWriting)
        {
            writer = new HistoryWriteSupport(c, false, false, Integer.MAX_VALUE, true);
            writerAdvice = new WriterAdvice();
        }

        if (cat.isDebugEnabled())
            cat.debug("Created an event handler " + this);
    }


    /**
     * Time advice raised when pushing an event to the local history writer is slow; it only
     * reports and cannot fix anything itself.
     */
    private class WriterAdvice extends TimeAdvice
    {

        public WriterAdvice()
        {
            super("ReportingEventWriter");
            setCanAutoFix(false);
        }

        private String makeMsg(float percent)
        {
            return String.format(ModuleCore.resources.get("autogen.coordinator.EventHandler.WriterAdvice.str.1"), percent);
        }

        public void oneMinuteObservation(float percent)
        {
            raise(makeMsg(percent));
        }

        public String getRecommendation()
        {
            return ModuleCore.resources.get("autogen.coordinator.EventHandler.WriterAdvice.str.0");
        }
    }

    public synchronized void setFilter(int[] filter)
    {
        if (cat.isTraceEnabled())
            cat.trace("(setFilter) Changing filter. Were listening for " +
                TestEventMgr.filterToStringList(TestEvent.makeFilterGetOnly(this.filter)) + " " + this);

        int userStatsFilter[] = StatKeeper.useThisFilter();
        // The unmerged filter is kept separately so that stats-only event types reach the stat
        // keeper without also being queued for the coordinator.
        filterNotIncludingStatsFilter = filter;
        this.filter = TestEventMgr.mergeFilterInfoExisting(filter, userStatsFilter);// make sure we keep what we need.
        if (cat.isTraceEnabled())
            cat.trace("(setFilter) Now listening for  " +
                TestEventMgr.filterToStringList(TestEvent.makeFilterGetOnly(this.filter)) + " " + this);
    }

    public synchronized int[] getFilter()
    {
        // Returns a copy so that callers cannot change the array the handler reads.
        int[] copy = new int[filter.length];
        System.arraycopy(filter, 0, copy, 0, filter.length);
        return copy;
    }

    /**
     * Throw away the worker
     */
    public void destroy()
    {
        try
        {
            // hit this twice to make sure it gets drained
            die = true;
            // dump is synchronized, so this call waits for any batch the sender thread is sending
            // and then sends what remains; the second call picks up events queued during the
            // first.
            dump();
            dump(); // do it again incase we're being slow...
        }
        catch (Throwable tw)
        {
            cat.error("Problem delivering events to Coordinator");
        }

        // to avoid NPEs in testEvent()
        if (writer != null)
        {
            writer.destroy();
            TimeAdvisor.deregister(writerAdvice);
            // Nulling the field makes later testEvent calls skip local history, because they read
            // it into a local before use.
            writer = null;
        }
    }

    public void testEvent(TestEvent ev)
    {
        if (cat.isTraceEnabled())
            cat.trace("(testEvent) received " + ev.getEvent());

        // Stats see every event, regardless of the filter
        if (stats != null)
        {
            if (cat.isTraceEnabled())
                cat.trace("(testEvent) Updating stats with incoming event " + ev.getEvent());
            // Stats are updated before any filtering, so a stat keeper sees every event, including
            // those never queued.
            stats.testEvent(ev);
        }

        // Local history writing
        HistoryWriteSupport localWriter = writer;
        if (localWriter != null)
        {
            if (cat.isTraceEnabled())
                cat.trace("(testEvent) Pushing event to " + localWriter + " " + ev.getEvent());

            // Registers the slow-write advice around the push, and the finally block always ends
            // the timing, even when the push throws.
            TimeAdvisor ta = TimeAdvisor.register(writerAdvice, 30);
            try
            {
                localWriter.pushEventFromEventHandler(ev);
            }
            finally
            {
                if (ta != null) ta.end();
            }
        }

        // With lisa.recordEvents false, no event is ever queued, but stats and local history are
        // still updated above.
        if (TestEventMgr.isEventFiltered(ev, filterNotIncludingStatsFilter) || !RECORD_EVENTS)
        {
            if (cat.isTraceEnabled())
                cat.trace("(testEvent) Nobody wants " + ev.getEvent() + " , so discarding it.");
            return;
        }

        try
        {
            if (cat.isTraceEnabled())
                cat.trace("(testEvent) Queuing event " + ev.getEvent());

            // give up if the queue stays full for longer than the timeout
            boolean worked = queue.offer(ev, timeout, TimeUnit.SECONDS);
            if (!worked)
            {
                throw new EventDeliveryException("Timeout putting events on internal event handler queue. This usually indicates an overloaded system.");
            }
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException(ModuleCore.resources.get("autogen.coordinator.EventHandler.str.1"), e);
        }
    }

    public void run()
    {
        int numDumpedLastTime = 0;
        while (true)
        {
            try
            {
                // Exits before sleeping, so destroy's own dumps send whatever is left.
                if (die) return;

                // we only sleep if we didn't fill last time
                if (!(numDumpedLastTime >= DUMP_AT_LEAST_THIS_MANY_AT_A_TIME) || queue.size() == 0)
                    Thread.sleep(EVENT_POOL_POLL);

                // dump when the batch is full or the oldest events waited long enough
                synchronized (this)
                {
                    // Sends when the batch is full, or when at least one event is queued and more
                    // than EVENT_POOL_MAXWAIT ms have passed since lastTS. Example: lastTS 10,000,
                    // now 11,200, maxwait 1000, queue 5, so it dumps; with now 10,800, it waits.
                    if (!((lastTS + EVENT_POOL_MAXWAIT < System.currentTimeMillis() && queue.size() > 0) ||
                        queue.size() >= DUMP_AT_LEAST_THIS_MANY_AT_A_TIME)) continue;
                    if (cat.isDebugEnabled())
                        cat.debug("(run) Dumping " + queue.size() + " events.");
                    numDumpedLastTime = dump();
                }
            }
            catch (Exception ex)
            {
                // Any exception, including a failed delivery, is logged and the loop goes on, so
                // the sender thread keeps running until die is set.
                cat.warn(ModuleLegacy.resources.get("sim.exInEH"), ex);
            }
        }
    }

    /**
     * Reads the queue without the lock, so the value can change right after it is returned.
     */
    public int size()
    {
        return queue.size();
    }

    private static final AtomicInteger counter = new AtomicInteger(0);

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SWL", justification = "sleeping with a lock held only on remoteException")
    synchronized int dump()
        throws RemoteException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            List<TestEvent> events = new ArrayList<TestEvent>();
            if (queue.size() == 0) return 0;
            // drainTo removes everything queued at this moment, so one call can send more than the
            // batch size.
            queue.drainTo(events);
            if (events.size() == 0) return 0;

            boolean worked = false;
            // Empty array used only to give toArray the element type.
            TestEvent[] testEvents = new TestEvent[0];
            int retryCount = 0;
            // Up to three attempts with a 250 ms sleep after each failed one; the retryCount
            // increment in the loop condition ends it after the third.
            do
            {
                try
                {
                    if (cat.isDebugEnabled())
                        cat.debug(c.getName() + " (dump) Sending " + events.size() + " events to " + c);
                    if (BaseCoordinator.eventLogger.isDebugEnabled())
                        BaseCoordinator.eventLogger.debug(c.getName() + " (dump) Sending " + events.size() + " events to " + c);

                    if (cat.isTraceEnabled())
                    {
                        StringBuilder sb = new StringBuilder();
                        for (TestEvent tev : events)
                        {
                            sb.append(tev.getEvent()).append(", ");
                        }
                        cat.trace(c.getName() + " (dump) Events: " + sb.toString());
                    }
                    // Events are already out of the queue, so if every attempt fails they are
                    // logged as lost and not queued again.
                    c.fireTestEvents(events.toArray(testEvents));
                    worked = true;
                }
                catch (RemoteException re)
                {
                    if (retryCount < 3)
                    {
                        cat.warn("Error delivering events, trying again: " + re.getMessage(), re);
                        try
                        {
                            Thread.sleep(250);
                        }
                        catch (InterruptedException e1)
                        {
                            // ignore
                        }
                    }
                    else
                    {
                        cat.error("Could not deliver events to Coordinator after 3 tries: " + re.getMessage(), re);
                    }
                }
            }
            while (!worked && ++retryCount < 3);

            if (!worked)
            {
                cat.error("Could not deliver " + events.size() + " events to Coordinator after 3 tries!");
            }

            // Updated even after a failed send, so the max-wait timer restarts from now either
            // way.
            lastTS = System.currentTimeMillis();

            if (worked)
            {
                if (BaseCoordinator.eventLogger.isDebugEnabled())
                {
                    instrumentEventSending(events);
                }
            }

            // Returns the drained count whether or not delivery worked; run uses it to choose
            // whether to sleep.
            return events.size();
        }
        finally
        {

            if (cat.isDebugEnabled())
                cat.debug("(dump) took " + (System.currentTimeMillis() - startTime) + " ms");
        }
    }

    private void instrumentEventSending(List<TestEvent> events)
    {
        int sizeof = 0;
        final TestEvent[] moreTestEvents = new TestEvent[0];
        try
        {
            // Serializes the whole batch in memory only to measure its size in bytes for the trace
            // log.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(events.toArray(moreTestEvents));

            oos.close();
            sizeof = out.toByteArray().length;
        }
        catch (Exception e)
        {
            BaseCoordinator.eventLogger.error("could not determine event size", e);
        }

        // TreeMaps keep event names sorted in the logged counts and sizes, which are keyed by the
        // name from getNameFromID.
        TreeMap<String, Integer> histogram = new TreeMap<String, Integer>();
        TreeMap<String, Integer> sizes = new TreeMap<String, Integer>();

        for (TestEvent e : events)
        {
            int id = e.getEventId();
            String name = TestEvent.getNameFromID(id);
            Integer count = histogram.get(name);
            if(count == null)
            {
                histogram.put(name, 1);
                sizes.put(name,  approxSizeOfTestEvent(e));
            }else
            {

                histogram.put(name, count+1);
                sizes.put(name, sizes.get(name) + approxSizeOfTestEvent(e));
            }

        }

        BaseCoordinator.eventLogger.debug("Sent these events/counts " + histogram);
        BaseCoordinator.eventLogger.trace("approx size in bytes " + sizes);
        BaseCoordinator.eventLogger.trace("Serialized size in bytes " + sizeof);


    }

    /**
     * Counts two bytes per character of six text fields plus 16. Example: fields totaling 50
     * characters give 50 * 2 + 16 = 116.
     */
    private int approxSizeOfTestEvent(TestEvent te){
        return (te.getTestName().length() +
        te.getTestRun().length() +
        te.getSimulator().length() +
        te.getShortDesc().length() +
        te.getLongDesc().length() +
        te.getStepName().length()) * 2 + 16;
    }


    @Override
    public synchronized String toString()
    {
        // identityHashCode tells apart handlers whose other fields print the same.
        return new StringBuilder().
            append("EventHandler[").
            append(System.identityHashCode(this)).
            append("]{").
            append("c=").
            append(c).
            append(", stats=").
            append(stats).
            append(", filter=").
            append(Arrays.toString(filter)).
            append('}').
            toString();
    }
}

/*
 * Receives test events, counts every one and keeps HistoryEvents with ids 5, 52 and 53. Id 5 is
 * stored as the test-ended event, id 52 as the latest node history event, and id 53 events are
 * appended to a list capped at 2048. The test-ended field is guarded by this object's monitor; its
 * setter calls notifyAll so that waitForTestEndedEvent can return before its timeout. The cycle
 * history list is guarded by a read-write lock, and readers receive a copy of it.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.util.WaitCondition;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestResultsEventListener implements TestEventListener {
    private HistoryEvent testEndedEvent;
    private HistoryEvent nodeHistoryEvent;
    private List<HistoryEvent> cycleHistoryEvents = new ArrayList<>();
    private final AtomicInteger eventCount = new AtomicInteger();
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

    private static Logger logger = LoggerFactory.getLogger(TestResultsEventListener.class.getName());

    //Upper bound on the number of cycle history events kept; later ones are dropped
    private static final int MAX_HISTORY_EVENTS = 2048;

    //Event ids: 5 = test ended, 52 = node history, 53 = cycle history
    private static final int[] EVENTS_WE_CARE_ABOUT = new int[]{5, 52, 53};

    /**
     * Builds the listener's event filter by passing the three ids above to
     * TestEvent.makeFilterGetOnly.
     */
    public int[] getEvents() {
        return TestEvent.makeFilterGetOnly(EVENTS_WE_CARE_ABOUT);
    }

    @Override
    public void testEvent(TestEvent testEvent) throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("(testEvent) Got event: '{}' for test '{}'", testEvent.getEvent(), testEvent.getTestName());
        }
        // Counted before any filtering, so the total logged by waitForTestEndedEvent includes
        // non-history events and events with ignored ids.
        eventCount.incrementAndGet();

        if (testEvent instanceof HistoryEvent) {
            int eventId = testEvent.getEventId();
            // Id 5 goes through the synchronized setter so that waiting threads are woken; id 52
            // simply overwrites the field, so only the most recent node history event is kept.
            if (eventId == 5) {
                setTestEndedEvent((HistoryEvent) testEvent);
            } else if (eventId == 52) {
                nodeHistoryEvent = (HistoryEvent) testEvent;
            } else if (eventId == 53) {

                logger.trace("(testEvent) adding CycleHistory event for {}", testEvent.getTestName());

                //The cycleHistoryEvents is not thread-safe (ArrayList).  So the
                //reads and writes to the list need to be synchronized
                rwLock.writeLock().lock();
                try {
                    // The 2048th event is still added, while the 2049th and every later one is
                    // only logged and dropped.
                    if (cycleHistoryEvents.size() < MAX_HISTORY_EVENTS) {
                        cycleHistoryEvents.add((HistoryEvent) testEvent);
                    } else {
                        logger.info("(testEvent) Exceeded maximum cycle history events: {}", testEvent.getTestName());
                    }
                } finally {
                    rwLock.writeLock().unlock();
                }

            } else {
                logger.trace("(testEvent) Doing nothing with this event: {}", testEvent.getEvent());
            }
        } else {
            logger.trace("(testEvent) We aren't interested in things that aren't HistoryEvents");
        }
    }


    /**
     * notifyAll is called while holding the monitor, which lets any thread waiting on this object
     * recheck the field.
     */
    private synchronized void setTestEndedEvent(HistoryEvent testEvent) {
        testEndedEvent = testEvent;
        this.notifyAll();
    }

    public synchronized HistoryEvent getTestEndedEvent() {
        return testEndedEvent;
    }

    /**
     * The synchronized block re-enters the monitor that the method already holds. If the wait
     * times out, the returned value is whatever the field holds at that moment, which may be null.
     */
    public synchronized HistoryEvent waitForTestEndedEvent(final int timeoutInMillis) throws InterruptedException {

        boolean success;
        HistoryEvent testEndedEventCopy;

        synchronized (this) {
            // If the event has already arrived, the method returns at once without waiting.
            if (null != this.testEndedEvent) {
                success = true;
            } else {
                success = new WaitCondition<TestResultsEventListener>(this) {
                    protected boolean checkCondition(TestResultsEventListener monitor) {
                        return (null != TestResultsEventListener.this.testEndedEvent);
                    }
                }.waitFor(timeoutInMillis);
            }
            testEndedEventCopy = testEndedEvent;
        }
        if (!success) {
            logger.error("Test result listener failed to recieve test ended event, total events: " + eventCount.get());
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Test result listener successfully received test ended event, total events: " + eventCount.get());
            }
        }

        return testEndedEventCopy;
    }

    /**
     * Returns the most recent id-52 event, or null if none has arrived; this read takes no lock.
     */
    public HistoryEvent getNodeHistoryEvent() {
        return nodeHistoryEvent;
    }

    public List<HistoryEvent> getCycleHistoryEvents() {
        rwLock.readLock().lock();
        try {

            //see comment in testEvent(TestEvent)
            logger.debug("(getCycleHistoryEvents) there are {} events in the list", cycleHistoryEvents.size());
            // The copy is made under the read lock, so callers can iterate it without the lock,
            // and later additions do not change the returned list.
            List<HistoryEvent> copy = new LinkedList<>();
            copy.addAll(cycleHistoryEvents);
            return copy;
        } finally {
            rwLock.readLock().unlock();
        }
    }
}

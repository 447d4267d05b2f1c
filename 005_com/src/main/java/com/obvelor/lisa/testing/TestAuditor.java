package com.obvelor.lisa.testing;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.CoordinatorImpl;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestEventMgr;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.QueueUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.WaitCondition;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Listens to the events of a {@link com.obvelor.lisa.coordinator.Coordinator Coordinator} and audits them against
 * the must-see and must-not-see terms of an {@link AuditInfo}, marking the test failed or aborted when a term
 * demands it.</p>
 * 
 * @see Coordinator
 */
public class TestAuditor implements TestEventListener {

    private static Logger cat = LoggerFactory.getLogger(TestAuditor.class.getName());

    /** How many audit events to save around for post-mortem use in test report. */
    private final static String BUFFER_SIZE_PROP_NAME = "lisa.TestAuditor.buffer.size";
    private final static int MAX_SAVED_EVENTS = StrUtil.safeIntValue(System.getProperty(BUFFER_SIZE_PROP_NAME), 256);

    /** Coordinator which we are auditing */
    private Coordinator coordinator;

    /** Container for the auditable properties that are associated with this coordinator **/
    private AuditInfo auditInfo;

    /** Buffer of events we've seen */
    private Queue savedEvents = QueueUtils.synchronizedQueue(new CircularFifoQueue(MAX_SAVED_EVENTS));

    /** The specific term that failed the test */
    private MonitorTerm failedTerm = null;

    /** The specific term that aborted the test */
    private MonitorTerm abortedTerm = null;

    /** Flag indicating that we have seen a test ended event */
    private boolean receivedTestEndedEvent;
    /** Flag indicating that we have seen a test started event */
    private boolean receivedTestStartedEvent;

    /** Number of events received by our listener */
    private final AtomicInteger eventCount = new AtomicInteger();

    /**
     * Loads the audit definition from the XML document at the given location and registers
     * this auditor as an event listener on the coordinator.
     */
    public TestAuditor(Coordinator coordinator, String xmlDocLocation) throws TestDefException, RemoteException {
        try {
            this.coordinator = coordinator;
            auditInfo = new AuditInfo(XMLUtils.openXMLDoc(TestExec.lookupLisaPropsValue(xmlDocLocation)));
            associateWithCoordinator();

            // event ids the audit terms are interested in
            int[] filter = auditInfo.getEventIdFilter();

            // test started/ended events must always get through, so take them out of the filter
            filter = unFilterStartAndEndEvents(filter);
            // The filter lists only the ids the terms care about, so without the unfiltering above
            // a definition that never mentions 5 or 11 would leave waitForEvents() waiting until
            // its timeout.
            coordinator.addTestEventListener(this, filter);
            if (cat.isTraceEnabled()) {
                cat.trace("TestAuditor we will get these events:" + TestEventMgr.filterToStringList(TestEvent.makeFilterGetOnly(filter)));
            }
        } catch (Exception e) {
            throw new TestDefException(ModuleLegacy.resources.get("testing.ta.badload", new String[0]), e);
        }
    }

    /**
     * Remove test ended (5) and test started (11) event id's from the filter id array. <p>
     * 
     * @param filter int[] array
     * @return the int[] passed in with the test ended and test started event id's removed
     */
    private static int[] unFilterStartAndEndEvents(int[] filter) {
        // Drops every copy of 5 and 11, not just the first: each match shrinks the array by one
        // and steps i back so the element shifted into slot i is checked too. For example, {3, 5,
        // 11, 7} becomes {3, 7}. If neither id is present, the same array instance is returned.
        for (int i = 0; i < filter.length; i++) {
            if (filter[i] == 5 || filter[i] == 11) {
                int[] filter2 = new int[filter.length - 1];
                System.arraycopy(filter, 0, filter2, 0, i);
                System.arraycopy(filter, i + 1, filter2, i, filter.length - i - 1);
                filter = filter2;
                i--;
            }
        }
        return filter;
    }

    /**
     * Check if the audit has seen all required events.
     * 
     * @return True if all terms have been hit, false otherwise
     */
    private synchronized boolean haveSeenAllMustSeeEvents() {
        // Must-see terms are removed as they are hit, so an empty list means all of them have been
        // seen. Both flags are also required, so an audit with no must-see terms still waits for
        // the test started and test ended events.
        return receivedTestEndedEvent && receivedTestStartedEvent && auditInfo.getMustSeeEventTerms().isEmpty();
    }

    /**
     * <p>Blocks until the auditor has seen the test started and ended events and all must-see terms,
     * or until the timeout is reached.</p>
     * @param timeoutInMillis - Max amount of milliseconds to wait until it can be determined that the engine client did not receive all
     * events, which is almost certainly an error
     */
    public synchronized void waitForEvents(final int timeoutInMillis) {
        synchronized (this) {
            // If we have not received all required events, wait until timeout is reached
            if (!haveSeenAllMustSeeEvents()) {
                try {
                    // The condition is checked while holding this monitor, and testEvent() calls
                    // notifyAll() on the same object after setting a flag or removing a term,
                    // which wakes the wait so it can re-check.
                    new WaitCondition<TestAuditor>(this) {
                        @Override
                        protected boolean checkCondition(TestAuditor monitor) {
                            return haveSeenAllMustSeeEvents();
                        }
                    }.waitFor(timeoutInMillis);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers still see it; the method then falls
                    // through to the logging below instead of throwing.
                    Thread.currentThread().interrupt();
                }
            }
            // Log error if we never got the test ended event
            if (!receivedTestEndedEvent) {
                cat.error("Test Auditor timed out waiting for test ended event, total events: " + eventCount.get() + ", Staging ID: "
                        + CoordinatorImpl.getStagingUniqueId(coordinator));
            } else {
                if (cat.isDebugEnabled()) {
                    cat.debug("Test Auditor successfully received test ended event, total events: " + eventCount.get());
                }
            }
        }
    }

    /**
     * If the AuditInfo wants to set a coordinator for any/all eventTerms then we
     *  will set the coordinator here.
     **/
    private void associateWithCoordinator() {
        if (auditInfo.getRunForTerm() != null) {
            auditInfo.getRunForTerm().setCoordinator(coordinator);
        }

        Iterator<EventTerm> iter = auditInfo.getMustSeeEventTerms().iterator();
        while (iter.hasNext()) {
            (iter.next()).setCoordinator(coordinator);
        }

        iter = auditInfo.getMustNotSeeEventTerms().iterator();
        while (iter.hasNext()) {
            (iter.next()).setCoordinator(coordinator);
        }

        // Reset under the same lock the event thread uses to set the flags, so a reused auditor
        // starts from a state where neither event has been seen.
        synchronized (this) {
            receivedTestEndedEvent = false;
            receivedTestStartedEvent = false;
        }
    }

    /**
     * <p>Event consumer for this listener. Records the event and checks it against the
     * must-not-see and must-see terms, waking up any thread in waitForEvents().</p>
     **/
    @Override
    public void testEvent(TestEvent event) throws RemoteException {
        if (cat.isTraceEnabled()) {
            cat.trace("(testEvent) received audit event {} for {} ({})",
                    new Object[] { event.toString(), coordinator.getName(), coordinator.getUniqueId() });
        }

        // Counted before any filtering or early return, so the total reported by waitForEvents()
        // includes events that are neither saved nor matched.
        eventCount.incrementAndGet();

        // Signal the waiting thread that we have received a test ended (5) or test started (11) event
        if (event.getEventId() == TestEvent.EVENT_TESTENDED) {
            synchronized (this) {
                receivedTestEndedEvent = true;
                if (!receivedTestStartedEvent)
                    cat.warn("Received test ended event before test started event");
                notifyAll();
            }
        } else if (event.getEventId() == TestEvent.EVENT_START) {
            synchronized (this) {
                receivedTestStartedEvent = true;
                notifyAll();
            }
        }

        // Save this event, so we can see what we have from around this
        // time when we need to summarize what happened in the event of failure
        if (!TestEventMgr.isEventFiltered(event, TestEvent.terseFilter)) {
            // The buffer is a circular FIFO, so once it is full each add evicts the oldest event
            // rather than failing. The warning and histogram are logged on every add made while
            // the buffer stays full.
            if (savedEvents.size() == MAX_SAVED_EVENTS) {
                warnBufferSizeLimitHit();
            }
            savedEvents.add(event);
        }

        // No more checking is necessary if test has already been marked failed.
        if (failed()) {
            return;
        }

        // Check for an "abort" event
        EventTerm et;
        // An abort-type event that matches a must-not-see term sets the aborted term and returns,
        // so the same event is not also counted as a failure by the check below.
        if (TestEvent.isAbortErrorEventID(event.getEventId())) {
            if ((et = findHit(auditInfo.getMustNotSeeEventTerms(), event)) != null) {
                abortTest(et);
                return;
            }
        }

        // Check for any "fail" events
        if ((et = findHit(auditInfo.getMustNotSeeEventTerms(), event)) != null) {
            failTest(et); // Some condition we must not see happened, fail the test.
            return;
        }

        // Check if snagged on events we must see and if found then remove it from the list.
        et = findHit(auditInfo.getMustSeeEventTerms(), event);
        if (et != null) {
            synchronized (this) {
                // Removal happens under the lock because haveSeenAllMustSeeEvents() reads this
                // list while holding the same monitor.
                auditInfo.getMustSeeEventTerms().remove(et);
                notifyAll();
            }
            // Read after the removal, so the filter that is logged reflects the must-see terms
            // that are still outstanding.
            int[] filter = auditInfo.getEventIdFilter();
            cat.info("(testEvent) Saw the required event '{}' for test {}, so we can stop listening for those", event.getEvent(),
                    event.getTestName());
            cat.info("(testEvent) We now only need to listen for {}", TestEventMgr.filterToStringList(TestEvent.makeFilterGetOnly(filter)));
        }
    }

    private void warnBufferSizeLimitHit() {
        cat.info("Audit event buffer is at capacity (" + MAX_SAVED_EVENTS + "). Consider upping " + BUFFER_SIZE_PROP_NAME
                + " or figuring out why you are getting so many audit events");
        Map<String, Integer> eventsHistogram = new TreeMap<String, Integer>();
        // Counts the saved events by their event name. The TreeMap keeps the logged histogram
        // sorted by name.
        for (Iterator<TestEvent> i = savedEvents.iterator(); i.hasNext();) {
            TestEvent te = i.next();
            String eventString = te.getEvent();
            Integer count = eventsHistogram.get(eventString);
            if (count == null)
                eventsHistogram.put(eventString, 1);
            else
                eventsHistogram.put(eventString, count.intValue() + 1);
        }
        cat.info("Audit buffer contains these events/counts: " + eventsHistogram);
    }

    /**
     * Test if the cycle has been marked failed.
     */
    public boolean failed() {
        return failedTerm != null;
    }

    /**
     * Test if the cycle has been marked aborted.
     */
    public boolean aborted() {
        return abortedTerm != null;
    }

    /**
     * Marks this cycle as failed by the given term.
     */
    private void failTest(MonitorTerm term) {
        cat.warn(String.format("Failing a test on condition: %s - %s%n", term.getFailMessage(), term.toString()));
        failedTerm = term;
    }

    /**
     * Same as fail test, but marks the cycle as aborted.
     */
    private void abortTest(MonitorTerm term) {
        cat.warn(String.format("Aborting a test on condition: %s - %s%n", term.getFailMessage(), term.toString()));
        abortedTerm = term;
    }

    /**<p>Look through a list of EventTerms and return the first one whose hit() is true
     * for the given event.</p>
     * @return The term we found that was a hit, otherwise null if none is found.
     **/
    private EventTerm findHit(List<EventTerm> list, TestEvent event) {
        EventTerm et;
        Iterator<EventTerm> i = list.iterator();
        while (i.hasNext()) {
            et = i.next();
            if (et.hit(event)) {
                if (cat.isTraceEnabled()) {
                    cat.trace("Hit on " + et.toString());
                }
                return et;
            }
        }
        return null;
    }

    /**
     * Runs after the events have been collected. Must-see terms for event 50 become aborts, load
     * tests drop terms they can never satisfy, and any must-see term still left fails the test.
     */
    public void performPostAudit() {
        // must-see terms for event 50 abort the test and are dropped from the list
        List<EventTerm> la = auditInfo.getMustSeeEventTerms();
        Iterator<EventTerm> ia = la.iterator();
        while (ia.hasNext()) {
            EventTerm et = ia.next();
            // Each must-see term for event 50 calls abortTest(), so when several are left, the
            // last one becomes the aborted term.
            if (et.getEventId() == 50) {
                abortTest(et);
                ia.remove();
            }
        }

        // in a load test, drop must-see terms for events a load test never emits
        try {
            if (coordinator.isLoadTesting()) {
                List<EventTerm> l = auditInfo.getMustSeeEventTerms();
                for (Iterator<EventTerm> i = l.iterator(); i.hasNext();) {
                    EventTerm et = i.next();
                    // If the coordinator cannot be reached, this pruning is skipped, and terms a
                    // load test could never see can then fail the test below.
                    if (TestEventMgr.isEventFiltered(et.getEventId(), TestEvent.loadTestFilter)) {
                        cat.debug("Removing " + et + " from the audit 'must see' list because it will never be seen in a load test");
                        i.remove();
                    }
                }
            }
        } catch (RemoteException e) {
            cat.error("Coordinator communication failure!", e);
        }

        // -----------------------------------
        // Fail if we didn't see all MustSee's
        // -----------------------------------
        if (auditInfo.getMustSeeEventTerms().size() > 0) {
            // Only the first outstanding must-see term is recorded as the failure, even when
            // several are missing.
            failTest((MonitorTerm) auditInfo.getMustSeeEventTerms().get(0));
        }
    }

    // remove the listener from the coordinator
    void detach() {
        try {
            coordinator.removeTestEventListener(this);
            if (cat.isTraceEnabled()) {
                cat.trace("Detached auditor " + this);
            }
        } catch (RemoteException e) {
            cat.warn("Could not detach auditor remote event listener!", e);
        }
    }

    public List getSavedEvents() {
        // Returns a snapshot copy, so callers can reorder it, as getFailedEventOutput() does,
        // without touching the live buffer.
        return new ArrayList(savedEvents);
    }

    public static void getFailedEventOutput(PrintWriter pw, List failedEvents) {

        // A null or empty list writes nothing and does not flush the writer.
        if (failedEvents == null || failedEvents.size() == 0)
            return;

        // Special case: flag for printing full description
        final boolean FULL_DESCRIPTION = false;

        // Put the events into the correct order
        Collections.reverse(failedEvents);

        // Print out the buffered events to show what led up to the failure.
        for (Iterator i = failedEvents.iterator(); i.hasNext();) {
            TestEvent te = (TestEvent) i.next();
            if (cat.isTraceEnabled()) {
                cat.trace(te.toString(FULL_DESCRIPTION));
            }
            pw.println("" + te.toString(FULL_DESCRIPTION) + "\n");
            String xml = te.getLongDesc();

            // Make a link to this cycle in the portal if applicable
            String portalMonitorUR = generatePortalMonitorURL(xml);
            // generatePortalMonitorURL() returns null for descriptions that are not XML, so in
            // that case no link section is printed.
            if (!StrUtil.isEmpty(portalMonitorUR)) {
                pw.println(ModuleCore.resources.get("autogen.coordinator.BaseCoordinator.str.4", new String[0]));
                pw.println(portalMonitorUR);
                pw.println("\n");
            }

            String pretty = XMLUtils.formatAsXMLIfItLooksLikeXML(xml);
            pw.println(pretty);
        }
        pw.flush();
    }

    public static String makeFailedTermMsg(String testCase, MonitorTerm failedTerm, List failedEvents) {
        if (cat.isTraceEnabled()) {
            cat.trace("(makeFailedTermMsg) " + testCase + " failedTerm: " + failedTerm + " failed events:" + failedEvents);
        }

        StringWriter sw = new StringWriter(1024);
        PrintWriter pw = new PrintWriter(sw);
        pw.print(testCase);
        pw.print(ModuleCore.resources.get("autogen.testing.TestAuditor.str.0", new String[0]));
        // A null term prints the text "null" instead of throwing.
        pw.println(failedTerm == null ? "null" : failedTerm.toString());
        getFailedEventOutput(pw, failedEvents);
        pw.flush();
        String msg = sw.toString();
        return msg;
    }

    public MonitorTerm getFailedTerm() {
        return failedTerm;
    }

    public void setFailedTerm(MonitorTerm failedTerm) {
        this.failedTerm = failedTerm;
    }

    public MonitorTerm getAbortedTerm() {
        return abortedTerm;
    }

    public void setAbortedTerm(MonitorTerm abortedTerm) {
        this.abortedTerm = abortedTerm;
    }

    /**
     * If this looks like a suite history report,
     * then we can generate a link to it in the portal.
     * */
    public static String generatePortalMonitorURL(String cycleHostoryXml) {
        // Is this a suite history XML file?
        boolean xml = cycleHostoryXml.startsWith("<?xml ");
        if (!xml)
            return null;

        String suiteId = XMLUtils.getSimpleElementText(cycleHostoryXml, "SuiteUniqueId");
        String testRunId = XMLUtils.getSimpleElementText(cycleHostoryXml, "StagingId");

        // Return the link in the portal.
        return Environment.getPortalMonitorTestURL(suiteId != null ? suiteId : "", testRunId);
    }

}

/*
 * Keeps a list of test event listeners, each paired with an int array of the event ids it blocks,
 * and delivers each pushed event to the listeners whose filter does not block it. Adding, removing
 * or refiltering a listener happens while holding the listener Vector's lock. Each of these then
 * rebuilds a boolean table of the ids that any listener wants, so pushEvent can drop unwanted
 * events without checking each filter. pushEvent copies the list under the lock and calls the
 * listeners outside it, so a listener removed during delivery does not disturb the loop. Static
 * helpers test, intersect, extend and name filter arrays.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.StrUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestEventMgr {
    /**
     * Pairs a listener with its filter, which lists the ids it does not want, and with whether
     * quiet pushes reach it.
     */
    public static class TestListener {
        public TestEventListener tel;
        public int[] filter;
        public boolean quietToo; // listen for quiet events too

        @Override
        public String toString() {
            return tel.toString();
        }
    }

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.TestEventMgr"); //$NON-NLS-1$

    /**
     * Guarded by synchronizing on the Vector itself for every read-then-act step; the quick-filter
     * fields are rebuilt only while that lock is held.
     */
    protected final Vector<TestListener> listeners = new Vector<TestListener>();
    /**
     * Set by buildQuickFilter when some listener's wanted list holds -1; it is checked before the
     * lookup table, which is then left as it was.
     */
    private boolean someoneWantsNoFilter;
    /**
     * Indexed by event id and true where at least one listener wants that id. It is null until the
     * first listener is added, which never matters because pushEvent returns before checking when
     * there are no listeners.
     */
    private boolean[] quickLookupEventWanted;
    /**
     * Prefix for log lines; for example, owner "runner" becomes "(runner) ".
     */
    private String owner;

    @NonNls
    private static final String DEFAULT_OWNER = "NA"; //$NON-NLS-1$

    public TestEventMgr() {
        this(DEFAULT_OWNER);
    }

    @NonNls
    public TestEventMgr(String owner) {
        // A null or empty owner falls back to "NA", giving "(NA) ".
        if (StrUtil.isEmpty(owner)) {
            owner = DEFAULT_OWNER;
        }
        this.owner = '(' + owner + ')' + ' ';
    }

    public String getOwner() {
        return owner;
    }

    public void addListener(TestEventListener cl, int[] filter) {
        addListener(cl, filter, false);
    }

    /**
     * A null filter becomes TestEvent.defaultFilter, so stored filters are never null, which
     * isInArray needs. The same listener may be added twice, and each entry is then checked on its
     * own when an event is pushed.
     */
    public void addListener(TestEventListener cl, int[] filter, boolean quietToo) {

        TestListener tl = new TestListener();
        tl.tel = cl;
        tl.quietToo = quietToo;
        if (filter == null) {
            filter = TestEvent.defaultFilter;
        }
        tl.filter = filter;
        if (cat.isTraceEnabled()) {
            cat.trace(getOwner() + "(addListener) adding Listener " + cl.toString() + " with filter " + Arrays.toString(filter)); //$NON-NLS-1$
            // The new Exception is logged only to record the caller's stack trace.
            cat.trace(getOwner() + "(addListener) Not an exception, this is to show who called addListener", new Exception()); //$NON-NLS-1$
        }
        synchronized (listeners) {
            listeners.add(tl);
            // The table is rebuilt while the lock is still held, so a concurrent push never sees
            // the new listener with the old lookup table.
            buildQuickFilter();
        }
        if (cat.isDebugEnabled()) {
            cat.debug(getOwner() + "(addListener) done. numListeners=" + listeners.size()); //$NON-NLS-1$
        }
    }

    public int getListenersCount() {
        return listeners.size();
    }

    /**
     * Removes only the first entry whose listener equals cl, and the finally block rebuilds the
     * quick filter whether or not a match was found. The closing debug line runs only when nothing
     * matched, because a match returns inside the try.
     */
    public void removeListener(TestEventListener cl) {
        synchronized (listeners) {
            try {
                for (int i = 0; i < listeners.size(); i++) {
                    TestListener tl = listeners.elementAt(i);
                    if (tl.tel.equals(cl)) {
                        listeners.removeElementAt(i);
                        if (cat.isDebugEnabled()) {
                            cat.debug(getOwner() + "(removeListener) Removing listener " + cl.toString()); //$NON-NLS-1$
                        }
                        return;
                    }
                }
            } finally {
                buildQuickFilter();
            }
        }
        if (cat.isDebugEnabled()) {
            cat.debug(getOwner() + "(removeListener) done. Number of listeners left: " + listeners.size()); //$NON-NLS-1$
        }
    }

    /**
     * A null or empty nfilter means the default filter. Only the first matching entry changes; if
     * none matches, a warning is logged, and the lookup table is rebuilt either way.
     */
    public void updateListenerFilter(TestEventListener cl, int[] nfilter) {
        synchronized (listeners) {
            try {
                if (cat.isDebugEnabled()) {
                    cat.debug(getOwner() + "(updateListenerFilter) Update filter for " + cl + " to " + Arrays.toString(nfilter)); //$NON-NLS-1$ //$NON-NLS-2$
                }
                if (nfilter == null || nfilter.length == 0) {
                    nfilter = TestEvent.defaultFilter;
                    if (cat.isDebugEnabled()) {
                        cat.debug(getOwner() + "(updateListenerFilter) Actually using " + Arrays.toString(nfilter)); //$NON-NLS-1$
                    }
                }
                for (int i = 0; i < listeners.size(); i++) {
                    TestListener tl = listeners.elementAt(i);
                    if (tl.tel.equals(cl)) {
                        tl.filter = nfilter;
                        if (cat.isTraceEnabled()) {
                            cat.trace("(updateListenerFilter) Found listener and updated filter"); //$NON-NLS-1$
                            cat.trace("updateListenerFilter we will get these events:" + filterToStringList(TestEvent.makeFilterGetOnly(nfilter))); //$NON-NLS-1$
                            cat.trace("updateListenerFilter and NOT these events:" + filterToStringList(nfilter)); //$NON-NLS-1$
                        }
                        return;
                    }
                }
                cat.warn("(updateListenerFilter) Could not find listener for filter update"); //$NON-NLS-1$
            } finally {
                buildQuickFilter();
            }

        }
    }

    // build the quick filter. We do this so that when pushing events we don't have to examine
    // arrays of filter data every time
    // in fact we won't examine the listener information at all if we don't have to
    private void buildQuickFilter() {
        // The TreeSet keeps the ids sorted, so last() gives the largest one for sizing the table.
        TreeSet<Integer> wanted = new TreeSet<Integer>();
        someoneWantsNoFilter = false;

        // For example, listeners wanting {3,7} and {5} give a table of length 8 in which indexes
        // 3, 5 and 7 are true.
        for (TestListener tl : listeners) {
            int[] wantsTheseEvents = TestEvent.makeFilterGetOnly(tl.filter);
            for (int filteredEventId : wantsTheseEvents) {
                if (-1 == filteredEventId) {
                    // if one person wants everything, then nobody wants nothing
                    someoneWantsNoFilter = true;
                    return;
                }
                if (filteredEventId >= 0) {
                    // negative ids are ignored
                    wanted.add(new Integer(filteredEventId));
                }
            }
            if (cat.isDebugEnabled()) {
                cat.debug(getOwner() + "(buildQuickFilter) number of events wanted: " //$NON-NLS-1$
                + wanted.size());
            }
        }

        if (wanted.size() > 0) {
            quickLookupEventWanted = new boolean[wanted.last().intValue() + 1];
            for (Integer i : wanted) {
                quickLookupEventWanted[i.intValue()] = true;
            }

        } else {
            quickLookupEventWanted = new boolean[0];
        }
    }

    /**
     * Ids that are negative or past the end of the table are delivered rather than dropped,
     * because the table says nothing about them.
     */
    private boolean checkQuickFilterEventWanted(int eventId) {
        if (someoneWantsNoFilter) {
            return true;
        }
        if (eventId >= 0 && eventId < quickLookupEventWanted.length) {
            return quickLookupEventWanted[eventId];
        }
        // it is unlikely that we'd get here,
        // but if it is we'll deliver the event.
        return true;
    }

    public void pushEvent(TestEvent ev) {
        pushEvent(ev, false);
    }

    public void pushEvent(TestEvent ev, boolean quiet) {
        List<TestListener> copyOfListeners = new ArrayList<TestListener>();
        if (cat.isTraceEnabled()) {
            cat.trace(getOwner() + "(pushEvent) eventId=" + ev.getEventId() + " event=" + ev); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The lock is held only for the checks and the copy. Callbacks run outside it, so a
        // listener may call addListener or removeListener, as the RemoteException handler below
        // does, without touching the list being iterated.
        synchronized (listeners) {
            if (listeners.size() == 0) {
                if (cat.isDebugEnabled()) {
                    cat.debug(getOwner() + "(pushEvent) Got event " + ev.getEvent() + " but there are no listeners!"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return;
            }
            if (!checkQuickFilterEventWanted(ev.getEventId())) {
                if (cat.isTraceEnabled()) {
                    cat.trace(getOwner()
                            + "(pushEvent) Got event " + ev.getEvent() + " but quickly decided that nobody wanted it."); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return;
            }
            for (TestListener tl : listeners) {
                copyOfListeners.add(tl);
            }
        }
        boolean didDeliver = false;

        for (TestListener tl : copyOfListeners) {
            if (cat.isTraceEnabled()) {
                cat.trace(getOwner() + "(pushEvent) " + ev.getEvent() + " considering listener " + tl); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // An event reaches a listener when its filter does not block the id; quiet pushes go
            // only to listeners registered with quietToo.
            if (!isEventFiltered(ev, tl.filter) && (!quiet || tl.quietToo)) {
                if (cat.isTraceEnabled()) {
                    cat.trace(getOwner() + "(pushEvent) " + ev.getEvent() + " will be delivered to " + tl); //$NON-NLS-1$ //$NON-NLS-2$
                }
                try {
                    tl.tel.testEvent(ev);
                    didDeliver = true;
                } catch (RemoteException re) {
                    cat.error("Error delivering event to remote listener, removing from listeners", re); //$NON-NLS-1$
                    removeListener(tl.tel);
                } catch (EventDeliveryException ex) {
                    cat.error("EventDeliveryException, probably overload", ex); //$NON-NLS-1$
                    // Rethrowing ends the loop, so later listeners in the copy miss this event.
                    // Any other Throwable is logged and delivery continues.
                    throw ex;
                } catch (Throwable ex) {
                    cat.error("Error delivering event", ex); //$NON-NLS-1$
                }
            }
            if (!didDeliver && cat.isTraceEnabled()) {
                cat.trace(getOwner() + "(pushEvent) Got an event (" + ev.getEvent() + ") but nobody wanted it.  Is quiet? " + quiet); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            if (cat.isDebugEnabled() && (copyOfListeners.size() == 0 || ev.getEventId() == 21)) {
                cat.debug(ev.toString());
            }
        }
    }

    /**
     * Returns true when the id is blocked. A null filter means defaultFilter, and both exactly
     * {-1} and an empty array block nothing. For example, with filter {4,9}, id 9 gives true and
     * id 5 gives false.
     */
    public static boolean isEventFiltered(int eventId, int[] filter) {
        if (filter == null) {
            filter = TestEvent.defaultFilter;
        } else if (filter.length == 1 && filter[0] == -1) {
            return false;
        }
        for (int aFilter : filter) {
            if (eventId == aFilter) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEventFiltered(TestEvent ev, int[] filter) {
        return isEventFiltered(ev.getEventId(), filter);
    }

    /**
     * True only if every listener's filter lists evId, so an event that some listener accepts
     * gives false; with no listeners it gives true. It uses plain membership, so a {-1} filter
     * simply does not contain evId.
     */
    public boolean isEventFiltered(int evId) {
        synchronized (listeners) {
            for (TestListener tl : listeners) {
                if (!isInArray(evId, tl.filter)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns the entries of efilter that nfilter also holds, in efilter's order, with duplicates
     * kept; a null or empty nfilter means defaultFilter. Because filters list blocked ids, an id
     * stays blocked only if both filters block it. For example, {1,2,3} with {2,3,5} gives {2,3}.
     */
    public static int[] mergeFilterInfoExisting(int[] efilter, int[] nfilter) {
        if (cat.isTraceEnabled()) {
            cat.trace("(mergeFilterInfoExisting) existing filter :" + filterToStringList(efilter)); //$NON-NLS-1$
            cat.trace("(mergeFilterInfoExisting) appending filter:" + filterToStringList(nfilter)); //$NON-NLS-1$
        }
        if (nfilter == null || nfilter.length == 0) {
            nfilter = TestEvent.defaultFilter;
        }
        // Scratch array: at most efilter.length slots get filled, and the result is trimmed to
        // allOfThem.
        int[] nTestFilter = new int[Math.max(efilter.length, nfilter.length)];
        int allOfThem = 0;
        // keep only the entries of efilter that also appear in nfilter
        for (int i = 0; i < efilter.length; i++) {
            if (isInArray(efilter[i], nfilter)) {
                nTestFilter[allOfThem++] = efilter[i];
            }
        }
        efilter = new int[allOfThem];
        System.arraycopy(nTestFilter, 0, efilter, 0, allOfThem);

        if (cat.isTraceEnabled()) {
            cat.trace("(mergeFilterInfoExisting) now listening for these events:" + filterToStringList(TestEvent.makeFilterGetOnly(efilter))); //$NON-NLS-1$
            cat.trace("(mergeFilterInfoExisting and NOT these events:" + filterToStringList(efilter)); //$NON-NLS-1$
            cat.trace("(mergeFilterInfoExisting) Not an exception, this method was called by", new Exception()); //$NON-NLS-1$
        }

        return efilter;
    }

    /**
     * Names are sorted alphabetically, not by id.
     */
    public static List<String> filterToStringList(int[] events) {
        List<String> list = new ArrayList<String>();
        for (int e : events) {
            list.add(TestEvent.getNameFromID(e));
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Builds the union through a TreeSet, so the result is in ascending order with duplicates
     * dropped: {5,2,5} plus 3 gives {2,3,5}.
     */
    public static int[] addFilter(int[] efilter, int eventId) {
        Set<Integer> filterWeWant = new TreeSet<Integer>();
        for (int f : efilter) {
            filterWeWant.add(f);
        }
        filterWeWant.add(eventId);
        int[] filter = new int[filterWeWant.size()];
        Iterator<Integer> it = filterWeWant.iterator();
        int i = 0;
        while (it.hasNext()) {
            filter[i++] = it.next().intValue();
        }
        return filter;
    }

    /**
     * Linear scan that stops at the first match; ar must not be null.
     */
    protected static boolean isInArray(int id, int[] ar) {
        for (int i = 0; i < ar.length; i++) {
            if (id == ar[i]) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Keeps a list of event listeners, each paired with a filter of event ids it does not want, and
 * delivers pushed events to them. Adding, removing or updating a listener rebuilds a shared
 * quick-lookup table under a lock. pushEvent consults that table first, so events no listener
 * wants are dropped before the list is walked. The static helpers test, intersect, extend and name
 * filters. For isEventFiltered, a filter holding only -1 excludes nothing.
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
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The class that dispatches events to listeners.
 *
 */
public class TestEventMgr {

    /**
     * Pairs a listener with its exclusion filter and with whether it still receives events pushed
     * as quiet.
     */
    public static class TestListener {
        public TestEventListener tel;
        public int[] filter;
        public boolean quietToo;

        // we don't want the default id to be used.
        @Override
        public String toString() { return tel.toString(); }
    }

    private static Logger cat = LoggerFactory.getLogger(TestEventMgr.class.getName());
    /**
     * Copy-on-write list, so the loops here iterate a snapshot and are not disturbed by listeners
     * added or removed meanwhile.
     */
    protected final CopyOnWriteArrayList<TestListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set by buildQuickFilter when some listener's wanted ids include -1; while it is true,
     * checkQuickFilterEventWanted passes every event.
     */
    private volatile boolean someoneWantsNoFilter;
    /**
     * Indexed by event id, true where at least one listener wants that id. buildQuickFilter
     * replaces it as a whole rather than changing it in place, so readers see either the old table
     * or the new one.
     */
    private volatile boolean[] quickLookupEventWanted = new boolean[0];
    private String owner;

    @NonNls
    private static final String DEFAULT_OWNER = "NA";

    public TestEventMgr() { this(DEFAULT_OWNER); }    
    @NonNls
    public TestEventMgr(String owner) {
        // An empty owner falls back to NA, and the stored form is wrapped for use as a log prefix,
        // so owner x becomes "(x) ".
        if (StrUtil.isEmpty(owner))
            owner = DEFAULT_OWNER;
        this.owner = "(" + owner + ") ";
    }

    public String getOwner() { return owner; }
    
    public void addListener(TestEventListener cl, int[] filter) { addListener(cl, filter, false); }
    public void addListener(TestEventListener cl, int[] filter, boolean quietToo) {
        // SLF4J takes the trailing Exception as a throwable, so this debug line also records the
        // caller's stack.
        cat.debug("{} (addListener) adding Listener of type: {}",  new Object[]{getOwner(), cl.getClass().getName(), new Exception("Who called me?")});
        if (filter == null) {
            cat.debug("{} (addListener) filter is null, so the default filter will be used.", getOwner());
        } else {
            cat.debug("{} (addListener) filter excludes {} events", getOwner(), filter.length);
        }
        TestListener tl = new TestListener();
        tl.tel = cl;
        tl.quietToo = quietToo;
        // A null filter becomes TestEvent.defaultFilter; an empty array, unlike in
        // updateListenerFilter, is kept as given.
        if (filter == null) {
            filter = TestEvent.defaultFilter;
        }
        tl.filter = filter;
        if (cat.isTraceEnabled()) {
            cat.trace("{} (addListener) adding Listener {} with filter {}", new Object[]{getOwner(), cl.toString(), Arrays.toString(filter)});
            cat.trace("{} (addListener) We will get these events: {}", getOwner(), filterToStringList(TestEvent.makeFilterGetOnly(filter)));
        }

        // The table must be rebuilt after the add, or pushEvent could drop events the new listener
        // wants.
        listeners.add(tl);
        buildQuickFilter(); // update after adding
        if (cat.isDebugEnabled()) {
            cat.debug("{} (addListener) done. numListeners={}", getOwner(), listeners.size());
        }
    }

    /**
     * Gets the count of listeners in the event manager.
     * 
     */
    public int getListenersCount() {
        return listeners.size();
    }

    public void removeListener(TestEventListener cl) {
        try {
            // remove a listener
            for (TestListener tl : listeners) {
                if (tl.tel.equals(cl)) {
                    listeners.remove(tl);
                    if (cat.isDebugEnabled()) {
                        cat.debug("{} (removeListener) Removing listener {}", getOwner(), cl.toString());
                    }
                    return;
                }
            }
        } finally {
            buildQuickFilter(); // update after removing
        }
        if (cat.isDebugEnabled()) {
            cat.debug("{} (removeListener) done. Number of listeners left: {}", getOwner(), listeners.size());
        }
    }

    /**
     * Replaces the filter of the first listener equal to cl, with a null or empty nfilter meaning
     * the default filter. The finally block rebuilds the quick table in every case, including when
     * no listener matches.
     */
    public void updateListenerFilter(TestEventListener cl, int[] nfilter) {
        try {
            // update a listener filter
            if (cat.isDebugEnabled()) {
                cat.debug("{} (updateListenerFilter) Update filter for {} to {}", new Object[]{getOwner(), cl, Arrays.toString(nfilter)});
            }
            if ((nfilter == null) || (nfilter.length == 0)) {
                nfilter = TestEvent.defaultFilter;
                if (cat.isDebugEnabled()) {
                    cat.debug("{} (updateListenerFilter) Incoming filter was empty, so incomingFilter := defaultFilter", getOwner());
                }
            }

            for (TestListener tl : listeners) {
                if (tl.tel.equals(cl)) {
                    tl.filter = nfilter;
                    if (cat.isTraceEnabled()) {
                        cat.trace("{} (updateListenerFilter) We will get these events: {}", getOwner(), filterToStringList(TestEvent.makeFilterGetOnly(nfilter)));
                    }
                    return;
                }
            }

            cat.warn("(updateListenerFilter) Could not find listener for filter update");
        } finally {
            buildQuickFilter(); // update after changing the filter
        }
    }

    /**
     * Collects every id any listener wants into a sorted set and turns it into a boolean table;
     * synchronized so two rebuilds cannot interleave.
     */
    private synchronized void buildQuickFilter() {
        TreeSet<Integer> wanted = new TreeSet<>();

        for (TestListener tl : listeners) {
            int[] wantsTheseEvents = TestEvent.makeFilterGetOnly(tl.filter);
            for (int filteredEventId : wantsTheseEvents) {
                // A -1 means that listener takes all events, so no table is needed and the scan
                // stops at once.
                if (filteredEventId == -1) {
                    someoneWantsNoFilter = true;
                    return;
                } else if (filteredEventId >= 0) {
                    wanted.add(new Integer(filteredEventId));
                }
            }
            if (cat.isDebugEnabled()) {
                cat.debug("{} (buildQuickFilter) number of events wanted: {}", getOwner(), wanted.size());
            }
        } // for

        // Array is sized by the largest wanted id, so ids {3, 7} give length 8 with only
        // indexes 3 and 7 true. With no wanted ids it is empty.
        boolean[] lookup = new boolean[wanted.isEmpty() ? 0 : wanted.last() + 1];
        for (Integer i : wanted) {
            lookup[i] = true;
        }
        quickLookupEventWanted = lookup;
        someoneWantsNoFilter = false;
    }

    /**
     * Returns true unless the table says nobody wants the id. Ids below zero or past the table's
     * end also give true, which leaves the decision to the per-listener filters.
     */
    private boolean checkQuickFilterEventWanted(int eventId) {
        if (someoneWantsNoFilter) {
            return true;
        }
        boolean[] lookup = quickLookupEventWanted;
        if ((eventId >= 0) && ((eventId < lookup.length))) {
            return lookup[eventId];
        }
        // don't know
        return true;
    }

    public void pushEvent(TestEvent ev) {
    	pushEvent(ev, false);
    }
    
    /**
     * Delivers ev to each listener whose filter does not exclude its id; when quiet is true, only
     * listeners added with quietToo get it.
     */
    public void pushEvent(TestEvent ev, boolean quiet) {
        if (cat.isTraceEnabled()) {
            cat.trace("{} (pushEvent) ({}) eventId={} event={}", new Object[]{getOwner(), TestEvent.getNameFromID(ev.getEventId()), ev.getEventId(), ev});
        }
        if (listeners.size() == 0) {
            if (cat.isDebugEnabled()) {
                cat.debug("{} (pushEvent) Got event {} but there are no listeners!", getOwner(), ev.getEvent());
            }
            return;
        }

        // Cheap early exit before the listeners are copied and each filter is checked.
        if (!checkQuickFilterEventWanted(ev.getEventId())) {
            if (cat.isTraceEnabled()) {
                cat.trace("{} (pushEvent) Got event {} but quickly decided that nobody wanted it.", getOwner(), ev.getEvent());
            }
            return;
        }

        List<TestListener> copyOfListeners = new ArrayList<>(listeners.size());
        copyOfListeners.addAll(listeners);
        boolean didDeliver = false;

        for (TestListener tl : copyOfListeners) {
            if (!isEventFiltered(ev, tl.filter)) {
		if (!quiet || tl.quietToo) {
	                if (cat.isTraceEnabled()) {
	                    cat.trace("{} (pushEvent) {} will be delivered to {} class {}", new Object[]{getOwner(), ev.getEvent(), tl, tl.getClass().getName()});
	                }
	                try {
	                    tl.tel.testEvent(ev);
	                    didDeliver = true;
	                } catch (RemoteException re) {
	                    // A remote failure removes that listener, and the loop goes on over the
	                    // copy, so the removal does not disturb this pass.
	                    cat.error("Error delivering event to remote listener, removing from listeners", re);
	                    removeListener(tl.tel);
	                } catch (EventDeliveryException ex) {
	                    // EventDeliveryException is rethrown, which stops delivery to the
	                    // remaining listeners; any other Throwable is only logged.
	                    cat.error("EventDeliveryException, probably overload", ex);
	                    throw ex;
	                } catch (Throwable ex) {
	                    cat.error("Error delivering event", ex);
	                }
		}
            } // if
        } // for

        if (!didDeliver && cat.isTraceEnabled()) {
            cat.trace("{} (pushEvent) Got an event ({}) but nobody wanted it. Is quiet? {}", new Object[]{getOwner(), ev.getEvent(), quiet});
        }
        if (cat.isDebugEnabled() && ((copyOfListeners.size() == 0) || (ev.getEventId() == TestEvent.EVENT_LOGMSG))) {
            cat.debug(ev.toString());
        }
    }

    /**
     * Returns true when eventId appears in the filter, meaning the event is excluded. A null
     * filter means defaultFilter, and a filter of exactly {-1} excludes nothing. For example, id 4
     * with {2,4} gives true, and with {-1} gives false.
     */
    public static boolean isEventFiltered(int eventId, int[] filter) {
        if (filter == null) {
            filter = TestEvent.defaultFilter;
        } else if ((filter.length == 1) && (filter[0] == -1)) {
            return false;
        }

        for (int aFilter : filter) {
            if (eventId == aFilter) {
                return true;
            }
        }

        return false;
    }

    public static boolean isEventFiltered(TestEvent ev, int[] filter) { return isEventFiltered(ev.getEventId(), filter); }

    /**
     * Returns true only when every listener's filter contains evId, and with no listeners it
     * returns true. Unlike the static form, -1 gets no special meaning here.
     */
    public boolean isEventFiltered(int evId) {
        for (TestListener tl : listeners) {
            if (!isInArray(evId, tl.filter)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the ids of efilter that also occur in nfilter, in efilter's order, so an id stays
     * excluded only if both filters exclude it. For example, {1,2,3} with {2,3,4} gives {2,3}. A
     * null or empty nfilter is replaced by the default filter, and efilter must not be null.
     */
    public static int[] mergeFilterInfoExisting(final int[] efilter, final int[] nfilter) {
        int[] newFilter = efilter;
        int[] incomingFilter = nfilter;
        if ((incomingFilter == null) || (incomingFilter.length == 0)) {
            incomingFilter = TestEvent.defaultFilter; // use the default filter
        }
        if (cat.isTraceEnabled()) {
            cat.trace("(mergeFilterInfoExisting) existing filter : {}", filterToStringList(newFilter));
            cat.trace("(mergeFilterInfoExisting) appending filter: {}", filterToStringList(incomingFilter));
        }

        // The result can never be longer than efilter, so this buffer is large enough; it is
        // trimmed to the kept count afterwards.
        int[] nTestFilter = new int[Math.max(newFilter.length, incomingFilter.length)];
        int allOfThem = 0;
        for (int i = 0; i < newFilter.length; i++) {
            if (isInArray(newFilter[i], incomingFilter)) {
                nTestFilter[allOfThem++] = newFilter[i];
            }
        }

        newFilter = new int[allOfThem];
        System.arraycopy(nTestFilter, 0, newFilter, 0, allOfThem);
        if (cat.isTraceEnabled()) {
            cat.trace("(mergeFilterInfoExisting) now listening for these events:" + filterToStringList(TestEvent.makeFilterGetOnly(newFilter)));
        }

        return newFilter;
    }

    /**
     * Names are sorted alphabetically, not by event id.
     */
    public static java.util.List<String> filterToStringList(int[] events) {
        final List<String> list = new ArrayList<>();
        for (int e : events) {
            list.add(TestEvent.getNameFromID(e));
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Adds eventId through a TreeSet, so the result is sorted with duplicates dropped: {5,2,5}
     * plus 3 gives {2,3,5}.
     */
    public static int[] addFilter(int[] efilter, int eventId) {
        Set<Integer> filterWeWant = new TreeSet<>();
        for (int f : efilter) {
            filterWeWant.add(f);
        }
        filterWeWant.add(eventId);
        int[] filter = new int[filterWeWant.size()];
        int i = 0;
        for (final Iterator<Integer> it = filterWeWant.iterator(); it.hasNext(); ) {
            filter[i++] = it.next();
        } // for
        return filter;
    }

    /**
     * Linear scan; the array must not be null.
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

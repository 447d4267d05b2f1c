package com.obvelor.lisa.vse.stateful.protocol;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.recorder.TrafficMerger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

/**
 * Holds all transactions for a dynamic web application session.
 */
final class TransactionLine {
    
    /**
     * The {@link Marker Markers} on the line (or chain).
     */
    private final List<Marker> markers = Collections.synchronizedList(new LinkedList<Marker>());
    
    /**
     * The session key for the chain of {@link Marker} objects.
     */
    private final String sessionKey;
    
    /**
     * The RegEx pattern that identifies where the dynamic token is located.
     */
    private String tokenPattern = null;
    
    /**
     * Constructs a new TransactionLine using the given parameter as the session
     * key for the chain of {@link Marker} objects.
     * 
     * @param sessionKey
     *            the session key for the chain of {@link Marker} objects.
     */
    TransactionLine(String sessionKey) {
        this.sessionKey = sessionKey;
    }
    
    /**
     * Sets the RegEx pattern that identifies where in the protocol the dynamic
     * token is located.
     * 
     * @param tokenPattern
     *            the RegEx pattern that identifies where in the protocol the
     *            dynamic token is located.
     */
    void setTokenPattern(String tokenPattern) {
        this.tokenPattern = tokenPattern;
    }
    
    /**
     * Returns the RegEx pattern that identifies where in the protocol the
     * dynamic token is located.
     * 
     * @return the RegEx pattern that identifies where in the protocol the
     *            dynamic token is located.
     */
    String getTokenPattern() {
        return tokenPattern;
    }
    
    /**
     * Returns the session key.
     * 
     * @return the session key.
     */
    String getSessionKey() {
        return sessionKey;
    }
    
    /**
     * Adds the given {@link Marker} to the session line.
     * 
     * @param marker
     *            the {@link Marker} used to find the {@link Transaction} and
     *            add to the session line.
     */
    void add(Marker marker) {
        markers.add(marker);
    }
    
    /**
     * Removes the given {@link Marker} from the session line.
     * 
     * @param marker
     *            the {@link Marker} to remove from the session line.
     */
    void remove(Marker marker) {
        markers.remove(marker);
    }
    
    /**
     * Returns the size of the session line.
     * 
     * @return the size of the session line.
     */
    int size() {
        return markers.size();
    }
    
    /**
     * Removes all {@link Marker} objects from the session line.
     */
    void clear() {
        markers.clear();
    }

    /**
     * Returns a {@link List} of all {@link Marker}s for the line.
     * 
     * @return a {@link List} of all {@link Marker}s for the line.
     */
    List<Marker> getAllTransactions() {
        return Collections.unmodifiableList(markers);
    }

    /**
     * Returns a {@link TrafficMerger.TransactionIterator} for the line.
     * 
     * @return a {@link TrafficMerger.TransactionIterator} for the line.
     */
    TrafficMerger.TransactionIterator getTransactionIterator(TransportProtocol transportProtocol) {
        Collections.sort(markers);
        return new Line(transportProtocol);
    }

    /**
     * Returns the list of {@link Marker}s that are not a part of the line.
     * 
     * @param tph
     *            the {@link TransportProtocol}.
     * @return the list of {@link Marker}s that are not a part of the line.
     */
    List<Marker> removeUnrelatedTransactions(TransportProtocol tph) {
        synchronized(markers) {
            UnrelatedCollectorPredicate unrelatedCollector = new UnrelatedCollectorPredicate(tph);
            Iterators.removeIf(markers.iterator(), unrelatedCollector);
            return unrelatedCollector.getUnrelatedList();
        }
    }
    
    /**
     * Returns {@code true} if the {@link Marker} should be removed from the
     * list.
     * 
     * @param marker
     *            the {@link Marker} to check against the session key for this
     *            line.
     * @param tph
     *            the {@link TransportProtocol}.
     * @return {@code true} if the {@link Marker} sessionKey does not match this
     *            line sessionKey.
     */
    private boolean shouldRemoveMarker(Marker marker, TransportProtocol tph) {
        String markerSessionKey = getSessionKeyForMarker(marker, tph);
        return !isSessionKeyForThisLine(markerSessionKey);
    }

    /**
     * Gets the sessionKey for the given {@link Marker}.
     * 
     * @param marker
     *            the marker that is a potential part of this Line (but doesn't
     *            have its sessionKey).
     * @param tph
     *            the TransportProtocol.
     * @return the sessionKey for the given {@link Marker}, or null.
     */
    private String getSessionKeyForMarker(Marker marker, TransportProtocol tph) {
        Transaction tran = marker.getTransaction(tph.getTestExec(), tph, null);
        return tran.getRequest().getMetaData().get("lisa.vse.session.key");
    }

    /**
     * Returns true if sessionKey matches the sessionKey for this line.
     * 
     * @param markerSessionKey
     *            the sessionKey to check (presumably a {@link Marker}
     *            sessionKey).
     * @return whether markerSessionKey matches the Line sessionKey.
     */
    private boolean isSessionKeyForThisLine(String markerSessionKey) {
        if (markerSessionKey == null) {
            return (getSessionKey() == null);
        }
        return markerSessionKey.equals(getSessionKey());
    }
    
    /**
     * Predicate that collects {@link Marker Markers} that aren't related to
     * this {@link TransactionLine}.
     */
    private final class UnrelatedCollectorPredicate implements Predicate<Marker> {
        
        private TransportProtocol tph;
        
        /**
         * All of the Markers that are not a part of this line.
         */
        private final List<Marker> unrelated = new ArrayList<>();
        
        /**
         * Constructs a new {@code UnrelatedCollectorPredicate} with the given
         * TransportProtocol.
         * 
         * @param tph
         *            the TransportProtocol.
         */
        UnrelatedCollectorPredicate(TransportProtocol tph) {
            this.tph = tph;
        }

        /**
         * Condition that returns {@code true} if the {@link Marker} sessionKey
         * is not in the line. Adds all compliant {@link Marker Markers} to the
         * un-related list.
         * 
         * @param marker
         *            the {@link Marker} to check against the line sessionKey.
         * @return {@code true} if the {@link Marker} sessionKey does not match
         *            the line sessionKey.
         */
        @Override
        public boolean apply(@Nullable Marker marker) {
            if (shouldRemoveMarker(marker, tph)) {
                unrelated.add(marker);
                return true;
            }
            return false;
        }
        
        /**
         * The list of {@link Marker} objects that are not a part of the line.
         * 
         * @return the list of {@link Marker} objects that are not a part of the
         *            line.
         */
        List<Marker> getUnrelatedList() {
            return unrelated;
        }
    }
    
    /**
     * {@link Iterator} for a line.
     */
    private final class Line implements TrafficMerger.TransactionIterator {
        
        private TransportProtocol transportProtocol;

        /**
         * The {@link Iterator} for the line.
         */
        private Iterator<Marker> iterator;

        /**
         * Constructs a new Line.
         * 
         * @param transportProtocol
         *            the TransportProtocol this transaction is using.
         */
        Line(TransportProtocol transportProtocol) {
            this.transportProtocol = transportProtocol;
            iterator = markers.iterator();
        }

        /**
         * Returns true if the iterator has another element.
         * 
         * @see java.util.Iterator#hasNext()
         * @return true if the iterator has another element.
         */
        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        /**
         * Finds the {@link Transaction} object using the {@link Marker}.
         * 
         * @see java.util.Iterator#next()
         * @return the {@link Transaction} object.
         */
        @Override
        public Transaction next() {
            if (iterator.hasNext()) {
                return iterator.next().getTransaction(transportProtocol.getTestExec(), transportProtocol, null);
            }
            throw new NoSuchElementException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.LineJudge.SessionsIterator.str.0"));
        }

        /**
         * Throws an {@code UnsupportedOperationException}.
         * 
         * @throws UnsupportedOperationException
         *             always.
         * @see java.util.Iterator#remove()
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.LineJudge.SessionsIterator.str.1"));
        }

        /**
         * Returns the RegEx pattern identifying where in the protocol the
         * dynamic token is located.
         * 
         * @return the RegEx pattern identifying where in the protocol the
         *         dynamic token is located.
         * @see com.obvelor.lisa.vse.stateful.recorder.TrafficMerger.TransactionIterator#getTokenPattern()
         */
        @Override
        public String getTokenPattern() {
            return tokenPattern;
        }
    }
}

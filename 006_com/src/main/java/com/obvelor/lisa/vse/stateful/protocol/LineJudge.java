package com.obvelor.lisa.vse.stateful.protocol;

import com.ca.sv.vsbuilder.AssociatedResourceContainer;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.Session;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.recorder.TrafficMerger;
import com.obvelor.lisa.vse.stateful.recorder.TransactionCounter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.text.StringGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lining up transactions.
 * A transaction line consists of an optional staring transaction followed by conversations related to it.
 * A conversation is whatever follows in a Line.
 */
public final class LineJudge {

    private static final Logger log = LoggerFactory.getLogger(LineJudge.class);

    private TransportProtocol transportProtocol;
    private TransactionStore store;
    private Map<String,TransactionLine> sessions; // map of session key to a list of system ordered markers for that session
    private TransactionLine statelessTransactions; // list of sytem ordered stateless transactions
    private LinkedList<Marker> conversationals;
    private LinkedList<Marker> starters;
    private LinkedList<Marker> nonStarters;
    private Lock lock;
    private TransactionCounter sessionCounter;
    private TransactionCounter transactionCounter;
    private Exporter exporter;
    private String exporterFile;
    private final AtomicInteger transIdCounter = new AtomicInteger(0);

    /**
     * Only the chaining constructors call this; it creates empty lines and lists, and leaves store
     * and transportProtocol for the caller to set.
     */
    private LineJudge() {
        log.trace("(LineJudge#ctor)");
        sessions = new LinkedHashMap<String,TransactionLine>();
        statelessTransactions = new TransactionLine(null);
        conversationals = new LinkedList<Marker>();
        starters = new LinkedList<Marker>();
        nonStarters = new LinkedList<Marker>();
        lock = new ReentrantLock();
        sessionCounter = null;
        transactionCounter = null;
        exporterFile = null;
    }

    /**
     * Constructor
     * @param tp TransportProtocol
     */
    LineJudge(TransportProtocol tp) {
        this(tp, null);
    }

    /**
     * Constructor
     * @param tp TransportProtocol
     * @param txStoreDir File for the directory in which to store the raw transations
     */
    LineJudge(TransportProtocol tp, File txStoreDir) {
        this(tp, txStoreDir, null);
    }

    /**
     * Constructor
     * @param tp TransportProtocol
     * @param txStoreDir File for the directory in which to store the raw transations
     * @param txStoreName File for the name to use for the raw transation file; will be an internal name if not provided
     */
    LineJudge(TransportProtocol tp, File txStoreDir, String txStoreName) {
        this();
        transportProtocol = tp;
        // Without a name, an existing file is opened as a store and its transactions are lined up
        // again, while a directory gets a new store. With a name the store is created or reused in
        // that directory.
        if (txStoreDir != null) {
            if (StrUtil.isEmpty(txStoreName)) {
                if (txStoreDir.isFile()) {
                    store = TransactionStore.Factory.getExistingStore(txStoreDir);
                    addToLinesFromExistingStore();
                } else if (txStoreDir.isDirectory()) {
                    store = TransactionStore.Factory.createNewStore(txStoreDir);
                }
            } else {
                store = TransactionStore.Factory.createOrGetStore(txStoreDir, txStoreName);
            }
        }
        // When no directory was given, or it is neither a file nor a directory, a temporary store
        // is used, so store is never null after construction.
        if (store == null) {
            store = TransactionStore.Factory.createTemporaryStore();
        }
        log.debug("(LineJudge#ctor) store: {}", store);
    }

    /**
     * If there is a existing transaction store, add all the marker to the proper line (session or stateless)
     */
    private synchronized void addToLinesFromExistingStore() {
        if (store != null) {
            final List<Transaction> allTxn = store.getAllTransactions();
            for (Transaction transaction : allTxn) {
                final Marker marker = store.createMarker(transaction);
                addTransaction(marker, transaction);
            }
        }
    }

    /**
     * Get or create an Exporter based on the current TransportProtocol settings
     * @return Exporter
     */
    private synchronized Exporter getExporter() {
        // The exporter is rebuilt whenever the protocol's export file name no longer matches,
        // ignoring case. An empty name leaves exporter null, which turns exporting off.
        if (exporter == null || aDifferentExportFileHasBeenSet()) {
            setupExporter(transportProtocol.getExportFileName());
        }
        return exporter;
    }

    /**
     * A different file name has been set in the given TransportProtocol
     * @return true if it has been set (or reset)
     */
    private boolean aDifferentExportFileHasBeenSet() {
        // A null exporterFile also counts as a change, so with no export name set every call goes
        // through setupExporter again.
        return exporterFile == null || !exporterFile.equalsIgnoreCase(transportProtocol.getExportFileName());
    }

    /**
     * Create an exporter based on the given name
     * @param name String name of the file to export to
     */
    private void setupExporter(String name) {
        exporter = StrUtil.isEmpty(name) ? null : new Exporter(name);
        exporterFile = StrUtil.isEmpty(name) ? null : name;
    }

    /**
     * Set the session and transaction counters
     * @param sessionCounter TransactionCounter for bumping session number; can be null
     * @param transactionCounter TransactionCounter for bumping transaction number; can be null
     */
    public void setCounters(TransactionCounter sessionCounter, TransactionCounter transactionCounter) {
        this.sessionCounter = sessionCounter;
        this.transactionCounter = transactionCounter;
    }

    /**
     * Populate the location of the Transaction store used for this session
     * @param prc AssociatedResourceContainer
     */
    void populateAssociatedResource(AssociatedResourceContainer prc) {
        prc.addAssociatedResource("rawTransactionStore", store.getTransactionFile().getPath());
    }

    /**
     * Create a new Marker for the given Transaction, and add that Marker to the proper line, based on if and what transport-level session markers it contains.
     * The proper line might be the stateless line or a session line.
     * @param transaction Transaction
     * @return Marker pretty display rep for transaction
     */
    Marker addTransaction(Transaction transaction) {
        log.debug("(addTransaction) transaction.id: {} ", transaction.getId());
        // An id of 0 means none was assigned. Ids handed out here start at 1, so a numbered
        // transaction is never treated as unnumbered by later checks.
        if (transaction.getId() == 0) {
            transaction.setId(transIdCounter.incrementAndGet());
        }
        Marker marker = store.writeTransaction(transaction);
        return addTransaction(marker, transaction);
    }

    /**
     * Add the given Marker to the proper line, based on if and what transport-level session markers it contains.
     * The proper line might be the stateless line or a session line.
     * @param marker Marker for the given transaction
     */
    public Marker addTransaction(Marker marker) {
        log.debug("(addTransaction) marker.transactionId: {}", marker.getTransaction().getId());
        final Transaction transaction = marker.getTransaction();
        return addTransaction(marker, transaction);
    }

    /**
     * Add the given Marker/Transaction pair to the proper line, based on if and what transport-level session markers it contains.
     * The proper line might be the stateless line or a session line.
     * @param marker Marker for the given transaction
     * @param transaction Transaction
     */
    Marker addTransaction(Marker marker, Transaction transaction) {
        log.debug("(addTransaction) marker.transactionId: {}, transaction.id: {}", marker.getTransaction().getId(), transaction.getId());
        // Placement and export happen under the lock. The counter bump comes after unlocking, so a
        // reader can briefly see a line count that is one ahead of the counter.
        lock.lock();
        try {
            if (transportProtocol.isTreatAllAsStateless()) {
                statelessTransactions.add(marker);
                log.debug("(addTransaction.1) added transactionId {}", marker.getTransaction().getId());
            } else {
                // A transaction carrying no session key goes to the stateless line. Starter tokens
                // are suggested only while no session line exists yet.
                final String sessionKey = transaction.getRequest().getMetaData().get("lisa.vse.session.key");
                if (sessionKey == null) {
                    if (sessions.size() == 0) {
                        suggestSessionKey(transaction, marker);
                    }
                    statelessTransactions.add(marker);
                    log.debug("(addTransaction.2) added transactionId {}", marker.getTransaction().getId());
                } else {
                    addToProperLine(marker, sessionKey);
                }
            }
            if (getExporter() != null) {
                getExporter().export(transaction);
            }
        } finally {
            lock.unlock();
        }

        if (transactionCounter != null) {
            transactionCounter.bump();
        }
        return marker;
    }

    /**
     * Let the data protocols, and failing them the transport protocol, mark a starter token on the given marker.
     * The marker is then added to the starters if it got a token, otherwise to the non-starters.
     * @param transaction Transaction that will be the suggested Starter Transaction
     * @param marker Marker that will be the suggested Starter Transaction
     */
    private void suggestSessionKey(Transaction transaction, Marker marker) {
        // Data protocols are asked in order and the first one that sets a token wins. The
        // transport protocol is asked only if none of them did.
        for (DataProtocol dataProtocol : transportProtocol.getDataProtocols(true)) {
            dataProtocol.markStarterToken(transaction, marker);
            if (marker.getToken() != null) {
                break;
            }
        }

        if (marker.getToken() == null) {
            transportProtocol.markStarterToken(transaction, marker);
        }

        // Every suggested marker lands in exactly one of starters or nonStarters, and
        // createTokenConversations later uses them.
        if (marker.getToken() == null) {
            nonStarters.add(marker);
        } else {
            starters.add(marker);
        }
    }

    private TransactionLine getSessionLine(String sessionKey) {
        TransactionLine line = sessions.get(sessionKey);
        if (line == null) {
            // A session line is created only the first time its key is seen, so sessionCounter
            // counts distinct keys, not transactions.
            sessions.put(sessionKey, line = new TransactionLine(sessionKey));
            if (sessionCounter != null) {
                sessionCounter.bump();
            }
        }
        return line;
    }

    /**
     * Goes through all the transactions and "corrects" their line placement (stateless, session line) if necessary.
     */
    public void tryCreatingSessionsFromDPHs() {
        lock.lock();
        try {
            if (!transportProtocol.isTreatAllAsStateless()) {
                // Markers whose session key no longer matches their line are pulled from every
                // line first and only then placed again, so no line is changed while it is being
                // scanned.
                List<Marker> badMarkers = getAllIncorrectlyPlacedMarkers();
                correctSessions(badMarkers);
            }
        } finally {
            lock.unlock();
        }
    }

    private List<Marker> getAllIncorrectlyPlacedMarkers() {
        List<Marker> incorrectlyPlacedMarkers = statelessTransactions.removeUnrelatedTransactions(transportProtocol);
        for(TransactionLine sessionLine : sessions.values()) {
            incorrectlyPlacedMarkers.addAll(sessionLine.removeUnrelatedTransactions(transportProtocol));
        }
        return incorrectlyPlacedMarkers;
    }

    private void correctSessions(List<Marker> markers) {
        for (Marker marker : markers) {
            String sessionKey = getSessionKeyForMarker(marker);
            addToProperLine(marker, sessionKey);
        }
    }

    private String getSessionKeyForMarker(Marker marker) {
        // The key is read from the transaction after all data protocols have run, because those
        // protocols may set the session key meta data.
        Transaction txn = marker.getTransaction(transportProtocol.getTestExec(), transportProtocol, null);
        return txn.getRequest().getMetaData().get("lisa.vse.session.key");
    }

    private void addToProperLine(Marker marker, String sessionKey) {
        // Any manual placement discards the pending starter suggestions, since they were computed
        // for the earlier layout.
        starters.clear();
        nonStarters.clear();

        // Both null and empty keys count as stateless. A marker moved to the stateless line is
        // also dropped from conversationals.
        if (StrUtil.isEmpty(sessionKey)) {
            addToStatelessLine(marker);
        } else {
            addToSessionLine(marker, sessionKey);
        }
    }

    private void addToStatelessLine(Marker marker) {
        log.debug("(addToStatelessLine) adding marker.transactionId {}", marker.getTransaction().getId());
        statelessTransactions.add(marker);
        conversationals.remove(marker);
    }

    private void addToSessionLine(Marker marker, String sessionKey) {
        log.debug("(addToSessionLine) adding marker.transactionId: {}, sessionKey: {}", marker.getTransaction().getId(), sessionKey);
        getSessionLine(sessionKey).add(marker);
        conversationals.add(marker);
    }

    /**
     * How many session lines
     * @return int how many lines for sessions with a session key
     */
    public int getSessionCount() {
        lock.lock();
        try {
            return sessions.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * How many transactions in all the lines
     * @return int how many transactions
     */
    public int getTransactionCount() {
        lock.lock();
        try {
            int count = statelessTransactions.size();
            for (TransactionLine line : sessions.values()) {
                count += line.size();
            }
            return count;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Get the (unmodifiable) linked list of conversational transactions, after preparing the transaction store.
     * @return List immutable
     */
    public List<Marker> getConversationalTransactions() {
        // The store is prepared before the lock is taken. The returned view is backed by the live
        // list, so later additions show through it.
        getTransactionStore().prepare();
        lock.lock();
        try {
            return Collections.unmodifiableList(conversationals);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Get the transactions of the stateless line, after preparing the transaction store.
     * @return A copy of all the transactions for the stateless line
     */
    public List<Marker> getStatelessTransactions() {
        getTransactionStore().prepare();
        lock.lock();
        try {
            List<Marker> rs = statelessTransactions.getAllTransactions();
            log.debug("(getStatelessTransactions) transaction count: {}", rs.size());
            return rs;
        } finally {
            lock.unlock();
        }
    }

    /**
     * The current list of starting transactions.
     * @return list of starters
     */
    public List<Marker> getStarters() {
        // The live list is returned, so the caller sees it cleared by addToProperLine and
        // createTokenConversations.
        return starters;
    }

    /**
     * The current list of non-starting transactions.
     * @return list of non-starters
     */
    public List<Marker> getNonStarters() {
        return nonStarters;
    }

    /**
     * Reset all of the pretty display names for all the transactions in all the lines.
     *
     * @param dataProtocol DataProtocol up to which the protocols are applied, or null to apply all of them
     * @param doAll if false and dataProtocol is null, no protocol is applied at all
     */
    public void resetAllMarkerDisplays(DataProtocol dataProtocol, boolean doAll) {
        lock.lock();
        try {
            resetAllMarkerDisplays(statelessTransactions, dataProtocol, doAll);
            for (TransactionLine line : sessions.values()) {
                resetAllMarkerDisplays(line, dataProtocol, doAll);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reset all of the pretty display names for all the transactions in the given TransactionLine.
     *
     * @param line TransactionLine
     * @param dataProtocol DataProtocol
     * @param doAll boolean
     */
    private void resetAllMarkerDisplays(TransactionLine line, DataProtocol dataProtocol, boolean doAll) {
        TransportProtocol tp = transportProtocol;
        TestExec testExec = tp.getRecordingSession().getTestExec();
        // Passing a null protocol makes getTransaction skip every data protocol, so the displays
        // are rebuilt from the raw transaction.
        if (dataProtocol == null && !doAll) {
            tp = null;
        }

        for (Marker marker : line.getAllTransactions()) {
            marker.resetDisplayText(testExec, tp, dataProtocol);
        }
    }

    /**
     * Create TokenConversations for each starter transaction found in the stateless line.
     * 1. Move starters that don't contain any token into nonStarters;
     * 2. Create a generator pattern from each starter token and set it on the session line for that token;
     * 3. Move starters into the produced TransactionLine and deletes them from statelessTransactions;
     *    Put all the tokens of the starter transactions in a List tokens, for usage in step 4.
     * 4. Put each nonStarter that references one of the tokens into the session line of the first such token.
     */
    public void createTokenConversations() {
        List<String> tokens = new LinkedList<String>();
        moveTokenFreeStarters();
        // Starters are sorted by creation time, so the earliest starter comes first in the token
        // list and wins when a non-starter matches several tokens.
        Collections.sort(starters);
        for (Marker starter : starters) {
            String token = starter.getToken();
            String tokenPattern = createGeneratorPattern(token);
            TransactionLine line = getSessionLine(token);
            starter.setReplaceToken(token);
            statelessTransactions.remove(starter);
            line.setTokenPattern(tokenPattern);
            line.add(starter);
            tokens.add(token);
        }

        fillTokenConversations(tokens);

        starters.clear();
        nonStarters.clear();
    }

    private void moveTokenFreeStarters() {
        Iterator<Marker> iterator = starters.iterator();
        while (iterator.hasNext()) {
            Marker marker = iterator.next();
            if (marker.getToken() == null) {
                nonStarters.add(marker);
                iterator.remove();
            }
        }
    }

    /**
     * Each 'P' in the generated pattern is replaced by the token character at the same index. This
     * assumes the pattern is as long as the token; a longer pattern would make token.charAt fail.
     */
    private String createGeneratorPattern(String token) {
        String tokenPattern = StringGenerator.createPatternFrom(token);
        if (tokenPattern.indexOf('P') >= 0) {
            StringBuilder buffer = new StringBuilder(tokenPattern);
            for (int loop = 0; loop < buffer.length(); loop++) {
                if (buffer.charAt(loop) == 'P') {
                    buffer.setCharAt(loop, token.charAt(loop));
                }
            }
            tokenPattern = buffer.toString();
        }
        return tokenPattern;
    }

    private void fillTokenConversations(List<String> tokens) {
        for (Marker marker : nonStarters) {
            // A marker forced stateless is never moved into a session line, even if its request
            // references a token.
            if (marker.isForceStateless()) {
                continue;
            }

            Transaction transaction = marker.getTransaction(transportProtocol.getTestExec(), transportProtocol, null);
            for (String token : tokens) {
                // The break puts each non-starter into the first matching token's line only, and
                // only then removes it from the stateless line.
                if (Session.getTokenParameter(transaction.getRequest(), token) != null) {
                    marker.setReplaceToken(token);
                    getSessionLine(token).add(marker);
                    statelessTransactions.remove(marker);
                    break;
                }
            }
        }
    }

    /**
     * Get an iterator for all the sessions, each of which itself is an interator for the transactions.
     * @return ConversationIterator
     */
    public TrafficMerger.ConversationIterator getSessionIterator() {
        return new SessionsIterator();
    }

    /**
     * Get an Iterator for the stateless transactions.
     * @return TransactionIterator
     */
    public TrafficMerger.TransactionIterator getStatelessIterator() {
        return statelessTransactions.getTransactionIterator(transportProtocol);
    }

    /**
     * Get the transaction store for this LineJudge.
     * @return TransactionStore
     */
    public TransactionStore getTransactionStore() {
        return store;
    }

    /**
     * Return the Markers for all the Transactions, in the system-ordered sequence.
     * That is, the transactions are read in the system order, and then corresponding markers are searched for.
     * @return List<Marker> system ordered
     */
    public List<Marker> getAllTransactions() {
        // Order comes from the raw store. Transactions that have no marker in the stateless or
        // conversational lists are skipped, so the result can be shorter than the store.
        final List<Transaction> orderedTransactions = store.getAllRawTransactions();
        final List<Marker> orderedMarkers = new ArrayList<Marker>();
        for (Transaction txn : orderedTransactions) {
            final Marker match = findMatchingMarker(txn);
            if (match != null) {
                orderedMarkers.add(match);
            }
        }
        return orderedMarkers;
    }

    /**
     * Return the Transaction for the given index, i.e., the index in the system-ordered sequence.
     * @param transactionIndex
     * @return Marker at system-ordered index
     */
    public Marker getTransaction(int transactionIndex) {
        final Transaction txn = store.getRawTransaction(transactionIndex);
        return findMatchingMarker(txn);
    }

    private Marker findMatchingMarker(final Transaction txn) {
        if (txn == null) {
            return null;
        }
        
        // Matching is by transaction id. Each lookup prepares the store twice and scans both
        // lists, so getAllTransactions costs roughly quadratic time.
        Optional<Marker> match = getStatelessTransactions().stream()
            .filter(item -> Objects.equals(item.getTransactionId(), txn.getId()))
            .findFirst();
        if (match.isPresent()) {
            return match.get();
        }
        
        match = getConversationalTransactions().stream()
            .filter(item -> Objects.equals(item.getTransactionId(), txn.getId()))
            .findFirst();
        if (match.isPresent()) {
            return match.get();
        }
        
        return null;
    }

    /**
     * Delete the transaction at the given index, that is, the index in the system-ordered sequence.
     * @param transactionIndex
     */
    public void deleteTransaction(int transactionIndex) {
        // The raw transaction is deleted from the store first, then its marker is removed from
        // every list and line.
        final Transaction txn = store.deleteRawTransaction(transactionIndex);
        final Marker marker = findMatchingMarker(txn);
        if (marker != null) {
            this.statelessTransactions.remove(marker);
            this.conversationals.remove(marker);
            this.starters.remove(marker);
            this.nonStarters.remove(marker);
            for (final TransactionLine line : this.sessions.values()) {
                line.remove(marker);
            }
        }
    }

    /**
     * Remove all the Marker/Transaction pairs from all the transaction lines, filter lists, id counter, and the backing transaction store.
     * The backing transaction file is truncated, but not deleted.
     */
    void clear() {
        log.trace("(clear)");
        reset();
        // reset closes the exporter before the store is truncated. resetJudge additionally deletes
        // the export file.
        store.reset();
    }

    /**
     * Remove all the Marker/Transaction pairs from all the transaction lines, filter lists, id counter, and the backing transaction store.
     * The backing transaction file is removed from the file system.
     */
    public void destroy() {
        reset();
        store.destroy();
    }

    /**
     * Reset/clear all the transaction from all the transaction lines, filter lists, id counter and the backing transaction store,
     * and delete the export file.
     * The backing transaction file is truncated, but not deleted.
     */
    public void resetJudge() {
        reset();
        store.reset();
        if (getExporter() != null) {
            getExporter().delete();
        }
    }

    /**
     * Clear the transaction lines and the id counter.
     * Also close the exporter.
     */
    private void reset() {
        clearLines();
        transIdCounter.set(0);
        if (getExporter() != null) {
            getExporter().close();
        }
    }

    private void clearLines() {
        for (TransactionLine line : sessions.values()) {
            line.clear();
        }
        // Each line is cleared before the map so that existing iterators see empty lines.
        // conversationals is cleared as well.
        sessions.clear();
        statelessTransactions.clear();
        conversationals.clear();
        starters.clear();
        nonStarters.clear();
        if (sessionCounter != null) {
            sessionCounter.reset();
        }
        if (transactionCounter != null) {
            transactionCounter.reset();
        }
    }

    /**
     * Reset the transaction lines and then add the transactions from the transaction store to them, as does the constructor.
     */
    void resetLines() {
        clearLines();
        addToLinesFromExistingStore();
    }

    /**
     * Check if the line judge needs to reset.
     * This is a simple check of how many transactions are registered by the lines versus how many are in the transaction store
     * @return boolean
     */
    boolean needsReset() {
        // A count mismatch means the lines and the store have drifted apart, for example after the
        // store was changed outside this class.
        return getTransactionCount() != store.getTransactionCount();
    }

    // ==================================== SessionsIterator ====================================

    private final class SessionsIterator implements TrafficMerger.ConversationIterator  {
        private Iterator<TransactionLine> iterator;

        SessionsIterator() {
            // The iterator reads the live sessions map, so adding a session while iterating may
            // throw ConcurrentModificationException.
            iterator = sessions.values().iterator();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public TrafficMerger.TransactionIterator next() {
            if (iterator.hasNext()) {
                return iterator.next().getTransactionIterator(transportProtocol);
            } else {
                throw new NoSuchElementException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.LineJudge.SessionsIterator.str.0"));
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.LineJudge.SessionsIterator.str.1"));
        }
    }

}

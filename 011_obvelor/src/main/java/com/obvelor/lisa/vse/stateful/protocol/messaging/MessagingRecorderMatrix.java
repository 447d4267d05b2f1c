package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pairs recorded requests with their responses across one request recorder and any number of
 * response recorders. Open transactions wait in an insertion-ordered buffer until they are closed
 * and handed to the protocol as message pairs.
 */
public class MessagingRecorderMatrix {

    protected static Log log = LogFactory.getLog(MessagingRecorderMatrix.class);

    public static final int TRANSACTION_BUFFER_MAX_SIZE = StrUtil.safeIntValue(Environment.getProperty("lisa.vse.messaging.maxTransactionBufferSize"), 20);
    /**
     * The property is read in seconds and stored in milliseconds, so the default of 10 becomes
     * 10000.
     */
    public static final int TRANSACTION_BUFFER_MAX_WAIT_TIME = StrUtil.safeIntValue(Environment.getProperty("lisa.vse.messaging.maxTransactionBufferWaitTime"), 10) * 1000;
    public static final int TRANSACTION_MAX_RESPONSES = StrUtil.safeIntValue(Environment.getProperty("lisa.vse.messaging.maxResponses"), 0);

    private final MessagingFeedbackPanel view;
    private final MessagingProtocolHandler protocol;
    private final TestExec testExec;
    private DestinationProperties requestDestination;
    private MessagingRecorder requestRecorder;
    private List<ResponseRecorderHolder> responseRecorderList = new ArrayList<>();
    /**
     * A LinkedHashMap keeps insertion order, so the first key is always the oldest transaction and
     * flushOldestTransaction depends on that. One transaction may sit under several keys once it
     * has forwarded ids.
     */
    private final Map<TransactionKey,TransactionHolder> transactionBuffer = new LinkedHashMap<>();
    /**
     * Counts transactions, not map entries, because forwarded ids add extra keys for the same
     * transaction. It is only read or changed while holding the transactionBuffer lock.
     */
    private int transactionBufferSize = 0;

    public MessagingRecorderMatrix(MessagingFeedbackPanel view, MessagingProtocolHandler protocol, TestExec exec) {
        this.view = view;
        this.protocol = protocol;
        this.testExec = exec;
    }

    public MessagingProtocolHandler getProtocol() {
        return protocol;
    }

    public void setRequestDestination(DestinationProperties requestDestination) {
        this.requestDestination = requestDestination;
    }

    public DestinationProperties getRequestDestination() {
        return requestDestination;
    }

    public void addResponseDestination(DestinationProperties responseDestination) {
        responseRecorderList.add(new ResponseRecorderHolder(responseDestination));
    }

    /**
     * Any tracking mode other than SEQUENTIAL counts as correlating.
     */
    public boolean isCorrelating() {
        return getProtocol().getTransactionTracking() != DestinationProperties.TransactionTracking.SEQUENTIAL;
    }

    /**
     * Only PROXY recording mode is accepted. Temp response destinations get no recorder here.
     * Correlating response recorders are prepared but not started until a request supplies its
     * transaction id.
     */
    public void startRecorders() throws Exception {
        try {
            if (protocol.getRecordingMode() != RecordingMode.PROXY) {
                throw new LisaException(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.MessagingRecorderMatrix.str.0", new Object[]{protocol.getRecordingMode()}), null);
            }
            // Init the recorders...
            if (requestDestination != null) {
                requestRecorder = protocol.createRecorder(requestDestination, this, testExec);
                requestRecorder.prepareListener();
                requestRecorder.preparePublisher();
                requestRecorder.startRecorder();
            }
            // Temp destinations keep a null recorder, and later code that dereferences
            // getRecorder() must allow for that.
            if (responseRecorderList != null && !responseRecorderList.isEmpty()) {
                for (ResponseRecorderHolder rrh : responseRecorderList) {
                    if (rrh.getDestination().isTemp()) {
                        // There won't be a known response recorder for these.
                        // Don't consider them now.
                        continue;
                    }
                    MessagingRecorder mr = protocol.createRecorder(rrh.getDestination(), this, testExec);
                    if (isCorrelating()) {
                        // Force a matching of the correlation id to work.
                        mr.setReferenceTransactionId();
                    }
                    mr.prepareListener();
                    mr.preparePublisher();
                    rrh.setRecorder(mr);
                    if (!isCorrelating()) {
                        // When using correlation or temp queues, do not start listening
                        // right away. These depend on the request parsing to determine
                        // the destination.
                        mr.startRecorder();
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Error trying to start messaging recorders. ", e);
            throw e;
        }
    }

    /**
     * The request recorder is stopped before flushing, so no new transactions arrive while the
     * buffer drains. Every failure is logged at debug level and swallowed.
     */
    public void stopRecorders() throws Exception {
        try {
            if (requestRecorder != null) {
                try {
                    requestRecorder.stopRecorder();
                } catch (Exception ex) {
                    log.debug("Error while trying to stop messaging recorders. ", ex);
                }
            }
            flushAllTransactions();
            if (responseRecorderList != null && responseRecorderList.size() > 0) {
                for (ResponseRecorderHolder rrh : responseRecorderList) {
                    if (rrh.getRecorder() != null) {
                        try {
                            rrh.getRecorder().stopRecorder();
                        } catch (Exception ex) {
                            log.debug("Error while trying to stop messaging recorders. ", ex);
                        } finally {
                            // The recorder is cleared even if stopping it throws, so a later start
                            // creates a fresh one.
                            rrh.setRecorder(null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Error while trying to stop messaging recorders. ", e);
        }
    }
    
    /**
     * Registers a request as an open transaction and picks which response recorder should catch
     * its reply. It sets the forward replyTo on the request and returns the same request with its
     * response destination hint filled in.
     */
    public RecorderInfoHolder startNewTransaction(RecorderInfoHolder request) {
        TransactionHolder th = new TransactionHolder(request);
        TransactionKey key = null;
        ResponseRecorderHolder replyToRRH = null;
        if (request.getReplyTo() != null) {
            // Try to match the reply_to destination with one of
            // the response recorders.
            for (ResponseRecorderHolder rrh : responseRecorderList) {
                // If several recorders publish to the replyTo destination, the last match wins.
                if (rrh.getRecorder() != null &&
                request.getReplyTo().equals(rrh.getRecorder().getPublisherDestination())) {
                    replyToRRH = rrh;
                    key = new TransactionKey(request.getTransactionId(), replyToRRH.getRecorder().getSubscriberDestination());
                }
            }
            if (replyToRRH == null) {
                // Try to match a temp queue.
                for (ResponseRecorderHolder rrh : responseRecorderList) {
                    if (rrh.getDestination().isTemp()&& rrh.getDestination().isSameServer(request.getDestination())
                    && rrh.getDestination().isSameDestinationType(request.getReplyTo())) {
                        replyToRRH = rrh;
                    }
                }
            }
            // When exactly one response recorder exists and it has a recorder, it is used as the
            // fallback.
            if (replyToRRH == null) {
                if (responseRecorderList.size() == 1 && responseRecorderList.get(0).getRecorder() != null) {
                    replyToRRH = responseRecorderList.get(0);
                    key = new TransactionKey(request.getTransactionId(), replyToRRH.getRecorder().getSubscriberDestination());
                    log.info("Could not find a temp response recorder or a matching response recorder" +
                                " for the replyTo destination " + request.getReplyTo() + ", using " +
                                replyToRRH.getRecorder().getPublisherDestination() + " by default.");
                } else if (log.isWarnEnabled()) {
                    log.warn("Could not find a temp response recorder or a matching response recorder" +
                                " for the replyTo destination " + request.getReplyTo());
                    for (ResponseRecorderHolder rrh : responseRecorderList) {
                        if (rrh.getRecorder() != null) {
                            log.warn("Known response recorder on: " + rrh.getRecorder().getPublisherDestination());
                        }
                    }
                }
            }
        } else {
            key = new TransactionKey(request.getTransactionId(), null);
        }
        // First check if the same request destination is in already
        // the transaction buffer. Happens usually when 2 requests are
        // sent while the other is waiting for its response.
        boolean reusedRecorders = false;
        // The old transaction for this key is closed first, without stopping its recorders, so
        // those recorders can be handed over to the new transaction.
        if (key != null) {
            synchronized (transactionBuffer) {
                TransactionHolder oldTh = closeTransaction(key, false);
                // Make sure that the replyTo (first check for null, because there may not be) and destination are the same
                if (replyToRRH != null && oldTh != null && (oldTh.getResponseRecorders().size() != 1 || !replyToRRH.getDestination().equals(oldTh.getResponseRecorders().get(0).getDestination()) || replyToRRH.getDestination().isTemp() || this.isCorrelating() == true)) {
                    // replyToRRH is going to be null if the request does not have a replyTo specified
                    oldTh.stopResponseRecorders();
                    oldTh = null;
                }
                if (oldTh != null && !oldTh.getResponseRecorders().isEmpty()) {
                    th.getResponseRecorders().addAll(oldTh.getResponseRecorders());
                    oldTh.getResponseRecorders().clear();
                    transactionBuffer.put(key, th);
                    transactionBufferSize++;
                    transactionBuffer.notifyAll();
                    reusedRecorders = true;
                }
            }
        }
        // The loop flushes until the count is at most max-1, so adding this transaction keeps the
        // count at or under the limit. For example, with a limit of 5 and 5 pending, one
        // transaction is flushed.
        if (!reusedRecorders) {
            // Try to throttle the number of requests to prevent an Out of Memory Exception (OOME).
            if (protocol.getMaxPendingTransactions() > 0) {
                while (getTransactionBufferSize() > protocol.getMaxPendingTransactions()-1) {
                    if (!flushOldestTransaction()) {
                        break;
                    }
                }
            }
            // Forcing a restart to avoid grabbing the responses from
            // a previous scenario.
            try {
                if (replyToRRH != null) {
                    // There is a replyTo matching one of the response recorders.
                    if (isCorrelating() || replyToRRH.getDestination().isTemp()) {
                        // Always create new recorders when using correlation or the
                        // replyTo equals one of our response recorders is a temp queue.
                        DestinationProperties dest = replyToRRH.getDestination();
                        ResponseRecorderHolder rrh = new ResponseRecorderHolder(dest);
                        MessagingRecorder rr = protocol.createRecorder(dest, this, testExec);
                        rrh.setRecorder(rr);
                        rr.setPublishDestination(request.getReplyTo());
                        if (isCorrelating()) {
                            rr.setTransactionId(request.getTransactionId());
                        }
                        rr.preparePublisher();
                        // With correlation on a non-temp queue, the listener is not started here.
                        // requestForwarded starts it once the forwarded transaction id is known,
                        // so it cannot catch responses from another transaction.
                        if (!isCorrelating() || dest.isTemp()) {
                            // Always set null in these cases.
                            rr.setTransactionId(null);
                            // temp queue or no correlation, prepare the
                            // listener now to avoid catching unwanted
                            // events.
                            rr.prepareListener();
                            rr.startRecorder();
                            request.setForwardReplyTo(rr.getReplyToDestination());
                            key = new TransactionKey(request.getTransactionId(), rr.getSubscriberDestination());
                        } else {
                            // With correlation, use the owning recorder.
                            request.setForwardReplyTo(replyToRRH.getRecorder().getReplyToDestination());
                            key = new TransactionKey(request.getTransactionId(), replyToRRH.getRecorder().getSubscriberDestination());
                        }
                        th.getResponseRecorders().add(rrh);
                    } else {
                        // replyTo is not a temp, no transaction Id forwarding.
                        // Simply restart the existing recorder and change the
                        // publish destination.
                        replyToRRH.getRecorder().startRecorder();
                        request.setForwardReplyTo(replyToRRH.getRecorder().getReplyToDestination());
                        key = new TransactionKey(request.getTransactionId(), replyToRRH.getRecorder().getSubscriberDestination());
                    }
                } else {
                    // No replyTo destination known, simply use the existing
                    // recorders; possibly correlating the messages by transaction Id.
                    for (ResponseRecorderHolder rrh : responseRecorderList) {
                        if (rrh.getDestination().isTemp()) {
                            // temp queues are never recorded but when replyTo takes
                            // precedent. They should never be attached to the request destination.
                            continue;
                        }
                        MessagingRecorder rr = protocol.createRecorder(rrh.getDestination(), this, testExec);
                        ResponseRecorderHolder nrrh = new ResponseRecorderHolder(rrh.getDestination());
                        nrrh.setRecorder(rr);
                        if (isCorrelating()) {
                            rr.setTransactionId(request.getTransactionId());
                        }
                        rr.preparePublisher();
                        th.getResponseRecorders().add(nrrh);
                        // Since there is no replyTo, the transaction key
                        // is the transaction Id only.
                        key = new TransactionKey(request.getTransactionId(), null);
                    }
                }
            } catch (Exception ex) {
                // A failure here is logged only, and the transaction is still buffered under
                // whatever key was chosen.
                log.error("Error preparing response recorder: " + ex.getMessage(), ex);
            }
            synchronized (transactionBuffer) {
                if (key == null) {
                    // No match was found, this is a generic recorder
                    // without a replyTo or replying to a temp queue
                    // then the transaction Id will be unique.
                    key = new TransactionKey(request.getTransactionId(), null);
                }
                // Any transaction still held under the same key is closed and processed before it
                // would be overwritten, so its pairs are not lost.
                if (closeTransaction(key, true) != null) {
                    // Except when requests are received at the same
                    // time...which should be sent back in order.
                    log.warn("Simultaneous transactions encountered for " + key + "; the preceding one has been closed.");
                }
                transactionBuffer.put(key, th);
                transactionBufferSize++;
                transactionBuffer.notifyAll();
            }
        }
        // The response destination object is to be used as a hint
        // in order to grab the correct response recorder matching
        // the replyTo destination.
        request.setResponseDestinationObject(key.getResponseDestination());
        return request;
    }
    
    /**
     * Called after the request is sent on. If the forward changed the transaction id, the same
     * holder is also registered under the new id, so responses carrying either id will match.
     */
    public void requestForwarded(RecorderInfoHolder request) {
        TransactionHolder th = null;
        String forwardTransactionId = request.getForwardTransactionId();
        TransactionKey key = new TransactionKey(request.getTransactionId(), request.getResponseDestinationObject());
        TransactionHolder oldTh = null;
        synchronized (transactionBuffer) {
            th = transactionBuffer.get(key);
            if (th == null) {
                log.warn("Unknown transaction Id: " + key);
                return;
            }
            if (forwardTransactionId != null) {
                // Transaction id changed after being forwarded and 
                // changing the forward transaction id.
                oldTh = transactionBuffer.put(new TransactionKey(forwardTransactionId, request.getResponseDestinationObject()), th);
                th.getIds().add(forwardTransactionId);
            }
            transactionBuffer.notifyAll();
        }
        // If the forwarded id was already held by a different transaction, that transaction is
        // closed and processed.
        if (oldTh != null && oldTh != th) {
            // This shouldn't ever happen, but just in case...
            closeTransaction(oldTh, true);
        }
        synchronized (th) {
            if (th.getResponseRecorders().isEmpty()) {
                // This shouldn't happen, bail out.
                return;
            }
            // Only correlating non-temp recorders start listening here. The others were already
            // started in startNewTransaction.
            for (ResponseRecorderHolder rrh : th.getResponseRecorders()) {
                if (isCorrelating() && !rrh.getDestination().isTemp()) {
                    // Set the forward transaction from Id on the response
                    // recorders if the protocol tracks the response with
                    // transaction Ids and the response is not on a temp
                    // queue.
                    rrh.getRecorder().setTransactionId(forwardTransactionId != null ? forwardTransactionId : request.getTransactionId());
                    try {
                        // Prepare the listener for the response.
                        rrh.getRecorder().prepareListener();
                        // Actually start listening for the response.
                        rrh.getRecorder().startRecorder();
                    } catch (Exception ex) {
                        // Something happened while creating a listener,
                        // bail out.
                        log.error("Error starting response recorder: " + ex.getMessage(), ex);
                    }
                }
            }
        }
    }
    
    /**
     * Attaches a response to its transaction and sets the response's forward replyTo and
     * transaction id from the original request. An unmatched response is returned unchanged.
     */
    public RecorderInfoHolder addResponse(RecorderInfoHolder response) {
        TransactionHolder transaction = getTransactionForResponse(response);
        if (transaction == null) {
            // Unknown transaction, missed the request.
            return response;
        }
        synchronized (transaction) {
            // Fill the message pairs for this transaction.
            transaction.getResponses().add(response);
            response.setForwardReplyTo(transaction.getRequest().getReplyTo());
            response.setForwardTransactionId(transaction.getRequest().getTransactionId());
        }
        return response;
    }
    
    /**
     * Closes the transaction once it has reached the configured response limit. A limit of 0 or
     * less means it stays open until it is flushed or displaced.
     */
    public void responseForwarded(RecorderInfoHolder response) {
        TransactionHolder transaction = getTransactionForResponse(response);
        if (transaction == null) {
            // Unknown transaction, missed the request.
            return;
        }
        boolean close = false;
        synchronized (transaction) {
            if (protocol.getMaxResponsesPerTransaction() > 0 &&
            transaction.getResponses().size() >= protocol.getMaxResponsesPerTransaction()) {
                // The max number of responses for this transaction has
                // been reached. Close it now.
                close = true;
            }
        }
        if (close) {
            try {
                closeTransaction(transaction, true);
            } catch (Exception ex) {
                // Could not close, ignore, the failover is supposed
                // to take care of it eventually.
                log.error("Error closing recorders: " + ex.getMessage(), ex);
            }
        }
    }
    
    /**
     * The key with the response's destination is tried first, then the id-only key. Because of how
     * TransactionKey.equals works, any non-null id matches on the id alone.
     */
    private TransactionHolder getTransactionForResponse(RecorderInfoHolder response) {
        List<TransactionKey> keys = new LinkedList<>();
        // First transaction Id with replyTo as Object.
        keys.add(new TransactionKey(response.getTransactionId(), response.getDestinationObject()));
        // Second guess, transaction Id with no replyTo Object.
        keys.add(new TransactionKey(response.getTransactionId(), null));
        synchronized (transactionBuffer) {
            // Find the request matching this response.
            long current = System.currentTimeMillis();
            // Blocks for up to TRANSACTION_BUFFER_MAX_WAIT_TIME, waking on each buffer change,
            // because a response can arrive before its request is registered. The wait releases
            // the buffer lock.
            long end = current + (TRANSACTION_BUFFER_MAX_WAIT_TIME);
            TransactionHolder transaction = null;
            while (current < end) {
                for (TransactionKey tkey : keys) {
                    transaction = transactionBuffer.get(tkey);
                    if (transaction != null) {
                        // Found a matching transaction, move on!
                        if (log.isDebugEnabled()) {
                            log.debug("Matched response ID " + tkey + " to original request Id " + transaction.getRequest().getTransactionId());
                        }
                        return transaction;
                    }
                }
                try {
                    transactionBuffer.wait(end-current);
                } catch (InterruptedException ex) {
                    log.warn("Interrupted while waiting for a request matching IDs: " + keys);
                    // The interrupt flag is restored so callers can still see it.
                    Thread.currentThread().interrupt();
                    return null;
                }
                current = System.currentTimeMillis();
            }
        }
        log.warn("No matching Request was found for response IDs: " + keys);
        return null;
    }
    
    public void flushAllTransactions() {
        // Stops when the map is empty even if the counter says otherwise, so a counter out of sync
        // cannot spin forever.
        while (getTransactionBufferSize() > 0) {
            if (!flushOldestTransaction()) {
                // Just in case... to avoid consuming 100% CPU!
                break;
            }
        }
    }
    
    private TransactionHolder closeTransaction(TransactionKey transactionKey, boolean stopResponseRecorders) {
        TransactionHolder transaction = null;
        synchronized (transactionBuffer) {
            transaction = transactionBuffer.get(transactionKey);
            if (transaction == null) {
                return null;
            }
        }
        closeTransaction(transaction, stopResponseRecorders);
        return transaction;
    }
    
    /**
     * Removes every key mapped to this holder, checking by identity so another transaction's
     * entries are not removed. It then decrements the count once and processes the pairs outside
     * the buffer lock. A second call for the same holder does nothing.
     */
    private void closeTransaction(TransactionHolder transaction, boolean stopResponseRecorders) {
        synchronized (transactionBuffer) {
            if (transaction.closed) {
                return;
            }
            transaction.closed = true;
            for (String id : transaction.getIds()) {
                TransactionKey key = new TransactionKey(id, transaction.getRequest().getResponseDestinationObject());
                if (transactionBuffer.get(key) == transaction) {
                    transactionBuffer.remove(key);
                }
            }
            transactionBufferSize--;
        }
        synchronized (transaction) {
            if (stopResponseRecorders) {
                transaction.stopResponseRecorders();
            }
            processTransaction(transaction);
        }
    }
    
    private boolean flushOldestTransaction() {
        final TransactionHolder transaction;
        synchronized (transactionBuffer) {
            if (transactionBuffer.isEmpty()) {
                // An empty map resets the count to 0, bringing it back in line with the map.
                transactionBufferSize = 0;
                return false;
            }
            // The oldest key is removed here, so a key left behind by a holder closed before
            // cannot be picked again.
            Iterator<TransactionHolder> oldest = transactionBuffer.values().iterator();
            transaction = oldest.next();
            oldest.remove();
        }
        closeTransaction(transaction, true);
        return true;
    }

    private void processTransaction(TransactionHolder transaction) {
        if (protocol != null) {
            protocol.processMessagePairs(transaction.getRequest(), transaction.getResponses());
        }
    }
    
    public void refreshViewer() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (view != null) {
                    view.setPendingCount(getTransactionBufferSize());
                    view.refresh();
                }
            }
        });
    }
    
    private int getTransactionBufferSize() {
        synchronized (transactionBuffer) {
            return transactionBufferSize;
        }
    }
    
    /**
     * One request plus its collected responses, every transaction id it is known by (the original
     * first), and the response recorders it owns.
     */
    private static class TransactionHolder {

        private final RecorderInfoHolder request;
        private final List<RecorderInfoHolder> responses = new LinkedList<>();
        private final List<String> ids = new LinkedList<>(); // Allow forwarded transaction Ids
        private final List<ResponseRecorderHolder> responseRecorders = new LinkedList<>();
        private boolean closed; // Guarded by the transactionBuffer lock

        public TransactionHolder(RecorderInfoHolder request) {
            this.request = request;
            ids.add(request.getTransactionId());
        }

        public RecorderInfoHolder getRequest() {
            return request;
        }

        public List<RecorderInfoHolder> getResponses() {
            return responses;
        }

        public List<ResponseRecorderHolder> getResponseRecorders() {
            return responseRecorders;
        }

        public List<String> getIds() {
            return ids;
        }

        public void stopResponseRecorders() {
            for (ResponseRecorderHolder recorder : getResponseRecorders()) {
                try {
                    recorder.getRecorder().stopRecorder();
                } catch (Exception ex) {
                    // Ignore, the recorder will fail over.
                    // There is not much else that can be done.
                    log.error("Error closing response recorder: " + ex.getMessage(), ex);
                }
            }
        }
    }
    
    private static class ResponseRecorderHolder {

        private final DestinationProperties destination;
        private MessagingRecorder recorder;

        private ResponseRecorderHolder(DestinationProperties destination) {
            this.destination = destination;
        }

        public DestinationProperties getDestination() {
            return destination;
        }

        public MessagingRecorder getRecorder() {
            return recorder;
        }

        public void setRecorder(MessagingRecorder recorder) {
            this.recorder = recorder;
        }
    }
    
    /**
     * Equality uses only transactionId when it is non-null. responseDestination matters only when
     * both ids are null. hashCode follows the same rule to stay consistent.
     */
    private static class TransactionKey { // Simple struct.

        private final String transactionId;
        private final Object responseDestination;

        private TransactionKey(String transactionId, Object responseDestination) {
            this.transactionId = transactionId;
            this.responseDestination = responseDestination;
        }

        public String getTransactionId() {
            return transactionId;
        }

        public Object getResponseDestination() {
            return responseDestination;
        }

        @Override
        public String toString() {
            return "" + transactionId + "@" + responseDestination + "";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TransactionKey that = (TransactionKey) o;

            if (transactionId == null && that.transactionId == null) {
                return (responseDestination != null ? responseDestination.equals(that.responseDestination) : that.responseDestination == null);
            } else if (transactionId != null) {
                return transactionId.equals(that.transactionId);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            if (transactionId != null) {
                return transactionId.hashCode();
            } else {
                return (responseDestination != null ? responseDestination.hashCode() : 0);
            }
        }
    }
}

/*
 * Pairs incoming IDoc requests with the responses that follow them and turns each pair into a
 * recorded transaction. Requests and responses are keyed by the conversation id in their metadata.
 * A request is stored with its arrival time, and each response for that id is collected with its
 * delay since the request as think time. Finalizing an id, either one at a time or for all pending
 * ids, queues a transaction built from the request and its responses and then clears both.
 * getNextTransaction drains that queue and stops once everything is finalized and the queue is
 * empty.
 */
package com.ca.sv.protocol.jcoidoc.server;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.VSEMessageCorrelator;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It is class to correlate sessions together based on conversationId meta data
 */
public class IdocMessageCorrelator implements VSEMessageCorrelator {
    private static final Logger log = LoggerFactory.getLogger(IdocMessageCorrelator.class);

    /**
     * Finalized transactions waiting for getNextTransaction. The queue has no set capacity, so
     * offer does not fail for lack of room.
     */
    private final BlockingQueue<Transaction> transactionQueue;
    private final Map<String, ReceivedRequest> pendingRequests;

    /**
     * Responses per conversation id in arrival order, shared through a synchronized wrapper.
     */
    private final ListMultimap<String, Response> pendingResponses;
    /**
     * Set by finalizeAllTransactions and cleared by a new request or by reset. It is volatile so
     * that the polling loop sees changes made elsewhere.
     */
    private volatile boolean finalized = false;

    IdocMessageCorrelator() {
        transactionQueue = new LinkedBlockingQueue<Transaction>();
        pendingResponses = Multimaps.synchronizedListMultimap(ArrayListMultimap.<String, Response> create());
        pendingRequests = Collections.synchronizedMap(new HashMap<String, ReceivedRequest>());
    }

    /**
     * Discards all pending requests.
     */
    public void clearPendingRequests() {
        pendingRequests.clear();
    }
    
    /**
     * This method will take request or response, based on the operation(request or response) adds to the respective data structures.
     * @param payload
     */
    void handleBodyCarrier(BodyCarrier payload) {
        if (payload instanceof Request) {
            handleRequest((Request) payload);
        } else if (payload instanceof Response) {
            handleResponse((Response) payload);
        } else {
            throw new IllegalArgumentException("Payload type must be either Request or Response");
        }
    }

    /**
     * Method to flush all the pending requests in the conversation queue while persisting them.
     */
    void finalizeAllTransactions() {
        // The lock is held across the whole walk because a synchronized map must be locked by hand
        // while iterating. finalizePreviousTransaction takes the same lock again, which works
        // because Java monitors are reentrant.
        synchronized (pendingRequests) {
            Iterator<Map.Entry<String, ReceivedRequest>> itr = pendingRequests.entrySet().iterator();
            while (itr.hasNext()) {
                String conversationId = itr.next().getKey();
                finalizePreviousTransaction(conversationId);
                itr.remove();
            }
        }
        // Set only after every flushed transaction is in the queue, so a poller that already sees
        // finalized still drains them through the non-empty queue check.
        finalized = true;
    }

    void reset() {
        finalized = false;
    }

    private void handleRequest(Request request) {
        // A new request reopens polling, so getNextTransaction keeps waiting for that request's
        // transaction.
        finalized = false;
        String conversationId = request.getMetaData().get(IdocMessageConverter.CONVERSATION_ID_META_KEY);
        if (log.isDebugEnabled()) {
            log.debug("Adding request for conversation {}", conversationId);
        }
        // A second request with the same id replaces the first without queuing it; responses
        // already collected stay under the id.
        pendingRequests.put(conversationId, new ReceivedRequest(request, System.currentTimeMillis()));
    }

    @SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", justification = "Can't do anything about it.")
    private void finalizePreviousTransaction(String conversationId) {
        // add committed transaction
        synchronized (pendingRequests) {
            if (pendingRequests.get(conversationId) != null) {
                // A transaction is queued only while a request is pending. For an id with no
                // pending request nothing is queued, but its responses are still dropped below.
                transactionQueue.offer(getTransactionFromPending(conversationId));
            }
        }
        pendingResponses.removeAll(conversationId);
    }

    private Transaction getTransactionFromPending(String conversationId) {
        List<Response> responses = pendingResponses.get(conversationId);
        // With no responses, the no-response placeholder is added. For example, a request with
        // zero replies yields a transaction with one response, while a request with two replies
        // yields two.
        if (responses.isEmpty()) {
            responses.add(IdocMessageConverter.getVSENoResponseObject());
        }
        return Transaction.promote(pendingRequests.get(conversationId).request, responses.toArray(new Response[responses.size()]));
    }

    private void handleResponse(Response response) {
        String conversationId = response.getMetaData().get(IdocMessageConverter.CONVERSATION_ID_META_KEY);
        // A response whose id has no pending request fails with IllegalStateException, carrying a
        // resource message that names the id and the response.
        Preconditions.checkState(
                pendingRequests.get(conversationId) != null,
                ModuleVSE.resources.get("jcoidoc.server.IdocMessageCorrelator.EX.noRequestBeforeResponse", new Object[] {
                        conversationId, response }));
        // Think time is the delay in milliseconds since the request arrived; a request at 1000 and
        // a response at 1250 give the spec "250".
        response.setThinkTimeSpec(String.valueOf(System.currentTimeMillis() - pendingRequests.get(conversationId).receivedTime));
        pendingResponses.get(conversationId).add(response);
    }

    /**
     * Waits for the next finalized transaction; returns null once finalized and nothing is left.
     *
     * @return Transaction
     */
    @Override
    public Transaction getNextTransaction() throws InterruptedException {
        Transaction next = null;
        // Polls in one-second slices, so a change to finalized is noticed within about a second.
        // It returns null once finalized with an empty queue.
        while (shouldPollForNext() && next == null) {
            next = transactionQueue.poll(1, TimeUnit.SECONDS);
        }
        return next;
    }

    private boolean shouldPollForNext() {
        return !finalized || !transactionQueue.isEmpty();
    }

    private class ReceivedRequest {
        final Request request;
        final long receivedTime;

        ReceivedRequest(Request request, long receivedTime) {
            this.request = request;
            this.receivedTime = receivedTime;
        }
    }

    /**
     * Method to flush(finalize) specific pending request from conversation queue and persisting them on fly. 
     * @param conversationId
     */
    public void finalizeTransaction(String conversationId) {
        // The request is removed from pendingRequests once queued, so a later finalize for the same
        // id does not queue it again.
        synchronized (pendingRequests) {
            finalizePreviousTransaction(conversationId);
            pendingRequests.remove(conversationId);
        }
    }

}

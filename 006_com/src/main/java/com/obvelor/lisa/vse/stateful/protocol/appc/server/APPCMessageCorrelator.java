package com.obvelor.lisa.vse.stateful.protocol.appc.server;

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

/**
 * Correlates APPC messages together into transactions.
 */
public class APPCMessageCorrelator implements VSEMessageCorrelator {

	/** Queue of completed transactions. */
	private final BlockingQueue<Transaction> transactionQueue;
	/** Map of conversationId to pending request. */
	private final Map<String, Request> pendingRequests;
	/** Map of ConversationId to Response. */
	private final ListMultimap<String, Response> pendingResponses;
	/** flag that indicates that the correlator no longer has any pending requests. */
	private volatile boolean finalized = false;

	/**
	 * Constructor.
	 */
	APPCMessageCorrelator() {
		// Completed transactions are handed to the consumer through this queue by
		// getNextTransaction.
		transactionQueue = new LinkedBlockingQueue<Transaction>();
		// Both maps are synchronized wrappers. Iterating over them still requires holding the
		// wrapper's own lock.
		pendingResponses = Multimaps
			.synchronizedListMultimap( ArrayListMultimap.<String, Response>create() );
		pendingRequests = Collections.synchronizedMap( new HashMap<String, Request>() );
		}

	/**
	 * Handles an incoming bodycarrier. 
	 * @param payload {@link BodyCarrier} representing either a request or response in an APPC transaction.
	 */
	void handleBodyCarrier( BodyCarrier payload ) {
		if ( payload instanceof Request )
			handleRequest( ( Request ) payload );
		else if ( payload instanceof Response )
			handleResponse( ( Response ) payload );
		else
			throw new IllegalArgumentException( "Payload type must be either Request or Response" );
		}

	/** Finalizes all pending transactions in the correlator, moving them to the completed transaction queue. */
	void finalizeAllTransactions() {
		// The wrapper's lock is held for the whole iteration, as synchronizedMap requires.
		// Removing through the iterator avoids a ConcurrentModificationException.
		synchronized( pendingRequests ) {
			Iterator<Map.Entry<String, Request>> itr = pendingRequests.entrySet().iterator();
			while ( itr.hasNext() ) {
				String conversationId = itr.next().getKey();
				finalizePreviousTransaction( conversationId );
				itr.remove();
				}
			}
		// The flag is set only after every pending request has been queued, so a consumer never
		// sees finalized with work still outstanding.
		finalized = true;
		}

	/** Resets the correlator. */
	void reset() {
		finalized = false;
		}

	/**
	 * Handles an incoming request.
	 * @param request a {@link Request}
	 */
	private void handleRequest( Request request ) {
		// A new request reopens the correlator, so getNextTransaction keeps polling after an
		// earlier finalize.
		finalized = false;
		String conversationId = request.getMetaData().get( APPCMessageConverter.CONVERSATION_ID_META_KEY );
		// A new request on a conversation closes the previous exchange on that id: its request and
		// collected responses become one transaction.
		finalizePreviousTransaction( conversationId );
		pendingRequests.put( conversationId, request );
		}

	/**
	 * Finalize the current transaction identified by the conversation id, putting
	 * it on the transaction queue.
	 * 
	 * @param conversationId the id of the conversation to finalize
	 */
	@SuppressFBWarnings( value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", justification = "Can't do anything about it." )
	private void finalizePreviousTransaction( String conversationId ) {
		synchronized( pendingRequests ) {
			// The check and the read of the request happen under one lock, so the request cannot
			// vanish in between.
			if ( pendingRequests.get( conversationId ) != null )
				transactionQueue.offer( getTransactionFromPending( conversationId ) );
			}
		// Responses are discarded even when there was no pending request, so stray responses never
		// leak into the next exchange.
		pendingResponses.removeAll( conversationId );
		}

	/**
	 * Creates a {@link Transaction} from the request and responses in a
	 * conversation
	 * 
	 * @param conversationId conversation identifier.
	 * @return a {@link Transaction}.
	 */
	private Transaction getTransactionFromPending( String conversationId ) {
		// On a multimap, get returns a live view. Adding the no-response object writes it into
		// pendingResponses until removeAll clears it.
		List<Response> responses = pendingResponses.get( conversationId );
		// if the responses are empty, set the flag to send no response back
		// to the APPC client.
		if ( responses.isEmpty() )
			responses.add( APPCMessageConverter.getVSENoResponseObject() );
		return Transaction.promote( 
			pendingRequests.get( conversationId ), 
			responses.toArray( new Response[ responses.size() ] ) 
			);
		}

	/**
	 * Handles an incoming response.
	 * @param response a {@link Response}
	 */
	private void handleResponse( Response response ) {
		String conversationId = response.getMetaData().get( APPCMessageConverter.CONVERSATION_ID_META_KEY );
		// A response with no earlier request on its conversation id fails with
		// IllegalStateException.
		Preconditions.checkState( pendingRequests.get( conversationId ) != null,
			ModuleVSE.resources.get( "appc.server.APPCMessageCorrelator.EX.noRequestBeforeResponse", conversationId, response ) );
		// Adding through the view creates the key's list if needed. Multiple responses per request
		// keep their arrival order.
		pendingResponses.get( conversationId ).add( response );
		}

	/**
	 * Gets the next transaction from the transaction queue.
	 * 
	 * @return a {@link Transaction}, or null once the correlator is finalized and the queue is empty.
	 */
	@Override
	public Transaction getNextTransaction() throws InterruptedException {
		// This returns null only when the correlator is finalized and the queue is empty. Polling
		// in 250 ms slices lets a change of the finalized flag be noticed.
		Transaction next = null;
		// poll for the next transaction while the correlator is not finalized or completed transactions remain.
		while ( shouldPollForNext() && next == null )
			next = transactionQueue.poll( 250, TimeUnit.MILLISECONDS );
		return next;
		}

	private boolean shouldPollForNext() {
		return !finalized || !transactionQueue.isEmpty();
		}

	}

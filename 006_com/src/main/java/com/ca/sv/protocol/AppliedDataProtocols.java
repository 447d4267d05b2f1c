package com.ca.sv.protocol;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.recorder.TrafficMerger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies processing through protocols on the different sides to the transaction information captured.
 */
public class AppliedDataProtocols {

	private static final Logger log = LoggerFactory.getLogger(AppliedDataProtocols.class);

	private TestExec testExec;
	private List<DataProtocol> requestSideDataProtocols;
	private List<DataProtocol> responseSideDataProtocols;

	public AppliedDataProtocols(TestExec testExec, List<DataProtocol> reqDataProtocols, List<DataProtocol> rspDataProtocols) {
		this.testExec = testExec;
		this.requestSideDataProtocols = reqDataProtocols;
		this.responseSideDataProtocols = rspDataProtocols;
	}

	/**
	 * Applies the configured protocol processing on the correlated requests and responses provided by a Conversation iterator.
	 * 
	 * @param convIterator Iterator on the source conversations that need to be processed.
	 * @return A new conversation iterator containing the conversations in the initial one after the protocol processing is applied.
	 */
	public TrafficMerger.ConversationIterator updateConversations(TrafficMerger.ConversationIterator convIterator) {
		// Every conversation is drained and processed eagerly here, so the source iterator is
		// exhausted before this method returns and all transactions are held in memory at once.
		List<TrafficMerger.TransactionIterator> conversations = new ArrayList<TrafficMerger.TransactionIterator>();
		while (convIterator.hasNext()) {
			TrafficMerger.TransactionIterator transIterator = convIterator.next();
			// The protocol lists are applied to every conversation in the same order they were
			// passed to the constructor; an empty list leaves that side unchanged.
			TrafficMerger.Wrapper wrapper = applyDataProtocolsToTransactions(testExec, requestSideDataProtocols, responseSideDataProtocols,
					transIterator); 
			conversations.add(wrapper);
		}
		// The returned iterator walks wrapped copies of the conversations, not the source
		// iterator, so removals through it only affect this list.
		return new ProcessedConversations(conversations.iterator());
	}

	/**
	 * Applies the configured protocol processing on the stateless transactions provided by a Transaction iterator.
	 * 
	 * @param statelessTransIterator Iterator on the source transactions that need to be processed.
	 * @return A new transaction iterator containing the transactions in the initial one after the protocol processing is applied.
	 */
	public TrafficMerger.TransactionIterator updateStatelessTransactions (TrafficMerger.TransactionIterator statelessTransIterator) {
		// Stateless transactions are drained eagerly just like conversations; the result is a new
		// wrapper, not the source iterator.
		return applyDataProtocolsToTransactions(testExec, requestSideDataProtocols, responseSideDataProtocols, statelessTransIterator);
	}

	/**
	 * Mutates the transaction in place: each request-side protocol sees the request as left by the
	 * previous one, so list order decides the result.
	 */
	private void applyDataProtocols(TestExec testExec, List<DataProtocol> requestSideDataProtocols, List<DataProtocol> responseSideDataProtocols, Transaction transaction) {
		Request request = transaction.getRequest();
		for (DataProtocol dataProtocol : requestSideDataProtocols) {
			if (log.isDebugEnabled())
				log.debug("Applying request side protocol : " + dataProtocol.getClass().getName());
			dataProtocol.updateRequest(testExec, request);
		}

		List<Response> responses = transaction.getResponses();
		// Every response in the transaction gets the full response-side chain; a transaction with
		// no responses only has its request processed.
		for (Response response : responses) {
			for (DataProtocol dataProtocol : responseSideDataProtocols) {
				if (log.isDebugEnabled())
					log.debug("Applying response side protocol : " + dataProtocol.getClass().getName());
				dataProtocol.updateResponse(testExec, response);
			}
		}
	}

	private TrafficMerger.Wrapper applyDataProtocolsToTransactions(TestExec testExec, List<DataProtocol> requestSideDataProtocols, List<DataProtocol> responseSideDataProtocols, TrafficMerger.TransactionIterator transIterator) {
		List<Transaction> transactions = new ArrayList<Transaction>();
		while (transIterator.hasNext()) {
			Transaction transaction = transIterator.next();
			applyDataProtocols(testExec, requestSideDataProtocols, responseSideDataProtocols, transaction);
			transactions.add(transaction);
		}
		// The token pattern is carried over from the source iterator so the rebuilt conversation
		// keeps the original one.
		TrafficMerger.Wrapper wrapper = new TrafficMerger.Wrapper(transactions, transIterator.getTokenPattern());
		return wrapper;
	}

	/**
	 * Plain pass-through over the list of processed conversations; it adds no behaviour of its
	 * own.
	 */
	private class ProcessedConversations implements TrafficMerger.ConversationIterator {
		private final Iterator<TrafficMerger.TransactionIterator> conversationIterator;

		public ProcessedConversations(Iterator<TrafficMerger.TransactionIterator> importedConversations) {
			this.conversationIterator = importedConversations;
		}

		@Override
		public boolean hasNext() {
			return conversationIterator.hasNext();
		}

		@Override
		public TrafficMerger.TransactionIterator next() {
			return conversationIterator.next();
		}

		@Override
		public void remove() {
			conversationIterator.remove();
		}
	}

}

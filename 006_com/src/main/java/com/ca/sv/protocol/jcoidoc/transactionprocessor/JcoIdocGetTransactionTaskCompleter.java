/*
 * Handles the outcome of a transaction fetch: a fetched transaction is processed and another fetch
 * is scheduled, so fetches run one at a time in a loop.
 */
package com.ca.sv.protocol.jcoidoc.transactionprocessor;

import com.google.common.base.Preconditions;
import com.obvelor.lisa.concurrent.TaskCompleter;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JcoIdocGetTransactionTaskCompleter extends
		TaskCompleter<JcoIdocGetTransactionTask, Transaction> {
	private static final Logger log = LoggerFactory.getLogger(JcoIdocGetTransactionTaskCompleter.class);

	private TransactionProcessor transactionProcessor;
	private JcoIdocTransactionProcessor taskManager;

	public JcoIdocGetTransactionTaskCompleter(JcoIdocGetTransactionTask task,
			TransactionProcessor transactionProcessor,
			JcoIdocTransactionProcessor taskManager) {
		super(task);
		this.transactionProcessor = transactionProcessor;
		this.taskManager = taskManager;
	}

	@Override
	protected void complete(Transaction result) {
		Preconditions.checkNotNull(getTask());
		transactionProcessor.processTransaction(result);
		// Scheduling comes after processing, so transactions are handled one after another. If
		// processTransaction throws, this method schedules no next fetch.
		taskManager.scheduleGetTransactionTask();
	}

	/**
	 * Only logs the failure; it schedules no new fetch.
	 */
	protected void handleFailure(Throwable t) {
		log.error(
				"Failure detected while attempting to fetch transaction from message handler.",
				t);
	}

}

package com.obvelor.lisa.vse.stateful.protocol.appc.gettransactiontaskframework;

import com.google.common.base.Preconditions;
import com.obvelor.lisa.concurrent.TaskCompleter;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs after a fetch task finishes: passes the transaction to the processor and then asks the
 * manager for another fetch, which keeps the fetch loop going.
 */
class APPCGetTransactionTaskCompleter extends TaskCompleter<APPCGetTransactionTask, Transaction> {

	/** The logger */
	private static final Logger log = LoggerFactory.getLogger(APPCGetTransactionTaskCompleter.class);

	/** Consumer of transactions this manager handles. */
	private TransactionProcessor transactionProcessor;
	
	/** Manager used to schedule the next task. */
	private APPCTransactionProcessor appcTaskManager;
	

	/**
	 * Constructor for APPCGetTransactionTaskCompleter
	 * @param task The task that this completer is for.
	 * @param transactionProcessor The consumer for the transactions provided, must not be null.
	 * @param appcTaskManager  The appc manager need to schedule new tasks, must not be null.
	 */
	public APPCGetTransactionTaskCompleter(APPCGetTransactionTask task, TransactionProcessor transactionProcessor, APPCTransactionProcessor appcTaskManager) {
		super(task);
		this.transactionProcessor = transactionProcessor;
		this.appcTaskManager = appcTaskManager;
	}

	@Override
	protected void complete(Transaction result) {
		Preconditions.checkNotNull(this.getTask());
		// The result can be null if the provider returned null; it is passed on unchecked.
		transactionProcessor.processTransaction(result);
		// Scheduling comes after processing, so transactions reach the processor one at a time, in
		// fetch order.
		appcTaskManager.scheduleGetTransactionTask();
	}

	/**
	 * After a failure no new task is scheduled here, so the fetch loop ends until
	 * startProcessing() is called again.
	 */
	protected void handleFailure(Throwable t) {
		log.error("Failure detected while attempting to fetch transaction from message handler.", t);
	}
	
	

}

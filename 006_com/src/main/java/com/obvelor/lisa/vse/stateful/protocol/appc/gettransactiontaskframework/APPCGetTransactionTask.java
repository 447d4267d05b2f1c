/*
 * Fetches one transaction from its TransactionProvider each time it runs. Its constructor builds
 * its completer, which passes the result to the TransactionProcessor and asks
 * APPCTransactionProcessor to schedule the next fetch, so each completed task chains the next one.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.gettransactiontaskframework;

import com.obvelor.lisa.concurrent.Task;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;
import com.obvelor.lisa.vse.stateful.model.TransactionProvider;

class APPCGetTransactionTask extends Task<Transaction> {

	/** The completer that handles the results of this task */
	private APPCGetTransactionTaskCompleter completer;
	
	/** Producer that this task should consume messages from */
	private TransactionProvider transactionProvider;

	
	public APPCGetTransactionTask(APPCTransactionProcessor appcTaskManager, TransactionProvider messageHandler, TransactionProcessor txnProcessor) {
		this.transactionProvider = messageHandler;
		this.completer = new APPCGetTransactionTaskCompleter(this, txnProcessor, appcTaskManager);
	}

	@Override
	public Transaction call() throws Exception {
		// Returns whatever the provider returns, null included.
		return transactionProvider.getNextTransaction();
	}

	@Override
	public APPCGetTransactionTaskCompleter getCompleter() {
		return this.completer;
	}
	
	
}

/*
 * Fetches one transaction from the provider on a task manager thread. Its completer then passes
 * the result to the processor and schedules the next fetch.
 */
package com.ca.sv.protocol.jcoidoc.transactionprocessor;

import com.obvelor.lisa.concurrent.Task;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;
import com.obvelor.lisa.vse.stateful.model.TransactionProvider;

class JcoIdocGetTransactionTask extends Task<Transaction> {

	private JcoIdocGetTransactionTaskCompleter completer;
	private TransactionProvider transactionProvider;

	public JcoIdocGetTransactionTask(JcoIdocTransactionProcessor taskManager,
			TransactionProvider transactionProvider,
			TransactionProcessor transactionProcessor) {
		this.transactionProvider = transactionProvider;
		// Each task builds its own completer and passes itself in, so the completer can reach it
		// through getTask.
		this.completer = new JcoIdocGetTransactionTaskCompleter(this,
				transactionProcessor, taskManager);
	}

	@Override
	public Transaction call() throws Exception {
		return transactionProvider.getNextTransaction();
	}

	@Override
	public JcoIdocGetTransactionTaskCompleter getCompleter() {
		return completer;
	}

}

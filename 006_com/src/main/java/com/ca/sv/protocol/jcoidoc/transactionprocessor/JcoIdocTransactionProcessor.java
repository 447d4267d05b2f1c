/*
 * Drives a repeating fetch-and-process loop on the default task manager, taking transactions from
 * the provider and passing them to the processor.
 */
package com.ca.sv.protocol.jcoidoc.transactionprocessor;

import com.obvelor.lisa.concurrent.TaskManager;
import com.obvelor.lisa.concurrent.TaskManagers;
import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;
import com.obvelor.lisa.vse.stateful.model.TransactionProvider;

public class JcoIdocTransactionProcessor {

	private TaskManager<JcoIdocGetTransactionTask> taskManager;
	private TransactionProvider producer;
	private TransactionProcessor consumer;
	/**
	 * Starts true so nothing is scheduled before startProcessing; the flag is volatile.
	 */
	private volatile boolean stopped;

	public JcoIdocTransactionProcessor(TransactionProvider producer,
			TransactionProcessor consumer) {
		this.producer = producer;
		this.consumer = consumer;

		this.taskManager = TaskManagers.getDefaultManager();
		this.stopped = true;
	}

	public void startProcessing() {
		this.stopped = false;
		this.taskManager.startProcessing();
		// Submits the first fetch; after that, each completed fetch submits the next one.
		scheduleGetTransactionTask();
	}

	public void stopProcessing() {
		// Set before the manager stops, so a completer that finishes now submits no further task.
		this.stopped = true;
		this.taskManager.stopProcessing();
	}

	void scheduleGetTransactionTask() {
		// Called by the completer after each transaction; does nothing once processing has
		// stopped.
		if (!stopped) {
			this.taskManager.submitTask(new JcoIdocGetTransactionTask(this,
					this.producer, this.consumer));
		}
	}
}

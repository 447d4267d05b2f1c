package com.obvelor.lisa.vse.stateful.protocol.appc.gettransactiontaskframework;

import com.obvelor.lisa.concurrent.TaskManager;
import com.obvelor.lisa.concurrent.TaskManagers;
import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;
import com.obvelor.lisa.vse.stateful.model.TransactionProvider;

/**
 * Drives a loop in which each completed fetch schedules the next one, until stopProcessing() is
 * called.
 */
public class APPCTransactionProcessor {
		
		/** Responsible for processing the tasks */ 
		private TaskManager<APPCGetTransactionTask> taskManager;
		
		/** Producer that provides transactions to this processor */
		private TransactionProvider producer;
		
		/** Consumer that this processor provides transactions to */
		private TransactionProcessor consumer;

		/** Indicates we have been stopped or not */
		private volatile boolean stopped;

		/**
		 * Constructor for APPCTransactionProcessor
		 * @param producer The producer of transactions, this task is using, must not be null.
		 * @param consumer The consumer the process the transactions produced by this task, must not be null.
		 */
		public APPCTransactionProcessor(TransactionProvider producer, TransactionProcessor consumer) {
			this.producer = producer;
			this.consumer = consumer;
			this.taskManager = TaskManagers.getDefaultManager();
			// Starts stopped, so no task is submitted until startProcessing().
			this.stopped = true;
		}

		/**
		 * Start this processor thus fetching transactions from the producer, and consuming them
		 */
		public void startProcessing() {
			// Must be cleared before scheduling, or scheduleGetTransactionTask() would submit
			// nothing.
			stopped = false;
			taskManager.startProcessing();
			scheduleGetTransactionTask();
		}

		/**
		 * Stop the processor from fetching tasks from the producer
		 */
		public void stopProcessing() {
			// A task already running still completes, but its call to scheduleGetTransactionTask()
			// then submits nothing.
			stopped = true;
			taskManager.stopProcessing();
		}

		/**
		 * Submits a task that fetches the next transaction from the producer,
		 * unless this processor has been stopped.
		 */
		void scheduleGetTransactionTask() {
			// The flag is volatile, so a change made on one thread is seen by task threads.
			if (!stopped) {
				taskManager.submitTask(new APPCGetTransactionTask(this, producer, consumer));
			}
		}
	}

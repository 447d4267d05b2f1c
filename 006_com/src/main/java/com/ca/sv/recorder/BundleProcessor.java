/*
 * Feeds a bundle's transactions into the first detecting transport recorder of a builder session
 * on a background single-thread executor, so the session receives them much as it would during a
 * live recording. startProcessing hands the recorder this object's counters, starts detection and
 * submits one task that registers this producer, converts and adds each transaction, then
 * deregisters and stops detection. The worker thread and callers of getStatus share the counters,
 * the error list and the task's Future. stopProcessing deregisters, shuts the executor down with
 * bounded waits and stops detection on the first recorder.
 */
package com.ca.sv.recorder;

import com.ca.sv.bundle.Bundle;
import com.ca.sv.bundle.BundleProcessorInfo;
import com.ca.sv.bundle.BundleTransaction;
import com.ca.sv.transbundle.VseBundleTransaction;
import com.ca.sv.vsbuilder.DetectingTransportRecorder;
import com.ca.sv.vsbuilder.VSBuilderSession;
import com.ca.sv.vsbuilder.VSBuilderSessionTxnProducer;
import com.google.common.base.Preconditions;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.recorder.DefaultCounter;
import com.obvelor.lisa.vse.stateful.recorder.TransactionCounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes bundles by feeding their transactions through a builder session,
 * similar to a recording.
 * 
 */
public final class BundleProcessor implements VSBuilderSessionTxnProducer {
	private static final Logger log = LoggerFactory.getLogger(BundleProcessor.class);

	private String processorKey;
	private String sessionKey;
	private VSBuilderSession builderSession;
	private Bundle bundle;

	/**
	 * Both counters are handed to the transport recorder through setCounters in startProcessing,
	 * so getStatus reports whatever values that recorder keeps in them; neither is reset between
	 * runs.
	 */
	private TransactionCounter transactionCount = new DefaultCounter();
	private TransactionCounter sessionCounter = new DefaultCounter();
	/**
	 * Synchronized because the worker thread appends while other threads read through getStatus,
	 * which returns an unmodifiable view of this same list, not a copy.
	 */
	private List<RecordingError> errors = Collections.synchronizedList(new ArrayList<RecordingError>());

	private ExecutorService processor;
	/**
	 * Stays null until the first successful start, and this is what getStatus reads as
	 * NOT_STARTED.
	 */
	private Future<?> processingTask;

	public BundleProcessor(String processorKey, VSBuilderSession builderSession, Bundle bundle, String sessionKey) {
		Preconditions.checkNotNull(processorKey);
		Preconditions.checkNotNull(sessionKey);
		Preconditions.checkNotNull(builderSession);
		Preconditions.checkNotNull(bundle);

		this.processorKey = processorKey;
		this.sessionKey = sessionKey;
		this.builderSession = builderSession;
		this.bundle = bundle;
	}

	/**
	 * Retrieves the status of the current processing attempt. Use to check progress.
	 */
	public BundleProcessorInfo getStatus() {
		// For example, if there are no transport recorders, startProcessing returns before
		// submitting, so the status stays NOT_STARTED while the error list gains a message. A run
		// that hit a caught exception still ends as FINISHED.
		BundleProcessorInfo.ProcessorStatus status = 
				this.processingTask == null ? BundleProcessorInfo.ProcessorStatus.NOT_STARTED :
					this.processingTask.isDone() ? BundleProcessorInfo.ProcessorStatus.FINISHED
							: BundleProcessorInfo.ProcessorStatus.IN_PROCESS;
		
		return new BundleProcessorInfo(this.processorKey, status, this.transactionCount.getValue(),
				this.sessionCounter.getValue(), 
				Collections.unmodifiableList(this.errors), 
				this.sessionKey);
	}

	/**
	 * Kicks off attempt to process the bundle. This mimics a recording
	 * operation by funneling the transactions found in the bundle through the
	 * first detecting transport recorder of the builder session.
	 * 
	 */
	public synchronized void startProcessing() {
		// Only a task that is still running blocks a restart; a finished one may be started again,
		// and its errors and counts carry over into the new run.
		if (this.processingTask != null && !this.processingTask.isDone()) {
			throw new IllegalStateException("Processor is already running and cannot be started again.");
		}
		// Reports the problem through the error list rather than throwing, so callers must check
		// getStatus to notice it.
		if (this.builderSession.getDetectingTransportRecorders().size() == 0) {
			this.errors.add(new RecordingError("Could not process bundle as Builder Session provided has no transport protocols."));
			return;
		}
		
		DetectingTransportRecorder transport = 
				this.builderSession.getDetectingTransportRecorders().get(0); 
		// Counters and detection are set up before the task is submitted, so every transaction the
		// task adds goes to a recorder that is already detecting.
		transport.setCounters(this.sessionCounter, this.transactionCount);  
		transport.startDetection();
		// Reuses the existing executor unless it was never created or stopProcessing has shut it
		// down.
		prepareExecutor();
		this.processingTask = this.processor.submit(() -> {
			this.builderSession.registerActiveProducer(this);
			try {
			List<BundleTransaction> txns = this.bundle.getTransactions();
			// Null entries are skipped without an error. A transaction that cannot be converted is
			// logged by id and the loop moves on to the next one.
			txns.forEach(t -> {
				if (t == null) {
					return;
				}
				Transaction vseTxn = VseBundleTransaction.toTransaction(t);
				if (vseTxn == null) {
					this.errors.add(new RecordingError("Could not convert bundle transaction "
							+ t.getId() + " to a VSE transaction to add to the session"));
				} else  {
					transport.addUnparsedTransaction(vseTxn);
				}
			});
			
			} catch (RuntimeException e) {
				// A runtime exception ends the loop early, and the remaining transactions are not
				// added. It is caught here so that the deregister and stopDetection steps below
				// still run.
				log.error("An error occurred while processing bundle transactions.", e);
				this.errors.add(new RecordingError(
						"An error occurred while processing bundle transactions " + e.getMessage()));
			}
			this.builderSession.deregisterActiveProducer(this);
			try {
				transport.stopDetection();
			} catch (Exception e) {
				log.error("An error occurred while while finalizing content detection.", e);
				this.errors.add(new RecordingError(
						"An error occurred while while finalizing content detection " + e.getMessage()));
			}
		});
	}

	/**
	 * Deregisters and shuts down only while the executor is live, but stopDetection on the first
	 * recorder is called whether or not processing was ever started.
	 */
	public void stopProcessing() {
		if (this.processor != null && !this.processor.isShutdown()) {
			this.builderSession.deregisterActiveProducer(this);
			shutdownExecutor();
		}
		try {
			if (this.builderSession.getDetectingTransportRecorders() != null
					&& this.builderSession.getDetectingTransportRecorders().size() > 0) {
				DetectingTransportRecorder tp = this.builderSession.getDetectingTransportRecorders().get(0);
				tp.stopDetection();
			}	
		} catch (Exception e) {
			log.error("An error occurred while finalizing content detection.", e);
			this.errors.add(new RecordingError(
					"An error occurred while while finalizing content detection " + e.getMessage()));
		}
	}
	
	private synchronized void prepareExecutor() {
		if (this.processor == null || this.processor.isShutdown()) {
			// A single thread guarantees that one bundle run executes at a time on this processor.
			this.processor = Executors.newSingleThreadExecutor();
		}
	}

	private synchronized void shutdownExecutor() {
		// Two-stage shutdown: it waits up to 2 seconds for the task, then interrupts it and waits
		// up to 2 more, so a call can block about 4 seconds before the error is recorded.
		this.processor.shutdown();
		try {
			if (!this.processor.awaitTermination(2, TimeUnit.SECONDS)) {
				this.processor.shutdownNow();
				if (!this.processor.awaitTermination(2, TimeUnit.SECONDS)) {
					this.errors.add(
							new RecordingError("Unable to stop Bundle processor in a timely manner."));
				}
			}
		} catch (InterruptedException ie) {
			this.processor.shutdownNow();
			// Restores the interrupt flag so the caller's thread still sees the interruption.
			Thread.currentThread().interrupt();
		}
	}

}

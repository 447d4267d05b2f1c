/*
 * Records live traffic from a single BundleRecorderTransport into a Bundle. start installs an
 * error handler and gives the transport a TxSink. Each transaction the transport delivers to that
 * sink is wrapped, dropped if binary filtering applies, and otherwise added to the bundle and
 * counted. The recording id, the transport's JSON config and the bundle id are captured at
 * construction, so they survive serialization after the transient transport, bundle and test
 * context are lost.
 */
package com.ca.sv.remote;

import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.bundle.Bundle;
import com.ca.sv.bundle.BundleRecorderTransport;
import com.ca.sv.bundle.BundleRecording;
import com.ca.sv.bundle.BundleResponse;
import com.ca.sv.bundle.BundleTransaction;
import com.ca.sv.bundle.TransactionSink;
import com.ca.sv.recorder.RecordingError;
import com.ca.sv.transbundle.VseBundleTransaction;
import com.obvelor.lisa.annotations.vse.processors.persistence.VSEObjectInfo;
import com.obvelor.lisa.exception.InformativeException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.extensions.VseExtensionMetaData;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.DefaultCounter;
import com.obvelor.lisa.vse.stateful.recorder.TransactionCounter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records transactions to a bundle using a given transport protocol.
 *
 */
class BundleRecorder implements Serializable {
	private static final long serialVersionUID = 7113973059282655285L;

	private static final Logger log = LoggerFactory.getLogger(BundleRecorder.class);
	
	// whether transactions with binary content are left out of the bundle
	private final boolean excludeBinary;

	private String recordingId;
	private transient BundleRecorderTransport transport;
	/**
	 * Taken from the transport in the constructor so the protocol config is still available after
	 * the transport itself has been dropped.
	 */
	private LisaJSON transportConfig;
	private transient Bundle bundle;
	private String bundleId;

	// this is used to report the recording status.
	private TransactionCounter transactionCounter = new DefaultCounter();

	private List<RecordingError> errors = Collections.synchronizedList(new ArrayList<RecordingError>());
	private transient TestExec testExec;

	/**
	 * The constructor calls methods on transport and bundle, so both must be non-null when it is
	 * called.
	 */
	BundleRecorder(String recordingId, BundleRecorderTransport transport, 
			Bundle bundle, TestExec testExec, boolean excludeBinary) {
		this.recordingId = recordingId;
		this.transport = transport;
		this.bundle = bundle;
		this.testExec = testExec;
		this.transportConfig = transport.getIdentifiableJSON();
		this.bundleId = bundle.getId();
		this.excludeBinary = excludeBinary;
	}

	/**
	 * Retrieves the status of the current recording session. Use to check progress.
	 */
	public BundleRecording getStatus() {
		return new BundleRecording(this.recordingId, 
				this.transactionCounter.getValue(), 
				Collections.unmodifiableList(this.errors));
	}

	public synchronized void start() {
		// The constructor already dereferences transport, so this branch is only reached on an
		// instance whose transient transport was lost.
		if (this.transport == null) {
			this.errors.add(new RecordingError("No valid transport protocol found."));			
			return;
		}

		String tpName = getTpName(this.transport);
		transport.setErrorHandler(new ErrorHandler(tpName, this.errors));
		try {
			// The sink holds the same bundle and counter, so getStatus counts only the
			// transactions actually added to the bundle.
			transport.startRecording(this.testExec, new TxSink(bundle, this.transactionCounter, excludeBinary));
		} catch (Exception ex) {
			log.error("An error occurred while starting the recorder.", ex);
			this.errors.add(new RecordingError("An error occurred while starting the recorder for transport protocol "
					+ tpName, ex));			
			// Stops the transport and detaches the handler so a failed start does not keep sending
			// errors into this recording.
			stopTransportRecording();
		}
	}

	private String getTpName(BundleRecorderTransport tp) {
		// Unlike Recorder, this looks up the transport object's own class, and falls back to
		// "UNKNOWN" when no annotation is found.
		VSEObjectInfo info = VseExtensionMetaData.findVSEObjectInfoByClass(tp.getClass());
		return (info != null) ? info.getId() : "UNKNOWN";
	}
	
	public synchronized void stop() {
		stopTransportRecording();
	}
		
	/**
	 * Stop the transport recording and detach its error handler.
	 * 
	 */
	private void stopTransportRecording() {
			// Shared by stop and by the failure path of start.
			transport.stopRecording();
			transport.setErrorHandler(null);
	}
	
	String getId() {
		return recordingId;
	}
	
	LisaJSON getProtocolConfig() {
		return this.transportConfig;
	}
	
	String getBundleId() {
		return this.bundleId;
	}
	
	private static class ErrorHandler implements TransportProtocol.ErrorHandler {
		private String tpName;
		private List<RecordingError> errors;
		private static final String ERROR_PREFIX = "An error occurred while performing the recording for transport protocol ";

		private ErrorHandler(String tpName, List<RecordingError> errors) {
			this.tpName = tpName;
			this.errors = errors;
		}

		public void handleException(String message, Throwable th) {
			log.error(message, th);
			// Informative exceptions are recorded by message alone; any other throwable is also
			// kept as the cause.
			if (th instanceof InformativeException) {
				this.errors.add(new RecordingError(
						ERROR_PREFIX + tpName + ": " + th.getMessage()));
			} else {
				this.errors.add(new RecordingError(
						ERROR_PREFIX + tpName + ": " + th.getMessage(), th));
			}
		}
	}
	
	/**
	 * Bridges transport output into the bundle; it is created once per start call.
	 */
	private static class TxSink implements TransactionSink {
		private final boolean excludeBinary;
		private Bundle bundle;
		private TransactionCounter transactionCounter;
		
		private TxSink(Bundle bundle, TransactionCounter transactionCounter, boolean excludeBinary) {
			this.bundle = bundle;
			this.transactionCounter = transactionCounter;
			this.excludeBinary = excludeBinary;
		}

		@Override
		public void addTransaction(Transaction txn) {
			BundleTransaction btxn = new VseBundleTransaction(txn);
			// A transaction is kept unless filtering is on and it is binary. For example, with
			// excludeBinary true, a text request with one binary response is dropped and not
			// counted.
			if (!excludeBinary || !isBinary(btxn)) {
				bundle.addTransaction(btxn);
				transactionCounter.bump();
			}
		}		
	}
	
	/**
	 * Checks the request first, then each response from getResponses(true), and returns true at
	 * the first binary part found. With no responses, the result depends only on the request.
	 */
	protected static boolean isBinary(BundleTransaction bundleTransaction) {
		if (bundleTransaction.getRequest().getBinary()) {
			return true;
		}

		List<BundleResponse> responses = bundleTransaction.getResponses(true);

		for (BundleResponse response : responses) {
			if (response.getBinary()) {
				return true;
			}
		}

		return false;
	}
	
}

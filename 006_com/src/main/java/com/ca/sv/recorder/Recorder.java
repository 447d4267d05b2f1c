/*
 * Runs a live recording across every detecting transport recorder of a builder session, giving
 * each one an error handler and counters that all recorders share. beginRecording starts the
 * recorders in list order and, if one fails, rolls back that recorder and every earlier one.
 * stopRecording stops all of them, collects every failure and rethrows the first, wrapped in a
 * message with the failure count. getStatus builds a snapshot from the counters and the shared
 * error list. Because builderSession and testExec are transient, a deserialized instance has a
 * null session, so beginRecording returns at once and stopRecording only runs its final failure
 * check.
 */
package com.ca.sv.recorder;

import com.ca.sv.vsbuilder.DetectingTransportRecorder;
import com.ca.sv.vsbuilder.VSBuilderSession;
import com.ca.sv.vsbuilder.VSBuilderSessionTxnProducer;
import com.obvelor.lisa.annotations.vse.processors.persistence.VSEObjectInfo;
import com.obvelor.lisa.exception.InformativeException;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.extensions.VseExtensionMetaData;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.DefaultCounter;
import com.obvelor.lisa.vse.stateful.recorder.TransactionCounter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Recorder class runs the actual recording.
 * 
 */
public final class Recorder implements Serializable, VSBuilderSessionTxnProducer {
	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(Recorder.class);

	/**
	 * VSBuilderSession is not serializable.
	 */
	private transient VSBuilderSession builderSession;
	private String sessionKey;
	private String recordingKey;

	/**
	 * The same two counters are given to every recorder, so the reported totals cover all
	 * protocols together.
	 */
	private TransactionCounter transactionCount = new DefaultCounter();
	private TransactionCounter sessionCounter = new DefaultCounter();
	/**
	 * Each TransportProtocolErrorHandler gets this same list, so errors from every protocol, and
	 * from starting and stopping, appear in one status.
	 */
	private List<RecordingError> errors = Collections.synchronizedList(new ArrayList<RecordingError>());
	private transient TestExec testExec;

	public Recorder(String sessionKey, String recordingKey, VSBuilderSession builderSession) {
		this.sessionKey = sessionKey;
		this.recordingKey = recordingKey;
		this.builderSession = builderSession;
		// One test execution context is built from the session's project and passed to every
		// recorder's startRecording.
		this.testExec = ProjectUtils.createTestExec(builderSession.getProject());
	}

	/**
	 * Retrieves the status of the current recording session. Use to check progress.
	 */
	public Recording getStatus() {
		return new Recording(this.recordingKey, 
				this.transactionCount.getValue(), 
				this.sessionCounter.getValue(), 
				Collections.unmodifiableList(this.errors), 
				this.sessionKey);
	}

	public synchronized void beginRecording() {
		if (this.builderSession == null) {
			return;
		}
		List<DetectingTransportRecorder> detectingTpList = this.builderSession.getDetectingTransportRecorders();
		if (detectingTpList == null || detectingTpList.size() <= 0) {
			return;
		}

		// i counts only recorders that started successfully, because it advances after all three
		// calls succeed. If recorder k throws, indices 0 to k-1 are exactly the ones to roll back.
		int i = 0;
		while (i < detectingTpList.size()) {
			DetectingTransportRecorder tp = detectingTpList.get(i);
			String tpName = getTpName(tp);
			tp.setErrorHandler(new TransportProtocolErrorHandler(tpName, this.errors));
			tp.setCounters(this.sessionCounter, this.transactionCount);
			try {
				tp.startDetection();
				tp.startRecording(this.testExec);
				// Registration happens once per started recorder. For example, with three
				// recorders where the third fails, it has run twice, and the rollback loop
				// deregisters twice after cleaning up the failed one.
				this.builderSession.registerActiveProducer(this);
				i++; // increment here so we can easily cleanup the ones that started successfully.
			} catch (Exception ex) {
				log.error("An error occurred while starting the recorder.", ex);
				this.errors.add(new RecordingError(
						"An error occurred while starting the recorder for transport protocol " + tpName, ex));

				// cleanup this one first since it didn't start properly.
				cleanupTpRecording(tp);
				// cleanup earlier ones, if any.
				for (int j = 0; j < i; j++) {
					DetectingTransportRecorder tp1 = detectingTpList.get(j);
					cleanupTpRecording(tp1);
					this.builderSession.deregisterActiveProducer(this);
				}
				// After a rollback the later recorders are never started, so a failed start leaves
				// no recorder running.
				return;
			}
		}
	}

	/**
	 * Attempts to retrieve the id from the VSEObjectInfo annotation for the
	 * implementation provided. If it is unable to do so, it simply returns
	 * "UNKNOWN."
	 */
	private String getTpName(DetectingTransportRecorder tp) {
		// Looks up the annotation by the recorder's transport class, not the recorder's own class.
		VSEObjectInfo info = VseExtensionMetaData.findVSEObjectInfoByClass(tp.getTransportClass());
		return (info != null) ? info.getId() : "UNKNOWN";
	}

	/**
	 * Stop the recorder and the detector and do what's needed to free it up (for
	 * the next round).
	 */
	private void cleanupTpRecording(DetectingTransportRecorder tp) {
		// Only IOException from stopDetection is caught and recorded, so stopRecording, cleanup
		// and removing the handler still run for that case.
		try {
			tp.stopDetection();
		} catch (IOException e) {
			log.error("An error occurred while stopping the content detector.", e);
			this.errors.add(new RecordingError(
					"An error occurred while stopping the recorder for transport protocol " + getTpName(tp), e));
		}
		tp.stopRecording();
		tp.cleanup();
		// Detaching the handler stops later transport errors from landing in this recorder's error
		// list.
		tp.setErrorHandler(null);
	}

	public synchronized void stopRecording() {
		Throwable failure = null;
		int failureCount = 0;
		if (this.builderSession != null) {
			// Deregisters once, whatever the number of recorders beginRecording registered for.
			this.builderSession.deregisterActiveProducer(this);
			List<DetectingTransportRecorder> detectingTpList = this.builderSession.getDetectingTransportRecorders();
			if (detectingTpList != null && detectingTpList.size() > 0) {
				// Within one recorder, a failure in stopDetection still stops the recording and
				// clears its error handler.
				for (DetectingTransportRecorder tp : detectingTpList) {
					try {
						// The inner finally ensures stopRecording and handler removal run even if
						// stopDetection throws. The outer catch then records the failure and moves
						// on to the next recorder, so one failure never leaves later recorders
						// running.
						try {
							tp.stopDetection();
						} finally {
							tp.stopRecording();
							tp.setErrorHandler(null);
						}
					} catch (Exception ex) {
						log.error("An error occurred while stopping the recorder.", ex);
						this.errors.add(new RecordingError(
								"An error occurred while stopping the recorder for transport protocol " + getTpName(tp),
								ex));
						failureCount++;
						if (failure == null)
							failure = ex;
					}
				}
			}
		}

		if (failure != null) {
			// For example, two failures give "2 errors occurred while stopping the recorder...",
			// with the first exception as the cause.
			String errCntMsg = failureCount + " error" + ((failureCount > 1) ? "s" : "");
			throw new RuntimeException(
					errCntMsg + " occurred while stopping the recorder. The first exception is " +
							"listed as the cause here.  See the logs and/or recording status for more.", failure);
		}
	}

	public String getSessionKey() {
		return sessionKey;
	}

	/**
	 * Routes asynchronous transport errors into the recorder's shared error list, tagged with the
	 * protocol id.
	 */
	private static class TransportProtocolErrorHandler implements TransportProtocol.ErrorHandler {
		private String tpName;
		private List<RecordingError> errors;

		private TransportProtocolErrorHandler(String tpName, List<RecordingError> errors) {
			this.tpName = tpName;
			this.errors = errors;
		}

		public void handleException(String message, Throwable th) {
			log.error(message, th);
			// An InformativeException is stored with its message only. Any other throwable is also
			// kept as the error's cause.
			if (th instanceof InformativeException) {
				this.errors.add(new RecordingError(
						"An error occurred while performing the recording for transport protocol " + tpName + ": "
								+ th.getMessage()));
			} else {
				this.errors.add(new RecordingError(
						"An error occurred while performing the recording for transport protocol " + tpName + ": "
								+ th.getMessage(),
						th));
			}
		}
	}
}

/*
 * Receives IDoc document lists from the SAP connector, renders each document to XML and routes it
 * by the current service mode. Recording feeds both requests and responses to the correlator,
 * playback only queues requests, and live invocation does both for requests. Responses in
 * recording and live invocation finalize their correlator transaction by conversation id.
 * Consumers pull queued requests through getNextRequest and finished transactions through
 * getNextTransaction. Shutdown clears the queue and enqueues a sentinel request, which makes every
 * later getNextRequest call return null.
 */
package com.ca.sv.protocol.jcoidoc.server;

import com.ca.sv.protocol.jcoidoc.IdocRequestMessage;
import com.ca.sv.protocol.jcoidoc.IdocResponseMessage;
import com.ca.sv.protocol.jcoidoc.ServiceMode;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.util.StrUtil;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocXMLProcessor;
import com.sap.conn.idoc.jco.JCoIDoc;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcoIdocHandler implements IdocHandler {

	private static final Logger log = LoggerFactory.getLogger(JcoIdocHandler.class);
	private IdocMessageCorrelator idocMessageCorrelator;
	/**
	 * Caps the size of pendingRequests. It is read once from the system property
	 * lisa.vse.sap.request.queue.size, with 2500 passed as the fallback. When the queue is full,
	 * put blocks the receiving thread until a consumer takes a request.
	 */
	private static final int MAX_PENDING_REQUESTS = StrUtil.safeIntValue(
			System.getProperty("lisa.vse.sap.request.queue.size"), 2500);
	private BlockingQueue<Request> pendingRequests;
	private String clientRfcDestinationName;
	private String requestIdentifierXpaths;
	private String operationNameXpaths;
	private String responseIdentifierXpaths;
	/**
	 * A sentinel that getNextRequest compares by identity; its contents are never read.
	 */
	private static final Request SHUTDOWN_FLAG = new Request();
	/**
	 * Held in an AtomicReference so that a mode set by setServiceMode is seen by the thread that
	 * processes received IDocs.
	 */
	private AtomicReference<ServiceMode> currentServiceMode;

	private JcoIdocHandler(String operationNameXpaths, String requestIdentifierXpaths, String responseIdentifierXpaths,
			String clientRfcDestinationName, ServiceMode serviceMode) {

		this.idocMessageCorrelator = new IdocMessageCorrelator();
		this.pendingRequests = new LinkedBlockingQueue<>(MAX_PENDING_REQUESTS);
		// Starts as RECORDING and is overwritten with the given mode just below. Unlike
		// setServiceMode, this path does not clear the queue, which is empty at this point anyway.
		this.currentServiceMode = new AtomicReference<>(ServiceMode.RECORDING);
		this.clientRfcDestinationName = clientRfcDestinationName;
		currentServiceMode.set(serviceMode);
		this.requestIdentifierXpaths = requestIdentifierXpaths;
		this.responseIdentifierXpaths = responseIdentifierXpaths;
		this.operationNameXpaths = operationNameXpaths;
	}

	public static JcoIdocHandler createIdocHandler(String operationNameXpaths, String requestIdentifierXpaths,
			String responseIdentifierXpaths, String clientRfcDestinationName, ServiceMode serviceMode) {

		return new JcoIdocHandler(operationNameXpaths, requestIdentifierXpaths, responseIdentifierXpaths,
				clientRfcDestinationName, serviceMode);
	}

	@Override
	public void requestStop() {

		log.debug("Stop requested");
		stopProcessing();
	}

	@Override
	public void resumePlayback() {
		log.debug("resuming playback");
		log.debug("cleared pendingRequests " + pendingRequests.size());
		// Drops requests queued before playback resumes, including a queued shutdown sentinel, so
		// getNextRequest blocks for new requests again instead of returning null.
		pendingRequests.clear();
		log.debug("cleared pendingRequests " + pendingRequests.size());
		setServiceMode(ServiceMode.PLAYBACK);
	}

	private void stopProcessing() {
		log.debug("requesting corelator to finalize all transactions");
		idocMessageCorrelator.finalizeAllTransactions();
		log.debug("clearing the request queue.");
		// Clearing first leaves room in the queue, so the sentinel put does not normally wait on a
		// full queue.
		pendingRequests.clear();
		addShutdownFlag();
	}

	private void addShutdownFlag() {
		try {
			pendingRequests.put(SHUTDOWN_FLAG);
		} catch (InterruptedException e) {
			log.error("InterruptedException attempting to put shutdown on processing queue ?? ", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getClientRfcDestinationName() {
		return clientRfcDestinationName;
	}

	@Override
	public void setServiceMode(ServiceMode serviceMode) {
		log.debug("Setting service mode for rfcDestinationName " + clientRfcDestinationName + " : "
				+ serviceMode.getName());
		currentServiceMode.set(serviceMode);

		// Entering playback discards queued requests; switching to any other mode keeps them.
		if (serviceMode == ServiceMode.PLAYBACK) {
			pendingRequests.clear();
		}
	}

	@Override
	public void onIdocReceived(IDocDocumentList idocDocumentList, boolean isRequest) {
		log.debug("number of documents {}", idocDocumentList.getNumDocuments());
		// An exception on a document is logged and the remaining documents are still processed;
		// the first failure is then rethrown to the caller.
		RuntimeException failure = null;
		try {
			int numDocuments = idocDocumentList.getNumDocuments();
			// The XML processor is fetched once per list. A failure here lands in the outer catch
			// and replaces any failure recorded for a single document.
			final IDocXMLProcessor processor = JCoIDoc.getIDocFactory().getIDocXMLProcessor();
			for (int i = 0; i < numDocuments; i++) {
				if (log.isDebugEnabled()) {
					log.debug("Scheduling IDoc processing, {} of {}", i, numDocuments);
				}

				try {
					String idocXml = processor.render(idocDocumentList.get(i));
					processIDocXml(idocXml, isRequest);
				} catch (Exception e) {
					log.error("Failed to process IDoc " + i + " of " + numDocuments, e);
					// Only the first failure is kept. With three documents where document 1 fails,
					// documents 0 and 2 are still processed and the thrown message reads "Failed
					// to process IDoc 1 of 3".
					if (failure == null) {
						failure = new RuntimeException("Failed to process IDoc " + i + " of " + numDocuments, e);
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to process IDoc list", e);
			failure = new RuntimeException("Failed to process IDoc list", e);
		}
		if (failure != null) {
			throw failure;
		}
	}

	private void processIDocXml(String idocXML, boolean isRequest) {
		// Responses received in playback are dropped, as is any IDoc received in a mode not tested
		// here.
		if (this.currentServiceMode.get() == ServiceMode.RECORDING) {
			handleRecording(idocXML, isRequest);
		} else if (this.currentServiceMode.get() == ServiceMode.PLAYBACK && isRequest) {
			handlePlayback(idocXML);
		} else if (this.currentServiceMode.get() == ServiceMode.LIVE_INVOCATION) {
			handleLiveInvocation(idocXML, isRequest);
		}
	}

	private void handlePlayback(String idocXML) {

		log.debug("Adding request to pendingRequests for playback");
		// The correlator's pending requests are cleared before each playback request. The same
		// Request object is then both queued and handed to the correlator.
		idocMessageCorrelator.clearPendingRequests();
		IdocRequestMessage idocMessage = new IdocRequestMessage(operationNameXpaths, requestIdentifierXpaths, idocXML);
		Request request = (Request) IdocMessageConverter.convertIdoc(idocMessage);
		log.debug("Queue size before put: {}", pendingRequests.size());
		try {
			// Blocks while the queue holds MAX_PENDING_REQUESTS entries. An interrupt is rethrown
			// unchecked, and onIdocReceived then records it as this document's failure.
			pendingRequests.put(request);
		} catch (InterruptedException e) {
			log.error("InterruptedException attempting to put idoc on processing queue ?? ", e);
			throw new RuntimeException(e);
		}
		log.debug("Queue size after put: {}", pendingRequests.size());

		idocMessageCorrelator.handleBodyCarrier(request);
	}

	private void handleRecording(String idocXML, boolean isRequest) {
		if (isRequest) {
			idocMessageCorrelator.handleBodyCarrier(IdocMessageConverter
					.convertIdoc(new IdocRequestMessage(operationNameXpaths, requestIdentifierXpaths, idocXML)));
		} else {
			createResponseAndFinalizeTransaction(idocXML);
		}
	}

	private void createResponseAndFinalizeTransaction(String idocXML) {
		IdocResponseMessage idocResponseMessage = new IdocResponseMessage(responseIdentifierXpaths, idocXML);
		if (log.isDebugEnabled()) {
			log.debug("created response {}", idocResponseMessage.getConversationId());
		}
		// The response goes to the correlator before its transaction is finalized, so the
		// finalized transaction includes it.
		idocMessageCorrelator.handleBodyCarrier(IdocMessageConverter.convertIdoc(idocResponseMessage));
		idocMessageCorrelator.finalizeTransaction(idocResponseMessage.getConversationId());
	}

	private void handleLiveInvocation(String idocXML, boolean isRequest) {
		if (isRequest) {
			IdocRequestMessage idocRequest = new IdocRequestMessage(operationNameXpaths, requestIdentifierXpaths,
					idocXML);
			if (log.isDebugEnabled()) {
				log.debug("adding request to corelator {}", idocRequest.getConversationId());
			}
			idocMessageCorrelator.handleBodyCarrier(IdocMessageConverter.convertIdoc(idocRequest));

			// The request XML is converted a second time for the queue rather than reusing the
			// object already given to the correlator.
			Request r = (Request) IdocMessageConverter
					.convertIdoc(new IdocRequestMessage(operationNameXpaths, requestIdentifierXpaths, idocXML));
			try {
				pendingRequests.put(r);
			} catch (InterruptedException e) {
				log.error("InterruptedException attempting to put idoc on processing queue ?? ", e);
				throw new RuntimeException(e);
			}
		} else {
			createResponseAndFinalizeTransaction(idocXML);
		}
	}

	@Override
	public Transaction getNextTransaction() throws InterruptedException {
		// Delegates to the correlator and may throw InterruptedException while waiting.
		return idocMessageCorrelator.getNextTransaction();
	}

	@Override
	public Request getNextRequest() {
		Request pendingRequest = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("pendingRequests size {}", pendingRequests.size());
			}
			// take blocks until either a request or the shutdown sentinel arrives.
			pendingRequest = pendingRequests.take();
			if (pendingRequest != SHUTDOWN_FLAG) {
				return pendingRequest;
			}
			// The sentinel is put back so that every other consumer, and every later call, also
			// sees it and returns null.
			addShutdownFlag();
		} catch (InterruptedException e) {
			// On interrupt, the thread's interrupt flag is restored and null is returned, the same
			// result as after shutdown.
			Thread.currentThread().interrupt();
		}
		if (log.isDebugEnabled()) {
			log.debug("Returning null");
		}
		return null;
	}

	@Override
	public String toString() {
		return "JcoIdocHandler [clientRfcDestinationName=" + clientRfcDestinationName + ", requestIdentifierXpaths="
				+ requestIdentifierXpaths + ", operationNameXpaths=" + operationNameXpaths
				+ ", responseIdentifierXpaths=" + responseIdentifierXpaths + ", currentServiceMode="
				+ currentServiceMode + "]";
	}

}

/*
 * Bridges a live CPIC client to the agent controller. run accepts a conversation, reads the
 * client's requests and hands each one to the controller's client queue, blocking until it is
 * delivered. It then loops, taking the responses that other threads push in through process. Each
 * response's payload is sent back on the accepted conversation, its control state is replayed to
 * the client, and more client requests are read whenever the response shows the live server is now
 * receiving. shutDown ends the loop by queuing a sentinel compared by reference, then waits on a
 * latch that process arms and the loop releases.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.agent;

import COM.ibm.eNetwork.cpic.CPIC;
import COM.ibm.eNetwork.cpic.CPICControlInformationReceived;
import COM.ibm.eNetwork.cpic.CPICReturnCode;
import COM.ibm.eNetwork.cpic.CPICSyncLevel;

import com.obvelor.lisa.annotations.NonNls;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CPICServerProxy extends APPCAgentProxy implements Runnable, APPCServer {
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Vendor Ltd.  All rights reserved";
	private static final Logger log = LoggerFactory.getLogger(CPICServerProxy.class);
	private final CPIC cpic = new CPIC();
	/**
	 * One return-code holder shared by the cmaccp and cmesl calls; each call overwrites it and
	 * nothing in this class reads it back.
	 */
	private final CPICReturnCode returnCode = new CPICReturnCode(0);
	/**
	 * Null until run accepts a conversation; every later send, receive, confirm, flush and
	 * sync-level query uses this id.
	 */
	private byte[] liveClientConversationId = null;
	/**
	 * Set from each forwarded request's return code; with liveServerHasEnded it stops both receive
	 * loops in isLiveClientSending and isLiveServerReceiving.
	 */
	private boolean liveClientHasEnded = false;
	private boolean liveServerHasEnded = false;
	/**
	 * Gates the sync-level query in prepareRequestForAgentController.
	 */
	private boolean firstRequest = true;
	/**
	 * Last request handed to the controller; isLiveClientSending reads its status and conversation
	 * state.
	 */
	private CPICMessage currentClientRequest = null;
	/**
	 * Last response taken from the queue; sending, control handling and isLiveServerReceiving all
	 * read it.
	 */
	private CPICMessage currentServerResponse = null;
	/**
	 * Bounded by the configured capacity, so put in process blocks while the run loop is behind.
	 */
	private final BlockingQueue<CPICMessage> responseQueue = new LinkedBlockingQueue<>(AppcAgentProperties.getMessageQueueCapacity());
	/**
	 * Starts at zero so shutDown returns at once if process was never called; process swaps in a
	 * count of one, and the run loop counts it down on taking SHUTDOWN_MESSAGE.
	 */
	private CountDownLatch queueLatch = new CountDownLatch(0);
	/**
	 * Sentinel recognised by reference only, so no real response can be mistaken for it.
	 */
	private final CPICMessage SHUTDOWN_MESSAGE = new CPICMessage();

	public CPICServerProxy() {
		if (log.isInfoEnabled()) {
			log.info("Message queue capacity:{}", AppcAgentProperties.getMessageQueueCapacity());
		}
	}

	/**
	 * Establish a connection with CPICClient , and forward the requests to
	 * VSEServer. Cycle through receiving/forwarding requests and
	 * receiving/sending responses. When live client stops sending requests and
	 * live server ends, clean-up and shutdown
	 */
	@Override
	public void run() {

		liveClientConversationId = startAcceptingConversation();

		// The first batch is read and forwarded, then further batches while the client's state
		// shows it is still sending.
		List<CPICMessage> requests = receiveRequests();
		forwardToAgentController(requests);

		receiveMoreRequestsBasedOnLiveClientState();

		// Each taken response either ends the thread, when it is the sentinel, or is sent back; a
		// null from an interrupted take falls through to processCurrentServerMessage, which skips
		// it.
		while (true) {
			currentServerResponse = fetchResponse();

			if (checkIfFinishedAndReleaseLatch()) {
				log.info("agentServer thread shut down.");
				return;
			}
			processCurrentServerMessage();
		}
	}

	/**
	 * Counting down lets a shutDown caller blocked in waitForLatch resume.
	 */
	private boolean checkIfFinishedAndReleaseLatch() {
		if (currentServerResponse == SHUTDOWN_MESSAGE) {
			queueLatch.countDown();
			log.debug("latch counted down");
			return true;
		} else
			log.debug("Not a shutdown message");
		return false;
	}

	/**
	 * Returns null on interruption instead of propagating it.
	 */
	private CPICMessage fetchResponse() {
		try {
			return responseQueue.take();
		} catch (InterruptedException e) {
			log.error("Error in picking up message from responseQueue", e);
		}
		return null;
	}

	/**
	 * Requests go one at a time: each is queued to the controller, waitForDelivery blocks, then
	 * any status control message for it is handled before the next one. This keeps control replies
	 * in step with their requests.
	 */
	private void forwardToAgentController(List<CPICMessage> requests) {

		for (CPICMessage request : requests) {

			currentClientRequest = request;

			prepareRequestForAgentController(request);

			APPCAgentController.getInstance().addToClientQueue(request);
			if (log.isDebugEnabled()) {
				log.debug("waiting for delivery for {}", request);
			}

			waitForDelivery();
			log.debug("request delivered");
			handleControlMessageForPreviousMessageDelivered();

		}

	}

	private void prepareRequestForAgentController(CPICMessage request) {

		liveClientHasEnded = CPICUtil.partnerProgramHasEnded(request.getReturnCode());

		if (firstRequest)
			setupSyncLevel(request);
	}

	/**
	 * cmesl reads the sync level of the accepted conversation into a CPICSyncLevel, which is
	 * stored on the request as an int.
	 */
	private void setupSyncLevel(CPICMessage request) {

		CPICSyncLevel syncLevel = new CPICSyncLevel();
		cpic.cmesl(liveClientConversationId, syncLevel, returnCode);
		request.setSyncLevel(syncLevel.intValue());
		log.debug("syncLevel set to {}", syncLevel.intValue());
	}

	/**
	 * Returns one or two messages, or an empty list when fetchNextRequest finds no matching
	 * pairing.
	 */
	private List<CPICMessage> receiveRequests() {

		List<CPICMessage> requests = new ArrayList<>();

		CPICMessage liveClientRequest1 = receiveOneRequest();
		log.debug("request1  {}", liveClientRequest1);

		log.debug("needToFetchControlInfo {}", needToFetchControlInformation(liveClientRequest1));
		if (needToFetchControlInformation(liveClientRequest1))
			fetchNextRequest(liveClientConversationId, requests, liveClientRequest1);
		else
			requests.add(liveClientRequest1);

		log.debug("Returning request {}", requests.size());
		return requests;
	}

	/**
	 * Example: data with status 0 and return code 0 means status may follow on a separate receive,
	 * so the answer is true. A message without payload needs a second read only when its return
	 * code is an error.
	 */
	private boolean needToFetchControlInformation(CPICMessage liveClientRequest) {
		if (liveClientRequest.getPayload() != null)
			return (liveClientRequest.getStatusReceived() == 0 &&
					liveClientRequest.getReturnCode() == 0);
		else
			return CPICUtil.isErrorReturnCode(liveClientRequest.getReturnCode());
	}

	private void fetchNextRequest(byte[] liveClientConversationId, List<CPICMessage> requests, CPICMessage liveClientRequest1) {
		log.debug("Fetching next request");
		CPICMessage liveClientRequest2 = receiveOneRequest();
		log.debug("request2 {}", liveClientRequest2);
		// A second message without payload carries only status. Its nonzero status, or else its
		// nonzero return code, is folded into the first, so one request goes on. An error followed
		// by partner-ended keeps both, and any other pairing adds nothing.
		if (liveClientRequest2.getPayload() == null) {
			if (liveClientRequest1.getStatusReceived() == 0 &&
					liveClientRequest2.getStatusReceived() != 0) {
				liveClientRequest1.setStatusReceived(liveClientRequest2.getStatusReceived());
				requests.add(liveClientRequest1);
			} else if (liveClientRequest1.getReturnCode() == 0 &&
					liveClientRequest2.getReturnCode() != 0) {
				liveClientRequest1.setReturnCode(liveClientRequest2.getReturnCode());
				requests.add(liveClientRequest1);

			} else if (CPICUtil.isErrorReturnCode(liveClientRequest1.getReturnCode())
					&& CPICUtil.partnerProgramHasEnded(liveClientRequest2.getReturnCode())) {
				requests.add(liveClientRequest1);
				requests.add(liveClientRequest2);
			}

		} else {
			// A second message with payload is a separate request, so both go on in receive order.
			requests.add(liveClientRequest1);
			requests.add(liveClientRequest2);
		}
	}

	/**
	 * Each received message gets its session key refreshed and its conversation state recorded
	 * before the message is returned.
	 */
	private CPICMessage receiveOneRequest() {

		log.debug("receiving message");
		CPICMessage message = CPICUtil.receiveRequest(liveClientConversationId);
		CPICUtil.updateVseSessionKey(message.getLiveClientConversationId(), message);
		int conversationState = CPICUtil.extractConversationState(message.getLiveClientConversationId());
		if (log.isDebugEnabled())
			log.debug("Client Conversation State {}", CPICUtil.getConversationState(conversationState));
		message.setLiveClientConversationState(conversationState);
		return message;
	}

	private byte[] startAcceptingConversation() {
		log.debug("startAcceptingConversation");
		// A fresh id is allocated and cmaccp accepts the incoming conversation on it.
		byte[] liveClientConversationId = CPICUtil.createConversationId();
		cpic.cmaccp(liveClientConversationId, returnCode);
		log.debug("now accepting conversation");
		return liveClientConversationId;
	}

	/**
	 * Call cmflus, set keepRunning to false, queue a shutdown message and
	 * wait until the latch is released.
	 */
	@Override
	public void shutDown() {
		// Flushing first pushes buffered data to the client. keepRunning is cleared before the
		// sentinel is queued so process adds nothing behind it; add, unlike put, throws
		// IllegalStateException if the queue is full.
		cpic.cmflus(liveClientConversationId, CPICUtil.createReturnCodeOK());
		keepRunning.set(false);
		responseQueue.add(SHUTDOWN_MESSAGE);
		log.debug("queued SHUTDOWN_MESSAGE");
		waitForLatch();
	}

	/**
	 * An interruption is logged and shutDown returns without waiting further.
	 */
	private void waitForLatch() {
		try {
			queueLatch.await();
		} catch (InterruptedException e) {
			log.error("Error", e);
		}
	}

	@Override
	public void process(CPICMessage message) {

		// Responses arriving after shutDown has begun are dropped.
		if (!keepRunning.get()) {
			return;
		}

		// A new latch is armed only once the previous one has been released, so repeated calls
		// before shutDown share one latch.
		if (queueLatch.getCount() == 0) {
			queueLatch = new CountDownLatch(1);
		}

		log.debug("process message received updating currentServerMessage {}", message);
		try {
			responseQueue.put(message);
		} catch (InterruptedException e) {
			log.error("Error in queueing response {}", message, e);
		}
	}

	/**
	 * Runs the proxy on its own thread.
	 */
	public static void main(String[] args) {
		CPICServerProxy server = new CPICServerProxy();
		(new Thread(server)).start();
	}

	private void processCurrentServerMessage() {
		if (isNullOrShutdown()) return;

		sendTheResponse();
		receiveMoreRequestsBasedOnLiveServerState();
	}

	/**
	 * Order is payload, then control state, then telling the controller the response went out.
	 */
	private void sendTheResponse() {
		sendPayload();
		processControlResponse();

		APPCAgentController.getInstance().responseSent();
	}

	private void sendPayload() {
		log.debug("sendPayload");
		// Empty payloads send nothing, so no control request or confirm is issued for them here;
		// processControlResponse still runs afterwards.
		if (currentServerResponse.getPayload() == null || currentServerResponse.getPayload().length == 0) {
			log.debug("payload is null or empty {} ", currentServerResponse);
			return;
		}
		log.debug("sending payload");
		CPICMessage sendStatus = CPICUtil.sendMessageAndFlushForConversationId(currentServerResponse, liveClientConversationId);
		log.debug("Response sent back with returnCode,controlInfo {},{}", sendStatus.getReturnCode(), sendStatus.getControlInformationReceived());
		// Control information reported by the send is turned into a request and published to the
		// controller.
		if (CPICUtil.isControlMessageNeeded(sendStatus)) {
			sendControlRequest(sendStatus);
		}

		if (CPICUtil.isConfirmNeeded(currentServerResponse))
			processConfirmIfNeeded(currentServerResponse);
	}

	private void sendControlRequest(CPICMessage sendStatus) {
		sendStatus.setAsRequest();
		log.debug("Sending control request {}", sendStatus);
		APPCAgentController.getInstance().publishStatusControlRequest(sendStatus);
	}

	private void processControlResponse() {
		processControlResponse(currentServerResponse);
	}

	/**
	 * Branches are checked in order and only the first match acts, so an error return code wins
	 * even if the message also carries confirm status.
	 */
	private void processControlResponse(CPICMessage response) {

		log.debug("processControlResponse {}", response);
		if (CPICUtil.isErrorReturnCode(response.getReturnCode())) {
			log.debug("Sending back error");
			CPICUtil.sendError(liveClientConversationId);
		} else if (response.isConfirmStatus()) {
			log.debug("handling confirmation");
			CPICUtil.handleConfirmation(liveClientConversationId, response.getReturnCode());
		} else if (CPICUtil.isRequestToSendReceived(response)) {
			log.debug("Sending a request to send");
			CPICUtil.executeRequestToSend(liveClientConversationId);
		} else if (CPICUtil.partnerProgramHasEnded(response.getReturnCode())) {
			log.debug("Handling live server end.");
			liveServerHasEnded = true;
			processLiveServerEnd();
		}
	}

	/**
	 * cmcfm asks the client to confirm. The reply is wrapped as a confirm-status request and may
	 * be joined by one further receive through fetchNextRequest. Each result is published as a
	 * status control request, not queued as a normal request.
	 */
	private void processConfirmIfNeeded(CPICMessage currentResponse) {
		if (CPICUtil.isConfirmNeeded(currentResponse)) {
			CPICControlInformationReceived controlInfo = CPICUtil.createControlInformationReceived(0);
			CPICReturnCode returnCode = CPICUtil.createReturnCodeOK();
			cpic.cmcfm(liveClientConversationId, controlInfo, returnCode);
			CPICMessage confirmRequest = CPICMessage.createConfirmStatusMessageRequest(liveClientConversationId, controlInfo, returnCode);
			List<CPICMessage> requests = new ArrayList<>();
			fetchNextRequest(liveClientConversationId, requests, confirmRequest);

			for (CPICMessage request : requests) {
				prepareRequestForAgentController(request);
				APPCAgentController.getInstance().publishStatusControlRequest(request);
			}
		}
	}

	private boolean isNullOrShutdown() {
		if (currentServerResponse == null || currentServerResponse == SHUTDOWN_MESSAGE) {
			log.debug(" message is {}, normal processing skipped", currentServerResponse == null ? "null" : " the SHUTDOWN_MESSAGE");
			return true;
		}
		return false;

	}

	/**
	 * The controller is told the response was sent, the conversation named by the response is
	 * deallocated with flush, and then the controller is shut down.
	 */
	private void processLiveServerEnd() {
		APPCAgentController.getInstance().responseSent();
		CPICUtil.deallocateFlush(currentServerResponse.getLiveClientConversationId());
		log.debug("Initiating shutdown");
		APPCAgentController.getInstance().shutDown();
	}

	/**
	 * When the server turns to receiving, the client gets the turn: one batch is always read, then
	 * more while the client keeps sending.
	 */
	private void receiveMoreRequestsBasedOnLiveServerState() {
		if (isLiveServerReceiving()) {
			log.debug("Live server is receiving , receive request");

			receiveAndForwardMoreRequests();
			receiveMoreRequestsBasedOnLiveClientState();
		}
	}

	private void receiveMoreRequestsBasedOnLiveClientState() {
		while (isLiveClientSending())
			receiveAndForwardMoreRequests();
		log.debug("Done receiving messages");
	}

	private void receiveAndForwardMoreRequests() {
		log.debug("Receiving more requests");
		List<CPICMessage> requests = receiveRequests();
		forwardToAgentController(requests);
	}

	/**
	 * Handles at most one status control message per delivered request, using the same branches as
	 * a server response.
	 */
	private void handleControlMessageForPreviousMessageDelivered() {
		CPICMessage message = fetchStatusControlMessage();
		if (message != null)
			processControlResponse(message);
		else
			log.debug("No control response received");
	}

	@Override
	public void reset() {
	}

	/**
	 * Throws when no response has been taken yet; processCurrentServerMessage rules out null
	 * before this is reached.
	 */
	private boolean isLiveServerReceiving() {

		if (currentServerResponse != null) {
			return CPICUtil.isPartnerProgramReceiving(currentServerResponse.getStatusReceived(),
					currentServerResponse.getLiveServerConversationState()) && !liveClientHasEnded && !liveServerHasEnded;
		} else {
			String errorMsg = "Cannot determine receive mode based on live server state as lastResponseReceived is null.";
			log.error(errorMsg);
			throw new RuntimeException(errorMsg);
		}
	}

	/**
	 * The client counts as sending while its last conversation state is not receiving and neither
	 * side has ended. Throws if no request was forwarded yet, for example when the first read
	 * yields an empty batch.
	 */
	private boolean isLiveClientSending() {

		if (currentClientRequest != null) {
			return !CPICUtil.isPartnerProgramReceiving(currentClientRequest.getStatusReceived(),
					currentClientRequest.getLiveClientConversationState()) && !liveClientHasEnded && !liveServerHasEnded;
		} else {
			String errorMsg = "Agent cannot determine receive mode as lastRequestReceived is null";
			log.error(errorMsg);
			throw new RuntimeException(errorMsg);
		}
	}
}

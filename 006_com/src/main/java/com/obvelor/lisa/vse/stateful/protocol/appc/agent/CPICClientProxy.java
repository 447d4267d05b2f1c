/*
 * Relays requests from the agent to a live CPIC server and hands the server's replies to
 * APPCAgentController. Callers queue messages with process(), and a single thread running run()
 * takes them one at a time. For each one it sends the payload, creating and allocating the server
 * conversation on first use, then applies any control indication. When the live client is waiting
 * to receive, it pulls server responses and forwards them one by one. After each forwarded
 * response it calls waitForDelivery and then applies any status control message to the live
 * server. shutDown() enqueues a sentinel and blocks on a latch that run() releases when it
 * dequeues that sentinel, so requests queued before it are handled first.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.agent;

import COM.ibm.eNetwork.cpic.CPIC;
import COM.ibm.eNetwork.cpic.CPICControlInformationReceived;
import COM.ibm.eNetwork.cpic.CPICReturnCode;

import com.obvelor.lisa.annotations.NonNls;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CPICClientProxy extends APPCAgentProxy implements Runnable, APPCClient {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";
	
	private static final Logger log = LoggerFactory.getLogger( CPICClientProxy.class );
	
	/**
	 * Null until the first payload send initializes and allocates a conversation. It is reset to
	 * null when either step fails, so a later payload retries.
	 */
	private byte[] liveServerConversationId = null;
	private final CPICEndpoint destinationEndpoint;
	private final CPIC cpic = new CPIC();
	
	/**
	 * Set by run() before each request is processed. Helpers read it rather than taking
	 * parameters.
	 */
	private CPICMessage currentClientRequest = null;
	/**
	 * The last response forwarded. isLiveServerSending reads it to decide whether another receive
	 * round is needed.
	 */
	private CPICMessage currentServerResponse = null;
	
	/**
	 * Capacity is read once, at construction. process() blocks in put while the queue is full.
	 */
	private final BlockingQueue<CPICMessage> requestQueue = new LinkedBlockingQueue<CPICMessage>(AppcAgentProperties.getMessageQueueCapacity());
	/**
	 * Starts at zero, so shutDown() returns at once if process() was never called. Otherwise
	 * process() replaces it with a one-count latch.
	 */
	private CountDownLatch queueLatch = new CountDownLatch( 0 );
	/**
	 * Compared by identity, so only this instance ends the loop; a distinct empty message is
	 * processed normally.
	 */
	private final CPICMessage SHUTDOWN_MESSAGE = new CPICMessage();
	
	/**
	 * Both flags stop the receive loops once set. Nothing in this class clears liveClientHasEnded,
	 * and reset() leaves both untouched.
	 */
	private boolean liveServerHasEnded = false;
	private boolean liveClientHasEnded = false;
	
	public CPICClientProxy( CPICEndpoint endpoint ) {
		destinationEndpoint = endpoint;
	}
	
	@Override
	public void run() {
		// The sentinel is the only way out: an interrupted take returns null, which
		// processCurrentClientMessage skips, and the loop then takes again.
		while ( true ) {
			CPICMessage nextRequest = fetchRequest();
			
			if( checkIfFinishedAndReleaseLatch( nextRequest ) ) {
				log.info( "agentClient shut down." );
				return;
			}
			
			// Must be assigned before processing, because every send and receive helper reads the
			// field.
			currentClientRequest = nextRequest;
			processCurrentClientMessage();
		}
	}

	private CPICMessage fetchRequest() {
		try {
			return requestQueue.take();
		} catch ( InterruptedException e ) {
			log.error( "Interrupted requestQueue take", e );
			return null;
		}
	}
	
	private boolean checkIfFinishedAndReleaseLatch( CPICMessage nextRequest ) {
		if( nextRequest == SHUTDOWN_MESSAGE ) {
			queueLatch.countDown();
			return true;
		}
		return false;
	}
	
	private void processCurrentClientMessage() {
		// A null here comes from an interrupted take in fetchRequest.
		if ( isNullOrShutdown() ) return;

		sendTheRequest();
		// Receiving happens only after the send and control steps, and only if the live client is
		// in a receiving state.
		receiveResponsesBasedOnLiveClientState();
	}
	
	private boolean isNullOrShutdown() {
		if ( currentClientRequest != null && currentClientRequest != SHUTDOWN_MESSAGE ) {
			return false;
		}
		
		log.debug( "Current client message is null or SHUTDOWN, processing skipped/defered" );
		 return true;
	}

	/**
	 * The payload must be sent before the control request. requestSent is reported only after both
	 * are done, unless the live client end has already reported it.
	 */
	private void sendTheRequest() {
		sendPayload();
		processControlRequest();
		if ( !liveClientHasEnded ) {
			APPCAgentController.getInstance().requestSent();
		}
	}

	private void sendPayload() {		
		// Requests without a payload skip sending entirely, so no conversation is allocated for
		// them; only the control handling runs.
		if ( currentClientRequest.getPayload() != null ) {
			CPICMessage sendStatus = processSendPayloadOnly();
			log.debug( "Request sent sendStatus {} ", sendStatus );
			
			if( CPICUtil.isControlMessageNeeded( sendStatus )) {
				sendControlResponse( sendStatus );
			}
			
			if ( CPICUtil.isConfirmNeeded( currentClientRequest ) ) {
				processConfirm();
			}
		}
	}
	
	private void processControlRequest() {
		// With a payload and an error code, processedError already sent the error during
		// sendPayload. Returning here avoids sending it a second time.
		if ( currentClientRequest.getPayload() != null && CPICUtil.isErrorReturnCode( currentClientRequest.getReturnCode() ) ) return;
		processControlRequest( currentClientRequest );
	}
	
	private void processControlRequest( CPICMessage request ) {
		log.debug( "processControlRequest" );

		// Only the first matching case runs, in this order: error, confirm, request to send,
		// partner ended.
		if ( CPICUtil.isErrorReturnCode( request.getReturnCode() ) ) {
			CPICUtil.sendError( liveServerConversationId );
		} 
		else if ( request.isConfirmStatus() ) {
			handleConfirmStatus( request );
		} 
		else if ( CPICUtil.isRequestToSendReceived( request ) ) {
			log.debug( "Sending a request to send" );
			CPICUtil.executeRequestToSend( liveServerConversationId );
		} 
		else if ( CPICUtil.partnerProgramHasEnded( request.getReturnCode() ) ) {
			// Set before processLiveClientEnd so sendTheRequest does not report requestSent a
			// second time, and so the receive loops stop.
			liveClientHasEnded = true;
			processLiveClientEnd();
		}
	}
	
	private void sendControlResponse(CPICMessage sendStatus) {
		prepareResponseForAgentController( sendStatus );
		log.debug( "Sending a control response {}", sendStatus );
		APPCAgentController.getInstance().publishStatusControlResponse( sendStatus );
	}

	private void handleConfirmStatus( CPICMessage currentRequest ) {
		// A confirm carrying any other return code gets no confirmed reply.
		if ( currentRequest.getReturnCode() == CPICReturnCode.CM_OK ) {
			cpic.cmcfmd( liveServerConversationId, CPICUtil.createReturnCodeOK() );
		}
	}
	
	private void processLiveClientEnd() {
		// Reports the request as sent, deallocates the server conversation with flush, then asks
		// the controller to shut down.
		APPCAgentController.getInstance().requestSent();
		log.debug( "Processing liveClient end" );
		CPICUtil.deallocateFlush( liveServerConversationId );
		log.debug( "Initiating shutdown" );
		APPCAgentController.getInstance().shutDown();
	}
	
	private void receiveResponsesBasedOnLiveServerState() {
		// Keeps receiving while the last forwarded response shows the live server is not yet in a
		// receiving state and neither side has ended.
		while( isLiveServerSending() ) {
			receiveAndForwardMoreResponses();
		}
	}
	
	private void receiveResponsesBasedOnLiveClientState() {
		// Always does one receive round, then more while isLiveServerSending holds.
		if( isLiveClientReceiving() ) {
			receiveAndForwardMoreResponses();
			receiveResponsesBasedOnLiveServerState();
		}
	}
	
	private void receiveAndForwardMoreResponses() {
		log.debug( "Receiving more responses " );
		// Cleared first, so a round that forwards nothing makes isLiveServerSending false and ends
		// the loop.
		currentServerResponse = null;
		for ( CPICMessage response : receiveResponses() ) {
			currentServerResponse = response;	
			forwardToAgentController();
		}
	}
	
	/**
	 * Relies on currentServerResponse having been set by the preceding receive; if that receive
	 * forwarded nothing, the server is not treated as sending.
	 */
	private boolean isLiveServerSending() {
		return currentServerResponse != null
			   && !CPICUtil.isPartnerProgramReceiving( currentServerResponse.getStatusReceived(), currentServerResponse.getLiveServerConversationState() ) 
			   && !liveClientHasEnded && !liveServerHasEnded;
	}
	
	private boolean isLiveClientReceiving() {
		log.debug( "isLiveClientReceiving {}", currentClientRequest );
		return CPICUtil.isPartnerProgramReceiving( currentClientRequest.getStatusReceived(), currentClientRequest.getLiveClientConversationState() ) 
									&& !liveClientHasEnded && !liveServerHasEnded;
	}

	private void handleAnyControlMessageForPreviousMessageDelivered() {
		// A status control message, if any, is handled through the same path as a client request,
		// for example an error or a request to send.
		CPICMessage message = fetchStatusControlMessage();
		if(message!=null){
			processControlRequest( message );
		}
	}
	
	private List<CPICMessage> receiveResponses() {
		List<CPICMessage> responses = new ArrayList<CPICMessage>();
		final CPICMessage liveServerResponse1 = receiveOneResponse();
			
		log.debug( "response1 needToFetchControlInfo {}", liveServerResponse1 );
		log.debug( "needToFetchOneMoreResponse {}", needToFetchControlInformation( liveServerResponse1 ) );
		
		// A second receive is needed when the first may have arrived without its status or return
		// code; see needToFetchControlInformation.
		if ( needToFetchControlInformation( liveServerResponse1 ) ) {
	    	fetchNextResponse(responses, liveServerResponse1);		
		} 
		else {
			responses.add( liveServerResponse1 );
		}

		log.debug( "Returning response {}", responses.size() );
		return responses;
	}

	/**
	 * When the second receive has no payload, its status or return code is merged into the first
	 * response, and only the first is forwarded. In the partner-ended case, both are forwarded.
	 * Otherwise a first response carrying a payload is forwarded alone; other combinations
	 * forward nothing.
	 */
	private void fetchNextResponse(List<CPICMessage> responses,
			final CPICMessage liveServerResponse1) {
		log.debug( "Fetching next response" );
		final CPICMessage liveServerResponse2 = receiveOneResponse();
		log.debug( "response2 {}", liveServerResponse2 );

		if ( liveServerResponse2.getPayload() == null ) {
			//deal with this simple response
			if ( liveServerResponse1.getStatusReceived() == 0 && 
					liveServerResponse2.getStatusReceived() != 0 ) {
				liveServerResponse1.setStatusReceived( liveServerResponse2.getStatusReceived() );
				responses.add( liveServerResponse1 );
			} /*payload from liveServer, payload still incomming + error from liveClient*/
			  else if ( liveServerResponse1.getReturnCode() == CPICReturnCode.CM_OK && 
					  liveServerResponse2.getReturnCode() != CPICReturnCode.CM_OK ) {
				liveServerResponse1.setReturnCode( liveServerResponse2.getReturnCode() );
				responses.add( liveServerResponse1 );
			} /*payload from liveServer & terminated session from live client*/
              else if ( CPICUtil.isErrorReturnCode( liveServerResponse1.getReturnCode() ) && 
            		  CPICUtil.partnerProgramHasEnded( liveServerResponse2.getReturnCode() ) ) {
				responses.add( liveServerResponse1 );
				responses.add( liveServerResponse2 );
			}
			  else if ( liveServerResponse1.getPayload() != null ) {
				responses.add( liveServerResponse1 );
			}
		} 
		else { //response1 had payload, response2 has payload
			responses.add( liveServerResponse1 );
			responses.add( liveServerResponse2 );
		}
	}
	
	private CPICMessage receiveOneResponse() {
		CPICMessage liveServerResponse = CPICUtil.receiveResponse( liveServerConversationId );
		// The state is stored on the response itself because isLiveServerSending later reads it
		// from currentServerResponse.
		int conversationState = CPICUtil.extractConversationState( liveServerResponse.getLiveServerConversationId() );
		
		if ( log.isDebugEnabled() ) {
			log.debug( "Live Server Conversation State {}", CPICUtil.getConversationState( conversationState ) );
		}	
		
		liveServerResponse.setLiveServerConversationState(conversationState);
		return liveServerResponse;
	}

	/**
	 * A payload with zero status and CM_OK may still have status or an error arriving separately,
	 * so it triggers a second receive. A response without a payload does so only when it carries
	 * an error return code.
	 */
	private boolean needToFetchControlInformation( CPICMessage liveServerResponse ) {
		if ( liveServerResponse.getPayload() != null ) {
			return liveServerResponse.getStatusReceived() == 0 && 
				    liveServerResponse.getReturnCode() == CPICReturnCode.CM_OK;
		} 
		else {
			return CPICUtil.isErrorReturnCode( liveServerResponse.getReturnCode() );
		}
	}
	
	private void forwardToAgentController() {
		if ( currentServerResponse != null ) {
			prepareResponseForAgentController();
			// Steps run in this order: queue the response, call waitForDelivery, then apply any
			// control message that delivery produced, before the next receive.
			APPCAgentController.getInstance().addToServerQueue( currentServerResponse );
			
			log.debug( "Waiting for delivery for {}", currentServerResponse );
			waitForDelivery();
			handleAnyControlMessageForPreviousMessageDelivered();
		}
	}
	
	private void prepareResponseForAgentController() {
		prepareResponseForAgentController( currentServerResponse );
	}

	private void prepareResponseForAgentController( CPICMessage response ) {
		// Copies the live client's conversation id from the current request so the response maps
		// to the same client session. liveServerHasEnded is reassigned, not accumulated, so it
		// reflects the latest prepared response.
		response.setLiveClientConversationId( currentClientRequest.getLiveClientConversationId() );
		CPICUtil.updateVseSessionKey( response.getLiveClientConversationId(), response );
		liveServerHasEnded = CPICUtil.partnerProgramHasEnded( response.getReturnCode() );
		
		log.debug( "prepared serverResponse {}", response );
	}
	
	private CPICMessage processSendPayloadOnly() {
		// Returns null when the lazy initialization fails, without sending anything.
		if( liveServerConversationId == null && !initAndAllocateConversation( currentClientRequest) ) return null;

		CPICMessage sendStatus = null;
		// An error return code in the client request is forwarded to the live server as an error
		// instead of the payload.
		if( !processedError() ) {
			sendStatus = CPICUtil.sendMessageAndFlushForConversationId( currentClientRequest, liveServerConversationId );
			log.debug( "Sent message to liveServer {} {} ", destinationEndpoint.getDestinationName(), currentClientRequest );
			log.debug( CPICUtil.getConversationState( CPICUtil.extractConversationState( liveServerConversationId ) ) );
		}
		return sendStatus;
	}

	private void processConfirm() {
		log.debug( "processing confirm" );
		CPICControlInformationReceived controlInfo = CPICUtil.createControlInformationReceived( 0 );
		CPICReturnCode returnCode = CPICUtil.createReturnCodeOK();		
		// controlInfo and returnCode are passed as holders to cmcfm and then wrapped into
		// confirmResponse.
		cpic.cmcfm( liveServerConversationId, controlInfo, returnCode );
		
		CPICMessage confirmResponse = CPICMessage.createConfirmStatusMessageResponse( liveServerConversationId, controlInfo, returnCode );
		
		List<CPICMessage> responses = new ArrayList<CPICMessage>();	    
	    // The confirm result is treated like a first receive. fetchNextResponse performs one more
	    // receive and merges or adds it as for normal responses.
	    fetchNextResponse( responses, confirmResponse );
	    for(CPICMessage response : responses){
	    	currentServerResponse = response;
	    	prepareResponseForAgentController();
	    	// Confirm results go out as status control responses, not through the server queue
	    	// used by forwardToAgentController.
	    	APPCAgentController.getInstance().publishStatusControlResponse( response );
	    	log.debug( "processed confirm sent response {}", response );
	    }
	}
	
	private boolean processedError() {
		if( CPICUtil.isErrorReturnCode( currentClientRequest.getReturnCode() ) ) {			
			CPICUtil.sendError(liveServerConversationId );
			log.debug( "Error message sent to live server since the returnCode in client message was: {}", currentClientRequest.getReturnCode() );
			return true;
		}
		return false;
	}
	
	/**
	 * Sync level must be set between cminit and cmallc; it cannot be changed once the conversation
	 * is allocated. On failure, the id is cleared, so a later request retries initialisation.
	 */
	private boolean initAndAllocateConversation( CPICMessage clientMessage ) {
		// A fresh id is created on each attempt, replacing any earlier one.
		liveServerConversationId = CPICUtil.createConversationId();
		CPICReturnCode returnCode = CPICUtil.createReturnCodeOK();
		
		log.debug( "initing for destination " + destinationEndpoint.getDestinationName() );
		cpic.cminit( liveServerConversationId, destinationEndpoint.getDestinationName(), returnCode );
        
		if( returnCode.intValue() != CPICReturnCode.CM_OK ) {
			log.error( "Error in initializing conversation {}", returnCode.intValue() );
			liveServerConversationId = null;
			return false;
        }
        
		setupSyncLevelIfNeeded( clientMessage );
        
    	cpic.cmallc( liveServerConversationId, returnCode );        
    	if ( returnCode.intValue() != CPICReturnCode.CM_OK ) {
    		log.error( "Error in allocating conversation {}",returnCode.intValue() );
    		liveServerConversationId = null;
    		return false;
        }

    	log.debug( "liveServerConversation intialized and allocated" );
		return true;
	}
	
    private void setupSyncLevelIfNeeded( CPICMessage clientMessage ) {
		if ( CPICUtil.isSyncLevelConfirm( clientMessage.getLiveClientConversationId() ) ) {
			log.debug( "Live Client Sync level is CM_CONFIRM" );
			
			// A failure here is only logged, and allocation still proceeds with the default sync
			// level.
			int sslReturnCode = CPICUtil.setSynLevelToConfirm( liveServerConversationId );
            if ( sslReturnCode != CPICReturnCode.CM_OK ) {
                log.error( "Unable to set SYNC_LEVEL to CM_CONFIRM in liveServerConversation. returnCode = {}", sslReturnCode );
            }
		}
	}
	
	@Override
	public void shutDown() {
		log.debug( "Stopping client" );
		
		// Cleared first so that process() drops any message arriving after the sentinel is queued.
		keepRunning.set( false );
		
		requestQueue.add( SHUTDOWN_MESSAGE );
		// Blocks until run() dequeues the sentinel, which happens after all requests queued ahead
		// of it are processed.
		waitForLatch();
	}
	
	private void waitForLatch() {
		try {
			queueLatch.await();
		} catch ( InterruptedException e ) {
			log.error( "Error", e );
		}
	}

	@Override
	public void process( CPICMessage message ) {
		// Messages arriving after shutDown() are dropped without logging.
		if ( !keepRunning.get() ) return;
		
		// A new latch is made only when the current one is already released. It is created before
		// the put, so a shutDown() after this call waits for run().
		if ( queueLatch.getCount() == 0 ) {
			queueLatch = new CountDownLatch( 1 );
		}
		
		try {
			requestQueue.put( message );
		} catch ( InterruptedException e ) {
			log.error( "Error in queueing request {}", message, e );
		}
	}

	@Override
	public void reset() {
		//this does nothing now
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((destinationEndpoint == null) ? 0 : destinationEndpoint.hashCode());
		return result;
	}

	@Override
	public boolean equals( Object obj ) {
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		if ( getClass() != obj.getClass() )
			return false;
		CPICClientProxy other = (CPICClientProxy) obj;
		if ( destinationEndpoint == null ) {
			if ( other.destinationEndpoint != null )
				return false;
		} else if ( !destinationEndpoint.equals( other.destinationEndpoint ) )
			return false;
		return true;
	}
}

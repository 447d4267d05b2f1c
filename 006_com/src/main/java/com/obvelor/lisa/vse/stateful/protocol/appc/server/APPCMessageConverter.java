package com.obvelor.lisa.vse.stateful.protocol.appc.server;

import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.protocol.appc.agent.CPICMessage;
import com.obvelor.util.BinaryUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts between {@link CPICMessage} and {@link BodyCarrier}.
 */
public class APPCMessageConverter {

	/** Simple logger. */
	private static final Logger log = LoggerFactory.getLogger(APPCMessageConverter.class);
	
	/**
	 * Meta key whose "true" value, together with an empty body, marks a carrier as meaning no
	 * response should be sent.
	 */
	static final String NO_RESPONSE_META_FLAG = "SEND_NO_RESPONSE";
	/** Meta map key for APPC Payload conversation id */
	public static final String CONVERSATION_ID_META_KEY = "ConversationID";
	/** Meta map key for APPC Payload type @see {@link CPICMessage#receivedType} */
	public static final String RECEIVED_TYPE_META_KEY = "ReceivedType";
	/** Meta map key for APPC return code @see {@link CPICMessage#returnCode} */
	public static final String RETURN_CODE_META_KEY = "ReturnCode";
	/**
	 * Meta map key for APPC control information @see
	 * {@link CPICMessage#controlInformationReceived}
	 */
	public static final String CONTROL_INFO_META_KEY = "ControlInformationReceived";
	/** Meta map key for APPC status code @see {@link CPICMessage#statusReceived} */
	public static final String STATUS_META_KEY = "StatusReceived";
	/** Meta map key for APPC destination name. @see {@link CPICMessage#destinationName} */
	public static final String DESTINATION_META_KEY = "DestinationName";
	/**
	 * Meta map key for APPC client conversation state. @see
	 * {@link CPICMessage#liveClientConversationState}
	 */
	public static final String LIVE_CLIENT_CONVERSATION_STATE_META_KEY = "LiveClientConversationState";
	/**
	 * Meta map key for APPC server conversation state. @see
	 * {@link CPICMessage#liveServerConversationState}
	 */
	public static final String LIVE_SERVER_CONVERSATION_STATE_META_KEY = "LiveServerConversationState";
	/** Meta map key for APPC confirm status @see {@link CPICMessage#confirmStatus} */
	public static final String CONFIRM_STATUS_META_KEY = "ConfirmStatus";
	/**
	 * Meta map key for the APPC send status control message flag. @see
	 * {@link CPICMessage#sendStatusControlMessage}
	 */
	public static final String SEND_STATUS_CONTROL_MSG_META_KEY = "SendStatusControlMessage";

	/**
	 * Converts a {@link CPICMessage} to a {@link BodyCarrier}.
	 * 
	 * @param payload the APPC payload
	 * @return a {@link BodyCarrier}
	 */
	static BodyCarrier convertPayload( CPICMessage payload ) {
		// A fresh converter per call, so no state is shared between conversions. The sentinel
		// NO_RESPONSE_FLAG payload maps to the no-response Response rather than being read field
		// by field.
		return ( new PayloadToVSEConverter( payload ) ).getBodyCarrier();
		}

	/**
	 * Converts a {@link BodyCarrier} to a APPC {@link CPICMessage}.
	 * 
	 * @param msg       the {@link BodyCarrier}
	 * @param thinkTime the think time to set on the payload.
	 * @return a {@link CPICMessage}
	 */
	static CPICMessage convertBodyCarrier( 
		BodyCarrier msg, 
		Long thinkTime 
		) {
		// A null think time becomes 0, so the converter always receives a primitive value.
		return ( new VSEToPayloadConverter( msg, thinkTime == null ? 0 : thinkTime.longValue() ) ).getPayload();
		}

	/**
	 * Gets a {@link Response} to set if a response should not be sent from the VSE.
	 * 
	 * @return a {@link Response} to set if a response should not be sent from the
	 *         VSE.
	 */
	public static Response getVSENoResponseObject() {
		// The empty body and the single flag entry are exactly what isVSENoResponseFlag tests for.
		Response response = new Response();
		response.setBody( new byte[ 0 ] );
		// Clearing the meta data leaves the flag as the only entry, whatever the Response starts
		// with.
		response.getMetaData().clear();
		response.getMetaData().put( NO_RESPONSE_META_FLAG, Boolean.toString( true ) );
		return response;
		}

	/**
	 * Test whether or not the {@link BodyCarrier} has been flagged so that no
	 * response should be sent from the VSE.
	 * 
	 * @param response the BodyCarrier to check
	 * @return true if the {@link BodyCarrier} has been flagged so that no response
	 *         should be sent from the VSE.
	 */
	public static boolean isVSENoResponseFlag( BodyCarrier response ) {
		// All three conditions must hold. A carrier with a body, or with the flag set to anything
		// parseBoolean does not read as true, is converted normally.
		return BinaryUtil.isNullOrEmpty( response.getBodyAsByteArray() )
				&& response.getMetaData().containsKey( NO_RESPONSE_META_FLAG )
				&& Boolean.parseBoolean( response.getMetaData().get( NO_RESPONSE_META_FLAG ) );
		}

	/**
	 * Base class for converting between APPC payloads and VSE.
	 */
	abstract static class PayloadConverter {
		/**
		 * Gets the underlying payload.
		 * @return the underlying payload.
		 */
		abstract CPICMessage getPayload();

		/**
		 * Gets the body carrier.
		 * @return the body carrier.
		 */
		abstract BodyCarrier getBodyCarrier();

	}

	/**
	 * Converts APPC payloads to VSE {@link BodyCarrier}.
	 */
	static class PayloadToVSEConverter extends PayloadConverter {
		/** The payload. */
		CPICMessage payload;

		/**
		 * Constructor.
		 * @param p the payload.
		 */
		PayloadToVSEConverter( CPICMessage p ) {
			payload = p;
			}

		@Override
		CPICMessage getPayload() {
			return payload;
			}

		@Override
		BodyCarrier getBodyCarrier() {
			// Identity comparison against the shared sentinel, not equality, so an ordinary
			// message with equal fields is never mistaken for it. This check must come before
			// payload.isRequest().
			if ( payload == APPCMessageHandler.NO_RESPONSE_FLAG ) 
				return APPCMessageConverter.getVSENoResponseObject();
			else if ( payload.isRequest() ) 
				return convertRequest();
			else {
				// Anything that is not a request is treated as a response, including messages of
				// any other kind.
				return convertResponse();
				}
			}

		/**
		 * Converts a request.
		 * 
		 * @return a {@link Request}.
		 */
		private Request convertRequest() {
			Request req = new Request();
			// Meta data and body are copied before the session key is added, so the session key
			// entry is the last one written.
			populateBodyCarrierFromRemoteMessage( req );
			setSessionOnRequest( req );
			return req;
			}

		/**
		 * If requests and responses for certain transactions need to be correlated
		 * together in a VSE model, this method will set the stick session in the
		 * request so that it is associated with other requests in that "session".
		 * 
		 * @param req the {@link Request}
		 */
		private void setSessionOnRequest( Request req ) {
			// Requests sharing this key are grouped into the same session by VSE.
			req.getMetaData().put(
				"lisa.vse.session.key", 
				payload.getVseSessionKey() 
				);
			}

		/**
		 * Converts APPC payload into a VSE {@link Response}.
		 * @return the {@link Response}
		 */
		private Response convertResponse() {
			Response rsp = new Response();
			populateBodyCarrierFromRemoteMessage( rsp );
			// Only responses carry think time. Requests get none from this converter.
			setThinkTimeFromRemoteMessage( rsp );
			return rsp;
			}

		/**
		 * Sets the think time on the response.
		 * @param rsp th response
		 */
		private void setThinkTimeFromRemoteMessage( Response rsp ) {
			// The payload's numeric think time is stored as its decimal string, for example 1500
			// becomes "1500".
			rsp.setThinkTimeSpec( Long.toString( payload.getThinkTime() ) );
			}

		/**
		 * Populates a {@link BodyCarrier} from the values in a remote message.
		 * 
		 * @param bodyCarrier the {@link BodyCarrier} to populate
		 */
		private void populateBodyCarrierFromRemoteMessage( BodyCarrier bodyCarrier ) {

			// Meta data is written before the body. If a null field throws, the carrier is left
			// partly populated.
			try {
				setMetaDataFromRemoteMessage( bodyCarrier );
				setBodyFromRemoteMessage( bodyCarrier );
				}
			catch ( NullPointerException npe ) {
				log.error( "Failed to convert improperly formatted APPC payload: {}", payload );
				log.error( npe.getMessage(), npe );
				// The exception is rethrown after logging, so callers still see the failure. The
				// logging only adds the offending payload.
				throw npe;
				}
			}

		/**
		 * Sets meta data on a {@link BodyCarrier}.
		 * @param bodyCarrier
		 */
		private void setMetaDataFromRemoteMessage( BodyCarrier bodyCarrier ) {
			// The conversation id bytes are stored as hex. The reverse converter turns them back
			// with fromHex, and the correlator uses this string as its map key.
			bodyCarrier.getMetaData().put( CONVERSATION_ID_META_KEY, BinaryUtil.toHex( payload.getLiveClientConversationId() ) );
			bodyCarrier.getMetaData().put( RECEIVED_TYPE_META_KEY, Integer.toString( payload.getReceivedType() ) );
			bodyCarrier.getMetaData().put( RETURN_CODE_META_KEY, Integer.toString( payload.getReturnCode() ) );
			bodyCarrier.getMetaData().put( CONTROL_INFO_META_KEY, Integer.toString( payload.getControlInformationReceived() ) );
			bodyCarrier.getMetaData().put( STATUS_META_KEY, Integer.toString( payload.getStatusReceived() ) );
			bodyCarrier.getMetaData().put( DESTINATION_META_KEY, payload.getDestinationName() );
			bodyCarrier.getMetaData().put( LIVE_CLIENT_CONVERSATION_STATE_META_KEY, Integer.toString( payload.getLiveClientConversationState() ) );
			bodyCarrier.getMetaData().put( LIVE_SERVER_CONVERSATION_STATE_META_KEY, Integer.toString( payload.getLiveServerConversationState() ) );
			// Booleans are stored as "true" or "false", so Boolean.parseBoolean on the way back
			// restores them.
			bodyCarrier.getMetaData().put( CONFIRM_STATUS_META_KEY, Boolean.toString( payload.isConfirmStatus() ) );
			bodyCarrier.getMetaData().put( SEND_STATUS_CONTROL_MSG_META_KEY, Boolean.toString( payload.isSendStatusControlMessage() ) );
			}

		/**
		 * Sets the body in a {@link BodyCarrier}.
		 * @param bodyCarrier that {@link BodyCarrier}
		 */
		private void setBodyFromRemoteMessage( BodyCarrier bodyCarrier ) {
			bodyCarrier.setBody( payload.getPayload() );
			// The body is always marked binary, since APPC payloads are raw bytes.
			bodyCarrier.setBinary( true );
			}

		}

	/**
	 * Converts a {@link BodyCarrier} to an APPC {@link CPICMessage}.
	 */
	static class VSEToPayloadConverter extends PayloadConverter {

		/** The {@link BodyCarrier}. */
		BodyCarrier bodyCarrier;
		/** The think time to set on the remote message being created. */
		long thinkTime;

		/**
		 * Constructor.
		 * @param bc the {@link BodyCarrier}.
		 * @param thinkTime the think time to set on the remote message being created.
		 */
		VSEToPayloadConverter( BodyCarrier bc, long thinkTime ) {
			bodyCarrier = bc;
			this.thinkTime = thinkTime;
			}

		@Override
		BodyCarrier getBodyCarrier() {
			return bodyCarrier;
			}

		@Override
		CPICMessage getPayload() {
			// This mirrors getVSENoResponseObject: a flagged carrier goes back out as the shared
			// sentinel, not as a new message.
			if ( APPCMessageConverter.isVSENoResponseFlag( bodyCarrier ) ) 
				return APPCMessageHandler.NO_RESPONSE_FLAG;
			else {
				CPICMessage payload = new CPICMessage();
				populatePayload( payload );
				return payload;
				}			
			}

		/**
		 * Populates an outbound payload.
		 * @param payload the payload to populate.
		 */
		private void populatePayload( CPICMessage payload ) {
			// The steps run in this order: type, then meta data, then think time, then body. A
			// missing meta key throws before the body is set.
			try {
				setTypeFromBodyCarrier( payload );
				setMetaDataFromBodyCarrier( payload );
				setThinkTime( payload );
				setBodyFromBodyCarrier( payload );
				}
			catch ( NullPointerException npe ) {
				// Only NullPointerException is logged here. A NumberFormatException from a
				// malformed numeric meta value propagates without this log line.
				log.error( "Failed to convert improperly formatted vse payload: {}", bodyCarrier );
				log.error( npe.getMessage(), npe );
				throw npe;
				}
			}

		/**
		 * Sets the think time on an outbound remote message.
		 * @param payload the outbound remote message.
		 */
		private void setThinkTime( CPICMessage payload ) {
			payload.setThinkTime( thinkTime );
			}

		/**
		 * Sets the type on a remote message as being a request.
		 * 
		 * @param payload the remote message.
		 */
		private void setTypeFromBodyCarrier( CPICMessage payload ) {
			// Anything that is not a Request is left with the CPICMessage's default type.
			if ( bodyCarrier instanceof Request )
				payload.setAsRequest();
			}

		/**
		 * Sets meta data on an outbound payload.
		 * 
		 * @param payload
		 */
		private void setMetaDataFromBodyCarrier( CPICMessage payload ) {
			// Every key written by setMetaDataFromRemoteMessage must be present. A missing integer
			// key makes Integer.parseInt throw NumberFormatException.
			payload.setLiveClientConversationId( BinaryUtil.fromHex( bodyCarrier.getMetaData().get( CONVERSATION_ID_META_KEY ) ) );
			payload.setReceivedType( Integer.parseInt( bodyCarrier.getMetaData().get( RECEIVED_TYPE_META_KEY ) ) );
			payload.setReturnCode( Integer.parseInt( bodyCarrier.getMetaData().get( RETURN_CODE_META_KEY ) ) );
			payload.setControlInformationReceived( Integer.parseInt( bodyCarrier.getMetaData().get( CONTROL_INFO_META_KEY ) ) );
			payload.setStatusReceived( Integer.parseInt( bodyCarrier.getMetaData().get( STATUS_META_KEY ) ) );
			payload.setDestinationName( bodyCarrier.getMetaData().get( DESTINATION_META_KEY ) );
			payload.setLiveClientConversationState( Integer.parseInt( bodyCarrier.getMetaData().get( LIVE_CLIENT_CONVERSATION_STATE_META_KEY ) ) );
			payload.setLiveServerConversationState( Integer.parseInt( bodyCarrier.getMetaData().get( LIVE_SERVER_CONVERSATION_STATE_META_KEY ) ) );
			// A missing boolean key does not throw. Boolean.parseBoolean(null) yields false.
			payload.setConfirmStatus( Boolean.parseBoolean( bodyCarrier.getMetaData().get( CONFIRM_STATUS_META_KEY ) ) );
			payload.setSendStatusControlMessage( Boolean.parseBoolean( bodyCarrier.getMetaData().get( SEND_STATUS_CONTROL_MSG_META_KEY ) ) );
			}

		/**
		 * Sets the body on an outbound remote message.
		 * @param payload the remote message.
		 */
		private void setBodyFromBodyCarrier( CPICMessage payload ) {
			payload.setPayload( bodyCarrier.getBodyAsByteArray() );
			// The length is taken from the same byte array as the payload, so the two always
			// agree. A null body throws a NullPointerException here.
			payload.setLength( bodyCarrier.getBodyAsByteArray().length );
			}

		}

	}

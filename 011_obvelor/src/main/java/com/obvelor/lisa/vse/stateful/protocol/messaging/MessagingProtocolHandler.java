/*
 * Holds the recording setup shared by messaging transports: the request destination, the response
 * destinations, an optional unknown-response destination, the transaction-tracking mode, the
 * recording mode and two buffer limits. initialize reads this setup from a "Messaging" child
 * element, and writeSubXML writes it back in the same layout, so the two must stay in step.
 * setTransactionTracking copies the mode onto every destination it holds, and configure calls it
 * so newly supplied destinations share the current mode. Subclasses supply the destination
 * objects, the recorders, message-pair processing and the begin and end of recording.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.util.XMLUtils;

import java.awt.Component;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public abstract class MessagingProtocolHandler extends TransportProtocol {
	private static final Log log = LogFactory.getLog("com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingProtocolHandler");
	/**
	 * TestStep used to select a Response
	 */
	public static final String VSE_RESPONSE_SELECTION_STEP_NAME = "lisa.Response Selection.rsp";
	/**
	 * TestStep used to prepare the Response
	 */
	public static final String VSE_PREPARE_RESPONSE_STEP_NAME = "lisa.Prepare Response.rsp";
	/**
	 * TestStep used to prepare the Request
	 */
	public static final String VSE_PREPARE_REQUEST_STEP_NAME = "lisa.Prepare Request.rsp";
	/**
	 * Configured Response Message.
	 */
	public static final String VSE_RESPONSE_MESSAGE_OBJECT_SKEY = "lisa.vse.msg.resp.message.object";

	/**
	 * Looked up once, when the class loads, with no substitution arguments; both unknown-response
	 * factories use it as the body text.
	 */
	public static final String DEFAULT_UNKNOWN_RESPONSE_TEXT = ModuleESB.resources
		.get("autogen.vse.stateful.protocol.messaging.MessagingProtocolHandler.str.0", new String[0]);
	
	protected static final int PULSE_INTERVAL = 1;
	
	/**
	 * Name of the wrapper element that initialize searches for and writeSubXML emits; the
	 * attribute and tag names below all live inside it.
	 */
	private static final String TAG = "Messaging";
	
	@NonNls
	private static final String ATTR_GENERATEWITHPROXYINFO = "generateWithProxyInfo";

	@NonNls
	private static final String ATTR_MAXPENDINGTRANSACTIONS = "maxPendingTransactions";

	@NonNls
	private static final String ATTR_MAXRESPONSESPERTRANSACTION = "maxResponsesPerTransaction";

	private static final String TAG_CORRELATIONSCHEME = "CorrelationScheme";
	private static final String TAG_RECORDINGMODE = "RecordingMode";
	private static final String TAG_REQUESTDESTINATION = "RequestDestination";
	private static final String TAG_RESPONSEDESTINATION = "ResponseDestination";
	private static final String TAG_UNKNOWNRESPONSEDESTINATION  = "UnknownResponseDestination";
	
	protected boolean useCorrelationID4SessionTracking;
	protected boolean useMessageID4SessionTracking;
	/**
	 * Starts as SEQUENTIAL and is replaced with SEQUENTIAL when set to null, so code here calls
	 * .name() on it without a null check.
	 */
	protected DestinationProperties.TransactionTracking transactionTracking;
	protected DestinationProperties requestDestinationInfo;
	protected DestinationProperties unKnownResponseDestinationInfo;
	/**
	 * May stay null until configure, initialize or the setter supplies a list.
	 */
	protected List<? extends DestinationProperties> responseDestinationsList;
	protected MessagingFeedbackPanel feedbackPanel;
	protected MessagingRecorderMatrix recorderMatrix;
	protected RecordingMode recordingMode;
	protected boolean generateWithProxyInfo;
	protected boolean skipDestinationSteps;
	protected int maxPendingTransactions;
	protected int maxResponsesPerTransaction;
	
	/**
	 * step name used to listen for Request
	 */
	@NonNls
	public static final String 	LISTEN_STEP_NAME		= "listen",
								
	/**
	 * step name used to listen to response destination
	 */
								RESPOND_STEP_NAME 		= "respond",
								/**
								 * step name used to create a marker step
								 */
								MARKER_STEP_NAME		= "marker",
								/**
								 * step name used to consume after marker
								 */
								CONSUME_STEP_NAME		= "consume",
								/**
								 * step name used to passthrough listen to subscriber destination
								 */
								PASSTHROUGH_STEP_NAME	= "passthrough";

	/**
	 * Defaults that initialize may override; the two limits start at the matrix's buffer
	 * constants.
	 */
	protected MessagingProtocolHandler() {
		transactionTracking = DestinationProperties.TransactionTracking.SEQUENTIAL;
		recordingMode = RecordingMode.PROXY;
		generateWithProxyInfo = false;
		skipDestinationSteps = false;
		maxPendingTransactions = MessagingRecorderMatrix.TRANSACTION_BUFFER_MAX_SIZE;
		maxResponsesPerTransaction = MessagingRecorderMatrix.TRANSACTION_MAX_RESPONSES;
	}
	
	public boolean isUseCorrelationID4SessionTracking() {
		return useCorrelationID4SessionTracking;
	}

	public void setUseCorrelationID4SessionTracking(boolean useCorrelationID4SessionTracking) {
		this.useCorrelationID4SessionTracking = useCorrelationID4SessionTracking;
	}

	public boolean isUseMessageID4SessionTracking() {
		return useMessageID4SessionTracking;
	}

	public void setUseMessageID4SessionTracking(boolean useMessageID4SessionTracking) {
		this.useMessageID4SessionTracking = useMessageID4SessionTracking;
	}

	public DestinationProperties.TransactionTracking getTransactionTracking() {
		return transactionTracking;
	}

	public void setTransactionTracking(DestinationProperties.TransactionTracking transactionTracking) {
		// A null mode falls back to SEQUENTIAL, so the destinations below never receive null from
		// here.
		this.transactionTracking = transactionTracking != null ? transactionTracking : DestinationProperties.TransactionTracking.SEQUENTIAL;
		// Make sure destination properties get the updated transaction tracking mode
		if (requestDestinationInfo != null)
			requestDestinationInfo.setTransactionTracking(this.transactionTracking);
		// The list is walked in place, so every response destination is changed, including ones
		// shared with other holders of the same list.
		if (responseDestinationsList != null)
			for (DestinationProperties rdp : responseDestinationsList) {
				rdp.setTransactionTracking(this.transactionTracking);
			}
	}

	public DestinationProperties getRequestDestinationInfo() {
		return requestDestinationInfo;
	}

	public void setRequestDestinationInfo(DestinationProperties requestDestinationInfo) {
		this.requestDestinationInfo = requestDestinationInfo;
	}

	public DestinationProperties getUnKnownResponseDestinationInfo() {
		return unKnownResponseDestinationInfo;
	}

	public void setUnKnownResponseDestinationInfo(DestinationProperties unKnownResponseDestinationInfo) {
		this.unKnownResponseDestinationInfo = unKnownResponseDestinationInfo;
	}

	public List<? extends DestinationProperties> getResponseDestinationsList() {
		return responseDestinationsList;
	}

	/**
	 * Stores the caller's list itself and does not call setTransactionTracking; configure is the
	 * path that also pushes the current mode onto the new destinations.
	 */
	public void setResponseDestinationsList(ArrayList<DestinationProperties> responseDestinationsList) {
		this.responseDestinationsList = responseDestinationsList;
	}
	
	public RecordingMode getRecordingMode() {
		return recordingMode;
	}

	public void setRecordingMode(RecordingMode recordingMode) {
		this.recordingMode = recordingMode;
	}

	public abstract List<RecordingMode> getSupportedRecordingModes();

	public boolean isGenerateWithProxyInfo() {
		return generateWithProxyInfo;
	}

	public void setGenerateWithProxyInfo(boolean generateWithProxyInfo) {
		this.generateWithProxyInfo = generateWithProxyInfo;
	}
	
	/**
	 * Swaps in the proxy destination only when generateWithProxyInfo is set; otherwise the
	 * argument is returned as is, null included.
	 */
	protected DestinationProperties getServiceDestination(DestinationProperties dp) {
		return dp != null && isGenerateWithProxyInfo() ? dp.getProxyDestination() : dp;
	}

	public int getMaxPendingTransactions() {
		return maxPendingTransactions;
	}

	public void setMaxPendingTransactions(int maxPendingTransactions) {
		this.maxPendingTransactions = maxPendingTransactions;
	}

	public int getMaxResponsesPerTransaction() {
		return maxResponsesPerTransaction;
	}

	public void setMaxResponsesPerTransaction(int maxResponsesPerTransaction) {
		this.maxResponsesPerTransaction = maxResponsesPerTransaction;
	}

	public boolean isSkipDestinationSteps() {
		return skipDestinationSteps;
	}

	public void setSkipDestinationSteps(boolean skipDestinationSteps) {
		this.skipDestinationSteps = skipDestinationSteps;
	}

	public abstract MessagingRecorder createRecorder(DestinationProperties destination,
			MessagingRecorderMatrix matrixControl, TestExec testExec);

	protected abstract void processMessagePairs(RecorderInfoHolder ri, List<RecorderInfoHolder> msgPairs);

	protected abstract DestinationProperties createNewDestinationProperties();

    protected abstract void beginRecordProcess(TestExec testExec) throws Exception;

	/**
	 * No transport-specific wizard steps by default; the result is null, not an empty array.
	 */
	protected WizardStep[] getTransportSteps() {
		return null;
	}

	/**
	 * A null argument keeps the destination already held; the feedback panel, however, receives
	 * the raw arguments, nulls included.
	 */
	public void configure(DestinationProperties requestDestination, List<? extends DestinationProperties> responseDestinations) {
		if (requestDestination != null)
			requestDestinationInfo = requestDestination;
		if (responseDestinations != null) {
			this.responseDestinationsList = responseDestinations;
		}
		// Re-applies the current mode so the destinations just installed use it.
		setTransactionTracking(transactionTracking);
		if (feedbackPanel != null) {
			feedbackPanel.configure(requestDestination, responseDestinations);
		}
	}

	public Component getRecordingFeedbackComponent() {
		return feedbackPanel;
	}

	@Override
	protected Response createUnknownConversationalResponse() {
		Response response = new Response();
		response.setBodyText(DEFAULT_UNKNOWN_RESPONSE_TEXT);
		return response;
	}

	public boolean allowResponseStepWorkflowOverride() {
		return true;
	}

	@Override
	protected Response createUnknownStatelessResponse() {
		Response response = new Response();
		response.setBodyText(DEFAULT_UNKNOWN_RESPONSE_TEXT);
		return response;
	}

	protected abstract void endRecordProcess();
		
	/**
	 * Creates a new quiet step of the given class and adds it to the test case.
	 * 
	 * @return the new step
	 */
	public static final TestNode createStep(TestCase sc, String name, Class theCls) {
		TestNode ts = null;

		// theCls must be a TestNode with an accessible no-argument constructor; any failure, such
		// as a cast or instantiation error, is rethrown as a RuntimeException whose localized
		// message names the class.
		try {
			ts = (TestNode) theCls.newInstance();
			ts.setName(name);
			// A zero think time and quiet mode are set on every step made here.
			ts.setThink("0");
			ts.setQuiet(true);
			sc.addNode(-1, ts);
			return ts;
		} catch (Throwable t) {
			throw new RuntimeException(ModuleESB.resources.get(
					"autogen.vse.stateful.protocol.messaging.MessagingProtocolHandler.str.9",
					new String[]{theCls.getName()}), t);
		}
	}

	/**
	 * The superclass reads its own part first; if the Messaging element is absent, every field
	 * keeps its constructor default.
	 */
	@Override
	public void initialize(Element el) {
		super.initialize(el);
		Element messagingElement = XMLUtils.findChildElement(el, TAG);
		if (messagingElement != null) {
			// The subclass hook runs before the base fields are parsed, so values parsed below win
			// over anything the hook sets on these same fields.
			subInitialize(messagingElement);

			// Boolean.valueOf yields true only for "true" in any case; a missing attribute comes
			// back from DOM as an empty string and gives false.
			this.generateWithProxyInfo = Boolean.valueOf(messagingElement.getAttribute(ATTR_GENERATEWITHPROXYINFO));
			String s = messagingElement.getAttribute(ATTR_MAXPENDINGTRANSACTIONS);
			// An empty or missing value keeps the default; a value such as "abc" is logged and the
			// previous limit is kept.
			if (s != null && !s.isEmpty()) {
				try {
					this.maxPendingTransactions = Integer.parseInt(s);
				} catch (NumberFormatException nfe) {
					log.error("Invalid number: "+s+", "+nfe.getMessage(), nfe);
				}
			}
			s = messagingElement.getAttribute(ATTR_MAXRESPONSESPERTRANSACTION);
			if (s != null && !s.isEmpty()) {
				try {
					this.maxResponsesPerTransaction = Integer.parseInt(s);
				} catch (NumberFormatException nfe) {
					log.error("Invalid number: "+s+", "+nfe.getMessage(), nfe);
				}
			}

			// The text must be an exact enum constant name; valueOf throws
			// IllegalArgumentException for any other text.
			s = XMLUtils.findChildGetItsText(messagingElement, TAG_CORRELATIONSCHEME);
	    	if (s != null)
	    		transactionTracking = DestinationProperties.TransactionTracking.valueOf(s);

			s = XMLUtils.findChildGetItsText(messagingElement, TAG_RECORDINGMODE);
	    	if (s != null)
	    		recordingMode = RecordingMode.valueOf(s);

	    	// The mode is parsed before this point, so the request destination built here gets the
	    	// mode just read.
	    	Element requestElement = XMLUtils.findChildElement(messagingElement, TAG_REQUESTDESTINATION);
	    	if (requestElement != null) {
	    		requestDestinationInfo = createNewDestinationProperties();
	    		requestDestinationInfo.initialize(requestElement);
	    		requestDestinationInfo.setTransactionTracking(transactionTracking);
	    	}

	    	// Each ResponseDestination child becomes one entry, in document order; with three such
	    	// children, the list holds three new destination objects.
	    	Element[] respElements = XMLUtils.findChildElements(messagingElement, TAG_RESPONSEDESTINATION);
	    	if (respElements != null) {
	    		ArrayList<DestinationProperties> list = new ArrayList<DestinationProperties>(respElements.length);
	    		for (Element responseDestinationElement : respElements) {
		    		DestinationProperties rdp = createNewDestinationProperties();
		    		rdp.initialize(responseDestinationElement);
	    			list.add(rdp);
	    		}
	    		setResponseDestinationsList(list);
	    	}
	    	Element unknowRespElement = XMLUtils.findChildElement(messagingElement, TAG_UNKNOWNRESPONSEDESTINATION);
	    	if (unknowRespElement != null) {
	    		unKnownResponseDestinationInfo = createNewDestinationProperties();
	    		unKnownResponseDestinationInfo.initialize(unknowRespElement);
	    	}
		}
	}

	/**
	 * Hook for subclasses to read extra settings from the Messaging element.
	 */
	protected void  subInitialize(Element el) {
		// NO OP
	}

	/**
	 * Mirrors initialize: the three limits and flags become attributes, written in insertion order
	 * because of the LinkedHashMap, and the rest become child tags.
	 */
	@Override
	public void writeSubXML(PrintWriter ps) {
		super.writeSubXML(ps);
		Map<String, String> map = new LinkedHashMap<String, String>(3);
		map.put(ATTR_GENERATEWITHPROXYINFO, Boolean.toString(generateWithProxyInfo));
		map.put(ATTR_MAXPENDINGTRANSACTIONS, Integer.toString(maxPendingTransactions));
		map.put(ATTR_MAXRESPONSESPERTRANSACTION, Integer.toString(maxResponsesPerTransaction));
		XMLUtils.streamOpenTag(ps, TAG, map);
		ps.println();
		// Subclass content goes first inside the wrapper, before CorrelationScheme, matching the
		// element that subInitialize receives on reading.
		writeSubSubXml(ps);
		// A null value is left out, and initialize then keeps its default for it.
		if (transactionTracking != null)
			XMLUtils.streamTagAndChild(ps, TAG_CORRELATIONSCHEME, transactionTracking.name());
		if (recordingMode != null)
			XMLUtils.streamTagAndChild(ps, TAG_RECORDINGMODE, recordingMode.name());
		if (requestDestinationInfo != null) {
			XMLUtils.streamOpenTag(ps, TAG_REQUESTDESTINATION);
			requestDestinationInfo.writeXML(ps);
			XMLUtils.streamCloseTag(ps, TAG_REQUESTDESTINATION);
		}
		if (responseDestinationsList != null) {
			for (DestinationProperties rdp : responseDestinationsList) {
				XMLUtils.streamOpenTag(ps, TAG_RESPONSEDESTINATION);
				rdp.writeXML(ps);
				XMLUtils.streamCloseTag(ps, TAG_RESPONSEDESTINATION);
			}
		}
		if (unKnownResponseDestinationInfo != null) {
			XMLUtils.streamOpenTag(ps, TAG_UNKNOWNRESPONSEDESTINATION);
			unKnownResponseDestinationInfo.writeXML(ps);
			XMLUtils.streamCloseTag(ps, TAG_UNKNOWNRESPONSEDESTINATION);
		}
		XMLUtils.streamCloseTag(ps, TAG);

	}

	/**
	 * Hook for subclasses to write extra children; paired with subInitialize.
	 */
	protected void writeSubSubXml(PrintWriter ps) {
		// NO OP
	}
}

/*
 * Drives recording and virtual-service generation for JMS traffic in the stateful messaging
 * recorder. Destination settings come from wizard panels, from a previously parsed traffic file,
 * or from fields already held by the handler, and flow into recorders that capture live request
 * and response pairs. Each captured pair is converted into a Transaction whose request and
 * responses carry JMS headers, optional arguments, body and destination parameters, and is then
 * added to the recording. After recording, a marker, listen, consume and respond chain of test
 * steps is built, linked by a shared async state key and the respond property suffix.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.jndi.GeneralJndiJmsStep;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.jms.AsyncConsumerNode;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.messaging.MessagingVirtualServiceMarker;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.model.xml.RawTrafficContext;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingFeedbackPanel;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingRecorder;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingRecorderMatrix;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingVSERespWorkflowControlAssert;
import com.obvelor.lisa.vse.stateful.protocol.messaging.RecorderInfoHolder;
import com.obvelor.lisa.vse.stateful.protocol.messaging.RecordingMode;
import com.obvelor.lisa.vse.stateful.protocol.messaging.RequestResponseWrapper;
import com.obvelor.lisa.vse.stateful.protocol.messaging.RequestWrapper;
import com.obvelor.lisa.vse.stateful.protocol.messaging.ResponseWrapper;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.TrafficMerger;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.Base64;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements the wizard functionality/recording and creation of test steps for
 * JMS messaging VSE protocol
 *
 */
public class JmsProtocolHandler extends MessagingProtocolHandler
{
    private static final Log log = LogFactory.getLog(JmsProtocolHandler.class);


    /**
     * The feedback panel exists only when running with a GUI. Headless runs leave it null, so
     * beginRecordProcess falls back to the destinations held by the handler.
     */
    public JmsProtocolHandler() {
    	feedbackPanel = LicenseHelper.isGUI() ? new MessagingFeedbackPanel() : null;
    }

    /**
     * State key shared by the listen step's async property and the consume step's async queue
     * wrapper, which is how messages received by one are handed to the other.
     */
    public static final String VSE_JMS_ASYNC_LISA_QUEUE_SKEY = "lisa.vse.jms.async.queue";

    /**
     * Both fillState4Response, when writing state, and createRespondStep, when writing node
     * properties, use this suffix, so the respond step resolves the values written at run time.
     */
    @NonNls
    public static final String respondSuffix = ".respond";

    @NonNls
    public static final String listenSuffix = ".listen";

    /**
     * Path of the last traffic file that was fully parsed. It stays null until the first import
     * and lets a repeated import of the same path skip parsing.
     */
    private String rawTrafficFilePath = null;

    /**
     * @see com.obvelor.lisa.vse.stateful.protocol.ProtocolHandler#getWizardSteps(com.obvelor.lisa.vse.stateful.recorder.RecordingWizard,
     *      com.obvelor.lisa.vse.stateful.recorder.WizardPhase)
     */
    public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
        // Steps are built only for the configuration phase; every other phase gets null.
        if (phase == WizardPhase.CONFIGURATION) {
            JmsVSEWizardStep1Panel step1 =  new JmsVSEWizardStep1Panel(wizard, this);
            JmsVSEWizardStep2Panel step2 =  new JmsVSEWizardStep2Panel(wizard, this);

			// A non-empty import file name switches to import mode and fills both panels from the
			// file. Otherwise any destinations already held are copied into the new panels.
			if (!StrUtil.isEmpty(wizard.getRecordingSession().getImportFileName()))
			{
				setRecordingMode(RecordingMode.IMPORT);
				loadDestinationInfoFromTrafficFile(wizard.getRecordingSession().getImportFileName(), wizard, step1, step2);
			} else if (requestDestinationInfo != null ||
					responseDestinationsList != null) {
	            initialize(requestDestinationInfo, responseDestinationsList, step1, step2);
	        }

            JmsRecordTypePanel recordPanel =  new JmsRecordTypePanel(wizard, this);
            // The record-type panel comes first, ahead of the two destination panels.
            return new WizardStep[] {  recordPanel, step1, step2 };
        }

        return null;
    }
    
    
    /**
     * Returns the supported recording modes for this protocol.
     * @return the recording modes that the protocol supports
     */
    public List<RecordingMode> getSupportedRecordingModes() {
    	// Arrays.asList returns a fixed-size list, so callers cannot add modes to it.
    	return Arrays.asList( new RecordingMode[] { RecordingMode.PROXY,RecordingMode.IMPORT } );
    }
    
    
    /**
     * @see com.obvelor.lisa.vse.stateful.protocol.ProtocolHandler#setImportSourceName(String)
     */
    public void setImportSourceName(String rawTrafficFilePath) {
    	// Called without panels, so a parse only configures the handler. Passing the path of the
    	// last fully parsed file returns without parsing again.
    	doLoadDestinationInfoFromTrafficFile(rawTrafficFilePath, null, null);
    }

    
    /*
     * (non-Javadoc)
     *
     * @see
     * com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingProtocolHandler
     * #beginRecordProcess(com.obvelor.lisa.test.TestExec)
     */
    @Override
    protected void beginRecordProcess(TestExec testExec) throws Exception 
    {
    	// Panel selections take precedence. The handler's own destinations are used when there is
    	// no panel, when the panel has no request destination, or when its response list is null
    	// or empty.
    	DestinationProperties reqP = null;
    	List<? extends DestinationProperties> respPP = null;
    	if (feedbackPanel != null)
    	{
	    	reqP  = feedbackPanel.getRequestDestination();
	    	respPP = feedbackPanel.getResponseDestinations();
    	}
    	if (reqP == null) 
    		reqP = requestDestinationInfo;
    	if (respPP == null || respPP.isEmpty()) 
    		respPP = responseDestinationsList;
    	
        // A new matrix is created on each call and replaces the field, so endRecordProcess stops
        // only the most recent recorders.
        recorderMatrix = new MessagingRecorderMatrix(feedbackPanel, this, testExec);
        recorderMatrix.setRequestDestination(reqP);
        for (final DestinationProperties dp : respPP)
        {
        	recorderMatrix.addResponseDestination(dp);
        }
        // Recorders start only after the request destination and every response destination have
        // been registered.
        recorderMatrix.startRecorders();

        if (feedbackPanel != null)
        	feedbackPanel.setStatus(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsProtocolHandler.str.2"));
    }


	/**
	 * @see com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingProtocolHandler#createRecorder(DestinationProperties, MessagingRecorderMatrix, TestExec)
	 */
	public MessagingRecorder createRecorder(DestinationProperties reqP, MessagingRecorderMatrix recorderMatrix, TestExec testExec)
	{
		return new JmsRecorder(testExec, reqP, recorderMatrix);
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingProtocolHandler
	 * #createNewDestinationProperties()
	 */
	@Override
	protected DestinationProperties createNewDestinationProperties() {
		return new JmsDestinationProperties();
	}


    /* (non-Javadoc)
     * @see com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingProtocolHandler#endRecordProcess()
     */
    @Override
    protected void endRecordProcess()
    {
    	try
    	{
    	  // The inner finally stops the recorders even if building the unknown response throws.
    	  // The outer catch then logs that failure, or a failure from stopping, and lets the
    	  // method return normally.
    	  try
    	  {
	    	// attempt to build and set "unknown" records
	    	ServiceImage si = getRecordingSession().getServiceImage();
	    	if (si != null)
	    	{
	        	Response ukrep = buildUnknownResponseObject((JmsDestinationProperties)getServiceDestination(getUnKnownResponseDestinationInfo()));
	        	si.setUnknownConversationalRequestResponse(ukrep);
	        	// A copy is stored so that the stateless and conversational unknown responses are
	        	// separate objects.
	        	si.setUnknownStatelessRequestResponse(ukrep.createCopy());
	    	}
    	  }
    	  finally
    	  {
	    	// shutdown the recorder threads, even when building the unknown response failed
	    	if (recorderMatrix != null)
	    	{
	    		recorderMatrix.stopRecorders();
	    	}
    	  }
	    }
    	catch (Exception e)
    	{
    		log.error("Exception while trying to shutdown the messaging recorders. ", e);
    		// presently ignore the exception, but track by a log message
    	}
    }


	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingProtocolHandler
	 * #processMessagePairs(com.obvelor.lisa.vse.stateful.protocol.messaging.
	 * RecorderInfoHolder, java.util.List)
	 */
	@Override
	protected void processMessagePairs(RecorderInfoHolder requestData,
			List<RecorderInfoHolder> responseData) {
				
		// The request is filled in place inside this Transaction. Responses are appended in the
		// order they appear in responseData.
		Transaction t = new Transaction();
			
		// process request
		DestinationProperties requestDest = getServiceDestination(requestData.getDestination());
		buildRequest((JmsDestinationProperties) requestDest, requestData
				.getMessage(), t.getRequest());
			
		// process each response
		for (RecorderInfoHolder rio : responseData) {			
			JmsDestinationProperties resDp = (JmsDestinationProperties) getServiceDestination(rio.getDestination());
			t.addResponse(buildResponse(resDp, rio.getMessage()));
		}

		// A transaction is recorded only when it has at least one response. An empty responseData
		// list leads only to a debug message.
		if (t.getRequest() != null && !t.getResponses().isEmpty()) {
			
			// When desensitizing changed the transaction, the raw-request attribute is rewritten
			// from the current body even if one already exists. Without desensitizing, an existing
			// attribute is kept.
			boolean desensitized = desensitize(t);
	
			// A binary body is stored as Base64 text under the bytes key and a text body as a
			// string under the other key. For example, a text request that was not desensitized
			// and has no raw attribute yet gets its body string stored.
			if (t.getRequest().isBinary()
					&& (desensitized
							|| t.getRequest().getAttributes().get(
									"recorded_raw_request_bytes") == null)) {
				t
						.getRequest()
						.getAttributes()
						.put(
								"recorded_raw_request_bytes",
								Base64.encodeBytes(t.getRequest()
										.getBodyAsByteArray()));
	
			} else if (!t.getRequest().isBinary()
					&& (desensitized
							|| t.getRequest().getAttributes().get(
									"recorded_raw_request") == null)) {
				t.getRequest().getAttributes().put(
						"recorded_raw_request",
						t.getRequest().getBodyAsString());
			}
	
			addTransaction(t);
		} else {
			log.debug("LISA was asked to process a messaging pair, but there was not enough data available to create a Transaction to record.");			
		}
	}
	
	
	/**
	 * Extracts the message data from the raw JMS Message
	 *
	 * @param dest
	 * @param r
	 * @param message
	 */
	public static void buildRequest(JmsDestinationProperties dest, Object message, Request r) {
		// Metadata, arguments and body are written into the request through the wrapper. A null
		// destination leaves the operation unset.
		extractMessageData(dest, new RequestWrapper(r), message);
		
		if (dest != null)
			r.setOperation(dest.getDestination());
	}


	/**
	 * Extracts the response message data from the raw JMS Message
	 *
	 * @param dest
	 * @param message
	 *
	 * @return Response object
	 */
	public static Response buildResponse(JmsDestinationProperties dest, Object message) {
		Response r = new Response();
		// Uses the same extraction as requests, but on a new Response. A non-Message input yields
		// an empty Response rather than null.
		extractMessageData(dest, new ResponseWrapper(r), message);
		return r;
	}


	/**
	 * Extracts the message data from any type of message & wraps the data in
	 * the object
	 *
	 * @param dest
	 * @param rrw
	 * @param message
	 */
	private static void extractMessageData(JmsDestinationProperties dest, RequestResponseWrapper rrw, Object message) {
		// Null and non-JMS objects are logged, and the wrapper is left unchanged.
		if (!(message instanceof Message)) {
			log.error("Unsupported message type: "
					+ (message == null ? "null" : message.getClass()));
			return;
		}

		Message m = (Message) message;
		ParameterList pl = rrw.getMetaData();
		ParameterList ar = rrw.getArguments();

		// Get message properties & write them to the ParameterList
		JmsMessageProperties mp = JmsMessageProperties.getInstance(m);
		try {
			// add JMS headers
			mp.writeAllToParameters(pl, false);
			if (dest != null && dest.isArgumentsAll() && ar != null)
				mp.writeAllToParameters(ar, true);
			else if (dest != null) {
				if (dest.isArgumentsCorrelationId() && ar != null)
					mp.writeCorrelationIdToParameters(ar, true);
				if (dest.isArgumentsProperties() && ar != null)
					mp.writePropertiesToParameters(ar, true);
			}
			// The body is read last inside the try. A JMSException on an earlier write skips the
			// remaining writes and the body, but the session key and the destination data below
			// are still added.
			mp.getBody(rrw);
		} catch (JMSException e) {
			// not fatal
			log.error("Error extracting properties from JMS message: "
					+ e.getMessage(), e);
		}
		
		
		if (dest != null) {
			
			// The session key is copied from header values written to the metadata above, so this
			// must come after extraction. When both tracking flags are set, the correlation id
			// wins over the message id.
			if (dest.isUseCorrelationID4SessionTracking()) {
				pl.addParameter(new Parameter("lisa.vse.session.key", pl.getParameterValue("msg.correlationid")));
			} else if (dest.isUseMessageID4SessionTracking()) {
				pl.addParameter(new Parameter("lisa.vse.session.key", pl.getParameterValue("msg.messageid")));
			}
			
			// add destination data
			dest.writeToParameters(pl);
		}
	}


	/**
	 * @param dest
	 * @return the "unknown response" object
	 */
	public static Response buildUnknownResponseObject(JmsDestinationProperties dest) {
		Response r = new Response();
		ParameterList pl = r.getMetaData();

		// add sample metadata for TextMessage
		try {
			// Writes the default header set for a text message into the metadata, with no live
			// message involved. A failure is only logged.
			new TextJmsMessageProperties().writeAllToParameters(pl, false);
		} catch (JMSException e) {
			// not fatal
			log.warn("Error writing default meta data for unknown response: "
					+ e.getMessage(), e);
		}

		r.setBody(DEFAULT_UNKNOWN_RESPONSE_TEXT);
		r.setBinary(false);

		// A null destination is replaced by default properties, so destination parameters are
		// always present in the metadata.
		if (dest == null)
			dest = new JmsDestinationProperties();

		// add destination data
		dest.writeToParameters(pl);
		
		return r;
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingProtocolHandler
	 * #createUnknownConversationalResponse()
	 */
	public Response createUnknownConversationalResponse() {		
		// Each call builds a new Response from the unknown-response destination. Nothing is
		// cached.
		return buildUnknownResponseObject((JmsDestinationProperties)getServiceDestination(getUnKnownResponseDestinationInfo()));
	}

	
	@Override
	protected Response createUnknownStatelessResponse() {
		// Built the same way as the conversational variant.
		return buildUnknownResponseObject(
				(JmsDestinationProperties)getServiceDestination(getUnKnownResponseDestinationInfo()));
	}
	

	/**
	 * Adds the response information to the transient state.<br>
	 *
	 * @param ts
	 * @param response
	 */
	public static void fillState4Response(TestExec ts, TransientResponse response) {
		// add the parameters to state for later use by steps

		if (ts != null && response != null) {
			// Reads the destination settings recorded in the response metadata back into
			// properties and writes them to test state under the respond suffix.
			ParameterList meta = response.getMetaData();
			JmsDestinationProperties dp = new JmsDestinationProperties();
			dp.readFromParameters(meta);
			dp.writeToTestExec(ts, respondSuffix);

			// A reply-to destination already in state overrides the respond destination unless the
			// destination disregards reply-to. A temporary destination with no usable reply-to is
			// logged as an error, and no override is set.
			Object replytoDest = ts.getStateObject("lisa.vse.replyto.destination");
			if (replytoDest != null && !dp.isDisregardReplyTo()) {
				ts.setStateObject("lisa.vse.jms.destination.respond", replytoDest);
			} else if (dp.isTemp()) {
				log
						.error("Missing replyTo destination for temp response");
			}
		} else {
			// we will ignore this, but we debug log the fact
			log
					.debug("TestExec state or the response was null so we ignore populating state. ");
		}
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingProtocolHandler
	 * #createLiveInvocationStep(com.obvelor.lisa.test.TestCase)
	 */
	public TestNode createLiveInvocationStep(@SuppressWarnings({ "unused", "hiding" }) TestCase tc) {		
		// No live invocation step is produced for JMS, so callers receive null.
		return null;
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingProtocolHandler
	 * #createListenStep(com.obvelor.lisa.test.TestCase)
	 */
	public TestNode createListenStep(TestCase tc) {
		// 1) create MessagingVirtualServiceMarker step - named marker
		TestNode mvsmStep = createStep(tc, "marker", MessagingVirtualServiceMarker.class);
		
		// 2) create listen jms step (time-out leg)
		JMSNode listenStep = (JMSNode) createStep(tc, "listen", GeneralJndiJmsStep.class);
		// Run quietly. The listen step is configured from the request destination through
		// writeToNode and then set to subscribe only.
		listenStep.setQuiet(true);

		JmsDestinationProperties dp = (JmsDestinationProperties) getServiceDestination(requestDestinationInfo);
		dp.writeToNode(listenStep);
		listenStep.setSubscribeEnabled(true);
		listenStep.setPublishEnabled(false);
		// An error on the listen step is set to abort, while the consume step below is set to
		// fail.
		listenStep.setOnError("abort");

		listenStep.setAsyncPropKey(VSE_JMS_ASYNC_LISA_QUEUE_SKEY);
		listenStep.setAutoExtractPayLoad(false);

		// Only listen traffic from reqeust defined in the TC path
		JmsVSEUtilityRequestDestFillerFilter f1 = new JmsVSEUtilityRequestDestFillerFilter();
		// The filter is keyed on the test case path property, so that only traffic from the
		// configured request destination is taken.
		f1.setValueToFilterPropKey("LISA_TC_PATH");
		JmsVSEUtilityRequestDestFillerFilter.writeToFilterParameters(dp, f1);
		listenStep.getFilters().add(f1);
		
		// 3)  consume step (message received leg)
		AsyncConsumerNode consumeStep = (AsyncConsumerNode) createStep(tc, "consume", AsyncConsumerNode.class);
		consumeStep.setQuiet(true);

		//Fetch the data
		JmsBuildVSERequestFilter f2 = new JmsBuildVSERequestFilter();
		// The build filter has no value property. It copies the handler's output form, session
		// tracking flags and transaction tracking, so the requests it builds follow the recording
		// settings.
		f2.setValueToFilterPropKey(null);
		f2.setObjectForm(isOutputAsObject());
		f2.setTrackByCorrelationId(isUseCorrelationID4SessionTracking());
		f2.setTrackByMessageId(isUseMessageID4SessionTracking());
		f2.setTransactionTracking(getTransactionTracking());
		consumeStep.getFilters().add(f2);
		consumeStep.setAsyncQueueWrapper(VSE_JMS_ASYNC_LISA_QUEUE_SKEY);
		consumeStep.setAutoExtractPayload(false);
		// The wait timeout is given as the string "-1", not as a number.
		consumeStep.setWaitTimeOut("-1");
		consumeStep.setOnError("fail");
		
		// set flow control
		listenStep.setElseNode(consumeStep.getName());
		mvsmStep.setElseNode(listenStep.getName());
		return consumeStep;
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingProtocolHandler
	 * #createRespondStep(com.obvelor.lisa.test.TestCase)
	 */
	public TestNode createRespondStep(TestCase tc) {				
		GeneralJndiJmsStep step = (GeneralJndiJmsStep) createStep(tc, "respond", GeneralJndiJmsStep.class);
		
		step.setQuiet(false);
		try
		{
			// setMsgType declares an exception. Any failure is logged at debug level only, and the
			// step is still built.
			step.setMsgType(JMSNode.MESSAGE_TYPE_MESSAGE);
		}
		catch (Exception e)
		{
			log.debug("If you see this something strange is going on: ", e); 
		}
		step.setMessage("lisa.vse.msg.resp.message.object");
		
		// The first response destination is the template for the respond step. A null result stops
		// generation with IllegalArgumentException.
		JmsDestinationProperties dp = (JmsDestinationProperties) getServiceDestination(responseDestinationsList.get(0));
		if ( dp == null)
		{
			log.debug("The zero spot cannot be null for response destinations when we try to create the response step that is the template. ");
			throw new IllegalArgumentException(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsProtocolHandler.str.6")); 
		}
		// Using the same suffix as fillState4Response lets this step pick up the per-response
		// destination written to state.
		dp.writeToNodeProperties(step, respondSuffix);
		step.setSubscribeEnabled(false);
		step.setPublishEnabled(true);

		step.setAutoExtractPayLoad(false);
		
		// The step's else-node points back to itself.
		step.setElseNode(step.getName());

		// The filter reads the response from state under this key.
		JmsVSERespWorkflowControlFilter f1 = new JmsVSERespWorkflowControlFilter();
		f1.setValueToFilterPropKey("lisa.vse.response");
		step.getFilters().add(f1);

		MessagingVSERespWorkflowControlAssert assertion = new MessagingVSERespWorkflowControlAssert();
		assertion.setAssertTrue(true);
		// Uses the same "consume" label that createListenStep passes to createStep, so a passing
		// assertion leads back to consuming messages.
		assertion.setThen("consume");
		assertion.setName(MessagingVSERespWorkflowControlAssert.DEFAULT_ASSERT_NAME);
		assertion.setLog(MessagingVSERespWorkflowControlAssert.DEFAULT_ASSERT_LOG);
		step.getAssertions().add(assertion);
		
		return step;
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingProtocolHandler
	 * #createEmptyResponse()
	 */
	public Response createEmptyResponse() {
		// The metadata source is chosen in order: the unknown-response destination, then the first
		// response destination, then the fixed placeholders below. For example, with no unknown
		// destination and two response destinations, the first response destination's parameters
		// are used.
		Response response = new Response();
		ParameterList metadata = response.getMetaData();
		DestinationProperties unknownDest = 
			getServiceDestination(getUnKnownResponseDestinationInfo());
		
		if (unknownDest != null)
		{
			((JmsDestinationProperties)unknownDest).writeToParameters(metadata);
			return response;
		}
		
		if (getResponseDestinationsList() != null &&
			!getResponseDestinationsList().isEmpty())
		{
			DestinationProperties responseDest = 
				getServiceDestination(getResponseDestinationsList().get(0));
			if (responseDest != null)
			{
				((JmsDestinationProperties)responseDest).writeToParameters(metadata);
				return response;
			}
		}
		
		// Placeholder metadata with empty connection fields, a TextMessage type and fixed header
		// values. It is the same set that createEmptyRequest writes.
		metadata.put("jndiFactory", "");
		metadata.put("jndiServerURL", "");
		metadata.put("connectionFactoryName", "");
		metadata.put("user", "");
		metadata.put("password", "");
		metadata.put("destination", "");
		metadata.put("destinationType", ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsProtocolHandler.str.7")); 
		metadata.put("msg.type", "javax.jms.TextMessage");
		metadata.put("msg.expiration", "");
		metadata.put("msg.timestamp", "");
		metadata.put("msg.correlationid", "");
		metadata.put("msg.delivermode", "2");
		metadata.put("msg.messageid", "");
		metadata.put("msg.priority", "4");
		metadata.put("msg.redelivered", "false");
		metadata.put("msg.jmstype", "");
		metadata.put("msg.replytodestination", "false");
		metadata.put("durableSessionKey", "");
		metadata.put("requestDestination", "false");
		metadata.put("temp", "false");
		
		return response;
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingProtocolHandler
	 * #createEmptyRequest()
	 */
	public Request createEmptyRequest() {
		// When a request destination is configured, its name becomes the operation and its
		// parameters the metadata. Otherwise the placeholders below are used and the operation
		// stays unset.
		Request request = new Request();
		ParameterList metadata = request.getMetaData();
		DestinationProperties requestDest = 
			getServiceDestination(getRequestDestinationInfo());
		
		if (requestDest != null)
		{
			request.setOperation(requestDest.getDestination());
			((JmsDestinationProperties)requestDest).writeToParameters(metadata);
			return request;
		}
		
		metadata.put("jndiFactory", "");
		metadata.put("jndiServerURL", "");
		metadata.put("connectionFactoryName", "");
		metadata.put("user", "");
		metadata.put("password", "");
		metadata.put("destination", "");
		metadata.put("destinationType", ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsProtocolHandler.str.7") ); 
		metadata.put("msg.type", "javax.jms.TextMessage");
		metadata.put("msg.expiration", "");
		metadata.put("msg.timestamp", "");
		metadata.put("msg.correlationid", "");
		metadata.put("msg.delivermode", "2");
		metadata.put("msg.messageid", "");
		metadata.put("msg.priority", "4");
		metadata.put("msg.redelivered", "false");
		metadata.put("msg.jmstype", "");
		metadata.put("msg.replytodestination", "false");
		metadata.put("durableSessionKey", "");
		metadata.put("requestDestination", "false");
		metadata.put("temp", "false");
		
		return request;
	}


	/**
	 * (async, non EDT) Reads the service info from a traffic file.
	 */
	private void loadDestinationInfoFromTrafficFile(final String sourceName, WizardPanel panel, final JmsVSEWizardStep1Panel step1, final JmsVSEWizardStep2Panel step2) {
		try {
			// The parse runs inside a processing dialog. Any Throwable that reaches this point is
			// logged as a warning, and the wizard continues with whatever settings exist.
			LisaGuiPanel.doProcessingDialog(
					ModuleLegacy.resources.get("vse.recorder.recording.importdest.title"), panel, //$NON-NLS-1$
					ModuleLegacy.resources.get("vse.recorder.recording.importdest.message"), //$NON-NLS-1$
					new ProcessingCallback() {
						public void doCallback(Object o) throws Throwable {
							// Delegates to the parser with both panels so they are filled when
							// parsing ends.
							doLoadDestinationInfoFromTrafficFile(sourceName, step1, step2);
					}});
		} catch (Throwable e) {
			log.warn("Error trying to extract destination data from traffic file " + sourceName + ": " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Reads the service info from a traffic file.
	 */
	private void doLoadDestinationInfoFromTrafficFile(final String sourceName, final JmsVSEWizardStep1Panel step1, final JmsVSEWizardStep2Panel step2) {

		// Re-importing the same file skips the parse, and the given steps are filled from the
		// destinations already loaded from it. The path is recorded only after a full
		// parse, so a file that failed part way through is parsed again on the next call.
		if (sourceName.equals(rawTrafficFilePath)) {
			if ((step1 != null || step2 != null)
					&& (requestDestinationInfo != null || responseDestinationsList != null)) {
				initialize(requestDestinationInfo, responseDestinationsList, step1, step2);
			}
			return;
		}

		RawTrafficContext context = new RawTrafficContext(sourceName);

		// The iterator is obtained before startParsing is called, and the loop below drains it
		// until hasNext returns false.
		TrafficMerger.TransactionIterator iterator = context.getIterator();
		context.startParsing();
		
		JmsDestinationProperties requestDp = null;
		List<JmsDestinationProperties> responseDps = new ArrayList<JmsDestinationProperties>();
		
		while (iterator.hasNext()) {
			Transaction t = iterator.next();
			
			// If we have not yet set the request DP...
			if (requestDp == null) {
				Request request = t.getRequest();
				JmsDestinationProperties tempDp = new JmsDestinationProperties();
				ParameterList metaData = request.getMetaData();

				tempDp.readFromParameters(metaData);
				// A non-null operation overrides the destination name read from the metadata.
				if (request.getOperation() != null) {
					tempDp.setDestination(request.getOperation());
				}
				// Each imported destination gets a new proxy destination whose name comes from the
				// same resource string, for requests and responses alike.
				tempDp.setProxyDestination(new JmsDestinationProperties());
				tempDp.getProxyDestination().setDestination(ModuleESB.resources.get("autogen.jms.AsyncQueueWrapperControl.str.0"));
				
				requestDp = tempDp;
			}

			// For each response within this transaction...
			for (Response response : t.getResponses()) {
				// Responses from every transaction are collected, not only from the first one.
				JmsDestinationProperties responseDp = new JmsDestinationProperties();

				responseDp.readFromParameters(response.getMetaData());				
				responseDp.setProxyDestination(new JmsDestinationProperties());
				responseDp.getProxyDestination().setDestination(ModuleESB.resources.get("autogen.jms.AsyncQueueWrapperControl.str.0"));

				// If it is unique, add it to the list
				boolean duplicate = false;
				for (DestinationProperties existingResponseDp : responseDps) {
					// Duplicates are found with equals, through a linear scan. For example, three
					// transactions that all reply on one queue produce a single entry.
					if (responseDp.equals(existingResponseDp)) {
						duplicate = true;
						break;
					}
				}
				
				if (!duplicate) {
					responseDps.add(responseDp);
				}
			}
		}

		// Tracking mode, panels and configuration change only when both a request destination and
		// at least one response destination were found.
		if (requestDp != null && !responseDps.isEmpty()) {
			// Set the transaction tracking mode to be consistent with the tracking mode 
			// of the destinations that were imported.
			setTransactionTracking(requestDp.getTransactionTracking());
			
			initialize(requestDp, responseDps, step1, step2);
		}

		// Proxy info is switched off after every parse, even when nothing was imported.
		setGenerateWithProxyInfo(false);
		
		rawTrafficFilePath = sourceName;
	}
	
	
	/**
	 * Sets the correct info into the steps.
	 * @param requestDp The request destination. Can be null.
	 * @param responseDps The response destinations. Can be null.
	 * @param step1 Wizard step 1. Can be null.
	 * @param step2 Wizard step 2. Can be null.
	 */
	private void initialize(DestinationProperties requestDp, List<? extends DestinationProperties> responseDps, JmsVSEWizardStep1Panel step1, JmsVSEWizardStep2Panel step2) {
		
		// A null request destination leaves step 1 and both session tracking flags unchanged.
		if (requestDp != null) {
			if (step1 != null) {
				step1.initConnectionInfo((JmsDestinationProperties) requestDp);		
				step1.liveDestinationCB.setText(requestDp.getDestination());
				if (requestDp.getProxyDestination() != null) {
					step1.proxyDestinationCB.setText(requestDp.getProxyDestination().getDestination());
				}
			}
			
			// These flags are later copied into the consume filter by createListenStep.
			setUseCorrelationID4SessionTracking(requestDp.isUseCorrelationID4SessionTracking());
			setUseMessageID4SessionTracking(requestDp.isUseMessageID4SessionTracking());
		}
		
		// Each response destination is appended to step 2. Nothing is removed from it first.
		if (step2 != null && responseDps != null) {
			for (DestinationProperties responseDp : responseDps) {
				step2.addResponseDestination((JmsDestinationProperties) responseDp);
			}
		}
		
		// configure is always called, even when both arguments are null.
		configure(requestDp, responseDps);
	}
}

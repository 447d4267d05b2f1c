/*
 * Adapts the shared messaging record-and-virtualize framework to MQ. Recording builds a recorder
 * matrix from one request destination and its response destinations. Each matched request and
 * response set becomes a Transaction whose raw bytes are kept as Base64 attributes, and on stop a
 * default unknown response is installed in the service image. Model generation chains a marker
 * step, a subscribing listen step and an async consumer step, and adds a publishing respond step
 * whose connection values are "{{key.respond}}" placeholders that fillState4Response fills from
 * response metadata at run time. Destination data can instead be read from a raw traffic file,
 * which is parsed once per path.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.mq;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.ibm.IBMMQStep;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.jms.AsyncConsumerNode;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jms.mq.MQUtilities;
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
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.TrafficMerger;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.Base64;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Protocol handler for recording and virtualizing IBM MQ traffic.
 */
public class MQProtocolHandler extends MessagingProtocolHandler {
    /**
     * Static so that the static helpers, fillState4Response among them, can log. The category is
     * the class's full name written as a literal, so it has to be edited by hand if the class
     * moves.
     */
    private static final Log log = LogFactory.getLog( "com.obvelor.lisa.vse.stateful.protocol.messaging.mq.MQProtocolHandler" );

    /**
     * XML related
     * 
     */
    private static final String TAG_CONNECTIONTYPE = "ConnectionType";

    /**
     * the connection type, Java mode by default
     * 
     */
    private String connectionType = JMSNode.MQ_JAVA_MODE;

    // the traffic file destination data was last loaded from
    private String rawTrafficFilePath = null;

    /**
     * Without a GUI the feedback panel stays null. beginRecordProcess then takes its destinations
     * from the handler's own fields and skips the status update.
     */
    public MQProtocolHandler() {
        super();
        feedbackPanel = LicenseHelper.isGUI() ? new MessagingFeedbackPanel() : null;
    }

    /**
     * gets the connection type
     * 
     * @return the connectionType
     */
    public String getConnectionType() {
        return connectionType;
    }

    /**
     * sets the connection type
     * 
     * @param connectionType
     *            the connectionType to set
     */
    public void setConnectionType( String connectionType ) {
        this.connectionType = connectionType;
    }

    /**
     * Returns steps only for the configuration phase, in the order record type, step 1, step 2;
     * every other phase gets null. Before anything else it checks that the MQ classes can be
     * loaded. If they cannot, it shows the message and throws, so no panel is built. Both
     * destination panels are created before either is filled, because the traffic file loader and
     * initialize both write into step1 and step2 together.
     */
    public WizardStep[] getWizardSteps( RecordingWizard wizard, WizardPhase phase ) {
        // we want to verify that the mq extensions exist. We use the utility and do it here

        if ( !MQUtilities.verifyClassesAvailable() ) {
            // The same text is shown to the user and carried by the RuntimeException, so callers
            // see the reason the wizard could not start.
            String message = ModuleLegacy.resources.get( "jms.editor.mq.classes.missing", new String[] {} );
            LisaGuiPanel.infoMsg( wizard, ModuleESB.resources.get( "autogen.vse.stateful.protocol.messaging.mq.MQProtocolHandler.str.0", new String[] {} ), message );
            throw new RuntimeException( message );
        }

        if ( phase == WizardPhase.CONFIGURATION ) {
            // A non-empty import file name switches the handler to IMPORT mode before any panel is
            // constructed.
            if ( !StrUtil.isEmpty( wizard.getRecordingSession().getImportFileName() ) ) {
                setRecordingMode( RecordingMode.IMPORT );
            }
            MQVSEWizardStep2Panel step2;
            MQVSEWizardStep1Panel step1;

            step2 = new MQVSEWizardStep2Panel( wizard, this );
            step1 = new MQVSEWizardStep1Panel( wizard, this );

            // An import file wins over destinations the handler already holds. Only without one
            // are the existing request and response destinations pushed into the new panels.
            if ( !StrUtil.isEmpty( wizard.getRecordingSession().getImportFileName() ) ) {
                loadDestinationInfoFromTrafficFile( wizard.getRecordingSession().getImportFileName(), wizard, step1, step2 );
            }
            else if ( requestDestinationInfo != null || responseDestinationsList != null ) {
                initialize( requestDestinationInfo, responseDestinationsList, step1, step2 );
            }

            MQRecordTypePanel recPanel = new MQRecordTypePanel( wizard, this );
            // The record type panel comes first, ahead of the two destination panels built above.
            return new WizardStep[] { recPanel, step1, step2 };
        }

        return null;
    }

    @Override
    public List<RecordingMode> getSupportedRecordingModes() {
        // Exactly two modes are offered. Arrays.asList gives a fixed-size list, so callers cannot
        // add or remove entries.
        return Arrays.asList( new RecordingMode[] { RecordingMode.PROXY, RecordingMode.IMPORT } );
    }

    /**
     * Loads destinations from the file without panels, so only the handler's own configuration
     * changes. It shares the path cache with the wizard path, so a later wizard call for the same
     * file only refills the panels.
     */
    public void setImportSourceName( String rawTrafficFilePath ) {
        doLoadDestinationInfoFromTrafficFile( rawTrafficFilePath, null, null );
    }

    /**
     * begin the pair recordings given up to 3 in any persuasion
     * 
     * @param testExec
     *            the current test exec
     * @throws Exception
     *             if something goes wrong.
     * 
     */
    @Override
    protected void beginRecordProcess( TestExec testExec ) throws Exception {
        // first we build the matrix.
        DestinationProperties reqP = null;
        // Values from the feedback panel take priority. Each falls back to the handler's
        // configured value on its own, and an empty response list from the panel counts as absent.
        List<? extends DestinationProperties> respPP = null;

        if ( feedbackPanel != null ) {
            reqP = feedbackPanel.getRequestDestination();
            respPP = feedbackPanel.getResponseDestinations();
        }
        // if feedback ones are null, then use the initial
        if ( reqP == null ) {
            reqP = this.requestDestinationInfo;
        }
        if ( respPP == null || respPP.isEmpty() ) {
            respPP = this.responseDestinationsList;
        }

        // build the matrix
        recorderMatrix = new MessagingRecorderMatrix( feedbackPanel, this, testExec );
        recorderMatrix.setRequestDestination( reqP );

        // add any response destinations
        for ( DestinationProperties dp : respPP ) {
            recorderMatrix.addResponseDestination( dp );
        }

        // Called only after the request and every response destination are registered, so the
        // recorders start with the complete set.
        recorderMatrix.startRecorders();

        if ( feedbackPanel != null ) {
            // The status text comes from a resource key under the JMS handler's name, shared with
            // that handler.
            feedbackPanel.setStatus( ModuleESB.resources.get( "autogen.vse.stateful.protocol.messaging.jms.JmsProtocolHandler.str.2", new String[] {} ) );
        }

    }

    /**
     * create an MQ recorder
     * 
     * @param destination
     *            the destination
     * @param recorderMatrix
     *            the recorder matrix.
     * @param testExec
     *            the test exec.
     * @return the new recorder for the destination.
     */
    @Override
    public MessagingRecorder createRecorder( DestinationProperties destination, MessagingRecorderMatrix recorderMatrix, TestExec testExec ) {
        // Each destination gets its own MQRecorder, handed the same test exec and matrix that were
        // passed in.
        return new MQRecorder( testExec, destination, recorderMatrix );
    }

    /**
     * creates an (empty) mq destination property object.
     * 
     * @return an empty mq destination property object.
     */
    @Override
    protected DestinationProperties createNewDestinationProperties() {
        // Supplies the MQ-specific subtype whenever a blank destination object is asked for.
        return new MQDestinationProperties();
    }

    /**
     * stops the recording, inside a processing dialog when running with a GUI
     */
    @Override
    protected void endRecordProcess() {
        // we wrap this in a processing dialog/panel
        if ( LicenseHelper.isGUI() ) {
            try {
                // With a GUI, the stop runs inside a processing dialog. Any Throwable from it is
                // logged and not rethrown, so callers of endRecordProcess never see a failure.
                // Without a GUI, doEndRecordProcess runs directly on the calling thread.
                LisaGuiPanel.doProcessingDialog( ModuleLegacy.resources.get( "vse.recorder.recording.stop.title", new String[] {} ), getRecordingFeedbackComponent(), ModuleLegacy.resources.get( "vse.recorder.recording.stop.message", new String[] {} ), new ProcessingCallback() {
                    public void doCallback( Object o ) throws Throwable {
                        doEndRecordProcess();
                    }
                } );
            }
            catch ( Throwable t ) {
                log.error( "Error closing stuff: " + t.getMessage(), t );
            }
        }
        else {
            doEndRecordProcess();
        }
    }

    // the method that should actually be done on stop...
    private void doEndRecordProcess() {
        // The inner try/finally stops the recorders even when the unknown response cannot be
        // built. The outer catch then logs that failure instead of propagating it.
        try {
            try {
                // we shut them down
                ServiceImage si = getRecordingSession().getServiceImage();
                // The unknown response is built from the service destination for the
                // unknown-response destination info. If that lookup yields null,
                // buildUnknownResponseObject falls back to a blank MQ destination.
                if ( si != null ) {
                    // also set up the default unknown
                    Response ukrep = buildUnknownResponseObject( (MQDestinationProperties)getServiceDestination( this.getUnKnownResponseDestinationInfo() ) );

                    si.setUnknownConversationalRequestResponse( ukrep );
                    // The stateless slot gets the object returned by createCopy rather than the
                    // same ukrep instance held by the conversational slot.
                    si.setUnknownStatelessRequestResponse( ukrep.createCopy() );
                }
            }
            finally {
                if ( recorderMatrix != null ) {
                    recorderMatrix.stopRecorders();
                }
            }
        }
        catch ( Exception e ) {
            // The recorders are stopped even when building the unknown response fails.
            log.error( "Exception while trying to shutdown the messaging recorders. ", e );
        }
    }

    /**
     * hook for processing messaging pairs; builds a transaction from them and records it.
     * 
     * @param requestData
     *            the matched request message.
     * @param responseData
     *            the list responses from the matched requestData.
     */
    @Override
    protected void processMessagePairs( RecorderInfoHolder requestData, List<RecorderInfoHolder> responseData ) {
        // Builds one Transaction per matched pair. The request is written into the transaction's
        // own request object, and each response is appended in the order of responseData. Every
        // message's destination is first mapped through getServiceDestination and cast to
        // MQDestinationProperties. The transaction is recorded only when a request exists and at
        // least one response was added; an empty responseData list leads only to a debug log.
        Transaction t = new Transaction();
        // set up the request
        MQVSEUtils.buildRequest( (MQDestinationProperties)getServiceDestination( requestData.getDestination() ), requestData.getMessage(), t.getRequest() );

        // for each response
        for ( RecorderInfoHolder rio : responseData ) {
            // add the message as the response
            MQDestinationProperties reqmqdp = (MQDestinationProperties)getServiceDestination( rio.getDestination() );
            // Each response is built from its own destination's properties, not from the
            // request's.
            t.addResponse( MQVSEUtils.buildResponse( reqmqdp, rio.getMessage() ) );
        }

        // if we have data then desensitize it and add it
        if ( t.getRequest() != null && !t.getResponses().isEmpty() ) {
            // desensitize if necessary
            boolean desensitized = desensitize( t );

            // Only text requests get the string copy; binary requests still get the Base64 bytes
            // below.
            if ( !t.getRequest().isBinary() ) {
                // keep the original string as well if desensitization was done or it is not set yet
                if ( desensitized || t.getRequest().getAttributes().getParameterValue( "recorded_raw_request" ) == null ) {
                    // Example: with desensitized false and no existing attribute, the body string
                    // is stored. If the attribute already holds a value and nothing was
                    // desensitized, that earlier value is kept.
                    t.getRequest().getAttributes().setParameterValue( "recorded_raw_request", t.getRequest().getBodyAsString() );
                }
            }

            // Only do it if we desensitize the message or if this parameter has not
            // been set.
            if ( desensitized || t.getRequest().getAttributes().getParameterValue( "recorded_raw_request_bytes" ) == null ) {
                // Stores the request body bytes Base64-encoded so they fit in a string parameter.
                // The rule matches the text copy: always overwritten after desensitizing,
                // otherwise written only when absent.
                t.getRequest().getAttributes().setParameterValue( "recorded_raw_request_bytes", Base64.encodeBytes( t.getRequest().getBodyAsByteArray() ) );
            }

            // now set the raw response bytes, under the same condition
            for ( Response r : t.getResponses() ) {
                // Same rule applied per response, but stored in the response metadata rather than
                // in attributes. With two responses, each is checked and set independently.
                if ( desensitized || r.getMetaData().getParameterValue( "recorded_raw_response_bytes" ) == null ) {
                    r.getMetaData().setParameterValue( "recorded_raw_response_bytes", Base64.encodeBytes( r.getBodyAsByteArray() ) );
                }
            }

            // add it
            addTransaction( t );
        }
        else {
            // something isn't right. Do some reporting
            log.debug( "LISA was asked to process a messaging pair, but there was not enough data available to create a " + Transaction.class.getSimpleName() + " to record." );
        }
    }

    /**
     * Create and return an appropriate Response to return when no 'known' matchers apply
     * 
     * @param dest
     *            the destination to use.
     * @return its an appropriate Response to return when no 'known' matchers apply
     */
    public static Response buildUnknownResponseObject( MQDestinationProperties dest ) {
        // very specific for this protocol
        Response r = new Response();

        // Builds a fixed text body marked non-binary. It then copies every connection setting of
        // the destination into the metadata under "dest." names, which are the names
        // fillState4Response later reads back into state.
        ParameterList pl = r.getMetaData();
        r.setBody( DEFAULT_UNKNOWN_RESPONSE_TEXT );
        r.setBinary( false );

        // set up defaults
        if ( dest == null ) {
            // A null destination is replaced by a blank one, so the metadata always carries the
            // same parameter names, holding whatever defaults MQDestinationProperties gives.
            dest = new MQDestinationProperties();
        }

        // fill in things we know
        pl.addParameter( new Parameter( "dest.ccid", dest.getCCID() ) );
        pl.addParameter( new Parameter( "dest.channel", dest.getChannel() ) );
        pl.addParameter( new Parameter( "dest.connectionMode", dest.getConnectionMode() ) );
        pl.addParameter( new Parameter( "dest.destination", dest.getDestination() ) );
        pl.addParameter( new Parameter( "dest.destinationType", dest.getDestinationType() ) );
        // Host and port use the three-argument Parameter constructor with the name repeated as the
        // second argument, unlike the neighbouring entries.
        pl.addParameter( new Parameter( "dest.host", "dest.host", dest.getHost() ) );
        pl.addParameter( new Parameter( "dest.overrideQueueManager", dest.getOverrideQMan() ) );
        pl.addParameter( new Parameter( "dest.password", dest.getPassword() ) );
        pl.addParameter( new Parameter( "dest.port", "dest.port", dest.getPort() ) );
        pl.addParameter( new Parameter( "dest.queueManager", dest.getQManager() ) );
        pl.addParameter( new Parameter( "dest.receiveExit", dest.getReceiveExit() ) );
        pl.addParameter( new Parameter( "dest.securityExit", dest.getSecurityExit() ) );
        pl.addParameter( new Parameter( "dest.sendExit", dest.getSendExit() ) );
        pl.addParameter( new Parameter( "dest.tempQueueModel", dest.getTempQueueModel() ) );
        // Boolean fields are stored in string form, "true" or "false", with Boolean.class passed
        // as the type.
        pl.addParameter( new Parameter( "dest.isTemp", Boolean.toString( dest.isTemp() ), Boolean.class ) );
        pl.addParameter( new Parameter( "dest.user", dest.getUser() ) );
        pl.addParameter( new Parameter( "dest.requestDestination", Boolean.toString( dest.isRequestDestination() ), Boolean.class ) );
        pl.addParameter( new Parameter( "dest.useCorrelationID", Boolean.toString( dest.isUseCorrelationIDOnSubscribe() ), Boolean.class ) );

        pl.addParameter( new Parameter( "dest.argumentsAll", Boolean.toString( dest.isArgumentsAll() ), Boolean.class ) );
        pl.addParameter( new Parameter( "dest.argumentsProperties", Boolean.toString( dest.isArgumentsProperties() ), Boolean.class ) );
        pl.addParameter( new Parameter( "dest.argumentsCorrelationId", Boolean.toString( dest.isArgumentsCorrelationId() ), Boolean.class ) );

        // we add in both with appropriate names
        if ( dest.getEnvironmentProperties() != null ) {
            // Each environment property keeps its name and gets a second argument made of
            // envPropPrefix plus its key. For key "connectOptions" that is
            // "mq.dest.env.connectOptions", the same form createEmptyResponse uses for its
            // defaults.
            for ( Parameter p : dest.getEnvironmentProperties() ) {
                pl.addParameter( new Parameter( p.getName(), envPropPrefix + p.getKey() + "", p.getValue() ) );
            }
        }
        if ( dest.getExtMsgProperties() != null ) {
            // Extended message properties follow the same pattern with msgPropPrefix; for example
            // key "k" becomes "mq.dest.msgprop.k".
            for ( Parameter p : dest.getExtMsgProperties() ) {
                pl.addParameter( new Parameter( p.getName(), msgPropPrefix + p.getKey() + "", p.getValue() ) );
            }
        }
        return r;
    }

    @Override
    public Response createUnknownConversationalResponse() {
        // Every call builds a fresh response from the current unknown-response destination;
        // nothing is cached.
        return buildUnknownResponseObject( (MQDestinationProperties)getServiceDestination( this.getUnKnownResponseDestinationInfo() ) );
    }

    @Override
    protected Response createUnknownStatelessResponse() {
        // Built the same way as the conversational variant, as a separate object.
        return buildUnknownResponseObject( (MQDestinationProperties)getServiceDestination( this.getUnKnownResponseDestinationInfo() ) );
    }
    
    /**
     * Set into TestExec's state necessary "temp reply destination" related information
     * @param ts TestExec to populate with info
     * @param response response to extract info from
     */
    public static void fillState4Response( TestExec ts, TransientResponse response ) {
        // Copies routing values from a response's metadata into test-exec state, each under a
        // state key plus ".respond". Example: metadata dest.host "h1" becomes state
        // "lisa.vse.mq.host.respond" = "h1", the key named by the respond step's
        // "{{lisa.vse.mq.host.respond}}" placeholder. A null test exec or response only logs and
        // returns. The literal ".respond" here must stay equal to respondSuffix, which
        // createRespondStep uses.
        if ( ts == null || response == null ) {
            log.debug( "TestExec state or the response was null so we ignore populating state. " );
            return;
        }

        // we set into the state the destination and override queue for use in the message to send
        ParameterList meta = response.getMetaData();

        // The publish destination is written first and may be replaced below by a reply-to
        // destination found in state.
        ts.setStateValue( MQProtocolHandler.VSE_MQ_PUBDEST_SKEY + ".respond", meta.getParameterValue( "dest.destination" ) );
        // we could be overriding the queueManager with the override
        ts.setStateValue( MQProtocolHandler.VSE_MQ_OVERRIDEQMANAGER_SKEY + ".respond", meta.getParameterValue( "dest.overrideQueueManager" ) );
        // The remaining connection values are copied one for one, whatever getParameterValue
        // returns for each name.
        ts.setStateValue( MQProtocolHandler.VSE_MQ_HOST_SKEY + ".respond", meta.getParameterValue( "dest.host" ) );
        ts.setStateValue( MQProtocolHandler.VSE_MQ_PORT_SKEY + ".respond", meta.getParameterValue( "dest.port" ) );
        ts.setStateValue( MQProtocolHandler.VSE_MQ_QMANAGER_SKEY + ".respond", meta.getParameterValue( "dest.queueManager" ) );
        ts.setStateValue( MQProtocolHandler.VSE_MQ_CHANNEL_SKEY + ".respond", meta.getParameterValue( "dest.channel" ) );
        ts.setStateValue( MQProtocolHandler.VSE_MQ_CCID_SKEY + ".respond", meta.getParameterValue( "dest.ccid" ) );
        ts.setStateValue( MQProtocolHandler.VSE_MQ_USER_SKEY + ".respond", meta.getParameterValue( "dest.user" ) );
        ts.setStateValue( MQProtocolHandler.VSE_MQ_PASSWORD_SKEY + ".respond", meta.getParameterValue( "dest.password" ) );
        ts.setStateValue( MQProtocolHandler.VSE_MQ_RECEXIT_SKEY + ".respond", meta.getParameterValue( "dest.receiveExit" ) );
        ts.setStateValue( MQProtocolHandler.VSE_MQ_SECEXIT_SKEY + ".respond", meta.getParameterValue( "dest.securityExit" ) );
        ts.setStateValue( MQProtocolHandler.VSE_MQ_SENDEXIT_SKEY + ".respond", meta.getParameterValue( "dest.sendExit" ) );
        // we check for disregard
        boolean disregartReplyToValue = Boolean.valueOf( meta.getParameterValue( "disregardReplyTo" ) );
         
        // check for temp queue
        boolean isTemp = meta.getParameter( "dest.isTemp" ) != null && Boolean.valueOf( meta.getParameter( "dest.isTemp" ).getValue() );
        // if there is a specific request for something in the state..then we just override it with
        // the state requested
        Object replytoDest = ts.getStateObject( "lisa.vse.replyto.destination" );
        // Boolean.valueOf of an absent disregardReplyTo value gives false, so reply-to is honoured
        // unless the metadata says "true". Likewise, isTemp needs the dest.isTemp parameter
        // present with the value "true", case ignored. A reply-to destination counts only when its
        // trimmed string form is non-empty; it then replaces the publish destination written
        // above.
        if ( replytoDest != null && !StrUtil.isEmpty( replytoDest.toString().trim() ) && !disregartReplyToValue ) {
            // we override the above
            ts.setStateObject( MQProtocolHandler.VSE_MQ_PUBDEST_SKEY + ".respond", replytoDest );
            // The reply-to queue manager goes under its own key, separate from the queue manager
            // and override values copied earlier. It is set only when non-blank.
            Object replytoQM = ts.getStateObject( "lisa.vse.replyto.queuemanager" );
            // if there is one, then we use it
            if ( replytoQM != null && !StrUtil.isEmpty( replytoQM.toString().trim() ) ) {
                // set the qmanager for the replyTo
                ts.setStateObject( MQProtocolHandler.VSE_MQ_REPLYTOQMANAGER_SKEY + ".respond", replytoQM );
            }
            else if ( isTemp ) {
                // only a temp queue needs a warning
                log.warn( "Missing replyTo queue Manager for temp response" );
            }
        }
        else if ( isTemp ) {
            // Reached when there is no usable reply-to destination or it is to be disregarded.
            // Only a temp response logs this, and the state keeps the metadata destination.
            log.error( "Missing replyTo destination for temp response" );
        }
    }

    public TestNode createLiveInvocationStep( TestCase tc ) {
        return null;
    }

    /**
     * Builds three steps and links them by else-node names: marker to listen step, and listen step
     * to consumer. It returns the consumer as the step that handles each request. Each step's name
     * is generated after the step is configured and before it is used as a link target, because
     * the links hold names.
     */
    public TestNode createListenStep( TestCase tc ) {
        // the mvsm
        TestNode mvsmStep = createStep( tc, "marker", MessagingVirtualServiceMarker.class );
        IBMMQStep listenStep = (IBMMQStep)createStep( tc, "MQ", IBMMQStep.class );
        // A quiet, subscribe-only listener that aborts on error. Its connection values are literal
        // copies of the request destination, unlike the respond step's placeholders.
        listenStep.setQuiet( true );
        
        // get the destination that we are listening to
        MQDestinationProperties mqdp = (MQDestinationProperties)getServiceDestination(requestDestinationInfo);
        
        // The request destination comes from getServiceDestination and must be an
        // MQDestinationProperties for the cast and the getters used here.
        listenStep.setSubscribeEnabled( true );
        listenStep.setPublishEnabled( false );
        listenStep.setConnectionType( "MQ" );
        // need correlation id
        listenStep.setMqUseCorreclationIDOnSubscribe( mqdp.isUseCorrelationIDOnSubscribe() );
        listenStep.setMqEnvironmentProperties( mqdp.getEnvironmentProperties() );
        listenStep.setMqExtMsgProperties( mqdp.getExtMsgProperties() );
        listenStep.setOnError( "abort" );
        // The listen step's async property key and the consumer's async queue wrapper are set to
        // the same VSE_MQ_ASYNC_LISA_QUEUE_SKEY value, which pairs the two steps.
        listenStep.setAsyncPropKey( VSE_MQ_ASYNC_LISA_QUEUE_SKEY );
        listenStep.setMqConnectionMode( mqdp.getConnectionMode() );
        listenStep.setSubscribeType( mqdp.getDestinationType() );
        listenStep.setAutoExtractPayLoad( false );
        listenStep.setSubscribeDestination( mqdp.getDestination() );
        listenStep.setMqTempQueueModel( mqdp.getTempQueueModel() );
        listenStep.setDurableSessionKey( mqdp.getDurableSessionKey() );
        listenStep.setMqOverrideQMan( mqdp.getOverrideQMan() );
        // connection related param information
        configureListenStepProperties( listenStep, mqdp );

        // needs to set the test path or something to the filter.
        MQVSEUtilityRequestDestFillerFilter f1 = new MQVSEUtilityRequestDestFillerFilter();
        // The filter is keyed to LISA_TC_PATH and also receives the request destination through
        // writeToFilterParameters before it is attached.
        f1.setValueToFilterPropKey( "LISA_TC_PATH" );
        MQVSEUtilityRequestDestFillerFilter.writeToFilterParameters( mqdp, f1 );
        listenStep.getFilters().add( f1 );
        listenStep.setName(listenStep.generateName());
        
        // now the built-in handler
        // build the consume step...need to name it first to link it
        // cosume/extract request pair
        AsyncConsumerNode consumeStep = (AsyncConsumerNode)createStep( tc, AsyncConsumerNode.DEFAULT_STEP_NAME, AsyncConsumerNode.class );
        consumeStep.setQuiet( true );
        // build the request 
        MQBuildVSERequestFilter f2 = new MQBuildVSERequestFilter();
        // This filter gets no property key. Its tracking choices are read from the handler now, so
        // changing them later does not alter a step that was already generated.
        f2.setValueToFilterPropKey( null );
        f2.setTrackByCorrelationId( isUseCorrelationID4SessionTracking() );
        f2.setObjectForm( isOutputAsObject() );
        f2.setTrackByMessageId( isUseMessageID4SessionTracking() );
        f2.setTransactionTracking( getTransactionTracking() );         
        
        consumeStep.getFilters().add( f2 );
        consumeStep.setAsyncQueueWrapper( VSE_MQ_ASYNC_LISA_QUEUE_SKEY );
        consumeStep.setAutoExtractPayload( false );
        consumeStep.setWaitTimeOut( "-1" );
        consumeStep.setOnError( "abort" );
        consumeStep.setName(consumeStep.generateName());
        
        // mash it again
        listenStep.setElseNode( consumeStep.getName());
        // The links are set only after both names were generated. Set earlier, they would hold
        // names that the setName calls then replace.
        mvsmStep.setElseNode(listenStep.getName());
        
        // we return this as the step that processes the request
        return consumeStep;
    }
    
    /**
     * Builds the publish step used as a template for every reply, from the first response
     * destination only. With a null entry the step gets no connection settings, only a generated
     * name. Its else-node points back to itself, and a filter plus an assertion send control to
     * the consumer step when the assertion holds.
     */
    public TestNode createRespondStep( TestCase tc ) {
        IBMMQStep step = (IBMMQStep)createStep( tc, "MQ", IBMMQStep.class );

        // get the first destination response...only need it for the template
        // there should be at least one.
        
        step.setQuiet( false );
        // setMsgType is declared to throw. A failure is only logged at debug level, and the step
        // keeps whatever type it had.
        try {
            // we set the default, then reset the name again after the amendments.
            step.setMsgType( JMSNode.MESSAGE_TYPE_MESSAGE );
        }
        catch ( Exception e ) {
            log.debug("If you see this something strange is going on: ",e);
        }
        
        // yes we will NOT stringify this ..
        step.setMessage( "lisa.vse.msg.resp.message.object" );
        
        // Index 0 is read directly, so the list must be non-null and non-empty here.
        DestinationProperties dp = responseDestinationsList.get(0);
        
        
        if (dp == null){
            log.debug("The zero spot cannot be null for response destinations when we try to create the response step that is the template. ");
            // to keep this kind of predictable, we let it go through..
            step.setName(step.generateName());
        }
        else {
            // get the mq object
            MQDestinationProperties mqdp = (MQDestinationProperties)getServiceDestination(dp);
        
            // Mirrors the listen step with the roles swapped: publish only, and "fail" on error
            // rather than "abort".
            step.setSubscribeEnabled( false );
            step.setPublishEnabled( true );
            step.setConnectionType( "MQ" );
            // need correlation id
            step.setMqUseCorreclationIDOnSubscribe( mqdp.isUseCorrelationIDOnSubscribe() );
            step.setMqEnvironmentProperties( mqdp.getEnvironmentProperties() );
            step.setMqExtMsgProperties( mqdp.getExtMsgProperties() );
            step.setOnError( "fail" );
            step.setMqConnectionMode( mqdp.getConnectionMode() );
            step.setPublishType( mqdp.getDestinationType() );
            step.setAutoExtractPayLoad( false );
            
            // the destination is taken from the state at run time
            String destinationVar = "{{"+ MQProtocolHandler.VSE_MQ_PUBDEST_SKEY + respondSuffix+"}}";            
            // Example: the destination becomes "{{lisa.vse.mq.publisher.destination.respond}}",
            // which fillState4Response sets from dest.destination or from the reply-to
            // destination.
            step.setPublishDestination( destinationVar );
            
            // The override queue manager is a placeholder too, filled from
            // dest.overrideQueueManager in fillState4Response.
            step.setMqOverrideQMan( "{{"+MQProtocolHandler.VSE_MQ_OVERRIDEQMANAGER_SKEY +respondSuffix+"}}");        
            // connection related param information
            configureCommonStepProperties( step, respondSuffix);  
            step.setName(step.generateName());
        }
        // The else node names this same step.
        step.setElseNode(step.getName());
        
        // this is the place we set up the filter for determining (based on the state) if we
        // have the information for sending the response
        MQVSERespWorkflowControlFilter f1 = new MQVSERespWorkflowControlFilter();
        // The filter reads the "lisa.vse.response" property. The assertion added below then routes
        // to the consumer step when it is true.
        f1.setValueToFilterPropKey( "lisa.vse.response" );
        
        step.getFilters().add( f1 );
        // now add the result/assert goto
        // the result yes and go to the controller
        MessagingVSERespWorkflowControlAssert assert1 = new MessagingVSERespWorkflowControlAssert();
        assert1.setAssertTrue( true );
        // The consumer name is found by scanning the test case, not passed in from
        // createListenStep.
        assert1.setThen( getConsumeStepName(tc, step.getName()) );
        assert1.setName( MessagingVSERespWorkflowControlAssert.DEFAULT_ASSERT_NAME);
        assert1.setLog( MessagingVSERespWorkflowControlAssert.DEFAULT_ASSERT_LOG);
        step.getAssertions().add( assert1 );
        
        return step;
    }

    /**
     * Returns the name of the first AsyncConsumerNode met while iterating the test case's nodes;
     * with several, the order of that collection decides which one. With none, it warns and falls
     * back to AsyncConsumerNode.DEFAULT_STEP_NAME, which need not match the generated name of any
     * step.
     */
    private String getConsumeStepName( TestCase tc, String responseStepName ) {
        for ( TestNode testNode : tc.getNodes().values() ) {
            if (testNode instanceof AsyncConsumerNode) {
                return testNode.getName();
            }
        }
        log.warn( "Consumer node not found for '" + responseStepName + "'." );
        return AsyncConsumerNode.DEFAULT_STEP_NAME;
    }

    // These are mostly to do with connection properties for the Response step ONLY
    private void configureCommonStepProperties( IBMMQStep step, String suffix ) {
        // Every setting is a placeholder of the form "{{state key + suffix}}", resolved when the
        // step runs. With ".respond" these are exactly the keys fillState4Response writes; for
        // example the port becomes "{{lisa.vse.mq.port.respond}}".
        step.setMqHost( "{{" + MQProtocolHandler.VSE_MQ_HOST_SKEY + suffix + "}}" );
        step.setMqPort( "{{" + MQProtocolHandler.VSE_MQ_PORT_SKEY + suffix + "}}" );
        step.setMqQManager( "{{" + MQProtocolHandler.VSE_MQ_QMANAGER_SKEY + suffix + "}}" );

        step.setMqChannel( "{{" + MQProtocolHandler.VSE_MQ_CHANNEL_SKEY + suffix + "}}" );
        step.setMqCCID( "{{" + MQProtocolHandler.VSE_MQ_CCID_SKEY + suffix + "}}" );
        step.setUser( "{{" + MQProtocolHandler.VSE_MQ_USER_SKEY + suffix + "}}" );
        step.setPassword( "{{" + MQProtocolHandler.VSE_MQ_PASSWORD_SKEY + suffix + "}}" );
        step.setMqReceiveExit( "{{" + MQProtocolHandler.VSE_MQ_RECEXIT_SKEY + suffix + "}}" );
        step.setMqSecurityExit( "{{" + MQProtocolHandler.VSE_MQ_SECEXIT_SKEY + suffix + "}}" );
        step.setMqSendExit( "{{" + MQProtocolHandler.VSE_MQ_SENDEXIT_SKEY + suffix + "}}" );

    }

    // These are mostly to do with connection properties for the LISTEN step ONLY
    private void configureListenStepProperties( IBMMQStep step, MQDestinationProperties mqdp ) {
        // Copies the values themselves at generation time, so a later change to the destination is
        // not seen by a listen step already built.
        step.setMqHost( mqdp.getHost() );
        step.setMqPort( mqdp.getPort() );
        step.setMqQManager( mqdp.getQManager() );
        step.setMqChannel( mqdp.getChannel() );
        step.setMqCCID( mqdp.getCCID() );
        step.setUser( mqdp.getUser() );
        step.setPassword( mqdp.getPassword() );
        step.setMqReceiveExit( mqdp.getReceiveExit() );
        step.setMqSecurityExit( mqdp.getSecurityExit() );
        step.setMqSendExit( mqdp.getSendExit() );
    }
    
    @Override
    public Response createEmptyResponse() {       
        // The metadata source is chosen in order: the unknown-response destination, else the first
        // response destination, else hard-coded defaults. A destination that is found writes its
        // own parameters and returns at once, so the defaults below are never merged into it.
        Response response = new Response();
        
        ParameterList metadata = response.getMetaData();
        
        DestinationProperties unknownDest = getServiceDestination( getUnKnownResponseDestinationInfo());
        if(unknownDest != null){
            ((MQDestinationProperties)unknownDest).writeToParameters( metadata );
            return response;
        }else if( (getResponseDestinationsList() != null) && !getResponseDestinationsList().isEmpty() ) {
            // As with the unknown destination, a null lookup here falls through to the defaults.
            DestinationProperties responseDest = getServiceDestination( (DestinationProperties)getResponseDestinationsList().get(0));
            if(responseDest != null){
                ((MQDestinationProperties)responseDest).writeToParameters( metadata );
                return response;
            }
        }      
        
        // no destination available, fill in defaults
        metadata.put("dest.ccid", "");
        // These literal keys equal the "dest." and "msg." constants at the end of the class but do
        // not use them, so renaming a constant leaves this list unchanged. createEmptyRequest
        // holds the same list; edit both together.
        metadata.put("dest.channel", "");       
        metadata.put("dest.destination", "");
        metadata.put("dest.host", "");
        metadata.put("dest.queueManager", "");
        metadata.put("dest.user", "");
        metadata.put("dest.password", "");
        metadata.put("dest.port", "1414");
        
        metadata.put("msg.applicationIdData", "");
        metadata.put("msg.applicationOriginData" , "");
        metadata.put("msg.backoutCount", "0");
        metadata.put("msg.characterSet", "819");
        metadata.put("msg.encoding", "273");
        metadata.put("msg.expiry", "-1");
        metadata.put("msg.feedback", "0");
        metadata.put("msg.format", "MQSTR");       
        metadata.put("msg.getVersion", "2");       
        metadata.put("msg.messageFlags", "0");     
        metadata.put("msg.messageSequenceNumber", "1");
        metadata.put("msg.messageType", "8" );
        metadata.put("msg.offset", "0");
        metadata.put("msg.originalLength", "-1");
        metadata.put("msg.persistence", "0");      //0  -not persistent    1 - persist     2 - use default
        metadata.put("msg.priority","0" );
        metadata.put("msg.putApplicationName", ModuleESB.resources.get( "autogen.vse.stateful.protocol.messaging.mq.MQProtocolHandler.str.79", new String[] {} ) );
        metadata.put("msg.putApplicationType", "28");
        metadata.put("msg.replyToQueueManagerName", "");
        metadata.put("msg.replyToQueueName", "");
        metadata.put("msg.report", "0");
        metadata.put("msg.userId", "");
        metadata.put("msg.accountingToken", "");
        
        metadata.put("msg.correlationId", "");
        metadata.put("msg.groupId", "");
        metadata.put("msg.messageId", "");
        metadata.put("msg.putDateTime", "");
        
        // Connection mode and destination type defaults come from resource lookups, not literals.
        metadata.put("dest.connectionMode", ModuleESB.resources.get( "autogen.vse.stateful.protocol.messaging.mq.MQProtocolHandler.str.91", new String[] {} ));
        metadata.put("dest.destinationType", ModuleESB.resources.get( "autogen.vse.stateful.protocol.messaging.jms.JmsProtocolHandler.str.7", new String[] {} ));
        metadata.put("dest.overrideQueueManager", ""); 
        metadata.put("dest.receiveExit","");
        metadata.put("dest.securityExit","");
        metadata.put("dest.sendExit","");
        metadata.put("dest.tempQueueModel","");
        metadata.put("dest.isTemp","false");
        metadata.put("dest.forwardType","true");
        metadata.put("dest.requestDestination","false");
        metadata.put("dest.useCorrelationID","false");
        
        // Environment defaults use envPropPrefix plus a label, the naming
        // buildUnknownResponseObject uses for environment properties.
        metadata.put( envPropPrefix + "Use Non-Destructive GETs" , "false" );
        metadata.put( envPropPrefix + "Local Address Property" , "default" );
        metadata.put( envPropPrefix + "connectOptions" , "default" );
        metadata.put( envPropPrefix + "ConnTag Property" , "default"  );
        metadata.put( envPropPrefix + "Header Compression Property" , "default" );
        metadata.put( envPropPrefix + "Message Compression Property" , "default" );
        metadata.put( envPropPrefix + "Local Address Property" , "default" );
        metadata.put( envPropPrefix + "SSL CertStores" , "default" );
        metadata.put( envPropPrefix + "SSL Cipher Suite" , "default" );
        metadata.put( envPropPrefix + "SSL Fips Required" , "default"  );
        metadata.put( envPropPrefix + "SSL Peer Name" , "default" );
        metadata.put( envPropPrefix + "SSL Socket Factory" , "default" );
        return response;
    }
    
    @Override
    public Request createEmptyRequest() {              
        // Only the request destination is consulted; there is no fallback to response
        // destinations. When found, its destination name also becomes the request operation. This
        // is the reverse of doLoadDestinationInfoFromTrafficFile, which copies a request's
        // operation into the destination.
        Request request = new Request();  
        
        ParameterList metadata = request.getMetaData();
        
        DestinationProperties requestDest = getServiceDestination( getRequestDestinationInfo());
        if(requestDest != null){
            request.setOperation( requestDest.getDestination() );
            ((MQDestinationProperties)requestDest).writeToParameters( metadata );
            return request;
        }        
                
        // no destination available, fill in defaults
        metadata.put("dest.ccid", "");
        // Same defaults as createEmptyResponse, key for key.
        metadata.put("dest.channel", "");       
        metadata.put("dest.destination", "");
        metadata.put("dest.host", "");
        metadata.put("dest.queueManager", "");
        metadata.put("dest.user", "");
        metadata.put("dest.password", "");
        metadata.put("dest.port", "1414");
        
        metadata.put("msg.applicationIdData", "");
        metadata.put("msg.applicationOriginData" , "");
        metadata.put("msg.backoutCount", "0");
        metadata.put("msg.characterSet", "819");
        metadata.put("msg.encoding", "273");
        metadata.put("msg.expiry", "-1");
        metadata.put("msg.feedback", "0");
        metadata.put("msg.format", "MQSTR");       
        metadata.put("msg.getVersion", "2");       
        metadata.put("msg.messageFlags", "0");     
        metadata.put("msg.messageSequenceNumber", "1");
        metadata.put("msg.messageType", "8" );
        metadata.put("msg.offset", "0");
        metadata.put("msg.originalLength", "-1");
        metadata.put("msg.persistence", "0");      //0  -not persistent    1 - persist     2 - use default
        metadata.put("msg.priority","0" );
        metadata.put("msg.putApplicationName", ModuleESB.resources.get( "autogen.vse.stateful.protocol.messaging.mq.MQProtocolHandler.str.79", new String[] {} ) );
        metadata.put("msg.putApplicationType", "28");
        metadata.put("msg.replyToQueueManagerName", "");
        metadata.put("msg.replyToQueueName", "");
        metadata.put("msg.report", "0");
        metadata.put("msg.userId", "");
        metadata.put("msg.accountingToken", "");
        
        metadata.put("msg.correlationId", "");
        metadata.put("msg.groupId", "");
        metadata.put("msg.messageId", "");
        metadata.put("msg.putDateTime", "");
        
        metadata.put("dest.connectionMode", ModuleESB.resources.get( "autogen.vse.stateful.protocol.messaging.mq.MQProtocolHandler.str.91", new String[] {} ));
        metadata.put("dest.destinationType", ModuleESB.resources.get( "autogen.vse.stateful.protocol.messaging.jms.JmsProtocolHandler.str.7", new String[] {} ));
        metadata.put("dest.overrideQueueManager", ""); 
        metadata.put("dest.receiveExit","");
        metadata.put("dest.securityExit","");
        metadata.put("dest.sendExit","");
        metadata.put("dest.tempQueueModel","");
        metadata.put("dest.isTemp","false");
        metadata.put("dest.forwardType","true");
        metadata.put("dest.requestDestination","false");
        metadata.put("dest.useCorrelationID","false");
        
        metadata.put( envPropPrefix + "Use Non-Destructive GETs" , "false" );
        metadata.put( envPropPrefix + "Local Address Property" , "default" );
        metadata.put( envPropPrefix + "connectOptions" , "default" );
        metadata.put( envPropPrefix + "ConnTag Property" , "default"  );
        metadata.put( envPropPrefix + "Header Compression Property" , "default" );
        metadata.put( envPropPrefix + "Message Compression Property" , "default" );
        metadata.put( envPropPrefix + "Local Address Property" , "default" );
        metadata.put( envPropPrefix + "SSL CertStores" , "default" );
        metadata.put( envPropPrefix + "SSL Cipher Suite" , "default" );
        metadata.put( envPropPrefix + "SSL Fips Required" , "default"  );
        metadata.put( envPropPrefix + "SSL Peer Name" , "default" );
        metadata.put( envPropPrefix + "SSL Socket Factory" , "default" );
        return request;
    }

    @Override
    protected void subInitialize( Element element ) {
        // A missing tag leaves the current value, the Java-mode default on a fresh handler.
        String s = XMLUtils.findChildGetItsText( element, TAG_CONNECTIONTYPE );
        if ( s != null ) {
            connectionType = s;
        }
    }

    @Override
    protected void writeSubSubXml( PrintWriter ps ) {
        // A null type writes no tag, so reading the XML back restores the default rather than
        // null.
        if ( connectionType != null ) {
            XMLUtils.streamTagAndChild( ps, TAG_CONNECTIONTYPE, connectionType );
        }
    }

    /**
     * Runs the load inside a processing dialog owned by the given panel. Any Throwable, including
     * an enum parse failure, is logged as a warning, and the wizard carries on with whatever the
     * panels already hold.
     */
    private void loadDestinationInfoFromTrafficFile( final String sourceName, WizardPanel panel, final MQVSEWizardStep1Panel step1, final MQVSEWizardStep2Panel step2 ) {
        try {
            LisaGuiPanel.doProcessingDialog( ModuleLegacy.resources.get( "vse.recorder.recording.importdest.title", new String[] {} ), panel, ModuleLegacy.resources.get( "vse.recorder.recording.importdest.message", new String[] {} ), new ProcessingCallback() {
                public void doCallback( Object o ) throws Throwable {
                    doLoadDestinationInfoFromTrafficFile( sourceName, step1, step2 );
                }
            } );
        }
        catch ( Throwable e ) {
            log.warn( "Error trying to extract destination data from traffic file " + sourceName + ": "
                    + e.getMessage(), e );
        }
    }

    /**
     * Reads every transaction in the file. The first request gives the request destination, and
     * every response of every transaction gives a candidate response destination, with duplicates
     * by equals dropped. Results reach the handler and panels through initialize only if a request
     * and at least one response destination were found. When sourceName equals the path already
     * loaded, nothing is parsed, and the cached destinations are pushed into the panels if panels
     * were given.
     */
    private void doLoadDestinationInfoFromTrafficFile( String sourceName, MQVSEWizardStep1Panel step1, MQVSEWizardStep2Panel step2 ) {
        // Don't reload from the same file if we have already done so.
        if ( sourceName.equals( rawTrafficFilePath ) ) {
            // Already loaded destination data from this file; fill the given panels from it.
            if ( ( step1 != null || step2 != null ) && ( requestDestinationInfo != null || responseDestinationsList != null ) ) {
                initialize( requestDestinationInfo, responseDestinationsList, step1, step2 );
            }
            return;
        }
        // Read the DestinationProperties from the traffic file.
        RawTrafficContext context = new RawTrafficContext( sourceName );
        // The iterator is taken from the context before startParsing is called; the loop below
        // then consumes transactions from it.
        TrafficMerger.TransactionIterator iterator = context.getIterator();
        context.startParsing();

        MQDestinationProperties requestDp = null;
        ArrayList<MQDestinationProperties> responseDps = new ArrayList<MQDestinationProperties>();
        while ( iterator.hasNext() ) {
            Transaction t = iterator.next();

            // Extract the request destination from the parameters in the first request message.
            if ( requestDp == null ) {
                // Runs only for the first transaction; later requests are not examined.
                Request request = t.getRequest();
                MQDestinationProperties tempDp = new MQDestinationProperties();
                ParameterList metaData = request.getMetaData();
                tempDp.initialize( metaData );
                if ( request.getOperation() != null ) {
                    // A request operation, when present, overrides the destination read from the
                    // metadata.
                    tempDp.setDestination( request.getOperation() );
                }
                tempDp.setProxyDestination( new MQDestinationProperties() );
                // The proxy destination name is one fixed resource value, the same for the request
                // and for every response.
                tempDp.getProxyDestination().setDestination( ModuleESB.resources.get( "autogen.jms.AsyncQueueWrapperControl.str.0", new String[] {} ) );
                // default to Java mode
                if ( !JMSNode.MQ_JMS_MODE.equals( tempDp.getConnectionMode() ) ) {
                    // For any mode other than JMS, a missing mode becomes Java mode and the
                    // destination type is forced to queue; a JMS-mode destination keeps its type.
                    // Example: mode null gives Java mode and queue type.
                    if ( tempDp.getConnectionMode() == null ) {
                        tempDp.setConnectionMode( JMSNode.MQ_JAVA_MODE );
                    }
                    tempDp.setDestinationType( JMSNode.ASYNC_DESTINATION_TYPE_Q );
                }
                // The "dest."-prefixed tracking key is preferred over the bare
                // "transactionTracking" key. TransactionTracking.valueOf throws
                // IllegalArgumentException for a name that matches no constant.
                if ( metaData.containsKey( transactionTrackingType ) ) {
                    tempDp.setTransactionTracking( DestinationProperties.TransactionTracking.valueOf( metaData.get( transactionTrackingType ) ) );
                }
                else if( metaData.containsKey( "transactionTracking" ) ) {
                    tempDp.setTransactionTracking( DestinationProperties.TransactionTracking.valueOf( metaData.get( "transactionTracking" ) ) );
                }
                requestDp = tempDp;
            }

            // Extract the response destinations from the parameters in the response messages.
            for ( Response response : t.getResponses() ) {
                // Each response's metadata is parsed into a fresh object, with the destination
                // taken from "dest.destination".
                MQDestinationProperties responseDp = new MQDestinationProperties();
                responseDp.initialize( response.getMetaData() );
                responseDp.setDestination( response.getMetaData().get( "dest.destination" ) );
                responseDp.setProxyDestination( new MQDestinationProperties() );
                responseDp.getProxyDestination().setDestination( ModuleESB.resources.get( "autogen.jms.AsyncQueueWrapperControl.str.0", new String[] {} ) );
                // default to Java mode
                if ( !JMSNode.MQ_JMS_MODE.equals( responseDp.getConnectionMode() ) ) {
                    if ( responseDp.getConnectionMode() == null ) {
                        responseDp.setConnectionMode( JMSNode.MQ_JAVA_MODE );
                    }
                    responseDp.setDestinationType( JMSNode.ASYNC_DESTINATION_TYPE_Q );
                }

                // Fail if we come across mixed native and JMS mode traffic
                if ( !requestDp.getConnectionMode().equals( responseDp.getConnectionMode() ) ) {
                    // A mode that differs from the request's, for example a Java-mode request with
                    // a JMS-mode response, stops the whole load here. Nothing is configured and
                    // rawTrafficFilePath is not updated.
                    log.error( "Raw traffic file " + sourceName + " contains mixed Native and JMS mode traffic, cannot create a Virtual Service." );
                    return;
                }

                // Don't add a response dp that is a duplicate of one we've already seen
                boolean duplicate = false;
                // The linear scan keeps first-seen order. For example, three responses to the same
                // queue with equal properties give a single entry.
                for ( DestinationProperties existingResponseDp : responseDps ) {
                    if ( responseDp.equals( existingResponseDp ) ) {
                        duplicate = true;
                        break;
                    }
                }
                if ( !duplicate ) {
                    responseDps.add( responseDp );
                }
            }
        }

        // If we have destination info fill in the MQ panels from it.
        if ( requestDp != null && !responseDps.isEmpty() ) {
            // Transaction tracking is taken from the request destination before initialize runs.
            setTransactionTracking( requestDp.getTransactionTracking() );
            initialize( requestDp, responseDps, step1, step2 );
            // connectionType follows the request's mode, after the Java-mode defaulting above.
            connectionType = requestDp.getConnectionMode();
        }

        // Proxy-info generation is turned off and the path cached even when no destinations were
        // found, so a later call with the same path does not parse again.
        setGenerateWithProxyInfo( false );
        rawTrafficFilePath = sourceName;
    }

    /**
     * Fills the wizard panels, if any, and configures the handler from the given destinations.
     * 
     * @param requestDp
     *            the request destination
     * @param responseDps
     *            the response destinations
     * @param step1
     *            the first wizard panel, may be null
     * @param step2
     *            the second wizard panel, may be null
     */
    private void initialize( DestinationProperties requestDp, List<? extends DestinationProperties> responseDps, MQVSEWizardStep1Panel step1, MQVSEWizardStep2Panel step2 ) {
        // A null request destination skips step 1 and leaves the session-tracking flags as they
        // were; configure still receives both arguments.
        if ( requestDp != null ) {
            if ( step1 != null ) {
                // initConnectionInfo runs first, and the setText calls after it overwrite the
                // destination fields it filled.
                step1.initConnectionInfo( (MQDestinationProperties)requestDp );

                // Set the specified destination and the proxy destination.
                // We need to override the values set by initConnectionInfo. 
                step1.liveDestinationCB.setText( requestDp.getDestination() );
                // Without a proxy destination, the proxy field keeps the value set by
                // initConnectionInfo.
                if ( requestDp.getProxyDestination() != null ) {
                    step1.proxyDestinationCB.setText( requestDp.getProxyDestination().getDestination() );
                }
            }
            
            // The handler's session-tracking flags are copied from the request destination, and
            // later listen-step generation reads them.
            setUseCorrelationID4SessionTracking( requestDp.isUseCorrelationID4SessionTracking() );
            setUseMessageID4SessionTracking( requestDp.isUseMessageID4SessionTracking() );
        }

        // Each response destination is added to step 2 in list order; a null list adds nothing.
        if ( step2 != null && (responseDps != null) ) {
            for ( DestinationProperties responseDp : responseDps ) {
                step2.addResponseDestination( (MQDestinationProperties)responseDp );
            }
        }
        // Runs even when both panels are null, which is how setImportSourceName configures the
        // handler without a GUI.
        configure( requestDp, responseDps );
    }

    /**
     * Appended to state keys for the respond step. fillState4Response uses the literal ".respond"
     * rather than this constant.
     */
    @NonNls
    public static final String respondSuffix = ".respond";
    @NonNls
    public static final String listenSuffix = ".listen";
    @NonNls
    public static final String messagePrefix = "msg.";

    /**
     * Metadata names for message fields, each "msg." plus the field name. createEmptyResponse and
     * createEmptyRequest write the same names as literals.
     */
    @NonNls
    public static final String applicationIdData = messagePrefix + "applicationIdData";
    @NonNls
    public static final String applicationOriginData = messagePrefix + "applicationOriginData";
    @NonNls
    public static final String backoutCount = messagePrefix + "backoutCount";
    @NonNls
    public static final String characterSet = messagePrefix + "characterSet";
    @NonNls
    public static final String encoding = messagePrefix + "encoding";
    @NonNls
    public static final String expiry = messagePrefix + "expiry";
    @NonNls
    public static final String feedback = messagePrefix + "feedback";
    @NonNls
    public static final String format = messagePrefix + "format";
    @NonNls
    public static final String getVersion = messagePrefix + "getVersion";
    @NonNls
    public static final String messageFlags = messagePrefix + "messageFlags";
    @NonNls
    public static final String messageSequenceNumber = messagePrefix + "messageSequenceNumber";
    @NonNls
    public static final String messageType = messagePrefix + "messageType";
    @NonNls
    public static final String offset = messagePrefix + "offset";
    @NonNls
    public static final String originalLength = messagePrefix + "originalLength";
    @NonNls
    public static final String persistence = messagePrefix + "persistence";
    @NonNls
    public static final String priority = messagePrefix + "priority";
    @NonNls
    public static final String putApplicationName = messagePrefix + "putApplicationName";
    @NonNls
    public static final String putApplicationType = messagePrefix + "putApplicationType";
    @NonNls
    public static final String replyToQueueManagerName = messagePrefix + "replyToQueueManagerName";
    @NonNls
    public static final String replyToQueueName = messagePrefix + "replyToQueueName";
    /**
     * Unprefixed, matching the "disregardReplyTo" metadata key read in fillState4Response.
     */
    @NonNls
    public static final String disregardReplyTo = "disregardReplyTo";
    @NonNls
    public static final String report = messagePrefix + "report";
    @NonNls
    public static final String userId = messagePrefix + "userId";
    @NonNls
    public static final String accountingToken = messagePrefix + "accountingToken";
    
    @NonNls
    public static final String correlationId = messagePrefix + "correlationId";
    @NonNls
    public static final String groupId = messagePrefix + "groupId";
    @NonNls
    public static final String messageId = messagePrefix + "messageId";
    @NonNls
    public static final String putDateTime = messagePrefix + "putDateTime";
    
    // various
    @NonNls
    public static final String msgPrefix = "dest.";

    /**
     * msgPrefix is "dest.", so these names match the literals buildUnknownResponseObject writes;
     * for example ccid is "dest.ccid".
     */
    @NonNls
    public static final String ccid = msgPrefix + "ccid";
    @NonNls
    public static final String channel = msgPrefix + "channel";
    @NonNls
    public static final String connectionMode = msgPrefix + "connectionMode";
    @NonNls
    public static final String destination = msgPrefix + "destination";
    @NonNls
    public static final String destinationType = msgPrefix + "destinationType";
    @NonNls
    public static final String forwardToDestination = msgPrefix + "forwardToDestination";
    @NonNls
    public static final String host = msgPrefix + "host";
    @NonNls
    public static final String overrideQueueManager = msgPrefix + "overrideQueueManager";
    @NonNls
    public static final String password = msgPrefix + "password";
    @NonNls
    public static final String port = msgPrefix + "port";
    @NonNls
    public static final String queueManager = msgPrefix + "queueManager";
    @NonNls
    public static final String receiveExit = msgPrefix + "receiveExit";
    @NonNls
    public static final String securityExit = msgPrefix + "securityExit";
    @NonNls
    public static final String sendExit = msgPrefix + "sendExit";
    @NonNls
    public static final String tempQueueModel = msgPrefix + "tempQueueModel";
    @NonNls
    public static final String isTemp = msgPrefix + "isTemp";
    @NonNls
    public static final String user = msgPrefix + "user";
    @NonNls
    public static final String forwardType = msgPrefix + "forwardType";
    @NonNls
    public static final String createProxyDestination = msgPrefix + "createProxyDestination";
    @NonNls
    public static final String requestDestination = msgPrefix + "requestDestination";
    @NonNls
    public static final String useCorrelationID = msgPrefix + "useCorrelationID";
    
    @NonNls
    public static final String argumentsAll = msgPrefix + "argumentsAll";
    @NonNls
    public static final String argumentsProperties = msgPrefix + "argumentsProperties";
    @NonNls
    public static final String argumentsCorrelationId = msgPrefix + "argumentsCorrelationId";
    
    // heap of prefix for env/msgprops...we append the label of the properties to this.
    @NonNls
    public static final String envPropPrefix = "mq.dest.env.";
    /**
     * Prefix for the second argument of extended message properties in buildUnknownResponseObject;
     * envPropPrefix plays the same role for environment properties.
     */
    @NonNls
    public static final String msgPropPrefix = "mq.dest.msgprop.";
    /**
     * Resolves to "dest.transactionTracking", which is checked before the bare key in
     * doLoadDestinationInfoFromTrafficFile.
     */
    @NonNls
    public static final String transactionTrackingType = msgPrefix + "transactionTracking";

    // ok these connections are keys that should be used in state
    public static final String VSE_MQ_CONNECTIONTYPE_SKEY = "lisa.vse.mq.connectiontype";
    /**
     * State key bases. With respondSuffix appended they become the respond step's placeholders,
     * for example "lisa.vse.mq.host" plus ".respond".
     */
    public static final String VSE_MQ_HOST_SKEY = "lisa.vse.mq.host";
    public static final String VSE_MQ_PORT_SKEY = "lisa.vse.mq.port";
    public static final String VSE_MQ_QMANAGER_SKEY = "lisa.vse.mq.qmanager";
    public static final String VSE_MQ_CHANNEL_SKEY = "lisa.vse.mq.channel";
    public static final String VSE_MQ_CCID_SKEY = "lisa.vse.mq.ccid";
    public static final String VSE_MQ_OVERRIDEQMANAGER_SKEY = "lisa.vse.mq.overrideqmanager";
    public static final String VSE_MQ_USER_SKEY = "lisa.vse.mq.user";
    public static final String VSE_MQ_PASSWORD_SKEY = "lisa.vse.mq.password";
    // PUB AND SUB
    public static final String VSE_MQ_SUBDEST_SKEY = "lisa.vse.mq.subscriber.destination";
    /**
     * With ".respond" appended, this holds either dest.destination from the response metadata or
     * the reply-to destination found in state.
     */
    public static final String VSE_MQ_PUBDEST_SKEY = "lisa.vse.mq.publisher.destination";
    public static final String VSE_MQ_REPLYTODEST_SKEY = "lisa.vse.mq.replyto.destination";
    /**
     * Written with ".respond" only when a non-blank reply-to queue manager was found in state
     * alongside a reply-to destination.
     */
    public static final String VSE_MQ_REPLYTOQMANAGER_SKEY = "lisa.vse.mq.replyto.qmanager";
    
    // prefix for the advanced connection properties
    public static final String VSE_MQ_ADVCONNECTIONPROPS_PREFIX_SKEY = "lisa.vse.mq.advconn.";
    // extended props
    public static final String VSE_MQ_EXTENDEDPROPS_PREFIX_SKEY = "lisa.vse.mq.extprops.";
    // exits...stored as state
    public static final String VSE_MQ_RECEXIT_SKEY = "lisa.vse.mq.exit.receive";
    /**
     * The exit keys are used with a suffix like the connection keys, both in fillState4Response
     * and in configureCommonStepProperties.
     */
    public static final String VSE_MQ_SENDEXIT_SKEY = "lisa.vse.mq.exit.send";
    public static final String VSE_MQ_SECEXIT_SKEY = "lisa.vse.mq.exit.security";
    
    public static final String VSE_MQ_TEMPQMODEL_SKEY = "lisa.vse.mq.tempq.model";

    // key for the durable session key
    public static final String VSE_MQ_DURABLE_SESSION_SKEY = "lisa.vse.mq.durable.session.key";

    // QUEUE NAME TO POST MESSAGES TO FOR THE ASYNC LISTEN/POST FOR LISTENING/SUBSCRIBING TO THE REQUEST
    public static final String VSE_MQ_ASYNC_LISA_QUEUE_SKEY = "lisa.vse.mq.async.queue";

}

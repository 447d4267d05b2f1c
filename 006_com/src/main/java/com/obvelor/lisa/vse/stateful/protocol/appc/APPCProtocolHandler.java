package com.obvelor.lisa.vse.stateful.protocol.appc;

import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.appc.gettransactiontaskframework.APPCTransactionProcessor;
import com.obvelor.lisa.vse.stateful.protocol.appc.listen.APPCListenStep;
import com.obvelor.lisa.vse.stateful.protocol.appc.respond.APPCRespondStep;
import com.obvelor.lisa.vse.stateful.protocol.appc.server.APPCMessageConverter;
import com.obvelor.lisa.vse.stateful.protocol.appc.server.APPCMessageHandler;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;

import java.io.PrintWriter;
import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * The transport protocol responsible for the messages that come in to the virtual service.
 */
public class APPCProtocolHandler extends TransportProtocol implements TransactionProcessor {

    private static final Logger log = LoggerFactory.getLogger(APPCProtocolHandler.class);

    private APPCMessageHandler messageHandler;
    private APPCTransactionProcessor taskManager;

    /**
     * Create an APPCProtocolHandler with an APPCProtocol configuration
     */
    public APPCProtocolHandler() {
        super(new APPCProtocolConfiguration());
    }

    /**
     * Initialize the processing of the test
     */
    @SuppressWarnings("javadoc")
    @Override
    protected void beginRecordProcess(final TestExec testExec) throws Exception {
        // The message handler must exist before the transaction processor, which takes it as a
        // constructor argument.
        setupAndStartMessageHandler(testExec);
        setupAndStartTransactionProcessing();
    }

    private void setupAndStartTransactionProcessing() {
        taskManager = new APPCTransactionProcessor(messageHandler, this);
        taskManager.startProcessing();
    }

    private void setupAndStartMessageHandler(final TestExec testExec) throws RemoteException {
        final String endpoint = getConfig().getEndpointParsed(testExec);
        // The handler is obtained per endpoint and cast to the APPC type.
        messageHandler = (APPCMessageHandler) APPCMessageHandler.getInstance(endpoint);
        // Registering this handler as the active stopper lets endResording later request a stop on
        // its behalf.
        messageHandler.registerActiveStopper(this);
        messageHandler.startRecording();
    }

    /**
     * Called when recording is being terminated
     */
    @Override
    protected void endRecordProcess() {
        // This assumes recording began, since messageHandler is used without a null check.
        try {
            // tell the message handler that we are stopping now
            messageHandler.requestStopOnBehalfOfActiveStopper(this);
        } catch (RemoteException rXcp) {
            // if we get a remote exception here, there's nothing we can
            // do about it since we are shutting down
            if (log.isWarnEnabled()) {
                log.warn("Failed to stop the message handler. "
                        + "Nothing to be done about it, so just move on.", rXcp);
            }
        }

        // taskManager can be null if setup failed before the processor was created.
        if (taskManager != null) {
            taskManager.stopProcessing();
        }
        // Clearing the reference lets a later recording obtain the handler again.
        messageHandler = null;
    }

    /**
     * Create a TestNode (step) for listening
     *
     * @param testCase the TestCase to be created from
     * @return the created TestNode
     */
    @Override
    public TestNode createListenStep(final TestCase testCase) {
        // The listen step receives this handler's configuration so it listens on the same
        // endpoint.
        APPCListenStep step = RecordingSession.createStep(testCase,
                ModuleVSE.resources.get("APPCListenStep.name"), APPCListenStep.class);
        step.setConfig(getConfig());
        return step;
    }

    /**
     * Create a TestNode (step) for responding
     *
     * @param testCase the TestCase to be created from
     * @return the created TestNode
     */
    @Override
    public TestNode createRespondStep(final TestCase testCase) {
        return RecordingSession.createStep(testCase,
                ModuleVSE.resources.get("APPCRespondStep.name"), APPCRespondStep.class);
    }

    /**
     * Get a list of WizardSteps related to a configuration
     *
     * @param wizard the Recording Wizard
     * @param phase the phase in which we are currently running
     * @return a WizardStep that exposes configuration settings for the APPC protocol, or null for other phases
     */
    @Override
    public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
        // Only the configuration phase contributes a panel; every other phase returns null, not an
        // empty array.
        if (phase == WizardPhase.CONFIGURATION) {
            APPCConnectionWizardPanel appcPanel = new APPCConnectionWizardPanel(getConfig());
            return new WizardStep[] { appcPanel };
        }
        return null;
    }

    /**
     * Create the response for unknown conversational (stateful) requests
     */
    @Override
    protected Response createUnknownConversationalResponse() {
        // Unknown conversational and stateless requests both receive the same no-response object.
        return APPCMessageConverter.getVSENoResponseObject();
    }

    /**
     * Create the response for unknown stateless requests
     */
    @Override
    protected Response createUnknownStatelessResponse() {
        return APPCMessageConverter.getVSENoResponseObject();
    }

    @Override
    public void processTransaction(Transaction transaction) {
        // Transactions completed by the processor are added to the recording.
        addTransaction(transaction);
    }

    @Override
    public APPCProtocolConfiguration getConfig() {
        return (APPCProtocolConfiguration) super.getConfig();
    }

    /**
     * intializes data for this object from xml read from the test config
     *
     */
    @Override
    public void initialize(Element element) {
        // The base state is read first, then the endpoint settings from the same element.
        // writeSubXML keeps this same order.
        super.initialize(element);
        getConfig().initialize(element);
    }

    /**
     * writes config data to the test config xml
     *
     */
    @Override
    public void writeSubXML(PrintWriter out) {
        super.writeSubXML(out);
        getConfig().writeSubXML(out);
    }
}

/*
 * Listen step of a virtual service that takes IDoc requests from a JCo server and passes them to
 * the service flow one per execution. Each execute first resolves the configuration and registers
 * property files for names not yet registered. It then starts the connector's server once per step
 * instance until destroy, obtaining an IdocHandler for the RFC destination. Next it pushes the
 * playback or live mode to that handler when the mode has changed. Finally it pulls the next
 * request into test state, or routes to the end node when none comes back. The handler, the
 * started flag and the last mode live on the instance and carry over between executions.
 */
package com.ca.sv.protocol.jcoidoc.listen;

import com.ca.sv.protocol.jcoidoc.JcoIdocProtocolConfiguration;
import com.ca.sv.protocol.jcoidoc.LisaDestinationAndServerDataProvider;
import com.ca.sv.protocol.jcoidoc.ServiceMode;
import com.ca.sv.protocol.jcoidoc.connector.JcoIdocConnector;
import com.ca.sv.protocol.jcoidoc.server.IdocHandler;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseListenStep;
import com.obvelor.lisa.vse.stateful.VSRouterStep;
import com.obvelor.lisa.vse.stateful.model.Request;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

@Step(nameKey = "vse.protocol.jcoidoc.listen.JcoIdocListenStep.name", // display name in editor
descriptionKey = "vse.protocol.jcoidoc.listen.JcoIdocListenStep.description", // description of this step
moduleKey = "com.obvelor.lisa.vse.ModuleVSE", // the module this step is a part of
category = "virtServEnvNodes", // category of the step
controller = "com.ca.sv.protocol.jcoidoc.listen.JcoIdocListenStepController", // controller class of this step
editor = "com.ca.sv.protocol.jcoidoc.listen.JcoIdocListenStepEditor", // the UI of this step
iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse", // the small icon for this step
iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg") // the large icon for this step
public class JcoIdocListenStep extends BaseListenStep {

    private static final Logger log = LoggerFactory.getLogger(JcoIdocListenStep.class);

    /**
     * Holds the raw settings the editor reads and writes, and resolves them against a TestExec
     * when asked for parsed values; setConfig swaps in a whole new object.
     */
    private JcoIdocProtocolConfiguration protocolConfiguration = new JcoIdocProtocolConfiguration(); // holds the config

    /**
     * Starts empty, so the first setupCorrectServiceMode call always sees a change and pushes the
     * mode to the handler.
     */
    private AtomicReference<ServiceMode> currentServiceMode = new AtomicReference<ServiceMode>(); // keeps track of the service mode

    /**
     * Set right after the server start in startJcoServer and cleared in destroy; while it is set,
     * execute only fetches a handler if none is held.
     */
    private AtomicBoolean jcoServerStarted = new AtomicBoolean(false); // have we started the jco server for this instance

    /**
     * State keys filled by execute for each request: the Request itself, its body as a string, and
     * the parsed client system name used as the response destination.
     */
    public static final String CURRENT_PENDING_REQ = "lisa.vse.jcoidoc.current.pending.request";

    public static final String CURRENT_REQUEST_BODY = "lisa.vse.jcoidoc.current.pending.request.body";

    public static final String CURRENT_TXN_DESTINATION = "lisa.vse.jcoidoc.current.pending.response.destination";

    /**
     * Fetched from the connector by RFC destination name and kept across executes; destroy does
     * not clear it, so after a restart startJcoServer resumes playback on it instead of fetching a
     * new one.
     */
    private volatile IdocHandler idocHandler; // used for asking for pending requests and processing responses

    /**
     * Replaces the whole configuration, so values given earlier through the setters below stay
     * with the old object.
     */
    public void setConfig (JcoIdocProtocolConfiguration protocolConfiguration) {
        this.protocolConfiguration = protocolConfiguration;
    }

    @Override
    public void initialize (final TestCase testCase, final Element stepElement) {
        super.initialize(testCase, stepElement);
        // The base class reads its part of the step element first, then the configuration reads
        // its own values from the same element.
        protocolConfiguration.initialize(stepElement);
    }

    @Override
    public void writeSubXML (final PrintWriter printWriter) {
        super.writeSubXML(printWriter);
        // Configuration values follow the base content, the same order initialize reads them in.
        protocolConfiguration.writeSubXML(printWriter);
        printWriter.flush();
    }

    @Override
    public void prepare (TestCase test) throws LisaException {
        super.prepare(test);
    }

    protected void execute (TestExec testExec) throws TestRunException {

        // Runs on every execute; property registration and the server start are each guarded, so
        // repeat calls mostly just log.
        initializeJco(testExec); // start and initialize the jco server

        // Must follow initializeJco, because a mode change throws a NullPointerException unless
        // startJcoServer has already set the handler.
        setupCorrectServiceMode(testExec); // decide on the correct service mode

        if (idocHandler == null) {
            throw new NullPointerException("IDocHandler is null in execute");
        }

        // A null request is taken to mean the service is stopping.
        Request pendingRequest = idocHandler.getNextRequest();
        if (pendingRequest != null) {
            testExec.setStateValue(CURRENT_PENDING_REQ, pendingRequest);
            testExec.setStateValue(CURRENT_REQUEST_BODY, pendingRequest.getBodyAsString());
            testExec.setStateValue(CURRENT_TXN_DESTINATION, protocolConfiguration.getClientSystemNameParsed(testExec));
            // Hands the request to the base listen step; the three state values above are set
            // first.
            super.setRequest(testExec, pendingRequest);
        }
        else {
            log.debug("Got null pending request. Service is stopping");
            // Routes to the node named end instead of setting a request.
            testExec.setNextNode("end");
        }
    }

    /**
     * Pushes the mode only when it differs from the last one seen. For example, PLAYBACK followed
     * by PLAYBACK makes no handler call, while a switch to LIVE_INVOCATION does. A
     * TestDefException is only logged and leaves the stored mode unchanged, but a TestRunException
     * propagates.
     */
    private void setupCorrectServiceMode (TestExec testExec) throws TestRunException {
        ServiceMode latestServiceMode;
        try {
            latestServiceMode = getExecutionMode(testExec);
            if (currentServiceMode.get() != latestServiceMode) {
                currentServiceMode.set(latestServiceMode);
                if (idocHandler == null) {
                    throw new NullPointerException("idocHandler is null in setupCorrectServiceMode");
                }
                idocHandler.setServiceMode(currentServiceMode.get());
            }
        }
        catch (TestDefException e) {
            log.error("Error in getting service mode", e);
        }
    }

    private void initializeJco (TestExec testExec) {
        log.debug("initializeJco");

        // resolve the configuration values
        String clientRFCDestinationName = protocolConfiguration.getClientRFCDestinationNameParsed(testExec);
        String clientSystemName = protocolConfiguration.getClientSystemNameParsed(testExec);
        // The xpath settings are taken unparsed, unlike the two names, and go to the connector as
        // they stand.
        String operationXpaths = protocolConfiguration.getOperationNameXpathExpressionsUnparsed();
        String reqIdentifierXpaths = protocolConfiguration.getRequestIdentifierXpathExpressionsUnparsed();
        String rspIdentifierXPaths = protocolConfiguration.getResponseIdentifierXpathExpressionsUnparsed();

        // Properties are registered under the same two names before the server is started with
        // them.
        registerDataProviders(testExec, clientRFCDestinationName, clientSystemName); // register the data providers
        startJcoServer(testExec, operationXpaths, reqIdentifierXpaths, rspIdentifierXPaths, clientRFCDestinationName,
            clientSystemName); // start or ensure that jco server is listening
    }

    /**
     * Registers properties files with the shared data provider by name. The RFC destination name
     * keys the server properties, and the client system name keys the destination properties. A
     * name already registered keeps the file it was first given, so a new path for the same name
     * is ignored.
     */
    private void registerDataProviders (TestExec testExec, String clientRFCDestinationName, String clientSystemName) {
        log.debug("registerDataProviders");
        final String clientRFCDestinationPropsFile = protocolConfiguration.getClientRFCDestinationPropsFileParsed(testExec);
        final String clientSystemPropsFile = protocolConfiguration.getClientSystemPropsFileParsed(testExec);

        if (!LisaDestinationAndServerDataProvider.getInstance().isServerPropertiesRegistered(clientRFCDestinationName)) {
            LisaDestinationAndServerDataProvider.getInstance().addServerProperties(clientRFCDestinationName, clientRFCDestinationPropsFile);
        }
        else {
            log.debug("server properties already registered - NOP {}", clientRFCDestinationName);
        }

        if (!LisaDestinationAndServerDataProvider.getInstance().isDestinationPropertiesRegistered(clientSystemName)) {
            LisaDestinationAndServerDataProvider.getInstance().addDestinationProperties(clientSystemName, clientSystemPropsFile);
        }
        else {
            log.debug("destination properties already registered - NOP {}", clientSystemName);
        }

    }

    /**
     * Only runs the full start while the started flag is clear; otherwise it just makes sure a
     * handler is held.
     */
    private void startJcoServer (TestExec testExec, String operationNameXpaths, String reqIdentifierXpaths,
            String rspIdentifierXpaths, String clientRFCDestinationName, String clientSystemName) {
        log.debug("Starting jco server for RFC " + clientRFCDestinationName + " for client system " + clientSystemName);
        if (!jcoServerStarted.get()) {
            // The server always starts in PLAYBACK; the mode read from the execution is applied
            // just below.
            JcoIdocConnector.getInstance().startServerForRequests(ServiceMode.PLAYBACK, operationNameXpaths,
                reqIdentifierXpaths, rspIdentifierXpaths, clientRFCDestinationName, clientSystemName);
            log.info("Started JCO Server for {}", clientRFCDestinationName);
            // The flag is set before the mode and handler steps, so a failure in them does not
            // cause a second start on the next execute.
            jcoServerStarted.set(true);
            try {
                ServiceMode state = getExecutionMode(testExec);
                JcoIdocConnector.getInstance().setServiceMode(clientRFCDestinationName, state);
            }
            catch (TestDefException | TestRunException e) {
                // When the mode cannot be read, setServiceMode is skipped and the start continues.
                log.error("Error in getting service state ", e);
            }
            // A handler kept from before a destroy is reused, with playback resumed on it, rather
            // than requesting a new one.
            if (idocHandler == null) {
                idocHandler = JcoIdocConnector.getInstance().getIdocHandler(clientRFCDestinationName);
                log.info("Received idocHandler for {} ", clientRFCDestinationName);
            }
            else {
                JcoIdocConnector.getInstance().resumePlayback(clientRFCDestinationName); // resume the idocHandler for this
                                                                                         // client destinationname
            }
            // add this VS resource as being provided by this service instance
            setVSResourceName(
                ModuleVSE.resources.get("vse.protocol.jcoidoc.listen.JcoIdocListenStep.resourceName",
                    new String[] { protocolConfiguration.getClientRFCDestinationNameUnparsed() }), testExec);
            // Called on every first start, after the handler and resource name are in place.
            JcoIdocConnector.getInstance().ensureServerIsListening(clientRFCDestinationName);
        }
        else {
            // Later executes reach here while the server is marked started.
            log.debug("Server already started, trying for a new idochandler");
            if (idocHandler == null) {
                idocHandler = JcoIdocConnector.getInstance().getIdocHandler(clientRFCDestinationName);
                log.info("Received idocHandler for {} ", clientRFCDestinationName);
            }
        }
    }

    /**
     * Maps the router's execution mode to a service mode: LIVE becomes LIVE_INVOCATION, and any
     * other value, including null, becomes PLAYBACK.
     */
    private ServiceMode getExecutionMode (TestExec testExec) throws TestDefException, TestRunException {
        final ExecutionMode executionMode = VSRouterStep.determineExecutionMode(testExec);
        ServiceMode serviceMode = ServiceMode.PLAYBACK;
        if (executionMode == ExecutionMode.LIVE) {
            serviceMode = ServiceMode.LIVE_INVOCATION;
        }
        // The guard skips building the concatenated message when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Got service mode : " + serviceMode.getName());
        }
        return serviceMode;
    }

    @Override
    public void destroy (TestExec testExec) {
        // stop the server on destroy
        JcoIdocConnector.getInstance().stopServer(protocolConfiguration.getClientRFCDestinationNameParsed(testExec));
        // Cleared so the next execute starts the server again; idocHandler is kept and later
        // resumed.
        jcoServerStarted.set(false);
        super.destroy(testExec);
        log.info("Destroy done");
    }

    public String getTypeName () throws Exception {
        return TYPE_NAME;
    }

    @Override
    public String generateName () { // a name for the instances in the UI
        // The UI name is built from the raw RFC destination name, so it shows any unresolved
        // property references as typed.
        return ModuleVSE.resources.get("vse.protocol.jcoidoc.listen.JcoIdocListenStep.generatedName",
            new String[] { protocolConfiguration.getClientRFCDestinationNameUnparsed() });
    }

    /**
     * Looked up once from resources when the class loads.
     */
    @NonNls
    private static final String TYPE_NAME = ModuleVSE.resources.get(
        "vse.protocol.jcoidoc.listen.JcoIdocListenStep.type", new String[0]);

    /**
     * These accessors only delegate to the configuration: Unparsed values are the raw text the
     * editor shows and saves, and Parsed ones are resolved against the given execution.
     */
    public String getClientRFCDestinationNameUnparsed () {
        return protocolConfiguration.getClientRFCDestinationNameUnparsed();
    }

    public String getClientRFCDestinationNameParsed (TestExec execution) {
        return protocolConfiguration.getClientRFCDestinationNameParsed(execution);
    }

    public void setClientRFCDestinationNameUnparsed (String clientRFCDestinationNameUnparsed) {
        protocolConfiguration.setClientRFCDestinationNameUnparsed(clientRFCDestinationNameUnparsed);
    }

    public String getClientRFCDestinationPropsFileUnparsed () {
        return protocolConfiguration.getClientRFCDestinationPropsFileUnparsed();
    }

    public String getClientRFCDestinationPropsFileParsed (TestExec execution) {
        return protocolConfiguration.getClientRFCDestinationPropsFileParsed(execution);
    }

    public void setClientRFCDestinationPropsFileUnparsed (String clientRFCDestinationPropsFileUnparsed) {
        protocolConfiguration.setClientRFCDestinationPropsFileUnparsed(clientRFCDestinationPropsFileUnparsed);
    }

    public String getClientSystemPropsFileUnparsed () {
        return protocolConfiguration.getClientSystemPropsFileUnparsed();
    }

    public String getClientSystemPropsFileParsed (TestExec execution) {
        return protocolConfiguration.getClientSystemPropsFileParsed(execution);
    }

    public void setClientSystemPropsFileUnparsed (String clientSystemPropsFileUnparsed) {
        protocolConfiguration.setClientSystemPropsFileUnparsed(clientSystemPropsFileUnparsed);
    }

    public String getClientSystemNameUnparsed () {
        return protocolConfiguration.getClientSystemNameUnparsed();
    }

    public String getClientSystemNameParsed (TestExec execution) {
        return protocolConfiguration.getClientSystemNameParsed(execution);
    }

    public void setClientSystemNameUnparsed (String clientSystemNameUnparsed) {
        protocolConfiguration.setClientSystemNameUnparsed(clientSystemNameUnparsed);
    }

    public String getRequestIdentifierXpathExpressionsUnparsed () {
        return protocolConfiguration.getRequestIdentifierXpathExpressionsUnparsed();
    }

    public void setRequestIdentifierXpathExpressionsUnparsed (String reqIdentifierXpathExprUnparsed) {
        protocolConfiguration.setRequestIdentifierXpathExpressionsUnparsed(reqIdentifierXpathExprUnparsed);
    }

    public String getResponseIdentifierXpathExpressionsUnparsed () {
        return protocolConfiguration.getResponseIdentifierXpathExpressionsUnparsed();
    }

    public void setResponseIdentifierXpathExpressionsUnparsed (String rspIdentifierXpathExprUnparsed) {
        protocolConfiguration.setResponseIdentifierXpathExpressionsUnparsed(rspIdentifierXpathExprUnparsed);
    }

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
}

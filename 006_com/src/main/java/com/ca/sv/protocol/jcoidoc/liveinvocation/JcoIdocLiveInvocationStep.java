/*
 * Sends a pending virtual-service request to a live SAP system as an IDoc and stores the first
 * response of the transaction that comes back. On every execute it resolves the configured names
 * against the running test. It registers the server and destination property files if they are
 * absent and starts the response server on the first run, waiting for it to listen. Then it binds
 * the IDoc handler and switches the client destination to live-invocation mode before sending and
 * blocking for the next transaction. destroy stops the server for the server RFC destination. The
 * remaining accessors delegate to the protocol configuration, which also reads and writes the
 * step's XML.
 */
package com.ca.sv.protocol.jcoidoc.liveinvocation;

import com.ca.sv.protocol.jcoidoc.JcoIdocProtocolConfiguration;
import com.ca.sv.protocol.jcoidoc.LisaDestinationAndServerDataProvider;
import com.ca.sv.protocol.jcoidoc.ServiceMode;
import com.ca.sv.protocol.jcoidoc.connector.JcoIdocConnector;
import com.ca.sv.protocol.jcoidoc.server.IdocHandler;
import com.ca.sv.protocol.jcoidoc.server.IdocMessageConverter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseLiveInvocationStep;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Transaction;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

@Step(nameKey                = "vse.protocol.jcoidoc.liveinvocation.JcoIdocLiveInvocationStep.name",
      descriptionKey         = "vse.protocol.jcoidoc.liveinvocation.JcoIdocLiveInvocationStep.description",
      moduleKey              = "com.obvelor.lisa.vse.ModuleVSE",
      category               = "virtServEnvNodes",
      controller             = "com.ca.sv.protocol.jcoidoc.liveinvocation.JcoIdocLiveInvocationStepController",
      editor                 = "com.ca.sv.protocol.jcoidoc.liveinvocation.JcoIdocLiveInvocationStepEditor",
      iconSmall              = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
      iconLarge              = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg")
public class JcoIdocLiveInvocationStep extends BaseLiveInvocationStep {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor Corp.  All rights reserved";
    private static final Logger log = LoggerFactory.getLogger(JcoIdocLiveInvocationStep.class);
    @NonNls
    static final private String TYPE_NAME = ModuleVSE.resources.get("vse.protocol.jcoidoc.liveinvocation.JcoIdocLiveInvocationStep.type");

    /**
     * Holds the step's settings as entered; setConfig swaps the whole object, so values set
     * earlier through the delegating setters are discarded.
     */
    private JcoIdocProtocolConfiguration protocolConfiguration = new JcoIdocProtocolConfiguration();
    /**
     * Per-instance flag that limits the connector start and the listening wait to the first
     * execute; destroy does not clear it.
     */
    private AtomicBoolean jcoServerStarted = new AtomicBoolean(false);
    /**
     * Filled on the first execute; compareAndSet(null, ...) keeps that first handler even if the
     * client destination name resolves differently on a later run.
     */
    private AtomicReference<IdocHandler> idocHandler = new AtomicReference<IdocHandler>();

    public void setConfig(JcoIdocProtocolConfiguration protocolConfiguration) {
        this.protocolConfiguration = protocolConfiguration;
    }

    @Override
    public void prepare(TestCase test) throws LisaException {
        super.prepare(test);
    }

    protected void execute(TestExec testExec) throws TestRunException {
        // The same name is resolved again inside initializeJco; both calls go through the one
        // configuration getter, so they agree for a given TestExec.
        String serverSystemName = protocolConfiguration.getServerSystemNameParsed(testExec);
        initializeJco(testExec);
        initializeIdocHandler(testExec);
        // The request is taken from test state under this key; if nothing was stored there the
        // cast yields null and that null reaches the converter.
        Request currentRequest = (Request)testExec.getStateValue("lisa.vse.jcoidoc.current.pending.request");
        log.info("Sending to IDoc to " + serverSystemName);
        JcoIdocConnector.getInstance().sendIdocMessage(serverSystemName, IdocMessageConverter.convertBodyCarrier(serverSystemName, currentRequest));
        log.info("Waiting for response and transaction");

        // If the wait is interrupted, the interrupt flag is restored and the step fails.
        Transaction currentTransaction = null;
        try {
            // getNextTransaction waits on the handler bound in initializeIdocHandler, which is why
            // that method must run before this point.
            currentTransaction = idocHandler.get().getNextTransaction();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("Interrupted while waiting for transaction from " + serverSystemName, e);
            throw new TestRunException("Interrupted while waiting for transaction from " + serverSystemName, e);
        }
        // A null transaction or one with no responses leaves the response unset; otherwise only
        // the response at index 0 is used and any others are ignored.
        if( currentTransaction != null && currentTransaction.getResponses().size() > 0) {
            setResponse(testExec, currentTransaction.getResponses().get(0));
        }
    }

    private void initializeIdocHandler(TestExec testExec) {
        String clientRFCDestName = protocolConfiguration.getClientRFCDestinationNameParsed(testExec);
        this.idocHandler.compareAndSet(null, JcoIdocConnector.getInstance().getIdocHandler(clientRFCDestName));
        // The mode is set on every execute, not only when the handler is first bound.
        JcoIdocConnector.getInstance().setServiceMode(clientRFCDestName, ServiceMode.LIVE_INVOCATION);
    }

    private void initializeJco(TestExec testExec) {
        String clientRFCDestinationName = protocolConfiguration.getClientRFCDestinationNameParsed(testExec);
        String serverRFCDestinationName = protocolConfiguration.getServerRFCDestinationNameParsed(testExec);
        String serverSystemName = protocolConfiguration.getServerSystemNameParsed(testExec);
        // Property files are registered before the server is started, so the data provider already
        // holds entries for these names when startServerForResponses receives them.
        registerDataProviders(testExec, serverRFCDestinationName, serverSystemName);
        startJcoServer(testExec, clientRFCDestinationName, serverRFCDestinationName, serverSystemName);
    }

    private void registerDataProviders(TestExec testExec, String serverRFCDestinationName, String serverSystemName) {
        String serverRFCDestinationPropsFile = protocolConfiguration.getServerRFCDestinationPropsFileParsed(testExec);
        String serverSystemPropsFile = protocolConfiguration.getServerSystemPropsFileParsed(testExec);
        log.debug("destPropsFile {}", serverRFCDestinationPropsFile);
        log.debug("serverSystemPropsFile {}", serverSystemPropsFile);
        // Registration is keyed by name and skipped if present, so the first file given for a name
        // stays in use even if a later run resolves a different path.
        if (!LisaDestinationAndServerDataProvider.getInstance().isServerPropertiesRegistered(serverRFCDestinationName)) {
            LisaDestinationAndServerDataProvider.getInstance().addServerProperties(serverRFCDestinationName, serverRFCDestinationPropsFile);
        }
        if (!LisaDestinationAndServerDataProvider.getInstance().isDestinationPropertiesRegistered(serverSystemName)) {
            LisaDestinationAndServerDataProvider.getInstance().addDestinationProperties(serverSystemName, serverSystemPropsFile);
        }
    }

    private void startJcoServer(TestExec testExec, String clientRFCDestinationName, String serverRFCDestinationName, String serverSystemName) {
        if( !jcoServerStarted.get() ) {
            JcoIdocConnector.getInstance().startServerForResponses(ServiceMode.LIVE_INVOCATION, clientRFCDestinationName, serverRFCDestinationName, serverSystemName);
            ensureServerIsListening(serverRFCDestinationName);
            // The flag is set even when ensureServerIsListening stopped on its time limit, so a
            // server that never reached listening is not started again by this instance.
            jcoServerStarted.set(true);
        }
    }

    /**
     * Polls every 2000 ms and returns without error once the summed wait exceeds
     * SERVER_STATE_CHANGE_WAIT_TIME_MILLIS; with a limit of 5000 the totals run 2000, 4000, 6000
     * and the loop stops after three sleeps. An interrupted sleep still adds the full 2000 ms.
     */
    private void ensureServerIsListening(String clientRFCDestinationName) {
        // Give the server an opportunity to start listening on time
        int totalWaitTimeMillis = 0;
        while( !JcoIdocConnector.getInstance().isListening(clientRFCDestinationName)) {
            log.info("Waiting for server to start listening for {}", clientRFCDestinationName);
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
            }
            totalWaitTimeMillis += 2000L;
            if (totalWaitTimeMillis > JcoIdocConnector.SERVER_STATE_CHANGE_WAIT_TIME_MILLIS) {
                break;
            }
        }
    }

    @Override
    public void destroy(TestExec testExec) {
        // The server RFC destination name is resolved against this TestExec, the same way
        // startJcoServer resolved it.
        JcoIdocConnector.getInstance().stopServer(protocolConfiguration.getServerRFCDestinationNameParsed(testExec));
        super.destroy(testExec);
        log.info("destroy done");
    }

    public String getTypeName() throws Exception {
        return TYPE_NAME;
    }

    @Override
    public String generateName() {
        return super.generateName();
    }

    @Override
    public void initialize(TestCase testCase, Element element) {
        super.initialize(testCase, element);
        // The configuration reads its values from the same element after the base class, matching
        // the order in which writeSubXML writes them.
        protocolConfiguration.initialize(element);
    }

    @Override
    public void writeSubXML(PrintWriter out) {
        super.writeSubXML(out);
        protocolConfiguration.writeSubXML(out);
        out.flush();
    }

    /**
     * The Unparsed getters and setters are what the editor reads and writes; the Parsed variants
     * take a TestExec and are the ones execute uses.
     */
    public String getClientRFCDestinationNameUnparsed() {
        return protocolConfiguration.getClientRFCDestinationNameUnparsed();
    }

    public String getClientRFCDestinationNameParsed(TestExec testExec) {
        return protocolConfiguration.getClientRFCDestinationNameParsed(testExec);
    }

    public void setClientRFCDestinationNameUnparsed(String clientRFCDestinationNameUnparsed) {
        protocolConfiguration.setClientRFCDestinationNameUnparsed(clientRFCDestinationNameUnparsed);
    }

    public String getServerRFCDestinationNameUnparsed() {
        return protocolConfiguration.getServerRFCDestinationNameUnparsed();
    }

    public String getServerRFCDestinationNameParsed(TestExec testExec) {
        return protocolConfiguration.getServerRFCDestinationNameParsed(testExec);
    }

    public void setServerRFCDestinationNameUnparsed(String serverRFCDestinationNameUnparsed) {
        protocolConfiguration.setServerRFCDestinationNameUnparsed(serverRFCDestinationNameUnparsed);
    }

    public String getServerRFCDestinationPropsFileUnparsed() {
        return protocolConfiguration.getServerRFCDestinationPropsFileUnparsed();
    }

    public String getServerRFCDestinationPropsFileParsed(TestExec testExec) {
        return protocolConfiguration.getServerRFCDestinationPropsFileParsed(testExec);
    }

    public void setServerRFCDestinationPropsFileUnparsed(String serverRFCDestinationPropsFileUnparsed) {
        protocolConfiguration.setServerRFCDestinationPropsFileUnparsed(serverRFCDestinationPropsFileUnparsed);
    }

    public String getServerSystemPropsFileUnparsed() {
        return protocolConfiguration.getServerSystemPropsFileUnparsed();
    }

    public String getServerSystemPropsFileParsed(TestExec testExec) {
        return protocolConfiguration.getServerSystemPropsFileParsed(testExec);
    }

    public void setServerSystemPropsFileUnparsed(String serverSystemPropsFileUnparsed) {
        protocolConfiguration.setServerSystemPropsFileUnparsed(serverSystemPropsFileUnparsed);
    }

    public String getServerSystemNameUnparsed() {
        return protocolConfiguration.getServerSystemNameUnparsed();
    }

    public String getServerSystemNameParsed(TestExec testExec) {
        return protocolConfiguration.getServerSystemNameParsed(testExec);
    }

    public void setServerSystemNameUnparsed(String serverSystemNameUnparsed) {
        System.out.println("Setting server system name unparsed " + serverSystemNameUnparsed);
        protocolConfiguration.setServerSystemNameUnparsed(serverSystemNameUnparsed);
    }
}

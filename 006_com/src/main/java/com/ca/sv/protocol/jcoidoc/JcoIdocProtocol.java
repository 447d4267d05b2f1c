/*
 * Connects SAP IDoc traffic sent over JCo RFC to the virtualization framework as a transport
 * protocol. Recording starts a request-side and a response-side RFC server under per-session
 * destination names and waits until both listen. It then starts a transaction processor, which
 * hands each captured transaction back through processTransaction; endRecordProcess stops both
 * servers and then the processor. Outside recording, the class builds the listen, live-invocation
 * and respond steps, supplies the configuration wizard panel and saves its configuration as XML.
 * When adapted to RequestResponseUpdater, it rebuilds IDoc request and response data from recorded
 * request/response pairs.
 */
package com.ca.sv.protocol.jcoidoc;

import com.ca.sv.protocol.jcoidoc.connector.JcoIdocConnector;
import com.ca.sv.protocol.jcoidoc.connector.VseIDocConnectorException;
import com.ca.sv.protocol.jcoidoc.listen.JcoIdocListenStep;
import com.ca.sv.protocol.jcoidoc.liveinvocation.JcoIdocLiveInvocationStep;
import com.ca.sv.protocol.jcoidoc.respond.JcoIdocRespondStep;
import com.ca.sv.protocol.jcoidoc.server.IdocMessageConverter;
import com.ca.sv.protocol.jcoidoc.transactionprocessor.JcoIdocTransactionProcessor;
import com.obvelor.lisa.adaptable.Adaptable;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;
import com.obvelor.lisa.vse.stateful.protocol.DefaultVSMFactory;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.VSMFactory;
import com.obvelor.lisa.vse.stateful.protocol.rrpairs.RequestResponseUpdater;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.sap.conn.jco.server.JCoServerState;

import java.io.PrintWriter;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Protocol implementation that allows service virtualization<br>
 * to work with SAP systems by sending/receiving SAP iDocs through JCo RFC calls.
 */
public class JcoIdocProtocol extends TransportProtocol implements TransactionProcessor, RequestResponseUpdater, Adaptable {

	public static final @NonNls String copyrightNotice = "Copyright 2013 Example Vendor Corp.  All rights reserved";

	private static final Logger log = LoggerFactory.getLogger(JcoIdocProtocol.class);

	/**
	 * Both names get a random UUID suffix in setupAndStartJCOConnector and are reused by
	 * endRecordProcess to stop the same servers.
	 */
	private String recordingClientRFCDestName;
	private String recordingServerRFCDestName;

	/**
	 * Handed to DefaultVSMFactory in getVSMFactory as the execution modes this protocol accepts.
	 */
	private static final ExecutionMode[] SUPPORTED_MODES = new ExecutionMode[] { ExecutionMode.EFFICIENT, ExecutionMode.TRACK, ExecutionMode.LIVE,
		ExecutionMode.VALIDATION, ExecutionMode.LEARNING, ExecutionMode.DYNAMIC };

	/**
	 * Stays null until recording starts, so endRecordProcess checks it before stopping.
	 */
	private JcoIdocTransactionProcessor jcoIdocTransactionProcessor;

	static {
		// Runs once when the class loads; if it throws, the class cannot be initialized and the
		// protocol cannot be used.
		checkLibsAvailability();
	}

	/**
	 * Creates a new {@link JcoIdocProtocol} instance.
	 */
	public JcoIdocProtocol() {
		super(new JcoIdocProtocolConfiguration());
	}

	/**
	 * The connector must start first, because the transaction processor looks up its IDoc handler
	 * by the client destination name that the connector setup assigns.
	 */
	@Override
	protected void beginRecordProcess(TestExec testExec) throws Exception {
		//uses the test exec in order to be able to resolve variables as attributes are parameterized
		setupAndStartJCOConnector(testExec);
		setupAndStartTransactionProcessing();
	}

	/**
	 * Requires recordingClientRFCDestName to be set; the processor passes transactions back to
	 * this protocol through processTransaction.
	 */
	private void setupAndStartTransactionProcessing() {
		jcoIdocTransactionProcessor = 
				new JcoIdocTransactionProcessor(JcoIdocConnector.getInstance().getIdocHandler(recordingClientRFCDestName), this);
		jcoIdocTransactionProcessor.startProcessing();
	}

	/**
	 * Callback from JcoIdocTransactionProcessor; adds each captured transaction to the recording.
	 */
	@Override
	public void processTransaction(Transaction transaction) {
		addTransaction(transaction);

	}

	/**
	 * Parameterized attributes are resolved against testExec. The UUID suffix gives each recording
	 * its own destination name, so the names differ from run to run.
	 */
	private void setupAndStartJCOConnector(TestExec testExec) throws Exception {
		//client rfc
		recordingClientRFCDestName = getConfig().getClientRFCDestinationNameParsed(testExec) + "-" + UUID.randomUUID();
		String clientRFCDestPropsFile = getConfig().getClientRFCDestinationPropsFileParsed(testExec);
		// The client RFC name is registered with server properties, and the client system name
		// with destination properties.
		LisaDestinationAndServerDataProvider.getInstance().addOrUpdateServerProperties(recordingClientRFCDestName, clientRFCDestPropsFile);
		String clientSystemName = getConfig().getClientSystemNameParsed(testExec);
		String clientSystemPropsFile = getConfig().getClientSystemPropsFileParsed(testExec);
		LisaDestinationAndServerDataProvider.getInstance().addOrUpdateDestinationProperties(clientSystemName, clientSystemPropsFile);
		//server rfc
		recordingServerRFCDestName = getConfig().getServerRFCDestinationNameParsed(testExec) + "-" + UUID.randomUUID();
		String serverRFCDestPropsFile = getConfig().getServerRFCDestinationPropsFileParsed(testExec);
		LisaDestinationAndServerDataProvider.getInstance().addOrUpdateServerProperties(recordingServerRFCDestName, serverRFCDestPropsFile);
		String serverSystemName = getConfig().getServerSystemNameParsed(testExec);
		String serverSystemPropsFile = getConfig().getServerSystemPropsFileParsed(testExec);
		LisaDestinationAndServerDataProvider.getInstance().addOrUpdateDestinationProperties(serverSystemName, serverSystemPropsFile);

		//start the actual client and server
		log.info("Starting client RFC " + recordingClientRFCDestName + " " + serverSystemName);
		// The request server pairs the client RFC destination with the server system and receives
		// the XPath expressions unparsed.
		JcoIdocConnector.getInstance().startServerForRequests(ServiceMode.RECORDING, getConfig().getOperationNameXpathExpressionsUnparsed(), 
				getConfig().getRequestIdentifierXpathExpressionsUnparsed(), getConfig().getResponseIdentifierXpathExpressionsUnparsed(), 
				recordingClientRFCDestName, serverSystemName);
		log.info("Starting server RFC " + recordingServerRFCDestName + " " + clientSystemName);
		// The response server takes both RFC names and the client system.
		JcoIdocConnector.getInstance().startServerForResponses(ServiceMode.RECORDING, recordingClientRFCDestName, 
				recordingServerRFCDestName, clientSystemName);

		//at this point the servers should be alive
		ensureServerIsAliveAndListening(recordingClientRFCDestName);
		// Both checks must pass before transaction processing starts; either may throw and abort
		// recording.
		ensureServerIsAliveAndListening(recordingServerRFCDestName);
	}

	/**
	 * Polls every two seconds until the server listens. If the connector wait time were 10000 ms,
	 * this would allow about five polls.
	 */
	private void ensureServerIsAliveAndListening(String serverDestName) throws Exception {
		long endTimeMillis = System.currentTimeMillis() + JcoIdocConnector.SERVER_STATE_CHANGE_WAIT_TIME_MILLIS;
		while (!JcoIdocConnector.getInstance().isListening(serverDestName)) {
			log.info("Server state for {} is {}", serverDestName, JcoIdocConnector.getInstance().getServerState(serverDestName));
			// The DEAD check comes before the deadline check, so a dead server is reported as a
			// connection failure, not as a timeout.
			if (JcoIdocConnector.getInstance().getServerState(serverDestName).equals(JCoServerState.DEAD.name())) {
				log.error("Error in initializing server {}. Server state is dead", serverDestName);
				throw new VseIDocConnectorException(ModuleVSE.resources.get("com.ca.sv.protocol.sap.failedconnection", serverDestName));
			}
			// The deadline is checked only between sleeps, so the exception can come up to two
			// seconds after the wait time ends.
			if (System.currentTimeMillis() > endTimeMillis) {
				log.error("Error in initializing server {}. Reached timeout.", serverDestName);
				throw new VseIDocConnectorException(ModuleVSE.resources.get("vse.protocol.jcoidoc.timeoutreached", serverDestName));
			}
			log.info("Waiting for server to start listening {}", serverDestName);
			Thread.sleep(2000);
		}
		log.info("Confirmed server state for {} is {}", serverDestName, JcoIdocConnector.getInstance().getServerState(serverDestName));
	}

	/**
	 * Stops both servers first and the processor last; the null check covers a recording whose
	 * start failed before the processor was created.
	 */
	@Override
	protected void endRecordProcess() {
		//server/client stop
		JcoIdocConnector.getInstance().stopServer(recordingClientRFCDestName);
		JcoIdocConnector.getInstance().stopServer(recordingServerRFCDestName);
		//processor stop
		if (jcoIdocTransactionProcessor != null) {
			jcoIdocTransactionProcessor.stopProcessing();
		}
	}

	@Override
	public TestNode createListenStep(TestCase testCase) {
		JcoIdocListenStep listenStep = RecordingSession.createStep(testCase, ModuleVSE.resources.get(
				"vse.protocol.jcoidoc.listen.JcoIdocListenStep.name", new String[] {}), JcoIdocListenStep.class);
		listenStep.setConfig(getConfig());
		return listenStep;
	}

	@Override
	public TestNode createLiveInvocationStep(TestCase testCase) {
		JcoIdocLiveInvocationStep liveInvocationStep = RecordingSession.createStep(testCase, ModuleVSE.resources.get(
				"vse.protocol.jcoidoc.liveinvocation.JcoIdocLiveInvocationStep.name", new String[] {}), JcoIdocLiveInvocationStep.class);
		liveInvocationStep.setConfig(getConfig());
		return liveInvocationStep;
	}

	@Override
	public TestNode createRespondStep(TestCase testCase) {
		// Unlike the listen and live-invocation steps, this step gets no configuration.
		JcoIdocRespondStep respondStep = RecordingSession.createStep(testCase, ModuleVSE.resources.get(
				"vse.protocol.jcoidoc.respond.JcoIdocRespondStep.name", new String[] {}), JcoIdocRespondStep.class);
		return respondStep;
	}

	@Override
	public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
		// Only the configuration phase gets a panel; every other phase gets null.
		if (phase == WizardPhase.CONFIGURATION) {
			JcoIdocProtocolWizardPanel idocPanel = new JcoIdocProtocolWizardPanel(getConfig());
			return new WizardStep[] { idocPanel };
		}
		else {
			return null;
		}
	}

	@Override
	public JcoIdocProtocolConfiguration getConfig() {
		return (JcoIdocProtocolConfiguration) super.getConfig();
	}

	/**
	 * The superclass reads the element first, then the configuration reads its own fields from the
	 * same element.
	 */
	@Override
	public void initialize(Element element) {
		super.initialize(element);
		getConfig().initialize(element);
	}

	@Override
	public void writeSubXML(PrintWriter out) {
		// Writes in the same order that initialize reads.
		super.writeSubXML(out);
		getConfig().writeSubXML(out);
	}

	@Override
	public <T> T adaptTo(Class<T> adapterType) {
		// Only RequestResponseUpdater is supported; every other adapter type gets null.
		if (adapterType == RequestResponseUpdater.class) {
			return (T) this;
		}
		else {
			return null;
		}
	}

	/**
	 * Parses the stored body XML with the unparsed XPath expressions to get the operation name and
	 * the identifiers. Only the first response is converted; a transaction with no responses fails
	 * at get(0).
	 */
	@Override
	public void updateTransactionFromRequestResponsePair(Transaction transaction) {
		//request side
		String reqXML = transaction.getRequest().getBodyAsString();
		IdocRequestMessage idocRequestMessage = 
				new IdocRequestMessage(getConfig().getOperationNameXpathExpressionsUnparsed(), getConfig().getRequestIdentifierXpathExpressionsUnparsed(), reqXML);
		IdocMessageConverter.convertIdoc(idocRequestMessage, transaction.getRequest());
		//response side
		String respXML = transaction.getResponses().get(0).getBodyAsString();
		IdocResponseMessage idocResponseMessage = new IdocResponseMessage(getConfig().getResponseIdentifierXpathExpressionsUnparsed(),respXML);
		IdocMessageConverter.convertIdoc(idocResponseMessage, transaction.getResponses().get(0));
	}

	@Override
	public VSMFactory getVSMFactory(boolean outputAsObject) {
		return new DefaultVSMFactory(this, outputAsObject, SUPPORTED_MODES);
	}	

	/**
	 * Checks the JCo and IDoc classes and the data provider singleton. Missing classes, failed
	 * static initializers and native library link errors are logged with their cause and rethrown
	 * as a connector exception.
	 */
	private static void checkLibsAvailability() throws VseIDocConnectorException {
		try {
			Class.forName("com.sap.conn.jco.ext.Environment");
			Class.forName("com.sap.conn.idoc.jco.JCoIDoc");
			LisaDestinationAndServerDataProvider.getInstance();
		} catch (ClassNotFoundException | NoClassDefFoundError | ExceptionInInitializerError | UnsatisfiedLinkError e) {
			log.error(ModuleVSE.resources.get("vse.protocol.jcoidoc.librariesmissing"), e);
			throw new VseIDocConnectorException(ModuleVSE.resources.get("vse.protocol.jcoidoc.librariesmissing"));
		}
	}

}

/*
 * Plugs JCo RFC recording into the stateful transport protocol framework and persists its settings
 * as XML. beginRecordProcess connects to a repository destination and a live server destination,
 * then starts an inbound JCo server under a client destination name. Calls arriving there go
 * through JcoRecorder to the live system. The recorded transactions, and the templates fetched
 * from the repository through a tee, come back to processTransaction, which adds them to the
 * recording. endRecordProcess stops that inbound server. initialize and writeSubXML read and write
 * three destination name and property file pairs plus the list of function names. Class loading
 * fails early if the JCo libraries cannot be loaded.
 */
package com.ca.sv.protocol.jcorfc;

import com.ca.sv.protocol.jcoidoc.LisaDestinationAndServerDataProvider;
import com.ca.sv.protocol.jcorfc.connector.JcoInboundConnector;
import com.ca.sv.protocol.jcorfc.connector.JcoOutboundConnector;
import com.ca.sv.protocol.jcorfc.connector.JcoTemplateProviderTee;
import com.ca.sv.protocol.jcorfc.connector.StubTIDHandler;
import com.ca.sv.protocol.jcorfc.connector.VseRfcConnectorException;
import com.ca.sv.protocol.jcorfc.listen.JcoRfcListenStep;
import com.ca.sv.protocol.jcorfc.liveinvocation.JcoRfcLiveInvocationStep;
import com.ca.sv.protocol.jcorfc.recordingpanels.JcoRfcRecordingPanel;
import com.ca.sv.protocol.jcorfc.respond.JcoOutboundConnectorCache;
import com.ca.sv.protocol.jcorfc.respond.JcoRfcRespondStep;
import com.google.common.collect.ImmutableList;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.XMLUtils;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContextInfo;
import com.sap.conn.jco.server.JCoServerErrorListener;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerStateChangedListener;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * This class implements a JCo RFC transport protocol for stateful services.
 */
public class JcoRfcProtocol extends TransportProtocol implements TransactionProcessor, JCoServerErrorListener,
						JCoServerStateChangedListener {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";

	private static final Logger log = LoggerFactory.getLogger(JcoRfcProtocol.class);

	@NonNls
	public static final String RESPOND_STEP_NAME = ModuleVSE.resources.get("vse.protocol.jcorfc.respond.JcoRfcRespondStep.name");
	@NonNls
	public static final String LIVE_INVOCATION_STEP_NAME = ModuleVSE.resources.get("vse.protocol.jcorfc.liveinvocation.JcoRfcLiveInvocationStep.name");
	@NonNls
	public static final String LISTEN_STEP_NAME = ModuleVSE.resources.get("vse.protocol.jcorfc.listen.JcoRfcListenStep.name");

	@NonNls
	private static final String FUNCTIONS_TAG = "functions";

	/**
	 * This state key holds the current JCoFunction in a TestExec. It is written by
	 * setFunctionInTestExec and read by getFunctionFromTestExec.
	 */
	@NonNls
	public static final String JCO_FUNCTION = "lisa.vse.jcorfc.jcofunction";

	/**
	 * These element names are used both by initialize to read the settings and by writeSubXML to
	 * write them.
	 */
	@NonNls
	public static final String CLIENT_RFC_DESTINATION_NAME_KEY = "clientRFCDestinationName";
	@NonNls
	public static final String CLIENT_RFC_DESTINATION_PROPS_FILE_KEY = "clientRFCDestinationPropsFile";

	@NonNls
	public static final String SERVER_RFC_DESTINATION_NAME_KEY = "serverRFCDestinationName";
	@NonNls
	public static final String SERVER_RFC_DESTINATION_PROPS_FILE_KEY = "serverRFCDestinationPropsFile";

	@NonNls
	public static final String REPOSITORY_RFC_DESTINATION_NAME_KEY = "repositoryRFCDestinationName";
	@NonNls
	public static final String REPOSITORY_RFC_DESTINATION_PROPS_FILE_KEY = "repositoryRFCDestinationPropsFile";

	/**
	 * The dash separates the configured client destination name from a random UUID, so each
	 * recording listens under a fresh name.
	 */
	private static final String DASH = "-";

	/**
	 * Set only by beginRecordProcess and null until then. endRecordProcess does nothing while it
	 * is null.
	 */
	private JcoInboundConnector inbound;
	/**
	 * Raw function names, which may contain state expressions resolved at each recording start.
	 * The setter replaces this mutable initial list with an immutable one.
	 */
	private List<String> functionsUnparsed = new LinkedList<String>();

	private String clientRfcDestinationName;
	private String clientRfcDestinationPropertyFileName;

	private String serverRfcDestinationName;
	private String serverRfcDestinationPropertyFileName;

	private String repositoryDestinationName;
	private String repositoryDestinationPropertyFileName;

	/**
	 * Check if VSE JcoRfc requirements are met
	 */
	private static void checkLibsAvailability() throws VseRfcConnectorException {
		// Loading the JCo environment class by name, then the data provider, makes missing jars or
		// native libraries fail here with a clear message instead of later during recording.
		try {
			Class.forName("com.sap.conn.jco.ext.Environment");
			//force to load DataProvider to force UnsatisfiedLinkError if jni libraries are not available.
			LisaDestinationAndServerDataProvider.getInstance();
		} catch (ClassNotFoundException | NoClassDefFoundError | ExceptionInInitializerError | UnsatisfiedLinkError e) {
			// VseRfcConnectorException escapes the static initializer below, so it must be
			// unchecked. Java then reports it as ExceptionInInitializerError on first use of this
			// class.
			log.error(ModuleVSE.resources.get("com.ca.sv.protocol.jcorfc.librariesmissing"), e);
			throw new VseRfcConnectorException(ModuleVSE.resources.get("com.ca.sv.protocol.jcorfc.librariesmissing"));
		}
	}

	static{
		// Runs once, when the class is initialized.
		checkLibsAvailability();
	}

	@Override
	protected void beginRecordProcess(TestExec testExec) throws Exception {
		try {
			// Configured values may hold state expressions, so each one is resolved through the
			// TestExec before use.
			final String repositoryDest = testExec.parseInState(getRepositoryDestinationName());
			final String repositoryPropFile = testExec.parseInState(getRepositoryDestinationPropertyFileName());

			// The repository connection is checked first, so a bad repository setting fails before
			// any server starts.
			final JcoOutboundConnector repositoryConnector = JcoOutboundConnectorCache.get(repositoryDest,
									repositoryPropFile);
			repositoryConnector.checkConnection();

			// The tee takes function templates from the repository connector and publishes them to
			// this protocol as transactions.
			final JcoTemplateProviderTee templateTee = new JcoTemplateProviderTee.Builder().getTemplatesFrom(
									repositoryConnector).publishTemplatesAsTransactionsTo(this).build();

			final String destination = testExec.parseInState(getServerRfcDestinationName());
			final String destPropFile = testExec.parseInState(getServerRfcDestinationPropertyFileName());

			final JcoOutboundConnector outboundConnector = JcoOutboundConnectorCache.get(destination, destPropFile);
			outboundConnector.checkConnection();

			// Recorded calls are executed on the server destination, which is a different
			// connection from the repository one.
			final JcoRecorder recorder = new JcoRecorder.Builder().executeFunctionsOn(outboundConnector)
									.publishTransactionsTo(this).build();

			// The UUID is appended before parsing, so the whole string is resolved. For example, a
			// configured name "SVC" becomes "SVC-" followed by a new UUID on each recording.
			String clientDest = testExec.parseInState(getClientRfcDestinationName() + DASH + UUID.randomUUID());
			String clientPropFile = testExec.parseInState(getClientRfcDestinationPropertyFileName());

			// A single connection is used. Errors and state changes go to this class's listener
			// methods, which do nothing.
			this.inbound = new JcoInboundConnector.Builder().usePropertyFile(clientPropFile).listenTo(clientDest)
									.publishErrorsTo(this).publishStateChangesTo(this).setConnectionCount(1)
									.getTemplatesFrom(templateTee).processTidsWith(new StubTIDHandler())
									.handleFunctionsWith(recorder).build();

			// Functions are registered before start, each one resolved against state.
			for (String function : functionsUnparsed) {
				inbound.registerForFunction(testExec.parseInState(function));
			}

			boolean success = inbound.start();
			// A false return from start is turned into an exception whose message names the client
			// destination.
			if (!success) {
				log.error("Error starting server {}", clientDest);
				throw new VseRfcConnectorException(ModuleVSE.resources.get("com.ca.sv.protocol.sap.failedconnection",
									clientDest));
			}
		} catch (JCoException e) {
			// A JCoException from any step above becomes a VseRfcConnectorException; only its
			// message is carried over.
			log.error("Error starting server", e);
			throw new VseRfcConnectorException(e.getMessage());
		}
	}

	@Override
	protected void endRecordProcess() {
		// inbound is null when beginRecordProcess never ran or failed before building the server.
		if (inbound == null) {
			return;
		}

		boolean success = inbound.stop();

		if (!success) {
			log.error("Could not stop JCo connection");
			throw new VseRfcConnectorException("Could not stop JCo connection");
		}
	}

	@Override
	public TestNode createListenStep(TestCase testCase) {
		// The listen step receives the unresolved client name and repository settings, without the
		// UUID suffix used while recording.
		JcoRfcListenStep result = RecordingSession.createStep(testCase, LISTEN_STEP_NAME, JcoRfcListenStep.class);
		result.setSystemName(getClientRfcDestinationName());
		result.setPropertyFile(getClientRfcDestinationPropertyFileName());
		result.setRepositoryName(getRepositoryDestinationName());
		result.setRepositoryPropertyFile(getRepositoryDestinationPropertyFileName());
		return result;
	}

	@Override
	public TestNode createLiveInvocationStep(TestCase testCase) {
		// The live invocation step targets the server destination, the same one the recorder
		// executed calls on.
		JcoRfcLiveInvocationStep result = RecordingSession.createStep(testCase, LIVE_INVOCATION_STEP_NAME,
								JcoRfcLiveInvocationStep.class);
		result.setSystemName(getServerRfcDestinationName());
		result.setPropertyFile(getServerRfcDestinationPropertyFileName());
		return result;
	}

	@Override
	public TestNode createRespondStep(TestCase testCase) {
		// The respond step is created with no destination settings here.
		JcoRfcRespondStep result = RecordingSession.createStep(testCase, RESPOND_STEP_NAME, JcoRfcRespondStep.class);
		return result;
	}

	/**
	 * Defines the protocol specific wizard steps for configuration.
	 *
	 * @param wizard
	 *            The wizard that this is wrapped in.
	 * @param phase
	 *            The current phase of the wizard.
	 * @return a array of WizardSteps or null if none are to be added.
	 * @see com.obvelor.lisa.vse.stateful.recorder.RecordingWizard
	 * @see com.obvelor.lisa.vse.stateful.recorder.WizardPhase
	 * @see com.obvelor.lisa.gui.WizardStep
	 */
	@Override
	public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
		// A panel is added only in the configuration phase; every other phase returns null.
		if (phase == WizardPhase.CONFIGURATION) {
			return new WizardStep[] { new JcoRfcRecordingPanel(wizard, this) };
		} else {
			return null;
		}
	}

	@Override
	public void processTransaction(Transaction transaction) {
		// Both the recorder and the template tee call this, so templates and recorded calls end up
		// in the same recording.
		this.addTransaction(transaction);
	}

	// NO-OP
	@Override
	public void serverErrorOccurred(JCoServer jCoServer, String s, JCoServerContextInfo jCoServerContextInfo, Error error) {
	}

	@Override
	public void serverStateChangeOccurred(JCoServer jCoServer, JCoServerState jCoServerState,
                                          JCoServerState jCoServerState2) {
	}

	/**
	 * @return the functionsUnparsed
	 */
	public ImmutableList<String> getFunctionsUnparsed() {
		// A copy is returned, so callers cannot change the stored list.
		return ImmutableList.copyOf(functionsUnparsed);
	}

	/**
	 * @param functionsUnparsed
	 *            the functionsUnparsed to set
	 */
	public void setFunctionsUnparsed(List<String> functionsUnparsed) {
		// null becomes an empty list. In both branches the stored list is afterwards immutable.
		if (functionsUnparsed == null) {
			this.functionsUnparsed = Collections.emptyList();
		} else {
			this.functionsUnparsed = ImmutableList.copyOf(functionsUnparsed);
		}
	}

	@Override
	public void initialize(Element element) {
		super.initialize(element);

		setClientRfcDestinationName(XMLUtils.findChildGetItsText(element, CLIENT_RFC_DESTINATION_NAME_KEY));
		setClientRfcDestinationPropertyFileName(XMLUtils.findChildGetItsText(element,
								CLIENT_RFC_DESTINATION_PROPS_FILE_KEY));

		setRepositoryDestinationName(XMLUtils.findChildGetItsText(element, REPOSITORY_RFC_DESTINATION_NAME_KEY));
		setRepositoryDestinationPropertyFileName(XMLUtils.findChildGetItsText(element,
								REPOSITORY_RFC_DESTINATION_PROPS_FILE_KEY));

		setServerRfcDestinationName(XMLUtils.findChildGetItsText(element, SERVER_RFC_DESTINATION_NAME_KEY));
		setServerRfcDestinationPropertyFileName(XMLUtils.findChildGetItsText(element,
								SERVER_RFC_DESTINATION_PROPS_FILE_KEY));

		// Every functions child is read, keeping document order.
		setFunctionsUnparsed(Arrays.asList(XMLUtils.findChildrenGetTheirText(element, FUNCTIONS_TAG)));
	}

	@Override
	public void writeSubXML(PrintWriter out) {
		super.writeSubXML(out);

		// The function list is written as one tag with children, the form that initialize reads
		// back with findChildrenGetTheirText.
		XMLUtils.streamTagAndChildren(out, FUNCTIONS_TAG, getFunctionsUnparsed().toArray(new String[] {}));
		XMLUtils.streamTagAndChild(out, CLIENT_RFC_DESTINATION_NAME_KEY, getClientRfcDestinationName());
		XMLUtils.streamTagAndChild(out, CLIENT_RFC_DESTINATION_PROPS_FILE_KEY,
								getClientRfcDestinationPropertyFileName());

		XMLUtils.streamTagAndChild(out, SERVER_RFC_DESTINATION_NAME_KEY, getServerRfcDestinationName());
		XMLUtils.streamTagAndChild(out, SERVER_RFC_DESTINATION_PROPS_FILE_KEY,
								getServerRfcDestinationPropertyFileName());

		XMLUtils.streamTagAndChild(out, REPOSITORY_RFC_DESTINATION_NAME_KEY, getRepositoryDestinationName());
		XMLUtils.streamTagAndChild(out, REPOSITORY_RFC_DESTINATION_PROPS_FILE_KEY,
								getRepositoryDestinationPropertyFileName());
	}

	public static void setFunctionInTestExec(JCoFunction function, TestExec te) {
		// The function is stored in test state under JCO_FUNCTION for later steps to read.
		te.setStateValue(JCO_FUNCTION, function);
	}

	public static JCoFunction getFunctionFromTestExec(TestExec te) {
		// The value is cast, so anything other than a JCoFunction stored under JCO_FUNCTION causes
		// a ClassCastException.
		return (JCoFunction) te.getStateValue(JCO_FUNCTION);
	}

	/**
	 * @param clientRfcDestinationName
	 *            the destinationName to set
	 */
	public void setClientRfcDestinationName(String clientRfcDestinationName) {
		this.clientRfcDestinationName = clientRfcDestinationName;
	}

	/**
	 * @return the destinationName
	 */
	public String getClientRfcDestinationName() {
		return clientRfcDestinationName;
	}

	/**
	 * @param clientRfcDestinationPropertyFileName
	 *            the destinationPropertyFileName to set
	 */
	public void setClientRfcDestinationPropertyFileName(String clientRfcDestinationPropertyFileName) {
		this.clientRfcDestinationPropertyFileName = clientRfcDestinationPropertyFileName;
	}

	/**
	 * @return the destinationPropertyFileName
	 */
	public String getClientRfcDestinationPropertyFileName() {
		return clientRfcDestinationPropertyFileName;
	}

	/**
	 * @param serverRfcDestinationName
	 *            the serverRfcDestinationName to set
	 */
	public void setServerRfcDestinationName(String serverRfcDestinationName) {
		this.serverRfcDestinationName = serverRfcDestinationName;
	}

	/**
	 * @return the serverRfcDestinationName
	 */
	public String getServerRfcDestinationName() {
		return serverRfcDestinationName;
	}

	/**
	 * @param serverRfcDestinationPropertyFileName
	 *            the serverRfcDestinationPropertyFileName to set
	 */
	public void setServerRfcDestinationPropertyFileName(String serverRfcDestinationPropertyFileName) {
		this.serverRfcDestinationPropertyFileName = serverRfcDestinationPropertyFileName;
	}

	/**
	 * @return the serverRfcDestinationPropertyFileName
	 */
	public String getServerRfcDestinationPropertyFileName() {
		return serverRfcDestinationPropertyFileName;
	}

	public String getRepositoryDestinationName() {
		return repositoryDestinationName;
	}

	public void setRepositoryDestinationName(String repositoryDestinationName) {
		this.repositoryDestinationName = repositoryDestinationName;
	}

	public String getRepositoryDestinationPropertyFileName() {
		return repositoryDestinationPropertyFileName;
	}

	public void setRepositoryDestinationPropertyFileName(String repositoryDestinationPropertyFileName) {
		this.repositoryDestinationPropertyFileName = repositoryDestinationPropertyFileName;
	}
}

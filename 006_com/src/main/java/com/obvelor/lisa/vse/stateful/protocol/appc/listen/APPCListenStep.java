package com.obvelor.lisa.vse.stateful.protocol.appc.listen;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseListenStep;
import com.obvelor.lisa.vse.stateful.model.PendingRequest;
import com.obvelor.lisa.vse.stateful.protocol.VSEMessageHandler;
import com.obvelor.lisa.vse.stateful.protocol.appc.APPCProtocolConfiguration;
import com.obvelor.lisa.vse.stateful.protocol.appc.server.APPCMessageHandler;

import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

@Step(nameKey="APPCListenStep.name", 
descriptionKey="APPCListenStep.description", 
moduleKey="com.obvelor.lisa.vse.ModuleVSE", 
category="virtServEnvNodes", 
controller="com.obvelor.lisa.vse.stateful.protocol.appc.listen.APPCListenStepController", 
editor="com.obvelor.lisa.vse.stateful.protocol.appc.listen.APPCListenStepEditor", 
iconSmall="com.obvelor.lisa.vse.ModuleVSE#icon.tctree.vse", 
iconLarge="com.obvelor.lisa.vse.ModuleVSE#icon.tctree.vse.lg")
public class APPCListenStep extends BaseListenStep {
	

	private static final Logger log = LoggerFactory.getLogger(APPCListenStep.class);
	
	private static final String TYPE_NAME = ModuleVSE.resources.get("APPCListenStep.node.name", new String[0]);

	/**
	 * property name for VSErequest a value that points where we found a
	 * pending request.
	 */
	public static final String CURRENT_TXN_ENDPOINT = "lisa.vse.appc.current.txn.endpoint";

	/**
	 * property name for vse request a value that points to the actual vse
	 * request object.
	 */
	public static final String CURRENT_PENDING_REQ = "lisa.vse.appc.current.pending.request";

	/** Configuration associated to this step. */
	private APPCProtocolConfiguration config;

	/**
	 * Set of {@link TestExec}s that have used the handler of this step.
	 * Playback is started only when the first one is added.
	 */
	private final Set<TestExec> serverStarters = Collections.synchronizedSet(new HashSet<TestExec>());

	public APPCListenStep() {
		this.config = new APPCProtocolConfiguration();
	}

	public APPCListenStep(APPCProtocolConfiguration config) {
		this.config = config;
		// A null configuration is replaced by a default one, so getConfig() never returns null
		// through this constructor.
		if (this.config == null) {
			this.config = new APPCProtocolConfiguration();
		}
	}

	@Override
	public void prepare(TestCase test) throws LisaException {
		super.prepare(test);
		setVSResourceName(ModuleVSE.resources.get("APPCListenStep.vs.resource.name", new String[]{getConfig().getEndpointUnparsed()}), null);
	}

	protected void execute(TestExec testExec) throws TestRunException {

		try {
			
			// Set again for each execution with the TestExec, unlike prepare(), which passes null.
			setVSResourceName(ModuleVSE.resources.get("APPCListenStep.vs.resource.name", new String[]{getConfig().getEndpointUnparsed()}), testExec);
			
			VSEMessageHandler handler = getHandler(testExec);

			// A null result sends the test to the "end" node instead of storing a request.
			PendingRequest pendingRequest = handler.getNextRequest();
			saveRequestForFramework(testExec, pendingRequest);
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			throw new TestRunException(e.getMessage(), e);
		}
	}

	/**
	 * Save the recorded request for other steps in the framework.
	 * 
	 * @param testExec
	 *            The currently executing {@link TestExec} for this step. This
	 *            should not be null
	 * @param pendingRequest
	 *            The recorded request for this step. If null, the test
	 *            continues at the "end" node.
	 */
	private void saveRequestForFramework(TestExec testExec, PendingRequest pendingRequest) {
		if (pendingRequest != null) {
			handlePendingRequest(testExec, pendingRequest);
		} else {
			testExec.setNextNode("end");
		}
	}

	/**
	 * Handle the {@link PendingRequest} by putting information into the
	 * {@link TestExec} object so subsequent steps may know what we just fetched.
	 * 
	 * @param testExec
	 *            The currently executing {@link TestExec}, should not be null.
	 * @param pendingRequest
	 *            The {@link PendingRequest} fetched from an
	 *            {@link VSEMessageHandler}, should not be null.
	 */
	private void handlePendingRequest(TestExec testExec, PendingRequest pendingRequest) {
		setTestExecProps(testExec, pendingRequest);
		setRequest(testExec, pendingRequest.getRequest());
	}

	/**
	 * The endpoint is parsed against this TestExec, so property references can resolve per
	 * execution; the step registers itself as an active stopper every time.
	 */
	private VSEMessageHandler getHandler(TestExec testExec) throws RemoteException {
		VSEMessageHandler handler = APPCMessageHandler.getInstance(getConfig().getEndpointParsed(testExec));
		handler.registerActiveStopper(this);
		startServerIfNeeded(handler, testExec);
		return handler;
	}

	private void startServerIfNeeded(VSEMessageHandler handler, TestExec testExec) throws RemoteException {
		// Checking the size and adding under one lock ensures only the first TestExec starts
		// playback.
		synchronized (serverStarters) {
			if (serverStarters.size() == 0) {
				handler.startPlayback();
			}
			serverStarters.add(testExec);
		}
	}

	private void setTestExecProps(TestExec testExec, PendingRequest pendingRequest) {
		testExec.setStateValue(CURRENT_TXN_ENDPOINT, getConfig().getEndpointUnparsed());
		testExec.setStateValue(CURRENT_PENDING_REQ, pendingRequest);
	}

	@Override
	public void destroy(TestExec testExec) {
		try {
			// The handler is fetched through getHandler(), which may start playback again if the
			// set is empty at that moment.
			getHandler(testExec).requestStopOnBehalfOfActiveStopper(this);
		} catch (RemoteException ex) {
			String message = "Failed to shutdown the APPC server/agent.  It is possible the agent is still in playback mode.";
			log.error(message, ex);
			// The failure is rethrown after this TestExec is removed from serverStarters and
			// super.destroy() has run.
			throw new RuntimeException(ex.getMessage(), ex);
		} finally {
			serverStarters.remove(testExec);
			super.destroy(testExec);
		}
	}

	/**
	 * Manually read a configured APPC node from XML.
	 * 
	 * @param testCase
	 *            the test case
	 * @param element
	 *            the element to read config from
	 */
	@Override
	public void initialize(TestCase testCase, Element element) {
		super.initialize(testCase, element);
		// initialize config from the XML.
		getConfig().initialize(element);
	}

	/**
	 * Manually write a configured APPC stub node to XML.
	 * 
	 * @param out
	 *            the writer to render into
	 */
	@Override
	public void writeSubXML(PrintWriter out) {
		super.writeSubXML(out);
		getConfig().writeSubXML(out);
	}


	/**
	 * Return the name to use in the Node selector for this type of node.
	 * 
	 * @return name associated with this type of node
	 */
	@Override
	public String generateName() {
		return ModuleVSE.resources.get("APPCListenStep.str.1", new String[0]);
	}

	public APPCProtocolConfiguration getConfig() {
		return config;
	}

	public void setConfig(APPCProtocolConfiguration config) {
		this.config = config;
	}

	/**
	 * Returns the type of resource, as plain text.
	 * 
	 * @return the type name, for the node tree.
	 */
	public String getTypeName() throws Exception {
		return TYPE_NAME;
	}

}

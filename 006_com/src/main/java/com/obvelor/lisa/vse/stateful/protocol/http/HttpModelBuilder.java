/*
 * Builds and refreshes the HTTP steps of a virtual service model from an
 * HttpTransportProtocolConfiguration. Values ending in "Parsed" are resolved against the held
 * TestExec to decide flags. Values ending in "Unparsed" are copied raw, so property references
 * stay in the model. createListenStep, createLiveInvocationStep and createRespondStep each add a
 * named step to a test case. updateModel re-applies the configuration to existing listen and live
 * invocation steps and updates else branches for any step renamed by that.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.repo.ConfigEditSession;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.StepNameChangeListener;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.util.StrUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpModelBuilder {

	@NonNls
	private static final String SETUP_STEP_NAME = "HTTP/S Server Setup";
	private static final String LISTEN_STEP_NAME = ModuleVSE.resources.get("FromWSDLProtocolHandler.Label.Listen");
	@NonNls
	private static final String LIVE_INVOKE_STEP_NAME = "HTTP/S Live Invocation";
	private static final String RESPOND_STEP_NAME = ModuleVSE.resources.get("FromWSDLProtocolHandler.Label.Respond");
	@NonNls
	private static final String LIVE_INVOCATION_SERVER = "LIVE_INVOCATION_SERVER";
	@NonNls
	private static final String LIVE_INVOCATION_PORT = "LIVE_INVOCATION_PORT";
	private static final Logger log = LoggerFactory.getLogger(HttpProtocolHandler.class);

	static final Logger VSE_RECORDER = LoggerFactory.getLogger("VSE_RECORDER");

	private HttpTransportProtocolConfiguration config;
	/**
	 * Used for every parsed lookup. setTestExec swaps it, which changes how later calls resolve
	 * flags.
	 */
	private TestExec testExec;

	public HttpModelBuilder(final HttpTransportProtocolConfiguration config, final TestExec testExec) {
		super();
		this.config = config;
		this.testExec = testExec;
	}

	private HttpTransportProtocolConfiguration getConfig() {
		return config;
	}

	private TestExec getTestExec() {
		return testExec;
	}

	public void setTestExec(final TestExec testExec) {
		this.testExec = testExec;
	}

	/**
	 * Generate a Listen step for a test case
	 *
	 * @param testCase
	 * @return the new Listen step
	 */
	public TestNode createListenStep(final TestCase testCase) {
		// generate the bind step if necessary
		TestNode bindStep = null;
		// When the configuration asks for a separate bind, a bind-only listen step is created
		// first and linked to the listen step below.
		if (getConfig().isNeedSeparateBindParsed(getTestExec())) {
			bindStep = RecordingSession.createStep(testCase, SETUP_STEP_NAME, HttpListenStep.class);
			configureListenStep(bindStep, true);
		}
		final TestNode listenStep = RecordingSession.createStep(testCase, LISTEN_STEP_NAME, HttpListenStep.class);
		configureListenStep(listenStep, false);
		if (bindStep != null) {
			// The setup step's else branch goes to the listen step by name, so it takes the listen
			// step's name as given after configuration.
			bindStep.setElseNode(listenStep.getName());
		}

		return listenStep;
	}

	private void configureListenStep(final TestNode listenStep, final boolean forBind) {
		HttpListenStep step = (HttpListenStep)listenStep;
		// The port and base path are stored unparsed so property references are kept. The SSL flag
		// and client auth type are resolved now.
		step.setListenPort(getConfig().getListenPortUnparsed());
		step.setBasePath(getConfig().getBasePathUnparsed());
		step.setBindOnly(forBind);
		step.setUseSSL(getConfig().isExpectSSLFromClientsParsed(getTestExec()));
		step.setSSLClientAuthType(getConfig().getSSLClientAuthTypeParsed(getTestExec()));
		step.setSSLKeystoreFile(convertFileToUseRelativeProjectPath(getConfig().getClientFacingKeyStoreFileUnparsed()));
		step.setSSLKeystorePW(getConfig().getClientFacingKeyStorePasswordUnparsed());
		// The name is regenerated last so it reflects the values set above.
		step.setName(step.generateName());
	}

	/**
	 * Generate a live invocation step for a test case
	 *
	 * @param testCase
	 * @return the new step
	 */
	public TestNode createLiveInvocationStep(final TestCase testCase) {
		// Returns null unless the gateway is enabled and a target host is set. Both conditions are
		// needed before a step is created.
		if (getConfig().isUseGatewayParsed(getTestExec())) {
			if (!StrUtil.isEmpty(getConfig().getTargetHostUnparsed())) {
				final HttpLiveInvocationStep step = RecordingSession.createStep(testCase, LIVE_INVOKE_STEP_NAME, HttpLiveInvocationStep.class);
				try (final ConfigEditSession session = new ConfigEditSession(testCase)) {
					final VSESSLContext sslContext = step.getSSLContext();
					final String host = getConfig().getTargetHostUnparsed();
					final String port = getConfig().getTargetPortUnparsed();
					// The host and port are stored through the edit session as named properties
					// LIVE_INVOCATION_SERVER and LIVE_INVOCATION_PORT. The step keeps the value
					// returned by toProperty.
					step.setTargetServer(session.toProperty(LIVE_INVOCATION_SERVER, host));
					step.setTargetPort(session.toProperty(LIVE_INVOCATION_PORT, port));
					// The step flag and the SSL context are both set from the same initiate-SSL
					// setting, so they start in agreement.
					step.setUseSSLToServer(getConfig().isInitiateSSLToServerParsed(getTestExec()));
					step.setHostHeaderPassThrough(getConfig().isHostHeaderPassThroughParsed(getTestExec()));
					sslContext.setUseSSL(getConfig().isInitiateSSLToServerParsed(getTestExec()));
					sslContext.setSSLKeyStoreFile(convertFileToUseRelativeProjectPath(getConfig().getServerFacingKeyStoreFileUnparsed()));
					sslContext.setSSLKeyStorePW(getConfig().getServerFacingKeyStorePasswordUnparsed());
				}
				// The name is regenerated after the session is closed by try-with-resources.
				step.setName(step.generateName());

				return step;
			}
		}

		return null;
	}

	/**
	 * Generate the respond step for a test case
	 *
	 * @param testCase
	 * @return the new respond step
	 */
	public TestNode createRespondStep(final TestCase testCase) {
		final HttpRespondStep step = RecordingSession.createStep(testCase, RESPOND_STEP_NAME, HttpRespondStep.class);
		step.setName(step.generateName());
		// setQuiet(false) is called explicitly on the new respond step.
		step.setQuiet(false);

		return step;
	}

	public String convertFileToUseRelativeProjectPath(final String file) {
		// Null passes through as null, which leaves the keystore file unset.
		if (file == null) {
			return null;
		}
		final String projectRoot = ProjectManager.getProjectRoot(file);
		return ProjectManager.convertPathToPropertyString(file, projectRoot);
	}

	/**
	 * Update the HTTP listen and live invocation steps in a test case from the configuration.
	 *
	 * @param testCase
	 */
	public void updateModel(final TestCase testCase) {
		for (final Map.Entry<String, TestNode> entry : testCase.getNodes().entrySet()) {
			// The old name is taken before reconfiguring, because configureStepFromProtocol may
			// rename the step.
			final String oldName = entry.getValue().getName();
			if (entry.getValue() instanceof HttpListenStep) {
				HttpListenStep listenStep = (HttpListenStep)testCase.getNodes().get(entry.getKey());
				listenStep.configureStepFromProtocol(getConfig());
			}
			else if (entry.getValue() instanceof HttpLiveInvocationStep) {
				HttpLiveInvocationStep liveInvocationStep = (HttpLiveInvocationStep)testCase.getNodes().get(entry.getKey());
				liveInvocationStep.configureStepFromProtocol(getConfig());
			}
			// Entries are never added or removed here, only step names change, so the map keys
			// stay the same during iteration.
			final String newName = entry.getValue().getName();
			// if the step name changed, tell everyone who cares
			if (!newName.equals(oldName)) {
				// tell all steps that care
				for (final TestNode testNode : testCase.getNodes().values()) {
					// set all else branches that go to the renamed step
					if (oldName.equals(testNode.getElseNode())) {
						// Example: if a step is renamed from "A" to "B", every step whose else
						// branch was "A" now points to "B".
						testNode.setElseNode(newName);
					}
					final TestNodeInfo tni = TestNodeInfo.factory(testNode.getClass());
					if (tni instanceof StepNameChangeListener) {
						try {
							// The node info is migrated from the node, notified of the rename,
							// then destroyed. A TestDefException skips only that node and the loop
							// continues.
							tni.migrate(testNode, null);
							((StepNameChangeListener)tni).stepNameChanged(oldName, newName);
							tni.destroy();
						}
						catch (final TestDefException tde) {
							// ignored
						}
					}
				}
			}
		}
	}

}

/*
 * Edits a Configuration's property list and turns literal values into {{key}} references. The
 * constructor loads the properties, the helpers reuse or create parameters, and close() writes the
 * result back, so it suits try-with-resources. New parameters are added and anything is persisted
 * only while commit is true. A failed load turns commit off.
 */
package com.obvelor.lisa.repo;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ConfigEditSession implements AutoCloseable {

	// constants

	private static Log log = LogFactory.getLog(ConfigEditSession.class);

	/**
	 * Default ports per protocol, used when a URL omits its port; getDefaultPort returns -1 for
	 * protocols not listed.
	 */
	private static final Map<String, Integer> PROTOCOL_PORTS = new HashMap<String, Integer>();
	private static final Map<String, Object> EMPTY_LAUNCH_STATE;
	private static int getDefaultPort(final String protocol) {
		Integer port = PROTOCOL_PORTS.get(protocol);
		return port == null ? -1 : port.intValue();
	}

	// members

	private TestCaseInfo testCaseInfo;
	private Configuration configuration;
	private boolean commit;
	private ParameterList parameters;

	// construction

	static {
		PROTOCOL_PORTS.put("http", 80);
		PROTOCOL_PORTS.put("https", 443);
		PROTOCOL_PORTS.put("ldap", 389);
		PROTOCOL_PORTS.put("jnp", 1099);
		PROTOCOL_PORTS.put("rmi", 1099);
		EMPTY_LAUNCH_STATE = Collections.emptyMap();
	}

	public ConfigEditSession() {
		this(LisaFrame.getLisaMainPanel().getCurrentProject());
	}

	public ConfigEditSession(Project project) {
		this(project.getDefaultConfig(), EMPTY_LAUNCH_STATE, true);
	}

	public ConfigEditSession(TestCaseInfo testCaseInfo) {
		this(testCaseInfo, true);
	}

	public ConfigEditSession(TestCaseInfo testCaseInfo, boolean commit) {
		this(testCaseInfo.getDefaultConfig(), testCaseInfo.getLaunchState(), commit);
		// Assigned after delegation because the private constructor resets testCaseInfo to null.
		this.testCaseInfo = testCaseInfo;
	}

	public ConfigEditSession(TestCase testCase) {
		// A test case with no default config gets a fresh Configuration.
		this(testCase.getDefaultConfig() != null ? testCase.getDefaultConfig() : new Configuration(), testCase.getLaunchState(), true);
	}

	public ConfigEditSession(Configuration configuration) {
		this(configuration, null, true);
		// testCaseInfo is null
	}

	public ConfigEditSession(Configuration configuration, boolean commit) {
		this(configuration, null, commit);
	}

	private ConfigEditSession(Configuration configuration, final Map<String, Object> launchState, boolean commit) {
		this.configuration = configuration;
		this.commit = commit;
		this.testCaseInfo = null;

		try {
			this.parameters = configuration.getProps(launchState);
		} catch (Exception e) {
			// With an empty list and commit off, later calls add nothing and close() saves
			// nothing.
			this.parameters = new ParameterList();
			this.commit = false;
			log.warn(ModuleCore.resources.get("repo.ConfigEditSession.load.error",
				new String[] { configuration.getLocation() }));
		}
	}

	// operations

	public void ensureProperty(final String name, final String value) {
		// An existing parameter with this name is left untouched.
		if (!parameters.containsKey(name)) {
			parameters.addParameter(new Parameter(name, value));
		}
	}

	public String getPropertyReference(final String value) {
		final Parameter parameter = parameters.getParameterByValue(value);
		return parameter == null ? null : ("{{" + parameter.getKey() + "}}");
	}

	public String toUrlWithProperties(final String url, final String hostPropName, final String portPropName) {
		// A URL that already holds a state expression is returned as is.
		if (TestExec.hasState(url)) {
			return url;
		}

		LisaURL work = new LisaURL(url);
		// Without a usable port the protocol default is used, so http maps to 80; an unknown
		// protocol gives -1 and the port stays untouched.
		int port = TestExec.convertStateInt(work.getPort(), getDefaultPort(work.getProtocol()));

		work.setHost(getPropertyName(hostPropName, work.getHost()));
		if (port > 0) {
			work.setPort(getPropertyName(portPropName, Integer.toString(port)));
		}

		return work.toString();
	}

	public String toProperty(final String name, final String value) {
		return TestExec.hasState(value) ? value : getPropertyName(name, value);
	}

	public String toProperty(final String name, final String value, boolean ignore) {
		if (ignore) {
			// ignore skips the state check, so even state-bearing values become properties.
			return getPropertyName(name, value);
		}
		return TestExec.hasState(value) ? value : getPropertyName(name, value);
	}

	@NonNls
	public String getPropertyName(final String name, final String value) {
		for (Parameter parameter : parameters) {
			// Keys are matched by prefix, so for name HOST an existing HOST1 with the same value
			// is reused.
			if (parameter.getKey().startsWith(name) && parameter.getValue().equals(value)) {
				return "{{" + parameter.getKey() + "}}";
			}
		}

		int suffix = 0;
		String key;
		// Finds the first free key: with HOST and HOST1 taken it tries HOST, HOST1, then settles
		// on HOST2.
		for (key = name; parameters.containsKey(key); key = name + suffix) {
			++suffix;
		}

		// Without commit the reference is still returned, but the parameter is not added.
		if (commit) {
			parameters.addParameter(new Parameter(key, value));
		}
		return "{{" + key + "}}";
	}

	public ParameterList getParameterList() {
		return parameters;
	}

	@Override
	public void close() {
		// Nothing happens unless commit is still true.
		if (commit) {
			if (testCaseInfo != null) {
				testCaseInfo.refreshInitStateIntoTestExec();
			}

			// Only the project default configuration is saved to its external file; in GUI mode
			// the properties editor is refreshed afterwards.
			if (configuration.isProjectDefault()) {
				boolean gui = LicenseHelper.isGUI();
				try {
					configuration.saveExternalConfig();
					if (gui) {
						LisaFrame.getLisaMainPanel().refreshPropertiesEditor(configuration.getLocation());
					}
				} catch (FileNotFoundException fnfe) {
					String message =
						ModuleCore.resources.get("repo.ConfigEditsession.save.error",
							new String[] { configuration.getLocation() });
					// A save failure is shown as a dialog in GUI mode and logged otherwise.
					if (gui) {
						LisaGuiPanel.errorMsg(LisaFrame.getInstance(),
							ModuleCore.resources.get("repo.ConfigEditSession.save.title", new String[0]), message,
							fnfe);
					} else {
						log.error(message, fnfe);
					}
				}
			}
		}
	}
}

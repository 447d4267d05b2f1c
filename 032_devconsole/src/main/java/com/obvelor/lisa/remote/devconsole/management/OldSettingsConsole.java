/*
 * Moves agent properties between the discovery client and settings providers held in one static
 * map keyed by property name. Since that map is static, every instance reads and writes the same
 * providers, and registration happens through the map that getSettings returns. Remote failures
 * are passed to the main console's exception handler.
 */
package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.DiscoveryClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;

import java.util.HashMap;
import java.util.Map;

public class OldSettingsConsole {
	private static Map settings = new HashMap();
	private AgentConsole m_mainConsole;

	public OldSettingsConsole(final AgentConsole mainConsole) {
		this.m_mainConsole = mainConsole;
	}

	public static Map getSettings() {
		return OldSettingsConsole.settings;
	}

	public void getValues(final IAgentInfo info) {
		final DiscoveryClient dc = AgentClient.getInstance().getDiscoveryClient();
		try {
			final Map newSettings = dc.getAgentProperties(info);
			for (final Object o : newSettings.entrySet()) {
				final Map.Entry e = (Map.Entry) o;
				final String key = (String) e.getKey();
				final String value = (String) e.getValue();
				// Keys that have no registered provider are ignored, and providers whose key the
				// agent did not send keep their current value.
				final ISettingsProvider provider = (ISettingsProvider) OldSettingsConsole.settings.get(key);

				if (provider != null) {
					provider.setValue(value);
				}
			}
		} catch (JMSInvocationException ex) {
			this.m_mainConsole.onConsoleException(ex);
		}
	}

	public void setValues(final IAgentInfo info) {
		final DiscoveryClient dc = AgentClient.getInstance().getDiscoveryClient();
		final Map props = new HashMap();
		// Every registered provider's current value is sent, including keys the agent never
		// reported.
		for (final Object o : OldSettingsConsole.settings.entrySet()) {
			final Map.Entry e = (Map.Entry) o;
			final String key = (String) e.getKey();
			final ISettingsProvider value = (ISettingsProvider) e.getValue();
			props.put(key, value.getValue());
		}
		try {
			dc.setAgentProperties(info, props);
		} catch (JMSInvocationException ex) {
			this.m_mainConsole.onConsoleException(ex);
		}
	}

	public void clearValues() {
		for (final Object o : OldSettingsConsole.settings.values()) {
			final ISettingsProvider settingsProvider = (ISettingsProvider) o;
			settingsProvider.clear();
		}
	}

	public interface ISettingsProvider {
		String getValue();

		void setValue(String s);

		void clear();
	}
}

/*
 * Changes the log level for the agent currently selected in the console. A non-console agent is
 * set remotely through the logging client, and a failure is reported in an error dialog.
 */
package com.obvelor.lisa.remote.client.dev;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.utils.Log;

import javax.swing.JOptionPane;

public class LoggingConsole {
    private AgentConsole agentConsole;
    
    public LoggingConsole(AgentConsole agentConsole) {
        this.agentConsole = agentConsole;
    }
    
	public void updateLogLevel(int level) {
		IAgentInfo info = agentConsole.getSelectedAgent();
		if (info != null && !info.isConsole()) {
			try {
				AgentClient.getInstance().getLoggingClient().setLogLevel(info, null, level);
			} catch (JMSInvocationException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(agentConsole, "The log level could not be set: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		} else if (info != null && info.equals(new AgentInfo2())) {
			Log.getLogger().setLevel(level);
		}
	}
}

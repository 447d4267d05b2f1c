/*
 * Reuses the JSR160 RMI connection settings, defaulting to port 2099 and JNDI name itkoagents, and
 * drops the user and password parameters.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.util.ParameterList;

public class ITKOAgentConnection extends JSR160RMIConnection {
	public String getTypeName() {
		return ModuleJMX.resources.get("stats.jmx.ITKOAgentConnection.type.name");
	}

	protected ParameterList getDefaultProps() {
		ParameterList pl = super.getDefaultProps();
		pl.getParameter("port").setValue("2099");
		pl.getParameter("jndi").setValue("itkoagents");
		pl.removeParameter("user");
		pl.removeParameter("pwd");
		return pl;
	}	
}

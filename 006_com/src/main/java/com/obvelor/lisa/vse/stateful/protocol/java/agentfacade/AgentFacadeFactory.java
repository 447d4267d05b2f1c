/*
 * Lazily builds one shared DefaultAgentFacade on first request and lets tests swap it; both
 * methods lock on the class, and setting null makes the next get rebuild the default.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.agentfacade;

public class AgentFacadeFactory {

	private static AgentFacade facade = null;

	public static synchronized AgentFacade getAgentFacade() {
		if (facade == null) {
			initialize();
		}
		return facade;

	}

	private static void initialize() {
		facade = new DefaultAgentFacade();
	}

	public static synchronized void setAgentFacadeForTesting(AgentFacade theFacade) {
		facade = theFacade;
	}
}

/*
 * Value pair of an LPAR agent ID and an agent ID, used as a hash key and without setters. Two
 * instances are equal exactly when both IDs match, and hashCode mixes the same two fields, so
 * equal keys hash alike.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

/**
 * Wrapper around LPAR and agent IDs to be used as hash keys for transaction data
 */
public final class MainframeAgents {
	private int lparAgentID;
	private int agentID;
	
	public MainframeAgents(int newLparAgentID, int newAgentID) {
		this.lparAgentID = newLparAgentID;
		this.agentID = newAgentID;
	}

	@Override
	public int hashCode() {
		// agentID is mixed in first and lparAgentID second. For example, lparAgentID 1 and agentID
		// 2 give 31*(31+2)+1 = 1024, while the swapped pair gives 31*(31+1)+2 = 994.
		final int prime = 31;
		int result = 1;
		result = prime * result + agentID;
		result = prime * result + lparAgentID;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof MainframeAgents))
			return false;
		MainframeAgents other = (MainframeAgents) obj;
		if (agentID != other.agentID)
			return false;
		if (lparAgentID != other.lparAgentID)
			return false;
		return true;
	}
}

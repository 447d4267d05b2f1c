package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.client.AgentHelper;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

/**
 * Build session for a virtual service asset; the agent name is resolved once from the frame's
 * agent GUID at construction.
 */
public class VSAssetBuildSession extends BuildSession
{
	private String agentName;
	private boolean stateless;
	private String unknownRequestAction;
	/**
	 * Stays null when the shorter constructor is used.
	 */
	private String vrsFileContent;
	
	public VSAssetBuildSession(String name, TransactionFrame frame, boolean stateless, String unknownRequestAction )
	{
		super(name, frame);
		this.agentName = AgentHelper.getAgentName(frame.getAgentGuid());
		this.stateless = stateless;
		this.unknownRequestAction = unknownRequestAction;
	}
	
	public VSAssetBuildSession(String name, TransactionFrame frame, boolean stateless, String unknownRequestAction, String vrsFileContent )
	{
		this( name, frame, stateless, unknownRequestAction );
		this.vrsFileContent = vrsFileContent;
	}
	public String getVrsFileContent(){
		return vrsFileContent;
	}

	public String getAgentName(){
		return agentName;
	}

		
	/**
	 * @return the stateless
	 */
	public boolean isStateless() {
		return stateless;
	}
	/**
	 * @return unknownRequestAction
	 */
	public String getUnknownRequestAction(){
		return unknownRequestAction;
	}
}

/*
 * Implements the facade by forwarding each call to clients taken from the AgentClient singleton.
 * VSE operations go to its VSE client, exit-point lookup goes to its discovery client, and
 * listener and agent lookups go to the agent client itself. Both sub-clients are fetched once in
 * the constructor and reused for the life of the facade. Only getExitPoints reshapes its result;
 * every other method returns or throws exactly what its delegate does.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.agentfacade;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.DiscoveryClient;
import com.obvelor.lisa.remote.client.VSEClient;
import com.obvelor.lisa.remote.plumbing.IAgentEventListener;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.vse.IVSECallback;
import com.obvelor.lisa.remote.vse.VSEProtocolInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultAgentFacade implements AgentFacade {
	private VSEClient vseClient;
	/**
	 * Set at field initialization, which runs before the constructor body reads the sub-clients
	 * from it.
	 */
	private AgentClient agentClient = AgentClient.getInstance();

	private DiscoveryClient discoveryClient;

	/**
	 * Captures the VSE and discovery clients once so later calls don't query the agent client
	 * again.
	 */
	public DefaultAgentFacade() {
		vseClient = agentClient.getVSEClient();
		discoveryClient = agentClient.getDiscoveryClient();
	}

	@Override
	public void virtualize(IAgentInfo iAgentInfo, String clazz) throws JMSInvocationException {
		vseClient.virtualize(iAgentInfo, clazz);

	}

	@Override
	public void startVSEValidation(IAgentInfo iAgentInfo) throws JMSInvocationException {
		vseClient.startVSEValidation(iAgentInfo);

	}

	@Override
	public void startVSEPlayback(IAgentInfo iAgentInfo) throws JMSInvocationException {
		vseClient.startVSEPlayback(iAgentInfo);

	}

	@Override
	public void unvirtualize(IAgentInfo iAgentInfo, String clazz) throws JMSInvocationException {
		vseClient.unvirtualize(iAgentInfo, clazz);

	}

	@Override
	public void registerVSECallback(IAgentInfo agentInfo, IVSECallback callback) {
		vseClient.registerVSECallback(agentInfo, callback);

	}

	@Override
	public void unregisterVSECallback(IAgentInfo agentInfo, IVSECallback callback) {
		vseClient.unregisterVSECallback(agentInfo, callback);
	}

	@Override
	public void addListener(IAgentEventListener iAgentEventListener) {
		agentClient.addListener(iAgentEventListener);

	}

	@Override
	public IAgentInfo getRemoteAgentInfo(String name) {
		return agentClient.getRemoteAgentInfo(name);
	}

	@Override
	public Set getRemoteAgentInfos(Map<Object, String> map) {
		Set agents = agentClient.getRemoteAgentInfos(map);
		return agents;
	}

	@Override
	public void startVSERecording(IAgentInfo agentInfo) throws JMSInvocationException {
		vseClient.startVSERecording(agentInfo);
	}

	@Override
	public void reset(IAgentInfo agentInfo) throws JMSInvocationException {
		vseClient.reset(agentInfo);

	}

	@Override
	public void stopVSE(IAgentInfo agentInfo) throws JMSInvocationException {
		vseClient.stopVSE(agentInfo);

	}

	@Override
	public Map getMatchingClasses(IAgentInfo agentInfo, String lookup, boolean implementing) throws JMSInvocationException {
		return vseClient.getMatchingClasses(agentInfo, lookup, implementing);
	}

	@Override
	public List<String> getExitPoints(IAgentInfo agentInfo) throws JMSInvocationException {
		// Keeps only the class name of each MethodInfo in the discovered set and skips other
		// element types silently. Order follows the set's iteration, and duplicates are kept: two
		// exit-point methods on the same class yield that class name twice. An empty set gives an
		// empty list.
		List<String> result = new ArrayList<String>();
		Set exitPoints = discoveryClient.getExitPoints(agentInfo);
		for (Object object : exitPoints) {
			if ((object instanceof MethodInfo)) {
				MethodInfo methodInfo = (MethodInfo) object;
				result.add(methodInfo.getClassName());
			}
		}
		return result;
	}

	@Override
	public Set<String> getKnownProtocols() {
		return vseClient.getKnownProtocols();
	}

	@Override
	public VSEProtocolInfo getProtocolInfo(String protocolName) {
		return vseClient.getProtocolInfo(protocolName);
	}

	@Override
	public void virtualizeProtocol(IAgentInfo agentInfo, String protocolToVirtualize, Map<String, String> options) throws JMSInvocationException {
		vseClient.virtualizeProtocol(agentInfo, protocolToVirtualize, options);
	}

	@Override
	public void unvirtualizeProtocol(IAgentInfo iAgentInfo, String protocolName, Map<String, String> options) throws JMSInvocationException {
		vseClient.unvirtualizeProtocol(iAgentInfo, protocolName, options);
	}
}

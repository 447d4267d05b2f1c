/*
 * Declares the operations the Java protocol support uses to reach remote agents. These cover
 * turning virtualization of classes and protocols on and off, moving an agent between recording,
 * playback and validation, and resetting or stopping it. They also cover attaching VSE callbacks
 * and event listeners, and looking up agents, matching classes, exit points and protocol details.
 * AgentFacadeFactory hands out the instance in use.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.agentfacade;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.plumbing.IAgentEventListener;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.vse.IVSECallback;
import com.obvelor.lisa.remote.vse.VSEProtocolInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AgentFacade {

	public void virtualize(IAgentInfo iAgentInfo, String clazz) throws JMSInvocationException;

	public void startVSEValidation(IAgentInfo iAgentInfo) throws JMSInvocationException;

	public void startVSEPlayback(IAgentInfo iAgentInfo) throws JMSInvocationException;

	public void unvirtualize(IAgentInfo iAgentInfo, String clazz) throws JMSInvocationException;

	public void registerVSECallback(IAgentInfo agentInfo, IVSECallback instance);

	public void unregisterVSECallback(IAgentInfo agentInfo, IVSECallback callback);

	public void addListener(IAgentEventListener listener1);

	@SuppressWarnings("rawtypes")
	public Set getRemoteAgentInfos(Map<Object, String> map);

	public IAgentInfo getRemoteAgentInfo(String systemId);

	public void startVSERecording(IAgentInfo agentInfo) throws JMSInvocationException;

	public void reset(IAgentInfo agentInfo) throws JMSInvocationException;

	public void stopVSE(IAgentInfo agentInfo) throws JMSInvocationException;

	@SuppressWarnings("rawtypes")
	public Map getMatchingClasses(IAgentInfo agentInfo, String lookup, boolean implementing) throws JMSInvocationException;

	/**
	 * Yields class names, not method descriptions.
	 */
	public List<String> getExitPoints(IAgentInfo agentInfo) throws JMSInvocationException;

	public Set<String> getKnownProtocols();

	public VSEProtocolInfo getProtocolInfo(String protocolName);

	public void virtualizeProtocol(IAgentInfo agentInfo, String protocol, Map<String, String> options) throws JMSInvocationException;

	public void unvirtualizeProtocol(IAgentInfo iAgentInfo, String protocol, Map<String, String> options) throws JMSInvocationException;
}

/*
 * Drives service virtualization on remote agents and reads the frames they recorded. Most commands
 * build a short code snippet, capitalized for .NET agents, wrap it in a JMSMethodInvocation and
 * send it through JMSConsoleClient.multiInvoke to every twin that AgentClient reports for the
 * given agent; console agents are skipped. Listener registration also walks the twins, while
 * getExtensions asks only the given agent and the protocol lookups read VSEDispatcher locally.
 * getVSEFrames builds a filtered query over LISA_VSE_FRAME, optionally joined with VSE_FRAME_DATA,
 * and folds the joined rows back into one VSEFrame per frame id.
 */
package com.obvelor.lisa.remote.client;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.JMSMethodInvocation;
import com.obvelor.lisa.remote.vse.IVSECallback;
import com.obvelor.lisa.remote.vse.VSEDispatcher;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.remote.vse.VSEProtocolInfo;
import com.obvelor.lisa.remote.vse.VSEProtocolManager;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class VSEClient {
	
	VSEClient() {

	}
	
	/**
	 * A console agent yields an empty map without any remote call. The result of each twin is cast
	 * to a Map and merged into one map, so a key returned by more than one twin keeps whichever
	 * value is merged last.
	 */
	public Map getMatchingClasses(IAgentInfo info, String regex, boolean implementing) throws JMSInvocationException {
		if (info.isConsole()) {
			return new HashMap();
		}
		// Java agents get the camelCase method name and .NET agents the capitalized one; $1 and $2
		// stand for the regex and the implementing flag.
		String code  = null;
		if (info.isJava()) {
			code = "return _agent.getMatchingClasses($1, $2);";
		}
		if (info.isDotNet()) {
			code = "return _agent.GetMatchingClasses($1, $2);";
		}
		Map ret = new HashMap();
		JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] { regex, Boolean.valueOf(implementing) }, 60000L);
		Map subRets = JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(info), jmi);
		for (Iterator i = subRets.values().iterator(); i.hasNext(); ) {
			ret.putAll((Map) i.next());
		}
		return ret;
	}

	/**
	 * Adds the callback for every twin of the agent, so events from any of them reach it;
	 * unregisterVSECallback undoes this for the same twins.
	 */
	public void registerVSECallback(IAgentInfo info, IVSECallback callback) {
		for (Iterator i = AgentClient.getInstance().getTwinInfos(info).iterator(); i.hasNext();) {
			IAgentInfo twin = (IAgentInfo) i.next();
			JMSConsoleClient.addVSEListener(twin, callback);
		}
	}
	
	public void unregisterVSECallback(IAgentInfo info, IVSECallback callback) {
		for (Iterator i = AgentClient.getInstance().getTwinInfos(info).iterator(); i.hasNext();) {
			IAgentInfo twin = (IAgentInfo) i.next();
			JMSConsoleClient.removeVSEListener(twin, callback);
		}
	}
	
	/**
	 * Checks only the given agent, not its twins, so it can differ from what registerVSECallback
	 * set up on the twins.
	 */
	public boolean hasVSECallback(IAgentInfo info, IVSECallback callback) {
		return JMSConsoleClient.hasVSEListener(info, callback);
	}
	
	/**
	 * As in the other commands below, a console agent returns at once, and every twin of the agent
	 * receives the same snippet.
	 */
	public void startVSERecording(IAgentInfo info) throws JMSInvocationException {
		if (info.isConsole()) {
			return;
		}
		String code  = null;
		if (info.isJava()) {
			code = "_agent.startVSERecording();";
		}
		if (info.isDotNet()) {
			code = "_agent.StartVSERecording();";
		}
		JMSMethodInvocation jmi = new JMSMethodInvocation(code);
		JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(info), jmi);
	}
	
	public void startVSEPlayback(IAgentInfo info) throws JMSInvocationException {
		if (info.isConsole()) {
			return;
		}
		String code  = null;
		if (info.isJava()) {
			code = "_agent.startVSEPlayback();";
		}
		if (info.isDotNet()) {
			code = "_agent.StartVSEPlayback();";
		}
		JMSMethodInvocation jmi = new JMSMethodInvocation(code);
		JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(info), jmi);
	}
	
	public void startVSEValidation(IAgentInfo info) throws JMSInvocationException {
		if (info.isConsole()) {
			return;
		}
		String code  = null;
		if (info.isJava()) {
			code = "_agent.startVSEValidation();";
		}
		if (info.isDotNet()) {
			code = "_agent.StartVSEValidation();";
		}
		JMSMethodInvocation jmi = new JMSMethodInvocation(code);
		JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(info), jmi);
	}
	
	public void stopVSE(IAgentInfo info) throws JMSInvocationException {
		if (info.isConsole()) {
			return;
		}
		String code  = null;
		if (info.isJava()) {
			code = "_agent.stopVSE();";
		}
		if (info.isDotNet()) {
			code = "_agent.StopVSE();";
		}
		JMSMethodInvocation jmi = new JMSMethodInvocation(code);
		JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(info), jmi);
	}
	
	public void virtualize(IAgentInfo info, String className) throws JMSInvocationException {
		if (info.isConsole()) {
			return;
		}
		String code  = null;
		if (info.isJava()) {
			code = "_agent.virtualize($1);";
		}
		if (info.isDotNet()) {
			code = "_agent.Virtualize($1);";
		}
		JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] { className });
		JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(info), jmi);
	}
	
	public void unvirtualize(IAgentInfo info, String className) throws JMSInvocationException {
		if (info.isConsole()) {
			return;
		}
		String code  = null;
		if (info.isJava()) {
			code = "_agent.unvirtualize($1);";
		}
		if (info.isDotNet()) {
			code = "_agent.Unvirtualize($1);";
		}
		JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] { className });
		JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(info), jmi);
	}
	
	public void virtualizeMethod(IAgentInfo info, String className, String method, String signature) throws JMSInvocationException {
		if (info.isConsole()) {
			return;
		}
		// The same hot-swapper snippet is sent whether the agent is Java or .NET.
		JMSMethodInvocation jmi = new JMSMethodInvocation("_agent.getHotSwapper().virtualizeOneMethod($1, $2, $3);", new Serializable[] { className, method, signature });
		JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(info), jmi);
	}

	/** Class names of the custom VSE extensions deployed on the agent. */
	public List<String> getExtensions(IAgentInfo info) throws JMSInvocationException {
		// Runs on the given agent only, with no console check, and returns the class names of the
		// custom interceptors that VSEDispatcher holds there.
		JMSMethodInvocation jmi = new JMSMethodInvocation("java.util.List icps = VSEDispatcher.getCustomInterceptors(); java.util.ArrayList names = new java.util.ArrayList(); for (int i = 0; i < icps.size(); i++) { names.add(icps.get(i).getClass().getName()); } return names;");
		return (List<String>) JMSConsoleClient.invoke(info, jmi);
	}

	/** The names of the protocols the agents can virtualize. */
	public Set<String> getKnownProtocols() {
		// The TreeSet returns the names sorted and without duplicates.
		Set<String> names = new TreeSet<String>();
		for (VSEProtocolManager manager : VSEDispatcher.getProtocolManagers()) {
			names.add(manager.getName());
		}
		return names;
	}

	/** What the named protocol hooks and the settings it takes, null for an unknown protocol. */
	public VSEProtocolInfo getProtocolInfo(String protocol) {
		// Matches the name exactly and with case, and the first manager with that name wins.
		for (VSEProtocolManager manager : VSEDispatcher.getProtocolManagers()) {
			if (manager.getName().equals(protocol)) {
				return manager.getInfo();
			}
		}
		return null;
	}

	public void virtualizeProtocol(IAgentInfo info, String protocol) throws JMSInvocationException {
		// Delegates with an empty property map.
		virtualizeProtocol(info, protocol, new HashMap());
	}
	
	public void virtualizeProtocol(IAgentInfo info, String protocol, Map properties) throws JMSInvocationException {
		if (info.isConsole()) {
			return;
		}
		String code  = null;
		if (info.isJava()) {
			code = "_agent.virtualizeProtocol($1, $2);";
		}
		if (info.isDotNet()) {
			code = "_agent.VirtualizeProtocol($1);";
		}
		// The properties are copied into a HashMap because the argument array must hold
		// Serializable values, which a plain Map is not known to be. The .NET snippet reads only
		// the protocol.
		JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] { protocol, new HashMap(properties) });
		JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(info), jmi);
	}
	
	public void unvirtualizeProtocol(IAgentInfo info, String protocol, Map properties) throws JMSInvocationException {
		if (info.isConsole()) {
			return;
		}
		// .NET agents get the one-argument form, and every other agent gets the Java form that
		// also passes the properties.
		JMSMethodInvocation jmi = new JMSMethodInvocation(info.isDotNet() ? "_agent.UnvirtualizeProtocol($1);" : "_agent.unvirtualizeProtocol($1, $2);",
				new Serializable[] { protocol, new HashMap(properties) });
		JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(info), jmi);
	}

	/**
	 * Sends only the protocol name, unlike the overload that takes properties.
	 */
	public void unvirtualizeProtocol(IAgentInfo info, String protocol) throws JMSInvocationException {
		if (info.isConsole()) {
			return;
		}
		String code  = null;
		if (info.isJava()) {
			code = "_agent.unvirtualizeProtocol($1);";
		}
		if (info.isDotNet()) {
			code = "_agent.UnvirtualizeProtocol($1);";
		}
		JMSMethodInvocation jmi = new JMSMethodInvocation(code, new Serializable[] { protocol });
		JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(info), jmi);
	}
	
	public void reset(IAgentInfo info) throws JMSInvocationException {
		if (info.isConsole()) {
			return;
		}
		String code  = null;
		if (info.isJava()) {
			code = "_agent.resetVSE();";
		}
		if (info.isDotNet()) {
			code = "_agent.ResetVSE();";
		}
		JMSMethodInvocation jmi = new JMSMethodInvocation(code);
		JMSConsoleClient.multiInvoke(AgentClient.getInstance().getTwinInfos(info), jmi);
	}
	
	/**
	 * A null frameIds is treated as empty, and a max of zero or less means no row limit. Each
	 * other filter is added only when its value is non-null and, for strings, non-empty.
	 */
	public List getVSEFrames(IAgentInfo info, Date from, Date to, String[] frameIds, String clazz, String method, String srcId, String sessionId, boolean filled, int max) throws SQLException {
		
		if (frameIds == null) {
			frameIds = new String[0];
		}
		
		List frames = new ArrayList();
		
		// "where 1 = 1" lets every optional filter start with "and", whatever comes before it.
		// filled adds the outer join, so frames without data rows still appear.
		String query = filled ? 
			"select * from LISA_VSE_FRAME left outer join VSE_FRAME_DATA on LISA_VSE_FRAME.FRAME_ID = VSE_FRAME_DATA.FRAME_ID where 1 = 1 " : 
			"select * from LISA_VSE_FRAME where 1 = 1 ";
		
		String andAgentId = info != null ? "and LISA_VSE_FRAME.AGENT_ID = ? " : "";
		
		String andFrom = from != null ? "and LISA_VSE_FRAME.TIME >= ? " : "";
		
		String andTo = to != null ? "and LISA_VSE_FRAME.TIME < ? " : "";
		
		// A '%' anywhere in the class or method name switches the comparison to LIKE, so "Order%"
		// gives CLASSNAME LIKE ? while "Order" gives CLASSNAME = ?.
		String andClazz = clazz != null && clazz.length() > 0 ? 
			"and LISA_VSE_FRAME.CLASSNAME " + (clazz.indexOf('%') != -1 ? "LIKE" : "=") + " ? " : "";
		
		String andMethod = method != null && method.length() > 0 ? 
			"and LISA_VSE_FRAME.METHOD " + (method.indexOf('%') != -1 ? "LIKE" : "=") + " ? " : "";
		
		String andSrcId = srcId != null && srcId.length() > 0 ? 
			"and LISA_VSE_FRAME.SRC_ID = ? " : "";
		
		String andSessionId = sessionId != null && sessionId.length() > 0 ? 
			"and LISA_VSE_FRAME.SESSION_ID = ? " : "";
		
		String andFrameIds = frameIds.length > 0 ? 
			"and LISA_VSE_FRAME.FRAME_ID in (" : "";
		
		// Closes the list after the last id, so three ids give "in (?,?,?)".
		for (int i = 0; i < frameIds.length; i++) {
			andFrameIds += "?" + (i < frameIds.length - 1 ? "," : ")");
		}
		
		// The clauses are appended in a fixed order, and the binding below must follow that order
		// exactly.
		query += andAgentId;
		query += andFrom;
		query += andTo;
		query += andClazz;
		query += andMethod;
		query += andSrcId;
		query += andSessionId;
		query += andFrameIds;
		
		Connection c = PersistManager.getSafeConnection();
		try {
			PreparedStatement ps = c.prepareStatement(query);
			try {
				// The limit counts result rows, so with filled it caps joined data rows rather
				// than frames.
				ps.setMaxRows(max > 0 ? max : Integer.MAX_VALUE);
				int cnt = 1;
				// A non-empty clause string is the signal to bind its value, which keeps the
				// indexes in step with the placeholders. For example, with an agent and a class
				// given, the guid goes to index 1 and the class to index 2.
				if (!"".equals(andAgentId)) {
					ps.setLong(cnt++, info.getGuid());
				}
				if (!"".equals(andFrom)) {
					ps.setLong(cnt++, from.getTime());
				}
				if (!"".equals(andTo)) {
					ps.setLong(cnt++, to.getTime());
				}
				if (!"".equals(andClazz)) {
					ps.setString(cnt++, clazz);
				}
				if (!"".equals(andMethod)) {
					ps.setString(cnt++, method);
				}
				if (!"".equals(andSrcId)) {
					ps.setString(cnt++, srcId);
				}
				if (!"".equals(andSessionId)) {
					ps.setString(cnt++, sessionId);
				}
				for (int i = 0; i < frameIds.length; i++) {
					ps.setString(cnt++, String.valueOf(frameIds[i]));
				}
				ResultSet rs = ps.executeQuery();	
				try {
					// Starts from an empty placeholder frame that is never added to the result.
					// The two argument maps collect the data rows of the frame being assembled.
					VSEFrame currentFrame = new VSEFrame();
					Map currentArgs = new TreeMap();
					Map currentArgs2 = new TreeMap();
					while (rs.next()) {
						// A row with the same FRAME_ID as the previous one only adds data. Rows of
						// one frame are therefore merged only while they come one after another.
						if (currentFrame.getFrameId().equals(rs.getString("FRAME_ID"))) {
							if (filled) {
								// TYPE 1 and 2 fill the two argument maps keyed by ORDINAL, 3 sets
								// the result XML and 4 sets the state. On an outer-joined row with
								// no data, getInt returns 0, so nothing is set.
								int type = rs.getInt("TYPE");
								int ordinal = rs.getInt("ORDINAL");
								String data = rs.getString("DATA");
								if (type == 1) {
									currentArgs.put(new Integer(ordinal), data);
								}
								if (type == 2) {
									currentArgs2.put(new Integer(ordinal), data);
								}
								if (type == 3) {
									currentFrame.setResultXML(data);
								}
								if (type == 4) {
									currentFrame.setState(data);
								}
							}
						} else {
							// A new frame id finishes the previous frame. The TreeMaps give its
							// argument arrays in ordinal order, so ordinals 2, 0, 1 come out as
							// the data for 0, 1, 2; the maps are then cleared for the new frame.
							currentFrame.setArgumentsXML((String[]) new ArrayList(currentArgs.values()).toArray(new String[currentArgs.size()]));
							currentFrame.setArgumentsXML2((String[]) new ArrayList(currentArgs2.values()).toArray(new String[currentArgs2.size()]));
							currentArgs.clear();
							currentArgs2.clear();
							VSEFrame frame = new VSEFrame();
							
							frame.setFrameId(rs.getString("FRAME_ID"));
							frame.setAgentGuid(rs.getLong("AGENT_ID"));
							frame.setSourceId(rs.getString("SRC_ID"));
							frame.setSessionId(rs.getString("SESSION_ID"));
							frame.setThreadName(rs.getString("THREAD_NAME"));
							frame.setClassName(rs.getString("CLASSNAME"));
							frame.setMethod(rs.getString("METHOD"));
							frame.setTime(rs.getLong("TIME"));
							frame.setClockDuration(rs.getLong("CLOCK_DURATION"));
							// Any FLAGS value above zero marks the frame as validating.
							frame.setValidating(rs.getInt("FLAGS") > 0);
							
							// The first row of a frame also carries data and is handled like the
							// rows that follow it.
							if (filled) {
								int type = rs.getInt("TYPE");
								int ordinal = rs.getInt("ORDINAL");
								String data = rs.getString("DATA");
								if (type == 1) {
									currentArgs.put(new Integer(ordinal), data);
								}
								if (type == 2) {
									currentArgs2.put(new Integer(ordinal), data);
								}
								if (type == 3) {
									frame.setResultXML(data);
								}
								if (type == 4) {
									frame.setState(data);
								}
							}
							frames.add(frame);							
							currentFrame = frame;
						}
					}
					// Finishes the argument arrays of the last frame read, which the loop itself
					// only does when the frame id changes.
					if (currentFrame != null) {
						currentFrame.setArgumentsXML((String[]) new ArrayList(currentArgs.values()).toArray(new String[currentArgs.size()]));
						currentFrame.setArgumentsXML2((String[]) new ArrayList(currentArgs2.values()).toArray(new String[currentArgs2.size()]));
						currentArgs.clear();
						currentArgs2.clear();
					}
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} finally {
			c.close();
		}
		return frames;
	}
}

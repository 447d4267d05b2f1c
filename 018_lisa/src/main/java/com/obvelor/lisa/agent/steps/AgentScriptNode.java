/*
 * Workflow step that sends a script to a remote agent for evaluation and reports the reply as the
 * node response. The step keeps four strings: the agent id, the script, the class name handed to
 * eval, and the node to go to on error. initialize and writeSubXML read and write these as four
 * child elements. At run time the agent id and script both go through property substitution, the
 * agent is looked up by the parsed long id, and a missing agent or a JMS failure raises a
 * node-failed event aimed at the onError node.
 */
package com.obvelor.lisa.agent.steps;

import com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

@Step(nameKey = "agent.steps.AgentScriptNode.name", 
		descriptionKey = "agent.steps.AgentScriptNode.description", 
		moduleKey = ModulePFCoreBridge.KEY, 
		category = {}, 
		controller = AgentScriptController.CLASS, 
		editor = AgentScriptEditor.CLASS, 
		iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jsnode", 
		iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jsnode.lg", 
		status = TestObjectStatus.ARCHIVED)
public class AgentScriptNode extends TestNode implements PropertyUser, StepWithErrorHandler {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";
	@NonNls
	private static final String AGENT_PARAM = "agent";
	@NonNls
	private static final String SCRIPT_PARAM = "script";
	@NonNls
	private static final String USE_LOADER_FOR_CLASS_PARAM = "useLoaderForClass";
	@NonNls
	private static final String ON_ERROR_TAG = "onerror";
	@NonNls
	private static final String DEFAULT_CLASS_NAME = "java.lang.String";
	

	// Resolved once when the class loads and shared by the editor and the controller.
	static final String NAME = ModulePFCoreBridge.resources.get("agent.steps.AgentScriptNode.name");

	// Agent guid kept as a decimal string, empty when no agent is chosen. It is parsed as a long
	// only after property substitution at run time.
	private String agentId;
	private String script;
	private String useLoaderForClass;
	// Node name targeted by failure events, "abort" by default.
	private String onError;

	/**
	 * Wraps an agent description, as built in getAvailableAgents() below
	 */
	public class AgentInfo {

		private AgentInfo2 ai;

		public AgentInfo(AgentInfo2 ai) {
			this.ai = ai;
		}

		public AgentInfo2 getAi() {
			return ai;
		}

        @Override
		public String toString() {
			String name = ai.getName();
			if (StrUtil.isEmpty(name)) {
				name = ModulePFCoreBridge.resources.get("agent.steps.AgentScriptNode.AgentInfo.no.name");
			}
			// A blank agent name is replaced by a resource string before guid, name and IP are
			// formatted.
			return ModulePFCoreBridge.resources.get("agent.steps.AgentScriptNode.AgentInfo.description", new Object[] { Long.valueOf(ai.getGuid()), name, ai.getIp() });
		}

	}

	public AgentScriptNode() {
		script = ModulePFCoreBridge.resources.get("agent.steps.AgentScriptNode.sample.script");
		agentId = "";
		useLoaderForClass = DEFAULT_CLASS_NAME;
		onError = "abort";
	}

	public boolean isQuietTheDefault() {
		return true;
	}

	public String getTypeName() {
		return NAME;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String s) {
		script = s;
	}

	public void setUseLoaderForClass(String useLoaderForClass) {
		this.useLoaderForClass = useLoaderForClass;
	}

	// Keys are agent ids turned into decimal strings, the same form as agentId, so getAgentInfo
	// can find the stored agent. Every persisted info must be an AgentInfo2 or the cast fails.
	public Map<String, AgentInfo> getAvailableAgents() throws SQLException {
		AgentClient ac = AgentClient.getInstance();
		
		Map<String, AgentInfo> safeMap = new HashMap<String, AgentInfo>();
		for (Map.Entry<Long, IAgentInfo> entry : ac.getPersistedAgentInfos(null).entrySet()) {
			safeMap.put(entry.getKey().toString(), new AgentInfo((AgentInfo2) entry.getValue()));
		}
		return safeMap;
	}

	public AgentInfo getAgentInfo(Map<String, AgentInfo> allInfos) {
		if (StrUtil.isEmpty(agentId)) {
			return null;
		}
		return allInfos.get(agentId);
	}

	public void setAgent(AgentInfo agent) {
		setAgent(agent.getAi().getGuid());
	}

	public void setAgent(long agentId) {
		this.agentId = String.valueOf(agentId);
	}

	public String getOnError() {
		return onError;
	}

	public void setOnError(String node) {
		onError = node;
	}

	public void execute(TestExec ts) {
		Object r;
		try {
			// Only JMSInvocationException is caught here. It becomes an error message, a failure
			// event is raised, and that message still goes on as the response and last response.
			r = _execute(ts);
		} catch (JMSInvocationException tw) {
			r = LisaException.exceptionToString(ModulePFCoreBridge.resources.get("agent.steps.AgentScriptNode.script.error"), 
					name, tw.getMessage(), tw);
			raiseNodeFailedEvent(ts, getOnError(), name, (String) r, null);
		}

		try {
			// A null result, such as a missing agent, is reported with a fixed no-response text.
			String s = r == null ? ModulePFCoreBridge.resources.get("agent.steps.AgentScriptNode.no.response") 
					: r.toString();
			ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, s);
		} catch (Throwable tw) {
			cat.info("Could not get toString of script response: " + tw.getMessage(), tw);
		}

		ts.setLastResponse(r);
	}

	public Object _execute(TestExec ts) throws JMSInvocationException {
		AgentClient ac = AgentClient.getInstance();
		// Property references in the id are substituted before parsing, e.g. stored "42" looks up
		// agent 42. Text that is not a long throws NumberFormatException, which execute does not
		// catch.
		IAgentInfo agent = ac.getRemoteAgentInfo(Long.parseLong(ts.parseInState(agentId)));
		if (agent == null) {
			raiseNodeFailedEvent(ts, getOnError(), name, ModulePFCoreBridge.resources.get("agent.steps.AgentScriptNode.agent.not.found", 
					new String[] { agentId }), null);
			// The failure event has already been raised, so callers see null as the only sign that
			// no agent was found.
			return null;
		}
		ts.raiseEvent(TestEvent.EVENT_NODEMSG,  ModulePFCoreBridge.resources.get("agent.steps.AgentScriptNode.agent.id", 
				new String[] { getName() }), 
				String.valueOf(agentId), false);
		// The script is substituted just before it is sent, and that substituted text is what the
		// request event shows.
		String sc = ts.parseInState(script);
		ts.raiseEvent(TestEvent.EVENT_REQUEST, name, sc, false);

		return ac.eval(agent, sc, false, useLoaderForClass);
	}

	@SuppressWarnings("null")
	public void initialize(TestCase test, Element e) throws TestDefException {
		agentId = StrUtil.safeString(XMLUtils.findChildGetItsText(e, AGENT_PARAM));
		useLoaderForClass = StrUtil.safeString(XMLUtils.findChildGetItsText(e, USE_LOADER_FOR_CLASS_PARAM));
		script = StrUtil.safeString(XMLUtils.findChildGetItsText(e, SCRIPT_PARAM));
		// Unlike the other three fields, onError is not wrapped in safeString; a missing or empty
		// value becomes "abort". A missing useLoaderForClass is not reset to the constructor's
		// java.lang.String.
		onError = XMLUtils.findChildGetItsText(e, ON_ERROR_TAG);
		if (StrUtil.isEmpty(onError)) {
			onError = "abort";
		}
	}

	public void writeSubXML(PrintWriter ps) {
		// The same four child tags that initialize reads are written back.
		XMLUtils.streamTagAndChild(ps, AGENT_PARAM, StrUtil.safeString(agentId));
		XMLUtils.streamTagAndChild(ps, USE_LOADER_FOR_CLASS_PARAM, StrUtil.safeString(useLoaderForClass));
		XMLUtils.streamTagAndChild(ps, SCRIPT_PARAM, StrUtil.safeString(script));
		XMLUtils.streamTagAndChild(ps, ON_ERROR_TAG, StrUtil.safeString(onError));
	}

	@SuppressWarnings("unchecked")
	public void fillAllPropertiesReferenced(Collection l) {
		// Only the script is scanned for property references.
		PropertyUserUtils.fillGettersFromString(l, script);
	}

	@SuppressWarnings("unchecked")
	public void fillAllPropertiesSet(Collection l) {
	}

}

package com.obvelor.lisaint.rexec;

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

/**
 *	A test step that sends a Java script for execution to be
 *	called in a Pathfinder agent instance on a remote system.
 */
public class AgentScriptNode extends TestNode implements PropertyUser {

	/**
	 * Wraps an AgentInfo2 so the agent dropdown shows guid, name and IP.
	 */
	public class AgentInfo {
		private AgentInfo2 ai;
		
		public AgentInfo(AgentInfo2 ai) {
			this.ai = ai;
		}
		
		public AgentInfo2 getAi() {
			return ai;
		}
		public String toString() {
			String name = "(unnamed)";
			if(!StrUtil.isEmpty(ai.getName())) {
				name = ai.getName();
			}
			return "Agent: " + ai.getGuid() + "/" + name + "@" + ai.getIp();
		}
	}
	
	
	
	public static final String AGENT_PARAM = "agent";
	public static final String SCRIPT_PARAM = "script";
	public static final String USE_LOADER_FOR_CLASS_PARAM = "useLoaderForClass";
    public final static String onErrorTag = "onerror";
	
	private String agentId;
	/**
	 * New steps start with a sample script that returns the agent's system properties.
	 */
	private String script = "// sample\n\nreturn System.getProperties();";
	private String useLoaderForClass;
    private String onExNode;
    
	public AgentScriptNode() {
    	agentId = "";
    	useLoaderForClass = "java.lang.String";
        onExNode = TestCase.ABORT_NODE;
	}

	/**
	 *	This step is quiet by default.
	 */
	public boolean isQuietTheDefault() {
		return true;
	}
	
    /**
     * Return the display name.
     */
    public String getTypeName() {return "Pathfinder Agent Script Step";}

    /**
     * The raw script; properties in it are parsed in at execution time.
     */
    public String getScript() {return script;}
    public void setScript(String s) {script = s;}
    
    public void setUseLoaderForClass(String useLoaderForClass) {
        this.useLoaderForClass = useLoaderForClass;
    }

    public String getUseLoaderForClass() {
        return useLoaderForClass;
    }

    /**
     * Copies the persisted agents into a map keyed by the key's string form, which is the same key
     * that agentId is looked up with.
     */
    public Map<String, AgentScriptNode.AgentInfo> getAvailableAgents() throws SQLException {
    	AgentClient ac = AgentClient.getInstance();
    	Map infos = ac.getPersistedAgentInfos(null);
    	Map<String, AgentScriptNode.AgentInfo> safeMap = new HashMap<String, AgentScriptNode.AgentInfo>();
    	for(Object o : infos.entrySet()) {
    		Map.Entry me = (Map.Entry) o;
    		safeMap.put(me.getKey().toString(), new AgentInfo((AgentInfo2) me.getValue()));
    	}
        return safeMap;
    }
    
    /**
     * Returns null when no agent is stored or the stored id is not among the agents.
     */
    public AgentInfo getAgentInfo(Map<String, AgentInfo> allInfos) {
    	if(StrUtil.isEmpty(agentId)) {
    		return null;
    	}
    	AgentInfo sa = allInfos.get(agentId);
    	return sa;
    }
    
    public void setAgent(AgentInfo agent) {
    	agentId = String.valueOf(agent.getAi().getGuid());
    }
    public void setAgent(long agentId) {
    	this.agentId = String.valueOf(agentId);
    }
    
    public String getOnExNode() {return onExNode;}
    public void setOnExNode(String node) { onExNode = node;}
    
    /*
     * The bulk of the doing is deferred from this method to
     * a secondary method that allows us to get non-string
     * results!
     * 
     * @see com.obvelor.lisa.test.TestNode#execute(com.obvelor.lisa.test.TestExec)
     */
    public void execute(TestExec ts) {
    	Object r;
    	try {
    		r = _execute(ts);
    	}
    	catch(JMSInvocationException tw) {
    		r = LisaException.exceptionToString("Error in Script", name, tw.getMessage(), tw);
    		raiseNodeFailedEvent(ts, getOnExNode(), name, (String)r, null);
    	}
        try {
	    	String s = (r == null) ? "(no response)" : r.toString();
	        ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, s);
        }
        catch(Throwable tw) {
        	cat.info("Could not get toString of script response: " + tw.getMessage(), tw);
        }
        ts.setLastResponse(r);
    }

    /**
     * This is the real test execution logic. The "execute" method
     * calls this.  However, this wants to return the raw result from
     * the script, not a string summary.  
     */
    public Object _execute(TestExec ts) throws JMSInvocationException {
    	AgentClient ac = AgentClient.getInstance();
    	// agentId may hold properties, which are resolved before parsing; a non-numeric result
    	// throws NumberFormatException.
    	IAgentInfo agent = ac.getRemoteAgentInfo(Long.parseLong(ts.parseInState(agentId)));
    	if(agent == null) {
    		raiseNodeFailedEvent(ts, getOnExNode(), 
    								name, "Unable to locate agent for ID: " + agentId, null);
    		return null;
    	}
        ts.raiseEvent(TestEvent.EVENT_NODEMSG, getName() + " Agent Id", String.valueOf(agentId), false);
    	String sc = ts.parseInState(script);
    	ts.raiseEvent(TestEvent.EVENT_REQUEST, name, sc, false);
    	Object o = ac.eval(agent, sc, false, useLoaderForClass);
    	return o;
    }
    
    /**
     * Assumes the passed in data is for the type we represent.
     */
    public void initialize(TestCase ts, Element t) throws TestDefException {
    	
        agentId = StrUtil.safeString(XMLUtils.findChildGetItsText(t, AGENT_PARAM));
        useLoaderForClass = StrUtil.safeString(XMLUtils.findChildGetItsText(t, USE_LOADER_FOR_CLASS_PARAM));
    	script = StrUtil.safeString(XMLUtils.findChildGetItsText(t, SCRIPT_PARAM));
        // An empty or missing on-error tag falls back to the abort node, the same as the
        // constructor default.
        onExNode = XMLUtils.findChildGetItsText(t, onErrorTag);
        if(StrUtil.isEmpty(onExNode)) {
            onExNode = TestCase.ABORT_NODE;
        }
    }

    /**
     * This writes properties for this test node.  Sub classes must override to be able
     * to write more stuff.
     */
    public void writeSubXML(PrintWriter ps) {
    	XMLUtils.streamTagAndChild(ps, AGENT_PARAM, StrUtil.safeString(agentId));
    	XMLUtils.streamTagAndChild(ps, USE_LOADER_FOR_CLASS_PARAM, StrUtil.safeString(useLoaderForClass));
    	XMLUtils.streamTagAndChild(ps, SCRIPT_PARAM, StrUtil.safeString(script));
        XMLUtils.streamTagAndChild(ps, onErrorTag, StrUtil.safeString(onExNode));
    }

    /**
     * Collects the properties referenced by the script.
     */
    public void fillAllPropertiesReferenced(Collection l) {
    	PropertyUserUtils.fillGettersFromString(l, script);
    }

    public void fillAllPropertiesSet(Collection l) {
    	// nothing
    }
}

package com.obvelor.lisa.test;

import bsh.EvalError;

import com.codahale.metrics.MetricRegistry;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.coordinator.CompressedTestEvent;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.LoadTestSupport;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.history.CycleExecHistory;
import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.simulator.SimulatorImpl;
import com.obvelor.lisa.test.api.ModelExecStateParser;
import com.obvelor.lisa.utils.TailFileAssertion;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.GUID;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.properties.PropertyUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds the run time data & methods of a test running. Represent the Test
 * Executioner for a model.
 */
public class TestExec implements ITestExec {
	private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Holdings Ltd. All rights reserved";
	private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.TestExec");

	public static final String NULL_VALUE = System.getProperty("lisa.nullValue",
			"{{<<null>>}}");

	/* Standard attributes */
	public static final String INSTANCE_KEY = "instance";
	public static final String ROBOT_KEY = "robot";
	public static final String TESTCASE_KEY = "testCase";
	public static final String TESTCASEID_KEY = "testCaseId";
	@NonNls
	public static final String TESTRUNID_KEY = "LISA_TEST_RUN_ID";
	@NonNls
	public static final String SUITERUNID_KEY = "LISA_SUITE_RUN_ID";
	@NonNls
	public static final String MODELID_KEY = "LISA_MODEL_ID";
	@NonNls
	public static final String SUITEID_KEY = "LISA_SUITE_ID";

	/* types for use with Property panels */
	public static final Object PROPERTY_PARAM_TYPE = "lisa.propertyType";
	public static final Object PROPERTY_PARAM_NON_ZERO_NUMBER = "lisa.nonZeroNumber";
	public static final Object PROPERTY_PARAM_TYPE_OPT = "lisa.propertyTypeOpt";
	public static final Object TAG_PARAM_TYPE = "lisa.tagType";
	public static final Object TAG_PARAM_TYPE_OPT = "lisa.tagTypeOpt";
	public static final Object ATTRIB_PARAM_TYPE = "lisa.attribType";
	public static final Object ATTRIB_PARAM_TYPE_OPT = "lisa.attribTypeOpt";
	public static final Object HTTPHDR_PARAM_TYPE = "lisa.http";

	@NonNls
	public static final Object SCRIPT_PARAM_TYPE = "bsh.script";

	/* the html response wrapper, used by all html-related utilities */
	@NonNls
	public static final String LAST_HTML_RESPONSE = "lastHtmlResponse";

	public static final String FROM_PARENT_TEST_MARKER_KEY = "lisa.passedfromparent.marker";

	private TestCase test;
	private String run;
	private Simulator sim;
	private String simName;
	private int instance;
	private int robot;
	private TestNode cNode;
	private TestNode lastNode;
	private CycleExecHistory _history;
	private String nextNode;

	/**
	 * The state variables of this test.
	 */
	Map<String, Object> state;
	private TestEventMgr eMgr = new TestEventMgr("testexec");
	private long lastNodeResponseTime = -1L;
	private long lastNodeExecTimestamp = -1L;
	private String lastNodeRequest;
	private Map<String, DataSet> localDataSets = new HashMap<String, DataSet>();
	private volatile boolean stopSoon;
	private volatile boolean stopTesting = false;

	@NonNls
	public static final String RESPONSE = "LASTRESPONSE";
	@NonNls
	public static final String LAST_EXECUTED_STEP = "LISA_LAST_STEP";

	public static final String DOM_KEY = "DOM";

	private ClassLoader custCL = null;
	private String tsID = new GUID().toString();
	public static final int DEFAULT_LASTNODE_RESPONSE_TIME = -1;

	private Map<String, String> sysProps = new ConcurrentHashMap<String, String>();

	/**
	 * This static instance resolves {{...}} references for the static helpers. It has no simulator
	 * and runs through the full constructor, including raiseEvent, while the class is still
	 * initialising. Static fields declared below this line are not yet set at that point.
	 */
	private static TestExec INSTANCE = makeSimpleTestExec();

	public static TestExec makeSimpleTestExec() {
		TestExec ts = new TestExec(new TestCase(), "RUN", null, 1, 0); //$NON-NLS-1$
		return ts;
	}

	public static Properties getSysProps() {
	    return Environment.lisaProps;
	}

	/**
	 * The INSTANCE parse runs with a null state map, so only system properties (and their "_enc"
	 * forms) can resolve here. Input with no "{{...}}" pair comes back unchanged.
	 */
	public static String lookupLisaPropsValue(String value) {
	    if (value == null) return null;
	    
	    if (!hasState(value)) return value;
	    StringBuilder sb = new StringBuilder(value.length() * 3);
	    sb.append(value);
	    INSTANCE.parseInState(sb, null, null, false, false, false, 0);
	    return sb.toString();
	}

	public TestExec(TestCase test, String run, Simulator sim, int instance, int robot) {
		this(test, run, sim, instance, robot, null, null, null);
	}

	public TestExec(TestCase test, String run, Simulator sim, int instance, int robot, String stagingId, String suiteRunId, String suiteDocId) {
		this.test = test;
		this.run = run;
		this.sim = sim;
		// A staging id passed in is kept, and getStagingUniqueId then never asks the coordinator.
		this.stagingUID=stagingId;
		try {
			if (sim != null) {
				simName = sim.getName();
				// force to look up so we get the remote staging id
				// and we can log it
				getStagingUniqueId();
			} else {
				simName = ""; //$NON-NLS-1$
			}
		} catch (Exception ex) {
			simName = ModuleLegacy.resources.get("test.texec.unknownsim"); //$NON-NLS-1$
		}
		this.instance = instance;
		this.robot = robot;

		state = new ConcurrentHashMap<String, Object>();

		// Launch state is copied in first, so the standard keys written below overwrite any launch
		// values with the same name.
		getLaunchState(test);

		String testRunId = getStagingUniqueId();
		// Without a simulator the staging id stays null, and the run id falls back to this
		// instance's GUID.
		state
				.put(TESTRUNID_KEY, (testRunId == null) ? getUniqueId()
						: testRunId); //$NON-NLS-1$
		if (test.getId() != null)
			state.put(MODELID_KEY, test.getId());
		if (suiteRunId != null)
			state.put(SUITERUNID_KEY, suiteRunId);
		if (suiteDocId != null)
			state.put(SUITEID_KEY, suiteDocId);

		state.put(INSTANCE_KEY, String.valueOf(instance));
		state.put(ROBOT_KEY, String.valueOf(robot));
		state.put(TESTCASEID_KEY, tsID);
		state.put(TESTCASE_KEY,
				StrUtil.isEmpty(test.getName()) ? "Test Case" : test.getName());

		// The system-property snapshot is taken here, once per instance, and is never refreshed.
		getLocalCopyOfSystemProps();

		// Event 10 is raised only after all standard state is in place.
		raiseEvent(TestEvent.EVENT_INIT, null, null);
		if (cat.isDebugEnabled())
			cat.debug("TestExec initialized! " + this); //$NON-NLS-1$
	}

	private void getLaunchState(TestCase test) {
		Map<String, Object> t = test.getLaunchState();
		if (t != null) {
			Iterator<Map.Entry<String, Object>> i = t.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<String, Object> e = i.next();
				Object key = e.getKey();
				Object value = e.getValue();
				// Every non-String or null key is stored under NULL_VALUE, so several such entries
				// collapse into one, and the last one wins.
				if (key == null || !(key instanceof String))
					key = NULL_VALUE;
				if (value == null) {
					value = NULL_VALUE;
					cat.info("The launch state value for " + key + " was null");
				}
				state.put((String) key, value);
			}
		}
	}

	/**
	 * TestExec needs a local list of System properties since getting the actual
	 * system properties is expensive--have to synchronize the System object. In
	 * tests that use multiple Magic Strings, we can speed it up by pulling the
	 * properties out of the cache instead for System.getProperties.
	 */
	private void getLocalCopyOfSystemProps() {
		// If another thread changes System properties during the copy, the copy restarts using
		// propertyNames(). Non-String keys and values are skipped in both passes.
		try {
			Properties sp = System.getProperties();
			Iterator<Map.Entry<Object, Object>> i = sp.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<Object, Object> e = i.next();
				Object key = e.getKey();
				Object value = e.getValue();
				if (key instanceof String && value instanceof String) {
					sysProps.put((String) key, (String) value);
				}
			}
		} catch (ConcurrentModificationException cme) {
			// The properties were modified while iterating; start over
			// and copy them via the property name enumeration instead.
			Properties systemProperties = System.getProperties();
			sysProps.clear();
			Enumeration<?> propertyNames = systemProperties.propertyNames();
			while (propertyNames.hasMoreElements()) {
				Object propertyName = propertyNames.nextElement();
				Object value = systemProperties.get(propertyName);

				if (propertyName instanceof String && value instanceof String) {
					sysProps.put((String) propertyName, (String) value);
				}
			}
		}

	}

	public String getUniqueId() {
		return tsID;
	}

	private volatile String stagingUID;

	public String getStagingUniqueId() {
		// The coordinator is asked at most once. Whatever it returns, or tsID on error or when it
		// is absent, is cached.
		if (stagingUID == null && sim != null)
			try {
				Coordinator c = getCoordinator();
				if (c != null) {
					stagingUID = c.getUniqueId();
				} else {
					stagingUID = tsID;
				}
			} catch (RemoteException re) {
				cat.info("Error reading from Coordinator: " + re.getMessage(),
						re);
				stagingUID = tsID;
			}

		return stagingUID;
	}

	/**
	 * Pulls out the testCaseId inside the map to work out the test case
	 * execution
	 * 
	 * @param state
	 * @return
	 */
	public static String getTestCaseIdFromState(Map state) {
		return StrUtil.safeString(state.get(TESTCASEID_KEY));
	}

	public String getRun() {
		return run;
	}

	public Simulator getSim() {
		return sim;
	}

	public String getSimName() {
		return simName;
	}

	public Coordinator getCoordinator() throws RemoteException {
		return sim == null ? null : sim.getCoordinator();
	}

	public int getInstance() {
		return instance;
	}

	public int getRobot() {
		return robot;
	}

	/**
	 * This can be called to tell any listeners that this test is starting. It
	 * issues the appropriate callbacks, sets the root node as the next node and
	 * applies the run time configuration.
	 * 
	 * @throws TestRunException
	 *             if the execution of this node fails in an unrecoverable way.
	 *             If you are running within this execution environment and you
	 *             catch the exception, you should complete the execution.
	 */
	public void startupTest() throws TestRunException {
		// The accumulator exists only when the static block below registered it, which happens for
		// app ids 1 and 8.
		if(cycleStartAccumulator!=null){
			cycleStartAccumulator.increment();
		}
		
		TestEvent te = new HistoryEvent(this, getUniqueId(), "", "", //$NON-NLS-1$ //$NON-NLS-2$
				11, getModelExecHistory());
		eMgr.pushEvent(te, false);

		// The root node is set before the runtime configuration runs, so the configuration can
		// override it.
		setNextNode(test.getRootNode());

		// Apply any run time configuration
		Configuration cfg = test.getRealTimeConfig();
		if (cfg != null)
			cfg.applySpecialConfiguration(test, this);

		CompanionSupport.signalTestStarting(this);
        TailFileAssertion.signalTestStarting(this);	}

	public void setClassLoader(ClassLoader cl) {
		custCL = cl;
		if (cat.isDebugEnabled())
			cat.debug("setClassLoader: " + cl); //$NON-NLS-1$

	}

	public void setContextClassLoader() {
		if (custCL != null) {
			Thread.currentThread().setContextClassLoader(custCL);
			if (cat.isDebugEnabled())
				cat.debug("setContextClassLoader: " + custCL); //$NON-NLS-1$
		} else {
			Environment.setCurrentThreadContextClassLoader();
			if (cat.isDebugEnabled())
				cat.debug("setContextClassLoader <env> default"); //$NON-NLS-1$
		}
	}

	public TestCase getTestCase() {
		return test;
	}

	/**
	 * Always pull the user from LaunchState
	 * 
	 * @return
	 */
	public String getUser()
	{
		return test.getUserFromLaunchState();
	}

	/** return null for normal tests */
	public Parameter getVSEModel() {
		return null;
	}

	public void setTestCase(TestCase test) {
		this.test = test;
	}

	public DataSet getLocalDataSet(String name) throws TestDefException {
		DataSet ds = localDataSets.get(name);
		if (ds != null)
			return ds;

		Element dse = test.getLocalDataSetElements().get(name);
		if (dse == null) {
			return null;
		}
		ds = DataSetImpl.makeLocalDataSet(dse, this);
		localDataSets.put(name, ds);
		return ds;
	}

	/**
	 * Used for persistence.
	 */
	Map<String, DataSet> getLocalDataSets() {
		return localDataSets;
	}

	public TestEventMgr getTestEventMgr() {
		return eMgr;
	}

	/**
	 * Passes to eventmgr
	 * 
	 * @param event
	 * @param msg
	 */
	@Override
	public void raiseEvent(int event, String shortDesc, String longDesc,
			Throwable throwable) {
		// throwable must be non-null; its message is read directly.
		String view = LisaException.exceptionToString(longDesc,
				getCurrentNodeName(), throwable.getMessage(), throwable, true);
		raiseEvent(event, shortDesc, view, true);
	}

	@Override
	public void raiseEvent(int event, String shortDesc, String longDesc) {
		raiseEvent(event, shortDesc, longDesc, true);
	}

	@Override
	public void raiseEvent(int event, String shortDesc, String longDesc,
			boolean parseProps) {
		raiseEvent(event, shortDesc, longDesc, parseProps, false);
	}

	@Override
	public void raiseEvent(int event, String shortDesc, String longDesc,
			boolean parseProps, boolean quiet) {
		raiseEvent(event, shortDesc, longDesc, parseProps, quiet,
				getCurrentNodeName(), getCurrentNodeUid());
	}

	/**
	 * Synchronized, so events from one execution are built and pushed one at a time.
	 */
	public synchronized void raiseEvent(int event, String shortDesc,
			String longDesc, boolean parseProps, boolean quiet,
			String stepName, String stepUid) {
		// For event 18, longDesc must hold the response time as a decimal long and shortDesc the
		// node name. This happens before property substitution, so the raw text is parsed.
		if (event == 18) {
			setLastNodeResponseTime(longDesc, shortDesc);
			updateLastNodeExecTimestamp();
		} else if (event == 26) {
			setLastRequest(longDesc);
		}

		if (parseProps && shortDesc != null)
			shortDesc = parseInState(shortDesc);
		if (parseProps && longDesc != null)
			longDesc = parseInState(longDesc);

		TestEvent te = new TestEvent(test.getName(), run, simName, instance,
				robot, event, shortDesc, longDesc, stepName, stepUid);
        // Once the (substituted) long description is longer than MAX_LONG_DESC characters, the
        // event is wrapped as compressed. The default limit is 1048576.
        if (longDesc != null && longDesc.length() > MAX_LONG_DESC)
            te = new CompressedTestEvent(te);

		getModelExecHistory().notifyEventFired(te);
        // If delivery fails, the test is destroyed and the simulator is crash-stopped. This cast
        // assumes sim is a SimulatorImpl.
        try {
            eMgr.pushEvent(te, quiet);
        } catch (EventDeliveryException e) {
            // An event could not be delivered, so the simulator is stopped.
            cat.error("Irrecoverable event delivery exception");
            test.destroy(this);
            ((SimulatorImpl) sim).crashStop();
        }
    }

	/**
	 * Passes to eventmgr
	 * 
	 * @param te
	 */
	public void raiseEvent(TestEvent te, boolean quiet) {
		getModelExecHistory().notifyEventFired(te);
		eMgr.pushEvent(te, quiet);
	}

	private void setLastRequest(String request) {
		lastNodeRequest = request;
	}

	public String getLastRequest() {
		return StrUtil.safeString(lastNodeRequest);
	}

	/**
	 * Tries to set lastNodeResponseTime based on a long. Falls back to the
	 * default and logs an error if the time can't be parsed.
	 */
	private void setLastNodeResponseTime(String time, String nodeName) {
		// -1 is written first, so a failed parse leaves -1. Either way the value is also stored as
		// "lisa.<node>.rsp.time".
		lastNodeResponseTime = DEFAULT_LASTNODE_RESPONSE_TIME;
		try {
			lastNodeResponseTime = Long.parseLong(time);
		} catch (Throwable t) {
			cat.error(ModuleLegacy.resources.get(
					"testexec.failed.setlastnodersp.time", nodeName, time), //$NON-NLS-1$
					t);
		}
		setStateValue("lisa." + nodeName + ".rsp.time", //$NON-NLS-1$
				lastNodeResponseTime + "", false); //$NON-NLS-1$
	}

	public void initLastNodeReponseTime() {
		lastNodeResponseTime = DEFAULT_LASTNODE_RESPONSE_TIME;
	}

	@Override
	public long getLastNodeResponseTime() {
		return lastNodeResponseTime;
	}

	/**
	 * Update timestamp of when model node execution ended
	 */
	private void updateLastNodeExecTimestamp() {
		lastNodeExecTimestamp = System.currentTimeMillis();
	}

	/**
	 * Get timestamp of when the last model node execution ended.
	 * 
	 * @return
	 */
	public long getLastNodeTimestamp() {
		return lastNodeExecTimestamp;
	}

	/**
	 * Helper method to implement logger usage for nodes.
	 */
	@Override
	public void log(String msg) {
		raiseEvent(TestEvent.EVENT_LOGMSG, msg, null);
	}

	/**
	 * Helper method to implement logger usage for nodes.
	 */
	@Override
	public void log(String msg, String longMsg) {
		raiseEvent(TestEvent.EVENT_LOGMSG, msg, longMsg);
	}

	/**
	 * Helper method to implement warning message logging.
	 */
	public void warn(String msg) {
		raiseEvent(TestEvent.EVENT_WARNING, msg, null);
	}

	/**
	 * Helper method to implement warning message logging.
	 */
	public void warn(String msg, String longMsg) {
		raiseEvent(TestEvent.EVENT_WARNING, msg, longMsg);
	}

	/**
	 * Helper method to implement warning message logging.
	 */
	public void warn(String msg, String longMsg, Throwable tw) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		if (longMsg != null)
			pw.println(longMsg);
		if (tw != null) {
			tw.printStackTrace(pw);
		}
		pw.flush();

		raiseEvent(TestEvent.EVENT_WARNING, msg, sw.getBuffer().toString());
	}

	public boolean oneStepOnlyMode() {
		return convertStateBoolean(getStateObject("ONE_STEP_MODE"), false);
	}

	/**
	 * This call is meant to be used by test code. It does not adjust execution
	 * itself, but it tells the engine what should happen. This method will be
	 * called on occasion by the "execute" call to let you override the
	 * pre-defined flow. You can always set the value to null to stop the test.
	 * If you do nothing, the default behavior is to continue the flow.
	 * 
	 * Resets nextNode. This implies that... you better know what you are doing!
	 * 
	 * @param nextNode
	 *            - the node to go to next (by name)
	 */
	@Override
	public void setNextNode(String nextNode) {
		if (stopTesting)
			return;
		// "continue" values, and empty text, are logged but still stored as given, including the
		// empty string.
		if (nextNode != null &&
				(StrUtil.isEmpty(nextNode) || nextNode
						.equalsIgnoreCase("continue")
						|| nextNode.equalsIgnoreCase("continue (quiet)"))) {
			if (nextNode.equalsIgnoreCase("continue (quiet)")) {
				raiseEvent(
						TestEvent.EVENT_LOGMSG,
						getCurrentNodeName(),
						ModuleCore.resources.get("autogen.test.TestExec.str.3", new String[]{"continue (quiet)"}));
			} else {
				raiseEvent(
						TestEvent.EVENT_LOGMSG,
						getCurrentNodeName(),
						ModuleCore.resources.get("autogen.test.TestExec.str.4", new String[]{"continue"}));
			}
		}
		this.nextNode = nextNode;
	}

	/**
	 * @return - the node to execute, by name
	 */
	@Override
	public String getNextNode() {
		if (stopTesting)
			return null;
		return nextNode;
	}

	public void setCurrentNode(TestNode cNode) {
		// The step that just finished is reported under the name of the incoming node, or null
		// when clearing.
		if (this.cNode != null) {
			lastNode = this.cNode;
			getModelExecHistory().notifyStepDone(
					cNode == null ? null : cNode.getName());
		}
		this.cNode = cNode;
		if (cNode != null)
			getModelExecHistory().notifyNewStep(cNode);
	}

	public TestNode getLastNode() {
		return lastNode;
	}

	public TestNode getCurrentNode() {
		return cNode;
	}

	/**
	 * @return - the name of the current node
	 */
	@Override
	public String getCurrentNodeName() {
		if (cNode == null)
			return null;
		return cNode.getName();
	}

	public String getCurrentNodeUid() {
		if (cNode == null)
			return null;
		return cNode.getUid();
	}

	void nodeExecEnded(TestNode c) {
		// A step counts as ended only while a next node is pending; otherwise the current node is
		// kept.
		if (nextNode != null && cNode != null) {
			getModelExecHistory().notifyStepDone(nextNode);
			lastNode = cNode;
			cNode = null;
		}
	}

	/**
	 * Created lazily. After clearModelExecHistory the next call starts a fresh history.
	 */
	public synchronized CycleExecHistory getModelExecHistory() {
		if (_history != null)
			return _history;
		_history = new CycleExecHistory(this);
		return _history;
	}

	public synchronized void clearModelExecHistory() {
		_history = null;
	}

	/**
	 * Sets the value of the last LASTRESPONSE returned from a service call. Set
	 * by the nodes. Every node sets it even if it only for tracing purposes.
	 * 
	 * @param res
	 *            the response returned
	 */
	@Override
	public void setLastResponse(Object res)
	{
		if (cNode != null) {
			String sn = cNode.getName();
			saveNodeResponse(sn, res);
			setStateValue(LAST_EXECUTED_STEP, sn, false);
		}

		setStateValue(RESPONSE, res, false);
		// Any cached DOM belongs to the previous response, so it is dropped whenever the response
		// changes.
		state.remove(DOM_KEY);
	}

	/**
	 * Sets the charset encoding on the last LASTRESPONSE returned from a
	 * service call.
	 * 
	 * @param charset
	 *            the charset as specified in the Content-Type header of the last
	 *            LASTRESPONSE
	 */
	public void setLastResponseCharset(String charset) {
		setStateValue("lastResponseCharset", charset, false); //$NON-NLS-1$
		// The charset affects how the DOM is parsed, so the cache is dropped here as well.
		state.remove(DOM_KEY);
	}

	/**
	 * @return the charset as specified in the Content-Type header of the last
	 *         LASTRESPONSE
	 */
	public String getLastResponseCharset() {
		return (String) getStateObject("lastResponseCharset"); //$NON-NLS-1$
	}

	/**
	 * Sets the value of the HTML wrapper for the last response. This should be
	 * set whenever the last response is set.
	 * 
	 * @param wrapper
	 */
	public void setLastHtmlResponse(HtmlResponseWrapper wrapper) {
		setStateValue(LAST_HTML_RESPONSE, wrapper, false);
	}

	/**
	 * Retrieves the last set HTML response wrapper
	 * 
	 * @return
	 */
	public HtmlResponseWrapper getLastHtmlResponse() {
		return (HtmlResponseWrapper) getStateObject(LAST_HTML_RESPONSE);
	}

	/**
	 * Set the response for the given node. Used by nodes.
	 * 
	 * @param nodeName
	 * @param res
	 */
	public void saveNodeResponse(String nodeName, Object res) {
		setStateValue("lisa." + nodeName + ".rsp", res, false); //$NON-NLS-1$ //$NON-NLS-2$
	}

    public void removeNodeResponse(String nodeName) {
        Object lastResponse = getLastResponse();
        Object nodeResponse = getStateValue("lisa." + nodeName + ".rsp");

        // LASTRESPONSE is cleared only if it is equal to this node's stored response.
        if (lastResponse != null && lastResponse.equals(nodeResponse)) {
            removeState(RESPONSE);
        }
        removeState("lisa." + nodeName + ".rsp");
    }

    public void removeNodeResponseTime(String nodeName) {
        removeState("lisa." + nodeName + ".rsp.time");
    }

	/**
	 * Get response of given node. Used by nodes.
	 * 
	 * @param nodeName
	 * @return
	 */
	@Override
	public Object getNodeResponse(String nodeName) {
		return getStateObject("lisa." + nodeName + ".rsp"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public Object getLastResponse()
	{
		return getStateObject(RESPONSE);
	}

	/**
	 * Some assertions and some nodes use Xalan or other parsing methods. These
	 * methods can not work with the raw textual response. So we convert it into
	 * a DOM once and store that as a state variable. Someone else can use it
	 * later. Otherwise, it gets very expensive to constantly parse the
	 * LASTRESPONSE block.
	 * 
	 * @return the DOM representation
	 * @throws TestRunException
	 */
	public Document getLastResponseAsDocument() throws TestRunException {
		try {
			Document c = (Document) getStateObject(DOM_KEY);
			// The DOM is built once per response and cached under DOM_KEY. A null response caches
			// an empty HTML document.
			if (c == null) {
				if (getLastResponse() != null) {
					c = XMLUtils.openXMLDocFromStrBuffer(getLastResponse()
							.toString(), true);
				} else {
					// Respond with an empty document so that at least we don't
					// throw an exception here
					c = XMLUtils.openHTMLDocFromStrBuffer("<html></html>");
				}
				setStateValue(DOM_KEY, c, false);
			}
			return c;
		} catch (Exception ex) {
			throw new TestRunException(ModuleLegacy.resources.get("test.commt.badhtmlparse"),
					ex);
		}
	}

	public void stopTest() {
		cat
				.warn("The method stopTest() is deprecated. It performs a stopSoon(), not a kill type logic");
		stopSoon();

	}

	public void stopSoon() {
		stopSoon = true;
	}

	/**
	 * @return true if a stop has been requested, which implies the node
	 *         execution must abort as soon as possible
	 */
	public boolean isStopSoon() {
		return stopSoon;
	}

	private int endCalledCount = 0;

	/**
	 * Ends the model execution. Does NOT jump around on the stack if you are
	 * running a series or anything. It simply asks the simulator to stop using
	 * it.
	 */
	public void endTest() {
		// The counter makes the final node run only on the first call. A nested endTest() reached
		// from inside the final node skips straight to the cleanup below.
		endCalledCount++;
		// stopSoon is set before the early return, so even a repeated call marks the run for
		// abort.
		stopSoon = true;

		if (stopTesting)
			return;

		// stopTesting is set only after the final node has run. This lets that node still change
		// nextNode; once stopTesting is set, setNextNode is ignored and getNextNode returns null.
		RuntimeException finalNodeError = null;
		if (endCalledCount == 1) {
			try {
				if (!StrUtil.isEmpty(test.getFinalNode())) {
					String finalNode = parseInState(test.getFinalNode());
					boolean didExec = test.execute(this, finalNode);
					if (!didExec) {
						throw new TestRunException(
								finalNode,
								ModuleCore.resources.get("autogen.test.TestExec.str.6"),
								new Exception());
					}
				}
			} catch (LisaException ex) {
				raiseEvent(
						TestEvent.EVENT_TESTRUNERROR,
						ModuleLegacy.resources.get("test.texec.fnerror"),
						ex.toString());
				// When the final node fails, the error is thrown only after the signals,
				// managed-state cleanup and destroy below have run.
				finalNodeError = new RuntimeException(ex);
			}
		}
		stopTesting = true;

		setNextNode(null);

		CompanionSupport.signalTestEnded(this);
        TailFileAssertion.signalTestEnded(this);

        // Managed state is torn down before the closing events, and the model is destroyed last.
        cleanupManagedState(state);

		raiseEvent(TestEvent.EVENT_STOPTESTSIGNAL, getUniqueId(),
				ModuleLegacy.resources.get("test.texec.longstop"));

		getModelExecHistory().notifyModelDone();
		TestEvent te = new HistoryEvent(this, getUniqueId(), "", "", //$NON-NLS-1$ //$NON-NLS-2$
				53, getModelExecHistory());
		eMgr.pushEvent(te, false);

		test.destroy(this);
		if (finalNodeError != null)
			throw finalNodeError;
	}

	public String produceTestHistory() {
		long ts = System.currentTimeMillis();
		// Build the history
		getModelExecHistory().notifyModelDone();
		String historyReport = getModelExecHistory().toXML(true, true);
		long te = System.currentTimeMillis();
		cat.debug("end/fail Build exec history took " + (te - ts) + " millis");
		return historyReport;
	}
    
	void cleanupManagedState(Map state) {
		// Only ManagedState values are destroyed. A failure is logged and the loop moves on to the
		// rest.
		Iterator<?> i = state.values().iterator();
		while (i.hasNext()) {
			Object v = i.next();
			if (!(v instanceof ManagedState))
				continue;
			ManagedState ms = (ManagedState) v;
			try {
				ms.destroy(this);

				log(ModuleCore.resources.get("autogen.test.TestExec.str.7"),
						ModuleCore.resources.get("autogen.test.TestExec.str.8", new String[]{ms.getName()}));
			} catch (Throwable tw) {
				String msg = ModuleCore.resources.get("autogen.test.TestExec.str.9", new String[]{ms.getName(), tw.getMessage()});
				log(
						msg,
						LisaException.exceptionToString(ModuleCore.resources.get("autogen.test.TestExec.str.7"),
								"",
								msg, tw));
			}
		}
		removeState(FROM_PARENT_TEST_MARKER_KEY);
	}

	/**
	 * @return true if we are trying to end or we already ended the test
	 */
	public boolean isTestEnding() {
		return stopTesting;
	}

	public boolean debug() {
		return getStateBoolean("DEBUG", false);
	}

	@Override
	public boolean getStateBoolean(String key, boolean def) {
		return convertStateBoolean(getStateObject(key), def);
	}

	/**
	 * Strings count as true when they start with Y, T or ON, ignoring case. "yes", "t" and "On"
	 * are true; "off" and "no" are false. Null or "" gives def, and so do types other than String
	 * and Boolean.
	 */
	public static boolean convertStateBoolean(Object o, boolean def) {
		if (o == null || o.equals("")) //$NON-NLS-1$
			return def;

		if (o instanceof String) {
			String s = (String) o;
			String upper = s.toUpperCase();
			return (upper.startsWith("Y") || upper.startsWith("T") || upper //$NON-NLS-1$ //$NON-NLS-2$
					.startsWith("ON")); //$NON-NLS-1$
		} else if (o instanceof java.lang.Boolean) {
			Boolean b = (Boolean) o;
			return b.booleanValue();
		}
		return def;
	}

	@Override
	public int getStateInt(String key, int def) {
		return convertStateInt(getStateObject(key), def);
	}

	/**
	 * Plain Integer.parseInt is tried first, then the default-locale integer format. That format
	 * parses a leading numeric prefix, so "12abc" gives 12, and "1,234" gives 1234 where ',' is
	 * the grouping mark. A Long or other non-Integer object returns def.
	 */
	public static int convertStateInt(Object o, int def) {
		if (o == null)
			return def;
		if (o instanceof String) {
			String s = (String) o;
			try {
				int i = Integer.parseInt(s);
				return i;
			} catch (NumberFormatException e) {
				try {
					NumberFormat nf = NumberFormat.getIntegerInstance();
					return nf.parse(s).intValue();
				} catch (Exception ex) {
					return def;
				}
			}
		} else if (o instanceof java.lang.Integer) {
			Integer i = (Integer) o;
			return i.intValue();
		}
		return def;
	}

	@Override
	public String getStateString(String key, String def) {
		return convertStateString(getStateObject(key), def);
	}

	/**
	 * On success the value is stored encrypted and logged. On failure it is stored in plain text
	 * under unencryptedKey, without logging.
	 */
	@Override
	public void setEncryptedStateValue(String unencryptedKey,
			String encryptedKey, String vValue) {
		try {
			setStateValue(encryptedKey, AESCrypto.encrypt(vValue), true);
		} catch (Exception e) {
			cat.error("Unable to encrypt value for " + encryptedKey
					+ " storing unencrypted", e);
			setStateValue(unencryptedKey, vValue, false);
		}
	}

	@NonNls
	public static final String ENC_SUFFIX = "_enc";

	@Override
	public String getEncryptedStateString(String unencryptedKey,
			String encryptedKey, String def) {
		// Check the encrypted value first
		String valEnc = convertStateString(getStateObject(encryptedKey), null);

		// If it does not exist, check the normal key
		String val = convertStateString(getStateObject(unencryptedKey), def);

		// If the an encrypted value was retrieved, use that
		try {
			// A non-empty encrypted value takes priority. If it can't be decrypted, the plain
			// value (or def) read above is returned.
			if (valEnc != null && valEnc.length() > 0) {
				val = AESCrypto.decrypt(valEnc);
			}
		} catch (Exception e) {
			cat.error("Unable to decrypt " + encryptedKey, e);
		}

		return val;

	}

	public static String convertStateString(Object o, String def) {
		if (o == null)
			return def;
		if (o instanceof String)
			return (String) o;
		try {
			String s = o.toString();
			return s;
		} catch (Throwable tw) {
			return def;
		}
	}

	@Override
	public Object getStateObject(String sKey) {
		Object o = getStateObject(sKey, state);
		// Reads of the virtual service and of "lisa.hidden*" keys are kept out of the execution
		// history.
		if (!"LISA_VIRTUAL_SERVICE".equals(sKey)) {
			// reading the virtual service and hidden props is not recorded
			// in the history
		    if (sKey != null && !sKey.startsWith("lisa.hidden")) {
    			getModelExecHistory().notifyPropUsed(sKey, o);
		    }
		}
		return o;
	}

	@Override
	public Object getStateValue(String sKey) {
		return getStateObject(sKey);
	}

	Object getStateObject(String sKey, Map state) {
	    // Null or empty keys return null without touching state or system properties.
	    if (sKey == null || sKey.length() == 0) return null;
	    
		Object v = null;
		if (state != null) {
			v = state.get(sKey);
			
			// A missing key falls back to "<key>_enc" and decrypts it. For example, "pwd" is
			// looked up again as "pwd_enc". If decryption fails, the value is null and the search
			// continues into the system properties.
			if (v == null) {
                String encryptedKey = sKey + ENC_SUFFIX;
                v = state.get(encryptedKey);
                if (v != null) {
                    v = decryptValue(v, encryptedKey);
                }
			}
		}
		// If it is not in the state map, then check if it is wrapped the system properties
		if(v == null){
		    // Only the shared INSTANCE reads live JVM system properties. Every other TestExec
		    // reads the snapshot taken in its constructor, so it never sees a property set after
		    // it was built.
		    v = this == INSTANCE ? System.getProperty(sKey) : (String)sysProps.get(sKey);
		    
		    if (v == null) {
	            // Enhanced system properties to support encrypted system properties as well
	            String encryptedKey = sKey + ENC_SUFFIX;
	            v = this == INSTANCE ? System.getProperty(encryptedKey) : (String)sysProps.get(encryptedKey);
	            if (v != null) {
	                v = decryptValue(v, encryptedKey);
	            }
		    }
		}
		// NULL_VALUE is a stored sentinel for "explicitly null". It is turned into a real null
		// here, so callers can't tell it apart from a key that is absent.
		if (v != null && v.equals(NULL_VALUE))
			v = null;
		return v;
	}
	
	 private static Object decryptValue(Object v, String encryptedKey) {
         try {
             return AESCrypto.decrypt(v.toString());
         } catch (Exception e) {
             cat.warn("Unable to decrypt property " + encryptedKey + ": " + e.getMessage(), e);
             return null;
         }
     }

	@Override
	public void setStateValue(String sKey, Object vValue) {
		setStateValue(sKey, vValue, true);
	}

	@Override
	public void setStateObject(String sKey, Object vValue) {
		setStateValue(sKey, vValue);
	}

	@Override
	public void setStateValue(String sKey, Object vValue, boolean log) {
		if (sKey == null)
			throw new IllegalArgumentException(ModuleCore.resources.get(
					"autogen.test.TestExec.str.10")); 
		// Inside a VSE server, state-change events are raised only when info logging is enabled
		// and no load test is running.
		if (VSE_HELPER.isInVSEServer(this) && (!VSE_HELPER.isInfoEnabled() || LoadTestSupport.isLoadTesting())) {
			log = false;
        }

		notePropChange(sKey);
		// Setting a key to null removes it, so a state map never holds null values.
		if (vValue == null) {
			state.remove(sKey);
			if (log)
				raiseEvent(TestEvent.EVENT_SETPROP, sKey, REMOVED, false);
		} else {
			state.put(sKey, vValue);
			if (cat.isDebugEnabled())
				cat.debug("setStateValue '" + sKey + "' to '" + vValue + "'");
			if (log)
				raiseEvent(TestEvent.EVENT_SETPROP, sKey, PropertyUtils
						.getStringForProperty(vValue), false);
		}
		// History sees every set, including removals, even when no event is logged.
		getModelExecHistory().notifyPropSet(sKey, vValue);
	}

	private static final String REMOVED = ModuleLegacy.resources.get("test.texec.removed");

	@Override
	public void removeState(String sKey) {
		notePropChange(sKey);
		Object v = state.remove(sKey);
		if (cat.isDebugEnabled())
			cat.debug("removeStateValue '" + sKey + "'");
		if (v != null) {
			// This uses the same VSE condition as setStateValue, but here the event fires only
			// when a key was actually removed.
			if (!VSE_HELPER.isInVSEServer(this) || (VSE_HELPER.isInfoEnabled() && !LoadTestSupport.isLoadTesting()))
				raiseEvent(TestEvent.EVENT_SETPROP, sKey, REMOVED, false);
		}
	}

    @Deprecated
	public void removeStatePropsStartingWith(String prefix) {
	    // Empty prefixes are ignored, so the whole state map can't be cleared this way.
	    if(StrUtil.isEmpty(prefix))
	        return;
	    // No events are raised for these removals
	    int originalSize = state.size();
	    Set<String> keys = state.keySet();
	    for (Iterator<String> i = keys.iterator(); i.hasNext();) {
	        String key = i.next();
	        if(key.startsWith(prefix)){
	            i.remove();
	        }
	    }
	    if(cat.isTraceEnabled())
	        cat.trace("Original size "+originalSize+" size now "+state.size());
	}

	@Override
	public void setStateValues(Map props, boolean log) {
		setStateValues(props, log, true);
	}

	@Override
	public void setStateValues(Map props, boolean log, boolean parseInState) {
		Iterator<?> i = props.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<?, ?> me = (Map.Entry<?, ?>) i.next();
			String key = me.getKey().toString();
			Object value = me.getValue();
			// Only String values are substituted, and keys are substituted too. A key like
			// "{{p}}.x" is therefore stored under its resolved name.
			if((value instanceof String)&& parseInState){
				// Pass through a minimal substitution block
				value = parseInState(value.toString());
			}
			// Pass through a minimal substitution block
			if(parseInState)
				key = parseInState(key);
			setStateValue(key, value, log);
		}
	}

	public void setStateValues(ParameterList props, boolean log) {
		// For ParameterList input, keys and values are always substituted; there is no switch to
		// turn this off.
		if (props == null || props.size() == 0)
			return;
		Enumeration<Parameter> e = props.terms();
		while (e.hasMoreElements()) {
			Parameter p = e.nextElement();

			String key = parseInState(p.getKey());
			String value = parseInState(p.getValue());
			setStateValue(key, value, log);
		}
	}

	@Override
	public Map<String, Object> getAllState() {
		// Returns a copy, so callers can iterate or change it without affecting the live state.
		return new ConcurrentHashMap<String, Object>(state);
	}

	public Map<Serializable, Serializable> getAllSerializableState() {
		return getAllSerializableState(false);
	}

	/**
	 * @param testEachKeyValuePair
	 *            if TRUE, then each key/value pair will be tested..which can be
	 *            specially expensive.
	 * @return a map of serializable keys and values.
	 */
	public Map<Serializable, Serializable> getAllSerializableState(
			boolean testEachKeyValuePair) {
		Map<Serializable, Serializable> map = new HashMap<Serializable, Serializable>();
		StringBuilder nonSerRootObjs = new StringBuilder();
		for (Map.Entry<?, ?> entry : getAllState().entrySet()) {
			Object key = entry.getKey();
			Object value = entry.getValue();
			if (key instanceof Serializable && value instanceof Serializable) {
				// Each pair is test-written into a throwaway stream. A failing pair is left out of
				// the result instead of failing the whole call.
				if (testEachKeyValuePair) {
					try {
						ObjectOutputStream oos = new ObjectOutputStream(
								new ByteArrayOutputStream());
						try {
							oos.writeObject(key);
						} catch (NotSerializableException nse) {
							cat
									.info("The key "
											+ key
											+ " was found to be not serializable, which is pretty weird coz its supposed to be a String");
							continue;
						}
						try {
							oos.writeObject(value);
						} catch (NotSerializableException nse) {
							cat.info("The value for key " + key + " (" + value
									+ ") was found to be not serializable");
							continue;
						}
					} catch (IOException ioe) {
						// Any other IOException is treated as unexpected and stops the copy.
						throw new RuntimeException(ioe);
					}
				}
				map.put((Serializable) key, (Serializable) value);
			} else {
				String message;
				if (!(key instanceof Serializable)
						&& !(value instanceof Serializable)) {
					message = ModuleCore.resources.get(
							"autogen.test.TestExec.str.11", new Object[]{key, value}); 
				} else if (!(key instanceof Serializable)) {
					message = ModuleCore.resources.get(
							"autogen.test.TestExec.str.12", new Object[]{key, value});
				} else {
					message = ModuleCore.resources.get(
							"autogen.test.TestExec.str.13", new Object[]{key, value});
				}
				nonSerRootObjs.append(message).append("; "); //$NON-NLS-1$
			}
		}
		if (nonSerRootObjs.length() > 0) {
			cat.debug("TestExec.getAllSerializableState(), currentNodeName="
					+ getCurrentNodeName() + ", non-serializable entries="
					+ nonSerRootObjs.toString());
		}
		return map;
	}

	/**
	 * Maximum nesting depth for substitution; the default is 32, or "lisa.testExec.parse.maxDepth"
	 * when that property is set.
	 */
	public static final int MAX_DEPTH = StrUtil.safeIntValue(System.getProperty("lisa.testExec.parse.maxDepth", null),32); //$NON-NLS-1$

	private Boolean shootBlanks;

	@Override
	public boolean isShootBlanks() {
		// The blank-on-missing flag is read once and cached. Changing "lisa.props.blankOnMissing"
		// later in the run has no effect.
		if (shootBlanks == null) {
			shootBlanks = getStateBoolean("lisa.props.blankOnMissing", false)
					? Boolean.TRUE
					: Boolean.FALSE;
		}
		return shootBlanks;
	}

	public static boolean hasState(StringBuffer sContent) {
		if (sContent == null)
			return false;
		return hasState(sContent.toString());
	}

	public static boolean hasState(StringBuilder sContent) {
		if (sContent == null)
			return false;
		return hasState(sContent.toString());
	}

	/**
	 * True only when a "{{" is followed later by a "}}". "{{}}" is true; "}}{{" and "{{x}" are
	 * false.
	 */
	public static boolean hasState(String sContent) {
		if (sContent == null || sContent.length() == 0)
			return false;
		for (int i = 0; i < sContent.length() - 1; i++) {
			if (sContent.charAt(i) == '{' && sContent.charAt(i + 1) == '{')
				for (int j = i + 2; j < sContent.length() - 1; j++)
					if (sContent.charAt(j) == '}' && sContent.charAt(j + 1) == '}')
						return true;
		}
		return false;
	}

	public static String parseInState(String sContent, Map state) {
		return parseInState(sContent, state, false);
	}

	public static String parseInState(String sContent, Map state,
			boolean warnIfNotSubstituted) {
		if (StrUtil.isEmpty(sContent))
			return sContent;
		// Anything shorter than "{{x}}" (5 characters) can't hold a complete reference, so it is
		// returned as is.
		if (sContent.length() < 5)
			return sContent;

		StringBuilder sb = new StringBuilder(sContent);
		INSTANCE.parseInState(sb, state, null, false, false,
				warnIfNotSubstituted, 0);

		return sb.toString();
	}

	/**
	 * Executes predeclared variables and predefined java code. Variables
	 * are loaded in and accessible from this instance.
	 * 
	 * @param script
	 *            expression to execute
	 * @return object result of expression
	 */
	@Override
	@Deprecated
	public Object exececuteExpression(String script) {
		return executeExpression(script);
	}

	/**
	 * Executes predeclared variables and predefined java code. Variables
	 * are loaded in and accessible from this instance. Parses state on expression
	 * before executing it.
	 * 
	 * @param script
	 *            to execute
	 * @return object result of expression
	 * @throws EvalError
	 *             error occur on script execution
	 */
	@Deprecated
	public Object exececuteScript(String script) throws EvalError {
		return executeScript(script);
	}

	/**
	 * Executions predeclared variables and predefined java code. Variables
	 * are loaded in and accessible from this instance.
	 * 
	 * @param script
	 *            expression to execute
	 * @return object result of expression
	 */
	public Object executeExpression(String script) {
		Object r = com.obvelor.lisa.test.ScriptExecHandler.execExpression(script,
				state, this);
		return r;
	}

	/**
	 * Executions predeclared variables and predefined java code. Variables
	 * are loaded in and accessible from this instance. Parses state on
	 * expression before executing it.
	 * 
	 * @param script
	 *            to execute
	 * @return object result of expression
	 * @throws EvalError
	 *             error occur on script execution
	 */
	public Object executeScript(String script) throws EvalError {
		script = parseInState(script);
		Object r = com.obvelor.lisa.test.ScriptExecHandler.executeScript(this,
				script);
		return r;
	}

	@Override
	public String parseInState(String sContent) {
		return parseInState(sContent, false);
	}

	public String parseInState(String sContent, boolean warnIfNotSubstituted) {
	    if (StrUtil.isEmpty(sContent)) {
            return sContent;
        }

	    // A new parser is created on every call.
	    ParseInState fastParser = new ParseInState(this);
	    String s = fastParser.parseInState(sContent, state, this, isShootBlanks(), warnIfNotSubstituted, 0);
        return s;
	}

	/**
	 * Same as parseInState(sContent), with transformer applied to (key, value) of each property put
	 * in the text, for example to encode values placed in a URL.
	 */
	public String parseInState(String sContent, java.util.function.BiFunction<String, String, String> transformer) {
	    if (StrUtil.isEmpty(sContent)) {
            return sContent;
        }
	    return new ParseInState(this, transformer).parseInState(sContent, state, this, isShootBlanks(), false, 0);
	}

	@Override
	@Deprecated
	public void parseInState(StringBuffer sContent) {
		parseInState(sContent, false);
	}

	@Override
	public void parseInState(StringBuilder sContent) {
		parseInState(sContent, false);
	}

	@Deprecated
	public void parseInState(StringBuffer sContent, boolean warnIfNotSubstituted) {
		// The StringBuffer contents are replaced in place with the substituted text.
		StringBuilder sb = new StringBuilder(sContent);
		parseInState(sb, state, this, isShootBlanks(), false,
				warnIfNotSubstituted, 0);
		sContent.setLength(0);
		sContent.append(sb.toString());
		return;
	}

	public void parseInState(StringBuilder sContent, boolean warnIfNotSubstituted) {
		parseInState(sContent, state, this, isShootBlanks(), false,
				warnIfNotSubstituted, 0);
	}

	/**
	 * A suggestion to not parse inside parse causing complete Exception from
	 * parse inside of parse
	 * 
	 * @param sContent
	 * @param allowNesting
	 * @return
	 */
	public String parseInStateControlNesting(String sContent, boolean allowNesting) {
		if (!hasState(sContent)) {
			return sContent;
		}
		StringBuilder sb = new StringBuilder(sContent.length() * 2);
		sb.append(sContent);
		// With nesting disallowed, the parse runs as a single last pass.
		parseInState(sb, state, this, isShootBlanks(), !allowNesting, false, 0);
		return sb.toString();
	}

	void parseInState(StringBuilder sContent, Map<?, ?> state, TestExec ts,
			boolean shootBlanks, boolean lastTime, boolean warnIfNotSubstituted,
			int depth) {
	    
	    ParseInState fastParser = new ParseInState(this);
	    fastParser.parseInState(sContent, state, ts, shootBlanks, warnIfNotSubstituted, depth);
	}

	String doVSEProp(Map<?, ?> state, String sProperties) {
        String propName = sProperties.substring(1, sProperties
				.indexOf(';')); 
		Object v = getStateObject(propName, state);
		
        // Apply the various replacement strategies to the null or empty string property value
        // - the string will always be present at this point
		if (v == null || StrUtil.isEmpty(v.toString()))
            v = substituteOriginalValue(sProperties, v);
	    
		String putIn = (v == null) ? null : v.toString();
		return putIn;
	}

	private Object substituteOriginalValue(String sProperties, Object v) {
        if (cat.isDebugEnabled())
            cat.debug("Dereferencing magic string " + sProperties + " got null or empty back from state map ");
        if (VSE_FALLBACK.booleanValue()) {
            if (!sProperties.contains("/*") || !sProperties.contains("*/")) {
                if (cat.isDebugEnabled()) {
                    cat.debug("We are in fallback mode, but we didn't find an original value in: " + sProperties);
                }
                return v;
            } else {
                int startOrigValue = sProperties.indexOf("/*") + 2;
                int endOrigValue = sProperties.lastIndexOf("*/");
                String origValue = sProperties.substring(startOrigValue, endOrigValue);
                if (cat.isDebugEnabled())
                    cat.debug("We are in fallback mode so we will return the original value " + origValue);
                v = origValue;
            }
        }
        return v;
    }

	private static final String MAGIC_STRING_PROPERTY_REF = "^=\\w([\\w-]*\\w)?;/\\*.*\\*/"; //$NON-NLS-1$
	static final Pattern magicStringPropertyRefPattern = Pattern
	.compile(MAGIC_STRING_PROPERTY_REF);

	/**
	 * Collects the names inside each {{...}} pair into keyList. Extra opening braces are skipped,
	 * so "{{{a}}" yields "a". Tokens containing '=' are not added, and duplicates are added as
	 * often as they appear.
	 */
	public static void getKeysFromString(Collection keyList, String sContent) {
		if (StrUtil.isEmpty(sContent)) {
			return;
		}

		StringBuffer tok = new StringBuffer();
		char ch;
		int size = sContent.length();
		for (int start = 0; start < size - 1; start++) {
			ch = sContent.charAt(start);
			boolean idk = false;
			char chn = sContent.charAt(start + 1);
			if (ch == '{') {
				if (chn == '{')
					idk = true;

			}
			if (idk) {
				while (sContent.length() > start + 2 && sContent.charAt(start + 2) == '{')
					start++;
				boolean found = false;
				int end;
				for (end = start + 2; !found && end + 1 < size; end++) {
					if (sContent.charAt(end) == '}' && sContent.charAt(end + 1) == '}') {
						found = true;
					} else {
						tok.append(sContent.charAt(end));
					}
				}
				if (found) {
					String addThisKey = tok.toString();
					int equalIndex = addThisKey.indexOf('=');
					if (equalIndex == -1)
						keyList.add(addThisKey);
					tok.setLength(0);
					// This moves start to the closing brace; the loop increment then steps past
					// it.
					start += end - start;
				}
			}
		}
	}

	/**
	 * Input shorter than 4 characters is returned untrimmed. Otherwise the text is trimmed, and
	 * the braces are removed only when both "{{" and "}}" are present.
	 */
	public static String stripKeyNotation(String keyString) {
		if (keyString == null || keyString.length() < 4)
			return keyString;
		keyString = keyString.trim();
		if (keyString.startsWith("{{") && keyString.endsWith("}}")) { //$NON-NLS-1$//$NON-NLS-2$
			keyString = keyString.substring(2, keyString.length() - 2);
		}
		return keyString;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (String sKey : state.keySet()) {
			Object o = state.get(sKey);
			if (o != null) {
				sb.append(sKey).append("=").append(o.toString()) //$NON-NLS-1$
						.append("<BR>\n"); //$NON-NLS-1$
			} else {
				sb.append(sKey).append("=").append("null").append("<BR>\n"); //$NON-NLS-1$
			}
		}
		return sb.toString();
	}

	public Map getStateHTTPCookies() {
		Map<String, Object> m = new ConcurrentHashMap<String, Object>();
		for (String key : state.keySet()) {
			if (key.startsWith("LISA_COOKIE_")) { //$NON-NLS-1$
				m.put(key, state.get(key));
			}
		}
		return m;
	}

	@Override
	public String[] getStateProps() {
		// This is an array snapshot of the keys at the time of the call.
		return state.keySet().toArray(new String[0]);
	}

	public TestCaseInfo getDesignTimeInfo() {
		return (TestCaseInfo) getStateValue("lisa.designtime.testcaseinfo");
	}

	public boolean isPassedFromParentTest() {
		if (getStateValue(FROM_PARENT_TEST_MARKER_KEY) != null) {
			return true;
		}
		return false;
	}

	public void destroyLocalDataSets() {
		for (DataSet ds : getLocalDataSets().values()) {
			try {
				ds.destroy();
			} catch (Throwable tw) {
				cat.info("Error doing destroy() on data set: " + tw.getMessage(), tw);
			}
		}
	}

	public ModelExecStateParser getStateParser() {
		return new ModelExecStateParser() {
			public String parseInState(CharSequence sequence) {
				return TestExec.this.parseInState(sequence
						.toString());
			}

			public boolean hasState(CharSequence sequence) {
				return TestExec.hasState(sequence.toString());
			}
		};
	}

	private static final Boolean VSE_FALLBACK = Boolean.valueOf(System.getProperty("lisa.vse.fallback.to.original.value", "true"));

	/**
	 * The map a running filter registered to learn which properties it changed: property name to
	 * the value it had before its first change.
	 */
	private volatile Map<String, String> propChangedMap;

	public void registerPropChangedMap(Map<String, String> m) {
		propChangedMap = m;
	}

	public void unregisterPropChangedMap() {
		propChangedMap = null;
	}

	private void notePropChange(String sKey) {
		Map<String, String> m = propChangedMap;
		if (m != null && !m.containsKey(sKey))
			m.put(sKey, getStringValue(state.get(sKey)));
	}

	/**
	 * @return the text shown for a state value; null shows as an empty string
	 */
	public String getStringValue(Object o) {
		if (o == null || NULL_VALUE.equals(o))
			return "";
		return PropertyUtils.getStringForProperty(o);
	}

	/**
	 * Resolves {{...}} references against the system properties only.
	 */
	public static String parseWithoutState(String sContent) {
		return parseInState(sContent, new HashMap<String, Object>());
	}

	private transient TestExecInfo info;

	public synchronized TestExecInfo getTestExecInfo() {
		if (info == null)
			info = new TestExecInfo(this);
		return info;
	}

	/**
	 * The facts about an execution that its history records.
	 */
	public static class TestExecInfo {
		private final TestExec ts;

		TestExecInfo(TestExec ts) {
			this.ts = ts;
		}

		public boolean isInVSEServer() {
			return VSE_HELPER.isInVSEServer(ts);
		}

		public TestCase getTestCase() {
			return ts.getTestCase();
		}

		public String getUniqueId() {
			return ts.getUniqueId();
		}

		public String getStagingUniqueId() {
			return ts.getStagingUniqueId();
		}

		public String getRun() {
			return ts.getRun();
		}

		public String getSimName() {
			return ts.getSimName();
		}

		public int getInstance() {
			return ts.getInstance();
		}

		public int getRobot() {
			return ts.getRobot();
		}

		public TestNode getCurrentNode() {
			return ts.getCurrentNode();
		}

		public TestEventMgr getTestEventMgr() {
			return ts.getTestEventMgr();
		}
	}

	@NonNls
	public static void main(String[] args) throws Exception {
		   TestExec ts = makeSimpleTestExec();
		   ts.parseInState("{{LISA_HOME}}");
	}
	
	private static final int MAX_LONG_DESC = StrUtil.safeIntValue(System.getProperty("lisa.te.maxLongDesc"), 1048576);
	private static EventAccumulator cycleStartAccumulator;
	static{
		int appId=Environment.getAppId();
		// The cycle metric is registered only for app ids 1 and 8; elsewhere startupTest skips the
		// count.
		if(appId==1||appId==8){
			cycleStartAccumulator = new EventAccumulator();
			Environment.registerMetric(MetricRegistry.name(Simulator.class, new String[]{"cycles","cyclesStartedInLastHour"}), cycleStartAccumulator);
		}
	}
}

package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetDatabase;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.AssetVisitor;
import com.obvelor.lisa.asset.DefaultSaveCallback;
import com.obvelor.lisa.asset.HierarchicalAssetDatabase;
import com.obvelor.lisa.coordinator.Instance;
import com.obvelor.lisa.coordinator.LoadTestSupport;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.lisaint.JvmInfo;
import com.obvelor.lisaint.PathfinderSupport;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.GUID;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrDateUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.ThreadDumper;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.advice.AssertionRuntimeAdvice;
import com.obvelor.util.advice.FilterRuntimeAdvice;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A test case consists of a series of test Nodes. This class is the base for all test nodes.
 *
 */
public abstract class TestNode extends com.obvelor.util.test.TestNode implements IWriteXML, NamedType, CloneImplemented, NameGenerator
{
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
	private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper( VSEHelper.class );
	private static final String REQUESTED = ModuleLegacy.resources.get("test.tn.sleep2");
	private static final String SLEPT = ModuleLegacy.resources.get("test.tn.sleep");

	// formats the millisecond value of the property in the largest whole unit (s, m or h)
	private static String getTTTerm(String s, int def)
	{
		// Reads the system property as milliseconds and falls back to def. The unit is raised only
		// while the value divides exactly. 90000 gives "90s" (not a whole number of minutes),
		// 120000 gives "2m", 7200000 gives "2h", and 1500 stays "1500" with no suffix.
		int i = TestExec.convertStateInt(System.getProperty(s), def);
		String suffix = "";
		if ( i % 1000 == 0 ) {
			i /= 1000;
			suffix = "s";
			if ( i % 60 == 0 ) {
				i /= 60;
				suffix = "m";
				if ( i % 60 == 0 ) {
					i /= 60;
					suffix = "h";
				}
			}
		}
		return String.valueOf(i) + suffix;
	}
	private static String getTTSpec(String prefix, int defWaitMin, int defWaitMax)
	{
		String min = getTTTerm(prefix + ".min.millis", defWaitMin);
		String max = getTTTerm(prefix + ".max.millis", defWaitMax);
		// Equal bounds give a single term such as "0", otherwise a range. The defaults 500 and
		// 1000 give "500-1s".
		return min.equals(max) ? min : min + "-" + max;
	}

	@NonNls
	private static final String OVERLOADED   = "SimulatorOverloaded";

	/**
	 * Category for logging statements
	 */
	protected static Log cat         = LogFactory.getLog("com.obvelor.lisa.test.TestNode");
	protected static Log stepLogger  = LogFactory.getLog("com.obvelor.lisa.test.StepLogger");
	
	/**
	 * Name of <code>Documentation</code> tag
	 */
	public static final String DOC_TAG = "Documentation";
	public static final String GRAPH_X_TAG = "graphx";
	public static final String GRAPH_Y_TAG = "graphy";
	public static final String REMOTE_SERVER_TAG = "remoteServer";

	public static final String EXTRAS_TAG = "extras";

	/**
	 * Unique key for lookups
	 */
	private String pk = new GUID().toString();
	/**
	 * Index of this node within the test case's nodes.
	 */
	protected int    ordinal = -1;
	/**
	 * Name of step
	 */
	protected String name;
	/**
	 * Message printed to logs
	 */
	protected String log;
	/**
	 * Indicates if the step results should not be shown in output
	 */
	protected boolean quiet;
	/**
	 * Documentation of step
	 */
	protected String docs;
	/**
	 * Class name of the node type
	 */
	protected String type;
	/**
	 * Next node to run
	 */
	protected String elseNode;
	/**
	 * Indicates if the step should use filters
	 */
	protected boolean useFilters = true;
	/**
	 * Version of the step
	 */
	protected int version = 1;
	private String uid = null;

	public enum FILTER_RUN_TYPE {
		PRE,
		POST
	}
	
	public enum ASSERT_FILTER_TYPE {
		GLOBAL,
		STEP
	}

	/**
	 * Default think spec
	 */
	public static String DEF_THINK_SPEC = getTTSpec("lisa.tm.def", 500, 1000);
	public static String DEF_SYS_THINK_SPEC = getTTSpec("lisa.tm.sys", 0, 0);
	/**
	 * Think time specification
	 */
	protected String thinkSpec;
	/**
	 * Remote server setting
	 */
	protected String remoteServer;
	/**
	 * X and Y position on graph view
	 */
	private int      graphx = -1, graphy = -1;
	/**
	 * List of assertions of this step
	 */
	private List<Assertion> assertions = new ArrayList<Assertion>();
	/**
	 * List of filters for this step
	 */
	private Vector<FilterInterface>  filters = new Vector<FilterInterface>();
	/**
	 * List of random datasets for this step
	 */
	private Vector<String> randList = new Vector<String>();
	/**
	 * List of each the dataset for the step
	 */
	private Vector<String> dataSets = new Vector<String>();
	/**
	 * Extra parameters of the step
	 */
	private ParameterList extras = null;
	/**
	* Evaluated version of extras.
	*/
	private transient ParameterList evaluatedExtras = null;

	/**
	 * The TestCase this is a part of
	 */
	protected TestCase test;

	private static int OVERLOAD_THRESHOLD = Integer.parseInt(
														System.getProperty("lisa.overloadThreshold", "1000"));

	private AssertionRuntimeAdvice assertionRuntimeAdvice = new AssertionRuntimeAdvice(this);
	private FilterRuntimeAdvice filterRuntimeAdvice = new FilterRuntimeAdvice(this);

	private static final Random random = new Random(System.currentTimeMillis());
	private static final String THINK_FOR = ModuleLegacy.resources.get("thinkfor");
	private static final String NO_PICKUP = ModuleLegacy.resources.get("test.tn.nopickup");
	public static final int NUM_FILTERS_WARNING_THRESHOLD = Integer.parseInt(System.getProperty("lisa.numFilters.warning", "100"));
	public static final int NUM_ASSERTS_WARNING_THRESHOLD = Integer.parseInt(System.getProperty("lisa.numAsserts.warning", "100"));
	private static final boolean FAIL_TEST_IF_THRESHOLD_EXCEEDED = StrUtil.safeBooleanValue(System.getProperty("lisa.exception.on.num.exceeded"), true);

	/**
	 * Creates the node, sets the default think time spec
	 * and turns off quiet.
	 */
	public TestNode()
	{
		// use full class name
		type = this.getClass().getName();
		thinkSpec = DEF_THINK_SPEC;
		elseNode = "end";
		quiet = isQuietTheDefault();
	}

	/**
	 * Creates a copy of this node
	 *
	 * @return The copy of the node
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		try {
			// super.clone copies every field shallowly. The lists are replaced below so that a
			// clone's additions do not touch the original, but the list elements are still shared.
			TestNode n = (TestNode) super.clone();
			// make sure we add to the internal lists too
			n.pk = new GUID().toString();
			n.name = name;
			n.log = log;
			n.docs = docs;
			n.type = type;
			n.elseNode = elseNode;
			n.useFilters = useFilters;
			n.thinkSpec = thinkSpec;
			if ( assertions != null )
				n.assertions = new ArrayList<Assertion>(assertions);
			if ( filters != null )
				n.filters = new Vector<FilterInterface>(filters);
			if ( randList != null )
				n.randList = new Vector<String>(randList);
			if ( dataSets != null )
				n.dataSets = new Vector<String>(dataSets);
			n.test = test;
			return n;
		} catch ( Exception e ) {
			throw new CloneNotSupportedException(e.getMessage());
		}
	}
	/**
	 * Retrieves the name
	 *
	 * @return The name of the step
	 */
	public String getName()
	{
		return name;
	}

	public String getTestCaseName() {
		return (getTest() == null)? null: getTest().getName();
	}

	/**
	 * Sets the name of the step
	 *
	 * @param name The name of the step
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	/**
	 * Retrieves the pk
	 *
	 * @return The pk
	 */
	public String getPK()
	{
		return pk;
	}

	public int getOrdinal() {
		return ordinal;
	}

	/**
	 * Retrieves the log message
	 *
	 * @return The log message
	 */
	public String getLog()
	{
		return log;
	}
	/**
	 * Sets the log message
	 *
	 * @param log The log message
	 */
	public void setLog(String log)
	{
		this.log = log;
	}
	/**
	 * Retrieves the type of node
	 *
	 * @return The type of node
	 */
	public String getType()
	{
		return type;
	}
	/**
	 * Determines if this is an end node.
	 *
	 * @return true if the step is an end node
	 */
	public boolean isEndNode()
	{
		return false;
	}
	/**
	 * Retrieves the test case
	 *
	 * @return The test case
	 */
	public TestCase getTest()
	{
		return test;
	}
	/**
	 * Sets the test case
	 *
	 * @param test The test case
	 */
	public void setTest(TestCase test)
	{
		this.test = test;
	}
	/**
	 * Retrieve the quiet setting
	 *
	 * @return true if set to quiet
	 */
	public boolean isQuiet()
	{
		return quiet;
	}
	/**
	 * Sets the quiet attribute
	 *
	 * @param state The desired quiet state
	 */
	public void setQuiet(boolean state)
	{
		quiet = state;
	}
	/**
	 * The default setting for the quiet attribute
	 *
	 * @return The default quiet setting
	 */
	public boolean isQuietTheDefault()
	{
		return false;
	}
	/**
	 * Retrieves the next node
	 *
	 * @return The next node to execute
	 */
	public String getElseNode()
	{
		return elseNode;
	}
	/**
	 * Sets the elseNode
	 *
	 * @param n The name of the next node
	 */
	public void setElseNode(String n)
	{
		elseNode = n;
	}
	/**
	 * Sets the elseNode
	 *
	 * @param node The next node
	 */
	public void setElseNode(TestNode node)
	{
		elseNode = node.getName();
	}
	/**
	 * @return true if the step is using filters.
	 */
	public boolean isUsingFilters()
	{
		return useFilters;
	}
	/**
	 * Sets if the filters should be used.
	 *
	 * @param onOff true if the filters should be used
	 */
	public void setUsingFilters(boolean onOff)
	{
		useFilters = onOff;
	}

	/**
	 * @return the list of assertions.
	 * @deprecated use getAssertions. This method does nothing useful.
	 */
	@Deprecated
	public Vector<Assertion> getCheckResults()
	{
		return new Vector<Assertion>(assertions);
	}

	/**
	 * @return the list of assertions.
	 */
	public List<Assertion> getAssertions()
	{
		return assertions;
	}

	/**
	 * @return the think time spec.
	 */
	public String getThink()
	{
		return thinkSpec;
	}
	/**
	 * @return the node version.
	 */
	public int getVersion()
	{
		return version;
	}
	/**
	 * Sets the node version
	 *
	 * @param v The version
	 */
	protected void setVersion(String v)
	{
		version = StrUtil.safeIntValue(v, 1);
	}

	/**
	 * @return a string representation of the node's GUID.
	 */
	public String getUid()	{
		return uid;
	}

	/**
	 * @param uid the string of the GUID to use for the node.
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	public boolean canDeployToCS()
	{
		return true;
	}

	public boolean canDeployToVSE()
	{
		return false;
	}


	public ParameterList getExtraInfo()
	{
		return extras;
	}

	ParameterList getEvaluatedExtras()
	{
		return evaluatedExtras == null ? extras : evaluatedExtras;
	}

	public void setExtraInfo(ParameterList extras)
	{
		this.extras = extras;
	}

	/**
	 * A failure occurred raise NODE_FAILED event including option.
	 *
	 * @param ts TestExec
	 * @param nextNode Next node
	 * @param shortDesc Short description
	 * @param longDesc Long description
	 * @param throwable The throwable that caused the error
	 */
	public static void raiseNodeFailedEvent(TestExec ts, String nextNode, String shortDesc, String longDesc, Throwable throwable)
	{
		raiseNodeFailedEvent(ts, nextNode, shortDesc, longDesc, throwable, true);
	}

	/**
	 * A failure occurred raise NODE_FAILED event including option.
	 *
	 * @param ts TestExec
	 * @param nextNode Next node
	 * @param shortDesc Short description
	 * @param longDesc Long description
	 * @param throwable The throwable that caused the error
	 * @param parseProps true if properties should be parsed in the descriptions
	 */
	public static void raiseNodeFailedEvent(TestExec ts, String nextNode, String shortDesc, String longDesc, Throwable throwable, boolean parseProps) {
		// With no next node the failure is treated as fatal (event 20) and the next node is left
		// untouched.
		if (StrUtil.isEmpty(nextNode)) {
			// If the node is missing then consider it fatal
			ts.raiseEvent(TestEvent.EVENT_ERROR,
					ModuleCore.resources.get(
							"autogen.test.TestNode.str.3"),
					ModuleCore.resources.get(
							"autogen.test.TestNode.str.4"));
			return;
		}

		// Even for quiet nodes, allow the test to break out of loops...
		ts.setNextNode(nextNode);

		// Continue (quiet) only redirects. No failure event is raised for it.
		if (!nextNode.equals("continue (quiet)")) {
			if(throwable!=null){
				ts.raiseEvent(TestEvent.EVENT_ERROR, shortDesc, longDesc, throwable);
			} else {
				ts.raiseEvent(TestEvent.EVENT_ERROR, shortDesc, longDesc, parseProps);
			}
		}
	}

	/**
	 * Sets the think time specification
	 *
	 * @param t THe think time spec
	 */
	public void setThink(String t)
	{
		thinkSpec = t;
	}
	/**
	 * Retrieves the x position on the graph view
	 *
	 * @return The x position
	 */
	public int getGraphX()
	{
		return graphx;
	}
	/**
	 * Sets the x position on the graph view
	 *
	 * @param graphx The x position
	 */
	public void setGraphX(int graphx)
	{
		this.graphx = graphx;
	}
	/**
	 * Retrieves the y position on the graph view
	 *
	 * @return The y position
	 */
	public int getGraphY()
	{
		return graphy;
	}
	/**
	 * Sets the y position on the graph view
	 *
	 * @param graphy The y position
	 */
	public void setGraphY(int graphy)
	{
		this.graphy = graphy;
	}
	/**
	 * Sets the remote server.
	 *
	 * @param server URL of remote server
	 */
	public void setRemoteServer(String server)
	{
		remoteServer = server;
		// "local" is stored as null, so writeBaseXML omits the remote server element for it.
		if ( StrUtil.safeString(remoteServer).equals("local") )
			remoteServer = null;
	}
	/**
	 * Retrieves the remote server URL
	 *
	 * @return The remote server URL
	 */
	public String getRemoteServer()
	{
		return remoteServer;
	}

	/**
	 * Retrieves the filters
	 *
	 * @return List with filters.
	 */
	public Vector<FilterInterface> getFilters()
	{
		// Lazily recreates the list if it is null. The same holds for randList and dataSets below.
		if ( filters == null )
			filters = new Vector<FilterInterface>();
		return filters;
	}

	public List<FilterInterface> getFiltersAsList()
	{
		// Returns a snapshot copy. Later changes to filters are not reflected in it, and the copy
		// cannot be modified.
		return Collections.unmodifiableList(new ArrayList<FilterInterface>(getFilters()));
	}

	/**
	 * Retrieves the random lists
	 *
	 * @return List with random datasets.
	 */
	public Vector<String> getRandLists()
	{
		if ( randList == null )
			randList = new Vector<String>();
		return randList;
	}

	/**
	 * Retrieves the data sets
	 *
	 * @return List with data sets.
	 */
	public Vector<String> getDataSets()
	{
		if ( dataSets == null )
			dataSets = new Vector<String>();
		return dataSets;
	}

	/**
	 * Retrieves the documentation
	 *
	 * @return The documentation
	 */
	public String getDocumentation()
	{
		return docs;
	}

	/**
	 * Sets the documentation string
	 *
	 * @param doc The documentation
	 */
	public void setDocumentation(String doc)
	{
		docs = doc;
	}

	/**
	 * Initialize abstract method to handle individual Node processing needs
	 * @param test
	 * @param node
	 */
	public abstract void initialize(TestCase test, Element node) throws TestDefException;

	/**
	 * All XML data is either child data or attributes. Certain node types can
	 * get by just implementing the attributes but anything that needs child
	 * data has to implement this.
	 *
	 * @param pw Where to write the data.
	 */
	public void writeSubXML(PrintWriter pw)
	{
		throw new IllegalArgumentException(ModuleCore.resources.get("autogen.test.TestNode.str.5", this.getClass().getName()));
	}

	/**
	 * executes a node doing anything specific to the type of node
	 *
	 * @param ts the TestExec for this test sequence
	 * @throws TestRunException if an error occurs.
	 */
	protected abstract void execute(TestExec ts) throws TestRunException;

	/**
	 * Prepares the node for execution.
	 *
	 * @param test The test case
	 * @throws LisaException if an error occurs.
	 */
	public void prepare(TestCase test) throws LisaException
	{
	}

	/**
	 * Destroys the node
	 *
	 * @param ts The TestExec for this test sequence
	 */
	public void destroy(TestExec ts)
	{
	}

	/**
	 * This method handles any global elements, such as filters and then calls
	 * the execute() method which is overriden for any functional activity
	 * specific to the type of node.
	 *
	 * @param ts TestExec The test sequence
	 * @throws TestRunException if an error occurs.
	 */
	public void executeNode(TestExec ts) throws TestRunException
	{
		// Outer profiler covering the whole step. Its finish runs even when execution throws.
		Profiler p=null;
		try {
			  p = Profiler.start(this, ModuleCore.resources.get(
			   "autogen.test.TestNode.str.6",
			   getName()),
			   true);
			String savedThreadName = "";
			// Thread names are changed only when thread dumps are being taken and no load test is
			// running. The saved name is restored in the finally block below.
			final boolean changeThreadName = ThreadDumper.isDumpingThreads() && !LoadTestSupport.isLoadTesting();
			if (changeThreadName) {
				savedThreadName = Thread.currentThread().getName();
			}
			try {
				// Undoubted terrible hack but can't think of another way to associate a command with the thread that's running it
				if (changeThreadName) {
					String name = savedThreadName + " step '" + getName() + "' class " + this.getClass().getName();
					Thread.currentThread().setName(name);
				}
				ts.setContextClassLoader();
				// See if we are part of a synchpoint (if we are wait until the rest of the band of brothers gets here
				SyncPointCompanion.processSyncPoints(ts, this);
				// Clears any next node left by the previous step, so a non-null value later on
				// means this step, a filter or an assertion chose it.
				ts.setNextNode(null);
				
				// mutable branching happens here.
				String alt;
				// A non-null return means a data set ended and named a step to jump to. A
				// different step is taken at once, before events, filters, think time and
				// execution.
				if ( (alt = modifyVariables(ts)) != null ){
					
					// the value of the variable has changed. this will allow to pick where in the
					// scenario to go before processing the step.
					if ( !alt.equals(getName()) ) {
						String logMsg = ModuleLegacy.resources.get("test.tn.dsnode") + " " + alt;
						ts.log(logMsg);
						String msg = ModuleLegacy.resources.get("test.tn.dsnode.resp") + " " + alt;
						ts.setLastResponse(msg);
						ts.setNextNode(alt);
						return;
					}
					else {
						cat.warn("A data set ended on step " + getName() + " and set the next step to be this step (" + getName() + ").  Is this expected? It could lead to a looping test case that never ends, better to have the staging document execute the test many times.");
					}
				}

				if (cat.isDebugEnabled()) {
					cat.debug("Raising nodeExec event for " + name + " quiet = " + quiet);
				}
				// Event 15 marks the start of the step. It is raised before filters and think
				// time, so a pre-filter that branches still follows it.
				ts.raiseEvent(TestEvent.EVENT_NODEEXEC, name, log, true, quiet);

				processLogMessage(ts);

				// filters
				if (doPreFilters(ts)) return;

				processThinkTime(ts, thinkSpec, name, THINK_FOR, quiet);
				if ( Environment.isL2w() ) {
					raiseStartStepEvent(ts);
				}
				try {
					PathfinderSupport.startTracking(ts, this);
					// Resets the step's own response time so that recordResponseTime can tell
					// whether execute() reported one.
					ts.initLastNodeReponseTime();
					long startTime = System.currentTimeMillis();
					// Call the step
					Profiler execProfiler = Profiler.start(this, "execute");
					try {
						execute(ts);
					} finally {
						if (execProfiler != null) {
							execProfiler.finish(ts);
						}
					}
					// Record the response time unless the step recorded its own
					recordResponseTime(ts, startTime);
				} finally {
					PathfinderSupport.stopTracking(ts, this);
				}
				
				// Run the post filters
				if (doPostFilters(ts)) return;
				
				// Extras are re-evaluated against the state after execution, so getEvaluatedExtras
				// reflects this run. The previous result is cleared when there are none.
				processAnyExtras(ts);

				String next = ts.getNextNode();

				// Assertions run only when no branch has been chosen yet, or the choice is a
				// continue marker.
				if (next == null || next.equalsIgnoreCase("continue") || next.equalsIgnoreCase("continue (quiet)")) {
					boolean hit = runAssertions(ts);
					// Logs that no assertion fired, unless the test is ending or the step runs in
					// a VSE server with info logging off.
					if (!hit && (!ts.isTestEnding()) && (!(VSE_HELPER.isInVSEServer(ts) && !VSE_HELPER.isInfoEnabled()))) {
						ts.log(NO_PICKUP, log);
					}
				}

				// An unset next step or "continue" falls through to the else node.
				final String next3 = ts.getNextNode();
				// An unset next node, or a remaining continue marker, falls back to elseNode. A
				// null elseNode leaves it null.
				if (ts.getNextNode() == null || next3.equalsIgnoreCase("continue") || next3.equalsIgnoreCase("continue (quiet)")) {
					ts.setNextNode(elseNode);
				}
			} catch (InterruptedException ex) {
				ts.raiseEvent(TestEvent.EVENT_NODEMSG, name, ex.toString());
				Thread.currentThread().interrupt();
			} catch (TestRunException e) {
				cat.error("TestNode caught an exception: " + e.getMessage(), e);
				throw e;
			} catch (Exception e) {
				cat.error("TestNode caught an exception: " + e.getMessage(), e);
				throw new TestRunException(name, e.toString(), e);
			} finally {
				if (changeThreadName) {
					Thread.currentThread().setName(savedThreadName);
				}
			}
			// Skipped whenever an exception propagates or an early return was taken above.
			ts.nodeExecEnded(this);
		} finally {
		  if(p!=null) p.finish(ts);
		}
	}

	private void processLogMessage(TestExec ts) {
		if(stepLogger.isDebugEnabled()) {
			if(!StrUtil.isEmpty(log)) {
				StringBuilder sb = new StringBuilder(128);
				sb.append("LOG ");
				sb.append(ts.getTestCase().getName()).append(",");
				sb.append(ts.getRun()).append(",");
				sb.append(ts.getSimName()).append(",");
				sb.append(ts.getInstance()).append(",");
				sb.append(ts.getRobot()).append(",");
				sb.append(ts.parseInState(log));
				stepLogger.debug(sb.toString());
			}
		}
	}

	private void recordResponseTime(TestExec ts, long startTime) {
		long ourRecordedResponseTime = System.currentTimeMillis() - startTime;
		long stepRecordedResponseTime = ts.getLastNodeResponseTime();
		// A value of -1 means execute() did not record its own time. Only then is the measured
		// wall time raised as event 18.
		boolean theStepRecordedItsOwnTime = stepRecordedResponseTime != -1;
		if (cat.isDebugEnabled())
			cat.debug("Actual exec time for "+getName()+" was "+ourRecordedResponseTime+(theStepRecordedItsOwnTime?
					ModuleCore.resources.get("autogen.test.TestNode.str.9",stepRecordedResponseTime):""));
		if(!theStepRecordedItsOwnTime) {
			if (cat.isTraceEnabled()){
				cat.trace("Raising event 18");
			}
			ts.raiseEvent(TestEvent.EVENT_EXECTIME, getName(), String.valueOf(ourRecordedResponseTime), false, quiet);
		}
	}

	private void processAnyExtras(TestExec ts) {
		if (extras != null && extras.size() > 0) {
		  // Each extra's value is resolved through the state. The keys are kept as they are.
		  evaluatedExtras = new ParameterList(false);
		  for (Parameter parameter : extras) {
			evaluatedExtras.addParameter(new Parameter(parameter.getKey(), ts.parseInState(parameter.getValue())));
		  }
		} else {
		  evaluatedExtras = null;
		}
	}

	private boolean runAssertions(TestExec ts) throws TestRunException {
		long startTime = System.currentTimeMillis();
		try {
		    // Iterates over a snapshot so that changes to the step's list during execution do not
		    // disturb the loop.
		    List<Assertion> stackLocalCopyOfAssertions = new ArrayList<Assertion>(assertions);
		    boolean hit = runAssertionsInList(ASSERT_FILTER_TYPE.STEP, ts, stackLocalCopyOfAssertions);
			// A hit on a step assertion skips the global assertions. End-type steps never run
			// global assertions.
			if (hit) return hit;
			if (isNodeEndType()) return false;
			hit = runAssertionsInList(ASSERT_FILTER_TYPE.GLOBAL, ts, test.getAssertionsAsList());
			return hit;
		} finally {
			if (cat.isDebugEnabled()) {
				cat.debug("All assertions for "+name+" took "+(System.currentTimeMillis()-startTime)+"ms");
			}

			// Checked in finally, so an oversized assertion list fails the step even after the
			// assertions ran. This happens when lisa.exception.on.num.exceeded is true, its
			// default.
			if (assertions.size() > NUM_ASSERTS_WARNING_THRESHOLD) {
				String msg = ModuleCore.resources.get("autogen.test.TestNode.str.11", getName(), assertions.size(), NUM_ASSERTS_WARNING_THRESHOLD);
				cat.warn(msg);
				if (FAIL_TEST_IF_THRESHOLD_EXCEEDED) {
					throw new TestRunException(getName(), msg, new RuntimeException());
				}
			}
		}
	}

	private boolean runAssertionsInList(ASSERT_FILTER_TYPE type, TestExec ts, List<Assertion> assertions) {
		boolean hit = false;
		if (assertions.size() > 0) {
			Profiler p = Profiler.start(this, ModuleCore.resources.get("autogen.test.TestNode.str.12", type));
			try {
				for (Assertion assertion : assertions) {
					if ( Environment.isL2w() ) {
						raiseStartAssertionEvent(ts, assertion);
					}
					long start = System.currentTimeMillis();
					JvmInfo jvmInfo = LoadTestSupport.isLoadTesting() ? null : new JvmInfo();
					if (jvmInfo != null) {
						jvmInfo.start();
					}
					try {
						// Each assertion overwrites hit, so only the last one run decides the
						// result unless processHit confirms a hit and the loop breaks.
						hit = assertion.execute(ts, ts.getLastResponse());
					}
					finally {
						long end = System.currentTimeMillis();
						if (jvmInfo != null) {
							jvmInfo.finished();
						}
						// Timing is observed in finally, so assertions that throw are measured
						// too.
						assertionRuntimeAdvice.observe(assertion, end - start);
						assertionRuntimeAdvice.observe(assertion, jvmInfo);
					}
					if (!hit) {
						// Failure events (55) are suppressed for assertions whose names start with
						// "lisa.", and in VSE servers with info logging off.
						if (!assertion.getName().startsWith("lisa.", 0) && (!(VSE_HELPER.isInVSEServer(ts) && !VSE_HELPER.isInfoEnabled()))) {
							String prefix = "[" + type + "] ";
							ts.raiseEvent(TestEvent.EVENT_ASSERT_EVALUATED, getName() + " [" + assertion.getName() + "]", prefix + StrUtil.getEventDataInMaxLen(assertion.getEvaluatedlLongMsg()) + getEventDetails(assertion, hit));
						}
					} else {
						hit = processHit(ts, hit, assertion);
						if (hit) break;
					}
				}
			} finally {
				if (p != null) {
					p.finish(ts);
				}
			}
		}
		return hit;
	}

	protected void raiseStartStepEvent(TestExec ts) {
		String name = this.name;
		if (StrUtil.isEmpty(name)) {
			try {
				name = generateName();
			} catch (Exception e) {
				name = null;
			}
		}
		if (StrUtil.isEmpty(name)) {
			name = this.getClass().getName();
		}
		ts.raiseEvent(TestEvent.EVENT_START_STEP, name, log, true, false, this.name, uid);
	}


	private void raiseStartFilterEvent(FILTER_RUN_TYPE type, TestExec ts, FilterInterface filter) {
		String name;
		try {
			name = filter.getTypeName();
		} catch (Exception e) {
			name = null;
		}
		if (StrUtil.isEmpty(name)) {
			name = filter.getClass().getName();
		}
		ts.raiseEvent(type == FILTER_RUN_TYPE.PRE ? 81 : 83, name, null, false, false, this.name, uid);
	}

	private void raiseStartAssertionEvent(TestExec ts, Assertion assertion) {	
		String name = assertion.getName() ;
		if (StrUtil.isEmpty(name)) {
			try {
				name = assertion.getTypeName();
			} catch (Exception e) {
				name = null;
			}
		}
		if (StrUtil.isEmpty(name)) {
			name = assertion.getClass().getName();
		}
		ts.raiseEvent(TestEvent.EVENT_START_ASSERTION, name, null, false, false, this.name, uid);

	}

	/**
	 * Generates a customized event detail string for the Assertion to be used by
	 * the out of the box notification implementations internally
	 *
	 * @param assertion - current running assertion object
	 * @param hit - Assertion success or failure flag
	 * @return event detail string for notification
	 *
	 */
	private String getEventDetails(Assertion assertion, boolean hit) {

		String evalResultLabel = ModuleCore.resources.get("autogen.test.Assert.evalResultLabel");
		String actualValueLabel = ModuleCore.resources.get("autogen.test.Assert.actualValLabel");
		String expectedValueLabel = ModuleCore.resources.get("autogen.test.Assert.expectedValLabel");

		String actucalValue = assertion.getActualValue() != null ? assertion.getActualValue() : ModuleCore.resources.get("autogen.test.event.value.notImpl");
		String expectedValue = assertion.getExpectation() != null ? assertion.getExpectation() : ModuleCore.resources.get("autogen.test.event.value.notImpl");

		// The evaluation result is inverted for assertions that are not assert-true, so the
		// reported value is the outcome of the condition rather than the raw hit.
		return "`{`!" + evalResultLabel + ": " + (assertion.isAssertTrue()?hit:!hit) +
				"`^" + actualValueLabel + ": " + actucalValue +
				"`^" + expectedValueLabel + ": " + expectedValue + "`}";
	}

	protected boolean processHit(TestExec ts, boolean hit, Assertion assertion) {
		String msg = ts.parseInState(assertion.getLog());
		String prefix = "[" + (assertion.isGlobalAssertion()?ASSERT_FILTER_TYPE.GLOBAL:ASSERT_FILTER_TYPE.STEP) + "] ";
		ts.raiseEvent(TestEvent.EVENT_CHECKRESULT, getName() + " [" + assertion.getName() + "] ", prefix + StrUtil.getEventDataInMaxLen(msg) + getEventDetails(assertion, hit));

		boolean reNull = false;
		int event;
		final String next2 = ts.getNextNode();
		// A hit counts only if it set a real next node. A null or continue target turns it into a
		// non-hit and clears the next node, so later assertions and elseNode still apply.
		if ((next2 != null && (!(next2.equals("continue") || next2.equals("continue (quiet)"))))) {
			event = 16;
		} else {
			hit = false;
			reNull = true;
			// Continue (quiet) is reported with the quieter event 41, and a plain continue with
			// event 20. Nothing more is raised when next is null.
			if (next2 != null && next2.equals("continue (quiet)")) {
				// Let Abend set next node and just log a quieter message
				event = 41;
			} else {
				event = 20;
			}
		}

		if (next2 != null) {
			if(event!=16) {
				ts.raiseEvent(event, getName() + " [" + assertion.getName() + "] ", msg);
			}
		}

		if (reNull) {
			ts.setNextNode(null);
		}
		return hit;
	}

	protected void processThinkTime(TestExec ts, String thinkSpec, String logShort, String logLong, boolean quiet) throws InterruptedException {
		float tcThink = ts.getTestCase().getThinking();
		// a thinking percentage of zero means no think time at all
		if (tcThink > 0) {
			long millis = determineThinkTimeDelay(ts, thinkSpec);
			if (millis > 0) {
				Profiler p = Profiler.start(this,
											ModuleCore.resources.get(
											"autogen.test.TestNode.str.13"));
				try {
					ts.raiseEvent(TestEvent.EVENT_LOGMSG, logShort, logLong + " " + Long.toString(millis), false, quiet);
					// within reason report the step name as the thread name when it sleeps (the reason is that when a large number of threads are
					// running doing this could eat cpu or even crash the system)
					final boolean changeThreadName = Instance.getRunningInstances() < 100;
					final String savedThreadName = Thread.currentThread().getName();
					long s = System.currentTimeMillis();
					String wakeupAt = new Date(s + millis).toString();
					try {
					 String sleepMsg = ModuleCore.resources.get("autogen.test.TestNode.str.14", new Object[] {logShort, millis, wakeupAt});
					 cat.debug(sleepMsg);
						if (changeThreadName) {
							// Undoubted terrible hack but can't think of another way to associate a command with the thread that's running it
							Thread.currentThread().setName(sleepMsg);
						}
						Thread.sleep(millis);
						if ( ts.isStopSoon() ) {
							cat.debug("Woke up from sleep and we've been asked to finished the test");
						}
						if ( ts.isTestEnding() ) {
							cat.debug("Woke up from sleep and we've been asked to stop the test immediately");
						}
					} finally {
						if (changeThreadName) {
							Thread.currentThread().setName(savedThreadName);
						}
					}
					long r = System.currentTimeMillis();
					// Flags overload when the thread wakes more than OVERLOAD_THRESHOLD ms
					// (default 1000) late. With a 2000 ms sleep, a measured 3500 ms triggers the
					// warning.
					if ( r - s > millis + OVERLOAD_THRESHOLD ) {
						ts.warn(OVERLOADED, SLEPT + " " + millis + " "+ REQUESTED + " " + (r-s));
					}
				} finally {
					if (p != null) {
						p.finish(ts);
					}
				}
			} else {
				// Reached when the scaled and compensated delay is zero, either from the spec
				// itself or because the last response took longer than the think time.
				String reason = "step has 0";
				attemptToPreventThreadStarvation(logShort, reason);
			}
		} else {
			String reason = "staging doc has 0%";
			attemptToPreventThreadStarvation(logShort, reason);
		}
	}

	private static final boolean THREAD_YIELD_ZERO_THINK_TIME = StrUtil.safeBooleanValue(System.getProperty("lisa.threadYieldOnZeroThinkTime"), false);
	static {
		if (THREAD_YIELD_ZERO_THINK_TIME) {
			cat.info("We will Thread.yield() on zero think time");
		}
	}
	/**
	 * Only yields when lisa.threadYieldOnZeroThinkTime is true. Otherwise this method does
	 * nothing.
	 */
	private final void attemptToPreventThreadStarvation(String logShort, String reason) {
		if (THREAD_YIELD_ZERO_THINK_TIME) {
			long startTime = System.currentTimeMillis();
			Thread.yield();
			if (cat.isDebugEnabled()) {
				long ms = System.currentTimeMillis() - startTime;
				cat.debug(logShort + " not sleeping (" + reason + " think time) but the thread was yielded and it came back in " + ms + " ms");
			}
		}
	}

	public long determineThinkTimeDelay(TestExec ts, String thinkSpec) {
		float tcThink = ts.getTestCase().getThinking();
		long millis = 0;
		if (tcThink > 0) {
			millis = calcThinkTimeFromSpec(ts, thinkSpec);
			// The test case's thinking value is a percentage scaling the spec. With 50 and a
			// computed 4000 ms the delay becomes 2000 ms, and 200 would double it.
			float fmillis = (tcThink / 100.0f) * millis;
			millis = (long)fmillis;
			millis = compensateForLastResponseTime(ts, millis);
		}
		return millis;
	}

	// Reduce the requested think time to compensate for the time spent processing and sending the last response.
	public long compensateForLastResponseTime(TestExec ts, long candidateMillis) {
		long lastTs = ts.getLastNodeTimestamp();
		// only compensate once a last node timestamp has been recorded
		if (lastTs > 0) {
			// Subtracts the time elapsed since the last node's timestamp and clamps at zero. A
			// 3000 ms think time, 1200 ms after the last node, sleeps 1800 ms.
			long newmillis = Math.max(0, candidateMillis - (System.currentTimeMillis() - lastTs));
			if (cat.isDebugEnabled()) cat.debug("Reducing "+candidateMillis+" think to "+newmillis+" to make up for LISA processing time.");
			return newmillis;
		} else {
			return candidateMillis;
		}
	}

	public long calcThinkTimeFromSpec(TestExec ts, String thinkSpec) {
		String t = ts.parseInState(thinkSpec);
		long millis = calcThinkTimeSpec(t);
		assert millis >= 0;
		if ( cat.isDebugEnabled() )
			cat.debug("calcThinkSpec: " + thinkSpec + " returning " + millis + "ms");
		return millis;
	}
	public static long calcThinkTimeSpec(String t)
	{
		long millis, from=0, to=0;
		try {
			if ( t != null ) {
				// Commas, hyphens and spaces all separate terms, so "1s-3s", "1s,3s" and "1s 3s"
				// parse alike. Tokens after the second are ignored.
				StringTokenizer st = new StringTokenizer(t, ",- ");
				if ( st.hasMoreElements() )
					from = StrDateUtils.stringToMillis( (String) st.nextElement() );
				if ( st.hasMoreElements() )
					to = StrDateUtils.stringToMillis( (String) st.nextElement() );
				else
					to = from;
			}
		} catch ( Exception ex ) {
			cat.warn( ModuleLegacy.resources.get( "test.tn.thinkprob" ), ex );
		}

		// A single term, a null spec or a parse failure leaves from equal to to, giving a fixed
		// delay. On failure both may stay at zero, or from may be set while to is still zero.
		if( from == to ){
			millis = from;
		} else {
			assert to >= from;  // sanity check
			assert to - from != Long.MIN_VALUE; // sanity check. abs(Long.MIN_VALUE) is still Long.MIN_VALUE.
			// Picks a value in [from, to): nextLong is made non-negative and reduced modulo the
			// span, then shifted by from. For "2s-5s" (2000 to 5000) the result lies between 2000
			// and 4999; the upper bound itself is never chosen.
			millis = (StrictMath.abs(random.nextLong()) % StrictMath.abs(to - from)) + from;
		}

		return millis;
	}

	private boolean doPreFilters(TestExec ts) throws TestRunException {
		return doFilters(FILTER_RUN_TYPE.PRE, ts);
	}

	private boolean doPostFilters(TestExec ts) throws TestRunException {
		return doFilters(FILTER_RUN_TYPE.POST, ts);
	}

	private boolean doFilters(FILTER_RUN_TYPE type, TestExec ts) throws TestRunException {

		try {

			// Eq - All globally defined filters
			List<FilterInterface> globalFilters = test.getFiltersAsList();
			// Global filters are skipped when useFilters is false, but step filters below always
			// run. Global filters always run before the step's own.
			Profiler p =  globalFilters.size()>0?Profiler.start(this,"GlobalFilters"): null;
			try {
				if (useFilters && globalFilters.size() > 0) {
					for (FilterInterface filter : globalFilters) {
						if ( Environment.isL2w() ) {
							raiseStartFilterEvent(type, ts, filter);
						}
						long start = System.currentTimeMillis();
						JvmInfo jvmInfo = LoadTestSupport.isLoadTesting() ? null : new JvmInfo();
						if(jvmInfo!=null) {
							jvmInfo.start();
						}
						boolean filterResult = type == FILTER_RUN_TYPE.PRE ? filter.preFilter(ts) : filter.postFilter(ts);
						filterRuntimeAdvice.observe(filter, System.currentTimeMillis() - start);
						filterRuntimeAdvice.observe(filter, jvmInfo);
						// A filter stops the step only when it returns true and also names a real
						// next node.
						if (shouldFilterReturnTrue(ts, filterResult)) return true;
					}
				}
			} finally {
				if(p!=null) p.finish(ts);
			}

			// FiltersOrder=global, node       E.g. if a global filter sets a DataBucketValue and the node
			// also modifies the value for the bucket, whatever the node code does to the data will always
			// happen after the global filters

			// Eq Node local filters
			p = getFiltersAsList().size()>0?Profiler.start(this,"StepFilters"): null;
			try {
				for (FilterInterface filter : getFiltersAsList()) {
					if ( Environment.isL2w() ) {
						raiseStartFilterEvent(type, ts, filter);
					}
					long start = System.currentTimeMillis();
					JvmInfo jvmInfo = LoadTestSupport.isLoadTesting() ? null : new JvmInfo();
					if(jvmInfo!=null) {
						jvmInfo.start();
					}
					boolean filterResult = type == FILTER_RUN_TYPE.PRE ? filter.preFilter(ts) : filter.postFilter(ts);
					filterRuntimeAdvice.observe(filter, System.currentTimeMillis()-start);
					filterRuntimeAdvice.observe(filter, jvmInfo);
					if (shouldFilterReturnTrue(ts, filterResult)) return true;
				}
			} finally {
				if(p!=null) p.finish(ts);
			}

		} finally {
				// Runs in finally, so the filter-count limit can throw even after a filter has
				// already chosen to branch.
				checkForRunawayFilters();
		}

		return false;
	}

	private void checkForRunawayFilters() throws TestRunException {
		if (filters.size() > NUM_FILTERS_WARNING_THRESHOLD) {
			String msg = ModuleCore.resources.get("autogen.test.TestNode.str.20", getName(), filters.size(), NUM_FILTERS_WARNING_THRESHOLD);
			cat.warn(msg);
			if (FAIL_TEST_IF_THRESHOLD_EXCEEDED){
				throw new TestRunException(getName(), msg, new RuntimeException());
			}
		}
	}

	private boolean shouldFilterReturnTrue(TestExec ts, boolean filterResult) {
		return filterResult && ts.getNextNode() != null && ! ts.getNextNode().equalsIgnoreCase("continue") && ! ts.getNextNode().equalsIgnoreCase("continue (quiet)");
	}

	private String modifyVariables(TestExec ts) throws TestRunException
	{
		try {
			if(randList!=null){
				// iterate over a copy as missing sets are removed from randList
				for(String rsName : new ArrayList<String>(randList)) {
					RandSet r = ts.getTestCase().getRandSets().get(rsName);
					if(r==null) {
						cat.warn(ModuleLegacy.resources.get("test.tn.randds.missing",name));
						randList.remove(rsName);
					} else {
						ts.setStateValue(r.getName(), ts.parseInState(r.getRandom(ts)));
					}
				}
			} else {
				cat.warn("A null 'randList' instance variable was detected. This variable should never be null. " +
				"This indicates an internal bug, but is not fatal and it does not mean test results are suspect.");
			}
			String retNodeName = DataSetManager.processDataSetList(ts, dataSets);
			return retNodeName;
		} catch (Throwable ex) {
			if (cat.isDebugEnabled()){
				ex.printStackTrace();
			}
			throw new TestRunException(ModuleLegacy.resources.get("test.tn.randds-prop"), ex);
		}
	}

	/**
	 * @return A String representation of this TestNode.
	 * @todo Doesn't do anything about writeSubXml()
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(1024);
		sb.append(ModuleCore.resources.get("autogen.test.FileNode.str.0",name,type));
		sb.append(assertions.toString());
		return sb.toString();
	}

	/**
	 * Creates a new test node with the specified name and type.
	 *
	 * @param name Name of the NodeAsset
	 * @param type The class name of the Node
	 * @return A new test node
	 * @throws ClassNotFoundException if the class could not be loaded.
	 * @throws IllegalAccessException if the class or its constructor is not accessible
	 * @throws InstantiationException if the node was not created
	 */
	public static TestNode makeTestNode(String name, String type) throws
			ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		Class nodeClass = Environment.getClassLoader().loadClass(type);
		TestNode nd = (TestNode) nodeClass.newInstance();
		nd.setName(name);
		return nd;
	}

	/**
	 * Loads a list of test nodes from the specified XML structure.
	 *
	 * @param testCaseNode The XML Element node
	 * @param test The test case
	 * @return List of test nodes
	 * @throws TestDefException if an error occurs
	 */
	public static List<TestNode> loadNodes(Element testCaseNode, TestCase test)
			throws TestDefException
	{
		NodeList nl = testCaseNode.getElementsByTagName("Node");
		List<TestNode> nodes = new ArrayList<TestNode>();
		TestNode testNode;
		// Loops until item(i) is null instead of using getLength. The ordinal is the index among
		// all matching Node elements, including any skipped for a null type.
		for (int i=0; ; ++i) {
			Node node = nl.item(i);
			if ( node == null )
				break;
			if ( node.getNodeType() == Node.ELEMENT_NODE ) {
				Element element = (Element) node;
				if ((testNode = nodeFactory(test, element)) != null) {
					testNode.ordinal = i;
					nodes.add(testNode);
				}
			}
		}
		return nodes;
	}
	/**
	 * Creates a node from the XML element.
	 *
	 * @param test The test case
	 * @param node The XML element
	 * @return The converted test node
	 * @throws TestDefException if an error occurs
	 */
	public static TestNode nodeFactory(TestCase test, Element node)
			throws TestDefException
	{
		String name = node.getAttribute("name");
		// silently ignore nodes without a type attribute
		try {
			String type = node.getAttribute("type");
			// getAttribute returns an empty string rather than null for a missing attribute, so an
			// absent type fails in class loading below and is wrapped as TestDefException.
			if ( type == null )
				return null;
			TestNode nd = makeTestNode(name, type);
			nd.baseInit(test, node);
			return nd;
		}  catch (TestDefException e) {
			throw e;
		} catch (Exception ex) {
			throw new TestDefException(name, ModuleLegacy.resources.get("test.tn.createprob") + " ", ex);
		}
	}
	/**
	 * Reconstitutes the response. The default does nothing.
	 * @param ts
	 * @throws Exception
	 */
	protected void reconstituteResponse(TestExec ts) throws Exception {
		// default impl.
	}

	/**
	 * Reads the attributes and child elements common to all steps and then
	 * lets the subclass read its own settings through initialize().
	 */
	private void baseInit(TestCase test, Element node) throws TestDefException
	{
		try {
			this.test = test;
			name = node.getAttribute("name");
			setThink(node.getAttribute("think"));
			log = node.getAttribute("log");
			type = node.getAttribute("type");
			setVersion(node.getAttribute("version"));
			uid = node.getAttribute("uid");
			if (StrUtil.isEmpty(uid)) {
				// Without a uid in the XML, a stable one is derived from the test id and the
				// URL-encoded name. For example, name "Get User" becomes "<id>-Get+User".
				uid = test.getId() + "-" + URLEncoder.encode(name, "UTF-8");
			}
			String qt = node.getAttribute("quiet");
			if ( StrUtil.isEmpty(qt) ) {
				quiet = isQuietTheDefault();
			} else {
				quiet = StrUtil.safeBooleanValue(qt, false);
			}
			elseNode = node.getAttribute("next");
			// An empty next attribute is stored as null, so execution leaves the next node unset
			// rather than using "".
			if ( elseNode.length() == 0 )
				elseNode = null;
			useFilters = XMLUtils.getBooleanAttribute(node, "useFilters", true);
			docs = XMLUtils.findChildGetItsText(node, DOC_TAG);
			assertions = new ArrayList<Assertion>(CheckResult.loadResults(test, node));
			randList = RandSet.getNodeRandoms(node);

			dataSets = DataSetImpl.getNodeDataSets(node);
			filters = FilterBaseImpl.loadFilters(node);
			setGraphX(TestExec.convertStateInt(XMLUtils.findChildGetItsText(node, GRAPH_X_TAG), -1));
			setGraphY(TestExec.convertStateInt(XMLUtils.findChildGetItsText(node, GRAPH_Y_TAG), -1));
			setRemoteServer(XMLUtils.findChildGetItsText(node, REMOTE_SERVER_TAG));

			Element extrasElement =  XMLUtils.findChildElement(node, EXTRAS_TAG);
			extras = extrasElement == null ? null : new ParameterList(extrasElement);
			// let the subclass read its own settings
			initialize(test, node);
		} catch (TestDefException def) {
			throw def;
		} catch (Exception ex) {
			throw new TestDefException(name, ModuleLegacy.resources.get("test.tn.buildprob"), ex);
		}
	}

	protected String getStepTypeForXML() {
		return this.getClass().getName();
	}


	@Override
	public final void writeXML(PrintWriter pw)
	{
		// Snapshots are taken so that writing iterates stable lists.
		List<IWriteXML> lf = new ArrayList<IWriteXML>(filters);
		List<IWriteXML> al = new ArrayList<IWriteXML>(assertions);
		// A false result means a continue step, so neither the body nor the closing tag is
		// written.
		if (!writeBaseXML(pw, name, log, getStepTypeForXML(), version, uid, thinkSpec, useFilters, quiet, elseNode, docs, remoteServer, lf, dataSets, al, extras))
		{
		  return;
		}

		writeSubXML(pw);

		writeFinalXML(pw);
	}

	public static boolean writeBaseXML(PrintWriter ps, String name, String log, String type, int version,
	String uid, String thinkSpec, boolean useFilters, boolean quiet, String nextNode,
	String docs, String remoteServer, List<IWriteXML> filters,  List<String> dataSets, List<IWriteXML> assertList,
	   ParameterList extras)
   {
	// continue steps are not written out
	if(name.equalsIgnoreCase("continue")||name.equalsIgnoreCase("continue (quiet)")) return false;

	ps.println("    <Node name=\"" + XMLUtils.encodeString(name) +	"\" log=\"" + XMLUtils.encodeString(log) + "\"");
	// The type, uid and think values are written without XML encoding, unlike name, log and next.
	ps.println("          type=\"" + type + "\" ");
	ps.println("          version=\"" + version + "\" ");
	ps.println("          uid=\"" + uid + "\" ");
	ps.println("          think=\"" + thinkSpec + "\" ");
	ps.println("          useFilters=\"" + useFilters + "\" ");
	ps.println("          quiet=\"" + quiet + "\" ");
	// A null next node is written as an empty attribute. baseInit reads it back as null.
	ps.println("          next=\"" + XMLUtils.encodeString(StrUtil.safeString(nextNode)) + "\" > ");
	ps.println();

	if (docs != null) {
		XMLUtils.streamTagAndChild(ps, DOC_TAG, docs);
	}

	// remoteServer valid for some test nodes
	if (!StrUtil.isEmpty(remoteServer)) {
		XMLUtils.streamTagAndChild(ps, REMOTE_SERVER_TAG, remoteServer);
	}

	if (filters.size() > 0) {
		ps.println();
		ps.println("      <!-- Filters -->");
		for (int i = 0; i < filters.size(); ++i) {
			IWriteXML fi = filters.get(i);
			fi.writeXML(ps);
		}
	}

	if (dataSets.size() > 0) {
		ps.println();
		ps.println("      <!-- Data Sets -->");
		for (int i = 0; i < dataSets.size(); ++i) {
			String ds = dataSets.get(i);
			XMLUtils.streamTagAndChild(ps, "readrec", ds);
		}
	}

	if (assertList.size() > 0) {
		ps.println();
		ps.println("      <!-- Assertions -->");
		for (int i = 0; i < assertList.size(); ++i) {
			IWriteXML ri = assertList.get(i);
			ri.writeXML(ps);
		}
	}

	if (extras != null && extras.size() > 0) {
	  ps.println("      <" + EXTRAS_TAG + ">");
	  extras.writeXML(ps, 8);
	  ps.println("      </" + EXTRAS_TAG + ">");
	}

	return true;
   }

	public static void writeFinalXML(PrintWriter ps) {
		ps.println("    </Node>");
		ps.println();
		ps.println();
	}

	public boolean isRestrictedForCreateAndCopyPasteInLISA() {
		return false;
	}

	public boolean isNodeFailType(){
		return ((getType().equals( "com.obvelor.lisa.test.Abend" )) || (getType().equals("com.obvelor.lisa.test.AbortStep")) );
	}

	public boolean isNodeEndType(){
		return ((getType().equals( "com.obvelor.lisa.test.Abend" )) || (getType().equals("com.obvelor.lisa.test.AbortStep")) || (getType().equals("com.obvelor.lisa.test.NormalEnd")) );
	}

	@Override
	public String generateName()
	{
		String name = "";
		try {
			name = getTypeName();
		} catch (Exception e) {
			// something went wrong, just fall back on a generic name
			if (cat.isInfoEnabled()) {
				cat.info("An exception occurred in call to getTypeName(): "+e.getMessage());
			}
			return ModuleCore.resources.get("autogen.dynexec.Call.str.5");
		}
		return name;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.test.NameGenerator#isGeneratedName(java.lang.String)
	 */
	@Override
	public boolean isGeneratedName(String name2) {
		String name = "";
		try {
			name = getTypeName();
		} catch (Exception e) {
			// something went wrong, compare against the other generated names only
			if (cat.isInfoEnabled()) {
				cat.info("An exception occurred in the call to getTypeName(): "+e.getMessage());
			}
		}
		// Compares against the type name, the generated name, and the generic fallback name. If
		// getTypeName fails, name stays "" and only the generated name and the fallback can match.
		String gname = generateName();
		return gname.equals(name2) ||
			   name.equals(name2)	 ||
			   ModuleCore.resources.get("autogen.dynexec.Call.str.5").equals(name2);
	}

	public void exportAssets(AssetContext assetContext, TestExec testExec) {
		// children will impl
	}

	protected String generateDeterministicURL(AssetContext context, Asset asset) {
		// The URL depends on the step uid, so exporting the same step again yields the same asset
		// URL.
		return "config://" + context.getAssetPrefixRegistry().getPrefix(context, asset) + "-" + getUid();
	}

	protected void updateAssetURL(AssetContext assetContext, Asset asset, AssetVisitor visitor) {
		if(asset==null) return;
		AssetUtils.getAssetInfo(asset).setUrl(generateDeterministicURL(assetContext, asset));
		try {
			asset.visitParameters(assetContext, visitor);
		} catch (LisaException e) {
			cat.error("Unable to update to deterministic url", e);
		}
	}

	protected boolean savePortableAsset(AssetContext assetContext, final Asset<?> asset) {
		if(asset==null) return false;
		// The visitor recurses into parameter assets, giving each one a deterministic URL as well.
		updateAssetURL(assetContext, asset, new AssetVisitor() {
			@Override
			public <C> Asset<C> visit(AssetContext context, Asset<C> asset) throws LisaException {
				updateAssetURL(context, asset, this);
				return asset;
			}
		});
		AssetDatabase db = assetContext.getAssetDatabase();
		if (db instanceof HierarchicalAssetDatabase) {
			final HierarchicalAssetDatabase db2 = (HierarchicalAssetDatabase) db;
			try {
				// Save failures in the hierarchical database are logged but still return true.
				// Only the flat database path returns false.
				db2.saveAsset(assetContext, asset, saveCallback);
			} catch (LisaException e) {
				cat.error("Unable to save asset", e);
			}
		} else {
			try {
				db.saveAsset(assetContext, asset);
			} catch (LisaException e) {
				cat.error("Unable to save asset", e);
				return false;
			}
		}
		return true;
	}

	private static final HierarchicalAssetDatabase.SaveCallback saveCallback = new DefaultSaveCallback() {
		@Override
		public boolean shouldSaveParameterSeparately(Asset<?> parentAsset, Asset<?> parameterAsset) {
			return true;
		}

		@Override
		public boolean overwriteExisting(HierarchicalAssetDatabase db, Asset<?> newAsset, AssetInfo originalAssetInfo, boolean IsLeaf) {
			// Existing assets are overwritten only for leaves, while overrideExisting always
			// allows overriding.
			return IsLeaf;
		}

		@Override
		public boolean overrideExisting(HierarchicalAssetDatabase db, Asset<?> newAsset, AssetInfo originalAssetInfo, boolean isLeaf) {
			return true;
		}

		@Override
		public AssetInfo getEquivalent(Asset<?> newAsset, Collection<AssetInfo> equivalentAssetInfos) {
			// Takes the first candidate. This assumes the collection is non-empty; an empty one
			// throws NoSuchElementException.
			return equivalentAssetInfos.iterator().next();
		}

		@Override
		public AssetInfo getEquivalentParameter(Asset<?> newParameterAsset, Collection<AssetInfo> equivalentParameterAssetInfos) {
			return equivalentParameterAssetInfos.iterator().next();
		}
	};
}

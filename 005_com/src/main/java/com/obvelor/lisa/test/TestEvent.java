package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.stats.I18nString;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 An event logged for test activity; serialized to XML through {@link #getXStreamer()}.
 */
public class TestEvent implements Serializable {
	/**
	 * Changing this value makes serialized forms written under the old value unreadable by Java
	 * serialization.
	 */
	private static final long serialVersionUID = 6236683479912102926L;
	private static Log LOGGER = LogFactory.getLog(TestEvent.class.getName());

	/**
	 * Fields are read directly by lite() and by the converter below. A new field must be added in
	 * both places, or it is dropped from copies and from XML.
	 */
	private String            test;          // name of test
	private String            run;           // name of run
	private String            simName;       // name of simulator
	private int        instance;      // instance
	private int        robot;         // cycle
	private int        event;         // event id
	private Date              timestamp;     // timestamp of event
	private String            shortDesc;     // short description of log, can be null
	private String            longDesc;      // longer description of log, can be null
	private String            step;          // step name assoc w/ event
	private String            stepUid;       // the uid of the (QA test) step
	private String			  stagingUid;	  // this is the UID of the QA Test Run.

    /**
     * One shared XStream instance for the whole class. Its security setup and converter
     * registration happen once, in the static block below.
     */
    private static final XStream xstream = new XStream();

	/** Map of I18nStrings to attribute names */
	public static final HashMap<I18nString, String> I18nToAttrib = new HashMap<I18nString, String>();

    /** String representations of this class's attributes */
	@NonNls public static final String[] eventFields = {
		"TestName",
		"Run",
		"Simulator",
		"Instance",
		"Cycle",
		"EventID",
		"Timestamp",
		"Short",
		"Long",
		"Step"
	};

	/**
	 * The array position is the event id: getNameFromID and getIDFromName both use the index
	 * directly. Entries must stay in id order, so a new name goes at the index equal to its EVENT_
	 * constant.
	 */
	@NonNls public static final I18nString[] eventNames = {
		new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.0"),
		new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.1"),
		new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.2"),
		new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.3"),
		new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.4"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.5"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.6"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.7"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.8"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.9"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.10"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.11"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.12"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.13"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.14"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.15"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.16"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.17"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.18"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.19"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.20"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.21"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.22"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.23"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.24"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.25"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.26"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.27"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.28"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.29"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.30"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.31"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.32"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.33"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.34"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.35"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.36"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.85"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.37"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.38"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.39"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.40"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.41"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.42"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.43"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.44"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.45"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.46"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.47"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.48"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.49"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.50"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.51"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.52"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.53"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.54"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.55"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.56"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.57"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.58"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.59"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.60"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.61"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.62"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.68"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.69"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.70"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.71"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.72"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.73"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.74"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.75"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.76"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.77"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.78"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.79"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.80"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.81"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.82"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.83"),
        new I18nString(ModuleCore.resources, "autogen.test.TestEvent.str.84")
    };

	/**
	 * Also indexed by event id. getIDFromName returns the position of an exact, case-sensitive
	 * match, so reordering entries changes the ids that stored names resolve to.
	 */
	@NonNls public static final String[] eventNamesNonNls = {
		"Coordinator server started",		// 0
		"Coordinator server ended",
		"Coordinator started",
		"Coordinator ended",
		"Test started",
        "Test ended",						// 5
        "Instance started",
        "Instance ended",
        "Simulator started",
        "Simulator ended",
        "Cycle initialized",				// 10
        "Cycle started",
        "Cycle ended normally",
        "Cycle failed",
        "Property set",
        "Step started",						// 15
        "Assertion fired",
        "Step response",
        "Step response time",
        "Step bandwidth consumed",
        "Step error",						// 20
        "Log message",
        "Info message",
        "Model definition error",
        "Cycle ending",
        "Cycle runtime error",				// 25
        "Step request",
        "Call made",
        "Call result",
        "Suite started",
        "Suite test staged",				// 30
        "Suite test passed",
        "Suite test failed",
        "Suite ended",
        "Suite aborted",
        "Suite setup/teardown",				// 35
        "Metric alert",
        "Pathfinder",
        "Step request bandwidth",
        "Step response bandwidth",
        "Subprocess ran",					// 40
        "Step warning",
        "VSE server reset",
        "VSE server stop",
        "VSE server shutdown",
        "VS service started",				// 45
        "VS service ended",
        "VS transaction match",
        "VS no transaction match",
        "VS log message",
        "Abort",							// 50
        "Step target",
        "Step history",
        "Cycle history",
        "Suite history",
        "Assert evaluated",					// 55
        "Metric started",
        "Metric value",
        "Data set read",
        "Test not active",
        "HTTP Performance",					// 60
        "Subprocess finished",
        "VS transaction finished",
        "Profile",
        "Suite test aborted",
        "Screen capture",					// 65
        "Aggregate started",
        "Aggregate ended",
        "Suite test aborted and complete",
        "Suite test failed and complete",
        "Suite test passed and complete",	//70    
        "Suite test not active and complete",
        "Suite test staged and complete",
        "Filter executed",
        "Companion executed",
        "Configured for load test",			// 75
        "Suite test not staged",
        "Suite test not staged and complete",
        "Event listener called",
        "Property removed",
        "Screen capture from Script",		//80
        "Pre-Filter Executing",
        "Step Executing",
        "Post-Filter Executing",
        "Assertion Executing"
    };

    // the old event names (kept for back compatibility)
	@NonNls public static final String[] oldEventNames = {
		"EVENT_COORDSERVERCREATED",			// 0
		"EVENT_REMOVECOORDSERVER",
		"EVENT_NEWCOORDINATOR",
		"EVENT_REMOVECOORDINATOR",
		"EVENT_TESTSTARTED",
		"EVENT_TESTEND",					// 5
		"EVENT_VUSERSTART",
		"EVENT_VUSERSTOP",
	    "EVENT_SIMSTARTED",
	    "EVENT_SIMEND",
	    "EVENT_INIT",						// 10
	    "EVENT_START",
	    "EVENT_NORMALEND",
	    "EVENT_TESTFAILED",
	    "EVENT_SETPROP",
	    "EVENT_TRANSACTION",				// 15
	    "EVENT_ASSERT",
	    "EVENT_NODERESPONSE",
	    "EVENT_RESPTIME",
	    "EVENT_BANDWIDTH",
	    "EVENT_TRANSFAILED",				// 20
	    "EVENT_LOGMSG",
	    "EVENT_NODEMSG",
	    "EVENT_TESTDEFERROR",
	    "EVENT_STOPTESTSIGNAL",
	    "EVENT_TESTRUNERROR",				// 25
	    "EVENT_REQUEST",
	    "EVENT_CALL",
	    "EVENT_CALLRESULT",
	    "EVENT_SUITE_STARTING",
	    "EVENT_SUITE_TESTSTAGED",			// 30
	    "EVENT_SUITE_TESTPASSED",
	    "EVENT_SUITE_TESTFAILED",
	    "EVENT_SUITE_FINISHED",
	    "EVENT_SUITE_SKIPPED",
	    "EVENT_SUITE_SETUPTEARDOWN",		// 35
	    "EVENT_METRICALERT",
	    "EVENT_INTEGRATION",
	    "EVENT_REQUEST_BANDWIDTH",
	    "EVENT_RESPONSE_BANDWIDTH",
	    "EVENT_SUBPROCESS",					// 40
	    "EVENT_WARNING",
	    "EVENT_VSE_SERVER_RESET",
	    "EVENT_VSE_SERVER_STOP",
	    "EVENT_VSE_SERVER_SHUTDOWN",
	    "EVENT_VSE_SERVICE_START",			// 45
	    "EVENT_VSE_SERVICE_STOP",
	    "EVENT_VSE_TRANS_MATCH",
	    "EVENT_VSE_NO_TRANS_MATCH",
	    "EVENT_VSE_LOG",
	    "EVENT_ABORT",						// 50
	    "STEP TARGET",
	    "CYCLE ABORTED",
	    "STEP HISTORY",
	    "CYCLE HISTORY",
	    "SUITE HISTORY",					// 55
	    "ASSERT EVALUATED",
	    "METRIC STARTED",
	    "METRIC VALUE",
	    "DATA SET READ",
	    "TEST NOT ACTIVE",					// 60
	    "HTTP PERFORMANCE",
	    "SUBPROCESS FINISHED",
	    "VS TRANSACTION FINISHED",
	    "PROFILE",
	    "EVENT_SUITE_TESTABORTED",			// 65
	    "EVENT_SCREEN_CAPTURE",
		"EVENT_AGGREGATE_START",
		"EVENT_AGGREGATE_ENDED",
		"EVENT_SUITE_TESTABORTED_AND_COMPLETE",
		"EVENT_SUITE_TESTFAILED_AND_COMPLETE",	// 70
		"EVENT_SUITE_TESTPASSED_AND_COMPLETE",
		"EVENT_TEST_NOT_ACTIVE_AND_COMPLETE",
		"EVENT_SUITE_TESTSTAGED_AND_COMPLETE",
		"EVENT_FILTER_EXECUTED",
		"EVENT_COMPANION_EXECUTED",				// 75
		"EVENT_CONFIGURED_FOR_LOAD_TEST",
		"EVENT_SUITE_TESTNOTSTAGED",
		"EVENT_SUITE_TESTNOTSTAGED_AND_COMPLETE",
		"EVENT_LISTENER_CALLED",
		"EVENT_REMPROP",							// 80
		"EVENT_CAPTURE_SCREEN_SCRIPT",				// 81
		"EVENT_START_FILTER_PRE",					// 82
		"EVENT_START_STEP",							// 83
		"EVENT_START_FILTER_POST",					// 84
		"EVENT_START_ASSERTION"						// 85
	};
	
	/**
	 * Holds 0 .. MAX_KNOWN_EVENT-1 and is filled in the static block. It stays null until that
	 * block runs.
	 */
	private static int[] filterEverything;

	// Event ids.
	public static final int EVENT_COORDSERVERCREATED = 0;
	/**
	 * Ids are persisted in XML as plain integers and used as array indexes into the name tables.
	 * Existing values must never be renumbered.
	 */
	public static final int EVENT_REMOVECOORDSERVER = 1;
	public static final int EVENT_NEWCOORDINATOR = 2;
	public static final int EVENT_REMOVECOORDINATOR = 3;
	public static final int EVENT_TESTSTARTED = 4;
	public static final int EVENT_TESTENDED = 5;
	public static final int EVENT_INSTANCESTART = 6;
	public static final int EVENT_INSTANCEEND = 7;
	public static final int EVENT_SIMSTARTED = 8;
	public static final int EVENT_SIMENDED = 9;

	public static final int EVENT_INIT = 10;
	public static final int EVENT_START = 11;
	public static final int EVENT_NORMALEND = 12;
	public static final int EVENT_ABEND = 13;
	public static final int EVENT_SETPROP = 14;

	public static final int EVENT_NODEEXEC = 15;
	/**
	 * Alias of EVENT_NODEEXEC. Both names compare equal, so they can't both appear as case labels
	 * in one switch.
	 */
	public static final int EVENT_TRANSACTION = EVENT_NODEEXEC;

	public static final int EVENT_CHECKRESULT = 16;
	/**
	 * Alias of EVENT_CHECKRESULT. monitoringFilter and HISTORY_EVENT_SET use this same id under
	 * the other name.
	 */
	public static final int EVENT_ASSERT = EVENT_CHECKRESULT;

	public static final int EVENT_NODERESPONSE = 17;
	public static final int EVENT_EXECTIME = 18;
	public static final int EVENT_BANDWIDTH = 19;
	public static final int EVENT_ERROR = 20;
	/** @deprecated Use EVENT_ERROR */
	@Deprecated
	public static final int EVENT_NODEFAILED = EVENT_ERROR;
	/** @deprecated Use EVENT_ERROR */
	@Deprecated
	public static final int EVENT_TRANSFAILED = EVENT_ERROR;

	public static final int EVENT_LOGMSG = 21;
	public static final int EVENT_NODEMSG = 22;
	public static final int EVENT_TESTDEFERROR = 23;
	public static final int EVENT_STOPTESTSIGNAL = 24;
	public static final int EVENT_TESTRUNERROR = 25;
	public static final int EVENT_REQUEST = 26;
	public static final int EVENT_CALL = 27;
	public static final int EVENT_CALLRESULT = 28;
	public static final int EVENT_SUITE_STARTING = 29;
	public static final int EVENT_SUITE_TESTSTAGED = 30;
	public static final int EVENT_SUITE_TESTPASSED = 31;
	public static final int EVENT_SUITE_TESTFAILED = 32;
	public static final int EVENT_SUITE_FINISHED = 33;
	public static final int EVENT_SUITE_SKIPPED = 34;
	public static final int EVENT_SUITE_SETUPTEARDOWN = 35;
	public static final int EVENT_METRICALERT = 36;
	public static final int EVENT_INTEGRATION = 37;
	public static final int EVENT_REQUEST_BANDWIDTH = 38;
	public static final int EVENT_RESPONSE_BANDWIDTH = 39;
	public static final int EVENT_SUBPROCESS = 40;
	public static final int EVENT_WARNING = 41;

	public static final int EVENT_VSE_SERVER_RESET = 42;
	/** @deprecated Use EVENT_VSE_SERVER_RESET */
	@Deprecated
	public static final int EVENT_SERVICE_RESET = EVENT_VSE_SERVER_RESET;

	public static final int EVENT_VSE_SERVER_STOP = 43;
	/** @deprecated Use EVENT_VSE_SERVER_STOP */
	@Deprecated
	public static final int EVENT_SERVICE_STOP = EVENT_VSE_SERVER_STOP;

	public static final int EVENT_VSE_SERVER_SHUTDOWN = 44;
	/** @deprecated Use EVENT_VSE_SERVER_SHUTDOWN */
	@Deprecated
	public static final int EVENT_VS_ENV_SHUTDOWN = EVENT_VSE_SERVER_SHUTDOWN;

	public static final int EVENT_VSE_SERVICE_START = 45;
	/** @deprecated Use EVENT_VSE_SERVICE_START */
	@Deprecated
	public static final int EVENT_VIRTUAL_SERVICE_START = EVENT_VSE_SERVICE_START;

	public static final int EVENT_VSE_SERVICE_STOP = 46;
	/** @deprecated Use EVENT_VSE_SERVICE_STOP */
	@Deprecated
	public static final int EVENT_VIRTUAL_SERVICE_STOP = EVENT_VSE_SERVICE_STOP;

	public static final int EVENT_VSE_TRANS_MATCH = 47;
	public static final int EVENT_VSE_NO_TRANS_MATCH = 48;
	public static final int EVENT_VSE_LOG = 49;
	public static final int EVENT_ABORT = 50;
	public static final int EVENT_NODE_TARGET = 51;
	public static final int EVENT_NODE_HISTORY = 52;
	public static final int EVENT_CYCLE_HISTORY = 53;
	public static final int EVENT_SUITE_HISTORY = 54;
	public static final int EVENT_ASSERT_EVALUATED = 55;
	public static final int EVENT_METRIC_START = 56;
	public static final int EVENT_METRIC_VALUE = 57;
	public static final int EVENT_DATA_SET_READ = 58;
	public static final int EVENT_TEST_NOT_ACTIVE = 59;
	public static final int EVENT_HTTP_PERFSTATS = 60;
	public static final int EVENT_SUBPROCESS_ENDED = 61;
	public static final int EVENT_VS_TRANSACTION_FINISHED = 62;
	public static final int EVENT_PROFILE = 63;
	public static final int EVENT_SUITE_TESTABORTED = 64;
	public static final int EVENT_SCREEN_CAPTURE = 65;
	public static final int EVENT_AGGREGATE_START = 66;
	public static final int EVENT_AGGREGATE_ENDED = 67;
	public static final int EVENT_SUITE_TESTABORTED_AND_COMPLETE = 68;
	public static final int EVENT_SUITE_TESTFAILED_AND_COMPLETE = 69;
	public static final int EVENT_SUITE_TESTPASSED_AND_COMPLETE = 70;
	public static final int EVENT_TEST_NOT_ACTIVE_AND_COMPLETE = 71;
	public static final int EVENT_SUITE_TESTSTAGED_AND_COMPLETE = 72;
	public static final int EVENT_FILTER_EXECUTED = 73;
	public static final int EVENT_COMPANION_EXECUTED = 74;
	public static final int EVENT_CONFIGURED_FOR_LOAD_TEST = 75;
	public static final int EVENT_SUITE_TESTNOTSTAGED = 76;
	public static final int EVENT_SUITE_TESTNOTSTAGED_AND_COMPLETE = 77;
	public static final int EVENT_LISTENER_CALLED = 78;
	public static final int EVENT_REMPROP = 79;
	public static final int EVENT_CAPTURE_SCREEN_SCRIPT = 80;	// 80
	public static final int EVENT_START_FILTER_PRE = 81;
	public static final int EVENT_START_STEP = 82;
	public static final int EVENT_START_FILTER_POST = 83;
	public static final int EVENT_START_ASSERTION = 84;
	public static final int EVENT_WIRE_RECEIVED = 85;
	public static final int EVENT_WIRE_SENDING = 86;
	
	/**
	 * Highest id that makeFilterGetOnly scans, inclusive. A new event constant above 86 needs this
	 * raised, or the "get only" filters will never list it.
	 */
	static final int MAX_ACTUAL_EVENT = 86;
	
	/** Number of ids (0 up to this value, exclusive) in {@link #everythingFilter()}. */
	public static final int MAX_KNOWN_EVENT = 100;

	/**
	 * Static fields initialize in textual order. This call builds a TestEvent before NOT_AVAILABLE
	 * and LITE_LONGMSG_LEN further down have been assigned, so nothing reached from the
	 * constructor may depend on those fields.
	 */
	public static final int[] loadTestFilter = makeFilterGetOnly(new int[] {
		EVENT_WARNING, 
		EVENT_ERROR,
		EVENT_ABORT,
		EVENT_ABEND,
		EVENT_TESTDEFERROR,
		EVENT_TESTSTARTED,
		EVENT_TESTENDED,
		EVENT_SUITE_STARTING,
		EVENT_SUITE_SKIPPED,
		EVENT_SUITE_SETUPTEARDOWN,
		EVENT_SUITE_HISTORY,
		EVENT_SUITE_FINISHED,
		EVENT_SUITE_TESTABORTED_AND_COMPLETE,
		EVENT_SUITE_TESTFAILED_AND_COMPLETE,
		EVENT_SUITE_TESTPASSED_AND_COMPLETE,
		EVENT_TEST_NOT_ACTIVE_AND_COMPLETE,
		EVENT_SUITE_TESTSTAGED_AND_COMPLETE,
		EVENT_SUITE_TESTNOTSTAGED_AND_COMPLETE,
		EVENT_METRICALERT,
		EVENT_METRIC_START,
		EVENT_METRIC_VALUE,
		EVENT_TEST_NOT_ACTIVE,
		EVENT_SUITE_TESTNOTSTAGED,
		EVENT_CONFIGURED_FOR_LOAD_TEST,
	});
	
	/**
	 * These arrays list ids that are filtered out, the complement of the ids kept.
	 * makeFilterGetOnly turns a "keep these" list into this form.
	 */
	public static final int[] terseFilter = new int[] {
		EVENT_COORDSERVERCREATED,
		EVENT_REMOVECOORDSERVER,
		EVENT_NEWCOORDINATOR,
		EVENT_REMOVECOORDINATOR,
		EVENT_INSTANCESTART,
		EVENT_INSTANCEEND,
		EVENT_SIMSTARTED,
		EVENT_SIMENDED,
		EVENT_INIT,
		EVENT_NORMALEND,
		EVENT_SETPROP,
		EVENT_NODEEXEC,
		EVENT_NODERESPONSE,
		EVENT_EXECTIME,
		EVENT_BANDWIDTH,
		EVENT_LOGMSG,
		EVENT_NODEMSG,
		EVENT_REQUEST,
		EVENT_CALL,
		EVENT_CALLRESULT,
		EVENT_SUITE_TESTSTAGED,
		EVENT_INTEGRATION,
		EVENT_REQUEST_BANDWIDTH,
		EVENT_RESPONSE_BANDWIDTH,
		EVENT_VSE_TRANS_MATCH,
		EVENT_VSE_LOG,
		EVENT_NODE_TARGET,
		EVENT_NODE_HISTORY,
		EVENT_CYCLE_HISTORY,
		EVENT_ASSERT_EVALUATED,
		EVENT_METRIC_START,
		EVENT_METRIC_VALUE,
		EVENT_DATA_SET_READ,
		EVENT_HTTP_PERFSTATS,
		EVENT_PROFILE,
		EVENT_SCREEN_CAPTURE,
		EVENT_FILTER_EXECUTED,
		EVENT_COMPANION_EXECUTED,
		EVENT_LISTENER_CALLED,
		EVENT_CAPTURE_SCREEN_SCRIPT,
		EVENT_REMPROP,
		EVENT_START_FILTER_PRE,
		EVENT_START_STEP,
		EVENT_START_FILTER_POST,
		EVENT_START_ASSERTION,
		EVENT_WIRE_RECEIVED,
		EVENT_WIRE_SENDING,
	};

	public static final int[] defaultFilter = new int[] {	
		EVENT_COORDSERVERCREATED,
		EVENT_REMOVECOORDSERVER,
		EVENT_NEWCOORDINATOR,
		EVENT_REMOVECOORDINATOR,
		EVENT_INIT,
		EVENT_SETPROP,
		EVENT_NODEEXEC,
		EVENT_NODERESPONSE,
		EVENT_BANDWIDTH,
		EVENT_LOGMSG,
		EVENT_REQUEST,
		EVENT_CALL,
		EVENT_CALLRESULT,
		EVENT_INTEGRATION,
		EVENT_REQUEST_BANDWIDTH,
		EVENT_RESPONSE_BANDWIDTH,
		EVENT_NODE_TARGET,
		EVENT_NODE_HISTORY,
		EVENT_CYCLE_HISTORY,
		EVENT_ASSERT_EVALUATED,
		EVENT_METRIC_START,
		EVENT_METRIC_VALUE,
		EVENT_DATA_SET_READ,
		EVENT_HTTP_PERFSTATS,
		EVENT_PROFILE,
		EVENT_SCREEN_CAPTURE,
		EVENT_FILTER_EXECUTED,
		EVENT_COMPANION_EXECUTED,
		EVENT_LISTENER_CALLED,
		EVENT_CAPTURE_SCREEN_SCRIPT,
		EVENT_REMPROP,
		EVENT_START_FILTER_PRE,
		EVENT_START_STEP,
		EVENT_START_FILTER_POST,
		EVENT_START_ASSERTION,
		EVENT_WIRE_RECEIVED,
		EVENT_WIRE_SENDING,
	};

	/**
	 * Filtering almost nothing: only these five high-volume ids are removed.
	 */
	public static final int[] almostNoFilter = new int[] {
		EVENT_SETPROP,
		EVENT_NODERESPONSE,
		EVENT_CALLRESULT,
		EVENT_VSE_TRANS_MATCH,
		EVENT_ASSERT_EVALUATED,
	};

	public static final int[] monitoringFilter = new int[] {
		EVENT_CHECKRESULT,
		EVENT_ASSERT_EVALUATED,
		EVENT_DATA_SET_READ,
		EVENT_FILTER_EXECUTED,
		EVENT_COMPANION_EXECUTED,
		EVENT_LISTENER_CALLED,
	};
	
	/**
	 * A filter holding just this id means "no filtering". Real ids are 0 or more, so -1 never
	 * matches one.
	 */
	static final int NO_FILTER_EVENT_ID = -1;
	
	/** Array containing a single element to indicate no filtering. */
	public static final int[] noFilter = new int[] { NO_FILTER_EVENT_ID };

	/** Array containing the the filters indexed by the filter ids represented by NO_FILTER, TERSE, etc. */
	public static final int[][] eventFilterSet = new int[][] {
		noFilter,
		terseFilter,
		defaultFilter,
		almostNoFilter,
		loadTestFilter
	};

	/**
	 * Converted to the "filter everything except these" form. The result lists every id from 0 to
	 * MAX_ACTUAL_EVENT that is not in this list.
	 */
	public static final int[] HISTORY_EVENT_SET = TestEvent.makeFilterGetOnly(
		new int [] {
			EVENT_WARNING,
			EVENT_ERROR,
			EVENT_ABORT,
			EVENT_ABEND,
			EVENT_NORMALEND,
			EVENT_SUITE_STARTING,
			EVENT_SUITE_SKIPPED,
			EVENT_SUITE_SETUPTEARDOWN,
			EVENT_SUITE_HISTORY,
			EVENT_SUITE_FINISHED,
			EVENT_SUITE_TESTABORTED_AND_COMPLETE,
			EVENT_SUITE_TESTFAILED_AND_COMPLETE,
			EVENT_SUITE_TESTPASSED_AND_COMPLETE,
			EVENT_TEST_NOT_ACTIVE_AND_COMPLETE,
			EVENT_SUITE_TESTSTAGED_AND_COMPLETE,
			EVENT_SUITE_TESTNOTSTAGED_AND_COMPLETE,
			EVENT_TESTSTARTED,
			EVENT_TESTENDED,
			EVENT_START,
			EVENT_NODE_HISTORY,
			EVENT_HTTP_PERFSTATS,
			EVENT_CYCLE_HISTORY,
			EVENT_METRICALERT,
			EVENT_METRIC_START,
			EVENT_METRIC_VALUE,
			EVENT_CHECKRESULT,
			EVENT_ASSERT_EVALUATED,
			EVENT_DATA_SET_READ,
			EVENT_FILTER_EXECUTED,
			EVENT_COMPANION_EXECUTED,
			EVENT_LISTENER_CALLED,
			EVENT_TEST_NOT_ACTIVE,
			EVENT_CONFIGURED_FOR_LOAD_TEST
		});
	
	public static final int[] INVOKED_SUITE_EVENTS = TestEvent.makeFilterGetOnly(
		new int [] {
			EVENT_WARNING,
			EVENT_ERROR,
			EVENT_ABORT,
			EVENT_ABEND,
			EVENT_NORMALEND,
			EVENT_SUITE_STARTING,
			EVENT_SUITE_SKIPPED,
			EVENT_SUITE_SETUPTEARDOWN,
			EVENT_SUITE_HISTORY,
			EVENT_SUITE_FINISHED,
			EVENT_TESTSTARTED,
			EVENT_TESTENDED,
			EVENT_TEST_NOT_ACTIVE,
			EVENT_CONFIGURED_FOR_LOAD_TEST
		});
	
	public static final int[] SUITE_TEST_EVENT_SET = TestEvent.makeFilterGetOnly(
		new int [] {
			EVENT_WARNING,
			EVENT_ERROR,
			EVENT_ABORT,
			EVENT_ABEND,
			EVENT_NORMALEND,
			EVENT_INSTANCEEND,
			EVENT_INSTANCESTART,
			EVENT_SUITE_STARTING,
			EVENT_SUITE_SKIPPED,
			EVENT_SUITE_SETUPTEARDOWN,
			EVENT_SUITE_HISTORY,
			EVENT_SUITE_FINISHED,
			EVENT_TESTSTARTED,	
			EVENT_TESTENDED,
			EVENT_START,
			EVENT_NODE_HISTORY,
			EVENT_HTTP_PERFSTATS,
			EVENT_CYCLE_HISTORY,
			EVENT_TEST_NOT_ACTIVE,
			EVENT_CONFIGURED_FOR_LOAD_TEST
		});

	/** Display names of the filters in TestEvent.eventFilterSet, in the same order. */
	public static final String[] eventFilterSetNames = new String[] {
		ModuleCore.resources.get("autogen.test.TestEvent.str.63", new String[0]),
		ModuleCore.resources.get("autogen.test.TestEvent.str.64", new String[0]),
		ModuleCore.resources.get("autogen.test.TestEvent.str.65", new String[0]),
		ModuleCore.resources.get("autogen.test.TestEvent.str.66", new String[0]),
		ModuleCore.resources.get("autogen.test.TestEvent.str.67", new String[0]),
	};

	/**
	 * Inverts a keep-list into a filter list. Each id from 0 to MAX_ACTUAL_EVENT is tested against
	 * theseEvents, and those not matched are written out in ascending order. Whether an id counts
	 * as matched is decided by TestEventMgr.isEventFiltered.
	 */
	public static int[] makeFilterGetOnly(int[] theseEvents) {
		// Sized from the length of the keep-list. With 86 and a list of 24 ids, the array has 64
		// slots. Slots past the last written index keep the default 0.
		int[] f = new int[MAX_ACTUAL_EVENT - theseEvents.length + 2];
		int index = 0;
		// Runs during class initialization, so it goes through the full public constructor,
		// including the range check and the thread-context lookup.
		TestEvent ev = new TestEvent("", "", "", 0, 0, 0, "", "", "", "");
		for (int i = 0; i <= MAX_ACTUAL_EVENT; i++) {
			// Set directly rather than through setEvent, which skips the range check on each pass.
			ev.event = i;
			boolean b = TestEventMgr.isEventFiltered(ev, theseEvents);
			if (! b) {
				f[index++] = i;
			}
		}
		return f;
	}

	/** Returns a filter containing every event id from 0 up to MAX_KNOWN_EVENT (exclusive). */
	public static int[] everythingFilter() {
		// This is the shared static array, not a copy. Callers must not write into it.
		final int[] defensiveCopy = filterEverything;
		return defensiveCopy;
	}

	/**
	 * Indexes into eventFilterSet and eventFilterSetNames. These values must match the order of
	 * those two arrays.
	 */
	public static final int NO_FILTER = 0;
	public static final int TERSE = 1;
	public static final int COMMON = 2;
	public static final int VERBOSE = 3;
	public static final int LOAD = 4;

	public static final String NOT_AVAILABLE      = ModuleLegacy.resources.get("test.te.na", new String[0]);
	public static final String EVENT_TAG          = "Event";
	@NonNls public static final String ID_TAG     = "id";
	public static final String TIMESTAMP_TAG      = "time";
	public static final String TIMESTAMP_TS_TAG   = "timestamp";
	public static final String SHORT_TAG          = "short";
	public static final String LONG_TAG           = "long";
	public static final String TEST_RUN_TAG       = "TestRunId";
	/**
	 * Read once from lisaProps when the class loads, with 1024 as the fallback. Later property
	 * changes have no effect.
	 */
	public static final int LITE_LONGMSG_LEN = TestExec.convertStateInt(Environment.lisaProps.getProperty("testexec.lite.longMsgLen"), 1024);

	static {
		I18nToAttrib.put(new I18nString(ModuleCore.resources, "testevent.event.name.test.name"), "test");
		I18nToAttrib.put(new I18nString(ModuleCore.resources, "testevent.event.name.run.name"), "run");
		I18nToAttrib.put(new I18nString(ModuleCore.resources, "testevent.event.name.simulator.name"), "sim");
		I18nToAttrib.put(new I18nString(ModuleCore.resources, "testevent.event.name.instance"), "instance");
		I18nToAttrib.put(new I18nString(ModuleCore.resources, "testevent.event.name.cycle"), "robot");
		I18nToAttrib.put(new I18nString(ModuleCore.resources, "testevent.event.name.step.name"), "step");
		I18nToAttrib.put(new I18nString(ModuleCore.resources, "testevent.event.name.event.id"), "event");
		I18nToAttrib.put(new I18nString(ModuleCore.resources, "testevent.event.name.timestamp"), "timestamp");
		I18nToAttrib.put(new I18nString(ModuleCore.resources, "testevent.event.name.short.desc"), "short");
		I18nToAttrib.put(new I18nString(ModuleCore.resources, "testevent.event.name.long.desc"), "long");

		// Built here rather than with makeFilterGetOnly, so the ids from 87 up to 99 are included
		// as well.
		filterEverything = new int[MAX_KNOWN_EVENT];
		for (int i = 0; i < MAX_KNOWN_EVENT; i++) {
			filterEverything[i] = i;
		}

		// Whitelist setup: after the default security, only TestEvent and its subclasses may be
		// unmarshalled through this instance.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypeHierarchy(TestEvent.class);
		xstream.registerConverter(new TestEventConverter());
	}
	
    // stores mapping from event id to name
    private static Map<Integer, String>  _customEventsById; 
    // stores mapping from name to event id
    private static Map<String, Integer>  _customEventsByName;

	/** Get the custom event definitions in use. */
	public static synchronized Map getCustomEvents() {
		// Built lazily on first call and cached afterwards. Later changes to the system property
		// are not picked up.
		if (_customEventsById != null) {
			return _customEventsById;
		}

		// Read from the lisa.test.custevents system property. An unset property yields empty maps.
		ParameterList pl = new ParameterList(System.getProperty("lisa.test.custevents", ""));

		_customEventsById = new HashMap<Integer, String>();
		_customEventsByName = new HashMap<String, Integer>();

		for (Parameter param : pl) {
			// Each key must parse as an integer, otherwise this throws NumberFormatException. It
			// does so while the half-built maps are already assigned, and later calls then return
			// the partial map.
			Integer key = new Integer(param.getKey());
			String  value = param.getValue();

			// Removes one pair of surrounding double quotes, so a value of "Login" (with its
			// quotes) is stored as Login.
			if (value != null 
					&& value.startsWith("\"") 
					&& value.endsWith("\"")) {
				value = value.substring(1);
				value = value.substring(0,value.length()-1);
			}

			_customEventsById.put(key, value);
			// A duplicate name keeps the last id read. A duplicate id keeps the last name read.
			_customEventsByName.put(value, key);
		}

		return _customEventsById;
	}
	
	/** Get the names of custom events. */
	public static String [] getCustomEventNames() {
        Map custEvents = getCustomEvents();
        String [] names = (String[]) custEvents.values().toArray(new String[custEvents.size()]);
		return names;
	}

	/**
	 * Returns -1 for an unknown name, matching the contract of getIDFromName.
	 */
	private static synchronized int getCustomIDFromName(String eventName) {
        getCustomEvents();
		
        Integer i =_customEventsByName.get(eventName); 

        return  (i == null) ? -1 : i.intValue(); 
	}

	private static synchronized String getCustomNameFromID(int evid) {
		getCustomEvents();
		String name = _customEventsById.get(evid);
		// Ids with no custom definition still get a name, for example 200 becomes "CUSTOM-200". So
		// this never returns null.
		return (name == null ? "CUSTOM-" + evid + "" : name);
	}

	/**
	 Get the ID of the event.

	 @param eventName name of the event {@link com.obvelor.lisa.test.TestEvent#getNameFromID(java.util.Locale, int)}
	 @return the ID (or -1 if non matching)
	 */
	public static int getIDFromName(String eventName) {
		// An explicit NPE, so a null name fails here instead of inside I18nString.matches.
		if (eventName == null) {
			throw new NullPointerException();
		}

		// Lookup order matters. Localized names are tried first, then the English names, then the
		// old names, and only then custom events. A custom event whose name matches a built-in
		// name therefore can never be found by name.
		for (int i=0; i<eventNames.length; i++) {
			if (eventNames[i].matches(eventName)) {
				return i;
			}
		}
		
		for (int i=0; i<eventNamesNonNls.length; i++) {
			if (eventName.equals(eventNamesNonNls[i])) {
				return i;
			}
		}

		// The old list holds one extra entry at index 52, so later old names sit one index past
		// their event id.
		for (int i=0; i<oldEventNames.length; i++) {
			if (eventName.equals(oldEventNames[i])) {
				return (i > EVENT_NODE_HISTORY) ? i - 1 : i;
			}
		}

		// Search for custom events
		return getCustomIDFromName(eventName);
	}

	/**
	 Get the I18nized name of the event.
	 
	 @param id ID of the event
	 @return the string name for the event (custom name, or "CUSTOM-" plus the id, for ids beyond the built-in events)
	 */
	public static String getNameFromID(int id) {
		return getNameFromID(Locale.ROOT, id); 
	}

	/**
	 Get the name of the event.
	 
	 @param locale locale to I18nize the string name for the event
	 @param id ID of the event
	 @return the string name for the event (custom name, or "CUSTOM-" plus the id, for ids beyond the built-in events)
	 */
	public static String getNameFromID(Locale locale, int id) {
		// Only ids inside the localized table use built-in names. Every other id, including
		// negative ones, goes to the custom lookup.
		if (id >= 0 && id < eventNames.length) {
			return eventNames[id].getLangString(locale);
		}
		
		return getCustomNameFromID(id);
	}

	/**
	 Constructor.

	 @param test name of test
	 @param run name of run
	 @param simName name of sim currently being run
	 @param instance number of instance ID
	 @param robot number of robot ID
	 @param event id of the event
	 @param shortDesc Short description of event or null
	 @param longDesc Longer description of event or null
	 @param stepName the name of the active step
	 @param stepUid the UID for the step (of the execution) 
	 */
	public TestEvent(String test, String run, String simName, int instance, int robot, int event, 
			String shortDesc, String longDesc, String stepName, String stepUid) {
		// Checked before any field is set. An id outside 0..1024 throws IllegalArgumentException
		// and no object is produced.
		checkEventIdRange(event);

		setTest(test);
		setRun(run);
		setInstance(instance);
		setSimName(simName);
		setRobot(robot);
		setEvent(event);
		// Stamped with the creation time. The 12-argument constructor and unmarshal both overwrite
		// it afterwards.
		setTimestamp(new Date(System.currentTimeMillis()));
		setShortDesc(shortDesc);
		this.longDesc = longDesc;
		setStep(stepName);
		setStepUid(stepUid);
		// Only a TestExec already bound to the current thread supplies the staging uid. The false
		// argument is passed through to TestExecHelper.
		TestExec ts = TestExecHelper.getCurrentThreadContextTestExec(false);
		if (ts != null)
			setStagingUid(ts.getStagingUniqueId());
		// Must run last. Any of the text fields left null, stagingUid included, becomes
		// NOT_AVAILABLE.
		initNullFields();
	}

	/**
	 Constructor.

	 @param test name of test
	 @param run name of run
	 @param simName name of sim currently being run
	 @param instance number of instance ID
	 @param robot number of robot ID
	 @param event id of the event
	 @param shortDesc Short description of event or null
	 @param longDesc Longer description of event or null
	 @param stepName the name of the active step
	 @param stepUid the UID for the step (of the execution) 
	 @param timestamp the timestamp of the event
	 @param stagingUid the UID for the Staging environment that the event originated from
	 */
	public TestEvent(String test, String run, String simName, int instance, int robot, int event, 
			String shortDesc, String longDesc, String stepName, String stepUid, Date timestamp, String stagingUid) {
		// The delegated constructor runs initNullFields first. The setters below then run after
		// it, so a null timestamp or stagingUid passed here is stored as null.
		this(test,run,simName,instance,robot,event,shortDesc,longDesc,stepName,stepUid);
		setTimestamp(timestamp);
		setStagingUid(stagingUid);
	}

	/**
	 * Accepts 0 through 1024 inclusive, which is wider than the built-in ids, so custom ids in
	 * that span are allowed.
	 */
	private void checkEventIdRange(int event) {
		if (event < 0 || event > 1024) {
			throw new IllegalArgumentException("Event id is out of range! " + event);
		}
	}
	
	/**
	 * Used only by lite(). It skips the range check, the timestamp and the null defaults, so every
	 * field must be copied in by hand.
	 */
	private TestEvent() {
	}

	/** 
	 Get the name of the test this event occurred in.

	 @return name of the test this event occurred in 
	 */
	public String getTestName() {
		return test;
	}

	/** 
	 Get the name of the test run this event occurred in.

	 @return name of the test run this event occurred in 
	 */
	public String getTestRun() {
		return run;
	}

	/** 
	 Get the name of the simulator this event is associated with.

	 @return name of the simulator this event is associated with 
	 */
	public String getSimulator() {
		return simName;
	}
	
	/** 
	 Get the instance of the simulator this event is associated with.

	 @return instance of the simulator this event is associated with 
	 */
	public int getInstance() {
		return instance;
	}
	
	/** 
	 Get the cycle of the simulator this event is associated with.

	 @return cycle of the simulator this event is associated with 
	 */
	public int getRobot() {
		return robot;
	}

	/** 
	 Get the ID related to the event.

	 @return ID related to the event
	 @see com.obvelor.lisa.test.TestEvent#getEvent()
	 */
	public int getEventId() {
		return event;
	}
	
	/** 
	 Get the I18nized name related to the event.

	 @return I18nized name related to the event or if cannot I18nize just the ID (as string) is returned.
	 @see com.obvelor.lisa.test.TestEvent#getEventForView() 
	 */
	public String getEvent() {
		// getNameFromID never returns null in this class, so in practice the fallback below is not
		// reached.
		String s = getNameFromID(event);
		if (s != null) {
			return s;
		}
		return String.valueOf(event);
	}
	
	/** 
	 Get the I18nized name related to the event.

	 @return I18nized name related to the event or if cannot I18nize just the ID (as string) is returned.
	 @see com.obvelor.lisa.test.TestEvent#getEvent() 
	 */
	public String getEventForView() {
		// Uses the JVM default locale, whereas getEvent uses Locale.ROOT.
		String s = getNameFromID(Locale.getDefault(), event);
		if (s != null) {
			return s;
		}
		return String.valueOf(event);
	}

	/** 
	 Get the timestamp of the event.

	 @return timestamp of the event 
	 */
	public Date getTimestamp() {
		return timestamp;
	}

	/** 
	 Get the short description of the event.

	 @return the short description of the event 
	 */
	public String getShortDesc() {
		return shortDesc;
	}

	/** 
	 Get the long description of the event.

	 @return the long description of the event 
	 */
	public String getLongDesc() {
		return longDesc;
	}

	/** 
	 Get the name of the (test run) step related to the event.

	 @return the name of the (test run) step related to the event 
	 */
	public String getStepName() {
		return getStep();
	}
	
	public void setTest(String test) {
		this.test = test;
	}

	public void setRun(String run) {
		this.run = run;
	}

	/**
	 * Accepts null. The converter's marshal calls getTime() on this value, so a null timestamp
	 * fails when the event is written to XML.
	 */
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public void setShortDesc(String shortDesc) {
		this.shortDesc = shortDesc;
	}

	public void setLongDesc(String longDesc) {
		this.longDesc = longDesc;
	}

	public void setEvent(int event) {
		// Same 0..1024 rule as the constructor.
		checkEventIdRange(event);
		this.event = event;
	}

	public void setRobot(int robot) {
		this.robot = robot;
	}

	public void setInstance(int instance) {
		this.instance = instance;
	}

	public void setSimName(String simName) {
		this.simName = simName;
	}

	/** As name. */
	public String getStep() {
		return step;
	}

	/** As name. */
	public void setStep(String step) {
		this.step = step;
	}

	public String getStepUid() {
		return stepUid;
	}

	public void setStepUid(String stepUid) {
		this.stepUid = stepUid;
	}

	/** Always returns false; see {@link com.obvelor.lisa.test.TestEventMgr#isEventFiltered(com.obvelor.lisa.test.TestEvent, int[])}. */
	public static boolean isEventFiltered(TestExec ts, int event) {
		return false;
	}

	/** 
	 Get the string representation of this class.

	 @return string representation of this class
	 @see #toString(boolean)
	 */
	@Override
	public String toString() {
		return toString(false);
	}

	// The full flag is not used; the long description is never included.
	public String toString(boolean full) {
		// Does not include the long description, which can be very large. The full flag does not
		// change the output.
		StringBuilder sb = new StringBuilder(512);
		sb.append("event:").append(getNameFromID(event)).append(",");
		sb.append("eventId:").append(event).append(",");
		sb.append("test:").append(test).append(",");
		sb.append("step:").append(step).append(",");
		sb.append("timestamp:").append(timestamp);
		return sb.toString();
	}

	/** 
	 Returns true if the event is the stop test signal.

	 @return true if the event indicates the end of a test
	 */
	public boolean isTestOverEvent() {
		return event == EVENT_STOPTESTSIGNAL;
	}

	/** 
	 Returns true if the event indicates the end of a test run.

	 @return true if the event indicates the end of a test run
	 */
	public boolean isWholeTestOverEvent() {
		return event == EVENT_TESTENDED;
	}

	/** 
	 Returns true if the event indicates there was some kind of failure for this event.

	 @return true if the event indicates there was some kind of failure for this event.
	 */
	public boolean isFailureEvent() {
		// Failure means abort/error ids plus metric alerts, abnormal cycle ends and skipped
		// suites. Warnings count only in isSuspiciousEvent.
		return isAbortErrorEventID(event)
			|| event == EVENT_METRICALERT
			|| event==EVENT_ABEND
			|| event==EVENT_SUITE_SKIPPED;
	}
	
	/**
	 Returns true if the event ID is an error, definition error, runtime error or abort.

	 @param event the ID of the event to check.
	 @return boolean whether this event ID qualifies as trouble.
	 */
	public static boolean isAbortErrorEventID(int event) {
		return event == EVENT_ERROR
			|| event == EVENT_TESTDEFERROR
			|| event == EVENT_TESTRUNERROR
			|| event == EVENT_ABORT;
	}

	/** 
	 Returns true if the event indicates a test definition error.

	 @return true if the event indicates a severe failure that affects an entire test.
	 */
	public boolean isWholeTestFailureEvent() {
		return event == EVENT_TESTDEFERROR;
	}

	/**
	 Returns true if this event is a failure, a warning or an assertion result.
	 */
	public boolean isSuspiciousEvent() {
		return isFailureEvent()
			|| event == EVENT_WARNING
			|| event == EVENT_CHECKRESULT;
	}

	public boolean isVseEvent() {
		switch (event) {
		case EVENT_VSE_TRANS_MATCH:
		case EVENT_VSE_NO_TRANS_MATCH:
		case EVENT_VSE_LOG:
		case EVENT_VSE_SERVER_RESET:
		case EVENT_VSE_SERVER_STOP:
		case EVENT_VSE_SERVICE_START:
		case EVENT_VSE_SERVICE_STOP:
		case EVENT_VS_TRANSACTION_FINISHED:
		case EVENT_VSE_SERVER_SHUTDOWN:
			// Boxed constants, unboxed on return. The result is an ordinary boolean.
			return Boolean.TRUE;
		default:
			return Boolean.FALSE;
		}
	}

	/**
	 Returns this event, or a copy with the long description cut to LITE_LONGMSG_LEN characters
	 when it is longer and the event is not suspicious, VSE or profile related.
	 */
	public TestEvent lite() {
		// The checks are cheapest first. Any event that is kept whole returns the same instance,
		// so callers can't assume lite() returns a copy.
		if (this.getLongDesc() == null) {
			return this;
		}
		if (isSuspiciousEvent()) {
			// this looks troublesome, don't cover it
			return this;
		}
		if (isVseEvent()) {
			// VS log messages, transaction matches, etc. are kept whole
			return this;
		}
		// With the default 1024, a 1024-character description is kept whole, while a
		// 1025-character one is cut to 1024 characters plus "_TRUNCATED_".
		if (this.getLongDesc().length() <= LITE_LONGMSG_LEN) {
			// not that huge
			return this;
		}
		if (this.getEventId() ==  EVENT_PROFILE) {
			return this;
		}
		// The copy is a new object and the original stays unchanged.
		TestEvent lite = new TestEvent();
		lite.test      = this.test;
		lite.run       = this.run;
		lite.simName   = this.simName;
		lite.instance  = this.instance;
		lite.robot     = this.robot;
		lite.event     = this.event;
		lite.timestamp = this.timestamp;
		lite.shortDesc = this.shortDesc;
		lite.step      = this.step;
		lite.stepUid   = this.stepUid;
		lite.stagingUid = this.stagingUid;
		lite.test      = this.test;
		lite.run       = this.run;
		lite.longDesc  = new StringBuilder(this.getLongDesc().substring(0, LITE_LONGMSG_LEN)).append("_TRUNCATED_").toString();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("lite + " + lite.toString(true));	
		}
		return lite;
	}

	/**
	 * Called only from the 10-argument constructor. Objects made through the private constructor,
	 * or changed through setters later, can still hold nulls.
	 */
	private void initNullFields() {
		if (test      == null) test      = NOT_AVAILABLE;
		if (run       == null) run       = NOT_AVAILABLE;		
		if (simName   == null) simName   = NOT_AVAILABLE;
		if (shortDesc == null) shortDesc = NOT_AVAILABLE;
		if (longDesc  == null) longDesc  = NOT_AVAILABLE;
		if (step      == null) step      = NOT_AVAILABLE;
		if (stepUid   == null) stepUid   = NOT_AVAILABLE;
		if (stagingUid == null)	stagingUid	= NOT_AVAILABLE;
	}
	
	/**
	 * Returns the shared instance, configured with the security whitelist and TestEventConverter.
	 */
	public static final XStream getXStreamer(){
		return xstream;
	}
	
	public String getStagingUid() {
		return stagingUid;
	}
	
	public void setStagingUid(String stagingUid) {
		this.stagingUid = stagingUid;
	}
	
	/**
	 * Writes an event as a single element with everything in attributes. The timestamp is written
	 * as milliseconds since the epoch.
	 */
	public static class TestEventConverter implements Converter {

		@NonNls private static final String TEST = "test";
		@NonNls private static final String RUN = "run";
		@NonNls private static final String SIMNAME = "sim";
		@NonNls private static final String INSTANCE = "instance";
		@NonNls private static final String ROBOT = "robot";
		@NonNls private static final String STEP = "step";
		@NonNls private static final String STEP_UID = "stepUid";	
		@NonNls private static final String EVENT = "event";
		@NonNls private static final String TIMESTAMP = "timestamp";
		@NonNls private static final String SHORT = "short";
		@NonNls private static final String LONG = "long";
		@NonNls private static final String STAGING_UID = "stagingUid";
		
		public void marshal(Object object, HierarchicalStreamWriter writer, MarshallingContext marshallingContext) {
			TestEvent te = (TestEvent) object;
			writer.addAttribute(TEST, te.getTestName());
			writer.addAttribute(RUN, te.getTestRun());
			writer.addAttribute(SIMNAME, te.getSimulator());
			writer.addAttribute(INSTANCE, String.valueOf(te.getInstance()));
			writer.addAttribute(ROBOT, String.valueOf(te.getRobot()));
			writer.addAttribute(STEP, te.getStepName());
			writer.addAttribute(STEP_UID, te.getStepUid());
			writer.addAttribute(EVENT, String.valueOf(te.getEventId()));
			// Needs a non-null timestamp.
			writer.addAttribute(TIMESTAMP, String.valueOf(te.getTimestamp().getTime()));
			writer.addAttribute(SHORT, te.getShortDesc());
			writer.addAttribute(LONG, te.getLongDesc());
			if (te.getStagingUid() != null) {
				writer.addAttribute(STAGING_UID, te.getStagingUid());
			}
		}
		
		public Object unmarshal(HierarchicalStreamReader r, UnmarshallingContext unmarshallingContext) {
			// Reads back through the public constructor, so the id range check and the
			// NOT_AVAILABLE defaults apply. A missing instance, robot or event attribute makes
			// Integer.valueOf throw NumberFormatException.
			TestEvent te = new TestEvent(r.getAttribute(TEST), 
											r.getAttribute(RUN), 
											r.getAttribute(SIMNAME), 
											Integer.valueOf(r.getAttribute(INSTANCE)), 
											Integer.valueOf(r.getAttribute(ROBOT)), 
											Integer.valueOf(r.getAttribute(EVENT)), 
											r.getAttribute(SHORT), 
											r.getAttribute(LONG), 
											r.getAttribute(STEP), 
											r.getAttribute(STEP_UID));
			// A missing timestamp attribute throws NumberFormatException.
			te.setTimestamp(new Date(Long.valueOf(r.getAttribute(TIMESTAMP))));
			// XML without a stagingUid attribute leaves the staging uid null
			te.setStagingUid(r.getAttribute(STAGING_UID));
			return te;
		}
		
		public boolean canConvert(Class aClass) {
			return TestEvent.class.isAssignableFrom(aClass);
		}
		
	}
	
	/**
	 * Matches only the localized names, not the English or old names. Returns the first match in
	 * id order.
	 */
	public static I18nString EventNameOf(String eventName) {
		for (I18nString str: eventNames) {
			if (str.matches(eventName)) {
				return str;
			}
		}
		
		// null indicates not found
		return null;
	}
	
	/**
	 * Maps a display label back to its attribute name, for example the cycle label to "robot".
	 * HashMap order is unspecified, so if two labels match, which one wins is not fixed.
	 */
	public static String AttributeOf(String attributeName) {
		Iterator<I18nString> ite = I18nToAttrib.keySet().iterator();
		while (ite.hasNext()) {
			I18nString str = ite.next();
			if (str.matches(attributeName)) {
				return I18nToAttrib.get(str);
			}
		}
		
		// null indicates not found
		return null;
	}

	public static I18nString getI18nAttribute(String attributeName) {
		Iterator<I18nString> ite = I18nToAttrib.keySet().iterator();
		while (ite.hasNext()) {
			I18nString str = ite.next();
			if (str.matches(attributeName)) {
				return str;
			}
		}
		
		// null indicates not found
		return null;
	} 
}

/*
 * Defines the record of one test-run event and the numeric id catalogue around it. Event ids 0 to
 * 70 index two parallel name tables, one localized and one plain, and a legacy table is searched
 * as well; names or ids outside those tables resolve through custom names read once from the
 * lisa.test.custevents system property. Static filter arrays, some built by makeFilterGetOnly from
 * a list of wanted ids, are grouped in eventFilterSet under the NO_FILTER to LOAD selectors. Each
 * event is stamped with its creation time and, when one is current on the thread, the staging id
 * of the running test exec, and null text fields are replaced by a not-available text.
 * Classification predicates sort ids into failure, suspicious and VSE groups, and lite uses them
 * to decide when a long description may be cut. The nested converter lets the shared XStream
 * instance write an event as attributes of one element and rebuild it through the public
 * constructor.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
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
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An event raised while a test runs.
 */
public class TestEvent implements Serializable  {
    /**
     * Java serialization compares this value when reading a stream, so changing it makes
     * previously written TestEvent streams fail to deserialize.
     */
    private static final long serialVersionUID = 6236683479912102926L;

    /**
     * The logger is looked up by its fixed name, so the category stays
     * "com.obvelor.lisa.test.TestEvent" even if the class is moved or renamed.
     */
    static private Log LOGGER = LogFactory.getLog("com.obvelor.lisa.test.TestEvent");

    /**
     * Test name
     */
    private String test;

    /**
     * Run name
     */
    private String run;

    /**
     * Simulator name
     */
    private String simName;

    /**
     * Instance number
     */
    private int instance;

    /**
     * Robot (cycle) number
     */
    private int robot;

    /**
     * One of a list of constants identifying the nature of the event.
     */
    private int event;

    /**
     * Instance creation time
     */
    private Date timestamp;

    /**
     * Short description
     */
    private String shortDesc;

    /**
     * Long description
     */
    private String longDesc;

    /**
     * Step name
     */
    private String step;

    /**
     * Step unique id
     */
    private String stepUid;

    /**
     * Staging unique id of the test exec current on the creating thread.
     */
    private String stagingUid;

    /**
     * Shared XStream instance using TestEventConverter.
     */
    private static final XStream xstream = new XStream();

    /**
     * Names of the event fields.
     */
    @NonNls
    public static final String[] eventFields = { "TestName", "Run", "Simulator", "Instance",
                                       "Cycle", "EventID", "Timestamp", "Short", "Long", "Step" };

    /**
     * Localized event names, indexed by event id.
     */
    @NonNls
    public static final String[] eventNames = {
      ModuleCore.resources.get("autogen.test.TestEvent.str.0"), // 0
      ModuleCore.resources.get("autogen.test.TestEvent.str.1"), // 1
      ModuleCore.resources.get("autogen.test.TestEvent.str.2"), // 2
      ModuleCore.resources.get("autogen.test.TestEvent.str.3"), // 3
      ModuleCore.resources.get("autogen.test.TestEvent.str.4"), // 4
      ModuleCore.resources.get("autogen.test.TestEvent.str.5"), // 5
      ModuleCore.resources.get("autogen.test.TestEvent.str.6"), // 6
      ModuleCore.resources.get("autogen.test.TestEvent.str.7"), // 7
      ModuleCore.resources.get("autogen.test.TestEvent.str.8"), // 8
      ModuleCore.resources.get("autogen.test.TestEvent.str.9"), // 9
      ModuleCore.resources.get("autogen.test.TestEvent.str.10"), // 10
      ModuleCore.resources.get("autogen.test.TestEvent.str.11"), // 11
      ModuleCore.resources.get("autogen.test.TestEvent.str.12"), // 12
      ModuleCore.resources.get("autogen.test.TestEvent.str.13"), // 13
      ModuleCore.resources.get("autogen.test.TestEvent.str.14"), // 14
      ModuleCore.resources.get("autogen.test.TestEvent.str.15"), // 15
      ModuleCore.resources.get("autogen.test.TestEvent.str.16"), // 16
      ModuleCore.resources.get("autogen.test.TestEvent.str.17"), // 17
      ModuleCore.resources.get("autogen.test.TestEvent.str.18"), // 18
      ModuleCore.resources.get("autogen.test.TestEvent.str.19"), // 19
      ModuleCore.resources.get("autogen.test.TestEvent.str.20"), // 20
      ModuleCore.resources.get("autogen.test.TestEvent.str.21"), // 21
      ModuleCore.resources.get("autogen.test.TestEvent.str.22"), // 22
      ModuleCore.resources.get("autogen.test.TestEvent.str.23"), // 23
      ModuleCore.resources.get("autogen.test.TestEvent.str.24"), // 24
      ModuleCore.resources.get("autogen.test.TestEvent.str.25"), // 25
      ModuleCore.resources.get("autogen.test.TestEvent.str.26"), // 26
      ModuleCore.resources.get("autogen.test.TestEvent.str.27"), // 27
      ModuleCore.resources.get("autogen.test.TestEvent.str.28"), // 28
      ModuleCore.resources.get("autogen.test.TestEvent.str.29"), // 29
      ModuleCore.resources.get("autogen.test.TestEvent.str.30"), // 30
      ModuleCore.resources.get("autogen.test.TestEvent.str.31"), // 31
      ModuleCore.resources.get("autogen.test.TestEvent.str.32"), // 32
      ModuleCore.resources.get("autogen.test.TestEvent.str.33"), // 33
      ModuleCore.resources.get("autogen.test.TestEvent.str.34"), // 34
      ModuleCore.resources.get("autogen.test.TestEvent.str.35"), // 35
      ModuleCore.resources.get("autogen.test.TestEvent.str.36"), // 36
      "Pathfinder", // 37
      ModuleCore.resources.get("autogen.test.TestEvent.str.37"), // 38
      ModuleCore.resources.get("autogen.test.TestEvent.str.38"), // 39
      ModuleCore.resources.get("autogen.test.TestEvent.str.39"), // 40
      ModuleCore.resources.get("autogen.test.TestEvent.str.40"), // 41
      ModuleCore.resources.get("autogen.test.TestEvent.str.41"), // 42
      ModuleCore.resources.get("autogen.test.TestEvent.str.42"), // 43
      ModuleCore.resources.get("autogen.test.TestEvent.str.43"), // 44
      ModuleCore.resources.get("autogen.test.TestEvent.str.44"), // 45
      ModuleCore.resources.get("autogen.test.TestEvent.str.45"), // 46
      ModuleCore.resources.get("autogen.test.TestEvent.str.46"), // 47
      ModuleCore.resources.get("autogen.test.TestEvent.str.47"), // 48
      ModuleCore.resources.get("autogen.test.TestEvent.str.48"), // 49
      ModuleCore.resources.get("autogen.test.TestEvent.str.49"), // 50
      ModuleCore.resources.get("autogen.test.TestEvent.str.50"), // 51
      ModuleCore.resources.get("autogen.test.TestEvent.str.51"), // 52
      ModuleCore.resources.get("autogen.test.TestEvent.str.52"), // 53
      ModuleCore.resources.get("autogen.test.TestEvent.str.53"), // 54
      ModuleCore.resources.get("autogen.test.TestEvent.str.54"), // 55
      ModuleCore.resources.get("autogen.test.TestEvent.str.55"), // 56
      ModuleCore.resources.get("autogen.test.TestEvent.str.56"), // 57
      ModuleCore.resources.get("autogen.test.TestEvent.str.57"), // 58
      ModuleCore.resources.get("autogen.test.TestEvent.str.58"), // 59
      ModuleCore.resources.get("autogen.test.TestEvent.str.59"), // 60
      ModuleCore.resources.get("autogen.test.TestEvent.str.60"), // 61
      ModuleCore.resources.get("autogen.test.TestEvent.str.61"), // 62
      ModuleCore.resources.get("autogen.test.TestEvent.str.62"), // 63
      ModuleCore.resources.get("autogen.test.TestEvent.str.68"), // 64 SUITE_TESTABORTED
      ModuleCore.resources.get("autogen.test.TestEvent.str.69"), // 65 SCREEN_CAPTURE
      ModuleCore.resources.get("autogen.test.TestEvent.str.70"), // 66 SUITE_TESTABORTED_AND_COMPLETE
      ModuleCore.resources.get("autogen.test.TestEvent.str.71"), // 67 SUITE_TESTFAILED_AND_COMPLETE
      ModuleCore.resources.get("autogen.test.TestEvent.str.72"), // 68 SUITE_TESTPASSED_AND_COMPLETE
      ModuleCore.resources.get("autogen.test.TestEvent.str.73"), // 69 TEST_NOT_ACTIVE_AND_COMPLETE
      ModuleCore.resources.get("autogen.test.TestEvent.str.74"), // 70 SUITE_TESTSTAGED_AND_COMPLETE
    };

    /**
     * Non-localized event names, indexed by event id.
     */
    @NonNls
	public static final String[] eventNamesNonNls = {
       "Coordinator server started", // 0
       "Coordinator server ended", // 1
       "Coordinator started", // 2
       "Coordinator ended", // 3
       "Test started", // 4
       "Test ended", // 5
       "Instance started", // 6
       "Instance ended", // 7
       "Simulator started", // 8
       "Simulator ended", // 9
       "Cycle initialized", // 10
       "Cycle started", // 11
       "Cycle ended normally", // 12
       "Cycle failed", // 13
       "Property set", // 14
       "Step started", // 15
       "Assertion fired", // 16
       "Step response", // 17
       "Step response time", // 18
       "Step bandwidth consumed", // 19
       "Step error", // 20
       "Log message", // 21
       "Info message", // 22
       "Model definition error", // 23
       "Cycle ending", // 24
       "Cycle runtime error", // 25
       "Step request", // 26
       "Call made", // 27
       "Call result", // 28
       "Suite started", // 29
       "Suite test staged", // 30
       "Suite test passed", // 31
       "Suite test failed", // 32
       "Suite ended", // 33
       "Suite aborted", // 34
       "Suite setup/teardown", // 35
       "Metric alert", // 36
       "Pathfinder", // 37
       "Step request bandwidth", // 38
       "Step response bandwidth", // 39
       "Subprocess ran", // 40
       "Step warning", // 41
       "VSE server reset", // 42
       "VSE server stop", // 43
       "VSE server shutdown", // 44
       "VS service started", // 45
       "VS service ended", // 46
       "VS transaction match",  // 47
       "VS no transaction match", // 48
       "VS log message", // 49
       "Abort", // 50
       "Step target", // 51
       "Step history",     // 52
       "Cycle history",    // 53
       "Suite history",    // 54
       "Assert evaluated", // 55
       "Metric started", // 56
       "Metric value", // 57
       "Data set read", // 58
       "Test not active", // 59
       "HTTP Performance", // 60
       "Subprocess finished", // 61
       "VS transaction finished", // 62
       "Profile", // 63
       "Suite test aborted", // 64
       "Screen capture",  // 65
       "Suite test aborted and complete",  // 66
       "Suite test failed and complete",  // 67
       "Suite test passed and complete",  // 68
       "Suite test not active and complete",  // 69
       "Suite test staged and complete",      // 70
    };

    /**
     * Legacy event names, also accepted by getIDFromName.
     */
    @NonNls
	public static final String[] oldEventNames = {
      "EVENT_COORDSERVERCREATED",               // 0
      "EVENT_REMOVECOORDSERVER",              // 1
      "EVENT_NEWCOORDINATOR",                // 2
      "EVENT_REMOVECOORDINATOR",             // 3
      "EVENT_TESTSTARTED",                   // 4
      "EVENT_TESTEND",                       // 5
      "EVENT_VUSERSTART",                    // 6
      "EVENT_VUSERSTOP",                     // 7
      "EVENT_SIMSTARTED",                    // 8
      "EVENT_SIMEND",                        // 9
      "EVENT_INIT",                          // 10
      "EVENT_START",                         // 11
      "EVENT_NORMALEND",                     // 12
      "EVENT_TESTFAILED",                    // 13
      "EVENT_SETPROP",                       // 14
      "EVENT_TRANSACTION",      // 15
      "EVENT_ASSERT",       // 16
      "EVENT_NODERESPONSE",                       // 17
      "EVENT_RESPTIME",                         // 18
      "EVENT_BANDWIDTH",       // 19
      "EVENT_TRANSFAILED",   // 20
      "EVENT_LOGMSG",          // 21
      "EVENT_NODEMSG",         // 22
      "EVENT_TESTDEFERROR",   // 23
      "EVENT_STOPTESTSIGNAL",                      // 24
      "EVENT_TESTRUNERROR",     // 25
      "EVENT_REQUEST",                           // 26
      "EVENT_CALL",                              // 27
      "EVENT_CALLRESULT",                        // 28
      "EVENT_SUITE_STARTING",                    // 29
      "EVENT_SUITE_TESTSTAGED",                  // 30
      "EVENT_SUITE_TESTPASSED",                  // 31
      "EVENT_SUITE_TESTFAILED",                  // 32
      "EVENT_SUITE_FINISHED",                    // 33
      "EVENT_SUITE_SKIPPED",                     // 34
      "EVENT_SUITE_SETUPTEARDOWN",               // 35
      "EVENT_METRICALERT",                       // 36
      "EVENT_INTEGRATION",   // 37
      "EVENT_REQUEST_BANDWIDTH",               // 38
      "EVENT_RESPONSE_BANDWIDTH",               // 39
      "EVENT_SUBPROCESS",                          // 40
      "EVENT_WARNING",                           // 41
      "EVENT_VSE_SERVER_RESET", // 42
      "EVENT_VSE_SERVER_STOP",   // 43
      "EVENT_VSE_SERVER_SHUTDOWN",// 44
      "EVENT_VSE_SERVICE_START", // 45
      "EVENT_VSE_SERVICE_STOP",  // 46
      "EVENT_VSE_TRANS_MATCH",  // 47
      "EVENT_VSE_NO_TRANS_MATCH", // 48
      "EVENT_VSE_LOG", // 49
      "EVENT_ABORT", //  50
      "STEP TARGET", // 51
      "CYCLE ABORTED", // 52
      "STEP HISTORY",     // 53
      "CYCLE HISTORY",    // 54
      "SUITE HISTORY",    // 55
      "ASSERT EVALUATED", // 56
      "METRIC STARTED", // 57
      "METRIC VALUE", // 58
      "DATA SET READ", // 59
      "TEST NOT ACTIVE", // 60
      "HTTP PERFORMANCE", // 61
      "SUBPROCESS FINISHED",       // 62
      "VS TRANSACTION FINISHED", // 63
      "PROFILE", // 64
      "EVENT_SUITE_TESTABORTED",        // 65
      "EVENT_SCREEN_CAPTURE",           // 66
      "EVENT_SUITE_TESTABORTED_AND_COMPLETE",  // 67
      "EVENT_SUITE_TESTFAILED_AND_COMPLETE",   // 68
      "EVENT_SUITE_TESTPASSED_AND_COMPLETE",   // 69
      "EVENT_TEST_NOT_ACTIVE_AND_COMPLETE",    // 70
      "EVENT_SUITE_TESTSTAGED_AND_COMPLETE",   // 71
    };

    /*** Event ids index into eventNames and eventNamesNonNls above ***/

    public static final int EVENT_COORDSERVERCREATED = 0;
    public static final int EVENT_REMOVECOORDSERVER = 1;
    public static final int EVENT_NEWCOORDINATOR = 2;
    public static final int EVENT_REMOVECOORDINATOR = 3;

    /** test start */
    public static final int EVENT_TESTSTARTED = 4;
    /** test end */
    public static final int EVENT_TESTENDED = 5;

    public static final int EVENT_INSTANCESTART = 6;
    public static final int EVENT_INSTANCEEND = 7;

    public static final int EVENT_SIMSTARTED = 8;
    public static final int EVENT_SIMENDED = 9;

    public static final int EVENT_INIT = 10; // cycle initialized

    public static final int EVENT_START = 11; // cycle started

    public static final int EVENT_NORMALEND = 12;
    /**
     * Counted by isFailureEvent, and listed in the wanted-id lists for the load, history and suite
     * test filters.
     */
    public static final int EVENT_ABEND = 13; // cycle fail

    public static final int EVENT_SETPROP = 14;

    /**
     * Ids 15 and 16 each have two names; a switch may list only one name per value, which is why
     * isSuspiciousEvent names 16 as EVENT_CHECKRESULT alone.
     */
    public static final int EVENT_NODEEXEC = 15;
    public static final int EVENT_TRANSACTION = 15;
    public static final int EVENT_CHECKRESULT = 16;
    public static final int EVENT_ASSERT = 16;
    public static final int EVENT_NODERESPONSE = 17;
    public static final int EVENT_EXECTIME = 18;
    public static final int EVENT_BANDWIDTH = 19;

    /**
     * The deprecated EVENT_NODEFAILED and EVENT_TRANSFAILED below equal this value, so
     * isAbortErrorEventID and every filter that lists EVENT_ERROR cover them too.
     */
    public static final int EVENT_ERROR = 20;
    /** @deprecated use EVENT_ERROR */
    @Deprecated
	public static final int EVENT_NODEFAILED=EVENT_ERROR;
    /** @deprecated use EVENT_ERROR */
    @Deprecated
	public static final int EVENT_TRANSFAILED = EVENT_ERROR;

    public static final int EVENT_LOGMSG = 21;
    public static final int EVENT_NODEMSG = 22;
    public static final int EVENT_TESTDEFERROR = 23;
    /**
     * isTestOverEvent matches this id and no other.
     */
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
    /**
     * The legacy text EVENT_SUITE_SKIPPED and the plain text "Suite aborted" both resolve to this
     * id, and isFailureEvent counts it as a failure.
     */
    public static final int EVENT_SUITE_SKIPPED = 34;
    public static final int EVENT_SUITE_SETUPTEARDOWN = 35;
    /**
     * isFailureEvent counts this id as a failure even though isAbortErrorEventID does not include
     * it.
     */
    public static final int EVENT_METRICALERT = 36;

    /**
     * Both name tables hold the same fixed text for 37 instead of a resource lookup, so
     * getIDFromName finds it in the first table it searches.
     */
    public static final int EVENT_INTEGRATION = 37;  // Pathfinder

    public static final int EVENT_REQUEST_BANDWIDTH = 38;
    public static final int EVENT_RESPONSE_BANDWIDTH = 39;
    public static final int EVENT_SUBPROCESS = 40;
    public static final int EVENT_WARNING = 41;
    /**
     * Each VSE id from here to 49, plus 62, is matched by isVseEvent; the deprecated aliases below
     * share those values, so they match too.
     */
    public static final int EVENT_VSE_SERVER_RESET = 42;
    /** @deprecated use EVENT_VSE_SERVER_RESET */
    @Deprecated
    public static final int EVENT_SERVICE_RESET = EVENT_VSE_SERVER_RESET;

    public static final int EVENT_VSE_SERVER_STOP = 43;
    /** @deprecated use EVENT_VSE_SERVER_STOP */
    @Deprecated
    public static final int EVENT_SERVICE_STOP = EVENT_VSE_SERVER_STOP;

    public static final int EVENT_VSE_SERVER_SHUTDOWN = 44;
    /** @deprecated use EVENT_VSE_SERVER_SHUTDOWN */
    @Deprecated
    public static final int EVENT_VS_ENV_SHUTDOWN = EVENT_VSE_SERVER_SHUTDOWN;

    public static final int EVENT_VSE_SERVICE_START = 45;
    /** @deprecated use EVENT_VSE_SERVICE_START */
    @Deprecated
    public static final int EVENT_VIRTUAL_SERVICE_START = EVENT_VSE_SERVICE_START;

    public static final int EVENT_VSE_SERVICE_STOP = 46;
    /** @deprecated use EVENT_VSE_SERVICE_STOP */
    @Deprecated
    public static final int EVENT_VIRTUAL_SERVICE_STOP = EVENT_VSE_SERVICE_STOP;

    public static final int EVENT_VSE_TRANS_MATCH = 47;
    public static final int EVENT_VSE_NO_TRANS_MATCH = 48;
    public static final int EVENT_VSE_LOG = 49;

    /**
     * isAbortErrorEventID includes this id, which makes it a failure event and a suspicious event
     * as well.
     */
    public static final int EVENT_ABORT = 50;
    public static final int EVENT_NODE_TARGET = 51;

    /** step history */
    public static final int EVENT_NODE_HISTORY = 52;

    /** cycle history */
    public static final int EVENT_CYCLE_HISTORY = 53;

    /** suite history */
    public static final int EVENT_SUITE_HISTORY = 54;
    public static final int EVENT_ASSERT_EVALUATED = 55;
    public static final int EVENT_METRIC_START = 56;
    public static final int EVENT_METRIC_VALUE = 57;
    /**
     * Data set was read.
     */
    public static final int EVENT_DATA_SET_READ = 58;
    /**
     * Test is not active
     */
    public static final int EVENT_TEST_NOT_ACTIVE = 59;
    /**
     * HTTP performance stats
     */
    public static final int EVENT_HTTP_PERFSTATS = 60;
    public static final int EVENT_SUBPROCESS_ENDED = 61;
    public static final int EVENT_VS_TRANSACTION_FINISHED = 62;
    /**
     * lite never truncates the long description of an event with this id.
     */
    public static final int EVENT_PROFILE = 63;
    public static final int EVENT_SUITE_TESTABORTED = 64;
    public static final int EVENT_SCREEN_CAPTURE = 65;
    public static final int EVENT_SUITE_TESTABORTED_AND_COMPLETE = 66;
    public static final int EVENT_SUITE_TESTFAILED_AND_COMPLETE = 67;
    public static final int EVENT_SUITE_TESTPASSED_AND_COMPLETE = 68;
    public static final int EVENT_TEST_NOT_ACTIVE_AND_COMPLETE = 69;
    /**
     * This is the last id with a name in eventNames and eventNamesNonNls, and it equals
     * MAX_ACTUAL_EVENT; a new id needs entries in both tables and a raised MAX_ACTUAL_EVENT,
     * otherwise getNameFromID treats it as custom and makeFilterGetOnly never visits it.
     */
    public static final int EVENT_SUITE_TESTSTAGED_AND_COMPLETE = 70;

    /**
     * Highest (real) event value
     */
    static final int MAX_ACTUAL_EVENT = 70;

    /**
     * Size of the known event range
     */
    public static final int MAX_KNOWN_EVENT = 100;

    /*=======================================
     *========== EVENT FILTERING ============
     *=======================================
     */

    /**
     * event filter set for load testing
     */
    public static final int[] loadTestFilter =
        makeFilterGetOnly(
          new int[] {
              EVENT_WARNING,
              EVENT_ERROR,
              EVENT_ABORT,
              EVENT_ABEND,
              EVENT_TESTDEFERROR,
              EVENT_TESTSTARTED,
              EVENT_TESTENDED,
              EVENT_INSTANCESTART,
              EVENT_INSTANCEEND,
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
              EVENT_METRICALERT,
              EVENT_METRIC_START,
              EVENT_METRIC_VALUE,
              EVENT_TEST_NOT_ACTIVE,
              EVENT_CYCLE_HISTORY,
          });

    /**
     * Terse event filter
     */
    public static final int[] terseFilter = new int[] {
      EVENT_COORDSERVERCREATED, // 0
      EVENT_REMOVECOORDSERVER, // 1
      EVENT_NEWCOORDINATOR, // 2
      EVENT_REMOVECOORDINATOR, // 3
      EVENT_INSTANCESTART, // 6
      EVENT_INSTANCEEND, // 7
      EVENT_SIMSTARTED, // 8
      EVENT_SIMENDED, // 9
      EVENT_INIT, // 10
      EVENT_NORMALEND, // 12
      EVENT_SETPROP, // 14
      EVENT_TRANSACTION, // 15
      EVENT_NODERESPONSE, // 17
      EVENT_EXECTIME, // 18
      EVENT_BANDWIDTH, // 19
      EVENT_LOGMSG, // 21
      EVENT_NODEMSG, // 22
      EVENT_REQUEST, // 26
      EVENT_CALL, // 27
      EVENT_CALLRESULT, // 28
      EVENT_SUITE_TESTSTAGED, // 30
      EVENT_INTEGRATION, // 37
      EVENT_REQUEST_BANDWIDTH, // 38
      EVENT_RESPONSE_BANDWIDTH, // 39
      EVENT_VSE_TRANS_MATCH,  // 47
          EVENT_VSE_LOG,          // 49
      EVENT_NODE_TARGET,  // 51
      EVENT_NODE_HISTORY, // 52
          EVENT_CYCLE_HISTORY,// 53
      EVENT_ASSERT_EVALUATED, // 55
      EVENT_METRIC_START,     // 56
      EVENT_METRIC_VALUE,     // 57
      EVENT_DATA_SET_READ,    // 58
      EVENT_HTTP_PERFSTATS,   // 60
      EVENT_PROFILE,          // 63
      EVENT_SCREEN_CAPTURE,   // 65
    };

    /**
     * Default (common) event filter
     */
    public static final int[] defaultFilter = new int[] {
      EVENT_COORDSERVERCREATED, // 0
      EVENT_REMOVECOORDSERVER, // 1
      EVENT_NEWCOORDINATOR, // 2
      EVENT_REMOVECOORDINATOR, // 3
      EVENT_INIT, // 10
      EVENT_SETPROP, // 14
      EVENT_TRANSACTION, // 15
      EVENT_NODERESPONSE, // 17
      EVENT_BANDWIDTH, // 19
      EVENT_LOGMSG, // 21
      EVENT_REQUEST, // 26
      EVENT_CALL, // 27
      EVENT_CALLRESULT, // 28
      EVENT_INTEGRATION, // 37
      EVENT_REQUEST_BANDWIDTH, // 38
      EVENT_RESPONSE_BANDWIDTH, // 39
      EVENT_NODE_TARGET,  // 51
      EVENT_NODE_HISTORY, // 52
          EVENT_CYCLE_HISTORY,// 53
      EVENT_ASSERT_EVALUATED, // 55
      EVENT_METRIC_START,     // 56
      EVENT_METRIC_VALUE,     // 57
      EVENT_DATA_SET_READ,    // 58
      EVENT_HTTP_PERFSTATS,   // 60
      EVENT_PROFILE,          // 63
      EVENT_SCREEN_CAPTURE,   // 65
    };

    /**
     * Verbose event filter
     */
    public static final int[] almostNoFilter = new int[] {
      EVENT_SETPROP, // 14
      EVENT_NODERESPONSE, // 17
      EVENT_CALLRESULT, // 28
      EVENT_VSE_TRANS_MATCH,          // 47
      EVENT_ASSERT_EVALUATED, // 55
    };

    /** id used as the single element of noFilter */
    static final int NO_FILTER_EVENT_ID = -1;

    /**
     * Filter whose single element is NO_FILTER_EVENT_ID
     */
    public static final int[] noFilter = new int[] { NO_FILTER_EVENT_ID };

    /**
     * All event ids below MAX_KNOWN_EVENT
     */
    private static int[] filterEverything = new int[MAX_KNOWN_EVENT];
    static {
        // Slot i holds id i, so the array lists every id from 0 to 99, reaching past
        // MAX_ACTUAL_EVENT.
        for(int i = 0; i < MAX_KNOWN_EVENT; i++) { filterEverything[i] = i; }
        // Registration happens in a static initializer that runs after xstream is created, so any
        // caller of getXStreamer sees the converter once the class is initialized.
        xstream.registerConverter(new TestEventConverter());
    }

    /**
     * Returns the shared array itself, not a copy, so a caller that writes into it changes the
     * result for every later caller.
     */
    public static int[] everythingFilter() {
        return filterEverything;
    }

    /**
     * These selectors are positions in eventFilterSet and in eventFilterSetNames, so both arrays
     * must keep this order; NO_FILTER also serves as the starting id 0 in makeFilterGetOnly.
     */
    public static final int NO_FILTER = 0;
    public static final int TERSE = 1;
    public static final int COMMON = 2;
    public static final int VERBOSE = 3;
    public static final int LOAD = 4;

    /**
     * All of the event filters, indexed by NO_FILTER, TERSE, COMMON, VERBOSE and LOAD
     */
    public static final int[][] eventFilterSet = new int[][] {
      noFilter,
      terseFilter,
      defaultFilter,
      almostNoFilter,
      loadTestFilter,
    };

    /** Filter for history events */
    public static final int[] HISTORY_EVENT_SET = makeFilterGetOnly(
        new int[] {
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
          EVENT_TESTSTARTED,
          EVENT_TESTENDED,
          EVENT_START,
          EVENT_NODE_HISTORY,
          EVENT_HTTP_PERFSTATS,
          EVENT_CYCLE_HISTORY,
          EVENT_METRICALERT,
          EVENT_METRIC_START,
          EVENT_METRIC_VALUE,
          EVENT_TEST_NOT_ACTIVE,
        });

  /** Filter for suite test events */
  public static final int[] SUITE_TEST_EVENT_SET = makeFilterGetOnly(
      new int[] {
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
        EVENT_TESTSTARTED,
        EVENT_TESTENDED,
        EVENT_START,
        EVENT_NODE_HISTORY,
        EVENT_HTTP_PERFSTATS,
        EVENT_CYCLE_HISTORY,
        EVENT_TEST_NOT_ACTIVE,
      });

  /**
     * Display names of the event filters, in the order of eventFilterSet.
     */
    public static final String[] eventFilterSetNames = new String[] {
        ModuleCore.resources.get("autogen.test.TestEvent.str.63"),
        ModuleCore.resources.get("autogen.test.TestEvent.str.64"),
        ModuleCore.resources.get("autogen.test.TestEvent.str.65"),
        ModuleCore.resources.get("autogen.test.TestEvent.str.66"),
        ModuleCore.resources.get("autogen.test.TestEvent.str.67"),
    };

    /**
     * Custom events read from the lisa.test.custevents system property.
     */
    private static Map<Integer, String> _customEventsById;
    /**
     * Reverse of _customEventsById, mapping name to id; both maps stay null until the first
     * getCustomEvents call and are then filled together.
     */
    private static Map<String, Integer> _customEventsByName;


    /**
     * Builds both custom-event maps on the first call and returns the cached id map on every later
     * call, so the system property is read once per class load and later changes to it are
     * ignored. Because the method is synchronized on the class, two threads cannot build the maps
     * at the same time.
     */
    public static synchronized Map getCustomEvents() {
        if (_customEventsById != null) return _customEventsById;
        // An unset property is passed to ParameterList as the empty string, and ParameterList does
        // the splitting into key and value pairs.
        ParameterList pl = new ParameterList(System.getProperty("lisa.test.custevents", ""));
        _customEventsById = new HashMap<Integer, String>();
        _customEventsByName = new HashMap<String, Integer>();
        for (Parameter param: pl) {
        	// Each key must be decimal integer text, since new Integer throws
        	// NumberFormatException otherwise.
        	Integer key = new Integer(param.getKey());
            String value = param.getValue();
            // Strips one pair of surrounding double quotes, so a value written as "Order placed"
            // with quotes is stored as Order placed; a value with a quote on only one end is kept
            // unchanged.
            if ((value != null) && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1);
                value = value.substring(0, value.length() - 1);
            }
            // A repeated id keeps the last value, and a repeated name maps to the last id that
            // used it, so after duplicates the two maps can disagree.
            _customEventsById.put(key, value);
            _customEventsByName.put(value, key);
        }

        return _customEventsById;
    }

    /**
     * Names come out in HashMap iteration order, which is unspecified, so their positions do not
     * follow the ids.
     */
    public static String[] getCustomEventNames() {
        Map custEvents = getCustomEvents();
        String[] names = (String[]) custEvents.values().toArray(new String[custEvents.size()]);
        return names;
    }

    /**
     * Calling getCustomEvents first fills _customEventsByName before it is read; -1 means no
     * match, and getIDFromName passes that -1 on for an unknown name.
     */
    private static int getCustomIDFromName(String eventName) {
        getCustomEvents();
        Integer i = _customEventsByName.get(eventName);
        return (i == null) ? -1 : i.intValue();
    }

    /**
     * Unknown ids get a generated label: id 150 with no custom entry yields CUSTOM-150.
     */
    private static String getCustomNameFromID (int evid) {
        getCustomEvents();
        String name = _customEventsById.get(evid);
        return (name == null) ? "CUSTOM-"+evid+"" : name;
    }

    /**
     * Looks a name up in the localized names, then the plain names, then the legacy names, then
     * the custom names, and the first match wins. A localized text that equals another id's plain
     * name therefore resolves to the localized id. A null name throws before any search, and a
     * name found nowhere yields -1.
     */
    public static int getIDFromName(String eventName) {
        if (eventName == null) throw new NullPointerException();

        for(int i=0; i < eventNames.length; i++) {
            if (eventName.equals(eventNames[i])) return i;
        }
        for(int i=0; i < eventNamesNonNls.length; i++) {
            if (eventName.equals(eventNamesNonNls[i])) return i;
        }
        // Example: EVENT_SUITE_TESTSTAGED_AND_COMPLETE sits at legacy index 71 and yields 70, and
        // STEP HISTORY at 53 yields 52, while names at index 52 or below return their own index.
        for(int i=0; i < oldEventNames.length; i++) {
            // The legacy list holds one extra entry at index 52, so later legacy names sit one
            // index past their event id.
            if (eventName.equals(oldEventNames[i])) return (i > EVENT_NODE_HISTORY) ? i - 1 : i;
        }

        return getCustomIDFromName(eventName);
    }

    /**
     * Ids 0 to 70 index eventNames directly. Any other id, negatives included, goes to the custom
     * lookup, so -1 with no custom entry becomes CUSTOM--1.
     */
    public static String getNameFromID(int id) {
        if (id >= 0 && id < eventNames.length) {
            return eventNames[id];
        }
        return getCustomNameFromID(id);
    }

    /**
     * Returns the ids from 0 to MAX_ACTUAL_EVENT that the given events do not filter.
     */
    public static int[] makeFilterGetOnly(int[] theseEvents) {
        // The result has MAX_ACTUAL_EVENT - theseEvents.length + 2 slots; for the 24 ids of the
        // load test list that is 70 - 24 + 2 = 48.
        int[] f = new int[MAX_ACTUAL_EVENT - theseEvents.length + 2];
        int index = 0;
        // One probe event is reused for every id. When this runs from the filter initializers
        // above, the class is still initializing, and statics declared further down, such as
        // NOT_AVAILABLE and LITE_LONGMSG_LEN, are not yet assigned.
        TestEvent ev = new TestEvent("", "", "", 0, 0, 0, "", "", "", "");
        for(int i = NO_FILTER; i <= MAX_ACTUAL_EVENT; i++) {
            // Writing the field directly skips setEvent's range check, which the loop's ids 0 to
            // 70 always pass anyway.
            ev.event = i;
            // The decision is left to TestEventMgr.isEventFiltered, so the result follows whatever
            // rule that method applies to theseEvents.
            boolean b = TestEventMgr.isEventFiltered(ev, theseEvents);
            if (!b) { f[index++] = i; }
        }
        return f;
    }

    /**
     * Creates a TestEvent stamped with the current time.
     * @param event event code
     * @param longDesc long description
     * @param stepName step name
     */
    public TestEvent(String test, String run, String simName, int instance, int robot, int event, String shortDesc, String longDesc, String stepName, String stepUid) {
        // The range check runs first, so an id outside 0 to 1024 throws before any field is set.
        checkEventIdRange(event);
        setTest(test);
        setRun(run);
        setInstance(instance);
        setSimName(simName);
        setRobot(robot);
        setEvent(event);
        // The timestamp is the construction time; unmarshal replaces it afterwards with the stored
        // value.
        setTimestamp(new Date(System.currentTimeMillis()));
        setShortDesc(shortDesc);
        this.longDesc = longDesc;
        setStep(stepName);
        setStepUid(stepUid);
        // When the helper returns null, stagingUid keeps its default of null.
        TestExec ts = TestExecHelper.getCurrentThreadContextTestExec(false);
        if (ts != null) {
            setStagingUid(ts.getStagingUniqueId());
        }
        // Runs last so that any null argument, including attributes missing on unmarshal, becomes
        // NOT_AVAILABLE; stagingUid is not covered and may stay null.
        initNullFields();
    }

    /**
     * Check for out of range event IDs
     * @param event
     */
    private void checkEventIdRange(int event) {
        // Accepts 0 to 1024 inclusive, a wider range than the named ids 0 to 70, so custom ids up
        // to 1024 can be used; -1 or 1025 throws IllegalArgumentException.
        if ((event < 0) || (event > 1024)) {
            throw new IllegalArgumentException("Event id is out of range! " + event); //$NON-NLS-1$
        }
    }

    /**
     * Used by lite()
     */
    private TestEvent(){}

    public String getTestName() {
        return test;
    }

    public String getTestRun() {
        return run;
    }

    public String getSimulator() {
        return simName;
    }

    public int getInstance() {
        return instance;
    }

    public int getRobot() {
        return robot;
    }

    public int getEventId() {
        return event;
    }

    /**
     * Falls back to the decimal id only if eventNames holds null at that index, since the custom
     * lookup always produces text.
     */
    public String getEvent() {
        String s = getNameFromID(event);
        if (s != null) return s;
        return String.valueOf(event);
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getLongDesc() {
        return longDesc;
    }

    /**
     * Gives the same value as getStep; the converter writes the step attribute through this
     * method.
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

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setShortDesc(String shortDesc)
    {
        this.shortDesc = shortDesc;
    }

    public void setLongDesc(String longDesc)
    {
        this.longDesc = longDesc;
    }

    /**
     * Applies the same 0 to 1024 range check as the constructor before storing the id.
     */
    public void setEvent(int event) {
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

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public String getStepUid() {
        return stepUid;
    }

    public void setStepUid(String stepUid) {
        this.stepUid = stepUid;
    }

    /**
     * Always returns false.
     */
    public static boolean isEventFiltered(TestExec ts, int event) {
        return false;
    }

    public String toString() {
        return toString(false);
    }

    /**
     * Joins test, run, instance, robot, step, step uid, event name and timestamp with commas, then
     * the short description and, only when full is true, the long one. Simulator and staging uid
     * are left out, and commas inside values are not escaped.
     */
    public String toString(boolean full) {
        StringBuilder sb = new StringBuilder(512);
        sb.append(test);
        sb.append(",");
        sb.append(run);
        sb.append(",");
        sb.append(instance);
        sb.append(",");
        sb.append(robot);
        sb.append(",");
        sb.append(step);
        sb.append(",");
        sb.append(stepUid);
        sb.append(",");
        sb.append(getNameFromID(event));
        sb.append(",");
        // Date is appended through its toString, so the text follows the JVM default time zone.
        sb.append(timestamp);
        sb.append(",");
        // The separator after the short description is always written, so toString(false) ends
        // with a comma.
        if (shortDesc != null) sb.append(shortDesc);
        sb.append(",");
        if (full && (getLongDesc() != null)) sb.append(getLongDesc());
        return sb.toString();
    }

    /**
     * Matches only id 24, the stop signal, whereas isWholeTestOverEvent below matches only id 5.
     */
    public boolean isTestOverEvent()            { return event == EVENT_STOPTESTSIGNAL; }
    public boolean isWholeTestOverEvent()       { return event == EVENT_TESTENDED;   }
    /**
     * True for ids 20, 23, 25 and 50 through isAbortErrorEventID, plus 36, 13 and 34;
     * isSuspiciousEvent builds on this set, so it also decides which events lite leaves whole.
     */
    public boolean isFailureEvent() {
        return isAbortErrorEventID(event) ||
            (event == EVENT_METRICALERT) ||
            (event == EVENT_ABEND) ||
            (event == EVENT_SUITE_SKIPPED);
    }
    /**
     * Static so a caller can classify a bare id without an event; the deprecated aliases of
     * EVENT_ERROR share id 20 and are covered.
     */
    public static boolean isAbortErrorEventID(int eventId) {
        return (eventId == EVENT_ERROR)  ||
            (eventId == EVENT_TESTDEFERROR) ||
            (eventId == EVENT_TESTRUNERROR) ||
            (eventId == EVENT_ABORT);
    }
    /**
     * Matches only id 23, the model definition error.
     */
    public boolean isWholeTestFailureEvent()    { return event == EVENT_TESTDEFERROR;}
    /**
     * Adds warnings (41) and fired assertions (16) to the failure set; evaluated assertions (55)
     * are not included.
     */
    public boolean isSuspiciousEvent() {
        if (isFailureEvent()) { return true; }

        switch (event) {
            case EVENT_WARNING:
            case EVENT_CHECKRESULT :
                return true;
            default: return false;
        }
    }

    /**
     * Matches ids 42 to 49 and 62; the deprecated server and service aliases share these values
     * and match as well.
     */
    public boolean isVseEvent() {
        switch (event) {
            case EVENT_VSE_SERVER_RESET :
            case EVENT_VSE_SERVER_STOP :
            case EVENT_VSE_SERVER_SHUTDOWN :
            case EVENT_VSE_SERVICE_START :
            case EVENT_VSE_SERVICE_STOP :
            case EVENT_VSE_NO_TRANS_MATCH :
            case EVENT_VSE_TRANS_MATCH :
            case EVENT_VSE_LOG :
            case EVENT_VS_TRANSACTION_FINISHED :
                return true;
            default: return false;
        }
    }

    /**
     * Returns a copy whose long description is cut to LITE_LONGMSG_LEN characters, or this event itself
     * when the long description is null or short enough, or the event is suspicious, a VSE event or a profile.
     */
    public TestEvent lite() {
        // The checks run in this order, and each early return hands back this same object, so lite
        // does not always give a separate copy.
        if (getLongDesc() == null)               return this;

        if (isSuspiciousEvent())                return this;
        if (isVseEvent())                       return this;



        // Text at or under the limit is returned as is: with a limit of 1024, a 1024-character
        // description is kept whole and a 1025-character one is cut.
        if (getLongDesc().length() <= LITE_LONGMSG_LEN) return this;

        // Profile events are kept whole; because this check comes after the length test, it only
        // matters for long descriptions.
        if (event == TestEvent.EVENT_PROFILE)   return this;

        // The private constructor skips the range check, timestamp and null substitution, so each
        // field is copied by hand; the copy shares this event's Date object.
        TestEvent lite = new TestEvent();
        lite.test = this.test;
        lite.run = this.run;
        lite.simName = this.simName;
        lite.instance = this.instance;
        lite.robot = this.robot;
        lite.event = this.event;
        lite.timestamp = this.timestamp;
        lite.shortDesc = this.shortDesc;
        lite.step = this.step;
        lite.stepUid = this.stepUid;
        lite.test = this.test;
        lite.run = this.run;
        // Keeps the first LITE_LONGMSG_LEN characters and appends the 11-character marker
        // _TRUNCATED_, so at a limit of 1024 a 5000-character text becomes 1024 + 11 = 1035
        // characters; intern makes equal truncated texts share one pooled String.
        lite.longDesc = new StringBuilder(this.getLongDesc().substring(0, LITE_LONGMSG_LEN))
            .append("_TRUNCATED_").toString().intern();

        // The guard avoids building the full toString text when debug logging is off.
        if (LOGGER.isDebugEnabled()) { LOGGER.debug("lite + " + lite.toString(true)); }

        return lite;
    }

    public final static int LITE_LONGMSG_LEN;
    static {
        // Read once when the class initializes, from the testexec.lite.longMsgLen property, with
        // 1024 passed to TestExec.convertStateInt as the fallback.
        LITE_LONGMSG_LEN = TestExec.convertStateInt(Environment.lisaProps.getProperty("testexec.lite.longMsgLen"), 1024);
    }

    /**
     * Make sure the null fields get a NA representation
     */
    private void initNullFields() {
        // The converter writes these placeholders out as ordinary attribute values, so after a
        // round trip a field holds the placeholder text rather than null.
        if (test == null) test = NOT_AVAILABLE;
        if (run == null) run = NOT_AVAILABLE;
        if (simName == null) simName = NOT_AVAILABLE;
        if (shortDesc == null) shortDesc = NOT_AVAILABLE;
        if (longDesc == null) longDesc = NOT_AVAILABLE;
        if (step == null) step = NOT_AVAILABLE;
        if (stepUid == null) stepUid = NOT_AVAILABLE;
    }

    /**
     * Taken from the ModuleLegacy resources, while the event names come from the ModuleCore
     * resources.
     */
    private static final String NOT_AVAILABLE = ModuleLegacy.resources.get("test.te.na");
    public static final String EVENT_TAG = "Event";
    @NonNls
	public static final String ID_TAG = "id";
    public static final String TIMESTAMP_TAG = "time";
	public static final String TIMESTAMP_TS_TAG = "timestamp";
    public static final String SHORT_TAG = "short";
    public static final String LONG_TAG = "long";
    public static final String TEST_RUN_TAG = "TestRunId";


    /**
     * Returns the shared XStream instance with the TestEvent converter registered.
     */
    public static final XStream getXStreamer() {
        // The same instance is returned on every call and shared by all callers.
        return xstream;
    }

    public String getStagingUid() {
        return stagingUid;
    }

    public void setStagingUid(String stagingUid) {
        this.stagingUid = stagingUid;
    }

    /**
     * Maps an event to one element with each field as an attribute and rebuilds it from those
     * attributes; XStream selects it through canConvert.
     */
    public static class TestEventConverter implements Converter {
        @NonNls
		private static final String TEST="test";
        @NonNls
		private static final String RUN="run";
        @NonNls
		private static final String SIMNAME="sim";
        @NonNls
		private static final String INSTANCE="instance";
        @NonNls
		private static final String ROBOT="robot";
        @NonNls
		private static final String STEP="step";
        @NonNls
		private static final String STEP_UID="stepUid";
        @NonNls
		private static final String EVENT="event";
        @NonNls
		private static final String TIMESTAMP="timestamp";
        @NonNls
		private static final String SHORT="short";
        @NonNls
		private static final String LONG="long";
        @NonNls
		private static final String STAGING_UID="stagingUid";

        /**
         * Ids and counts are written as decimal text and the timestamp as epoch milliseconds, so
         * unmarshal can parse each one back with valueOf.
         */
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
            // The public constructor always sets a timestamp and lite copies it, so events made by
            // this class have one to dereference here.
            writer.addAttribute(TIMESTAMP, String.valueOf(te.getTimestamp().getTime()));
            writer.addAttribute(SHORT, te.getShortDesc());
            writer.addAttribute(LONG, te.getLongDesc());
            // On an event from the public constructor only stagingUid can be null, since
            // initNullFields fills the others, so it alone is guarded.
            if (te.getStagingUid() != null) {
                writer.addAttribute(STAGING_UID, te.getStagingUid());
            }
        }

        public Object unmarshal(HierarchicalStreamReader r, UnmarshallingContext unmarshallingContext) {
            // Rebuilding through the public constructor applies the 0 to 1024 range check and the
            // null substitution again; a missing numeric attribute makes valueOf throw
            // NumberFormatException.
            TestEvent te = new TestEvent(
                    r.getAttribute(TEST),
                    r.getAttribute(RUN),
                    r.getAttribute(SIMNAME),
                    Integer.valueOf(r.getAttribute(INSTANCE)),
                    Integer.valueOf(r.getAttribute(ROBOT)),
                    Integer.valueOf(r.getAttribute(EVENT)),
                    r.getAttribute(SHORT),
                    r.getAttribute(LONG),
                    r.getAttribute(STEP),
                    r.getAttribute(STEP_UID)
                    );
            // These setters run after the constructor so the stored time and staging id replace
            // the current time and the current thread's staging id picked up during construction;
            // an absent stagingUid attribute sets the field to null.
            te.setTimestamp(new Date(Long.valueOf(r.getAttribute(TIMESTAMP))));
            te.setStagingUid(r.getAttribute(STAGING_UID));
            return te;
        }

        /**
         * Accepts TestEvent and any subclass, though marshal writes only the fields read through
         * TestEvent's own getters.
         */
        public boolean canConvert(Class aClass) {
            return TestEvent.class.isAssignableFrom(aClass);
        }
    }
}

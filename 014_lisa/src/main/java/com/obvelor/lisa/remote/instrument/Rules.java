/*
 * Keeps the agent's instrumentation rules and settings as process-wide static state. Rule
 * collections are filled by the add methods and queried by the has and get methods, where "*"
 * entries and "**" class prefixes widen a match. Settings live in several layers, all addressed
 * through normalizeKey: the JVM system properties read by the typed getters, a map recording each
 * value read or set, the broker's values, and the wired properties. Static fields initialize in
 * declaration order before the static block loads custom rules. Most getters return the live
 * collections, so a change made by one caller is seen by all.
 */
package com.obvelor.lisa.remote.instrument;

import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.JMSMethodInvocation;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.Responder;
import com.obvelor.lisa.remote.instrument.rules.AgentRulesType;
import com.obvelor.lisa.remote.instrument.rules.GroupRulesType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * <p/>
 * <p>
 * This contains the rules for instrumentation.
 * </p>
 * <p/>
 * 
 */
public class Rules {

    /**
     * Fully qualified dispatcher class names kept as strings. The four-argument addIntercept
     * stores DISPATCHER_DEFAULT in each MethodInfo it creates, and any of the others can be passed
     * to the five-argument form.
     */
    public static final String          DISPATCHER_DEFAULT    = "com.obvelor.lisa.remote.transactions.TransactionDispatcher";
    public static final String          DISPATCHER_SOCKETS    = "com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher";
    public static final String          DISPATCHER_FILES      = "com.obvelor.lisa.remote.transactions.dispatchers.FileDispatcher";
    public static final String          DISPATCHER_STREAM_IN  = "com.obvelor.lisa.remote.transactions.dispatchers.StreamInDispatcher";
    public static final String          DISPATCHER_STREAM_OUT = "com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher";
    public static final String          DISPATCHER_CONNECTIONS = "com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher";
    public static final String          DISPATCHER_JNDI       = "com.obvelor.lisa.remote.transactions.dispatchers.JNDIDispatcher";
    public static final String          DISPATCHER_JMS        = "com.obvelor.lisa.remote.transactions.dispatchers.JMSDispatcher";
    public static final String          DISPATCHER_MQ         = "com.obvelor.lisa.remote.transactions.dispatchers.MQDispatcher";

    /**
     * Method names held as plain strings for callers elsewhere; no method in this class refers to
     * them.
     */
    public static final String          METHOD_ENTER          = "methodEnter";
    public static final String          METHOD_EXIT           = "methodExit";
    public static final String          METHOD_PRE_RECORD     = "methodPreRecord";
    public static final String          METHOD_POST_RECORD    = "methodPostRecord";
    public static final String          METHOD_HIJACK         = "methodHijack";
    public static final String          METHOD_HIJACK_ERROR   = "methodHijackError";
    public static final String          METHOD_OVERRIDE       = "methodOverride";
    public static final String          METHOD_TRACK_EJBS     = "methodTrackEJBSessions";

    public static final String          NO_HIJACK_KEY         = "NO_HIJACK";
    public static final String          NO_MATCH_KEY          = "NO_MATCH";
    /**
     * Sentinels compared by identity. Each is a distinct new Object whose equals is Object's
     * identity test, so no other value, including another fresh Object, can be mistaken for one of
     * them; BLOCK and GENERATE below work the same way.
     */
    public static final Object          NO_HIJACK             = new Object();
    public static final Object          NO_MATCH              = new Object();
    public static final Object          PROCEED               = new Object();

    public static final String          METHOD_LEK_RECORD     = "record";

    public static final String          METHOD_PUSH_SESSION   = "pushSession";

    /**
     * Together these three name an interception point on java.util.Properties.put. The signature
     * is a JVM method descriptor for a method taking two Objects and returning an Object, matching
     * put(Object, Object).
     */
    public static final Class           LEK_CLASS_INTERCEPTOR = Properties.class;
    public static final String          LEK_METHOD_INTERCEPTOR = "put";
    public static final String          LEK_SIGNATURE_INTERCEPTOR = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
    
    /**
     * Prefixes that normalizeKey strips, checked in this order, so "lisa.agent.x.y",
     * "lisa.broker.x.y" and plain "x.y" all normalize to "X_Y".
     */
    public static final String          AGENT_PREFIX          = "lisa.agent.";
    public static final String          BROKER_PREFIX         = "lisa.broker.";
    public static final String          CONSOLE_PREFIX        = "lisa.console.";
    public static final String          ITKO_CODE_PREFIX      = "com.obvelor.";

    /**
     * Class names kept as strings, so naming them here does not load those classes.
     */
    public static final String          VIRTUALIZE_JDBC_DRIVER          = "com.obvelor.lisa.vse.jdbc.driver.Driver";
    public static final String          VIRTUALIZE_JDBC_POOLED_CON      = "com.obvelor.lisa.vse.jdbc.driver.VSEPooledConnection";
    public static final String          VIRTUALIZE_JDBC_XA_CON          = "com.obvelor.lisa.vse.jdbc.driver.VSEXAConnection";

    public static final String          GENERATION_DETERMINISTIC        = "deterministic";
    public static final String          GENERATION_RANDOM               = "random";

    public static final String          TCP_PAYLOAD_PREFIX              = "cafe";

    /**
     * Setting keys in normalized form: normalizeKey("lisa.agent.transaction.buffer.size") gives
     * "TRANSACTION_BUFFER_SIZE". These constants can therefore be passed straight to the getters
     * or compared with the keys in the property maps, which hold normalized keys.
     */
    public static final String          USE_MAC_ADDRESS                 = "USE_MAC_ADDRESS";
    public static final String          FORCE_CLASS_LOAD                = "FORCE_CLASS_LOAD";
    public static final String          CLASSLOADER_LOOKUP              = "CLASSLOADER_LOOKUP";
    public static final String          CLASS_LOOKUP                    = "CLASS_LOOKUP";
    public static final String          CLASS_UNSYNC_LOAD               = "CLASS_UNSYNC_LOAD";
    public static final String          CACHE_POOL                      = "CACHE_POOL";
    public static final String          CACHE_BYTECODE                  = "CACHE_BYTECODE";
    public static final String          HANDLES_MAX                     = "HANDLES_MAX";
    public static final String          HANDLES_PREF                    = "HANDLES_PREF";
    public static final String          MAX_BROKER_MEMORY               = "MAX_BROKER_MEMORY";
    public static final String          AUTO_MIGRATE_SCHEMA             = "AUTO_MIGRATE_SCHEMA";
    public static final String          ENABLE_CAPTURE                  = "ENABLE_CAPTURE";
    public static final String          ENABLE_CAPTURE_SCREENSHOT       = "ENABLE_CAPTURE_SCREENSHOT";
    public static final String          ENABLE_FLEX_CAPTURE             = "ENABLE_FLEX_CAPTURE";
    public static final String          ENABLE_SUPER_CAPTURE            = "ENABLE_SUPER_CAPTURE";
    public static final String          ENABLE_FIREBUG                  = "ENABLE_FIREBUG";
    public static final String          JS_DISPATCH_PORT                = "JS_DISPATCH_PORT";
    public static final String          DISCOVER_EXIT_POINTS            = "DISCOVER_EXIT_POINTS";
    public static final String          DEADLOCK_MONITOR_ENABLED        = "DEADLOCK_MONITOR_ENABLED";
    public static final String          JAVA_LOGGING_LEVEL              = "JAVA_LOGGING_LEVEL";
    public static final String          CAPTURE_MIME_TYPES              = "CAPTURE_MIME_TYPES";
    public static final String          GENERATION_STRATEGY             = "GENERATION_STRATEGY";
    public static final String          PAUSE_ON_STARTUP                = "PAUSE_ON_STARTUP";
    public static final String          DUMP_ON_OOME                    = "DUMP_ON_OOME";
    public static final String          ENABLE_COLD_INSTRUMENTATION     = "ENABLE_COLD_INSTRUMENTATION";
    public static final String          ENABLE_HOT_INSTRUMENTATION      = "ENABLE_HOT_INSTRUMENTATION";
    public static final String          MONITOR_CLASSLOAD_THREADS       = "MONITOR_CLASSLOAD_THREADS";
    public static final String          LAST_DITCH_CLASS_LOOKUP         = "LAST_DITCH_CLASS_LOOKUP";
    public static final String          TRANSACTION_AUTO_START_MAX_DELAY = "TRANSACTION_AUTO_START_MAX_DELAY";
    public static final String          TRANSACTION_AUTO_START          = "TRANSACTION_AUTO_START";
    public static final String          TRANSACTION_STITCH_STRATEGY     = "TRANSACTION_STITCH_STRATEGY";
    public static final String          TRANSACTION_WEIGHT              = "TRANSACTION_WEIGHT";
    public static final String          TRANSACTION_MIN_CODE_LENGTH     = "TRANSACTION_MIN_CODE_LENGTH";
    public static final String          TRANSACTION_MIN_CODE_COMPLEXITY = "TRANSACTION_MIN_CODE_COMPLEXITY";
    public static final String          TRANSACTION_MIN_DEPTH           = "TRANSACTION_MIN_DEPTH";
    public static final String          TRANSACTION_CAPTURE_INTERMEDIATE_DATA = "TRANSACTION_CAPTURE_INTERMEDIATE_DATA";
    public static final String          TRANSACTION_BUFFER_SIZE         = "TRANSACTION_BUFFER_SIZE";
    public static final String          TRANSACTION_MAX_BUFFER_SIZE     = "TRANSACTION_MAX_BUFFER_SIZE";
    public static final String          TRANSACTION_UI_BUFFER_SIZE      = "TRANSACTION_UI_BUFFER_SIZE";
    public static final String          TRANSACTION_UI_MAX_BUFFER_SIZE  = "TRANSACTION_UI_MAX_BUFFER_SIZE";
    public static final String          TRANSACTION_AUTO_EXIT_POINTS    = "TRANSACTION_AUTO_EXIT_POINTS";
    public static final String          TRANSACTION_MAX_OBJECT_DEPTH    = "TRANSACTION_MAX_OBJECT_DEPTH";
    public static final String          TRANSACTION_SAVE_ORPHANS        = "TRANSACTION_SAVE_ORPHANS";
    public static final String          TRANSACTION_COMPRESSION_THRESHOLD = "TRANSACTION_COMPRESSION_THRESHOLD";
    public static final String          TRANSACTION_GLOBAL_CONSOLE      = "TRANSACTION_GLOBAL_CONSOLE";
    public static final String          TRANSACTION_MERGE_THREAD_SPAWNS = "TRANSACTION_MERGE_THREAD_SPAWNS";
    public static final String          TRANSACTION_MERGE_SWING_SPAWNS  = "TRANSACTION_MERGE_SWING_SPAWNS";
    public static final String          TRANSACTION_MAX_GRAPH_SIZE      = "TRANSACTION_MAX_GRAPH_SIZE";
    public static final String          TRANSACTION_ASSEMBLY_EXPIRY     = "TRANSACTION_ASSEMBLY_EXPIRY";
    public static final String          TRANSACTION_RECENT_EXPIRY       = "TRANSACTION_RECENT_EXPIRY";
    public static final String          TRANSACTION_QUERY_TIMEOUT       = "TRANSACTION_QUERY_TIMEOUT";
    public static final String          TRANSACTION_THREADED_COMPLETION_TIMEOUT = "TRANSACTION_THREADED_COMPLETION_TIMEOUT";
    public static final String          TRANSACTION_CAPTURE_LOBS        = "TRANSACTION_CAPTURE_LOBS";
    public static final String          TRANSACTION_MAX_IN_QUEUE        = "TRANSACTION_MAX_IN_QUEUE";
    public static final String          TRANSACTION_JNDI_EXCLUDES       = "TRANSACTION_JNDI_EXCLUDES";
    public static final String          TRANSACTION_MAX_DURATION        = "TRANSACTION_MAX_DURATION";
    public static final String          TRANSACTION_ALWAYS_WAIT         = "TRANSACTION_ALWAYS_WAIT";
    public static final String          VIRTUALIZE_STARTUP_MODE         = "VIRTUALIZE_STARTUP_MODE";
    public static final String          VIRTUALIZE_SHALLOW_RECORDING    = "VIRTUALIZE_SHALLOW_RECORDING";
    public static final String          VIRTUALIZE_MAX_GRAPH_SIZE       = "VIRTUALIZE_MAX_GRAPH_SIZE";
    public static final String          VIRTUALIZE_AUTO_EXIT_POINTS     = "VIRTUALIZE_AUTO_EXIT_POINTS";
    public static final String          VIRTUALIZE_SERIALIZE_OBJECTS    = "VIRTUALIZE_SERIALIZE_OBJECTS";
    public static final String          VIRTUALIZE_PERSIST_RECORDING    = "VIRTUALIZE_PERSIST_RECORDING";
    public static final String          VIRTUALIZE_BUFFER_SIZE          = "VIRTUALIZE_BUFFER_SIZE";
    public static final String          VIRTUALIZE_MAX_BUFFER_SIZE      = "VIRTUALIZE_MAX_BUFFER_SIZE";
    public static final String          VIRTUALIZE_BUFFER_EXPIRY        = "VIRTUALIZE_BUFFER_EXPIRY";
    public static final String          VIRTUALIZE_REPLY_TIMEOUT        = "VIRTUALIZE_REPLY_TIMEOUT";
    public static final String          VIRTUALIZE_CAPTURE_EXTERNAL_SESSION = "VIRTUALIZE_CAPTURE_EXTERNAL_SESSION";
    public static final String          VIRTUALIZE_JDBC_ENABLED         = "VIRTUALIZE_JDBC_ENABLED";
    public static final String          VIRTUALIZE_JDBC_DRIVER_MATCHES  = "VIRTUALIZE_JDBC_DRIVER_MATCHES";
    public static final String          VIRTUALIZE_JDBC_URL_MATCHES     = "VIRTUALIZE_JDBC_URL_MATCHES";
    public static final String          VIRTUALIZE_JDBC_PORT            = "VIRTUALIZE_JDBC_PORT";
    public static final String          VIRTUALIZE_JDBC_STARTUP_STATE   = "VIRTUALIZE_JDBC_STARTUP_STATE";
    public static final String          VIRTUALIZE_JDBC_REQUIRE_REMOTE  = "VIRTUALIZE_JDBC_REQUIRE_REMOTE";
    public static final String          VIRTUALIZE_HOT_RELOAD_DISABLED  = "VIRTUALIZE_HOT_RELOAD_DISABLED";
    public static final String          VIRTUALIZE_OMIT_BY_REF          = "VIRTUALIZE_OMIT_BY_REF";
    public static final String          VIRTUALIZE_STREAM_REUSE         = "VIRTUALIZE_STREAM_REUSE";
    public static final String          VIRTUALIZE_CACHE_RESPONSES      = "VIRTUALIZE_CACHE_RESPONSES";
    public static final String          VIRTUALIZE_JIT_ENABLED          = "VIRTUALIZE_JIT_ENABLED";
    public static final String          VIRTUALIZE_JIT_THRESHOLD        = "VIRTUALIZE_JIT_THRESHOLD";
    public static final String          VIRTUALIZE_JIT_NOTIFICATION_BATCH = "VIRTUALIZE_JIT_NOTIFICATION_BATCH";
    public static final String          VIRTUALIZE_MANUAL_QUERY         = "VIRTUALIZE_MANUAL_QUERY";
    public static final String          MQMIRROR_QNAME                  = "MQMIRROR_QNAME";
    public static final String          MQMIRROR_QMNAME                 = "MQMIRROR_QMNAME";
    public static final String          MQMIRROR_HOST                   = "MQMIRROR_HOST";
    public static final String          MQMIRROR_PORT                   = "MQMIRROR_PORT";
    public static final String          MQMIRROR_CHANNEL                = "MQMIRROR_CHANNEL";
    public static final String          MQMIRROR_THREAD_COUNT           = "MQMIRROR_THREAD_COUNT";
    public static final String          MQMIRROR_CONNECT_INTERVAL       = "MQMIRROR_CONNECT_INTERVAL";
    public static final String          MQMIRROR_USER                   = "MQMIRROR_USER";
    public static final String          MQMIRROR_PASSWD                 = "MQMIRROR_PASSWD";
    public static final String          MQMIRROR_ONLY_PUTS              = "MQMIRROR_ONLY_PUTS";
    public static final String          MQMIRROR_INCLUDE_QUEUES         = "MQMIRROR_INCLUDE_QUEUES";
    public static final String          MQMIRROR_EXCLUDE_QUEUES         = "MQMIRROR_EXCLUDE_QUEUES";
    public static final String          MQMIRROR_TOPOLOGY_FILE          = "MQMIRROR_TOPOLOGY_FILE";
    public static final String          MQMIRROR_ONLY_VERSION           = "MQMIRROR_ONLY_VERSION";
    public static final String          STATS_DISABLED                  = "STATS_DISABLED";
    public static final String          STATS_SAMPLING_INTERVAL         = "STATS_SAMPLING_INTERVAL";
    public static final String          STATS_AUTO_START_MAX_DELAY      = "STATS_AUTO_START_MAX_DELAY";
    public static final String          STATS_CPU_IDLE_THRESHOLD        = "STATS_CPU_IDLE_THRESHOLD";
    public static final String          STATS_IO_IDLE_THRESHOLD         = "STATS_CPU_IDLE_THRESHOLD";
    public static final String          STATS_BUFFER_SIZE               = "STATS_BUFFER_SIZE";
    public static final String          STATS_MAX_BUFFER_SIZE           = "STATS_MAX_BUFFER_SIZE";
    public static final String          STATS_ALARM_THRESHOLD_GC        = "STATS_ALARM_THRESHOLD_GC";
    public static final String          STATS_ALARM_THRESHOLD_GC_NUM_INTERVALS = "STATS_ALARM_THRESHOLD_GC_NUM_INTERVALS";
    public static final String          STATS_ALARM_THRESHOLD_CPU       = "STATS_ALARM_THRESHOLD_CPU";
    public static final String          STATS_ALARM_THRESHOLD_CPU_NUM_INTERVALS = "STATS_ALARM_THRESHOLD_CPU_NUM_INTERVALS";
    public static final String          STATS_ALARM_THRESHOLD_HEAP      = "STATS_ALARM_THRESHOLD_HEAP";
    public static final String          STATS_ALARM_THRESHOLD_HEAP_NUM_INTERVALS = "STATS_ALARM_THRESHOLD_HEAP_NUM_INTERVALS";
    public static final String          STATS_ALARM_THRESHOLD_PERMGEN   = "STATS_ALARM_THRESHOLD_PERMGEN";
    public static final String          STATS_ALARM_THRESHOLD_EXCEPTIONS_PER_SECOND = "STATS_ALARM_THRESHOLD_EXCEPTIONS_PER_SECOND";
    public static final String          STATS_ALARM_THRESHOLD_MESSAGES_PER_INTERVAL = "STATS_ALARM_THRESHOLD_MESSAGES_PER_INTERVAL";
    public static final String          JMS_XML_SERIALIZATION           = "JMS_XML_SERIALIZATION";
    public static final String          JMS_INVOKE_TIMEOUT              = "JMS_INVOKE_TIMEOUT";
    public static final String          JMS_POLL_INT                    = "JMS_POLL_INT";
    public static final String          JMS_CLEAN_INT                   = "JMS_CLEAN_INT";
    public static final String          PROFILER_CPU_AUTO_START         = "PROFILER_CPU_AUTO_START";
    public static final String          PROFILER_CPU_LOCAL_INTERVAL     = "PROFILER_CPU_LOCAL_INTERVAL";
    public static final String          PROFILER_CPU_GLOBAL_INTERVAL    = "PROFILER_CPU_GLOBAL_INTERVAL";
    public static final String          SUPERSTACK_ENABLED              = "SUPERSTACK_ENABLED";
    public static final String          SUPERSTACK_MAX_DEPTH            = "SUPERSTACK_MAX_DEPTH";
    public static final String          SUPERSTACK_SERIALIZATION_DEPTH  = "SUPERSTACK_SERIALIZATION_DEPTH";
    public static final String          SUPERSTACK_SERIALIZATION_DECAY  = "SUPERSTACK_SERIALIZATION_DECAY";
    public static final String          MESSAGE_TRACKING_MODE           = "MESSAGE_TRACKING_MODE";
    public static final String          QUEUE_REQUEST_MATCHES           = "QUEUE_REQUEST_MATCHES";
    public static final String          QUEUE_RESPONSE_MATCHES          = "QUEUE_RESPONSE_MATCHES";
    public static final String          AGENT_LOG                       = "AGENT_LOG";
    public static final String          AGENT_LOG_NAME                  = "AGENT_LOG_NAME";
    public static final String          DERBY_STORE                     = "DERBY_STORE";
    public static final String          BROKER_STORE                    = "BROKER_STORE";
    public static final String          AGENT_BROKER_URL                = "AGENT_BROKER_URL";
    public static final String          AGENT_UPDATE_INT                = "AGENT_UPDATE_INT";
    public static final String          BROKER_EMBEDDED_PORT            = "BROKER_EMBEDDED_PORT";
    
    /**
     * Unlike the upper-case keys above, these are dotted names. Passed to a getter,
     * "lisa.pathfinder.console" becomes "LISA_PATHFINDER_CONSOLE", because none of the stripped
     * prefixes matches it.
     */
    public static final String          PATHFINDER_CONSOLE              = "lisa.pathfinder.console";
    public static final String          PRUNE_CLASS_CACHE               = "PRUNE_CLASS_CACHE";
    public static final String          DELAYED_CONNECTION_EXPIRY       = "DELAYED_CONNECTION_EXPIRY";
    public static final String          OSLC_ACTIVE                     = "lisa.pathfinder.oslc.active";
    public static final String          OSLC_NAME                       = "lisa.pathfinder.oslc.name";
    public static final String          OSLC_LOCATION                   = "lisa.pathfinder.oslc.location";
    public static final String          OSLC_SCRIPT                     = "lisa.pathfinder.oslc.script";
    public static final String          OLSC_AUTH                       = "lisa.pathfinder.oslc.auth";
    public static final String          QC_DEFECT_URL                   = "lisa.pathfinder.qc.defectUrl";
    public static final String          QC_SERVER_URL                   = "lisa.pathfinder.qc.serverUrl";
    public static final String          QC_ACTIVE                       = "lisa.pathfinder.qc.active";
    public static final String          QC_SEVERITY                     = "lisa.pathfinder.qc.severity";
    
    /**
     * Single-bit flags combined in the s_instrumented mask; a method that is both monitored and
     * virtualized has mask 1 | 2 = 3.
     */
    public static final int             TYPE_MONITOR          = 1;
    public static final int             TYPE_VIRTUALIZE       = 2;
    public static final int             TYPE_SESSION          = 4;

    /**
     * The two nonzero modes are separate bits, so BY_BOTH is their union, 1 | 2 = 3, and a single
     * mode can be tested with a bitwise AND.
     */
    public static final int             MESSAGE_TRACKING_NONE            = 0;
    public static final int             MESSAGE_TRACKING_BY_MESSAGE      = 1;
    public static final int             MESSAGE_TRACKING_BY_STACK        = 2;
    public static final int             MESSAGE_TRACKING_BY_BOTH         = MESSAGE_TRACKING_BY_MESSAGE | MESSAGE_TRACKING_BY_STACK;
    
    /**
     * Consecutive values, not bit flags: JDBC_PLAYBACK equals JDBC_WATCH | JDBC_RECORD
     * numerically, so these must be compared with == and never masked.
     */
    public static final int             JDBC_WATCH            = 1;
    public static final int             JDBC_RECORD           = 2;
    public static final int             JDBC_PLAYBACK         = 3;
    
    /**
     * The {0} placeholder is left for a caller to fill with a base address; nothing in this class
     * formats it.
     */
    public static final String          PATHFINDER_URL        = "{0}/index.html?lisaPortal=pathfinder";

    /**
     * This and the four flags below are read once, when the class initializes. Boolean.valueOf
     * yields true only for "true" in any letter case, so a missing property or any other text
     * gives false, and later changes to the system property are not seen.
     */
    public static final boolean         DEBUG                 = Boolean
                                                                      .valueOf(
                                                                               System
                                                                                       .getProperty(
                                                                                                    "lisa.debug",
                                                                                                    "false"))
                                                                      .booleanValue();

    public static final boolean         NO_THREADS            = Boolean
                                                                      .valueOf(
                                                                               System
                                                                                       .getProperty(
                                                                                                    "lisa.nothreads",
                                                                                                    "false"))
                                                                      .booleanValue();

    public static final boolean         NO_FILE_IO            = Boolean
                                                                      .valueOf(
                                                                               System
                                                                                       .getProperty(
                                                                                                    "lisa.nofileio",
                                                                                                    "false"))
                                                                      .booleanValue();

    public static final boolean         NO_EXCEPTIONS         = Boolean
                                                                      .valueOf(
                                                                               System
                                                                                       .getProperty(
                                                                                                    "lisa.noexceptions",
                                                                                                    "false"))
                                                                      .booleanValue();

    public static final boolean         NO_SOCKET_NIO         = Boolean
                                                                      .valueOf(
                                                                               System
                                                                                       .getProperty(
                                                                                                    "lisa.nosocketnio",
                                                                                                    "false"))
                                                                      .booleanValue();

    /**
     * A synchronized wrapper makes each single call atomic, but a check-then-put sequence or an
     * iteration needs an outer lock on the collection itself, as hasFullExclude takes.
     */
    private static final Set            s_whitelist           = Collections
                                                                      .synchronizedSet(new HashSet());
    // class -> [MethodInfo]
    private static final Map            s_intercepts          = Collections
                                                                      .synchronizedMap(new HashMap());
    // class -> [MethodInfo]
    private static final Map            s_excludes            = Collections
                                                                      .synchronizedMap(new HashMap());
    // class -> [MethodInfo]
    private static final Map            s_includes            = Collections
                                                                      .synchronizedMap(new HashMap());
    // class -> [MethodInfo] or null
    private static final Map            s_virtualizes         = new HashMap();
    // protocol -> map of properties
    private static final Map            s_virtualizeProtocols = new HashMap();
    // class -> code
    private static final Map            s_virtualizeTransforms= new HashMap();
    // names of tracked classes
    private static final Set            s_tracks              = new HashSet();
    // classname of a sink class
    private static final Set            s_sinks               = new HashSet();
    // classname -> Integer(category)
    private static final Map            s_categories          = new HashMap();
    // name -> value
    private static final Map            s_sysprops            = new HashMap(
                                                                      System
                                                                              .getProperties());
    // name -> value
    private static final Map            s_properties          = System
                                                                      .getProperties();
    // name -> value
    private static final Map            s_brokerProperties    = new HashMap();
    // name -> value
    private static final Map            s_agentProperties     = new HashMap();
    // class -> [MethodInfo mi, String code, Boolean push]
    private static final Map            s_sessionTrackers     = new HashMap();
    // names of custom interceptor classes
    private static final Set            s_customInterceptors  = new HashSet();
    // class -> formatter class
    private static final Map            s_formatters          = new HashMap();
    /**
     * Class names of load balancers; this class only hands the set out through getLoadBalancers
     * and never fills it.
     */
    private static final Set            s_loadBalancers       = new HashSet();
    // MethodInfo -> bit mask of TYPE_* flags
    private static final Map            s_instrumented        = new HashMap();

    /**
     * Names of registered virtual classes, held in a plain HashSet without the synchronized
     * wrapper used for the sets above.
     */
    private static final Set            s_vclasses            = new HashSet();

    /**
     * Set only by the static block, and only when class initialization runs on a thread named
     * "Main Thread"; otherwise it stays null.
     */
    private static Thread               s_mainJRockitThread;

    /** Answer of an interceptor that blocks the call. */
    public static final Object          BLOCK                 = new Object();
    /** Answer of a virtual service that asks the agent to generate the response. */
    public static final Object          GENERATE              = new Object();
    /** Whether the agent runs with the legacy (pre-rules.xml) serialization. */
    public static final boolean         LEGACY                = Boolean.getBoolean("lisa.pathfinder.legacy");
    /** Whether rules.properties entries are migrated into rules.xml. */
    public static final boolean         MIGRATE_PROPERTIES_TO_XML = !Boolean.getBoolean("lisa.pathfinder.rules.no.migrate");

    /**
     * One lock shared by all callers through rulesXmlLock. It admits many readers at once or a
     * single writer, and because it is reentrant, a thread holding the write lock may also take
     * the read lock.
     */
    private static final java.util.concurrent.locks.ReentrantReadWriteLock s_rulesXmlLock = new java.util.concurrent.locks.ReentrantReadWriteLock();
    /**
     * Exception class names in a synchronized set, returned live by getExceptions; nothing in this
     * class adds to it.
     */
    private static final Set            s_exceptions          = Collections.synchronizedSet(new HashSet());
    /**
     * Keyed by Responder.getClassName, so a second responder for the same class replaces the
     * first.
     */
    private static final Map            s_responders          = Collections.synchronizedMap(new HashMap());
    /**
     * volatile, so a MethodInfo stored by setPauseMethod on one thread is seen by getPauseMethod
     * on other threads without locking.
     */
    private static volatile MethodInfo  s_pauseMethod;
    /**
     * LinkedHashMap keeps the sections in insertion order for iteration; the synchronized wrapper
     * guards single operations only.
     */
    private static final Map<String, AgentRulesType> s_agentRulesList = Collections.synchronizedMap(new LinkedHashMap<String, AgentRulesType>());
    private static final Map<String, GroupRulesType> s_groupRulesList = Collections.synchronizedMap(new LinkedHashMap<String, GroupRulesType>());

    // normalized key -> WiredPropertyBase; declared before the wired fields so they can register
    private static final Map            s_wired               = Collections.synchronizedMap(new TreeMap());

    /**
     * Each call builds a wired property from its full dotted key, a default and descriptive text,
     * and lookups in s_wired use the normalized key. Only the first "lisa.agent." is stripped, so
     * "lisa.agent.agent.broker.url" becomes "AGENT_BROKER_URL", the same text as the
     * AGENT_BROKER_URL constant. Setting either spelling through setAgentProperty or addProperty
     * therefore reaches this property.
     */
    public static final WiredString    agent_broker_url = wireString("lisa.agent.agent.broker.url", "tcp://localhost:2009", 5, "", "URL of the broker the agent connects to");
    public static final WiredString    agent_log = wireString("lisa.agent.agent.log", "", 3, "", "Full path of the log file");
    public static final WiredBoolean   agent_log_append = wireBoolean("lisa.agent.agent.log.append", true, 3, "", "Whether the log file is appended to");
    /**
     * Its default is null, unlike every other string property here, so code reading it must allow
     * for null until a value is set.
     */
    public static final WiredString    agent_log_name = wireString("lisa.agent.agent.log.name", null, 3, "", "Name of the log file");
    public static final WiredInt       agent_update_int = wireInt("lisa.agent.agent.update.int", 5000, 1, "", "Interval (ms) between agent info updates");
    /**
     * With "lisa.broker." stripped, this key normalizes to "BROKER_STORE", the same text as the
     * BROKER_STORE constant.
     */
    public static final WiredString    broker_store = wireString("lisa.broker.broker.store", "", 2, "", "Directory of the broker store");
    public static final WiredBoolean   bytecode_analysis_sequential = wireBoolean("lisa.agent.bytecode.analysis.sequential", false, 1, "", "");
    public static final WiredBoolean   cache_bytecode = wireBoolean("lisa.agent.cache.bytecode", false, 1, "", "");
    public static final WiredBoolean   cache_pool = wireBoolean("lisa.agent.cache.pool", true, 1, "", "");
    public static final WiredBoolean   deadlock_monitor_enabled = wireBoolean("lisa.agent.deadlock.monitor.enabled", true, 1, "", "");
    public static final WiredBoolean   discover_exit_points = wireBoolean("lisa.agent.discover.exit.points", true, 1, "", "");
    public static final WiredBoolean   dispatcher_default_disabled = wireBoolean("lisa.agent.dispatcher.default.disabled", false, 1, "", "");
    public static final WiredBoolean   dispatcher_jms_disabled = wireBoolean("lisa.agent.dispatcher.jms.disabled", false, 1, "", "");
    public static final WiredBoolean   dispatcher_sockets_disabled = wireBoolean("lisa.agent.dispatcher.sockets.disabled", false, 1, "", "");
    public static final WiredBoolean   dispatcher_stream_in_disabled = wireBoolean("lisa.agent.dispatcher.stream.in.disabled", false, 1, "", "");
    public static final WiredBoolean   dispatcher_stream_out_disabled = wireBoolean("lisa.agent.dispatcher.stream.out.disabled", false, 1, "", "");
    public static final WiredBoolean   dispatcher_url_disabled = wireBoolean("lisa.agent.dispatcher.url.disabled", false, 1, "", "");
    public static final WiredBoolean   dispatcher_vse_disabled = wireBoolean("lisa.agent.dispatcher.vse.disabled", false, 1, "", "");
    public static final WiredBoolean   enable_capture = wireBoolean("lisa.agent.enable.capture", false, 1, "", "");
    public static final WiredBoolean   enable_capture_screenshot = wireBoolean("lisa.agent.enable.capture.screenshot", true, 1, "", "");
    public static final WiredBoolean   enable_cold_instrumentation = wireBoolean("lisa.agent.enable.cold.instrumentation", true, 1, "", "");
    public static final WiredBoolean   enable_flex_capture = wireBoolean("lisa.agent.enable.flex.capture", false, 1, "", "");
    public static final WiredBoolean   enable_interface_wildcard_expansion = wireBoolean("lisa.agent.enable.interface.wildcard.expansion", false, 1, "", "");
    public static final WiredBoolean   enable_super_capture = wireBoolean("lisa.agent.enable.super.capture", false, 1, "", "");
    public static final WiredInt       extension_check_interval = wireInt("lisa.agent.extension.check.interval", 5000, 3, "", "");
    public static final WiredBoolean   federated_brokers = wireBoolean("lisa.broker.federated.brokers", false, 2, "", "");
    public static final WiredBoolean   force_class_load = wireBoolean("lisa.agent.force.class.load", false, 1, "", "");
    public static final WiredInt       handles_max = wireInt("lisa.agent.handles.max", -1, 1, "", "");
    public static final WiredBoolean   hot_swap_missing_methods = wireBoolean("lisa.agent.hot.swap.missing.methods", false, 1, "", "");
    public static final WiredString    java_logging_level = wireString("lisa.agent.java.logging.level", "WARNING", 1, "", "Level of java.util.logging");
    public static final WiredInt       jms_clean_int = wireInt("lisa.agent.jms.clean.int", 60000, 7, "", "");
    public static final WiredInt       jms_invoke_timeout = wireInt("lisa.agent.jms.invoke.timeout", 30000, 7, "", "");
    public static final WiredLong      jms_poll_int = wireLong("lisa.agent.jms.poll.int", 5000L, 7, "", "");
    public static final WiredInt       jms_topic_prefetch = wireInt("lisa.agent.jms.topic.prefetch", 1000, 7, "", "");
    public static final WiredBoolean   jms_xml_serialization = wireBoolean("lisa.agent.jms.xml.serialization", false, 7, "", "");
    public static final WiredInt       log_max_archives = wireInt("lisa.agent.log.max.archives", 5, 3, "", "");
    /**
     * 10485760 is 10 × 1024 × 1024.
     */
    public static final WiredLong      log_max_size = wireLong("lisa.agent.log.max.size", 10485760L, 3, "", "");
    public static final WiredInt       mainframe_client_connect_timeout = wireInt("lisa.broker.mainframe.client.connect.timeout", 30000, 2, "", "");
    public static final WiredString    mainframe_code_page = wireString("lisa.broker.mainframe.code.page", "Cp037", 2, "", "");
    public static final WiredInt       mainframe_initial_packet_buffer_size = wireInt("lisa.broker.mainframe.initial.packet.buffer.size", 4096, 2, "", "");
    public static final WiredBoolean   mainframe_packet_trace_client = wireBoolean("lisa.broker.mainframe.packet.trace.client", false, 2, "", "");
    public static final WiredBoolean   mainframe_packet_trace_lpar = wireBoolean("lisa.broker.mainframe.packet.trace.lpar", false, 2, "", "");
    /**
     * The key normalizes to "MAX_LIVE_TRANSACTIONS" like any other key; the Java field name plays
     * no part in lookups.
     */
    public static final WiredInt       maxLiveTransactions = wireInt("lisa.console.max.live.transactions", 100, 4, "", "");
    /**
     * The 64L makes the product long arithmetic; 64 × 1024 × 1024 = 67108864.
     */
    public static final WiredLong      max_broker_memory = wireLong("lisa.broker.max.broker.memory", 64L * 1024 * 1024, 2, "", "");
    public static final WiredBoolean   monitor_classload_threads = wireBoolean("lisa.agent.monitor.classload.threads", false, 1, "", "");
    public static final WiredBoolean   profiler_cpu_auto_start = wireBoolean("lisa.agent.profiler.cpu.auto.start", false, 1, "", "");
    public static final WiredLong      profiler_cpu_global_interval = wireLong("lisa.agent.profiler.cpu.global.interval", 20L, 1, "", "");
    public static final WiredLong      profiler_cpu_local_interval = wireLong("lisa.agent.profiler.cpu.local.interval", 10L, 1, "", "");
    public static final WiredBoolean   prune_class_cache = wireBoolean("lisa.agent.prune.class.cache", false, 1, "", "");
    public static final WiredString    qc_rest_dateformat = wireString("lisa.broker.qc.rest.dateformat", "yyyy-MM-dd", 2, "", "");
    public static final WiredString    qc_rest_host = wireString("lisa.broker.qc.rest.host", "localhost", 2, "", "");
    public static final WiredInt       qc_rest_port = wireInt("lisa.broker.qc.rest.port", 8080, 2, "", "");
    public static final WiredInt       socket_weight = wireInt("lisa.agent.socket.weight", 0, 1, "", "");
    public static final WiredString    sql_test_queries = wireString("lisa.broker.sql.test.queries", "SELECT 1", 6, "", "");
    public static final WiredDouble    stats_cpu_idle_threshold = wireDouble("lisa.agent.stats.cpu.idle.threshold", 0.05, 1, "", "");
    public static final WiredInt       stats_sampling_interval = wireInt("lisa.agent.stats.sampling.interval", 1000, 1, "", "");
    public static final WiredBoolean   superstack_enabled = wireBoolean("lisa.agent.superstack.enabled", true, 1, "", "");
    public static final WiredDouble    superstack_serialization_decay = wireDouble("lisa.agent.superstack.serialization.decay", 0.5, 1, "", "");
    public static final WiredInt       superstack_serialization_depth = wireInt("lisa.agent.superstack.serialization.depth", 5, 1, "", "");
    /**
     * The default is 60 × 24 × 30 = 43200 minutes, which is 30 days.
     */
    public static final WiredInt       ticket_cleaner_age = wireInt("lisa.broker.ticket.cleaner.age", 60 * 24 * 30, 2, "", "Age (minutes) of tickets removed by the ticket cleaner");
    public static final WiredBoolean   ticket_cleaner_enabled = wireBoolean("lisa.broker.ticket.cleaner.enabled", false, 2, "", "");
    public static final WiredInt       ticket_cleaner_frequency = wireInt("lisa.broker.ticket.cleaner.frequency", 60, 2, "", "Minutes between ticket cleaner runs");
    public static final WiredString    ticket_cleaner_strategy = wireString("lisa.broker.ticket.cleaner.strategy", "age", 2, "", "");
    public static final WiredBoolean   transaction_always_wait = wireBoolean("lisa.broker.transaction.always.wait", false, 2, "", "");
    public static final WiredInt       transaction_assembly_expiry = wireInt("lisa.broker.transaction.assembly.expiry", 30000, 2, "", "");
    public static final WiredInt       transaction_async_timeout = wireInt("lisa.agent.transaction.async.timeout", 0, 1, "", "");
    public static final WiredBoolean   transaction_auto_exit_points = wireBoolean("lisa.agent.transaction.auto.exit.points", false, 1, "", "");
    public static final WiredBoolean   transaction_auto_start = wireBoolean("lisa.agent.transaction.auto.start", true, 1, "", "");
    public static final WiredInt       transaction_auto_start_max_delay = wireInt("lisa.agent.transaction.auto.start.max.delay", 60 * 1000, 1, "", "");
    public static final WiredInt       transaction_buffer_size = wireInt("lisa.agent.transaction.buffer.size", 100, 3, "", "");
    public static final WiredBoolean   transaction_capture_intermediate_data = wireBoolean("lisa.agent.transaction.capture.intermediate.data", false, 1, "", "");
    public static final WiredInt       transaction_check_purity = wireInt("lisa.agent.transaction.check.purity", 0, 1, "", "");
    public static final WiredInt       transaction_compression_threshold = wireInt("lisa.agent.transaction.compression.threshold", Integer.MAX_VALUE, 1, "", "");
    public static final WiredBoolean   transaction_disable_baseline_capture = wireBoolean("lisa.agent.transaction.disable.baseline.capture", false, 1, "", "");
    /**
     * "lisa.console." is stripped as well, so this key normalizes to "TRANSACTION_GLOBAL_CONSOLE",
     * matching the constant of that name.
     */
    public static final WiredBoolean   transaction_global_console = wireBoolean("lisa.console.transaction.global.console", false, 4, "", "");
    public static final WiredBoolean   transaction_jdbc_attach_synthetic_parent = wireBoolean("lisa.agent.transaction.jdbc.attach.synthetic.parent", false, 1, "", "");
    public static final WiredInt       transaction_max_duration = wireInt("lisa.broker.transaction.max.duration", 60000, 2, "", "");
    public static final WiredInt       transaction_max_frames_per_tx = wireInt("lisa.broker.transaction.max.frames.per.tx", 10000, 2, "", "");
    public static final WiredInt       transaction_max_graph_size = wireInt("lisa.agent.transaction.max.graph.size", 100000, 1, "", "");
    public static final WiredInt       transaction_max_in_queue = wireInt("lisa.broker.transaction.max.in.queue", 10000, 2, "", "");
    public static final WiredInt       transaction_max_log_depth = wireInt("lisa.agent.transaction.max.log.depth", 5, 1, "", "");
    public static final WiredInt       transaction_max_object_depth = wireInt("lisa.agent.transaction.max.object.depth", 5, 1, "", "");
    public static final WiredBoolean   transaction_merge_swing_spawns = wireBoolean("lisa.agent.transaction.merge.swing.spawns", false, 1, "", "");
    public static final WiredBoolean   transaction_merge_thread_spawns = wireBoolean("lisa.agent.transaction.merge.thread.spawns", false, 1, "", "");
    public static final WiredInt       transaction_min_code_complexity = wireInt("lisa.agent.transaction.min.code.complexity", 0, 1, "", "");
    public static final WiredInt       transaction_min_code_length = wireInt("lisa.agent.transaction.min.code.length", 0, 1, "", "");
    public static final WiredInt       transaction_min_depth = wireInt("lisa.agent.transaction.min.depth", 0, 1, "", "");
    public static final WiredInt       transaction_query_timeout = wireInt("lisa.broker.transaction.query.timeout", 60 * 1000, 6, "", "");
    public static final WiredInt       transaction_query_warn_duration = wireInt("lisa.broker.transaction.query.warn.duration", 5000, 2, "", "");
    public static final WiredLong      transaction_recent_expiry = wireLong("lisa.broker.transaction.recent.expiry", 10000L, 2, "", "");
    public static final WiredBoolean   transaction_save_orphans = wireBoolean("lisa.broker.transaction.save.orphans", false, 2, "", "");
    public static final WiredBoolean   transaction_send_timed_outs = wireBoolean("lisa.agent.transaction.send.timed.outs", true, 1, "", "");
    public static final WiredBoolean   transaction_track_stacks = wireBoolean("lisa.agent.transaction.track.stacks", false, 1, "", "");
    public static final WiredBoolean   transaction_use_global_xstream = wireBoolean("lisa.agent.transaction.use.global.xstream", false, 3, "", "");
    public static final WiredBoolean   virtualize_auto_exit_points = wireBoolean("lisa.agent.virtualize.auto.exit.points", false, 1, "", "");
    public static final WiredBoolean   virtualize_bypass_custom_serialization = wireBoolean("lisa.agent.virtualize.bypass.custom.serialization", false, 1, "", "");
    public static final WiredBoolean   virtualize_cache_responses = wireBoolean("lisa.agent.virtualize.cache.responses", false, 1, "", "");
    public static final WiredBoolean   virtualize_capture_external_session = wireBoolean("lisa.agent.virtualize.capture.external.session", false, 1, "", "");
    public static final WiredInt       virtualize_class_loader_mode = wireInt("lisa.agent.virtualize.class.loader.mode", 0, 1, "", "");
    public static final WiredBoolean   virtualize_hot_reload_disabled = wireBoolean("lisa.agent.virtualize.hot.reload.disabled", false, 1, "", "");
    public static final WiredBoolean   virtualize_include_nulls = wireBoolean("lisa.agent.virtualize.include.nulls", false, 1, "", "");
    public static final WiredBoolean   virtualize_jdbc_exceptions_on_no_match = wireBoolean("lisa.agent.virtualize.jdbc.exceptions.on.no.match", false, 1, "", "");
    public static final WiredBoolean   virtualize_jdbc_sort_query_cols = wireBoolean("lisa.agent.virtualize.jdbc.sort.query.cols", false, 1, "", "");
    public static final WiredBoolean   virtualize_jit_enabled = wireBoolean("lisa.agent.virtualize.jit.enabled", false, 1, "", "");
    public static final WiredInt       virtualize_jit_threshold = wireInt("lisa.agent.virtualize.jit.threshold", 100, 1, "", "");
    public static final WiredInt       virtualize_max_graph_size = wireInt("lisa.agent.virtualize.max.graph.size", 100000, 1, "", "");
    public static final WiredInt       virtualize_max_processing_time = wireInt("lisa.agent.virtualize.max.processing.time", 10000, 1, "", "");
    public static final WiredBoolean   virtualize_omit_by_ref = wireBoolean("lisa.agent.virtualize.omit.by.ref", false, 1, "", "");
    public static final WiredBoolean   virtualize_omit_cstrs = wireBoolean("lisa.agent.virtualize.omit.cstrs", false, 1, "", "");
    public static final WiredBoolean   virtualize_persist_recording = wireBoolean("lisa.agent.virtualize.persist.recording", false, 1, "", "");
    public static final WiredBoolean   virtualize_record_exceptions = wireBoolean("lisa.agent.virtualize.record.exceptions", true, 1, "", "");
    public static final WiredLong      virtualize_reply_timeout = wireLong("lisa.agent.virtualize.reply.timeout", 30000L, 1, "", "");
    public static final WiredBoolean   virtualize_serialize_objects = wireBoolean("lisa.agent.virtualize.serialize.objects", false, 1, "", "");
    public static final WiredBoolean   virtualize_shallow_recording = wireBoolean("lisa.agent.virtualize.shallow.recording", false, 1, "", "");
    public static final WiredInt       virtualize_startup_mode = wireInt("lisa.agent.virtualize.startup.mode", 0, 1, "", "");
    public static final WiredBoolean   virtualize_stream_reuse = wireBoolean("lisa.agent.virtualize.stream.reuse", false, 1, "", "");
    public static final WiredBoolean   virtualize_use_executor = wireBoolean("lisa.console.virtualize.use.executor", false, 4, "", "");

    /**
     * Stores the property under its getKey() value in a sorted TreeMap, so keys must be non-null
     * Strings. A later property with an equal key replaces the earlier one.
     */
    static void registerWired(WiredPropertyBase prop) {
        s_wired.put(prop.getKey(), prop);
    }

    /** All wired properties, keyed by normalized key. */
    public static Map getWiredProperties() {
        // Returns the live synchronized map, which iterates in sorted key order; callers must hold
        // its lock while iterating.
        return s_wired;
    }

    /**
     * Each of these factories passes its arguments unchanged to the matching constructor and
     * returns the new property, so each field initializer above is a single call.
     */
    public static WiredBoolean wireBoolean(String key, boolean def, int usage, String uiPath, String doc) {
        return new WiredBoolean(key, def, usage, uiPath, doc);
    }

    public static WiredInt wireInt(String key, int def, int usage, String uiPath, String doc) {
        return new WiredInt(key, def, usage, uiPath, doc);
    }

    public static WiredLong wireLong(String key, long def, int usage, String uiPath, String doc) {
        return new WiredLong(key, def, usage, uiPath, doc);
    }

    public static WiredDouble wireDouble(String key, double def, int usage, String uiPath, String doc) {
        return new WiredDouble(key, def, usage, uiPath, doc);
    }

    public static WiredString wireString(String key, String def, int usage, String uiPath, String doc) {
        return new WiredString(key, def, usage, uiPath, doc);
    }

    /** A String property holding the level of the given logger; each change is applied to it. */
    public static WiredString wireLogLevel(String key, String def, int usage, String uiPath, String doc, final Log log) {
        // An anonymous subclass overrides changed(), so each later value change also sets the
        // logger's level; the null checks skip a missing logger and a null value.
        WiredString prop = new WiredString(key, def, usage, uiPath, doc) {
            protected void changed() {
                if (log != null && get() != null) log.setLevel(get());
            }
        };
        // Applies the starting value at once, so the logger matches the property before any change
        // arrives; with a null default the logger keeps its current level.
        if (log != null && prop.get() != null) log.setLevel(prop.get());
        return prop;
    }

    /** Guards reading and writing of rules.xml. */
    public static java.util.concurrent.locks.ReadWriteLock rulesXmlLock() {
        // Every caller gets the same lock and must acquire and release it itself. Readers and
        // writers of rules.xml exclude each other only if all of them use it.
        return s_rulesXmlLock;
    }

    public static MethodInfo getPauseMethod() {
        return s_pauseMethod;
    }

    public static void setPauseMethod(MethodInfo mi) {
        s_pauseMethod = mi;
    }

    /** Exception class names the agent records. */
    public static Set getExceptions() {
        return s_exceptions;
    }

    /** class name -> responder rule. */
    public static Map getResponders() {
        return s_responders;
    }

    public static void addResponder(Responder rsp) {
        s_responders.put(rsp.getClassName(), rsp);
    }

    /** Standalone agent sections of rules.xml, by guid. */
    public static Map<String, AgentRulesType> getAgentRulesList() {
        return s_agentRulesList;
    }

    /** Group sections of rules.xml, by name. */
    public static Map<String, GroupRulesType> getGroupRulesList() {
        return s_groupRulesList;
    }

    /** Sets the agent property and the wired property of that key. */
    public static void setAgentProperty(String key, Object val, boolean fromBroker) {
        // Normalizes first, so the agent map entry and the s_wired lookup use the same key. The
        // inner call normalizes again, which returns the key unchanged.
        String k = normalizeKey(key);
        // String.valueOf stores a null val as the text "null" in the agent map. The wired property
        // is updated only for non-null values, and it receives the trimmed text.
        setAgentProperty(k, val);
        WiredPropertyBase wired = (WiredPropertyBase) s_wired.get(k);
        if (wired != null && val != null) wired.setValue(String.valueOf(val).trim());
    }

    /** Takes the broker's persisted properties into the broker and wired properties of this process. */
    public static void retrievePropertiesFromBroker() {
        try {
            // Has the console client run a script on the remote side and expects a Map of
            // persisted broker properties back. Only JMSInvocationException is handled, and it is
            // thrown before the loop, so a failed call leaves every local map as it was.
            Map props = (Map) JMSConsoleClient.invoke(new JMSMethodInvocation("return RulesHandler.getPersistedBrokerProperties();"));
            for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                // Each entry lands in two places. The broker map keeps the raw value under the
                // normalized key for the getBroker readers, and setAgentProperty records its text
                // and updates the wired property. For example, "lisa.agent.jms.poll.int" = "7000"
                // is stored as JMS_POLL_INT in both maps and sets jms_poll_int.
                s_brokerProperties.put(normalizeKey((String) e.getKey()), e.getValue());
                setAgentProperty((String) e.getKey(), e.getValue(), true);
            }
        } catch (JMSInvocationException e) {
            Log.getLogger().error("retrievePropertiesFromBroker", e);
        }
    }

    /** The system properties and the environment of this JVM. */
    public static Map[] getSystemProperties() {
        // Both are copied into new HashMaps, so the caller gets a snapshot: index 0 holds the
        // system properties and index 1 the environment, and later changes to either do not appear
        // in the result.
        return new Map[] { new HashMap(System.getProperties()), new HashMap(System.getenv()) };
    }


    static {
        // Static initializers run in textual order, so this call comes after every static field
        // above is set. The rule maps, property maps and wired properties therefore all exist when
        // the custom rules load.
        RulesParser.loadCustomRules();
        // when loaded on JRockit's "Main Thread", remember it and start an idle
        // "Framework Event Dispatcher" thread
        if ("Main Thread".equals(Thread.currentThread().getName())) {
            s_mainJRockitThread = Thread.currentThread();
            // The thread's run method is empty, so the thread finishes right after start.
            new Thread("Framework Event Dispatcher") {
                @Override
                public void run() { // noop
                }
            }.start();
        }
    }

    /**
     * These getters return the live collections, not copies, so a caller's additions go straight
     * into the shared rules; several of them are plain HashMaps or HashSets with no
     * synchronization.
     */
    public static Set getWhiteList() {
        return s_whitelist;
    }

    public static Map getIntercepts() {
        return s_intercepts;
    }

    public static Map getExcludes() {
        return s_excludes;
    }

    public static Map getIncludes() {
        return s_includes;
    }

    public static Set getTracks() {
        return s_tracks;
    }

    public static Map getVirtualizes() {
        return s_virtualizes;
    }

    public static Map getVirtualizeTransforms() {
        return s_virtualizeTransforms;
    }

    public static Map getSessionTrackers() {
        return s_sessionTrackers;
    }

    public static Set getCustomInterceptors() {
        return s_customInterceptors;
    }

    public static Map getFormatters() {
        return s_formatters;
    }

    public static Set getLoadBalancers() {
        return s_loadBalancers;
    }

    /**
     * Add a new interceptor
     * 
     * @param class_
     *            the class to intercept
     * @param method
     *            the method to intercept
     * @param signature
     *            the signature for the interceptor
     */
    public static MethodInfo addIntercept(String class_, String method,
            String signature, boolean delay) {
        // Delegates with DISPATCHER_DEFAULT as the dispatcher and passes delay through unchanged.
        return addIntercept(DISPATCHER_DEFAULT, class_, method, signature,
                            delay);
    }

    /**
     * Add a custom interceptor
     * 
     * @param dispatcher
     *            which dispatcher to use
     * @param class_
     *            the class to intercept
     * @param method
     *            the method to intercept
     * @param signature
     *            the signature for the interceptor
     */
    public static MethodInfo addIntercept(String dispatcher, String class_,
            String method, String signature, boolean delay) {
        // Creates the per-class set the first time a class is seen.
        Set s = (Set) s_intercepts.get(class_);
        if (s == null) {
            s_intercepts.put(class_, s = new HashSet());
        }
        MethodInfo mi = new MethodInfo(class_, method, signature, delay, dispatcher);
        // HashSet.add leaves an existing equal element in place, so an older MethodInfo equal to
        // mi would survive. Removing first makes the stored object the one just built, with this
        // call's dispatcher and delay, and the caller gets back that same object.
        s.remove(mi);
        s.add(mi);
        return mi;
    }

    public static void addExclude(String class_, String method, String signature) {
        // Uses the same lazily created per-class set as addIntercept, but without the remove, so
        // an equal MethodInfo already present is kept. Passing "*" as the signature, or as both
        // method and signature, widens the rule for hasExclude, and a class name ending in "**" is
        // treated as a prefix by hasFullExclude.
        Set s = (Set) s_excludes.get(class_);
        if (s == null) {
            s_excludes.put(class_, s = new HashSet());
        }
        s.add(new MethodInfo(class_, method, signature));
    }

    public static void addInclude(String class_, String method, String signature) {
        // The include rules use the same "*" and "**" conventions, answered by hasInclude and
        // hasFullInclude.
        Set s = (Set) s_includes.get(class_);
        if (s == null) {
            s_includes.put(class_, s = new HashSet());
        }
        s.add(new MethodInfo(class_, method, signature));
    }

    public static void addSessionTracker(String class_, String method,
            String signature, String code, boolean push) {
        // One tracker per class: a later call for the same class replaces the earlier entry.
        s_sessionTrackers.put(class_, new Object[] {
                new MethodInfo(class_, method, signature), code,
                Boolean.valueOf(push) });
    }

    public static void addInterceptor(String class_) {
        s_customInterceptors.add(class_);
    }

    public static void addFormatter(String stiClass, String dtiClass) {
        // One formatter per class: a later call for the same class replaces the earlier name.
        s_formatters.put(stiClass, dtiClass);
    }

    public static boolean hasIntercept(String class_, String method,
            String signature) {
        Set s = (Set) s_intercepts.get(class_);
        // Exact lookup only. Unlike hasExclude and hasInclude, no "*" entries are tried, and a
        // class with no set at all answers false.
        return s == null ? false : s
                .contains(new MethodInfo(class_, method, signature));
    }

    public static boolean hasExclude(String class_, String method,
            String signature) {
        // Tries three entries, from most to least specific: the exact signature, the method with
        // signature "*", then the whole class as ("*", "*"). With only ("a.B", "run", "*") stored,
        // a query for run with signature "()V" matches on the second test. Class-prefix keys
        // ending in "**" are not looked at here.
        Set s = (Set) s_excludes.get(class_);
        return s == null ? false : s
                .contains(new MethodInfo(class_, method, signature))
                || s.contains(new MethodInfo(class_, method, "*"))
                || s.contains(new MethodInfo(class_, "*", "*"));
    }

    /**
     * Is there an include for this method?
     * 
     * @param class_
     *            class name
     * @param method
     *            method name
     * @param signature
     *            method signature
     * @return yes/no
     */
    public static boolean hasInclude(String class_, String method,
            String signature) {
        Set s = (Set) s_includes.get(class_);
        // Uses the same three-step lookup as hasExclude, against the include rules.
        return s == null ? false : s
                .contains(new MethodInfo(class_, method, signature))
                || s.contains(new MethodInfo(class_, method, "*"))
                || s.contains(new MethodInfo(class_, "*", "*"));
    }

    public static boolean hasFullExclude(String class_) {
        // A view of a synchronized map iterates consistently only while the map's own lock is
        // held, so the loop runs inside it and concurrent puts wait.
        synchronized (s_excludes) {
        for (Iterator i = s_excludes.keySet().iterator(); i.hasNext();) {
            String exclude = (String) i.next();
            // Only keys ending in "**" are prefix rules. Cutting the two characters from
            // "com.foo.**" leaves "com.foo.", which matches "com.foo.Bar" and "com.foo.sub.Baz",
            // while a key written "com.foo**" would also match "com.foobar.X". The method returns
            // on the first match, and gives false when no key qualifies, including for an empty
            // map.
            if (exclude.endsWith("**")) {
                exclude = exclude.substring(0, exclude.length() - 2);
                if (class_.startsWith(exclude)) {
                    return true;
                }
            }
        }
        }
        return false;
    }

    /**
     * Has full include?
     * 
     * @param class_
     *            class
     * @return yes/no
     */
    public static boolean hasFullInclude(String class_) {
        synchronized (s_includes) {
        // Mirrors hasFullExclude over the include keys, under the include map's lock.
        for (Iterator i = s_includes.keySet().iterator(); i.hasNext();) {
            String include = (String) i.next();
            if (include.endsWith("**")) {
                include = include.substring(0, include.length() - 2);
                if (class_.startsWith(include)) {
                    return true;
                }
            }
        }
        }
        return false;
    }

    public static void addTrack(String class_) {
        s_tracks.add(class_);
    }

    public static void addVirtualize(String class_) {
        // A null value means the whole class is virtualized. A later call with a MethodInfo
        // leaves it so, and calling this again discards any per-method set.
        s_virtualizes.put(class_, null);
    }

    public static void addVirtualize(String class_, MethodInfo mi) {
        // A class previously added with the whole-class form has a null value here and stays
        // virtualized whole.
        Set vs = (Set) s_virtualizes.get(class_);
        // get returns null both for a class never added and for one added whole; containsKey tells
        // the two apart, so only an absent class gets a new set.
        if (vs == null && s_virtualizes.containsKey(class_)) {
            return;
        }
        if (vs == null) {
            s_virtualizes.put(class_, vs = new HashSet());
        }
        vs.add(mi);
    }

    public static void addVirtualizeTransform(String class_, String code) {
        // One transform per class: a later call replaces the code.
        s_virtualizeTransforms.put(class_, code);
    }

    public static void addVirtualizeProtocol(String protocol, Map attrs) {
        // The attrs reference itself is stored, so later changes the caller makes to that map show
        // through getVirtualizedProtocols.
        s_virtualizeProtocols.put(protocol, attrs);
    }

    public static Map getVirtualizedProtocols() {
        return s_virtualizeProtocols;
    }

    public static void addSink(String class_) {
        s_sinks.add(class_);
    }

    public static Set getSinks() {
        return s_sinks;
    }

    public static void addCategory(String class_, Integer cat) {
        s_categories.put(class_, cat);
    }

    public static Map getCategories() {
        return s_categories;
    }

    public static int getCategory(String class_) {
        // A class with no category yields 0, and so does one stored with a null Integer.
        Integer cat = (Integer) s_categories.get(class_);
        return cat != null ? cat.intValue() : 0;
    }

    public static Map getProperties() {
        // The object System.getProperties() returned when this class initialized, so reads see the
        // JVM's system properties and addProperty writes into them for the whole process.
        return s_properties;
    }

    public static void addProperty(String key, Object val) {
        // The key is normalized before use, so addProperty("lisa.agent.cache.pool", "false")
        // stores CACHE_POOL, not the dotted name, and also reaches the cache_pool wired property.
        // The system properties get the value as given, while the agent map and the wired property
        // get its trimmed text. A null val is rejected by the Properties table with a
        // NullPointerException before the other maps are touched.
        key = normalizeKey(key);
        s_properties.put(key, val);
        s_agentProperties.put(key, String.valueOf(val).trim());
        WiredPropertyBase wired = (WiredPropertyBase) s_wired.get(key);
        if (wired != null) wired.setValue(String.valueOf(val).trim());
    }

    public static String getString(String key, String def) {
        key = normalizeKey(key);
        // Looks only in s_properties and trims the text, so " 42 " comes back as "42". Whatever is
        // returned, including the default, is recorded in the agent property map, which thus lists
        // each setting read through these getters with its effective value.
        String ret = s_properties.containsKey(key) ? String.valueOf(
                                                                    s_properties
                                                                            .get(key))
                .trim() : def;
        s_agentProperties.put(key, ret);
        return ret;
    }

    public static int getInt(String key, int def) {
        key = normalizeKey(key);
        // Parsing goes through getString, which trims and records the text first; this method then
        // overwrites that entry with the parsed number. Text that is not an int throws
        // NumberFormatException to the caller and leaves the raw text recorded. When the key is
        // absent, the default is both returned and recorded.
        int ret = s_properties.containsKey(key) ? Integer
                .parseInt(getString(key, "")) : def;
        s_agentProperties.put(key, String.valueOf(ret));
        return ret;
    }

    public static long getLong(String key, long def) {
        key = normalizeKey(key);
        // Follows the same pattern as getInt for long values: "10485760" parses, while "10MB"
        // throws NumberFormatException.
        long ret = s_properties.containsKey(key) ? Long
                .parseLong(getString(key, "")) : def;
        s_agentProperties.put(key, String.valueOf(ret));
        return ret;
    }

    public static double getDouble(String key, double def) {
        key = normalizeKey(key);
        double ret = s_properties.containsKey(key) ? Double
                .parseDouble(getString(key, "")) : def;
        s_agentProperties.put(key, String.valueOf(ret));
        return ret;
    }

    public static boolean getBoolean(String key, boolean def) {
        key = normalizeKey(key);
        // Boolean.valueOf gives true only for "true" in any letter case. Unlike the numeric
        // getters, "yes", "1" or an empty value all read as false without an error.
        boolean ret = s_properties.containsKey(key) ? Boolean
                .valueOf(getString(key, "")).booleanValue() : def;
        s_agentProperties.put(key, String.valueOf(ret));
        return ret;
    }

    public static Map getBrokerProperties() {
        return s_brokerProperties;
    }

    /**
     * The broker readers consult only s_brokerProperties and record nothing. Within this class
     * that map is filled only by retrievePropertiesFromBroker, so before a retrieval every call
     * returns its default.
     */
    public static String getBrokerString(String key, String def) {
        key = normalizeKey(key);
        return s_brokerProperties.containsKey(key) ? String
                .valueOf(s_brokerProperties.get(key)).trim() : def;
    }

    public static int getBrokerInt(String key, int def) {
        key = normalizeKey(key);
        // A stored value that does not parse as an int throws NumberFormatException; the default
        // is used only when the key is absent.
        return s_brokerProperties.containsKey(key) ? Integer
                .parseInt(getBrokerString(key, "")) : def;
    }

    public static long getBrokerLong(String key, long def) {
        key = normalizeKey(key);
        return s_brokerProperties.containsKey(key) ? Long
                .parseLong(getBrokerString(key, "")) : def;
    }

    public static double getBrokerDouble(String key, double def) {
        key = normalizeKey(key);
        return s_brokerProperties.containsKey(key) ? Double
                .parseDouble(getBrokerString(key, "")) : def;
    }

    public static boolean getBrokerBoolean(String key, boolean def) {
        key = normalizeKey(key);
        return s_brokerProperties.containsKey(key) ? Boolean
                .valueOf(getBrokerString(key, "")).booleanValue() : def;
    }

    /**
     * Live map of text values recorded by the typed getters, addProperty and the setAgentProperty
     * overloads.
     */
    public static Map getAgentProperties() {
        return s_agentProperties;
    }

    public static void setAgentProperty(String key, Object val) {
        key = normalizeKey(key);
        // Stores text, not the object, so a null val becomes "null". Unlike the three-argument
        // overload, this does not touch the wired property.
        s_agentProperties.put(key, String.valueOf(val));
    }

    public static void setAgentProperty(String key, int val) {
        key = normalizeKey(key);
        // Each primitive overload normalizes the key, converts the value with String.valueOf (true
        // becomes "true", 2.5 becomes "2.5") and passes the result to the Object overload.
        setAgentProperty(key, String.valueOf(val));
    }

    public static void setAgentProperty(String key, long val) {
        key = normalizeKey(key);
        setAgentProperty(key, String.valueOf(val));
    }

    public static void setAgentProperty(String key, boolean val) {
        key = normalizeKey(key);
        setAgentProperty(key, String.valueOf(val));
    }

    public static void setAgentProperty(String key, double val) {
        key = normalizeKey(key);
        setAgentProperty(key, String.valueOf(val));
    }

    public static Map getInstrumented() {
        return s_instrumented;
    }

    public static void addInstrumentation(MethodInfo mi, int type) {
        // ORs the flag into the current mask, which is 0 for an unknown method. Adding
        // TYPE_MONITOR then TYPE_VIRTUALIZE gives 1, then 3, and adding the same flag twice
        // changes nothing.
        s_instrumented.put(mi, new Integer(getInstrumentation(mi) | type));
    }

    public static void removeInstrumentation(MethodInfo mi, int type) {
        // Clears the flag's bits: a mask of 3 with TYPE_MONITOR removed becomes 3 & ~1 = 2. An
        // unknown method gets an entry with mask 0, so afterwards it is present in the map with no
        // flags.
        s_instrumented.put(mi, new Integer(getInstrumentation(mi) & (~type)));
    }

    public static int getInstrumentation(MethodInfo mi) {
        // Absent methods count as 0, so callers need not check containsKey first.
        return s_instrumented.containsKey(mi) ? ((Integer) s_instrumented
                .get(mi)).intValue() : 0;
    }

    public static boolean hasInstrumentation(MethodInfo mi, int type) {
        // True only when every bit of type is set, so mask 1 tested with 1 | 2 gives false.
        // Passing 0 asks only whether the method has an entry at all, including one left at 0 by
        // removeInstrumentation.
        return s_instrumented.containsKey(mi)
                && ((getInstrumentation(mi) & type) == type);
    }

    /**
     * The names of the registered virtual classes.
     */
    public static Set getVClasses() {
        return s_vclasses;
    }

    /**
     * Register a class as a virtual class.
     */
    public static void addVClass(String class_) {
        // A plain HashSet: adding a name twice has no effect, and the set has no synchronization.
        s_vclasses.add(class_);
    }

    /**
     * Is this class registered as a virtual class?
     */
    public static boolean isVClass(String class_) {
        return s_vclasses.contains(class_);
    }

    public static Thread getMainJRockitThread() {
        return s_mainJRockitThread;
    }

    /**
     * Print self.
     */
    public static void logMe() {
        Log.getLogger().debug("*** RULES ***");

        // Only the first element the set's iterator yields is shown; when there are several sinks,
        // which one that is depends on HashSet order.
        String sink = getSinks().size() > 0 ? (String) getSinks().iterator()
                .next() : null;
        Log.getLogger().debug("*** Sink: "
                              + (sink != null ? sink
                                             : "None (using embedded derby)"));

        // Copying into a TreeMap sorts the keys, so the log lists properties alphabetically.
        for (Iterator i = new TreeMap(getProperties()).entrySet().iterator(); i
                .hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // Keys present in the startup snapshot s_sysprops are skipped, which keeps the JVM's
            // own properties out of the log. Keys added later through addProperty are normalized,
            // so they differ from the snapshot's dotted keys unless that upper-case key was
            // already a system property at startup; denormalizeKey prints them back in dotted
            // form.
            if (!s_sysprops.containsKey(e.getKey())) {
                Log.getLogger().debug(
                                      "*** "
                                              + denormalizeKey((String) e
                                                      .getKey()) + ": "
                                              + e.getValue());
            }
        }
    }

    /**
     * Turns any spelling of a setting into its map key. A null key becomes "", "lisa.log.level" is
     * returned untouched, and the agent, broker and console prefixes are each stripped once, in
     * that order; then dots become underscores and letters upper case. For example,
     * "lisa.broker.transaction.max.in.queue" becomes "TRANSACTION_MAX_IN_QUEUE".
     */
    public static String normalizeKey(String key) {
        if (key == null) {
            key = "";
        }
        // This key is the one exception to upper-casing, so it stays dotted and lower case in
        // every map.
        if ("lisa.log.level".equals(key)) {
            return key;
        }
        // The checks run one after another, so a key carrying two prefixes in this order loses
        // both: "lisa.agent.lisa.console.x" becomes "X".
        if (key.startsWith(AGENT_PREFIX)) {
            key = key.substring(AGENT_PREFIX.length());
        }
        if (key.startsWith(BROKER_PREFIX)) {
            key = key.substring(BROKER_PREFIX.length());
        }
        if (key.startsWith(CONSOLE_PREFIX)) {
            key = key.substring(CONSOLE_PREFIX.length());
        }
        // Running normalizeKey on its own output changes nothing, because the result has no dots
        // and no lower-case letters for the prefixes to match. This matters because
        // setAgentProperty normalizes and then passes the key to an overload that normalizes
        // again.
        return key.replace('.', '_').toUpperCase();
    }

    /**
     * Not an exact inverse. The prefix removed by normalizeKey is not restored, and underscores in
     * the original name become dots: "lisa.agent.jms_poll" normalizes to "JMS_POLL" and comes back
     * as "jms.poll".
     */
    public static String denormalizeKey(String key) {
        if (key == null) {
            key = "";
        }
        return key.replace('_', '.').toLowerCase();
    }

}

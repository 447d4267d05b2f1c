/*
 * Receives the enter and exit callbacks that instrumented methods report, keeps a per-thread stack
 * of TransactionFrame objects, and sends finished root frames that pass its filters through
 * JMSAgentClient. methodEnter and methodExit must come in matching pairs on one thread: enter
 * pushes a frame, even when disconnected, and exit pops it, turns its start readings into
 * durations, post-processes it, and then links, holds, drops or sends it. Both ask the built-in
 * interceptor array and then the custom list, and the OR of their block results decides whether a
 * call is recorded. Thread-local flags suspend or interrupt dispatching so that calls made by the
 * dispatcher and interceptors are not recorded. Other thread locals carry addresses, a remote ID
 * and received data to the root frame, while the static switches and overhead counters are shared
 * by all threads.
 */
package com.obvelor.lisa.remote.transactions;

import com.obvelor.javassist.ClassPool;
import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.profiler.CPUProfiler;
import com.obvelor.lisa.remote.profiler.OverheadStats;
import com.obvelor.lisa.remote.stats.AgentStats;
import com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.FileDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.StreamInDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher;
import com.obvelor.lisa.remote.transactions.formatters.FormatterFactory;
import com.obvelor.lisa.remote.transactions.formatters.IFormatter;
import com.obvelor.lisa.remote.transactions.interceptors.AbstractInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.AsyncIOInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.CategoryInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.DebugInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.EJBInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.EclipseInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.ExceptionInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.ExcludeInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.GUIInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.HTTPClientInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.HTTPServerInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.IInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.JCAInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.JDBCInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.JMSInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.JNDIInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.LogInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.MQInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.MiscInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.NioInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.RMIInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.ReflectionInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.ServletInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.SocketInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.ThreadInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.TibcoInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.WMInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.WebspherePSInterceptor;
import com.obvelor.lisa.remote.utils.ExtensionUtils;
import com.obvelor.lisa.remote.utils.ExtensionWatcher;
import com.obvelor.lisa.remote.utils.HttpUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;
import com.obvelor.lisa.remote.utils.UUID;
import com.obvelor.lisa.remote.vse.VSESessionHelper;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * the central dispatching.
 */

public class TransactionDispatcher {

    /**
     * Bit flags read by the is... methods below: bit 0 clear turns on frame merging, bit 1 turns
     * on argument and result capture, mask 12 turns on request/response capture and bit 3 alone is
     * reported by isXStreamRequestResponse. The default 7 (binary 0111) gives no merging, argument
     * capture, request/response capture and a false isXStreamRequestResponse.
     */
    private static int     s_weight          = Rules.getInt( "TRANSACTION_WEIGHT", 7 );
    /**
     * Minimum call-tree depth for a root frame to be sent by methodExit. 0 turns off category and
     * depth filtering, 1 drops only two categories, 2 also drops roots without children, and above
     * 2 drops roots whose depth() is below it. Frames on the noMinDepth list escape the depth
     * rules.
     */
    private static int     s_minDepth        = Rules.getInt( "TRANSACTION_MIN_DEPTH", 2 );
    /**
     * When true, startDispatching clears the default ClassPool cache, but only on the call that
     * first switches dispatching on; any exception there is ignored.
     */
    private static boolean s_pruneClassCache = Rules.getBoolean( "PRUNE_CLASS_CACHE", true );

    /**
     * Thread-name prefixes matched with startsWith by isNonDispatchingThread. Calls on a matching
     * thread are never recorded, although interceptors whose alwaysDispatch returns true still see
     * them through isBlocking.
     */
    private static final String TIMER_THREAD            = "Timer-";
    private static final String FLUSHER_THREAD          = "Flusher Thread";
    private static final String RMI_RENEW_THREAD        = "RMI RenewClean";
    private static final String RMI_LEASE_THREAD        = "RMI LeaseChecker";
    private static final String TOMCAT_SCANNER_THREAD   = "ScannerThread";
    private static final String JBOSS_UIL2_THREAD       = "UIL2";
    private static final String AGENT_INFO_NOTIFIER_THREAD   = "Agent Info Notifier";
    private static final String INACTIVITY_MONITOR_THREAD    = "InactivityMonitor";
    private static final String ACTIVE_MQ_TRANSPORT          = "ActiveMQ Transport";
    private static final String STATS_GATHERING_THREAD       = "Stats Gathering Thread";
    private static final String LISA_JDBC_SIM_THREAD         = "LISA JDBC";
    /**
     * Marker searched for in sent and received data by methodExit; data containing it is treated
     * as stream data and is not copied into a request or response.
     */
    private static final String NUL_CHAR = new String( new byte[] {0} );

    /**
     * Shared non-null token stored in the two monitor thread locals; only whether a thread-local
     * value is null is ever tested.
     */
    private static final Object s_monitor = new Object();
    /**
     * Per-thread suspend flag. methodEnter and methodExit set it while they work, so any
     * instrumented call made by formatters, frames or interceptors on the same thread finds it set
     * and returns without making a frame.
     */
    private static final ThreadLocal s_trackMonitor = new ThreadLocal();
    /**
     * Per-thread interrupt flag, raised while isBlockingUnprivileged loops over the interceptors.
     * While set, the off path of methodEnter and methodExit skips alwaysNeedsDispatching, so
     * interceptor work cannot re-enter the interceptors.
     */
    private static final ThreadLocal s_interruptMonitor = new ThreadLocal();
    /**
     * Per-thread Stack of open TransactionFrame objects, created lazily by methodEnter;
     * firstElement is the root frame and the top is the current call.
     */
    private static final ThreadLocal s_callStack = new ThreadLocal();
    /**
     * Per-thread Integer set by setProtocolHint; getProtocolHint reads 0 when it was never set on
     * this thread.
     */
    private static final ThreadLocal s_protocolHint = new ThreadLocal();
    /**
     * When true, the three interceptor passes run inside AccessController.doPrivileged.
     */
    private static boolean s_doPrivileged = false;
    /**
     * Global recording switch set by startDispatching and cleared by stopDispatching; while false,
     * calls only reach interceptors that ask to always dispatch.
     */
    private static boolean s_startedDispatching   = false;
    /**
     * Read at startup from PROFILER_CPU_AUTO_START; startDispatching starts local CPU profiling
     * when it is true.
     */
    private static boolean s_cpuProfiling         = Rules.getBoolean( "PROFILER_CPU_AUTO_START", false );
    /**
     * When set, methodEnter and methodExit return at once, before the overhead counters or session
     * helper are touched.
     */
    private static boolean s_disabled             = false;
    /**
     * When set, methodExit still processes each root frame completely but skips the final
     * sendTransaction.
     */
    private static boolean s_disableSend          = false;
    /**
     * When true, every call that passes the deactivation, disable and constructor checks pushes
     * and pops an external session ID, even while dispatching is off or suspended.
     */
    private static boolean s_captureExternalSession = Rules.getBoolean( "VIRTUALIZE_CAPTURE_EXTERNAL_SESSION", true );
    /**
     * Longest time in nanoseconds a root frame may stay open. The rule is given in seconds and the
     * product is computed as a long, so the default 60 becomes 60,000,000,000; methodExit clears
     * the whole stack when an older open root is found.
     */
    private static long    s_maxDuration   = Rules.getLong( "TRANSACTION_MAX_DURATION", 60 ) * 1000000000;
    // overhead capture
    private static boolean s_computeOverhead = false;
    /**
     * Counts of methodEnter and methodExit calls and their summed thread CPU time, gathered only
     * while s_computeOverhead is on and zeroed by resetOverhead.
     */
    private static long s_preInvocations   = 0;
    private static long s_totalPreTime     = 0;
    private static long s_postInvocations  = 0;
    private static long s_totalPostTime    = 0;
    /**
     * Process CPU time captured by resetOverhead; getOverhead reports the process time used since
     * that moment.
     */
    private static long s_cpuTotal         = 0;

    // HTTP probing
    private static final ThreadLocal s_localAddress  = new ThreadLocal();
    /**
     * Set through setLocalAddress and setRemoteAddress on the current thread and read by
     * methodExit when a root frame finishes; a remote address also marks that frame as incoming,
     * and each value is cleared once copied.
     */
    private static final ThreadLocal s_remoteAddress = new ThreadLocal();
    /**
     * External ID set by setRemoteId; methodExit may make it the root frame's parent ID and
     * transaction ID, then clears it.
     */
    private static final ThreadLocal s_remoteId      = new ThreadLocal();
    /**
     * StringBuffer built by addReceivedData; methodExit uses it as the root frame's request when
     * none is set and clears it at that point whether or not it was used.
     */
    private static final ThreadLocal s_receivedData  = new ThreadLocal();

    // logging
    private static final Log s_callLogger = Log.getLogger( TransactionDispatcher.class.getName() );

    // interceptors
    private static AbstractInterceptor[] s_interceptors = new AbstractInterceptor[] {
        new DebugInterceptor(),
        new ExcludeInterceptor(),
        new SocketInterceptor(),
        new ReflectionInterceptor(),
        new LogInterceptor(),
        new ExceptionInterceptor(),
        new AsyncIOInterceptor(),
        new NioInterceptor(),
        new RMIInterceptor(),
        new EJBInterceptor(),
        new JNDIInterceptor(),
        new JMSInterceptor(),
        new HTTPClientInterceptor(),
        new HTTPServerInterceptor(),
        new ServletInterceptor(),
        new JCAInterceptor(),
        new JDBCInterceptor(),
        new WMInterceptor(),
        new TibcoInterceptor(),
        new WebspherePSInterceptor(),
        new MQInterceptor(),
        new GUIInterceptor(),
        new EclipseInterceptor(),
        new MiscInterceptor(),
        new ThreadInterceptor(),
        new CategoryInterceptor(),
    };
    /**
     * Interceptors loaded from extensions by the watcher in initExtensions. The dispatch loops ask
     * the built-in array first, in its listed order, then a snapshot of this list taken through
     * getCustomInterceptors, so edits by the watcher never disturb a running loop.
     */
    private static List s_customInterceptors = Collections.synchronizedList( new ArrayList() );

    /**
     * Registers the extension watcher, only in the agent process. Added extensions append an
     * interceptor, modified ones replace the first interceptor with the same class name, and
     * deleted ones remove it.
     */
    public static void initExtensions() {
        // Outside the agent process no watcher is registered, so the custom list stays empty.
        if( !JMSConnectionConstants.isAgentProcess() ) {
            return;
        }
        ExtensionUtils.addWatcher( new ExtensionWatcher() {
            public void onExtensionAdded( String jar, String className ) {
                // A null result means the extension gave no interceptor, and the list is left as
                // it was.
                IInterceptor icp = ExtensionUtils.getInterceptorForExt( jar, className );
                if( icp != null ) {
                    s_customInterceptors.add( icp );
                    Log.getLogger().info( "Loaded custom Pathfinder extension " + className + " from " + jar );
                }
            }

            public void onExtensionModified( String jar, String className ) {
                // Only the first custom interceptor with this class name is replaced. The list is
                // a synchronized list, held for the whole search; the dispatch loops read a copy.
                synchronized( s_customInterceptors ) {
                for( int i=0; i<s_customInterceptors.size(); i++ ) {
                    if( s_customInterceptors.get( i ).getClass().getName().equals( className ) ) {
                        s_customInterceptors.remove( i );
                        break;
                    }
                }
                }
                // The replacement is appended after the lock is released, so it moves to the end
                // of the custom list; if no interceptor is returned, the old one stays removed.
                IInterceptor icp = ExtensionUtils.getInterceptorForExt( jar, className );
                if( icp != null ) {
                    s_customInterceptors.add( icp );
                    Log.getLogger().info( "Reloaded custom Pathfinder extension " + className + " from " + jar );
                }
            }

            public void onExtensionDeleted( String jar, String className ) {
                // Matching uses the runtime class name of each loaded interceptor, so of two
                // extensions with the same class name only the first in the list is removed.
                synchronized( s_customInterceptors ) {
                for( int i=0; i<s_customInterceptors.size(); i++ ) {
                    if( s_customInterceptors.get( i ).getClass().getName().equals( className ) ) {
                        s_customInterceptors.remove( i );
                        break;
                    }
                }
                }
                // The message is logged even when no interceptor with that class name was found.
                Log.getLogger().info( "Removed custom extension at " + jar );
            }
        });
    }

    /**
     * Switches the interceptor passes between direct calls and AccessController.doPrivileged for
     * all threads.
     */
    public static void setDoPrivileged( boolean value ) {
        s_doPrivileged = value;
    }

    /**
     * Returns the live array, not a copy, in the order the dispatch loops use it.
     */
    public static AbstractInterceptor[] getInterceptors() {
        return s_interceptors;
    }

    /**
     * Snapshot of the custom list at this moment; the toArray call of a synchronized list holds
     * its lock while copying.
     */
    public static IInterceptor[] getCustomInterceptors() {
        return (IInterceptor[])s_customInterceptors.toArray( new IInterceptor[0] );
    }

    public static int getWeight() {
        return s_weight;
    }

    /**
     * True when bit 0 of the weight is clear. Example: weight 6 (binary 0110) gives 6 & 1 = 0, so
     * children marked for merging are merged at exit; the default 7 gives 1, so they are not.
     */
    public static boolean isMergeFrames() {
        return ( s_weight & 1 ) != 1;
    }

    /**
     * Bit 1 controls whether methodEnter stores arguments and methodExit stores the return value.
     */
    public static boolean isCaptureArgs() {
        return ( s_weight & 2 ) == 2;
    }

    /**
     * True when bit 2 or bit 3 is set. Example: 7 & 12 = 4, which is not zero, so the default
     * weight captures requests and responses.
     */
    public static boolean isCaptureRequestResponse() {
        return ( s_weight & 12 ) != 0;
    }

    /**
     * Bit 3 alone; the default 7 & 8 = 0 makes this false.
     */
    public static boolean isXStreamRequestResponse() {
        return ( s_weight & 8 ) == 8;
    }

    /**
     * Changes the weight for later calls and stores it as an agent property; frames already open
     * keep whatever arguments were captured at their entry.
     */
    public static void setWeight( int val ) {
        s_weight = val;
        Rules.setAgentProperty( "TRANSACTION_WEIGHT", val );
    }

    /**
     * Takes effect for the next root frame filtered by methodExit and is stored as an agent
     * property.
     */
    public static void setMinDepth( int val ) {
        s_minDepth = val;
        Rules.setAgentProperty( "TRANSACTION_MIN_DEPTH", val );
    }

    /**
     * Reads the hint of the current thread only; an unset hint reads as 0.
     */
    public static int getProtocolHint() {
        Object hint = s_protocolHint.get();
        return hint != null ? ((Integer)hint).intValue() : 0;
    }

    /**
     * Sets the hint for the current thread only; nothing in this class clears it.
     */
    public static void setProtocolHint( int protocol ) {
        s_protocolHint.set( new Integer( protocol ) );
    }

    public static boolean isCpuProfiling() {
        return s_cpuProfiling;
    }

    /**
     * Acts only on a real change of state. AgentInfo2 is told first, then local CPU profiling is
     * started when switching on or stopped when switching off.
     */
    public static void setCpuProfiling( boolean switchOn ) {
        if( s_cpuProfiling != switchOn ) {
            s_cpuProfiling = switchOn;
            AgentInfo2.setCPULocalProfiling( switchOn );
            if( switchOn ) {
                Log.getLogger().info( "Starting Local CPU Profiling..." );
                CPUProfiler.startLocalProfiling();
            }
            if( !switchOn ) {
                Log.getLogger().info( "Stopping Local CPU Profiling..." );
                CPUProfiler.stopLocalProfiling();
            }
        }
    }

    /**
     * While set, methodEnter and methodExit return at once on every thread.
     */
    public static void setDisabled( boolean val ) {
        s_disabled = val;
    }

    public static boolean isDisableSend() {
        return s_disableSend;
    }

    /**
     * While set, root frames still pass through all of methodExit but are not handed to
     * sendTransaction.
     */
    public static void setDisableSend( boolean val ) {
        s_disableSend = val;
    }

    /**
     * Turns overhead timing on or off for this class and the five connection, file, socket and
     * stream dispatchers. The built-in interceptors time themselves only when isAll is also true,
     * and custom interceptors are not touched.
     */
    public static void setComputeOverhead( boolean on, boolean isAll ) {
        s_computeOverhead = on;
        ConnectionDispatcher.setComputeOverhead( on );
        FileDispatcher.setComputeOverhead( on );
        SocketDispatcher.setComputeOverhead( on );
        StreamInDispatcher.setComputeOverhead( on );
        StreamOutDispatcher.setComputeOverhead( on );
        for( int i=0; i<s_interceptors.length; i++ ) {
            s_interceptors[i].setComputeOverhead( on && isAll );
        }
    }

    /**
     * Zeroes this class's counters and those of the five dispatchers and the built-in
     * interceptors, then takes the current process CPU time as the base for getOverhead.
     */
    public static void resetOverhead() {
        s_preInvocations   = 0;
        s_totalPreTime     = 0;
        s_postInvocations  = 0;
        s_totalPostTime    = 0;
        ConnectionDispatcher.resetOverhead();
        FileDispatcher.resetOverhead();
        SocketDispatcher.resetOverhead();
        StreamInDispatcher.resetOverhead();
        StreamOutDispatcher.resetOverhead();
        for( int i=0; i<s_interceptors.length; i++ ) {
            s_interceptors[i].resetOverhead();
        }
        // Later getOverhead calls report ProcessTime as the difference from this reading.
        s_cpuTotal = Agent.getInstance().getProcessCpuTime();
    }

    /**
     * Each timed methodEnter or methodExit reads the thread CPU clock at start and end, so twice
     * the clock's own cost per invocation is taken off the totals, with the result clamped at 0.
     * Example: 1000 pre calls, a 50 ns clock cost and 80,000 ns total give 80,000 minus 100,000,
     * which reports 0.
     */
    public static OverheadStats getInterceptorOverhead() {
        OverheadStats stat = new OverheadStats();
        stat.PreInvocationCount = s_preInvocations;
        stat.PostInvocationCount= s_postInvocations;
        stat.PreInvocationTime  = Math.max( 0, s_totalPreTime  - 2*s_preInvocations *TimerUtils.getThreadCpuTimeOverhead() );
        stat.PostInvocationTime = Math.max( 0, s_totalPostTime - 2*s_postInvocations*TimerUtils.getThreadCpuTimeOverhead() );
        return stat;
    }

    /**
     * Builds a two-level report: the top map holds the five dispatchers and this class, keyed by
     * class name, and this class's entry holds a map of the built-in interceptors' own overhead.
     */
    public static OverheadStats getOverhead() {
        OverheadStats stats = new OverheadStats();
        stats.ProcessTime = Agent.getInstance().getProcessCpuTime() - s_cpuTotal;
        stats.Stats.put( ConnectionDispatcher.class.getName(),  ConnectionDispatcher.getOverhead() );
        stats.Stats.put( FileDispatcher.class.getName(),        FileDispatcher.getOverhead() );
        stats.Stats.put( SocketDispatcher.class.getName(),      SocketDispatcher.getOverhead() );
        stats.Stats.put( StreamInDispatcher.class.getName(),    StreamInDispatcher.getOverhead() );
        stats.Stats.put( StreamOutDispatcher.class.getName(),   StreamOutDispatcher.getOverhead() );
        OverheadStats subStats = getInterceptorOverhead();
        stats.Stats.put( TransactionDispatcher.class.getName(), subStats );
        for( int i=0; i<s_interceptors.length; i++ ) {
            subStats.Stats.put( s_interceptors[i].getClass().getName(), s_interceptors[i].getInterceptorOverhead() );
        }
        return stats;
    }

    /**
     * Profiling start and the cache clear happen only when dispatching was off; the auto-start
     * switch and the dispatching state are set on every call.
     */
    public static void startDispatching() {
        if( !s_startedDispatching ) {
            Log.getLogger().info( "Starting Dispatching..." );
            if( s_cpuProfiling ) {
                Log.getLogger().info( "Starting CPU Profiling..." );
                AgentInfo2.setCPULocalProfiling( true );
                CPUProfiler.startLocalProfiling();
            }
            if( s_pruneClassCache ) {
                try {
                    ClassPool.getDefault().clearCache();
                }
                catch( Exception ignored ) {
                }
            }
        }
        // disable auto start
        AgentStats.getInstance().setAutoStart( false );
        // From now on, calls on threads that are not suspended and not on the non-dispatching list
        // are recorded.
        s_startedDispatching = true;
        AgentInfo2.setDispatching( true );
    }

    /**
     * The log message appears only when dispatching was on, but the state is cleared on every
     * call; frames already on thread stacks stay there.
     */
    public static void stopDispatching() {
        if( s_startedDispatching ) {
            Log.getLogger().info( "Stopping Dispatching..." );
        }
        AgentStats.getInstance().setAutoStart( false );
        s_startedDispatching = false;
        AgentInfo2.setDispatching( false );
    }

    public static boolean isDispatchingStarted() {
        return s_startedDispatching;
    }

    /**
     * Sets or clears the current thread's flag; it is not a counter, so a nested call with false
     * clears an outer suspension.
     */
    public static void suspendDispatching( boolean trackChanges ) {
        s_trackMonitor.set( trackChanges ? s_monitor : null );
    }

    public static boolean isDispatchingSuspended() {
        return s_trackMonitor.get() != null;
    }

    /**
     * Like suspendDispatching, a plain per-thread flag; isBlockingUnprivileged saves and restores
     * its earlier value around the interceptor loop.
     */
    public static void interruptDispatching( boolean remove ) {
        s_interruptMonitor.set( remove ? s_monitor : null );
    }

    public static boolean isDispatchingInterrupted() {
        return s_interruptMonitor.get() != null;
    }

    /**
     * Compares the current thread's name with a fixed set of exact names and prefixes; any match
     * keeps that thread's calls out of recording.
     */
    public static boolean isNonDispatchingThread() {
        String tName = Thread.currentThread().getName();
        return "Transaction Transfer Thread".equals( tName )  //NON-NLS-1$
            || "Broker Ping".equals( tName )                  //NON-NLS-1$
            || tName.startsWith( TIMER_THREAD )
            || tName.startsWith( FLUSHER_THREAD )
            || "Allocation Transfer Thread".equals( tName )   //NON-NLS-1$
            || tName.startsWith( AGENT_INFO_NOTIFIER_THREAD )
            || tName.startsWith( ACTIVE_MQ_TRANSPORT )
            || tName.startsWith( INACTIVITY_MONITOR_THREAD )
            || tName.startsWith( STATS_GATHERING_THREAD )
            || tName.startsWith( RMI_RENEW_THREAD )
            || tName.startsWith( RMI_LEASE_THREAD )
            || tName.startsWith( TOMCAT_SCANNER_THREAD )
            || tName.startsWith( JBOSS_UIL2_THREAD )
            || tName.startsWith( LISA_JDBC_SIM_THREAD );
    }

    /**
     * True as soon as any built-in interceptor wants to see the call while recording is off;
     * custom interceptors are not asked.
     */
    private static boolean alwaysNeedsDispatching( final Object src, final String spec, final String clazz, final String method ) {
        for( int i=0; i<s_interceptors.length; i++ ) {
            if( s_interceptors[i].alwaysDispatch( src, spec, clazz, method ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Routes the block decision through doPrivileged when s_doPrivileged is set; a
     * PrivilegedActionException is logged and the call counts as blocked.
     */
    private static boolean isBlocking( final boolean wayIn, final Object src, final String spec, final String clazz, final String method, final String signature, final Object[] args, final Object ret ) {
        if( s_doPrivileged ) {
            try {
                return ((Boolean)AccessController.doPrivileged( new PrivilegedExceptionAction() {
                    public Object run() {
                        return isBlockingUnprivileged( wayIn, src, spec, clazz, method, signature, args, ret ) ? Boolean.TRUE : Boolean.FALSE;
                    }
                }) ).booleanValue();
            }
            catch( PrivilegedActionException e ) {
                Log.getLogger().warn( "isBlocking(" + clazz + "." + method + "): " + e );
            }
            return true;
        }
        else {
            return isBlockingUnprivileged( wayIn, src, spec, clazz, method, signature, args, ret );
        }
    }

    /**
     * Every enabled interceptor is asked, with no early exit, so each sees the call even after
     * another has blocked it; built-in answers come first, then those of the custom snapshot.
     */
    private static boolean isBlockingUnprivileged( final boolean wayIn, final Object src, final String spec, final String clazz, final String method, final String signature, final Object[] args, final Object ret ) {
        final boolean isInterrupted = isDispatchingInterrupted();
        try {
            // Raised during the loop so that instrumented calls made by interceptors, when they
            // reach the off path, skip alwaysNeedsDispatching instead of re-entering here.
            interruptDispatching( true );
            boolean block = false;
            for( int i=0; i<s_interceptors.length; i++ ) {
                if( !s_interceptors[i].isDisabled() ) {
                    block |= s_interceptors[i]._block( wayIn, src, spec, clazz, method, signature, args, ret );
                }
            }
            IInterceptor[] custom = getCustomInterceptors();
            for( int i=0; i<custom.length; i++ ) {
                if( !custom[i].isDisabled() ) {
                    block |= custom[i].block( wayIn, src, spec, clazz, method, signature, args, ret );
                }
            }
            return block;
        }
        finally {
            // Restores the state seen on entry rather than clearing it, so a caller that was
            // already interrupted stays interrupted.
            interruptDispatching( isInterrupted );
        }
    }

    /**
     * Same privileged routing as isBlocking; methodEnter ignores the result, so a
     * PrivilegedActionException only costs the pre-processing.
     */
    private static boolean preProcess( final TransactionFrame frame, final Object src, final String spec, final String clazz, final String method, final String signature, final Object[] args, final Object ret ) {
        if( s_doPrivileged ) {
            try {
                return ((Boolean)AccessController.doPrivileged( new PrivilegedExceptionAction() {
                    public Object run() {
                        return preProcessUnprivileged( frame, src, spec, clazz, method, signature, args, ret ) ? Boolean.TRUE : Boolean.FALSE;
                    }
                }) ).booleanValue();
            }
            catch( PrivilegedActionException e ) {
                Log.getLogger().warn( "preProcess(" + clazz + "." + method + "): " + e );
            }
            return true;
        }
        else {
            return preProcessUnprivileged( frame, src, spec, clazz, method, signature, args, ret );
        }
    }

    /**
     * ORs the results of all enabled interceptors, built-in first, then custom, with no early
     * exit.
     */
    private static boolean preProcessUnprivileged( final TransactionFrame frame, final Object src, final String spec, final String clazz, final String method, final String signature, final Object[] args, final Object ret ) {
        boolean block = false;
        for( int i=0; i<s_interceptors.length; i++ ) {
            if( !s_interceptors[i].isDisabled() ) {
                block |= s_interceptors[i]._preProcess( frame, src, spec, clazz, method, signature, args, ret );
            }
        }
        IInterceptor[] custom = getCustomInterceptors();
        for( int i=0; i<custom.length; i++ ) {
            if( !custom[i].isDisabled() ) {
                block |= custom[i].preProcess( frame, src, spec, clazz, method, signature, args, ret );
            }
        }
        return block;
    }

    /**
     * Same privileged routing; here a PrivilegedActionException returns true, which makes
     * methodExit detach the frame and not send it.
     */
    private static boolean postProcess( final TransactionFrame frame, final Object src, final String spec, final String clazz, final String method, final String signature, final Object[] args, final Object ret ) {
        if( s_doPrivileged ) {
            try {
                return ((Boolean)AccessController.doPrivileged( new PrivilegedExceptionAction() {
                    public Object run() {
                        return postProcessUnprivileged( frame, src, spec, clazz, method, signature, args, ret ) ? Boolean.TRUE : Boolean.FALSE;
                    }
                }) ).booleanValue();
            }
            catch( PrivilegedActionException e ) {
                Log.getLogger().warn( "postProcess(" + clazz + "." + method + "): " + e );
            }
            return true;
        }
        else {
            return postProcessUnprivileged( frame, src, spec, clazz, method, signature, args, ret );
        }
    }

    /**
     * ORs the results of all enabled interceptors; a true result from any one of them stops the
     * frame from being sent.
     */
    private static boolean postProcessUnprivileged( final TransactionFrame frame, final Object src, final String spec, final String clazz, final String method, final String signature, final Object[] args, final Object ret ) {
        boolean block = false;
        for( int i=0; i<s_interceptors.length; i++ ) {
            if( !s_interceptors[i].isDisabled() ) {
                block |= s_interceptors[i]._postProcess( frame, src, spec, clazz, method, signature, args, ret );
            }
        }
        IInterceptor[] custom = getCustomInterceptors();
        for( int i=0; i<custom.length; i++ ) {
            if( !custom[i].isDisabled() ) {
                block |= custom[i].postProcess( frame, src, spec, clazz, method, signature, args, ret );
            }
        }
        return block;
    }

    /**
     * Method called by bytecode instrumentation at method enter.
     */
    public static void methodEnter( final Object src, final String spec, final String clazz, final String method, final String signature, final long modifiers, final Object[] args, final Object ret ) {
        // Checked before overhead counting, so calls made while deactivated or disabled are
        // neither recorded nor counted.
        if( Agent.DEACTIVATED || s_disabled ) {
            return;
        }
        if( s_computeOverhead ) {
            s_preInvocations++;
        }

        // start is 0 when timing is off, and the outer finally then adds nothing to the total.
        long start = s_computeOverhead ? TimerUtils.getThreadCpuTime() : 0;
        try {
            // A superclass constructor reported on a subclass instance is skipped. methodExit
            // applies the same test, so the pair stays balanced and only the constructor of the
            // object's own class makes a frame.
            if( "<init>".equals( method ) && src != null && !src.getClass().getName().equals( clazz ) ) {
                // skip. Will be called by super constructor
                return;
            }
            // capture any external session ID
            if( s_captureExternalSession ) {
                // The push happens before the dispatching checks, and methodExit pops at the same
                // point, so pushes and pops pair up even for calls that are never recorded.
                VSESessionHelper.pushSessionId( src, spec, clazz, method, signature, args );
            }
            // The call is not recorded when dispatching is stopped, the thread is already inside
            // the dispatcher, or the thread is a non-dispatching one.
            if( !isDispatchingStarted() || isDispatchingSuspended() || isNonDispatchingThread() ) {
                // Skipped while interrupted so interceptor work cannot recurse; the result of
                // isBlocking is ignored on this path.
                if( !isDispatchingInterrupted() && alwaysNeedsDispatching( src, spec, clazz, method ) ) {
                    //
                    // call the interceptors just in case, for example if it sets up a removal of them.
                    //
                    isBlocking( true, src, spec, clazz, method, signature, args, ret );
                }
                return;
            }

            try {
                // From here until the finally below, instrumented calls made on this thread return
                // early.
                suspendDispatching( true );

                if( s_callLogger.isDevEnabled() ) {
                    Stack callStack = (Stack)s_callStack.get();
                    // Depth is the stack size before the push, so a root call logs as [0].
                    int depth = callStack != null ? callStack.size() : 0;
                    s_callLogger.dev( "[" + depth + "] TransactionDispatcher.methodEnter: " + clazz + "." + method + signature );
                }

                // A blocked entry pushes no frame. If an interceptor blocks the entry but not the
                // exit, methodExit pops the caller's frame instead, and its mismatch check clears
                // the stack.
                if( isBlocking( true, src, spec, clazz, method, signature, args, ret ) ) {
                    return;
                }

                Stack callStack = (Stack)s_callStack.get();
                if( callStack == null ) {
                    s_callStack.set( callStack = new Stack() );
                }

                // The formatter is chosen from the source and method and passed to the frame.
                IFormatter formatter = FormatterFactory.getFormatter( src, spec, clazz, method );
                TransactionFrame frame = new TransactionFrame( formatter, true );

                // When disconnected the frame is left unpopulated but still pushed, so methodExit
                // can pop it and return at once.
                if( JMSAgentClient.isConnected() ) {
                    // do not populate if Transaction Gathering is disconnected
                    frame.setFrameId( UUID.newUUID() );
                    // A new frame starts its own transaction with an ID equal to its frame ID; a
                    // child then takes its parent's transaction ID instead.
                    frame.setTransactionId( frame.getFrameId() );
                    frame.setAgentGuid( Agent.getInstance().getGuid() );
                    frame.setClassName( clazz );
                    frame.setSource( src );
                    frame.setMethod( method );
                    frame.setSignature( signature );
                    frame.setModifiers( modifiers );
                    // used temporarely to help determine if subject has changed
                    frame.setRealSrc( src );
                    if( isCaptureArgs() ) {
                        frame.setArguments( args );
                    }

                    // The parent is the frame on top of the stack, and the child is added to its
                    // child list at entry, before its own result is known.
                    if( !callStack.isEmpty() ) {
                        TransactionFrame parent = (TransactionFrame)callStack.peek();
                        frame.setTransactionId( parent.getTransactionId() ); // hook to parent transaction
                        frame.setParent( parent );
                        parent.getChildren().add( frame );
                    }
                    // Pre-processing runs before the clocks start, so its cost is not counted in
                    // the frame's durations.
                    preProcess( frame, src, spec, clazz, method, signature, args, ret );
                    frame.setTime( System.currentTimeMillis() );
                    // start clocks
                    frame.setClockDuration( TimerUtils.getWallClockTime() );
                    frame.setCpuDuration( TimerUtils.getThreadCpuTime() );
                    // start thread profiling if we're root frame, or force if we're a child.
                    if( callStack.isEmpty() ) {
                        CPUProfiler.startThreadCapture();
                    }
                    else {
                        CPUProfiler.forceThreadCapture();
                    }
                }
                // regardless, push the new frame onto the stack.
                callStack.push( frame );
            }
            catch( Throwable t ) {
                // Any Throwable, including an Error, is logged and swallowed so the instrumented
                // method goes on; if it happens before the push, no frame is pushed.
                Log.getLogger().error( "methodEnter: " + clazz + "." + method, t );
            }
            finally {
                // Cleared even after an early return for a blocked call; methodEnter never reaches
                // this point while already suspended.
                suspendDispatching( false );
            }
        }
        finally {
            // Adds this call's CPU time to the pre total; with timing off start is 0 and nothing
            // is added.
            s_totalPreTime += start != 0 ? TimerUtils.getThreadCpuTime() - start : 0;
        }
    }

    /**
     * Method called by bytecode instrumentation at method exit.
     */
    public static void methodExit( final Object src, final String spec, final String clazz, final String method, final String signature, final long modifiers, final Object[] args, final Object ret ) {
        //
        // This *must* match methodEnter.
        //
        if( Agent.DEACTIVATED || s_disabled ) {
            // Same test as in methodEnter, so that the two callbacks decide alike.
            return;
        }
        if( s_computeOverhead ) {
            // Counted only when timing is on, before any of the skip tests below.
            s_postInvocations++;
        }

        // start stays 0 when timing is off, and the outer finally then adds nothing.
        long start = s_computeOverhead ? TimerUtils.getThreadCpuTime() : 0;
        try {
            // Must match the test in methodEnter, or a skipped constructor would pop its caller's
            // frame.
            if( "<init>".equals( method ) && src != null && !src.getClass().getName().equals( clazz ) ) {
                // skip. Will be called by super constructor
                return;
            }
            // release any external session ID
            if( s_captureExternalSession ) {
                // Pairs with the push in methodEnter, at the same point in the checks.
                VSESessionHelper.popSessionId( src, spec, clazz, method, signature, args );
            }
            // Same conditions as in methodEnter, so a call not recorded at entry pops nothing at
            // exit.
            if( !isDispatchingStarted() || isDispatchingSuspended() || isNonDispatchingThread() ) {
                // The result is ignored, as at entry.
                if( !isDispatchingInterrupted() && alwaysNeedsDispatching( src, spec, clazz, method ) ) {
                    //
                    // call the interceptors just in case, for example if it sets up a removal of them.
                    //
                    isBlocking( false, src, spec, clazz, method, signature, args, ret );
                }
                return;
            }

            try {
                // Held until the finally below, so instrumented calls made while finishing the
                // frame make no frames.
                suspendDispatching( true );

                if( s_callLogger.isDevEnabled() ) {
                    Stack callStack = (Stack)s_callStack.get();
                    // The frame being exited is still on the stack, so size minus 1 matches the
                    // depth logged at entry, clamped at 0.
                    int depth = callStack != null ?  Math.max( callStack.size()-1, 0 ) : 0;
                    s_callLogger.dev( "[" + depth + "] TransactionDispatcher.methodExit: " + clazz + "." + method + signature );
                }

                // A blocked exit leaves the frame on the stack; it is then popped by the next
                // unblocked exit, and the mismatch check clears the stack.
                if( isBlocking( false, src, spec, clazz, method, signature, args, ret ) ) {
                    return;
                }

                Stack callStack = (Stack)s_callStack.get();
                // A missing or empty stack means no frame was pushed for this call; this is
                // logged, any thread capture is stopped, and nothing else happens.
                if( callStack == null || callStack.isEmpty() ) {
                    // possible if started up mid flight.
                    Log.getLogger().debug( "methodExit call stack is "
                            + (callStack == null ? "null" : "empty") + " for "  //NON-NLS-2$
                            + (src != null ? src.getClass().getName() : clazz) + "." + method + ". Returning..." ); //NON-NLS-1$ //NON-NLS-2$
                    // stop thread profiling - we're root frame
                    CPUProfiler.stopThreadCapture();
                    return;
                }

                // The frame is popped before any further checks, so every path below leaves it off
                // the stack unless it is pushed back.
                TransactionFrame frame = (TransactionFrame)callStack.pop();

                // make sure not a sample e.g. a thread wrapper
                TransactionFrame running = ThreadInterceptor.getRunFrame();
                // The call tree is taken only when this was the bottom frame and no thread-run
                // frame is active; otherwise capture goes on for the enclosing frame.
                if( callStack.isEmpty() && running == null ) {
                    // stop thread profiling - we're root frame
                    frame.setCallTree( CPUProfiler.stopThreadCapture() );
                }

                // The frame is already popped, so leaving here keeps the stack balanced and only
                // drops the data.
                if( !JMSAgentClient.isConnected() ) {
                    //
                    // If we aren't connected, we aren't gathering data, this is faster than putting checks all over for null.
                    //
                    return;
                }

                // now that it has arrived
                frame.setModifiers( modifiers );
                // Turns the start readings stored by methodEnter into durations.
                frame.setClockDuration( TimerUtils.getWallClockTime() - frame.getClockDuration() );
                frame.setCpuDuration( TimerUtils.getThreadCpuTime() - frame.getCpuDuration() );

                if( isCaptureArgs() ) {
                    // Stored only when argument capture is on, checked with the current weight.
                    frame.setResult( ret );
                }

                // check if we're still the same instance - a safeguard if we missed somehow an exception. Should never occur
                Object realSrc = frame.getRealSrc();
                // The reference is cleared before the comparison, so the frame does not keep the
                // source object whatever the outcome.
                frame.setRealSrc( null );
                // Example: if an interceptor blocked the entry of B.run but not its exit, the exit
                // of B.run pops its caller's frame A; the class or method names differ, so the
                // rest of the stack is logged and discarded.
                if( realSrc != src || !clazz.equals( frame.getClassName() )
                        || !method.equals( frame.getMethod() ) ) {
                    //
                    // the popped frame does not belong to this call; discard the whole stack.
                    //
                    StringBuffer stackShot = new StringBuffer();
                    Iterator i = callStack.iterator();
                    while( i.hasNext() ) {
                        stackShot.append( "\r\n" ).append( i.next() ); //NON-NLS-1$
                    }
                    // Frames pushed while disconnected have no class name, so a mismatch on them
                    // is dropped without a warning.
                    if( frame.getClassName() != null ) {
                        Log.getLogger().warn( "Frame stack is getting mixed up: popped " + frame + " from " + stackShot + "\r\ninstead of " + clazz + "." + method );
                    }
                    callStack.clear();
                    return;
                }

                //
                // Sanity/kill check to handle exceptions that leave something on the stack.
                //
                if( !callStack.isEmpty() ) {
                    // The bottom frame is still open, so its clock field still holds its raw start
                    // reading. Example: with the default limit, a root open for 61 seconds clears
                    // the whole stack here, and later exits on this thread find it empty.
                    TransactionFrame root = (TransactionFrame)callStack.firstElement();
                    // Frames on a manual stack are exempt from this time limit.
                    if( !root.isManualStack() ) {
                        long totalDuration = TimerUtils.getWallClockTime() - root.getClockDuration();
                        if( totalDuration > s_maxDuration ) {
                            Log.getLogger().warn( root + " has not returned after " + (totalDuration/1000000000) + " seconds. Discarding..." );
                            callStack.clear();
                            return;
                        }
                    }
                }

                // Post-processing runs before merging, and its OR result decides below whether the
                // frame survives.
                boolean block = postProcess( frame, src, spec, clazz, method, signature, args, ret );
                //
                // we can now merge any child frames that have the merge flag set true.
                //
                if( isMergeFrames() ) {
                    // Merging happens even for a blocked frame, before it is unlinked.
                    frame.mergeChildren();
                }

                // A blocked frame is removed from its parent's child list, so it is neither sent
                // alone nor carried inside the parent.
                if( block ) {
                    if( frame.getParent() != null ) {
                        frame.getParent().getChildren().remove( frame );
                    }
                    return;
                }

                //
                // handle HTTP stuff (synthetic networking)
                //
                if( frame.isOutgoing() ) {
                    // Payload is attached at the lowest outgoing frame: if any child is outgoing,
                    // this frame leaves its own sent and received data alone.
                    boolean setNetworkPayload = true;
                    if( frame.hasChildren() ) {
                        for( Iterator i = frame.getChildren().iterator(); i.hasNext(); ) {
                            TransactionFrame child = (TransactionFrame)i.next();
                            if( child.isOutgoing() ) {
                                // transfers moved down a level
                                setNetworkPayload = false;
                                break;
                            }
                        }
                    }
                    if( setNetworkPayload ) {
                        // With neither request nor response set, sent and received data free of
                        // NUL_CHAR become the request and response directly; otherwise such data
                        // is moved into a synthetic child.
                        if( frame.getRequest() == null && frame.getResponse() == null ) {
                            // assume no streammap and something in outbound/inbound buffers
                            if( frame.getSentData() != null && frame.getSentData().indexOf( NUL_CHAR ) == -1 ) {
                                // not a stream
                                frame.setRequest( frame.getSentData() );
                            }
                            // Each side is tested on its own, so a frame may end with only a
                            // request or only a response.
                            if( frame.getReceivedData() != null && frame.getReceivedData().indexOf( NUL_CHAR ) == -1 ) {
                                // not a stream
                                frame.setResponse( frame.getReceivedData() );
                            }
                        }
                        else {
                            // check if generated synthethic network frame
                            if( (frame.getSentData()     != null && frame.getSentData().indexOf( NUL_CHAR )     == -1)
                                    || (frame.getReceivedData() != null && frame.getReceivedData().indexOf( NUL_CHAR ) == -1) ) {
                                // Called when either side is free of NUL_CHAR;
                                // addSyntheticNetworkFrame still refuses frames of certain
                                // categories.
                                addSyntheticNetworkFrame( frame );
                            }
                        }
                    }
                }

                // Only a finished root goes on from here; a child is already in its parent's child
                // list and leaves with its parent.
                if( !callStack.isEmpty() || frame.getParent() != null ) {
                    // not end of a stack
                    return;
                }

                // NB a NULL transaction ID indicate this transaction shall not be cross-agent.
                if( frame.getTransactionId() == null ) {
                    // A root whose transaction ID was cleared by an interceptor or formatter stops
                    // here and is not sent.
                    return;
                }

                // The thread name and the local-root mark are set only for roots that reach this
                // point.
                frame.setThreadName( ThreadUtils.toString( Thread.currentThread() ) );
                frame.setLocalRoot( true );

                // Local and remote addresses set earlier on this thread are copied onto the root
                // and cleared.
                if( s_localAddress.get() != null ) {
                    // string representation
                    frame.setLocalAddress( (String)s_localAddress.get() );
                    s_localAddress.set( null );
                }
                if( s_remoteAddress.get() != null ) {
                    // string representation of IP address
                    frame.setIncoming( true );
                    frame.setRemoteAddress( (String)s_remoteAddress.get() );
                    s_remoteAddress.set( null );
                }
                // A frame that is instrumented and already has a parent ID keeps it; otherwise the
                // remote ID becomes the parent ID.
                if( s_remoteId.get() != null ) {
                    // external GUID tied to recorded transaction
                    if( !frame.isInstrumented() || frame.getParentId() == null ) {
                        // prioritize internal ID vs external UUIDs
                        frame.setParentId( (String)s_remoteId.get() );
                    }
                    // The transaction ID then follows the parent ID, and pushTransactionId is
                    // called with the new value; the remote ID is cleared afterwards.
                    frame.setTransactionId( frame.getParentId() );
                    frame.pushTransactionId();
                    s_remoteId.set( null );
                }
                // Received text is used only when no request was set, but it is cleared in both
                // cases so it cannot leak into the next root on this thread.
                StringBuffer recvd = (StringBuffer)s_receivedData.get();
                if( frame.getRequest() == null && recvd != null ) {
                    frame.setRequest( recvd.toString() );
                }
                s_receivedData.set( null );

                //
                // we *must* have some parent ID, otherwise cross agent transaction processing not possible
                //
                if( frame.getParentId() == null ) {
                    // A root with no parent ID gets a fresh UUID, so every root reaching the
                    // filters has one.
                    frame.setParentId( UUID.newUUID() );
                }

                //
                // filtering based on category
                //
                if( s_minDepth > 0 && frame.getCategory() == 50 ) {
                    // Roots of category 50 and, below, of category 15 are dropped whenever any
                    // minimum depth is set, before the depth rules.
                    return;
                }
                if( s_minDepth > 0 && frame.getCategory() == 15 ) {
                    return;
                }

                // Frames under a thread-run frame and roots of the listed categories are never
                // dropped by the depth rules below.
                boolean noMinDepth = running != null
                    || frame.getCategory() == 10
                    || frame.getCategory() == 61
                    || frame.getCategory() == 60
                    || frame.getCategory() == 7
                    || frame.getCategory() == 20
                    || frame.getCategory() == 22
                    || frame.getCategory() == 30
                    || frame.getCategory() == 40;
                //
                // filtering based on minimum call tree depth, depth >= 2 ignores calls with one sub call
                //
                if( s_minDepth > 1 && !noMinDepth ) { // not thread run interceptor and not important category
                    // With depth 2, a root without children is dropped. Example: a root that made
                    // no recorded calls is dropped, but one with a single child is kept.
                    if( s_minDepth == 2 && !frame.hasChildren() ) {
                        // not interesting
                        return;
                    }
                    // Above 2 the frame's own depth() is compared. Example: with s_minDepth 3, a
                    // root whose depth() is 2 is dropped and one whose depth() is 3 is kept.
                    if( s_minDepth > 2 && frame.depth() < s_minDepth ) {
                        // not interesting
                        return;
                    }
                }

                // commit receives the thread-run frames; when it returns true the frame is marked
                // waiting and held back instead of sent.
                if( frame.commit( ThreadInterceptor.getRunFrames() ) ) {
                    frame.setWaiting( true );
                    return;
                }
                // A manual-stack frame goes back onto the thread's stack instead of being sent, so
                // it stays open for later calls.
                if( frame.isManualStack() ) {
                    // push back onto thread frame stack
                    callStack.push( frame );
                    return;
                }
                // special case handling for running thread
                if( running != null ) {
                    // Under an active thread-run frame, the root becomes that frame's child, hands
                    // over its call tree and joins its transaction, so the running frame sends
                    // everything together.
                    frame.setParent( running );
                    running.getChildren().add( frame );
                    running.setCallTree( frame.getCallTree() );
                    // the running frame will handle storing call tree.
                    frame.setThreadName( null );
                    frame.setCallTree( null );
                    frame.setTransactionId( running.getTransactionId() ); // hook to parent transaction
                    frame.pushTransactionId();
                    return;
                }
                // This is the only send point; any root that reaches it while s_disableSend is off
                // is handed to sendTransaction.
                if( !s_disableSend ) {
                    JMSAgentClient.sendTransaction( frame );
                }
            }
            catch( Throwable t ) {
                // Any Throwable is logged and swallowed; the frame was popped already, so the
                // stack stays balanced.
                Log.getLogger().error( "methodExit: " + clazz + "." + method, t );
            }
            finally {
                // Always cleared, including after the early returns above.
                suspendDispatching( false );
            }
        }
        finally {
            // Adds this call's CPU time to the post total; with timing off nothing is added.
            s_totalPostTime += start != 0 ? TimerUtils.getThreadCpuTime() - start : 0;
        }
    }

    /**
     * return the top frame of the current thread's stack, or null. For internal use only!
     */
    public static TransactionFrame getCurrentFrame() {
        // Returns the open frame on top of this thread's stack, or null if the stack is missing or
        // empty.
        Stack callStack = (Stack)s_callStack.get();
        return callStack != null && !callStack.isEmpty() ? (TransactionFrame)callStack.peek() : null;
    }

    /**
     * return the bottom frame of the current thread's stack, or null. For internal use only!
     */
    public static TransactionFrame getRootFrame() {
        // Returns the bottom frame of this thread's stack, the one methodExit checks against the
        // maximum duration.
        Stack callStack = (Stack)s_callStack.get();
        return callStack != null && !callStack.isEmpty() ? (TransactionFrame)callStack.firstElement() : null;
    }

    /**
     * return the current thread local Stack.
     * @return is null if stack has not been initialized (no traffic yet on this thread).
     */
    public static Stack getCurrentStack() {
        // Returns the live stack, not a copy; pushing or popping on it changes how methodExit
        // pairs frames.
        return (Stack)s_callStack.get();
    }

    /**
     * True when a remote ID waits on this thread for the next finishing root frame.
     */
    public static boolean isRemoteSet() {
        return s_remoteId.get() != null;
    }

    /**
     * Overwrites any earlier remote ID on this thread; methodExit clears it when it uses it.
     */
    public static void setRemoteId( String id ) {
        s_remoteId.set( id );
    }

    /**
     * Kept for the current thread until the next root frame finishes.
     */
    public static void setLocalAddress( String val ) {
        s_localAddress.set( val );
    }

    /**
     * When present at root end, this also marks that root as incoming.
     */
    public static void setRemoteAddress( String val ) {
        s_remoteAddress.set( val );
    }

    /**
     * Data from several calls accumulates in order until methodExit reads and clears it at the end
     * of a root frame.
     */
    public static void addReceivedData( String val ) {
        StringBuffer sb = (StringBuffer)s_receivedData.get();
        if( sb == null ) {
            s_receivedData.set( sb = new StringBuffer() );
        }
        sb.append( val );
    }

    /**
     * Moves a frame's raw sent and received data into a new outgoing child. The child takes the
     * parent's old frame ID while the parent gets a new one and stops counting as outgoing; HTTP
     * requests are parsed into a header summary.
     */
    private static void addSyntheticNetworkFrame( TransactionFrame parent ) {
        // The skipped categories include 20 and 22, the ones this method gives its own HTTP
        // children, so a frame already in one of them gets no extra child.
        if( parent.getCategory() == 40
                || parent.getCategory() == 50
                || parent.getCategory() == 60
                || parent.getCategory() == 30
                || parent.getCategory() == 20
                || parent.getCategory() == 22 ) {
            return;
        }
        // The child is built through the constructor taking a boolean, not the formatter
        // constructor used in methodEnter.
        TransactionFrame synthetic = new TransactionFrame( true );
        // unique value which links us to the real parent.
        synthetic.setFrameId( parent.getFrameId() ); // original parent
        parent.setFrameId( UUID.newUUID() );
        // From here on only the synthetic child counts as outgoing.
        parent.setOutgoing( false );
        // set up synthetic child
        synthetic.setParent( parent );
        parent.getChildren().add( synthetic );
        // set attributes
        synthetic.setAgentGuid( parent.getAgentGuid() );
        // Times and durations are copied from the parent, so the child shows the same span as the
        // call that made it.
        synthetic.setTime( parent.getTime() );
        synthetic.setCpuDuration( parent.getCpuDuration() );
        synthetic.setClockDuration( parent.getClockDuration() );
        // The raw data is kept whole as the request and response unless the HTTP branch below
        // replaces it with the bodies.
        synthetic.setRequest( parent.getSentData() );
        synthetic.setResponse( parent.getReceivedData() );
        synthetic.setSessionId( parent.getSessionId() );
        synthetic.setOutgoing( true );
        synthetic.setLocalAddress( parent.getLocalAddress() );
        synthetic.setRemoteAddress( parent.getRemoteAddress() );
        synthetic.setClassName( "Synthetic" ); //NON-NLS-1$
        synthetic.setMethod( "network" ); //NON-NLS-1$
        synthetic.setSignature( "(?)?" ); //NON-NLS-1$
        String req = synthetic.getRequest();
        String resp = synthetic.getResponse();
        // Only a request starting with GET or POST is parsed; anything else stays a plain child
        // with the raw request and response.
        if( req != null && ( req.startsWith( "GET" ) || req.startsWith( "POST" ) ) ) {
            // package up state as a simple representation of HTTP XML
            synthetic.setCategory( 20 );
            synthetic.setMethod( "http" );
            // The parsed request and response give the method, URL, status, headers and bodies
            // used below.
            HttpUtils.HttpInfo info = HttpUtils.parseHTTPRequest( req, resp );
            StringBuffer state = new StringBuffer();
            // Builds an XML-like summary of method, URL, status and both header maps by string
            // concatenation, with values appended as they are.
            state.append( "<HTTP method='" ).append( info.getMethod() ).append( "'>" );
            state.append( "<Method>" ).append( info.getMethod() ).append( "</Method>" );
            state.append( "<Url>" ).append( info.getUrl() ).append( "</Url>" );
            state.append( "<Status>" ).append( info.getStatus() ).append( "</Status>" );
            state.append( "<RequestHeaders>" );
            Iterator i = info.getRequestHeaders().entrySet().iterator();
            while( i.hasNext() ) {
                Map.Entry e = (Map.Entry)i.next();
                state.append( "<Header>" );
                state.append( "<Name>" ).append( e.getKey() ).append( "</Name>" );
                state.append( "<Value>" ).append( e.getValue() ).append( "</Value>" );
                state.append( "</Header>" );
            }
            state.append( "</RequestHeaders>" );
            state.append( "<ResponseHeaders>" );
            i = info.getResponseHeaders().entrySet().iterator();
            while( i.hasNext() ) {
                Map.Entry e = (Map.Entry)i.next();
                state.append( "<Header>" );
                state.append( "<Name>" ).append( e.getKey() ).append( "</Name>" );
                state.append( "<Value>" ).append( e.getValue() ).append( "</Value>" );
                state.append( "</Header>" );
            }
            state.append( "</ResponseHeaders>" );
            state.append( "</HTTP>" );
            // The summary is stored as the child's state before the payloads are cut down to their
            // bodies.
            synthetic.setState( state.toString() );
            // payload stripped off
            synthetic.setRequest( info.getRequestBody() );
            synthetic.setResponse( info.getResponseBody() );
            // Both spellings of the header name are checked, because the header map is searched by
            // exact key.
            if( info.getRequestHeaders().containsKey( "soapaction" ) || info.getRequestHeaders().containsKey( "SOAPAction" ) ) {
                synthetic.setCategory( 22 );
                synthetic.setMethod( "ws" );
            }
        }
    }

}

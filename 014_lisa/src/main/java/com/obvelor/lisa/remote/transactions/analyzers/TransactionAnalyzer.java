/*
 * Records discovered exit-point methods and instruments each one through the agent's HotSwapper,
 * so that every call to it is bracketed by calls back into exitPointEnter and exitPointExit. Those
 * callbacks keep a per-thread nesting depth and a per-thread flag, which isInExitCode reports. Two
 * switches are read from Rules when the class loads and can be changed at runtime. They decide
 * whether a newly added exit point is also intercepted and whether its class is virtualized.
 * Because addExitPoint reads them at discovery time, a change only affects exit points added
 * afterwards.
 */
package com.obvelor.lisa.remote.transactions.analyzers;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.IAgent;
import com.obvelor.lisa.remote.instrument.HotSwapper;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.IntThreadLocal;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.MethodInfo;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransactionAnalyzer {
	private static final Log s_analyzerLogger = Log.getLogger(TransactionAnalyzer.class.getName());

    /**
     * Maps each MethodInfo to the depth it was found at. It is guarded by the class lock of the
     * synchronized methods, and only its keys are read back, by getExitPoints.
     */
    private static final Map s_exitPoints = new HashMap();
    /**
     * For a thread that has never entered exit code, get() returns null, so isInExitCode reports
     * false.
     */
    private static final ThreadLocal s_inExitCode = new ThreadLocal();
    /**
     * Per-thread count of nested exit points currently being executed.
     */
    private static final IntThreadLocal s_exitDepth = new IntThreadLocal();
    
    private static boolean s_autoIntercept = Rules.getBoolean("TRANSACTION_AUTO_EXIT_POINTS", false);
    private static boolean s_autoVirtualize = Rules.getBoolean("VIRTUALIZE_AUTO_EXIT_POINTS", false);
    
    public static void adapt(List transactions) {
    }
    
    private static void adapt(TransactionFrame frame) {
        Log.getLogger().debug("Adapting " + frame.getClassName() + "." + frame.getMethod());
        HotSwapper.getInstance().intercept(
        		"com.obvelor.lisa.remote.transactions.TransactionDispatcher", frame.getClassName(), frame.getMethod(), frame.getSignature(), 1);
    }
    
    public static void interceptExitPoints(boolean enable) {
		s_autoIntercept = enable;
		// Updates both the in-memory flag and the agent property, so the setting is kept for later
		// reads through Rules.
		Rules.setAgentProperty("TRANSACTION_AUTO_EXIT_POINTS", enable);
    }

    public static void virtualizeExitPoints(boolean enable) {
		s_autoVirtualize = enable;
		Rules.setAgentProperty("VIRTUALIZE_AUTO_EXIT_POINTS", enable);
    }

    /**
     * Synchronized so the containsKey check and the put happen as one step; a duplicate MethodInfo
     * does nothing, so each method is hot-swapped at most once.
     */
    public static synchronized void addExitPoint(MethodInfo mi, int depth) {
    	if (!s_exitPoints.containsKey(mi)) {
    		Log.getLogger().debug("Discovered exit point " + mi);
    		// Recorded before hot-swapping, so if hotSwap fails the method still counts as known
    		// and is not tried again.
    		s_exitPoints.put(mi, new Integer(depth));
            IAgent agent = Agent.getInstance();
            // Code injected around the exit point: calls back into exitPointEnter / exitPointExit
            String preExitTemplate = "{0}.{1}(\"{2}\",\"{3}\",{4});";
            String postExitTemplate = "{0}.{1}(\"{2}\",\"{3}\",{4});";
            // For class a.B and method run, this gives the call
            // TransactionAnalyzer.exitPointEnter("a.B","run",0) with the class name fully
            // qualified; the generated depth argument is always 0.
            String preExit = MessageFormat.format(preExitTemplate, new Object[] { TransactionAnalyzer.class.getName(), "exitPointEnter", 
            		mi.getClassName(), mi.getMethod(), "0"});
            String postExit = MessageFormat.format(postExitTemplate, new Object[] { TransactionAnalyzer.class.getName(), "exitPointExit", 
            		mi.getClassName(), mi.getMethod(), "0" });
            try {
            	agent.getHotSwapper().hotSwap(mi.getClassName(), mi.getMethod(), "*", preExit, postExit);
            	if (s_autoIntercept)
            		agent.getHotSwapper().intercept(mi.getClassName(), mi.getMethod(), "*");
            	if (s_autoVirtualize)
            		agent.getHotSwapper().virtualize(mi.getClassName());
            }
            catch (Exception e) {
            	// The exception is logged and not rethrown, so the caller cannot tell that
            	// instrumentation failed.
            	Log.getLogger().error("addExitPoint", e);
            }
    	}
    }
    
    public static synchronized Set getExitPoints() {
    	// Returns a copy so callers can iterate it without holding the class lock.
    	return new HashSet(s_exitPoints.keySet());
    }

    public static void exitPointEnter(String clazz, String method, int depth) {
    	// Nested exit points raise the depth: two enters on one thread leave it at 2.
    	s_exitDepth.increment();
    	s_inExitCode.set(Boolean.TRUE);
        s_analyzerLogger.dev("Entering exit code for " + clazz + "." + method);
    }

    public static void exitPointExit(String clazz, String method, int depth) {
    	s_analyzerLogger.dev("Exiting exit code for " + clazz + "." + method);
    	// The flag is reset to FALSE only when the outermost exit point returns.
    	s_exitDepth.decrement();
    	// Tracing enter, enter, exit: depth goes 1, 2, 1, so the flag stays TRUE; the next exit
    	// reaches 0 and sets FALSE.
    	if (s_exitDepth.get() == 0) {
    		s_inExitCode.set(Boolean.FALSE);
    	}
    }

    public static boolean isInExitCode() {
    	// The identity comparison works because exitPointEnter stores Boolean.TRUE and
    	// setInExitCode autoboxes through Boolean.valueOf, which returns the canonical constants.
    	return s_inExitCode.get() == Boolean.TRUE;
    }
    
    public static void setInExitCode(boolean in) {
    	// Sets the flag without touching the depth, so a later exitPointExit that brings the depth
    	// to 0 still clears it.
    	s_inExitCode.set(in);
    }
    
}

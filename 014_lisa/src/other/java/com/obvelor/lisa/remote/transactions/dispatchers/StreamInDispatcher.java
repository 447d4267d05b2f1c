package com.obvelor.lisa.remote.transactions.dispatchers;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.profiler.OverheadStats;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.interceptors.ServletInterceptor;
import com.obvelor.lisa.remote.transactions.trackers.ServletFrame;
import com.obvelor.lisa.remote.transactions.trackers.StreamInInfo;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletRequest;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.ServletUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;

import java.io.BufferedReader;
import java.io.InputStream;

/**
 * a callout from the interception code.  Responsible for collecting servlet request input.
 */
public class StreamInDispatcher {
    private static final Log s_callLogger = Log.getLogger(StreamInDispatcher.class.getName());
    private static final String HTTP_SERVLET_REQUEST="javax.servlet.http.HttpServletRequest";
    private static final String METHOD_GET_IS="getInputStream";
    private static final String METHOD_GET_READER="getReader";
    private static final String METHOD_READ="read";
    private static final String METHOD_READ_LINE="readLine";

    private static boolean s_disabled=false;
    private static boolean s_computeOverhead=false;
    private static long s_preInvocations=0L;
    private static long s_totalPreTime=0L;
    private static long s_postInvocations=0L;
    private static long s_totalPostTime=0L;

    /**
     * Substring that debugBreak looks for in collected text, so a debugger breakpoint can stop on
     * chosen request content.
     */
    private static String s_debug="xxx";

    /**
     * Callout for servlet bytes collection.
     * @param src source object receiving the read operation
     * @param spec type the request object is expected to be
     * @param clazz class making the call
     * @param method method on clazz
     * @param signature method signature
     * @param modifiers modifiers
     * @param args arguments
     * @param ret return value
     */
    public static void methodEnter(Object src, String spec, String clazz, String method, String signature, long modifiers, Object[] args, Object ret) {
        if (Agent.DEACTIVATED || s_disabled) {
            // we are shut down
            return;
        }
        if (s_computeOverhead) {
            ++s_preInvocations;
        }
        // Thread CPU time is read only when overhead is being computed; otherwise enterTime stays
        // 0 and the finally block adds 0.
        final long enterTime=s_computeOverhead ? TimerUtils.getThreadCpuTime() : 0L;
        try {
            // The enter and exit callouts use the same early exits so that pushDepth here and
            // popDepth in methodExit stay paired for one read.
            if (!TransactionDispatcher.isDispatchingStarted() || TransactionDispatcher.isDispatchingSuspended() || TransactionDispatcher.isNonDispatchingThread()) {
                return;
            }
            if (s_callLogger.isDevEnabled()) {
                s_callLogger.dev("StreamInDispatcher.methodEnter: " + clazz + "." + method + signature);
            }
            if (!JMSAgentClient.isConnected()) {
                return;
            }
            // Only reader and stream reads are tracked; other intercepted calls on the request are
            // handled only in methodExit.
            if (!(src instanceof BufferedReader) && !(src instanceof InputStream)) {
                return;
            }
            if ((!METHOD_READ.equals(method) || (args.length != 0 && args.length != 3)) && !METHOD_READ_LINE.equals(method)) {
                return;
            }
            ServletFrame servletFrame=ServletInterceptor.getCurrentServletFrame(false);
            if (servletFrame == null) {
                return;
            }
            HttpServletRequest req=servletFrame.getSuperRequest();
            if (req == null) {
                return;
            }
            // mapInput is called with the same source object in methodExit, so both callouts reach
            // the same StreamInInfo and its depth counter.
            StreamInInfo info=StreamInInfo.mapInput(src, req.getCharacterEncoding());
            // Each tracked read raises the depth by one. A read that calls another read on the
            // same stream, such as readLine calling read, nests, and only the outermost exit
            // collects data.
            info.pushDepth();
        } finally {
            // Adds the CPU time spent in this callout, including the early returns. getOverhead
            // later subtracts the cost of the two timer reads.
            s_totalPreTime+=enterTime != 0L ? (TimerUtils.getThreadCpuTime()-enterTime) : 0L;
        }
    }


    /**
     * Callout for servlet bytes collection.
     * @param src source object receiving the read operation
     * @param spec type the request object is expected to be
     * @param clazz class making the call
     * @param method method on clazz
     * @param signature method signature
     * @param modifiers modifiers
     * @param args arguments
     * @param ret return value
     */
    public static void methodExit(Object src, String spec, String clazz, String method, String signature, long modifiers, Object[] args, Object ret) {
        if (Agent.DEACTIVATED || s_disabled) {
            // we are shut down
            return;
        }
        if (s_computeOverhead) {
            ++s_postInvocations;
        }
        final long exitTime=s_computeOverhead ? TimerUtils.getThreadCpuTime() : 0L;
        try {
            if (!TransactionDispatcher.isDispatchingStarted() || TransactionDispatcher.isDispatchingSuspended() || TransactionDispatcher.isNonDispatchingThread()) {
                return;
            }
            if (s_callLogger.isDevEnabled()) {
                s_callLogger.dev("StreamInDispatcher.methodExit: " + clazz + "." + method + signature);
            }
            if (!JMSAgentClient.isConnected()) {
                return;
            }
            // When the request hands out its reader or input stream, that object is recorded on
            // the current frame so that later reads on it can be matched to the request.
            if (HTTP_SERVLET_REQUEST.equals(spec) && (METHOD_GET_READER.equals(method) || METHOD_GET_IS.equals(method))) {
                ServletFrame servletFrame=ServletInterceptor.getCurrentServletFrame(false);
                if (servletFrame != null) {
                    servletFrame.setIn(ret);
                }
                return;
            }
            if (!(src instanceof InputStream) && !(src instanceof BufferedReader)) {
                return;
            }
            // only read(), read(buf, off, len) and readLine() are collected
            if ((!METHOD_READ.equals(method) || (args.length != 0 && args.length != 3)) && !METHOD_READ_LINE.equals(method)) {
                return;
            }
            ServletFrame servletFrame=ServletInterceptor.getCurrentServletFrame(false);
            if (servletFrame == null) {
                return;
            }
            HttpServletRequest req=servletFrame.getSuperRequest();
            if (req == null) {
                return;
            }
            // Only byte streams are re-recorded as the frame's input. Readers depend on the setIn
            // made when getReader returned.
            if (src instanceof InputStream) {
                servletFrame.setIn(src);
            }
            StreamInInfo info=StreamInInfo.mapInput(src, req.getCharacterEncoding());
            // popDepth runs before the binary check so the depth comes back down even when nothing
            // is collected. A positive result means an outer read is still open.
            if (info.popDepth() > 0) {
                return; // subsequent nesting level
            }
            // Binary request bodies are not buffered as text.
            if (ServletUtils.isBinary(req)) {
                return;
            }
            String chars=info.addToBuffer(args, ret);
            // debug
            debugBreak(chars);
        } finally {
            s_totalPostTime+=exitTime != 0L ? (TimerUtils.getThreadCpuTime()-exitTime) : 0L;
        }
    }


    /**
     * Intentionally empty body, used only as a place to set a debugger breakpoint when the
     * collected text contains s_debug.
     */
    private static void debugBreak(String watch) {
        if (watch.indexOf(s_debug) != -1) {
            // breakpoint here
        }
    }


    /**
     * Used to turn this dispatching off.
     * @param disabled boolean indicating if this dispatcher should disabled
     */
    public static void setDisabled(boolean disabled) {
        s_disabled=disabled;
    }

    /**
     * Turn on or off timing of the dispatcher.
     * @param computeOverhead whether to compute the overhead of the dispatcher
     */
    public static void setComputeOverhead(boolean computeOverhead) {
        s_computeOverhead=computeOverhead;
    }

    public static long getTotalPostTime() {
        return s_totalPostTime;
    }

    public static long getPostInvocations() {
        return s_postInvocations;
    }

    public static long getTotalPreTime() {
        return s_totalPreTime;
    }

    public static long getPreInvocations() {
        return s_preInvocations;
    }

    public static void resetOverhead() {
        s_preInvocations=0L;
        s_totalPreTime=0L;
        s_postInvocations=0L;
        s_totalPostTime=0L;
    }

    public static OverheadStats getOverhead() {
        OverheadStats stat=new OverheadStats();
        stat.PreInvocationCount=s_preInvocations;
        stat.PostInvocationCount=s_postInvocations;
        // Each invocation makes two timer reads, so 2 × invocations × per-read overhead is
        // removed. For example, total 10000, 100 calls and overhead 20 give 10000 − 4000 = 6000.
        // The result is clamped at 0.
        stat.PreInvocationTime=Math.max(0L, s_totalPreTime-2L*s_preInvocations*TimerUtils.getThreadCpuTimeOverhead());
        stat.PostInvocationTime=Math.max(0L, s_totalPostTime-2L*s_postInvocations*TimerUtils.getThreadCpuTimeOverhead());
        return stat;
    }

}

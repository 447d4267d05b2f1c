package com.obvelor.lisa.remote.transactions.dispatchers;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.profiler.OverheadStats;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.interceptors.ServletInterceptor;
import com.obvelor.lisa.remote.transactions.trackers.ServletFrame;
import com.obvelor.lisa.remote.transactions.trackers.StreamOutInfo;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletResponse;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.ServletUtils;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;

import java.io.OutputStream;
import java.io.Writer;

/**
 * a callout from the interception code.  Responsible for collecting servlet response output.
 */
public class StreamOutDispatcher {
    private static final Log s_callLogger = Log.getLogger(StreamOutDispatcher.class.getName());
    private static final String HTTP_SERVLET_RESPONSE="javax.servlet.http.HttpServletResponse";
    private static final String METHOD_GET_WRITER="getWriter";
    private static final String METHOD_GET_OUT="getOut";
    private static final String METHOD_GET_OS="getOutputStream";
    private static final String METHOD_GET_RESP_OS="getResponseStream";
    private static final String METHOD_GET_RESP_WRITER="getResponseWriter";
    private static final String METHOD_WRITE="write";
    private static final String METHOD_PUSH_BODY="pushBody";
    private static final String METHOD_POP_BODY="popBody";
    private static final String METHOD_PRINT="print";
    private static final String METHOD_NEWLINE="newLine";

    private static boolean s_disabled = false;
    private static boolean s_computeOverhead = false;
    private static long s_preInvocations = 0L;
    private static long s_totalPreTime = 0L;
    private static long s_postInvocations = 0L;
    private static long s_totalPostTime = 0L;

    /**
     * Substring that debugBreak looks for in written output, so a debugger breakpoint can stop on
     * chosen response content.
     */
    private static String s_debug="xxx";

    /**
     * Callout for servlet bytes collection.
     * @param src source object receiving the write operation
     * @param spec type the response object is expected to be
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
            if (!TransactionDispatcher.isDispatchingStarted() || TransactionDispatcher.isDispatchingSuspended() || TransactionDispatcher.isNonDispatchingThread()) {
                return;
            }
            if (s_callLogger.isDevEnabled()) {
                s_callLogger.dev("StreamOutDispatcher.methodEnter: " + clazz + "." + method + signature);
            }
            if (!JMSAgentClient.isConnected()) {
                return;
            }
            if (!(src instanceof Writer) && !(src instanceof OutputStream)) {
                return;
            }
            // This check must match the method filter in methodExit, or the pushDepth and popDepth
            // calls for a stream stop balancing.
            if (!METHOD_WRITE.equals(method) && !METHOD_PRINT.equals(method) && !METHOD_NEWLINE.equals(method)) {
                return;
            }
            ServletFrame servletFrame=ServletInterceptor.getCurrentServletFrame(false);
            // If there is no current frame on this thread, the stream may have been registered by
            // an earlier request and written later from another thread. In that case the frame is
            // looked up by stream instead.
            boolean isAsync = false; // has a written response now been returned from an earlier request asynchronously
            if (servletFrame == null) {
                isAsync = true;
                servletFrame=ServletInterceptor.getStreamFrame(src); // see if the stream is associated with an earlier call
                if (servletFrame == null) {
                    return;
                }
            }
            HttpServletResponse rsp=servletFrame.getSuperResponse();
            if (rsp == null) {
                return;
            }
            // The isAsync flag is passed through so that the enter and exit calls resolve the same
            // StreamOutInfo for this stream.
            StreamOutInfo info=StreamOutInfo.mapOutput(src, rsp.getCharacterEncoding(), isAsync);
            // Each tracked write raises the depth by one. Writes that call other writes on the
            // same stream nest, and only the outermost exit collects data.
            info.pushDepth();
        } finally {
            s_totalPreTime+=enterTime != 0L ? (TimerUtils.getThreadCpuTime()-enterTime) : 0L;
        }
    }


    /**
     * Callout for servlet bytes collection.
     * @param src source object receiving the write operation
     * @param spec type the response object is expected to be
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
                s_callLogger.dev("StreamOutDispatcher.methodExit: " + clazz + "." + method + signature);
            }
            if (!JMSAgentClient.isConnected()) {
                return;
            }
            // track response stream creators
            if (HTTP_SERVLET_RESPONSE.equals(spec) && (METHOD_GET_WRITER.equals(method) || METHOD_GET_OS.equals(method))) {
                ServletFrame servletFrame=ServletInterceptor.getCurrentServletFrame(false);
                if (servletFrame != null) {
                    servletFrame.setOut(ret);
                }
                if (servletFrame == null) {
                    StreamOutInfo.getStreamToResponseMap().put(ret, src);
                }
                return;
            }
            // This is the same binding for getResponseStream and getResponseWriter, when they
            // return an OutputStream or a Writer.
            if ((ret instanceof OutputStream || ret instanceof Writer) && (METHOD_GET_RESP_OS.equals(method) || METHOD_GET_RESP_WRITER.equals(method))) {
                ServletFrame servletFrame=ServletInterceptor.getCurrentServletFrame(false);
                if (servletFrame != null) {
                    servletFrame.setOut(ret);
                }
                if (servletFrame == null) {
                    StreamOutInfo.getStreamToResponseMap().put(ret, src);
                }
                return;
            }
            // This binds writers from getOut, pushBody and popBody. Those calls swap the active
            // body writer, so each new writer must be bound again.
            if ((ret instanceof Writer) && (METHOD_GET_OUT.equals(method) || METHOD_PUSH_BODY.equals(method) || METHOD_POP_BODY.equals(method))) {
                ServletFrame servletFrame=ServletInterceptor.getCurrentServletFrame(false);
                if (servletFrame != null) {
                    servletFrame.setOut(ret);
                }
                if (servletFrame == null) {
                    StreamOutInfo.getStreamToResponseMap().put(ret, src);
                }
                return;
            }
            // Every step above ends in return, so from here on only actual writes on a stream or
            // writer are handled.
            if (!(src instanceof Writer) && !(src instanceof OutputStream)) {
                return;
            }
            if (!METHOD_WRITE.equals(method) && !METHOD_PRINT.equals(method) && !METHOD_NEWLINE.equals(method)) {
                return;
            }
            ServletFrame servletFrame=ServletInterceptor.getCurrentServletFrame(false);
            if (s_callLogger.isDevEnabled()) {
                s_callLogger.dev("StreamOutDispatcher.methodExit 1: " + src + "." + method + signature + ": " + (servletFrame != null));
            }
            boolean isAsync=false; // has a written response now been returned from an earlier request asynchronously
            // This mirrors the fallback in methodEnter. Both callouts have to resolve the same
            // frame, or the depth count goes out of step.
            if (servletFrame == null) {
                isAsync=true;
                servletFrame=ServletInterceptor.getStreamFrame(src); // see if the stream is associated with an earlier call
                if (servletFrame == null) {
                    return;
                }
            }
            HttpServletResponse rsp=servletFrame.getSuperResponse();
            if (rsp == null) {
                return;
            }
            StreamOutInfo info=StreamOutInfo.mapOutput(src, rsp.getCharacterEncoding(), isAsync);
            // popDepth runs before the binary check so the depth comes back down even when nothing
            // is collected. A positive result means an outer write is still open and will collect
            // the data itself.
            if (info.popDepth() > 0) {
                if (s_callLogger.isDevEnabled()) {
                    s_callLogger.dev("StreamOutDispatcher.methodExit 2: popping " + src + "." + method + signature + " data was " + StringUtils.concat(args, "$") + " to " + servletFrame);
                }
                return; // subsequent nesting level
            }
            if (s_callLogger.isDevEnabled()) {
                s_callLogger.dev("StreamOutDispatcher.methodExit 3: " + src + "." + method + signature + ": " + (servletFrame != null));
            }
            // Binary responses, judged by the response's content type, are not buffered as text.
            if (ServletUtils.isBinary(rsp)) {
                if (s_callLogger.isDevEnabled()) {
                    s_callLogger.dev("StreamOutDispatcher.methodExit 4: binary response, ignoring..." + ServletUtils.getContentType(rsp));
                }
                return;
            }
            // Returns the text appended from this write's arguments. That text is used only for
            // logging and debugBreak.
            String s=info.addToBuffer(args);
            if (s_callLogger.isDevEnabled()) {
                s_callLogger.dev("StreamOutDispatcher.methodExit 5: adding " + s + " i.e. " + StringUtils.concat(args, "$") + " to " + servletFrame);
            }
            // debug
            debugBreak(s);
        } finally {
            // Adds the CPU time spent in this callout, including the early returns. getOverhead
            // later subtracts the cost of the two timer reads.
            s_totalPostTime+=exitTime != 0L ? (TimerUtils.getThreadCpuTime()-exitTime) : 0L;
        }
    }



    /**
     * Intentionally empty body, used only as a place to set a debugger breakpoint when the written
     * text contains s_debug.
     */
    private static void debugBreak(String watch) {
        if (watch.indexOf(s_debug)!=-1) {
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
        // removed. For example, total 5000, 50 calls and overhead 10 give 5000 − 1000 = 4000. The
        // result is clamped at 0.
        stat.PreInvocationTime=Math.max(0L, s_totalPreTime-2L*s_preInvocations*TimerUtils.getThreadCpuTimeOverhead());
        stat.PostInvocationTime=Math.max(0L, s_totalPostTime-2L*s_postInvocations*TimerUtils.getThreadCpuTimeOverhead());
        return stat;
    }
}

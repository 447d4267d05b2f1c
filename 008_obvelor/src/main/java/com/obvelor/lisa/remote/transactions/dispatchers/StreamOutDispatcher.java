/*
 * Tracks what a servlet writes to its response, using hooks that run before and after calls on
 * responses, writers and output streams. On exit, accessors that return a writer or stream record
 * it on the current ServletFrame or, when no frame is current, map it to the object that returned
 * it. Calls to write, print and newLine push depth on entry and pop it on exit in the stream's
 * StreamOutInfo. Only the outermost call on a non-binary response adds its arguments to the
 * buffer. Streams used with no current frame are matched through ServletInterceptor.getStreamFrame
 * and marked as async.
 */
package com.obvelor.lisa.remote.transactions.dispatchers;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.Rules;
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
 *
 * Dispatches method calls
 *
 */
public class StreamOutDispatcher {

	/**
	 * Used for dev-level tracing; most exit paths log how far they got, and errors go to the
	 * default logger.
	 */
	private static final Log s_callLogger = Log.getLogger(StreamOutDispatcher.class.getName());
	/**
	 * Matched against spec, so only getWriter and getOutputStream reported under this interface
	 * name take the first accessor branch.
	 */
	private static final String HTTP_SERVLET_RESPONSE = "javax.servlet.http.HttpServletResponse";
	private static final String METHOD_GET_WRITER = "getWriter";
	/**
	 * getOut, pushBody and popBody are accepted for any spec, but only when they return a Writer.
	 */
	private static final String METHOD_GET_OUT = "getOut";
        private static final String METHOD_GET_OS = "getOutputStream";
        private static final String METHOD_GET_RESP_OS = "getResponseStream";
        private static final String METHOD_GET_RESP_WRITER = "getResponseWriter";
        /**
         * Every overload of write, print and newLine is tracked, with no filter on the argument
         * count.
         */
        private static final String METHOD_WRITE = "write";
        private static final String METHOD_PUSH_BODY = "pushBody";
        private static final String METHOD_POP_BODY = "popBody";
        private static final String METHOD_PRINT = "print";
        private static final String METHOD_NEWLINE = "newLine";

	private static boolean s_computeOverhead = false;
	/**
	 * Invocation counts and summed CPU times read by the getters below; resetOverhead is the only
	 * method that lowers them.
	 */
	private static long s_preInvocations = 0;
	private static long s_totalPreTime = 0;
	private static long s_postInvocations = 0;
	private static long s_totalPostTime = 0;
        private static String s_debug = "xxx";

	/**
	 * Runs before an instrumented write, print or newLine on a Writer or OutputStream. It finds
	 * the frame that owns the stream and pushes one level of depth on the stream's StreamOutInfo,
	 * so the matching methodExit can tell nested calls from outer ones. Every other case returns
	 * without changing tracking state.
	 */
	public static void methodEnter(Object src, String spec, String clazz, String method, String signature, long modifiers, Object[] args, Object ret) {
		if (Agent.DEACTIVATED || Rules.dispatcher_stream_out_disabled.get()) {

			return;
		}
		if (s_computeOverhead) {
			s_preInvocations++;
		}
		// The flag is read again here, so start can be 0 even when the call was counted; the
		// finally block then adds nothing.
		long start = s_computeOverhead ? TimerUtils.getThreadCpuTime() : 0;
		try {
                        if (!TransactionDispatcher.isDispatchingStarted() || TransactionDispatcher.isDispatchingSuspended() || TransactionDispatcher.isNonDispatchingThread()) {
                                return;
                        }
                        if (s_callLogger.isDevEnabled()) s_callLogger.dev("StreamOutDispatcher.methodEnter: " + clazz + "." + method + signature);
                        if (!JMSAgentClient.isConnected()) {

                                return;
                        }
                        if (TransactionDispatcher.getWeight("HTTP Server") < 8) {

                                return;
                        }
                        if (!(src instanceof Writer) && !(src instanceof OutputStream)) {

                                return;
                        }
                        if (!METHOD_WRITE.equals(method) && !METHOD_PRINT.equals(method) && !METHOD_NEWLINE.equals(method)) {

                                return;
                        }
                        // When this thread has no current frame, the stream is looked up directly,
                        // and the call is marked async so mapOutput can tell the two cases apart.
                        ServletFrame servletFrame = ServletInterceptor.getCurrentServletFrame(false);
                        boolean fromAsync = false;
                        if (servletFrame == null) {
                                fromAsync = true;
                                servletFrame = ServletInterceptor.getStreamFrame(src);
                                if (servletFrame == null) {

                                        return;
                                }
                        }
                        HttpServletResponse rsp = servletFrame.getSuperResponse();
                        if (rsp == null) {

                                return;
                        }
                        // methodExit computes fromAsync and the encoding the same way, which lets
                        // its popDepth reach the info pushed here.
                        StreamOutInfo info = StreamOutInfo.mapOutput(src, rsp.getCharacterEncoding(), fromAsync);
                        info.pushDepth();
		} catch (Throwable t) {

                        // Every Throwable is logged and swallowed, so tracking failures never
                        // reach the instrumented caller.
                        Log.getLogger().error("methodEnter: " + clazz + "." + method, t);
			return;
		} finally {

		    // Time is added only when a start was taken. With overhead off, start is 0 and this
		    // adds 0.
		    s_totalPreTime += start != 0 ? TimerUtils.getThreadCpuTime() - start : 0;
		}
	}

	/**
	 * Runs after an instrumented call. Accessors returning a writer or stream register it, then
	 * return. Tracked write, print and newLine calls pop the depth pushed in methodEnter, and only
	 * the outermost call on a non-binary response hands its arguments to the stream's buffer.
	 */
	public static void methodExit(Object src, String spec, String clazz, String method, String signature, long modifiers, Object[] args, Object ret) {
		if (Agent.DEACTIVATED || Rules.dispatcher_stream_out_disabled.get()) {

			return;
		}
		if (s_computeOverhead) {
			s_postInvocations++;
		}
		long start = s_computeOverhead ? TimerUtils.getThreadCpuTime() : 0;
		try {
                        if (!TransactionDispatcher.isDispatchingStarted() || TransactionDispatcher.isDispatchingSuspended() || TransactionDispatcher.isNonDispatchingThread()) {
                                return;
                        }
                        if (s_callLogger.isDevEnabled()) s_callLogger.dev("StreamOutDispatcher.methodExit: " + clazz + "." + method + signature);
                        if (!JMSAgentClient.isConnected()) {

                                return;
                        }
                        if (TransactionDispatcher.getWeight("HTTP Server") < 8) {

                                return;
                        }
                        // These accessors are handled before the src type check, since src is the
                        // response here and ret is the stream.
                        if (HTTP_SERVLET_RESPONSE.equals(spec)) {
                                if (METHOD_GET_WRITER.equals(method) || METHOD_GET_OS.equals(method)) {
                                        ServletFrame servletFrame = ServletInterceptor.getCurrentServletFrame(false);
                                        if (servletFrame != null) {
                                                servletFrame.setOut(ret);
                                        }
                                        // Without a frame, the returned stream is mapped to src in
                                        // StreamOutInfo's shared map; a null return is never
                                        // stored.
                                        if (servletFrame == null && ret != null) {
                                                // would be nice to visualize this i.e. show a line between http req response frame and the executing Thread
                                                StreamOutInfo.getStreamToResponseMap().put(ret, src);
                                        }
                                        return;
                                }
                        }
                        // getResponseStream and getResponseWriter are accepted only when they
                        // return an OutputStream or a Writer; any other return type falls through
                        // to the write checks below.
                        if ((ret instanceof OutputStream || ret instanceof Writer) && (METHOD_GET_RESP_OS.equals(method) || METHOD_GET_RESP_WRITER.equals(method))) {
                                ServletFrame servletFrame = ServletInterceptor.getCurrentServletFrame(false);
                                if (servletFrame != null) {
                                        servletFrame.setOut(ret);
                                }
                                if (servletFrame == null && ret != null) {
                                        // would be nice to visualize this i.e. show a line between http req response frame and the executing Thread
                                        StreamOutInfo.getStreamToResponseMap().put(ret, src);
                                }
                                return;
                        }
                        // The spec is not checked here; any class's getOut, pushBody or popBody
                        // that returns a Writer is registered the same way.
                        if (ret instanceof Writer && (METHOD_GET_OUT.equals(method) || METHOD_PUSH_BODY.equals(method) || METHOD_POP_BODY.equals(method))) {
                                ServletFrame servletFrame = ServletInterceptor.getCurrentServletFrame(false);
                                if (servletFrame != null) {
                                        servletFrame.setOut(ret);
                                }
                                if (servletFrame == null && ret != null) {
                                        // would be nice to visualize this i.e. show a line between http req response frame and the executing Thread
                                        StreamOutInfo.getStreamToResponseMap().put(ret, src);
                                }
                                return;
                        }
                        // Once the accessor branches are done, only writes on actual output
                        // objects go on, with the same method filter as methodEnter.
                        if (!(src instanceof Writer) && !(src instanceof OutputStream)) {

                                return;
                        }
                        if (!METHOD_WRITE.equals(method) && !METHOD_PRINT.equals(method) && !METHOD_NEWLINE.equals(method)) {

                                return;
                        }
                        // The current frame is looked up again rather than carried over from
                        // methodEnter, which ran as a separate call.
                        ServletFrame servletFrame = ServletInterceptor.getCurrentServletFrame(false);
                        if (s_callLogger.isDevEnabled()) s_callLogger.dev("StreamOutDispatcher.methodExit 1: " + src + "." + method + signature + ": " + (servletFrame != null));
                        boolean fromAsync = false;
                        if (servletFrame == null) {
                                // we did not have a servletFrame on entry but maybe we have one on exit, try
                                fromAsync = true;
                                servletFrame = ServletInterceptor.getStreamFrame(src);
                                if (servletFrame == null) {

                                        return;
                                }
                        }
                        // Without a response there is no encoding or content type to check, so the
                        // call is dropped.
                        HttpServletResponse rsp = servletFrame.getSuperResponse();
                        if (rsp == null) {

                                return;
                        }
                        // The same src, encoding and async flag as in methodEnter lead to the info
                        // whose depth was pushed there.
                        StreamOutInfo info = StreamOutInfo.mapOutput(src, rsp.getCharacterEncoding(), fromAsync);
                        if (info.popDepth() > 0) {
                                // nested/after
                                if (s_callLogger.isDevEnabled()) s_callLogger.dev("StreamOutDispatcher.methodExit 2: popping " + src + "." + method + signature + " data was " + StringUtils.concat(args, "$") + " to " + servletFrame);

                                return; // now we're even
                        }
                        if (s_callLogger.isDevEnabled()) s_callLogger.dev("StreamOutDispatcher.methodExit 3: " + src + "." + method + signature + ": " + (servletFrame != null));
                        // Text responses are buffered; addToBuffer gets only the call's arguments,
                        // unlike the input side, which also passes the return value.
                        if (!ServletUtils.isBinary(rsp)) {
                                String debug = info.addToBuffer(args);
                                if (s_callLogger.isDevEnabled()) s_callLogger.dev("StreamOutDispatcher.methodExit 5: adding " + debug + " i.e. " + StringUtils.concat(args, "$") + " to " + servletFrame);

                                debugBreak(debug);

                                return;
                        }
                        // Binary responses pop their depth but add nothing to the buffer.
                        if (s_callLogger.isDevEnabled()) s_callLogger.dev("StreamOutDispatcher.methodExit 4: binary response, ignoring..." + ServletUtils.getContentType(rsp));
                        return;
		} catch (Throwable t) {

                        // Logged and swallowed as in methodEnter; a failure before popDepth leaves
                        // that push unmatched.
                        Log.getLogger().error("methodExit: " + clazz + "." + method, t);
			return;
		} finally {

		    s_totalPostTime += start != 0 ? TimerUtils.getThreadCpuTime() - start : 0;
		}
	}

	private static void debugBreak(String watch) {
		if (watch.indexOf(s_debug) != -1) {
			return;
		}
	}

	/**
	 * Sets the rule checked first in both hooks, so true makes them return before any counting.
	 */
	public static void setDisabled(boolean f) {
	    Rules.dispatcher_stream_out_disabled.set(f);
	}

	/**
	 * Both hooks read this field more than once per call, so a change takes full effect from the
	 * next call.
	 */
	public static void setComputeOverhead(boolean computeOverhead) {
		s_computeOverhead = computeOverhead;
	}

/*** Overhead computation ***/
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

	/**
	 * Zeros all four counters, so later getOverhead results cover only calls made after this.
	 */
	public static void resetOverhead() {
		s_preInvocations = 0;
		s_totalPreTime = 0;
		s_postInvocations = 0;
		s_totalPostTime = 0;
	}

	public static OverheadStats getOverhead() {
		OverheadStats stat = new OverheadStats();
		stat.PreInvocationCount = s_preInvocations;
		stat.PostInvocationCount = s_postInvocations;
		// Each timed call reads the thread CPU clock twice, so twice the per-read cost is taken
		// off per call. For example, 5 calls totalling 500 at a cost of 20 give 500 − 200 = 300,
		// and a larger cost is clamped to 0.
		stat.PreInvocationTime = Math.max(0, s_totalPreTime - 2*s_preInvocations*(TimerUtils.getThreadCpuTimeOverhead()));
		stat.PostInvocationTime = Math.max(0, s_totalPostTime - 2*s_postInvocations*(TimerUtils.getThreadCpuTimeOverhead()));
		return stat;
	}
}

/*
 * Tracks how a servlet request body is read, using hooks that run before and after calls on
 * request objects, readers and input streams. Both hooks apply the same gates (agent and rule
 * state, dispatch state, JMS connection, an HTTP Server weight of at least 8) and the same choice
 * of read methods, so each depth pushed on a stream's StreamInInfo on entry is popped on exit. On
 * exit, only the outermost tracked read of a non-binary request adds its arguments and result to
 * that stream's buffer, and getReader or getInputStream on the request records the returned object
 * on the current ServletFrame. Optional static counters, shared by all threads, total the thread
 * CPU time spent in both hooks.
 */
package com.obvelor.lisa.remote.transactions.dispatchers;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.Rules;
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
 *
 * Dispatches method calls
 *
 */
public class StreamInDispatcher {

	/**
	 * Used only for dev-level tracing of each hook call; errors are logged through the default
	 * logger instead.
	 */
	private static final Log s_callLogger = Log.getLogger(StreamInDispatcher.class.getName());
	/**
	 * Compared with the spec argument, not with the class of src, so only calls reported under
	 * this interface name count as request accessors.
	 */
	private static final String HTTP_SERVLET_REQUEST = "javax.servlet.http.HttpServletRequest";
	private static final String METHOD_GET_IS = "getInputStream";
	private static final String METHOD_GET_READER = "getReader";
	/**
	 * With no arguments or with three (buffer, offset, length) this name is tracked; the
	 * one-argument overload is not.
	 */
	private static final String METHOD_READ = "read";
	private static final String METHOD_READ_LINE = "readLine";

	private static boolean s_computeOverhead = false;
	/**
	 * Invocation counts and summed CPU times; the hooks update them under the class lock, and the
	 * getters read them without it.
	 */
	private static long s_preInvocations = 0;
	private static long s_totalPreTime = 0;
	private static long s_postInvocations = 0;
	private static long s_totalPostTime = 0;
        private static String s_debug = "xxx";

	/**
	 * Runs before an instrumented call. For a tracked read on a stream while a servlet frame with
	 * a request is current, it pushes one level of depth on the stream's StreamInInfo; every other
	 * case returns without changing tracking state. A return inside the try still runs the finally
	 * block, so skipped calls are timed too.
	 */
	public static void methodEnter(Object src, String spec, String clazz, String method, String signature, long modifiers, Object[] args, Object ret) {
		// Checked before the counters, so calls made while deactivated or disabled are neither
		// counted nor timed.
		if (Agent.DEACTIVATED || Rules.dispatcher_stream_in_disabled.get()) {

			return;
		}
		// The flag is read once into a local, so a change during the call cannot make the finally
		// block time a call whose start was never taken.
		boolean computeOverhead = s_computeOverhead;
		if (computeOverhead) {
			synchronized (StreamInDispatcher.class) {
				s_preInvocations++;
			}
		}
		// Zero when overhead is off; the finally block then adds nothing, so the start value only
		// matters while computeOverhead is set.
		long start = computeOverhead ? TimerUtils.getThreadCpuTime() : 0;
		try {
                        // Dispatching must have started, must not be suspended, and the current
                        // thread must not be excluded from dispatching.
                        if (!TransactionDispatcher.isDispatchingStarted() || TransactionDispatcher.isDispatchingSuspended() || TransactionDispatcher.isNonDispatchingThread()) {
                                return;
                        }
                        if (s_callLogger.isDevEnabled()) s_callLogger.dev("StreamInDispatcher.methodEnter: " + clazz + "." + method + signature);
                        if (!JMSAgentClient.isConnected()) {

                                return;
                        }
                        // A weight of 7 returns here and a weight of 8 or more goes on, matching
                        // the same check in methodExit.
                        if (TransactionDispatcher.getWeight("HTTP Server") < 8) {

                                return;
                        }
                        if (!(src instanceof BufferedReader) && !(src instanceof InputStream)) {

                                return;
                        }
                        // Only read(), read(buf, off, len) and readLine are tracked, as in methodExit,
                        // so other calls on the same stream never push a depth that it would not pop.
                        if (!(METHOD_READ.equals(method) && (args.length == 0 || args.length == 3)) && !METHOD_READ_LINE.equals(method)) {

                                return;
                        }
                        // Without a current frame the read cannot be tied to a request, so it is
                        // ignored.
                        ServletFrame servletFrame = ServletInterceptor.getCurrentServletFrame(false);
                        if (servletFrame == null) {

                                return;
                        }
                        HttpServletRequest req = servletFrame.getSuperRequest();
                        if (req == null) {

                                return;
                        }
                        // methodExit passes the same src and encoding to mapInput, which lets its
                        // popDepth match this push.
                        StreamInInfo info = StreamInInfo.mapInput(src, req.getCharacterEncoding());
                        info.pushDepth();
		} catch (Throwable t) {

                        // Every Throwable is logged and swallowed, so tracking failures never
                        // reach the instrumented caller.
                        Log.getLogger().error("methodEnter: " + clazz + "." + method, t);
			return;
		} finally {

		    if (computeOverhead) {
			long elapsed = TimerUtils.getThreadCpuTime() - start;
			synchronized (StreamInDispatcher.class) {
			    s_totalPreTime += elapsed;
			}
		    }
		}
	}

	/**
	 * Runs after an instrumented call. Request accessors record the reader or stream they returned
	 * on the frame. Tracked reads pop the depth pushed in methodEnter, and only the outermost one
	 * on a non-binary request passes its arguments and return value to the stream's buffer.
	 */
	public static void methodExit(Object src, String spec, String clazz, String method, String signature, long modifiers, Object[] args, Object ret) {
		if (Agent.DEACTIVATED || Rules.dispatcher_stream_in_disabled.get()) {

			return;
		}
		boolean computeOverhead = s_computeOverhead;
		if (computeOverhead) {
			synchronized (StreamInDispatcher.class) {
				s_postInvocations++;
			}
		}
		long start = computeOverhead ? TimerUtils.getThreadCpuTime() : 0;
		try {
                        if (!TransactionDispatcher.isDispatchingStarted() || TransactionDispatcher.isDispatchingSuspended() || TransactionDispatcher.isNonDispatchingThread()) {
                                return;
                        }
                        if (s_callLogger.isDevEnabled())
                                s_callLogger.dev("StreamInDispatcher.methodExit: " + clazz + "." + method + signature);
                        if (!JMSAgentClient.isConnected()) {

                                return;
                        }
                        if (TransactionDispatcher.getWeight("HTTP Server") < 8) {

                                return;
                        }
                        // getReader and getInputStream are handled before the src type check,
                        // since src here is the request, not a stream.
                        if (HTTP_SERVLET_REQUEST.equals(spec)) {
                                if (METHOD_GET_READER.equals(method) || METHOD_GET_IS.equals(method)) {
                                        ServletFrame servletFrame = ServletInterceptor.getCurrentServletFrame(false);
                                        if (servletFrame != null) {
                                                // The returned reader or stream is stored on the
                                                // frame; without a frame the call is dropped.
                                                servletFrame.setIn(ret);
                                        }
                                        return;
                                }
                        }
                        if (!(src instanceof InputStream) && !(src instanceof BufferedReader)) {

                                return;
                        }
                        // Only read() and read(buf, off, len) are buffered; read(buf) with one
                        // argument is left out. methodEnter applies the same filter, so every
                        // pushed depth is popped here.
                        if ((METHOD_READ.equals(method) && (args.length == 0 || args.length == 3)) || METHOD_READ_LINE.equals(method)) {
                                ServletFrame servletFrame = ServletInterceptor.getCurrentServletFrame(false);
                                if (servletFrame == null) {

                                        return;
                                }
                                HttpServletRequest req = servletFrame.getSuperRequest();
                                if (req == null) {

                                        return;
                                }
                                // Only InputStream sources are recorded on the frame here; a
                                // BufferedReader source is left as it is.
                                if (src instanceof InputStream) {
                                        servletFrame.setIn(src);
                                }
                                StreamInInfo info = StreamInInfo.mapInput(src, req.getCharacterEncoding());
                                // A positive depth after popping means this read ran inside
                                // another tracked read on the same stream, so only the outer call
                                // buffers its data.
                                if (info.popDepth() > 0) {

                                        return;
                                }
                                // Reads of binary requests pop their depth but add nothing to the
                                // buffer.
                                if (!ServletUtils.isBinary(req)) {
                                        String debug = info.addToBuffer(args, ret);

					debugBreak(debug);

                                        return;
                                }
                        }
		} catch (Throwable t) {
                        // Logged and swallowed as in methodEnter; the depth pop may be skipped if
                        // the failure came before it.
                        Log.getLogger().error("methodExit: " + clazz + "." + method, t);
			return;
		} finally {

		    if (computeOverhead) {
			long elapsed = TimerUtils.getThreadCpuTime() - start;
			synchronized (StreamInDispatcher.class) {
			    s_totalPostTime += elapsed;
			}
		    }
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
	    Rules.dispatcher_stream_in_disabled.set(f);
	}

	/**
	 * Takes effect at the next hook call, because each call reads the flag once when it starts.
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
		// off per call. For example, a total of 1000 over 10 calls at a cost of 30 gives 1000 −
		// 600 = 400, and at a cost of 60 the result is clamped to 0.
		stat.PreInvocationTime = Math.max(0, s_totalPreTime - 2*s_preInvocations*(TimerUtils.getThreadCpuTimeOverhead()));
		stat.PostInvocationTime = Math.max(0, s_totalPostTime - 2*s_postInvocations*(TimerUtils.getThreadCpuTimeOverhead()));
		return stat;
	}
}

/*
 * Serves as a static hook target that instrumented HTTP URL connections and their streams call on
 * method entry and exit, and turns those calls into transaction-frame data. When connect,
 * getInputStream or getOutputStream runs on an HttpURLConnection, methodEnter finds or builds a
 * synthetic child frame under the current frame and tags the request with frame headers.
 * methodExit then copies socket endpoints onto that frame and links the returned stream, or the
 * connection itself, to the frame's URLStream accumulator. Later read and write calls find that
 * accumulator in the shared maps: methodEnter pushes a depth and methodExit pops it and feeds the
 * bytes. Links only exist after a connection call has exited, so stream calls before that are not
 * matched.
 */
package com.obvelor.lisa.remote.transactions.dispatchers;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.IHotSwapper;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.profiler.OverheadStats;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.HttpClientAccumulator;
import com.obvelor.lisa.remote.transactions.trackers.IAccumulator;
import com.obvelor.lisa.remote.transactions.trackers.SocketMessage;
import com.obvelor.lisa.remote.transactions.trackers.URLStream;
import com.obvelor.lisa.remote.utils.ClassUtils;
import com.obvelor.lisa.remote.utils.IdentityWeakReferenceMap;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.TimerUtils;
import com.obvelor.lisa.remote.utils.UUID;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class URLDispatcher {

    /**
     * Gates the per-call trace messages, which are built only when dev logging is enabled.
     */
    private static final Log s_callLogger = Log.getLogger(URLDispatcher.class.getName());

    // stream classes
    private static final String CLASS_HTTP_OUTPUT_STREAM = "sun.net.www.protocol.http.HttpURLConnection$StreamingOutputStream";
    /**
     * The streaming output stream and the HttpInputStream are inner classes of the connection, so
     * their accumulator is found through the enclosing connection. The chunked and poster streams
     * are looked up by the stream object itself.
     */
    private static final String CLASS_HTTP_INPUT_STREAM = "sun.net.www.protocol.http.HttpURLConnection$HttpInputStream";
    private static final String CLASS_HTTP_CHUNKED_OUTPUT_STREAM = "sun.net.www.http.ChunkedOutputStream";
    private static final String CLASS_HTTP_CHUNKED_INPUT_STREAM = "sun.net.www.http.ChunkedInputStream";
    private static final String CLASS_HTTP_POSTER_OUTPUT_STREAM = "sun.net.www.http.PosterOutputStream";

    // method names
    private static final String METHOD_READ = "read";
    /**
     * Compared against the intercepted method name, so one hook entry point can serve every
     * intercepted class.
     */
    private static final String METHOD_WRITE = "write";
    private static final String METHOD_HTTP_CONNECT = "connect";
    private static final String METHOD_HTTP_GET_INPUT_STREAM = "getInputStream";
    private static final String METHOD_HTTP_GET_OUTPUT_STREAM = "getOutputStream";

    /**
     * While false, no invocations are counted and start stays 0, so the finally blocks add nothing
     * to the time totals.
     */
    private static boolean s_computeOverhead = false;

    /**
     * Totals read by getOverhead and cleared by resetOverhead; the time totals hold thread CPU
     * time spent inside the hooks.
     */
    private static long s_preInvocations = 0L;
    private static long s_totalPreTime = 0L;
    private static long s_postInvocations = 0L;
    private static long s_totalPostTime = 0L;

    // map streams to accumulators
    private static final Map s_streamToAccumulator = Collections.synchronizedMap(new IdentityWeakReferenceMap());

    // map connections to accumulators
    private static final Map s_connToAccumulator = Collections.synchronizedMap(new IdentityWeakReferenceMap());

    /**
     * Holds the names of non-JDK stream classes already sent to the hot swapper. Because add
     * returns false for a name already present, interception is requested once per class. Read and
     * write calls on these classes are then routed through s_streamToAccumulator.
     */
    private static final Set s_instrumentedStreams = Collections.synchronizedSet(new HashSet());

    // map http client input streams to their accumulators
    private static final Map s_httpStreamsToMethods = Collections.synchronizedMap(new IdentityWeakReferenceMap());

    /**
     * @param src        source of the call
     * @param spec       instrumented class specification
     * @param clazz      fully qualified class name
     * @param method     method name
     * @param signature  method signature
     * @param modifiers  method modifiers
     * @param args       method arguments
     * @param ret        method return
     */
    public static void methodEnter(Object src,
                                   String spec, String clazz, String method, String signature,
                                   long modifiers, Object[] args, Object ret) {
        // Deactivation and the disable rule are checked before counting, so calls rejected here
        // never appear in the overhead counters.
        if (Agent.DEACTIVATED) return;
        if (Rules.dispatcher_url_disabled.get()) return;

        if (s_computeOverhead) {
            s_preInvocations += 1;
        }
        // Early returns inside the try still pass through the finally, so time for rejected calls
        // past this point is still added to the total.
        long start = s_computeOverhead ? TimerUtils.getThreadCpuTime() : 0L;
        try {
            if (!TransactionDispatcher.isDispatchingStarted()) return;
            if (TransactionDispatcher.isDispatchingSuspended()) return;

            if (TransactionDispatcher.isNonDispatchingThread()) {
                return;
            }

            if (s_callLogger.isDevEnabled()) {
                s_callLogger.dev("URLDispatcher.methodEnter: " + clazz + "." + method + signature);
            }

            // if Jms Agent Client is not connected, no recording
            if (!JMSAgentClient.isConnected()) {
                return;
            }

            // if the HTTP Client dispatch weight is too low, no recording
            if (TransactionDispatcher.getWeight("HTTP Client") < 4) {
                // A weight below 4 stops all recording. From 4 to 7 only connection frames are
                // built, and byte-level stream tracking needs 8 or more.
                return;
            }
            if (src instanceof URLConnection) {
                TransactionDispatcher.setProtocolHint(20);
                if (src instanceof HttpURLConnection) {
                    // Create a synthetic frame for the connection
                    if (METHOD_HTTP_GET_INPUT_STREAM.equals(method) || METHOD_HTTP_GET_OUTPUT_STREAM.equals(method) || METHOD_HTTP_CONNECT.equals(method)) {
                        // Without a current frame nothing is built, and methodExit will then have
                        // no synthetic frame for this connection.
                        TransactionFrame parent = TransactionDispatcher.getCurrentFrame();
                        HttpURLConnection con = (HttpURLConnection) src;
                        if (parent != null) {
                            // connect, getOutputStream and getInputStream on one connection can
                            // each reach this point. Searching first means the first call builds
                            // the frame and the next two reuse it, instead of adding three
                            // children.
                            TransactionFrame frame = findSyntheticFrame(parent, con);
                            if (frame == null) {
                                frame = buildSyntheticFrame(parent, con);
                                frame.setAccumulator(new URLStream(frame));
                                try {
                                	String frameId = UUID.newUUID();
                                	String sessionId = parent.getRootSessionId();
                                    // pass the frame id along with the request
                                    con.setRequestProperty("lisaFrameID", frameId);
                                    if (sessionId != null) {
                                        con.setRequestProperty("lisaFrameSessionId", sessionId);
                                    }
                                    frame.setFrameId(frameId);
                                    frame.setInstrumented(true);
                                } catch (Exception ignore) {
                                }
                            }
                        }
                    }
                }
            }

            // Below 8, stream reads and writes are not tracked even though connection frames were
            // handled above.
            if (TransactionDispatcher.getWeight("HTTP Client") < 8) {
                return;
            }

            if (CLASS_HTTP_OUTPUT_STREAM.equals(spec) && METHOD_WRITE.equals(method)) {
                // getEnclosingInstance yields the owning connection of the inner stream class,
                // which is the key methodExit stored in s_connToAccumulator.
                URLConnection conn = (URLConnection) ClassUtils.getEnclosingInstance(src);
                URLStream urls = conn != null ? (URLStream) s_connToAccumulator.get(conn) : null;
                if (urls != null) {
                    // Each push here is matched by a pop in methodExit for the same stream and
                    // method.
                    urls.pushWriteDepth();
                }
            }

            // && binds tighter than ||, so the null check on src guards only the set lookup. The
            // whole group is then combined with the write-method test.
            if ((CLASS_HTTP_CHUNKED_OUTPUT_STREAM.equals(spec) || CLASS_HTTP_POSTER_OUTPUT_STREAM.equals(spec) || src != null && s_instrumentedStreams.contains(src.getClass().getName())) && METHOD_WRITE.equals(method)) {
                URLStream urls = (URLStream) s_streamToAccumulator.get(src);
                if (urls != null) {
                    urls.pushWriteDepth();
                }
            }

            if (CLASS_HTTP_INPUT_STREAM.equals(spec) && METHOD_READ.equals(method)) {
                URLConnection conn = (URLConnection) ClassUtils.getEnclosingInstance(src);
                URLStream urls = conn != null ? (URLStream) s_connToAccumulator.get(conn) : null;
                if (urls != null) {
                    urls.pushReadDepth();
                }
            }

            // Same grouping as the write case: chunked input streams and hot-swapped classes are
            // keyed by the stream itself.
            if ((CLASS_HTTP_CHUNKED_INPUT_STREAM.equals(spec) || src != null && s_instrumentedStreams.contains(src.getClass().getName())) && METHOD_READ.equals(method)) {
                URLStream urls = (URLStream) s_streamToAccumulator.get(src);
                if (urls != null) {
                    urls.pushReadDepth();
                }
            }
        } catch (Throwable t) {
            Log.getLogger().error("methodEnter: " + clazz + "." + method, t);
        } finally {
            s_totalPreTime += (start != 0L ? (TimerUtils.getThreadCpuTime() - start) : 0L);
        }
    }


    /**
     * @param src        source of the call
     * @param spec       instrumented class specification
     * @param clazz      fully qualified class name
     * @param method     method name
     * @param signature  method signature
     * @param modifiers  method modifiers
     * @param args       method arguments
     * @param ret        method return
     */
    public static void methodExit(Object src,
                                  String spec, String clazz, String method, String signature,
                                  long modifiers, Object[] args, Object ret) {
        // Entry checks mirror methodEnter so that every pop here follows a push made under the
        // same conditions.
        if (Agent.DEACTIVATED) return;
        if (Rules.dispatcher_url_disabled.get()) return;

        if (s_computeOverhead) {
            s_postInvocations += 1;
        }
        long start = s_computeOverhead ? TimerUtils.getThreadCpuTime() : 0L;
        try {
            if (!TransactionDispatcher.isDispatchingStarted()) return;
            if (TransactionDispatcher.isDispatchingSuspended()) return;

            if (TransactionDispatcher.isNonDispatchingThread()) {
                return;
            }

            if (s_callLogger.isDevEnabled()) {
                s_callLogger.dev("URLDispatcher.methodExit: " + clazz + "." + method + signature);
            }

            // if Jms Agent Client is not connected, no recording
            if (!JMSAgentClient.isConnected()) {
                return;
            }

            // if the HTTP Client dispatch weight is too low, no recording
            if (TransactionDispatcher.getWeight("HTTP Client") < 4) {
                return;
            }

            if (src instanceof URLConnection) {
                if (src instanceof HttpURLConnection) {
                    if (METHOD_HTTP_GET_INPUT_STREAM.equals(method) || METHOD_HTTP_GET_OUTPUT_STREAM.equals(method) || METHOD_HTTP_CONNECT.equals(method)) {

                        // Instrument InputStream or OutputStream subclass
                        if (ret != null) {
                            String cname = ret.getClass().getName();
                            if (!cname.startsWith("java") && !cname.startsWith("sun") && s_instrumentedStreams.add(cname)) {
                                IHotSwapper hs = Agent.getInstance().getHotSwapper();
                                if (ret instanceof java.io.OutputStream) {
                                    hs.intercept("com.obvelor.lisa.remote.transactions.dispatchers.URLDispatcher", cname, METHOD_WRITE, "(I)V");
                                    hs.intercept("com.obvelor.lisa.remote.transactions.dispatchers.URLDispatcher", cname, METHOD_WRITE, "([BII)V");
                                }
                                if (ret instanceof java.io.InputStream) {
                                    hs.intercept("com.obvelor.lisa.remote.transactions.dispatchers.URLDispatcher", cname, METHOD_READ, "()I");
                                    hs.intercept("com.obvelor.lisa.remote.transactions.dispatchers.URLDispatcher", cname, METHOD_READ, "([BII)I");
                                }
                            }
                        }

                        // If a synthetic frame exists for this connection, the endpoint data and
                        // stream link go to it. Otherwise they go to the current frame itself.
                        TransactionFrame frame = TransactionDispatcher.getCurrentFrame();
                        HttpURLConnection con = (HttpURLConnection) src;
                        if (frame != null) {
                            TransactionFrame synthetic = findSyntheticFrame(frame, con);
                            if (synthetic != null) {
                                frame = synthetic;
                            }
                            // Endpoints come from the most recent socket send, which is assumed to
                            // be this connection's request.
                            SocketMessage msg = SocketMessage.getLastSend();
                            frame.setLocalIP(msg.getLocalIP());
                            frame.setLocalPort(msg.getLocalPort());
                            frame.setRemoteIP(msg.getRemoteIP());
                            frame.setRemotePort(msg.getRemotePort());
                            frame.setOutgoing(true);
                            // An instrumented frame keeps the id sent in the lisaFrameID header.
                            // Otherwise a non-empty last message supplies its send hash as the id.
                            if (!frame.isInstrumented() && !msg.isEmpty()) {
                                frame.setFrameId(msg.sendHash());
                            }

                            // Link the stream to the frame
                            URLStream urls = (URLStream) frame.getAccumulator();
                            // The JDK inner streams are keyed by connection because their hooks
                            // reach the accumulator via the enclosing instance. Any other stream
                            // object is keyed by itself.
                            if (ret != null && urls != null) {
                                if (CLASS_HTTP_OUTPUT_STREAM.equals(ret.getClass().getName())) {
                                    s_connToAccumulator.put(src, urls);
                                } else if (CLASS_HTTP_INPUT_STREAM.equals(ret.getClass().getName())) {
                                    s_connToAccumulator.put(src, urls);
                                } else {
                                    s_streamToAccumulator.put(ret, urls);
                                }
                            }

                            // Dispatching is suspended while extract works on the connection, so
                            // the hooks return early at the suspension check instead of recording
                            // extract's own calls. The finally resumes dispatching even if extract
                            // throws.
                            if (METHOD_HTTP_GET_INPUT_STREAM.equals(method)) {
                                TransactionDispatcher.suspendDispatching(true);
                                try {
                                    urls.extract(con);
                                } finally {
                                    TransactionDispatcher.suspendDispatching(false);
                                }
                            }
                        }
                    }
                }
            }

            if (TransactionDispatcher.getWeight("HTTP Client") < 8) {
                return;
            }

            if (CLASS_HTTP_OUTPUT_STREAM.equals(spec) && METHOD_WRITE.equals(method)) {
                URLConnection conn = (URLConnection) ClassUtils.getEnclosingInstance(src);
                URLStream urls = conn != null ? (URLStream) s_connToAccumulator.get(conn) : null;
                if (urls != null) {
                    urls.popWriteDepth();
                    // The argument count tells the two intercepted overloads apart: one argument
                    // is write(int) and three are write(byte[], offset, length).
                    if (args.length == 1) {
                        urls.write(((Integer) args[0]).intValue());
                    }
                    if (args.length == 3) {
                        urls.write((byte[]) args[0], ((Integer) args[1]).intValue(), ((Integer) args[2]).intValue());
                    }
                }
            }

            if ((CLASS_HTTP_CHUNKED_OUTPUT_STREAM.equals(spec) || CLASS_HTTP_POSTER_OUTPUT_STREAM.equals(spec) || src != null && s_instrumentedStreams.contains(src.getClass().getName())) && METHOD_WRITE.equals(method)) {
                URLStream urls = (URLStream) s_streamToAccumulator.get(src);
                if (urls != null) {
                    urls.popWriteDepth();
                    if (args.length == 1) {
                        urls.write(((Integer) args[0]).intValue());
                    }
                    if (args.length == 3) {
                        urls.write((byte[]) args[0], ((Integer) args[1]).intValue(), ((Integer) args[2]).intValue());
                    }
                }
            }

            // Get the enclosing instance of the http stream
            if (CLASS_HTTP_INPUT_STREAM.equals(spec) && METHOD_READ.equals(method)) {
                URLConnection conn = (URLConnection) ClassUtils.getEnclosingInstance(src);
                URLStream urls = conn != null ? (URLStream) s_connToAccumulator.get(conn) : null;
                if (urls != null) {
                    urls.popReadDepth();
                    // For read() the return value is the byte. For read(byte[], off, len) the
                    // return value is passed as the count instead of len. For example, read(buf,
                    // 0, 8192) returning 512 records 512 bytes from offset 0, and an end-of-stream
                    // -1 is passed on as returned.
                    if (args.length == 0) {
                        urls.read(((Integer) ret).intValue());
                    }
                    if (args.length == 3) {
                        urls.read((byte[]) args[0], ((Integer) args[1]).intValue(), ((Integer) ret).intValue());
                    }
                }
            }

            // Same handling for chunked input streams and hot-swapped input classes, looked up by
            // the stream object.
            if ((CLASS_HTTP_CHUNKED_INPUT_STREAM.equals(spec) || src != null && s_instrumentedStreams.contains(src.getClass().getName())) && METHOD_READ.equals(method)) {
                URLStream urls = (URLStream) s_streamToAccumulator.get(src);
                if (urls != null) {
                    urls.popReadDepth();
                    if (args.length == 0) {
                        urls.read(((Integer) ret).intValue());
                    }
                    if (args.length == 3) {
                        urls.read((byte[]) args[0], ((Integer) args[1]).intValue(), ((Integer) ret).intValue());
                    }
                }
            }

            // Feed reads on mapped http client streams to their accumulator
            if ((src instanceof InputStream) && METHOD_READ.equals(method)) {

                HttpClientAccumulator acc = (HttpClientAccumulator) s_httpStreamsToMethods.get(src);
                if (acc != null) {
                    if (args.length == 0) {
                        acc.read(((Integer) ret).intValue());
                    }
                    if (args.length == 3) {
                        byte[] bytes = (byte[]) args[0];
                        int offset = (Integer) args[1];
                        int read = (Integer) ret;
                        acc.read(bytes, offset, read);
                    }
                }
            }
        } catch (Throwable t) {
            // Catching Throwable keeps any failure in the hook from propagating into the
            // application's call.
            Log.getLogger().error("methodExit: " + clazz + "." + method, t);
        } finally {
        	s_totalPostTime += (start != 0L ? (TimerUtils.getThreadCpuTime() - start) : 0L);
        }
    }


    /**
     * The new child takes over the parent's frame id, and the parent gets a fresh UUID and is
     * marked not outgoing. For example, a parent with id A ends with a new id B, and the child,
     * marked outgoing, carries A. The outgoing identity therefore moves from the parent to the
     * connection's frame.
     */
    private static TransactionFrame buildSyntheticFrame(TransactionFrame parent, URLConnection conn) {
        TransactionFrame synthetic = new TransactionFrame(true);
        synthetic.setFrameId(parent.getFrameId());
        parent.setFrameId(UUID.newUUID());
        parent.setOutgoing(false);
        synthetic.setParent(parent);
        parent.getChildren().add(synthetic);
        synthetic.setLightWeight(true);
        synthetic.setCategory(TransactionFrame.CATEGORY_WEB_HTTP);
        synthetic.setAgentGuid(parent.getAgentGuid());
        // The duration fields receive the current wall-clock and thread CPU readings, not elapsed
        // times.
        synthetic.setTime(System.currentTimeMillis());
        synthetic.setClockDuration(TimerUtils.getWallClockTime());
        synthetic.setCpuDuration(TimerUtils.getThreadCpuTime());
        synthetic.setRequest(parent.getSentData());
        synthetic.setResponse(parent.getReceivedData());
        synthetic.setSessionId(parent.getRootSessionId());
        synthetic.setOutgoing(true);
        synthetic.setLocalAddress(parent.getLocalAddress());
        synthetic.setRemoteAddress(parent.getRemoteAddress());
        // The connection stored here is what findSyntheticFrame compares by reference to recognise
        // the frame later.
        synthetic.setRealSrc(conn);
        synthetic.setSpec(URLConnection.class.getName());
        synthetic.setClassName(conn.getClass().getName());
        synthetic.setMethod("synthetic");
        synthetic.setSignature("(Ljava/net/URL;)V");
        return synthetic;
    }

    /**
     * Scans the parent's children in order and returns the first one whose real source is this
     * exact connection object. It returns null when there are no children or no match.
     */
    private static TransactionFrame findSyntheticFrame(TransactionFrame parent, URLConnection conn) {
        Iterator i = parent.getChildren().iterator();
        while (i.hasNext()) {
            TransactionFrame frame = (TransactionFrame) i.next();
            if (frame.getRealSrc() == conn) {
                return frame;
            }
        }
        return null;
    }

    /**
     * Registers a stream for the read-feeding block at the end of methodExit. A second call for
     * the same stream replaces the earlier accumulator.
     */
    public static void mapStream(InputStream is, IAccumulator acc) {
        s_httpStreamsToMethods.put(is, acc);
    }

    /**
     * Sets the rule flag that both hooks check first, so disabling takes effect on the next
     * intercepted call.
     */
    public static void setDisabled(boolean disabled) {
        Rules.dispatcher_url_disabled.set(disabled);
    }

    /**
     * Changing the flag does not clear the counters; call resetOverhead to start a fresh
     * measurement.
     */
    public static void setComputeOverhead(boolean computeOverhead) {
        s_computeOverhead = computeOverhead;
    }

    /**
     * Raw totals with no correction for timer cost; getOverhead applies that correction.
     */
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
     * Clears all four counters.
     */
    public static void resetOverhead() {
        s_preInvocations = 0L;
    	s_totalPreTime = 0L;
    	s_postInvocations = 0L;
    	s_totalPostTime = 0L;
    }
    
    /**
     * Each measured invocation makes two thread CPU time readings, so twice the per-reading cost
     * is subtracted for every invocation, with the result floored at zero. For example, a total of
     * 5000 over 100 invocations at a cost of 10 per reading gives 5000 - 2000 = 3000.
     */
    public static OverheadStats getOverhead() {
    	OverheadStats stat = new OverheadStats();
    	stat.PreInvocationCount = s_preInvocations;
    	stat.PostInvocationCount = s_postInvocations;
        stat.PreInvocationTime = Math.max(0L, s_totalPreTime - (2L * s_preInvocations * TimerUtils.getThreadCpuTimeOverhead()));
        stat.PostInvocationTime = Math.max(0L, s_totalPostTime - (2L * s_postInvocations * TimerUtils.getThreadCpuTimeOverhead()));
        return stat;
    }
}

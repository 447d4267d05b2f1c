/*
 * Sits between an HTTP client and a server, parsing request and response bytes as they pass,
 * rewriting them for forwarding and recording each exchange as a Transaction. Request bytes go
 * through handleRequestChunk into requestPipe. Each request line starts a TxnData that is queued
 * in txnDataQueue, and its headers are filtered and its body re-framed into the bytes sent on.
 * Response bytes go through handleResponseChunk into responsePipe and attach to the head of that
 * queue, or to responseHolder when there is no handler; a complete response publishes its
 * transaction to the handler. deadPipe stops all parsing after a header error, completedResponse
 * lets a request that finishes late publish a response that finished early, and responseLock keeps
 * response completion and cleanup from overlapping.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.ca.devtest.util.compression.DeflateUtils;
import com.ca.devtest.util.compression.GzipUtils;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.http.HttpClientConstants;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.util.ByteUtils;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Coordinator {

    private static final Logger log = LoggerFactory.getLogger(Coordinator.class);
    /**
     * Package-visible so other classes here can share it; it receives the hex dumps of every chunk
     * and the request and response completion events, each tagged with thread, time and
     * COORDINATOR_ID.
     */
    static final Logger VSE_RECORDER = LoggerFactory.getLogger("VSE_RECORDER");
    @NonNls
    private static final String SET_COOKIE_HEADER_NAME = "Set-Cookie";
    @NonNls
    private static final String SET_COOKIE2_HEADER_NAME = "Set-Cookie2";
    @NonNls
    private static final String SECURE_ATTRIBUTE_MATCH = ".+;\\s*Secure\\s*|.+;\\s*Secure\\s*;.*";
    @NonNls
    private static final String SECURE_ATTRIBUTE_REPLACE = ";\\s*Secure\\s*";
    @NonNls
    private static final String CONNECTION_CLOSE = "close";

    private static final byte[] HEADER_SEPARATOR = toByteArray(": ");
    @NonNls
    private static final byte[] CRLF = toByteArray("\r\n");
    /**
     * Closes the one chunk written before it with CRLF, then writes the zero-length last chunk and
     * the final CRLF, so a body re-framed as a single chunk also ends the chunked stream.
     */
    @NonNls
    private static final byte[] CHUNKING_COMPLETE = toByteArray("\r\n0\r\n\r\n");
    /**
     * Written into the forwarded request just before the blank line that ends its headers, while
     * any Cache-Control header from the client is dropped.
     */
    @NonNls
    private static final String[] CACHE_CONTROL_HEADER = new String[]{"Cache-Control", "no-cache"};

    /**
     * Values stored under the "WasGzip" response metadata key to record how the captured body was
     * originally encoded.
     */
    @NonNls
    public static final String WAS_GZIP_HEADER_GZIP_VALUE = "gzip";
    @NonNls
    public static final String WAS_GZIP_HEADER_GZIP_VALUE_ALT = "true";
    @NonNls
    public static final String WAS_GZIP_HEADER_DEFLATE_VALUE = "deflate";
    @NonNls
    public static final String WAS_GZIP_HEADER_DEFLATE_NOWRAP_VALUE = "deflate-nowrap";

    private HttpProtocolHandler protocolHandler;

    /**
     * Transactions whose request line has been seen and that have not yet been published or taken,
     * oldest first; responses always attach to the head. Only created when there is a protocol
     * handler.
     */
    private Queue<TxnData> txnDataQueue;
    /**
     * Transaction whose request is being parsed right now; cleared once its full body has been
     * forwarded.
     */
    private TxnData mostRecent;

    private Request request;
    /**
     * Raw copy of the request, made only when the handler does not parse transactions; it becomes
     * the request body at completion.
     */
    private ByteArrayOutputStream unparsedRequest;
    private HttpPipe requestPipe;
    /**
     * Set when the request has a Transfer-Encoding other than identity, which makes the body go
     * out re-framed as one chunk.
     */
    private boolean requestChunked;
    private Lock responseLock;

    private TxnData responseHolder; // used when the protocol hasn't seen a request

    private Response response;
    private ByteArrayOutputStream unparsedResponse;
    private HttpPipe responsePipe;
    /**
     * Response that completed while no transaction was queued for it; completeRequest publishes
     * once it sees this set, and the no-handler mode exposes it through getCompletedResponse.
     */
    private Response completedResponse;

    /**
     * Set after a header parse error; both chunk handlers then return their input bytes unchanged
     * until reset clears it.
     */
    private boolean deadPipe;
    /**
     * True after headers carrying an Expect header were forwarded without their body, so the next
     * bytes received are read as that body.
     */
    private boolean expectHeaderStoredWaitingForBody = false;

    private TestExec testExec;
    private boolean responseChunked = false;
    private boolean oneWaySSL = false;
    private boolean publishTransaction = true;

    private static int VSE_TRUNCATE_AT;
    static Integer COUNTER;
    static Object COUNTER_LOCK;
    private final int COORDINATOR_ID;

    static {
        // With trace logging on, the property gives the limit and zero or below means no limit
        // (Integer.MAX_VALUE); with trace off the limit is 0.
        if (log.isTraceEnabled()) {
            VSE_TRUNCATE_AT = StrUtil.safeIntValue(System.getProperty("vse.log.trace.truncate.response.at", "0"), 0);
            if (VSE_TRUNCATE_AT <= 0) {
                VSE_TRUNCATE_AT = Integer.MAX_VALUE;
            }
        } else {
            VSE_TRUNCATE_AT = 0;
        }

        // Shared source of COORDINATOR_ID values; each constructor reads and bumps it under
        // COUNTER_LOCK.
        COUNTER = 0;
        COUNTER_LOCK = new Object();
    }

    /**
     * Builds a coordinator with no handler and no test run, so only responses are tracked, and
     * stores the one-way SSL flag that isOneWaySSL falls back to.
     */
    Coordinator(boolean oneWaySSL) {
        this(null, null);
        this.oneWaySSL = oneWaySSL;
    }

    public Coordinator(HttpProtocolHandler protocolHandler, TestExec exec) {
        this(protocolHandler, exec, true);
    }

    /**
     * @param publish Set to {@code true} if the protocol handler is not handling processing of the responses and the
     *                coordinator will be responsible for publishing the transaction.  Otherwise, the protocol handler
     *                will perform this task when it picks the response up.
     */
    public Coordinator(HttpProtocolHandler protocolHandler, TestExec exec, boolean publish) {
        this.protocolHandler = protocolHandler;
        this.testExec = exec;

        mostRecent = null;
        request = null;
        requestChunked = false;
        response = null;
        completedResponse = null;
        deadPipe = false;

        // Without a handler a holder transaction is ready for the first response, and txnDataQueue
        // and requestPipe stay null; the request path and completeAndGetTransaction dereference
        // them, so they need a handler.
        if (protocolHandler == null) {
            responseHolder = new TxnData();
        } else {
            txnDataQueue = new ConcurrentLinkedQueue<>();
            requestPipe = new HttpPipe(true);
        }

        responsePipe = new HttpPipe(false);
        responseLock = new ReentrantLock();

        publishTransaction = publish;

        // Read-then-increment under the lock gives each coordinator a distinct id in creation
        // order, starting at 0.
        synchronized (Coordinator.COUNTER_LOCK) {
            Integer i = Coordinator.COUNTER;
            COUNTER = Coordinator.COUNTER + 1;
            COORDINATOR_ID = i;
        }
    }

    /**
     * Feeds the whole array in streaming mode and drops the rewritten bytes; the public overload
     * returns them and reads only the first requestBytesRead bytes.
     */
    void handleRequestChunk(byte[] requestbytes, boolean isSSL) {
        handleRequestChunk(requestbytes, requestbytes.length, isSSL, true);
    }

    public byte[] handleRequestChunk(byte[] requestbytes, int requestBytesRead, boolean isSSL) {
        return handleRequestChunk(requestbytes, requestBytesRead, isSSL, false);
    }

    private byte[] handleRequestChunk(byte[] requestbytes, int requestBytesRead, boolean isSSL, boolean streamingMode) {
        // Once parsing has failed the caller's buffer is handed back as is, including any bytes
        // past the count that was read.
        if (deadPipe) {
            return requestbytes;
        }
        if (VSE_RECORDER.isDebugEnabled()) {
            if (requestbytes != null) {
                VSE_RECORDER.debug("Thread " + Thread.currentThread().getId() + " " + System.currentTimeMillis() +
                                           " COORDINATOR ID: " + COORDINATOR_ID +
                                           " Request Chunk Received.  Size: " + requestBytesRead + ".  Bytes:\n" +
                                           ByteUtils.getPrettyPrintBytesToHexString(
                                                   requestbytes == null ? new byte[0] : Arrays.copyOfRange(
                                                           requestbytes, 0, requestBytesRead), "cp1252"));
            }
        }

        // Collects the rewritten request bytes to send to the server; several pipelined requests
        // in one chunk all land here, in order.
        ByteArrayOutputStream forward = new ByteArrayOutputStream();
        boolean containsExpectHeader = false;
        requestPipe.addData(requestbytes, requestBytesRead, streamingMode);
        // Forces the pipe out of header state so the body that follows a forwarded Expect header
        // is not parsed as a new request line or headers.
        if (expectHeaderStoredWaitingForBody) {
            requestPipe.setInHeader(false);
        }

        try {
            // Each pass can start a transaction, consume one header, or forward a finished
            // request, so the loop walks through every complete request in the buffered data.
            while (!deadPipe && requestPipe.hasData()) {
                if (request == null) {
                    String line = requestPipe.getNextLine();
                    // A null line means the request line is not complete yet; blank lines between
                    // requests are skipped.
                    if (line == null) {
                        break;
                    } else if (line.trim().length() == 0) { // NOSONAR not worth replacing with removeEmptyStrings
                        continue;
                    }

                    createNextTransaction(line, forward);
                }

                if (requestPipe.isInHeader()) {
                    String[] nv = requestPipe.getNextHeader();
                    // A null header either means more bytes are needed or, when the pipe reports
                    // an error, that the connection can no longer be parsed.
                    if (nv == null) {
                        deadPipe = requestPipe.getError() != null;
                        if (deadPipe) {
                            log.error("A failure occurred parsing request headers.  Transactions on this connection can no longer be recorded.");
                        }
                        break;
                    } else {
                        handleRequestHeader(nv, isSSL, forward, testExec);
                        // Only an Expect header seen in this call counts, and not while a body is
                        // already awaited, so the headers are forwarded early only once per
                        // request.
                        if (nv.length > 0 && "Expect".equalsIgnoreCase(nv[0]) &&
                                !expectHeaderStoredWaitingForBody) {
                            containsExpectHeader = true;
                        }
                    }
                }

                if (!requestPipe.isInHeader()) {
                    boolean haveFullContent = requestPipe.hasFullContent();

                    if (!haveFullContent) {
                        // With an Expect header, forward what we have without waiting for the body
                        if (containsExpectHeader && requestPipe.remaining() == 0) {
                            if (VSE_RECORDER.isDebugEnabled()) {
                                VSE_RECORDER.debug("Thread " + Thread.currentThread().getId() + " " +
                                                           System.currentTimeMillis() + " COORDINATOR ID: " +
                                                           COORDINATOR_ID +
                                                           " Request Completed, received only header with Expect parameter");
                            }
                            forwardRequestBytesToTarget(forward);

                            expectHeaderStoredWaitingForBody = true;

                            // Goes back to the loop test, which decides whether any buffered data
                            // is still left to parse.
                            continue;
                        } else {
                            break;
                        }
                    } else {
                        if (VSE_RECORDER.isDebugEnabled()) {
                            VSE_RECORDER.debug("Thread " + Thread.currentThread().getId() + " " +
                                                       System.currentTimeMillis() + " COORDINATOR ID: " +
                                                       COORDINATOR_ID + " Request Completed, full content received");
                        }
                        completeRequest(forward);
                        expectHeaderStoredWaitingForBody = false;
                    }
                }
            }
        } catch (Throwable t) {
            // Do not propagate the error to the caller
            log.error(ModuleVSE.resources.get("Coordinator.Error.Request"), t);
            if (protocolHandler != null) {
                protocolHandler.postException(ModuleVSE.resources.get("Coordinator.Error.Request"), t);
            }
            // Returns null instead of partial bytes, so callers of the public overload must expect
            // null after an internal error.
            return null;
        }

        return forward.toByteArray();
    }

    /**
     * When a response arrived before any request, the held transaction is adopted so that response
     * and this request end up in one transaction.
     */
    private void createNextTransaction(String line, ByteArrayOutputStream forward) throws Exception {
        if (protocolHandler == null || responseHolder == null) {
            mostRecent = new TxnData();
        } else {
            mostRecent = responseHolder;
            responseHolder = null;
        }
        request = mostRecent.createRequest();

        // A raw copy of the request is kept only when a handler exists and does not want parsed
        // transactions.
        if (protocolHandler == null || protocolHandler.shouldParseTransactions()) {
            unparsedRequest = null;
        } else {
            unparsedRequest = new ByteArrayOutputStream();
            unparsedRequest.write(toByteArray(line));
            unparsedRequest.write(CRLF);
        }

        HttpProtocolHandler.parseHTTPRequestLine(request, line);

        // Responses to HEAD carry no body even when their headers give a length, so the response
        // pipe is told not to wait for one.
        if ("HEAD".equalsIgnoreCase(request.getMetaData().get("HTTP-Method"))) {
            responsePipe.ignoreResponseBody();
        } else {
            responsePipe.defaultResponseBodyHandling();
        }

        forward.write(toByteArray(line));
        forward.write(CRLF);

        // Queued in request order, which is what lets each later response be matched to the oldest
        // waiting request.
        txnDataQueue.offer(mostRecent);
    }

    /**
     * The raw copy gets each header before any rewrite or filtering, so it stays what the client
     * sent.
     */
    private void handleRequestHeader(String[] nv, boolean isSSL, ByteArrayOutputStream forward, TestExec exec) throws Exception {
        if (unparsedRequest != null) {
            writeHeader(nv, unparsedRequest);
        }

        final HttpTransportProtocolConfiguration config = protocolHandler.getConfig();
        // The empty header marks the end of the block, so Cache-Control: no-cache goes in here and
        // the closing CRLF follows from writeHeader below.
        if (nv == HttpPipe.EMPTY_HEADER) {
            writeHeader(CACHE_CONTROL_HEADER, forward);
        } else {
            String checkName = nv[0].toLowerCase();
            // In gateway mode the Host value becomes the configured target unless passthrough is
            // set; target port 8443 over SSL gives "host:8443", while port 443 over SSL gives just
            // "host".
            if ("Host".equalsIgnoreCase(nv[0])) {
                //configuration overrides for gateway mode
                if (config.isUseGatewayParsed(exec)) {
                    if (VSE_RECORDER.isDebugEnabled()) {
                        VSE_RECORDER.debug(
                                "Thread " + Thread.currentThread().getId() + " " + System.currentTimeMillis() +
                                        " COORDINATOR ID: " + COORDINATOR_ID + " Host header passthrough value: " +
                                        config.isHostHeaderPassThroughParsed(exec));
                    }
                    if (!config.isHostHeaderPassThroughParsed(exec)) {
                        int port = config.getTargetPortParsed(exec);
                        int defaultPort = isSSL ? 443 : 80;
                        nv[1] = config.getTargetHostParsed(exec);
                        if (port != defaultPort) {
                            nv[1] = nv[1] + ":" + port;
                        }
                    }
                } else { // we're NOT in gateway mode / "forward proxy" mode
                    // Rewrite URI with given host for proxying
                    String host = "http" + (isSSL ? "s" : "") + "://" + nv[1] + "";
                    String s = request.getOperation();
                    // m is 0 when the operation has no space, and the operation is then left
                    // alone.
                    int m = s.indexOf(' ') + 1;
                    if (m > 0) {
                        request.setOperation(s.substring(0, m) + host + s.substring(m));
                    }
                    request.getMetaData().getParameter("HTTP-URI").setValue(host + request.getMetaData().get("HTTP-URI"));
                }
            } else if (CACHE_CONTROL_HEADER[0].equalsIgnoreCase(nv[0]) ||
                    "Connection".equalsIgnoreCase(nv[0]) ||
                    "Keep-Alive".equalsIgnoreCase(nv[0]) ||
                    "Range".equalsIgnoreCase(nv[0]) ||
                    checkName.startsWith("if-") ||
                    checkName.contains("proxy-connection")) {
                return;
            }

            if ("Transfer-Encoding".equalsIgnoreCase(nv[0]) && !"identity".equalsIgnoreCase(nv[1])) {
                requestChunked = true;
            }
        }
        writeHeader(nv, forward);

        if (nv != HttpPipe.EMPTY_HEADER) {
            // The header has already been forwarded under its original name, and only the metadata
            // key is renamed; nv is changed in place, so the caller sees the new name too.
            if ("LISA-VSE-Session-Key".equals(nv[0])) {
                nv[0] = "lisa.vse.session.key";
            }
            request.getMetaData().put(nv[0], nv[1]);
        }
    }

    /**
     * Takes the full body from the pipe, keeps it on the transaction and writes it to each stream;
     * with chunking a 26-byte body goes out as "1a", CRLF, the bytes and then the chunk
     * terminator. A null body writes nothing.
     */
    private void forwardRequestBytesToTarget(ByteArrayOutputStream... requestOuts)
            throws IOException {
        byte[] byteArr = requestPipe.getContent();
        mostRecent.setRequestBody(byteArr);

        if (byteArr != null) {
            for (ByteArrayOutputStream requestOut : requestOuts) {
                if (requestChunked) {
                    requestOut.write(toByteArray(Integer.toHexString(byteArr.length)));
                    requestOut.write(CRLF);
                }
                requestOut.write(byteArr);
                if (requestChunked) {
                    requestOut.write(CHUNKING_COMPLETE);
                }
            }
        }
    }

    /**
     * In raw mode the copy gets the body as well and then becomes the stored request body, so the
     * raw request is kept whole.
     */
    private void completeRequest(ByteArrayOutputStream forward) throws Exception {
        if (unparsedRequest == null) {
            forwardRequestBytesToTarget(forward);
        } else {
            forwardRequestBytesToTarget(forward, unparsedRequest);
            request.setBody(unparsedRequest.toByteArray());
            unparsedRequest = null;
        }

        if (log.isDebugEnabled()) {
            log.debug(this + ": Captured new request.");
        }
        if (log.isTraceEnabled()) {
            log.trace(this + ": Request=" + request);
        }

        // A response that completed before this request finished is published now, using the head
        // of the queue, unless the handler publishes on its own.
        if (protocolHandler != null && completedResponse != null) {
            if (publishTransaction) {
                TxnData data = txnDataQueue.poll();
                data.publish(protocolHandler);
            }
            completedResponse = null;
        }

        // Clears per-request state so the next request line on this connection starts a new
        // transaction.
        requestPipe.reset();
        mostRecent = null;
        request = null;
        requestChunked = false;
    }

    /**
     * For the empty header only CRLF is written, which ends the header block.
     */
    private void writeHeader(String[] nv, ByteArrayOutputStream os) throws Exception {
        if (nv != HttpPipe.EMPTY_HEADER) {
            os.write(toByteArray(nv[0]));
            os.write(HEADER_SEPARATOR);
            os.write(toByteArray(nv[1]));
        }

        os.write(CRLF);
    }

    /**
     * Streaming overload that reads the whole array; the public overload honours the read count
     * and returns the rewritten bytes.
     */
    void handleResponseChunk(byte[] bodyBytes) {
        handleResponseChunk(bodyBytes, bodyBytes.length, true);
    }

    public byte[] handleResponseChunk(byte[] bodyBytes, int bodyBytesRead) {
        return handleResponseChunk(bodyBytes, bodyBytesRead, false);
    }

    private byte[] handleResponseChunk(byte[] bodyBytes, int bodyBytesRead, boolean streamingMode) {
        if (deadPipe) {
            return bodyBytes;
        }

        if (log.isDebugEnabled()) {
            // Decodes with the platform default charset, only for the debug log.
            log.debug("Raw response buffer: " + new String(bodyBytes, 0, bodyBytesRead) +
                              " buffer size was: " + bodyBytes.length);
        }
        if (VSE_RECORDER.isDebugEnabled()) {
            if (bodyBytes != null) {
                VSE_RECORDER.debug("Thread " + Thread.currentThread().getId() + " " + System.currentTimeMillis() +
                                           " COORDINATOR ID: " + COORDINATOR_ID +
                                           " Response Chunk Received.  Size: " + bodyBytesRead + ".  Bytes:\n" +
                                           ByteUtils.getPrettyPrintBytesToHexString(
                                                   bodyBytes == null ? new byte[0] : Arrays.copyOfRange(bodyBytes, 0, bodyBytesRead),
                                                   "cp1252"));
            }
        }

        responsePipe.addData(bodyBytes, bodyBytesRead, streamingMode);
        // Collects the rewritten response bytes that are returned for the client.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            while (responsePipe.hasData()) {
                if (response == null) {
                    String line = responsePipe.getNextLine();
                    if (line == null) {
                        break;
                    } else if (line.trim().length() == 0) { // NOSONAR not worth replacing with removeEmptyStrings
                        continue;
                    }
                    createNextResponse(line);
                    // The status line is copied to the output unchanged.
                    updateModifiedResponse(out, line);
                }

                if (responsePipe.isInHeader()) {
                    String[] nv = responsePipe.getNextHeader();
                    if (nv == null) {
                        // As on the request side, only a reported pipe error stops recording;
                        // otherwise more header bytes are awaited.
                        deadPipe = responsePipe.getError() != null;
                        if (deadPipe) {
                            log.error("A failure occurred parsing response headers.  Transactions on this connection can no longer be recorded.");
                        }
                        break;
                    } else {
                        handleResponseHeader(nv, out);
                    }
                }

                if (!responsePipe.isInHeader() && !isTransitoryResponse()) {
                    if (!responsePipe.isKnownBodyLength()) {
                        // When the body length is not known up front, what the pipe holds so far
                        // is written to the output on each pass.
                        updateModifiedResponse(out, responsePipe.peekContent());
                    }
                    if (responsePipe.hasFullContent()) {
                        try {
                            // Taken so that completion here and in cleanup never run at the same
                            // time on this response.
                            responseLock.lock();
                            // An interim 100 response is dropped from the transaction, and only
                            // its status line and headers go to the client.
                            if (responsePipe.has100ContinueStatus()) {
                                process100ContinueResponse();
                                return out.toByteArray();
                            }
                            // Completes only when there is somewhere to record the result: no
                            // handler, a queued request, or a held transaction.
                            if (response != null && (protocolHandler == null || txnDataQueue.size() > 0 ||
                                    responseHolder != null)) {
                                completeResponse(out);
                                if (VSE_RECORDER.isDebugEnabled()) {
                                    VSE_RECORDER.debug(
                                            "Thread " + Thread.currentThread().getId() + " " +
                                                    System.currentTimeMillis() +
                                                    " COORDINATOR ID: " + COORDINATOR_ID + " Response Completed!");
                                }
                            }
                        } finally {
                            responseLock.unlock();
                        }
                    } else {
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // Do not propagate the error to the caller
            log.error("An error occurred processing a response block.", t);
            if (protocolHandler != null) {
                protocolHandler.postException(ModuleVSE.resources.get("Coordinator.Error.Response"), t);
            }
        }
        return out.toByteArray();
    }

    private void process100ContinueResponse() throws IOException {
        TxnData txnData = getCurrentTxnData();
        if (txnData != null) {
            txnData.removeResponse(response);    // remove the 100 response from the chain
        }

        // initialize again in prep for the actual response
        // this will throw away remaining content (which should be 0 anyways)
        responsePipe.reset();

        // reset for further responses
        response = null;
        responseChunked = false;
        unparsedResponse = null;
    }

    private void updateModifiedResponse(ByteArrayOutputStream out, String line) throws IOException {
        out.write(toByteArray(line));
        out.write(CRLF);
    }

    /**
     * A held transaction that is still unpaired when the next response starts is discarded with a
     * warning.
     */
    private void createNextResponse(String line) throws IOException {
        if (protocolHandler != null && responseHolder != null) {
            responseHolder = null;
            log.warn("Received a full response but never a request to tie it to: " + response);
        }

        TxnData txnData = getCurrentTxnData();

        // A response with no queued request gets its own held transaction; a later request line
        // adopts it in createNextTransaction.
        if (txnData == null) {
            responseHolder = txnData = new TxnData();
        }

        // createResponse throws if the transaction already has a response, which is why a 100
        // response is removed before the real one starts.
        response = txnData.createResponse();
        completedResponse = null;

        if (protocolHandler == null || protocolHandler.shouldParseTransactions()) {
            unparsedResponse = null;
        } else {
            unparsedResponse = new ByteArrayOutputStream();
            unparsedResponse.write(toByteArray(line));
            unparsedResponse.write(CRLF);
        }

        parseHTTPResponseLine(line);
    }

    /**
     * Without a handler the held transaction is current; with one it is the oldest queued
     * transaction, which is not removed.
     */
    private TxnData getCurrentTxnData() {
        return protocolHandler == null ? responseHolder : txnDataQueue.peek();
    }

    private void parseHTTPResponseLine(String line) {
        // <HTTP-Version> SP <HTTP-Response-Code> SP <HTTP-Response-Code-Text>
        String[] arr = line.split("\\s+", 3);
        if (arr.length > 0) {
            response.getMetaData().put("HTTP-Version", arr[0]);
        }
        if (arr.length > 1) {
            response.getMetaData().put("HTTP-Response-Code", arr[1]);
        }
        if (arr.length > 2) {
            response.getMetaData().put("HTTP-Response-Code-Text", arr[2]);
        }
    }

    private boolean isTransitoryResponse() {
        return false;
    }

    private void handleResponseHeader(String[] nv, ByteArrayOutputStream out) throws Exception {
        if (unparsedResponse != null) {
            writeHeader(nv, unparsedResponse);
        }

        if (nv != HttpPipe.EMPTY_HEADER) {
            // The chunked header goes to the client, whose stream is re-framed as one chunk, but
            // it is not stored, since the stored body is unframed.
            if ("Transfer-Encoding".equalsIgnoreCase(nv[0]) && "chunked".equalsIgnoreCase(nv[1])) {
                responseChunked = true;
                writeHeader(nv, out);   // leaving the 'Transfer-Encoding' header since the consumer of this modified stream must handle chunked encoding;
                return;
            } else if ("Content-Encoding".equalsIgnoreCase(nv[0])) {
                // Records the original encoding; the header itself is still stored and forwarded.
                if (HttpClientConstants.hasGzip(nv[1])) {
                    response.getMetaData().put("WasGzip", WAS_GZIP_HEADER_GZIP_VALUE);
                } else if (HttpClientConstants.hasDeflate(nv[1])) {
                    response.getMetaData().put("WasGzip", WAS_GZIP_HEADER_DEFLATE_VALUE);
                }
            } else if ("Connection".equalsIgnoreCase(nv[0]) && CONNECTION_CLOSE.equalsIgnoreCase(nv[1])) {
                writeHeader(nv, out);
                return;
            }
            // Strip Set-Cookie/Set-Cookie2 secure attributes in one-way ssl scenarios
            else if (isOneWaySSL() && isSetCookieHeader(nv[0]) && nv[1].matches(SECURE_ATTRIBUTE_MATCH)) {
                // replace the nv value with the current nv value + removal of Secure attribute
                nv[1] = nv[1].replaceAll(SECURE_ATTRIBUTE_REPLACE, "");
            }

            // this should go after the others handled above which could have modified nv
            response.getMetaData().put(nv[0], nv[1]);
        }
        writeHeader(nv, out);
    }

    private boolean isSetCookieHeader(String headerName) {
        return SET_COOKIE_HEADER_NAME.equalsIgnoreCase(headerName) ||
                SET_COOKIE2_HEADER_NAME.equalsIgnoreCase(headerName);
    }

    /**
     * With a handler the setting comes from its configuration; otherwise the flag given to the
     * constructor is used.
     */
    private boolean isOneWaySSL() {
        return protocolHandler != null ? isOneWaySSLBasedOnHttpConfig() : this.oneWaySSL;
    }

    private boolean isOneWaySSLBasedOnHttpConfig() {
        // True when clients are not expected to use SSL but the connection to the server does.
        return !protocolHandler.getConfig().isExpectSSLFromClientsParsed(testExec) &&
                protocolHandler.getConfig().isInitiateSSLToServerParsed(testExec);
    }

    /**
     * A null modifiedResponse, as passed by cleanup, stores the body without writing it to any
     * output.
     */
    void completeResponse(ByteArrayOutputStream modifiedResponse) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug(this + ": Completing current response.");
        }

        if (response == null) {
            return;
        }
        // In raw mode the stored body is the whole raw response and the parsed metadata is
        // cleared.
        if (unparsedResponse != null) {
            storeResponseBody(modifiedResponse, false);
            response.setBody(unparsedResponse.toByteArray());
            response.getMetaData().clear();
            unparsedResponse = null;
        } else {
            storeResponseBody(modifiedResponse, true);
        }

        // Without a handler the response is kept for getCompletedResponse and a fresh holder waits
        // for the next one.
        if (protocolHandler == null) {
            completedResponse = response;
            responseHolder = new TxnData();
        } else {
            TxnData data = txnDataQueue.peek();
            // No queued request means this response belongs to a held transaction; completeRequest
            // publishes it once its request finishes.
            if (data == null) {
                completedResponse = response;
            } else if (publishTransaction) {
                data = txnDataQueue.poll();
                data.publish(protocolHandler);
            }
        }

        responsePipe.reset();
        response = null;
        responseChunked = false;
    }

    Response getCompletedResponse() {
        return completedResponse;
    }

    /**
     * Takes the oldest transaction, then resets the whole coordinator, which also drops any other
     * queued transactions and partial parsing, and completes the taken one through the handler.
     */
    Transaction completeAndGetTransaction() {
        TxnData data = txnDataQueue.poll();
        reset();

        if (data != null) {
            data.complete(protocolHandler);
            return data.transaction;
        }

        return null;
    }

    /**
     * Also clears deadPipe, so recording resumes on a connection whose headers once failed to
     * parse.
     */
    private void reset() {
        mostRecent = null;
        request = null;
        requestChunked = false;
        response = null;
        completedResponse = null;
        deadPipe = false;

        if (protocolHandler == null) {
            responseHolder = new TxnData();
        } else {
            txnDataQueue.clear();
            requestPipe.reset();
        }

        responsePipe.reset();
    }

    Transaction getLastTransaction() {
        TxnData data = txnDataQueue.peek();
        return data != null ? data.transaction : null;
    }

    /**
     * Takes the full body from the pipe, sets the charset and binary flag, decompresses gzip or
     * deflate bodies for storage, and writes the original bytes to the output streams.
     */
    private void storeResponseBody(ByteArrayOutputStream out, boolean setBinary) throws IOException {
        ParameterList headers = response.getMetaData();
        byte[] bodyBytes = responsePipe.getContent();
        byte[] unzippedBodyBytes = null;

        if (bodyBytes == null) {
            String responseCode = response.getMetaData().get("HTTP-Response-Code");
            // A missing body is expected for 3xx codes and 204, so "304" passes quietly while
            // "200" or a missing code logs a warning.
            if (responseCode == null ||
                    !((responseCode.length() == 3 && responseCode.startsWith("3")) ||
                            responseCode.equals("204"))) {
                log.warn("Null body in http response! " + response);
            }
        }

        HttpProtocolHandler.setCharsetAndBinaryFromRawBody(response, bodyBytes);

        // In raw mode an empty or missing body is marked as text.
        if (!setBinary && (bodyBytes == null || bodyBytes.length == 0)) {
            response.setBinary(false);
        }

        String charset = response.getCharset();

        // Missing header becomes an empty string, and the match is done in lower case.
        String encoding = StringUtils.trimToEmpty(headers.get("Content-Encoding")).toLowerCase();

        if (HttpClientConstants.hasGzip(encoding)) {
            if (bodyBytes != null) {
                unzippedBodyBytes = GzipUtils.decompress(bodyBytes);
            }
        } else {
            if (HttpClientConstants.hasDeflate(encoding) && bodyBytes != null) {
                // Check RFC1950 compliance and update meta if not compliant
                if (!DeflateUtils.isRFC1950Compliant(bodyBytes)) {
                    response.getMetaData().setParameterValue("WasGzip", WAS_GZIP_HEADER_DEFLATE_NOWRAP_VALUE);
                }
                unzippedBodyBytes = DeflateUtils.decompress(bodyBytes);
            }
        }

        // keep the raw body when the decompressed one looks binary
        byte[] bodyToStore = bodyBytes;
        // If the decompressed bytes still look binary, the compressed bytes are stored instead and
        // the WasGzip marker is removed.
        if (unzippedBodyBytes != null) {
            if (HttpProtocolHandler.looksBinary(unzippedBodyBytes, charset)) {
                response.getMetaData().removeParameter("WasGzip");
            } else {
                bodyToStore = unzippedBodyBytes;
            }
        }
        // The binary flag is only recomputed for parsed responses; raw mode kept its own earlier.
        if (unparsedResponse == null) {
            response.setBinary(HttpProtocolHandler.looksBinary(bodyToStore, charset));
        }
        response.setBody(bodyToStore);
        // The client gets the original bytes, possibly compressed, matching the Content-Encoding
        // header that was forwarded.
        if (out != null) {
            updateModifiedResponse(out, bodyBytes);
        }

        if (unparsedResponse != null) {
            updateModifiedResponse(unparsedResponse, bodyBytes);
        }
    }

    /**
     * Re-frames a body as one chunk when the response was chunked, exactly as
     * forwardRequestBytesToTarget does for requests; a null body writes nothing.
     */
    private void updateModifiedResponse(ByteArrayOutputStream modifiedResponse, byte[] bodyBytes) throws IOException {
        if (bodyBytes != null) {
            if (responseChunked) {
                modifiedResponse.write(toByteArray(Integer.toHexString(bodyBytes.length)));
                modifiedResponse.write(CRLF);
            }

            modifiedResponse.write(bodyBytes);
            if (responseChunked) {
                modifiedResponse.write(CHUNKING_COMPLETE);
            }
        }
    }

    /**
     * Used at connection close: a response still in progress is completed with whatever body the
     * pipe holds, under the same lock as normal completion.
     */
    void cleanup() {
        responseLock.lock();
        try {
            if (response != null && (protocolHandler == null || (txnDataQueue.size() > 0) || (responseHolder != null))) {
                completeResponse(null);
            }
        } catch (IOException e) {
            log.error("An error occurred completing a response at connection close.", e);
            if (protocolHandler != null) {
                protocolHandler.postException(ModuleVSE.resources.get("Coordinator.Error.Response"), e);
            }
        } finally {
            responseLock.unlock();
        }
    }

    @Override
    public String toString() {
        String s = getClass().getName();
        int next = s.lastIndexOf('.') + 1;
        // Shows the queue size when there is a handler; the no-handler mode shows a resource
        // message.
        String extra = (txnDataQueue == null ? ModuleVSE.resources.get("Coordinator.Message.Support.Live.Invocation") : "[queueSize=" + txnDataQueue.size() + "]");
        return s.substring(next) + extra;
    }

    /**
     * One recorded exchange: the transaction, the request body passed on publish, and the creation
     * time used for think time.
     */
    private static final class TxnData {
        private Transaction transaction;
        private byte[] requestBody;
        private long startTime;

        TxnData() {
            transaction = new Transaction();
            requestBody = null;
            startTime = System.currentTimeMillis();
        }

        Request createRequest() {
            return transaction.getRequest();
        }

        void setRequestBody(byte[] body) {
            requestBody = body;
        }

        /**
         * Allows one response per transaction and throws on a second.
         */
        Response createResponse() {
            if (transaction.getResponses().size() > 0) {
                throw new IllegalStateException(ModuleVSE.resources.get("Coordinator.TxnData.Error.Response.Already.Created"));
            }
            Response response = new Response();
            transaction.addResponse(response);
            return response;
        }

        /**
         * Matches by identity, so only the exact response object given is removed.
         */
        void removeResponse(Response response) {
            if (transaction != null) {
                if (transaction.getResponses() != null) {
                    for (Iterator<Response> i = transaction.getResponses().iterator(); i.hasNext(); ) {
                        Response currResponse = i.next();
                        if (currResponse == response) {
                            i.remove();

                            if (VSE_RECORDER.isDebugEnabled()) {
                                VSE_RECORDER.debug("Thread " + Thread.currentThread().getId() + " " +
                                                           System.currentTimeMillis() +
                                                           " Received 100-continue from Server.  Removed that response from Transaction.");
                            }
                        }
                    }
                }
            }
        }

        void complete(HttpProtocolHandler protocolHandler) {
            finish(protocolHandler, false);
        }

        void publish(HttpProtocolHandler protocolHandler) {
            finish(protocolHandler, true);
        }

        /**
         * Think time is the milliseconds since creation, so a TxnData made at 1000 and finished at
         * 1250 gets "250"; get(0) throws if no response was ever added.
         */
        private void finish(HttpProtocolHandler protocolHandler, boolean post) {
            Response response = transaction.getResponses().get(0);
            long delta = System.currentTimeMillis() - startTime;
            response.setThinkTimeSpec(String.valueOf(delta));
            if (post) {
                protocolHandler.postTransaction(transaction, requestBody);
            } else {
                protocolHandler.completeTransaction(transaction, requestBody);
            }

            // After handing off, requestBody is replaced by the body that the transaction's
            // request now holds.
            requestBody = transaction.getRequest().getBodyAsByteArray();
        }
    }

    /**
     * Non-ASCII characters become '?' with US-ASCII; every JVM must support that charset, so the
     * default-charset fallback is not expected to run.
     */
    private static byte[] toByteArray(String s) {
        try {
            return s.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException uee) {
            return s.getBytes();
        }
    }
}

package com.obvelor.lisa.utils.emu;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.test.VSNode;
import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.common.SSLClientAuthType;
import com.obvelor.lisa.vse.http.HTTPTransaction;
import com.obvelor.lisa.vse.http.TextHTTPServer;
import com.obvelor.lisa.vse.http.Transaction;
import com.obvelor.lisa.vse.stateful.BaseListenStep;
import com.obvelor.lisa.vse.stateful.BaseRespondStep;
import com.obvelor.lisa.vse.stateful.DelayedResponder;
import com.obvelor.lisa.vse.stateful.LicenseEnforcer;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * Emulates a socket connection, can listen, send, and listen-send
 */
@Step(
        nameKey = "com.obvelor.lisa.utils.emu.SocketEmuNode.name",
        descriptionKey = "com.obvelor.lisa.utils.emu.SocketEmuNode.description",
        moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
        category = "virtServEnvNodes",
        controller = "com.obvelor.lisa.utils.emu.SocketEmuNodeController",
        editor = "com.obvelor.lisa.utils.emu.SocketEmuNodeEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.socketemu",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.socketemu.lg"
)
public class SocketEmuNode extends VSNode implements CloneImplemented, StepWithErrorHandler {
    protected static Log log = LogFactory.getLog("com.obvelor.lisa.utils.emu.SocketEmuNode");

    public static final int MODE_RESPOND_ONLY = 1002;
    public static final int MODE_LISTEN_ONLY = 1003;
    public static final int MODE_PROCESS = 1004;
    public static final int MODE_ASYNC_SETUP = 1005;

    /**
     * Respond only mode label
     */
    public static final String MODE_RESPOND_ONLY_L = ModuleLegacy.resources.get("socketemu.mode.respondonly", new String[0]);
    /**
     * Listen only mode label
     */
    public static final String MODE_LISTEN_ONLY_L = ModuleLegacy.resources.get("socketemu.mode.listenonly", new String[0]);
    /**
     * Process mode label
     */
    public static final String MODE_PROCESS_L = ModuleLegacy.resources.get("socketemu.mode.process", new String[0]);
    /**
     * Async setup mode label
     */
    public static final String MODE_ASYNC_SETUP_L = ModuleLegacy.resources.get("socketemu.mode.asyncsetup", new String[0]);

    /**
     * Modes
     */
    public static final String MODE_LIST[] = {
            MODE_ASYNC_SETUP_L,
            MODE_LISTEN_ONLY_L,
            MODE_RESPOND_ONLY_L,
            MODE_PROCESS_L
    };

    public static final String LISTEN_PORT_PREF_KEY = "sock.emu.listenports.001";
    public static final String BIND_ADDRESS_PREF_KEY = "sock.emu.bindaddresses.001";
    public static final String BASE_PATH_PREF_KEY = "sock.emu.base.paths.001";

    @NonNls
    private static final String DEFAULT_SSL_CONTEXT = "\\u0001(DefaultSSLContext)\\u0001";
    public static final String PROCESS_MODE_TAG = "processMode";
    public static final String LISTEN_PORT_TAG = "listenPort";
    public static final String BIND_ADDRESS_TAG = "bindAddress";
    public static final String CLOSE_IMMEDIATELY_TAG = "closeImmediately";
    public static final String BASE_PATH_TAG = "basePath";
    @NonNls
    public static final String ONEXCEPTION_NODE = "onExNode";
    public static final String USE_SSL_TAG = "useSSL";
    public static final String SSL_CLIENT_AUTH_TYPE_TAG = "sslClientAuthType";
    public static final String SSL_KEYSTORE_FILE_TAG = "sslKeystoreFile";
    public static final String SSL_KEYSTORE_PASSWORD_TAG = "sslKeystorePW";
    public static final String SSL_KEYSTORE_PASSWORD_ENC_TAG = "sslKeystorePWEnc";
    public static final String ENSURE_PROPER_HTTP_TAG = "ensureProperHTTPResponse";
    public static final String RECORD_TERMINATOR_TAG = "recordTerminator";
    public static final String RESPONSE_TEXT_TAG = "responseText";
    public static final String DELAY_SPEC_TAG = "delaySpec";

    private static final String EMPTY_PAGE_HTML = ModuleVSE.resources.get("autogen.utils.emu.SocketEmuNode.str.1", new String[0]);
    @NonNls
    private static final String EMPTY_RESPONSE_PAGE = "HTTP/1.0 200 OK\r\n" +
            "Content-Type: text/html\r\n" +
            "Content-Length: " + EMPTY_PAGE_HTML.length() + "\r\n" +
            "\r\n" +
            EMPTY_PAGE_HTML +
            "";
    private int processMode;
    private String listenPort;
    private String bindAddress;
    private boolean closeImmediately;
    private String basePath;

    public SocketEmuNode() {
        thinkSpec = DEF_SYS_THINK_SPEC;
    }


    private String onError = "abort";


    private boolean useSSL;
    private SSLClientAuthType sslClientAuthType = SSLClientAuthType.NONE;
    private String sslKeystoreFile;
    private String sslKeystorePW;
    private boolean ensureProperHTTPResponse = true;
    private char recordTerminator = 0;
    private String responseText;
    private String delaySpec;

    private transient boolean canCreateServer;
    private transient boolean isInterestRegistered;
    private DelayedResponder delayedResponder;

    public void initialize(TestCase test, Element node) throws TestDefException {
        final String rtText = XMLUtils.findChildGetItsText(node, RECORD_TERMINATOR_TAG);
        setProcessMode(TestExec.convertStateInt(XMLUtils.findChildGetItsText(node, PROCESS_MODE_TAG), -1));
        setListenPort(XMLUtils.findChildGetItsText(node, LISTEN_PORT_TAG));
        setBindAddress(XMLUtils.findChildGetItsText(node, BIND_ADDRESS_TAG));
        setCloseImmediately(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(node, CLOSE_IMMEDIATELY_TAG), false));
        setBasePath(XMLUtils.findChildGetItsText(node, BASE_PATH_TAG));
        setOnError(XMLUtils.findChildGetItsText(node, ONEXCEPTION_NODE));
        setUseSSL(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(node, USE_SSL_TAG), false));
        setSSLClientAuthType(SSLClientAuthType.getType(XMLUtils.findChildGetItsText(node, SSL_CLIENT_AUTH_TYPE_TAG)));
        setSSLKeystoreFile(XMLUtils.findChildGetItsText(node, SSL_KEYSTORE_FILE_TAG));
        setSSLKeystorePW(XMLUtils.findEncryptedChildGetItsText(node, SSL_KEYSTORE_PASSWORD_ENC_TAG, SSL_KEYSTORE_PASSWORD_TAG));
        setEnsureProperHTTPResponse(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(node, ENSURE_PROPER_HTTP_TAG), true));
        setRecordTerminator(StrUtil.isEmpty(rtText) ? 0 : rtText.trim().charAt(0));
        setResponseText(XMLUtils.findChildGetItsText(node, RESPONSE_TEXT_TAG));
        String delay = XMLUtils.findChildGetItsText(node, DELAY_SPEC_TAG);
        setDelaySpec(StrUtil.isEmpty(delay) ? "0" : delay);

        if (getProcessMode() != MODE_RESPOND_ONLY) setVSResourceName(null);
    }

    /**
     * If this node is used as a respond only, then we must setup the listen port, and bind address from the
     * most recent socket node (which is not in respond only mode) that occurs before us in the node
     * order.
     */
    @Override
    public void prepare(final TestCase tc) {
        canCreateServer = true;
        isInterestRegistered = false;
        if (getProcessMode() == MODE_RESPOND_ONLY) {
            final List<TestNode> nodes = new ArrayList<TestNode>(tc.getNodes().values());
            final int us = nodes.indexOf(this);
            String port = null;
            String bind = null;
            for (int loop = us - 1; loop >= 0; loop--) {
                TestNode node = nodes.get(loop);
                if (node instanceof SocketEmuNode) {
                    SocketEmuNode sen = (SocketEmuNode) node;
                    if (sen.getProcessMode() != MODE_RESPOND_ONLY) {
                        port = sen.getListenPort();
                        bind = sen.getBindAddress();
                        break;
                    }
                }
            }
            if (port != null) {
                setListenPort(port);
                setBindAddress(bind);
            }
        }
    }

    protected void execute(TestExec ts) throws TestRunException {
        String portText = ts.parseInState(getListenPort());
        String addressText = ts.parseInState(getBindAddress());
        String endpointPath = ts.parseInState(getBasePath());
        int mode = getProcessMode();
        int port = 0;


        if (getProcessMode() != MODE_RESPOND_ONLY) setVSResourceName(ts);

        try {
            port = Integer.parseInt(portText);
            if ((port < 0) || (port > 65535))
                throw new NumberFormatException(ModuleVSE.resources.get("HttpListenStep.Error.Port.Out.of.Range", new String[0]));

            String listenerName = getListenerName(port, addressText);

            if (mode != MODE_RESPOND_ONLY) {
                InetSocketAddress address = StrUtil.isEmpty(addressText) ?
                        new InetSocketAddress(port) // listen on all local interfaces
                        :
                        new InetSocketAddress(addressText, port); // bind to a specific one, ip or logical name

                TextHTTPServer server = TextHTTPServer.getServer(address,
                        canCreateServer,
                        getSSLContext(ts),
                        recordTerminator);

                // no server to listen on, so end the test
                if (server == null) {
                    ts.setNextNode("end");
                    return;
                }
                canCreateServer = false;

                // we first register interest in requests here, then when we are called
                // in the future, we use the the test exec instance to pull them from the
                // server
                if (!isInterestRegistered) {
                    server.registerInterest(endpointPath);
                    isInterestRegistered = true;
                }

                if (mode != MODE_ASYNC_SETUP) {
                    Transaction transaction = server.getNextTransaction(endpointPath);

                    if (transaction == null)
                        ts.setNextNode("end");
                    else
                        processRequest(ts, transaction, listenerName);
                }
            } else {
                Transaction transaction = (Transaction) ts.getStateObject(listenerName);
                if (transaction == null) {
                    ts.warn(name, "There was no listener available with the name: " + listenerName);
                } else {
                    String content = getResponseText();
                    String response = ts.parseInState(content);
                    if (!StrUtil.isEmpty(response) && response.startsWith("HTTP")) {
                        // one-show corrections to header -- this responce was requested by the tester, so
                        // we make an effort to account for common human-induced problems
                        if (isEnsureProperHTTPResponse())
                            response = ensureHTTPResponseCorrectness(response);
                            // check -- no correction, just noting any errors
                        else
                            verifyContentLength(response);
                    }
                    ts.setLastResponse(response);
                    ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, response, false);
                    respond(ts, transaction, response);
                }
            }
        } catch (Throwable th) {
            String message = null;

            // try to tailor the message to be most useful-to-user
            if (th instanceof BindException) {
                String text = String.valueOf(port);
                if (!StrUtil.isEmpty(addressText)) text = addressText + ":" + text;
                message = ModuleVSE.resources.get("HttpListenStep.Error.Port.in.Use", new String[]{text});
            } else if (th instanceof NumberFormatException) {
                message = ModuleVSE.resources.get("HttpListenStep.Error.Invalid.Port", new String[]{portText});
            } else
                message = th.toString();
            raiseNodeFailedEvent(ts, getOnError(), getName(), message, th);
        } finally {
            if (closeImmediately) {
                shutDown(ts);
            }
        }
    }

    private void respond(final TestExec ts, final Transaction transaction, String response) {
        // an empty response is replaced by a default page
        String r = StrUtil.isEmpty(response) ? EMPTY_RESPONSE_PAGE : response;
        // send the response after the configured delay
        long delayTime = getDelayMillis(ts);
        respondLater(ts, transaction, r, delayTime);
    }


    public void processRequest(final TestExec ts, final Transaction transaction, String listenerName) {
        // derive the request from the incoming request -- and register events
        deriveRequestFrom(ts, transaction);
        BaseListenStep.requestStarted(ts);
        // in listen only mode, just store the transaction in the state under the listener name,
        // so that a later respond only step can answer it
        if (getProcessMode() == MODE_LISTEN_ONLY)
            ts.setStateObject(listenerName, transaction);
        else if (getProcessMode() == MODE_PROCESS) {
            String response = getResponseText();
            if (!StrUtil.isEmpty(response)) {
                response = ts.parseInState(response);
                if (response.startsWith("HTTP")) {
                    // one-show corrections to header -- this responce was requested by the tester, so
                    // we make an effort to account for common human-induced problems
                    if (isEnsureProperHTTPResponse())
                        response = ensureHTTPResponseCorrectness(response);
                        // check -- no correction, just noting any errors
                    else
                        verifyContentLength(response);
                }
            }
            respond(ts, transaction, response);
        }
    }

    /**
     * Using the delay spec on the step, or (perhaps) a default delay spec on the test exec,
     * determine the delay, in milliseconds, to represent the delay for the next simulated
     * response.
     */
    private long getDelayMillis(TestExec ts) {
        String spec = getDelaySpec();
        if (StrUtil.isEmpty(spec) || "0".equals(spec)) {
            spec = ts.getStateString("lisa.delayed.response.spec", "");
            if (StrUtil.isEmpty(spec)) {
                return 0L;
            }
        }
        long delay = determineThinkTimeDelay(ts, spec);
        return delay;
    }

    /**
     * Schedules a response for later.  Rather than sleep and block, we use an event
     * handling thread that can issue responses at a time different from when the response
     * was recieved.
     * <p/>
     * This allows us to simulate an async listener as a synchronous one, if we want to do that,
     * since the response can arrive at a time other than when I request immediately.
     */
    private synchronized void respondLater(final TestExec ts, final Transaction transaction, final String response, long delayTime) {
        if (delayedResponder == null) {
            delayedResponder = new DelayedResponder(this);
            delayedResponder.addInterest(ts.getUniqueId());
        }

        final Runnable action = new Runnable() {
            public void run() {
                if (log.isDebugEnabled()) {
                    log.debug("Delayed response now sending " + this);
                }
                transaction.setResponse(response);
            }
        };
        if (log.isDebugEnabled()) {
            log.debug("enqueueing " + action);
        }
        delayedResponder.invokeLater(ts, action, delayTime);
    }


    @Override
    protected void processThinkTime(TestExec ts, String thinkSpec, String logShort, String logLong, boolean quiet) throws InterruptedException {
        if (!BaseRespondStep.PROCESS_RESPONSE_STEP_THINK_TIME) {
            if (cat.isDebugEnabled()) {
                cat.debug("We are deliberately ignoring the think time on the step and will defer to the think time recorded in the testExec property lisa.delayed.response.spec");
            }
        } else {
            super.processThinkTime(ts, thinkSpec, logShort, logLong, quiet);
        }
    }

    public long compensateForLastResponseTime(TestExec ts, long candidateMillis) {
        // we are deliberately not compensating for time taken here, since response time of the previous VSE step
        // may not be indicative of response time (and usually it isn't).
        cat.debug("We are deliberately ignoring the response time of the last VSE step");
        return candidateMillis;
    }

    private String deriveRequestFrom(final TestExec testExec, final Transaction transaction) {

        String request;
        HTTPTransaction httpTransaction = transaction.getHTTPTransaction();

        if (httpTransaction == null)
            request = transaction.getRequest();
        else {
            final String prefix = "lisa." + name + ".";
            final String method = httpTransaction.getRequestMethod();
            final String uri = httpTransaction.getRequestedURI();
            if (httpTransaction.getRequestContent() == null)
                request = method + " " + uri;
            else
                request = httpTransaction.getRequestContentAsString();
            testExec.setStateValue(prefix + "http.method", method);
            testExec.setStateValue(prefix + "http.uri", uri);
            testExec.setStateValue(prefix + "http.version", httpTransaction.getHTTPVersion());
            testExec.setStateValue(prefix + "http.headers", httpTransaction.getRequestHeaderBlock());
            testExec.setStateValue(prefix + "http.length", httpTransaction.getRequestHeaders().get("Content-Length"));
        }

        testExec.setLastResponse(request);
        testExec.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, request, false);

        // count the transaction here so the licensing constraint also applies in a running test
        LicenseEnforcer.incrementTransactionCount();
        return request;
    }


    /**
     * get the charset from a type-of -document -- works on a put-stringbuilder, which it
     * also modifies ....
     *
     * @param buffer          - the string-buffer to use
     * @param type            - the type name -- a delimiter for the start
     * @param hasCharset      - the character-set naming string
     * @param firstDelimeter  - charset= start
     * @param secondDelimeter - charset= end
     * @return the charset found, or an empty string
     */
    public static String getCharsetFromTypeofDocument(StringBuilder buffer, String type, String hasCharset, String firstDelimeter, String secondDelimeter) {
        String charset = "";
        int docType = buffer.indexOf(type);

        if (docType != -1) {
            int charsetIndex = buffer.indexOf(hasCharset);
            if (charsetIndex != -1) {
                int endOfLine = handleNextLineBreak(buffer, charsetIndex);
                if (endOfLine == -1) {
                    endOfLine = buffer.length();
                }
                String charsetString = buffer.substring(charsetIndex, endOfLine);
                int first = charsetString.indexOf(firstDelimeter);
                int second = 0;

                if (firstDelimeter.equals(secondDelimeter)) {
                    second = charsetString.indexOf(secondDelimeter, first + 1);
                } else
                    second = charsetString.indexOf(secondDelimeter);

                if (first > 0 && second > first) {
                    charset = charsetString.substring(first + 1, second).trim();
                }
            }
        }
        return charset;
    }

    /**
     * Attempt to locate a character set in the supplied string.
     */
    public static String getCharset(String text) {
        // nothing to inspect, use the default charset
        if (text == null || text.length() == 0)
            return Rules.getDefaultCharset().name();

        String charset = "";
        text = text.toLowerCase();

        //convert the text string to a stringbuilder that we can modify
        StringBuilder buffer = new StringBuilder(text);
        charset = getCharsetFromTypeofDocument(buffer, "content-type:", "charset", "=", "\r");

        if (charset.equals("")) {
            charset = getCharsetFromTypeofDocument(buffer, "<?xml", "encoding", "\"", "\"");
        }

        if (charset.equals("")) {
            charset = getCharsetFromTypeofDocument(buffer, "<?xml", "encoding", "'", "'");
        }

        //char-set in html 5
        if (charset.equals("")) {
            charset = getCharsetFromTypeofDocument(buffer, "<!doctype html", "charset", "\"", "\"");
        }

        if (charset.equals("")) {
            charset = getCharsetFromTypeofDocument(buffer, "<!doctype html", "charset", "'", "'");
        }

        //char-set in meta charset=
        if (charset.equals("")) {
            charset = getCharsetFromTypeofDocument(buffer, "<html", "charset", "\"", "\"");
        }

        if (charset.equals("")) {
            charset = getCharsetFromTypeofDocument(buffer, "<html", "charset", "'", "'");
        }

        //char-set in meta http-equiv=Content=type content=
        if (charset.equals("")) {
            charset = getCharsetFromTypeofDocument(buffer, "<html", "charset", "=", "\"");
        }

        if (charset.equals("")) {
            charset = getCharsetFromTypeofDocument(buffer, "<html", "charset", "=", "'");
        }

        if (charset.equals("")) {
            charset = Rules.getDefaultCharset().name();
        }

        return charset;
    }

    /**
     * This routine processes the supplied string, trying to correct common errors in Content-Length.
     * <p/>
     * In addition to fixing an improper, or missing "Content-Length" header, the method also replaces
     * \n alone with \r\n, as well as replacing stray \n and \r chars with \r\n.  The latter (stray)
     * case happens because players will supply the response text by typing into a text area.
     *
     * @param text - the input
     * @return - the corrected form of the input
     */
    protected static String ensureHTTPResponseCorrectness(String text) {
        //guess what char set the string is in

        String charset = getCharset(text);
        StringBuilder buffer = new StringBuilder(text);

        int contentLength = -1;
        int contentHeaderStart = -1;
        int contentHeaderEnd = -1;
        int insertionPoint = -1;

        int start = 0;
        int end = handleNextLineBreak(buffer, start);
        if (log.isDebugEnabled()) log.debug("in ensureHTTPResponseCorrectness(" + text + ")");

        while (end >= 0) {

            String line = buffer.substring(start, end - 1);

            if (line.trim().length() == 0) {

                if (line.length() > 0) {
                    buffer.delete(start, end - 1);
                    end -= line.length();
                }

                String payloadContent = buffer.substring(end, buffer.length());
                int contentLengthInBytes = buffer.substring(end, buffer.length()).length();

                try {
                    contentLengthInBytes = payloadContent.getBytes(charset).length;

                } catch (UnsupportedEncodingException uee) {
                    if (log.isDebugEnabled()) {
                        log.debug("The " + charset + " is not supported");
                    }
                }

                contentLength = contentLengthInBytes - 1; //subtract 1 for the empty space at the end of where the content should be.
                insertionPoint = end - 1;
                break;
            } else {
                int p = line.indexOf(':');
                if (p > 0) {
                    String headerName = line.substring(0, p).trim();
                    if ("content-length".equalsIgnoreCase(headerName)) {
                        if (log.isDebugEnabled()) log.debug("found Content-Length: header");
                        contentHeaderStart = start + p + 1;
                        contentHeaderEnd = end - 1;
                        while (contentHeaderStart < contentHeaderEnd && buffer.charAt(contentHeaderStart) == ' ')
                            contentHeaderStart++;
                        if (log.isDebugEnabled())
                            log.debug("... range:" + contentHeaderStart + ", " + contentHeaderEnd);
                    }
                }
            }

            start = end + 1;
            end = handleNextLineBreak(buffer, start);
        }

        if (contentLength >= 0) {
            final String length = String.valueOf(contentLength);
            if (contentHeaderStart < 0) {
                final String header = "Content-Length: " + length + "\r\n";
                if (log.isDebugEnabled()) log.debug("adding Content-Length: with " + length);
                buffer.insert(insertionPoint, header);
                insertionPoint += header.length();
            } else {
                int delta = length.length() - (contentHeaderEnd - contentHeaderStart);
                if (log.isDebugEnabled()) log.debug("replacing Content-Length: with " + length);
                buffer.delete(contentHeaderStart, contentHeaderEnd).insert(contentHeaderStart, length);
                insertionPoint += delta;
            }
        }


        if (log.isDebugEnabled()) log.debug("--> Result: " + buffer);

        return buffer.toString();
    }

    /**
     * Finds the next line break at or after index, normalizing it to \r\n in the buffer.
     *
     * @return the index of the line break's \n, or -1 if there is none
     */
    protected static int handleNextLineBreak(StringBuilder buffer, int index) {
        for (; index < buffer.length(); index++) {
            final char ch = buffer.charAt(index);
            switch (ch) {
                case '\r':
                    index++;
                    if (index < buffer.length()) {
                        if (buffer.charAt(index) != '\n') {
                            buffer.insert(index, '\n');
                        }
                    } else
                        buffer.append('\n');
                    return index;
                case '\n':
                    buffer.insert(index, '\r');
                    return index+1;
            }
        }
        return -1;
    }

    protected static boolean verifyContentLength(String text) {
        int declaredContentLength = -1;
        int realContentLength = 0;

        int start = 0;
        int end = findNextLineBreak(text, start);

        if (log.isDebugEnabled()) log.debug("in verifyContentLength(" + text + ")");

        while (end >= 0) {

            String line = text.substring(start, end).trim();
            if (line.length() == 0) {
                realContentLength = text.length() - end - 1;
                break;
            } else {
                int p = line.indexOf(':');
                if (p > 0) {
                    String headerName = line.substring(0, p).trim();
                    if ("content-length".equalsIgnoreCase(headerName)) {
                        String number = text.substring(start + p + 1, end).trim();
                        log.debug("found Content-Length: header");
                        try {
                            declaredContentLength = Integer.parseInt(number);
                        } catch (NumberFormatException nfe) {
                            if (log.isDebugEnabled()) {
                                log.debug("Bad content length, \"" + number + "\", assuming none.");
                            }
                        }
                    }
                }
            }
            start = end + 1;
            end = findNextLineBreak(text, start);
        }

        if (declaredContentLength < 0 && realContentLength == 0 || declaredContentLength == realContentLength) {
            return true;
        }

        log.warn(ModuleVSE.resources.get("autogen.utils.emu.SocketEmuNode.str.8", new Object[]{
                declaredContentLength < 0
                        ? ModuleVSE.resources.get("autogen.utils.emu.SocketEmuNode.str.5", new String[0])
                        : String.valueOf(declaredContentLength),
                realContentLength
        }));
        return false;
    }

    private static int findNextLineBreak(String text, int index) {
        for (; index < text.length(); index++) {
            final char ch = text.charAt(index);
            switch (ch) {
                case '\r':
                    if (index + 1 < text.length() && text.charAt(index + 1) == '\n')
                        return index + 1;
                    return index;
                case '\n':
                    return index;
            }
        }
        return -1;
    }

    /**
     * Clean up any resources held by us.
     */
    @Override
    public void destroy(final TestExec ts) {
        shutDown(ts);
        super.destroy(ts);
    }

    public synchronized void shutDown(final TestExec ts) {
        if (log.isDebugEnabled()) log.debug("shutdown");

        if (delayedResponder != null) {
            delayedResponder.removeInterest(ts.getUniqueId());
        }

        final InetSocketAddress address;
        try {
            final int port = Integer.parseInt(ts.parseInState(getListenPort()));
            final String addressText = ts.parseInState(bindAddress);
            address = StrUtil.isEmpty(addressText) ?
                    new InetSocketAddress(port) // listen on all local interfaces
                    :
                    new InetSocketAddress(addressText, port); // bind to a specific one, ip or logical name
        } catch (IllegalArgumentException e) {
            // no usable listen port, so no listener was started on it
            return;
        }

        TextHTTPServer server = null;
        try {
          server = TextHTTPServer.getServer(address, false, null, (char) 0);
        } catch (IOException e) {
           // Should not happen
        }

        if (server != null && isInterestRegistered) {
            server.deregisterInterest(ts.parseInState(basePath));
        }
    }

    public void stopCurrentSocketListener(TestExec ts, String basePath) {
        this.basePath = basePath;
        shutDown(ts);
    }

    private VSESSLContext.SSLServerContext getSSLContext(final TestExec testExec) {
        return useSSL ? VSESSLContext.getSSLServerContext(testExec, 
                            sslKeystoreFile, sslKeystorePW, sslClientAuthType) : null;
    }

    /**
     * Returns the type name of this node.
     */

    public String getTypeName() throws Exception {


        return ModuleLegacy.resources.get("vssock.node.name", new String[0]);
    }

    public void writeSubXML(PrintWriter ps) {
        XMLUtils.streamTagAndChild(ps, PROCESS_MODE_TAG, String.valueOf(getProcessMode()));
        XMLUtils.streamTagAndChild(ps, LISTEN_PORT_TAG, getListenPort());
        XMLUtils.streamTagAndChild(ps, BIND_ADDRESS_TAG, getBindAddress());
        XMLUtils.streamTagAndChild(ps, CLOSE_IMMEDIATELY_TAG, String.valueOf(isCloseImmediately()));
        XMLUtils.streamTagAndChild(ps, BASE_PATH_TAG, getBasePath());
        if (getOnError() != null)
            XMLUtils.streamTagAndChild(ps, ONEXCEPTION_NODE, getOnError());
        XMLUtils.streamTagAndChild(ps, USE_SSL_TAG, String.valueOf(isUseSSL()));
        XMLUtils.streamTagAndChild(ps, SSL_CLIENT_AUTH_TYPE_TAG, getSSLClientAuthType().getType());
        XMLUtils.streamTagAndChild(ps, SSL_KEYSTORE_FILE_TAG, sslKeystoreFile);
        XMLUtils.streamTagAndEncryptedChild(ps, SSL_KEYSTORE_PASSWORD_ENC_TAG, SSL_KEYSTORE_PASSWORD_TAG, sslKeystorePW);
        XMLUtils.streamTagAndChild(ps, ENSURE_PROPER_HTTP_TAG, String.valueOf(isEnsureProperHTTPResponse()));
        if (getRecordTerminator() != 0) {
            XMLUtils.streamTagAndChild(ps, RECORD_TERMINATOR_TAG, String.valueOf(getRecordTerminator()));
        }
        XMLUtils.streamTagAndChild(ps, RESPONSE_TEXT_TAG, getResponseText());
        XMLUtils.streamTagAndChild(ps, DELAY_SPEC_TAG, getDelaySpec());
        ps.flush();
    }

    public String getCurrentProcessModeLabel() {
        switch (getProcessMode()) {
            case MODE_RESPOND_ONLY:
                return MODE_RESPOND_ONLY_L;
            case MODE_LISTEN_ONLY:
                return MODE_LISTEN_ONLY_L;
            case MODE_PROCESS:
                return MODE_PROCESS_L;
            case MODE_ASYNC_SETUP:
                return MODE_ASYNC_SETUP_L;
        }
        return MODE_PROCESS_L;
    }


    public void setProcessModeByLabel(String processMode) {
        int i = MODE_PROCESS;
        if (processMode != null) {
            if (processMode.equalsIgnoreCase(MODE_ASYNC_SETUP_L))
                i = MODE_ASYNC_SETUP;
            else if (processMode.equalsIgnoreCase(MODE_RESPOND_ONLY_L))
                i = MODE_RESPOND_ONLY;
            else if (processMode.equalsIgnoreCase(MODE_LISTEN_ONLY_L))
                i = MODE_LISTEN_ONLY;
            else if (processMode.equalsIgnoreCase(MODE_PROCESS_L))
                i = MODE_PROCESS;
        }
        setProcessMode(i);
    }

    public int getProcessMode() {
        return processMode;
    }


    public void setProcessMode(int processMode) {
        this.processMode = processMode;
    }


    public String getListenPort() {
        return listenPort;
    }

    public void setListenPort(String listenPort) {

        this.listenPort = listenPort;

    }

    public String getBindAddress() {
        return bindAddress;
    }

    public void setBindAddress(String bindAddress) {
        this.bindAddress = bindAddress;
    }

    // the listener name is derived from the port and bind address, so
    // steps that share a listener also share its name in the test state
    private static String getListenerName(int port, String address) {
        final String text = (StrUtil.isEmpty(address) ? "" : address + ":") + port;
        return "SocketEmuNode:localhost:" + text + "";
    }

    public boolean isCloseImmediately() {
        return closeImmediately;
    }


    public void setCloseImmediately(boolean closeImmediately) {
        this.closeImmediately = closeImmediately;
    }


    public String getBasePath() {
        return basePath;
    }


    public void setBasePath(String basePath) {
        this.basePath = StrUtil.isEmpty(basePath) ? "/" : basePath;
    }


    public String getOnError() {
        return onError;
    }


    public void setOnError(String onError) {
        this.onError = onError;
    }


    public boolean isUseSSL() {
        return useSSL;
    }


    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }


    public SSLClientAuthType getSSLClientAuthType() {
        return sslClientAuthType;
    }


    public void setSSLClientAuthType(SSLClientAuthType sslClientAuthType) {
        this.sslClientAuthType = sslClientAuthType;
    }


    public String getSSLKeystoreFile() {
        return sslKeystoreFile;
    }


    public void setSSLKeystoreFile(String sslKeystoreFile) {
        this.sslKeystoreFile = StrUtil.isEmpty(sslKeystoreFile) ? null : sslKeystoreFile;
    }


    public String getSSLKeystorePW() {
        return sslKeystorePW;
    }


    public void setSSLKeystorePW(String sslKeystorePW) {
        this.sslKeystorePW = StrUtil.isEmpty(sslKeystorePW) ? null : sslKeystorePW;
    }


    public boolean isEnsureProperHTTPResponse() {
        return ensureProperHTTPResponse;
    }


    public void setEnsureProperHTTPResponse(boolean ensureProperHTTPResponse) {
        this.ensureProperHTTPResponse = ensureProperHTTPResponse;
    }


    public char getRecordTerminator() {
        return recordTerminator;
    }


    public void setRecordTerminator(char recordTerminator) {
        this.recordTerminator = recordTerminator;
    }


    public String getResponseText() {
        return responseText;
    }


    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }


    public String getDelaySpec() {
        return delaySpec;
    }

    public void setDelaySpec(String delaySpec) {
        this.delaySpec = delaySpec;
    }

    public boolean canDeployToCS() {
        return true;
    }

    private void setVSResourceName(final TestExec te) {
        String ba = "";
        if (!StrUtil.isEmpty(bindAddress)) {
            int p = bindAddress.indexOf('/');
            ba = p < 0 ? bindAddress : bindAddress.substring(0, p);
        }

        String unparsed = "";
        if (useSSL) {
            unparsed = ModuleVSE.resources.get("com.obvelor.lisa.utils.emu.SocketEmuNode.vs.resource.name.ssl", new String[]{getListenPort(), ba, basePath});
        } else {
            unparsed = ModuleVSE.resources.get("com.obvelor.lisa.utils.emu.SocketEmuNode.vs.resource.name.nonssl", new String[]{getListenPort(), ba, basePath});
        }
        super.setVSResourceName(unparsed, te);
    }

    @Override
    public String generateName() {
        String generatedName = super.generateName();
        if (getListenPort() != null) {
            generatedName = ModuleVSE.resources.get("autogen.utils.emu.SocketEmuNode.str.7", new String[]{getListenPort()});
        }
        return generatedName;
    }


}

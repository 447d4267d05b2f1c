/*
 * Forwards the current TCP transaction's original request bytes to a live server and turns the
 * server's reply into a virtual-service response. execute resolves the target from test state and
 * reuses a socket cached in that state unless it is stale or the target changed. It then writes
 * through writeRequest, retrying once on a fresh socket when the peer reset or aborted the
 * connection, and reads through readResponse until the delimiter matches or the stream ends.
 * readResponse stores the target, socket and timestamp state keys together, and cleanup removes
 * all three together with closing the socket. initialize and writeSubXML read and write the same
 * XML tags, so a saved step loads back with the same settings.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.liveinvocation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.stateful.BaseLiveInvocationStep;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.protocol.tcp.XStreamBuilder;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.NullDelimiter;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;
import com.obvelor.lisa.vse.stateful.protocol.tcp.playback.Transaction;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrDateUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.xstream.XStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Implements a LISA Step to forward TCP live invocation transactions.
 *
 * <p/>
 * The transaction to forward is retrieved from the current state and forwarded, usually without
 * modification (the {@code writeRequest} method might be overridden to allow for customized requests).
 * <p/>
 * The class also keeps track of the last time a request was forwarded, and will drop and re-open the
 * socket if the time since last usage exceeds a property-defined limit (2 minutes by default).
 * <p/>
 * NOTE: No explicit timeout check is executed on read operations during the response. If such timeout is
 * desired, it must be specified as a state property with a specific "lisa.tcp.timeout." name.
 * Timeouts are specified in milliseconds.
 */
@Step(nameKey = "com.obvelor.lisa.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStep.name",
     descriptionKey = "com.obvelor.lisa.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStep.description",
     moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
     category = "virtServEnvNodes",
     controller = "com.obvelor.lisa.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStepController",
     editor = "com.obvelor.lisa.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStepEditor",
     iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
     iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg")
public class TCPLiveInvocationStep extends BaseLiveInvocationStep {

    private static final Log log = LogFactory.getLog(TCPLiveInvocationStep.class);

    static final String TARGET_SERVER_PREF_KEY =
            "lisa.vse.tcp.target.server";

    static final String TARGET_PORT_PREF_KEY =
            "lisa.vse.tcp.target.port";

    private static final String TARGET_SERVER_TAG = "targetServer";
    private static final String TARGET_PORT_TAG = "targetPort";
    private static final String USE_SSL_TO_SERVER_TAG = "useSSLToServer";
    private static final String USE_SSL_TO_CLIENT_TAG = "useSSL";
    private static final String SSL_KEYSTORE_FILE_TAG = "sslKeystoreFile";
    private static final String SSL_KEYSTORE_PASSWORD_TAG = "sslKeystorePW";
    private static final String SSL_KEYSTORE_PASSWORD_ENC_TAG = "sslKeystorePWEnc";

    /**
     * Both timeouts are read by openSocket as state ints in milliseconds; when absent, the socket
     * keeps its default connect and read behaviour.
     */
    static final String SO_TIMEOUT = "lisa.tcp.timeout.socket";
    static final String CNXN_TIMEOUT = "lisa.tcp.timeout.connection";

    private static final String STALE_SOCKET_PROPERTY = "lisa.vse.tcp.live.invocation.max.idle.socket";
    /**
     * Computed once when the class loads, from the property value or the string "2m", so changing
     * the property later has no effect on a running JVM.
     */
    @NonNls
    private static final long MAX_SOCKET_IDLE_TIME =
            StrDateUtils.stringToMillis(Environment.getProperty(STALE_SOCKET_PROPERTY, "2m"));

    static final String TREAT_RESPONSE_AS_TEXT_TAG = "treatResponseAsText";
    static final String RESPONSE_CHARSET_TAG = "responseCharset";
    static final String RESPONSE_DELIMITER_TAG = "responseDelimiter";

    /**
     * These three state keys describe one cached connection: the host:port string it was opened
     * for, the socket itself, and the time of its last completed response.
     */
    static final String CURRENT_TARGET_PROPERTY = "lisa.vse.tcp.live.invocation.target";
    static final String CURRENT_CONNECTION_PROPERTY = "lisa.vse.tcp.live.invocation.connection";
    static final String CURRENT_TS_PROPERTY = "lisa.vse.tcp.live.invocation.ts";


    private static final String TYPE_NAME = ModuleLegacy.resources.get("vse.tcp.live.invocation.node.name");

    /**
     * Server and port are kept as raw text and resolved through env.parseInState on every
     * execution, so they may differ between runs.
     */
    private String targetServer;
    private String targetPort;
    private boolean useSSLToServer;
    private boolean useSSLToClient;
    private String sslKeystoreFile;
    private String sslKeystorePW;
    private boolean treatResponseAsText;
    private Charset responseCharset;


    /**
     * When null, readResponse never checks for a delimiter and reads until the server closes the
     * stream.
     */
    private TCPDelimiter responseDelimiter;

    /**
     * Constructor
     */
    public TCPLiveInvocationStep() {
    }

    /**
     * Constructor
     *
     * @param targetServer Endpoint of the server to forward invocations to
     * @param targetPort   Port to send invocations to
     */
    public TCPLiveInvocationStep(final String targetServer, final String targetPort, final boolean treatResponseAsText) {
        // The three-argument constructor leaves the SSL settings false/null, the charset to be
        // defaulted lazily, and the delimiter null.
        this.targetServer = targetServer;
        this.targetPort = targetPort;
        this.treatResponseAsText = treatResponseAsText;
    }

    @Override
    public void initialize(TestCase tc, Element n) {
        super.initialize(tc, n);
        setTargetServer(XMLUtils.findChildGetItsText(n, TARGET_SERVER_TAG));
        setTargetPort(XMLUtils.findChildGetItsText(n, TARGET_PORT_TAG));
        setTreatResponseAsText(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(n, TREAT_RESPONSE_AS_TEXT_TAG), false));
        try {
            String resCharset = XMLUtils.findChildGetItsText(n, RESPONSE_CHARSET_TAG);
            // When the tag is missing, the current charset is used, which getResponseCharset fills
            // from Rules.getDefaultCharset; an unknown charset name throws and falls into the
            // catch below.
            setResponseCharset(Charset.forName((resCharset == null ? getResponseCharset().toString() : resCharset)));
        } catch (Exception e) {
            log.error("An exception occurred resolving the value of '" + RESPONSE_CHARSET_TAG + "' "
                    + "to a character set. Therefore, the default charset, " + Charset.defaultCharset() + ", will "
                    + "be used.");
            setResponseCharset(Charset.defaultCharset());
        }
        final XStream x = XStreamBuilder.getXStreamInstance();

        setUseSSLToServer(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(n, USE_SSL_TO_SERVER_TAG), false));
        setUseSSLToClient(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(n, USE_SSL_TO_CLIENT_TAG), false));

        setSSLKeystoreFile(XMLUtils.findChildGetItsText(n, SSL_KEYSTORE_FILE_TAG));
        setSSLKeystorePW(XMLUtils.findEncryptedChildGetItsText(n, SSL_KEYSTORE_PASSWORD_ENC_TAG, SSL_KEYSTORE_PASSWORD_TAG));
        try {
            // The delimiter is persisted as encoded XStream XML; any failure while decoding or
            // deserializing, including a missing tag, replaces it with a NullDelimiter.
            responseDelimiter = (TCPDelimiter) x.fromXML(XMLUtils.decodeString(XMLUtils.findChildGetItsText(n, RESPONSE_DELIMITER_TAG)));
        } catch (Exception e) {
            log.error("An exception occurred resolving the value of the '" + RESPONSE_DELIMITER_TAG + "' tag. "
                    + "The default NullDelimiter will be used.  "
                    + "Be sure to review the response delimiter and correct it.", e);
            responseDelimiter = new NullDelimiter();
        }
    }

    @Override
    public void writeSubXML(PrintWriter ps) {
        super.writeSubXML(ps);
        XMLUtils.streamTagAndChild(ps, TARGET_SERVER_TAG, getTargetServer());
        XMLUtils.streamTagAndChild(ps, TARGET_PORT_TAG, getTargetPort());
        XMLUtils.streamTagAndChild(ps, TREAT_RESPONSE_AS_TEXT_TAG, Boolean.toString(isTreatResponseAsText()));
        XMLUtils.streamTagAndChild(ps, RESPONSE_CHARSET_TAG, getResponseCharset().toString());

        final XStream x = XStreamBuilder.getXStreamInstance();

        XMLUtils.streamTagAndChild(ps, USE_SSL_TO_SERVER_TAG, String.valueOf(isUseSSLToServer()));
        XMLUtils.streamTagAndChild(ps, USE_SSL_TO_CLIENT_TAG, String.valueOf(isUseSSLToClient()));

        XMLUtils.streamTagAndChild(ps, SSL_KEYSTORE_FILE_TAG, sslKeystoreFile);

        XMLUtils.streamTagAndEncryptedChild(ps, SSL_KEYSTORE_PASSWORD_ENC_TAG, SSL_KEYSTORE_PASSWORD_TAG, sslKeystorePW);
        // Encodes the XStream XML of the delimiter so that initialize can reverse it with
        // decodeString and fromXML.
        XMLUtils.streamTagAndChild(ps, RESPONSE_DELIMITER_TAG, XMLUtils.encodeString(x.toXML(getResponseDelimiter())));
        ps.flush();
    }

    public String getTypeName() throws Exception {
        return TYPE_NAME;
    }

    public boolean isUseSSLToClient() {
        return useSSLToClient;
    }

    public void setUseSSLToClient(final boolean useSSLClient) {
        this.useSSLToClient = useSSLClient;
    }

    public boolean isUseSSLToServer() {
        return useSSLToServer;
    }

    public void setUseSSLToServer(final boolean useSSLServer) {
        this.useSSLToServer = useSSLServer;
    }

    public String getSSLKeystoreFile() {
        return sslKeystoreFile;
    }

    public void setSSLKeystoreFile(String name) {
        // Empty names are stored as null, so openSocket passes null to VSESSLContext rather than
        // an empty string.
        sslKeystoreFile = StrUtil.isEmpty(name) ? null : name;
    }

    public String getSSLKeystorePW() {
        return sslKeystorePW;
    }

    public void setSSLKeystorePW(String pw) {
        sslKeystorePW = StrUtil.isEmpty(pw) ? null : pw;
    }

    /**
     * The port is checked before anything else, so bad port text fails before any state is read or
     * socket opened.
     */
    protected void execute(final TestExec env) throws TestRunException {
        String serverText = env.parseInState(targetServer);
        String portText = env.parseInState(targetPort);
        int port = 0;
        Socket socket = null;
        try {
            port = Integer.parseInt(portText);
            // Valid ports are 0 to 65535; for example "70000" parses but is rejected here, and the
            // catch below reports it with the Invalid.Port message showing the raw port text.
            if (port < 0 || port > 0xffff) {
                throw new NumberFormatException(ModuleVSE.resources.get("HttpListenStep.Error.Port.Out.of.Range"));
            }

            final Transaction transaction = (Transaction) env.getStateObject("lisa.vse.tcp.current.transaction");
            final String target = serverText + ":" + port;
            if (transaction == null) {
                throw new IllegalStateException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStep.str.1"));
            }

            socket = (Socket) env.getStateObject(CURRENT_CONNECTION_PROPERTY);
            // A cached socket is dropped if it sat idle too long, is closed or shut down, or was
            // opened for another host:port; cleanup also clears the cached state keys.
            if (socketIsStale(env, socket) || targetHasChanged(env, target)) {
                cleanup(env, socket);
                socket = null;
            }

            if (socket == null) { //we have no open socket yet, or we just dropped one that was stale
                socket = openSocket(env, serverText, port);
            }
            // A false result means the peer reset or aborted the connection, typically a cached
            // socket the server had already dropped, so one reopen is tried before failing.
            if (!writeRequest(env, socket, transaction)) {
                // the connection was reset or aborted by the peer: reopen it and try once more
                cleanup(env, socket);
                socket = openSocket(env, serverText, port);
                if (!writeRequest(env, socket, transaction)) {
                    throw new RuntimeException(ModuleVSE.resources.get("HttpLiveInvocationStep.Error.Double.Connect.Reset"));
                }
            }
            // readResponse caches the socket in state when it stops at a delimiter, and closes it
            // and clears state when the server ended the stream.
            final Response response = readResponse(env, transaction, socket, target);
            if (response != null) {
                updateResponse(env, response);
            } else {
                throw new IllegalStateException(ModuleVSE.resources.get("HttpLiveInvocationStep.Error.No.Response.From.Live.System"));
            }
            setResponse(env, response);

        } catch (Throwable th) {
            // Every failure, including the missing transaction or response, ends here: the socket
            // is closed, the cached state cleared, and a node-failed event raised with a message
            // chosen by exception type.
            th.printStackTrace();
            String msg;
            if (th instanceof ConnectException) {
                final String text = serverText + ":" + String.valueOf(port);
                msg = ModuleVSE.resources.get("HttpLiveInvocationStep.Error.Unable.To.Connect", new String[]{text});
            } else if (th instanceof NumberFormatException) {
                msg = ModuleVSE.resources.get("HttpLiveInvocationStep.Error.Invalid.Port", new String[]{portText});
            } else {
                msg = th.toString();
            }

            cleanup(env, socket);
            raiseNodeFailedEvent(env, getOnError(), getName(), msg, th);
        }
    }

    /**
     * Called only with a non-null response, before setResponse stores it.
     */
    protected void updateResponse(TestExec env, Response response) {
        // override point for subclasses to update custom metadata, parse, etc
        // nothing done here
    }

    /**
     * Bytes are appended to inData after each read and the delimiter is tested on everything
     * gathered so far; a match stops reading and trims the size to endOfRequest plus the start of
     * the next request when that is positive.
     */
    private Response readResponse(TestExec env, Transaction transaction, Socket socket, String target) throws IOException {
        final InputStream in = socket.getInputStream();
        int bytesRead;
        byte[] readArray = new byte[socket.getReceiveBufferSize()];
        List<Byte> inData = new LinkedList<Byte>();
        int responseSize = 0;

        log.debug("TCPLiveInvocation Starting to read response");
        // With no socket read timeout set, this loop blocks until data, end of stream or a
        // delimiter match.
        while ((bytesRead = in.read(readArray)) != -1) {
            for (int i = 0; i < bytesRead; i++) {
                inData.add(readArray[i]);
            }
            responseSize += bytesRead;
            if (responseDelimiter != null && responseDelimiter.locateRequest(inData)) {
                log.debug("TCPLiveInvocation initial responseSize = " + responseSize);
                final int endOfRequest = responseDelimiter.getEndOfRequest();
                final int delimiterSize =
                        responseDelimiter.getStartOfNextRequest() > 0 ? responseDelimiter.getStartOfNextRequest() : 0;
                responseSize = (endOfRequest + delimiterSize);
                log.debug("TCPLiveInvocation endOfRequest = " + endOfRequest);
                log.debug("TCPLiveInvocation delimiter size = " + delimiterSize);
                log.debug("TCPLiveInvocation new responseSize = " + responseSize);
                break;
            }
        }

        final Response result = new Response();

        // End of stream means the server closed its side, so the socket is discarded and the
        // response is flagged so the client-facing socket is closed after replying.
        if (bytesRead == -1) {
            cleanup(env, socket);
            log.debug("Finished reading data from live system - updating response to close client-facing socket.");
            result.getMetaData().addParameter(new Parameter("lisa.vse.close_socket_after_response", "TRUE"));
        } else {
            // Only a delimited response keeps the connection open for reuse; the timestamp is what
            // socketIsStale later compares against the idle limit.
            env.setStateObject(CURRENT_TARGET_PROPERTY, target);
            env.setStateObject(CURRENT_CONNECTION_PROPERTY, socket);
            env.setStateObject(CURRENT_TS_PROPERTY, new Long(System.currentTimeMillis()));
        }
        final byte[] resultByte = new byte[responseSize];
        // The copy stops at whichever of responseSize and the gathered byte count is smaller,
        // leaving any remaining array slots zero.
        for (int i = 0; i < responseSize && i < inData.size(); i++) {
            resultByte[i] = inData.get(i);
        }
        result.setBody(resultByte, getResponseCharset().toString());
        result.setBinary(!isTreatResponseAsText());
        return result;
    }

    /**
     * Returns false only for a SocketException whose message contains "reset" or "connection
     * abort" ignoring case; overriders must keep this contract so execute can retry once, and
     * other I/O errors propagate.
     */
    protected boolean writeRequest(final TestExec env, final Socket socket, final Transaction transaction) throws IOException {
        final OutputStream out = socket.getOutputStream();
        try {
            log.debug("TCPLiveInvocation writing original request string= " + new String(transaction.getOriginalRequest()));
            out.write(transaction.getOriginalRequest());
        } catch (SocketException se) {
            if (se.getMessage().toLowerCase().contains("reset")) {
                return false;
            } else if (se.getMessage().toLowerCase().contains("connection abort")) {
                log.warn("connection was closed by remote peer without notification");
                return false;
            } else {
                throw se;
            }
        }
        // Flush happens only after a successful write, so the bytes reach the socket before
        // readResponse starts blocking.
        out.flush();
        return true;
    }

    /**
     * With no previous target in state, such as on the first run or after cleanup, this returns
     * true.
     */
    private boolean targetHasChanged(final TestExec env, final String target) {
        final String previousTargetAddress = env.getStateString(CURRENT_TARGET_PROPERTY, null);
        return !target.equals(previousTargetAddress);
    }

    /**
     * A null socket is never stale here, leaving the decision for a missing socket to the target
     * check and the null test in execute.
     */
    private boolean socketIsStale(final TestExec env, final Socket socket) {
        if (socket == null) {
            return false;
        }
        final Long lastUsed = (Long) env.getStateObject(CURRENT_TS_PROPERTY);
        // Example: with a limit of 120000 ms and lastUsed 1000, a check at 121001 finds the socket
        // stale and execute reopens it.
        if (lastUsed != null && lastUsed + MAX_SOCKET_IDLE_TIME < System.currentTimeMillis()) {
            return true;
        }
        return socket.isClosed() || !socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown();
    }

    private Socket openSocket(final TestExec env, String server, int port) throws Exception {
        final InetSocketAddress endpoint = new InetSocketAddress(server, port);
        // Integer.MIN_VALUE marks a missing state value, so a configured timeout of 0 is still
        // applied as given.
        int soTimeout = env.getStateInt(SO_TIMEOUT, Integer.MIN_VALUE);
        int cnxnTimeout = env.getStateInt(CNXN_TIMEOUT, Integer.MIN_VALUE);
        Socket socket = new Socket();
        if (cnxnTimeout == Integer.MIN_VALUE) {
            socket.connect(endpoint);
        } else {
            socket.connect(endpoint, cnxnTimeout);
        }
        if (soTimeout!=Integer.MIN_VALUE) {
            socket.setSoTimeout(soTimeout);
        }

        // SSL is used toward the server only when SSL to the server is set, wrapping the
        // already-connected plain socket; SSL to the client concerns the listen side.
        final boolean useSSL = isUseSSLToServer();
        if (useSSL) {
            try {
                final String keyStoreFile = VSESSLContext.getKeyStoreFileOrDefault(sslKeystoreFile, false);
                final String keyStorePassword = VSESSLContext.getKeyStorePasswordOrDefault(sslKeystorePW, false);
                final SSLContext context = VSESSLContext.getSSLContext(env, keyStoreFile, keyStorePassword);
                // The connected plain socket is wrapped with autoClose true, so closing the SSL
                // socket also closes the underlying one.
                socket =
                        context.getSocketFactory().createSocket(socket, server, port, true);
                ((SSLSocket) socket).setUseClientMode(true);
            } catch (Exception e) {
                // Closes whichever socket is current and clears the cached state keys before
                // rethrowing to execute.
                cleanup(env, socket);
                throw e;
            }
        }
        return socket;
    }

    /**
     * Safe to call with a null socket; state keys are removed first so they are cleared even if
     * closing fails, and close errors are ignored.
     */
    private void cleanup(final TestExec env, final Socket socket) {
        env.removeState(CURRENT_TARGET_PROPERTY);
        env.removeState(CURRENT_CONNECTION_PROPERTY);
        env.removeState(CURRENT_TS_PROPERTY);

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException io) { /*empty*/}
        }
    }

    public String getTargetServer() {
        return targetServer;
    }

    public void setTargetServer(String targetServer) {
        this.targetServer = targetServer;
    }

    public String getTargetPort() {
        return targetPort;
    }

    public void setTargetPort(String targetPort) {
        this.targetPort = targetPort;
    }

    public TCPDelimiter getResponseDelimiter() {
        return responseDelimiter;
    }

    public void setResponseDelimiter(TCPDelimiter responseDelimiter) {
        this.responseDelimiter = responseDelimiter;
    }

    public boolean isTreatResponseAsText() {
        return treatResponseAsText;
    }

    public Charset getResponseCharset() {
        // Filled lazily so a step built by a constructor still has a charset when initialize or
        // writeSubXML first reads it.
        if (responseCharset == null) {
            responseCharset = Rules.getDefaultCharset();
        }
        return responseCharset;
    }

    public void setTreatResponseAsText(boolean treatResponseAsText) {
        this.treatResponseAsText = treatResponseAsText;
    }

    public void setResponseCharset(Charset responseCharset) {
        this.responseCharset = responseCharset;
    }
}

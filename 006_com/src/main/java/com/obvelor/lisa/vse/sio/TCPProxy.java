package com.obvelor.lisa.vse.sio;

import com.google.common.base.Strings;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.vse.common.SSLClientAuthType;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpTransportProtocolConfiguration;
import com.obvelor.lisa.web.tcpproxy.AbstractTCPProxyEngine;
import com.obvelor.lisa.web.tcpproxy.ConnectionDetails;
import com.obvelor.lisa.web.tcpproxy.DualSocketFactory;
import com.obvelor.lisa.web.tcpproxy.EndPoint;
import com.obvelor.lisa.web.tcpproxy.HTTPProxyTCPProxyEngine;
import com.obvelor.lisa.web.tcpproxy.HttpProxyInfo;
import com.obvelor.lisa.web.tcpproxy.PortForwarderTCPProxyEngineFactory;
import com.obvelor.lisa.web.tcpproxy.ProxyListener;
import com.obvelor.lisa.web.tcpproxy.SSLFactoryImpl;
import com.obvelor.lisa.web.tcpproxy.TCPProxyEngine;
import com.obvelor.lisa.web.tcpproxy.TCPProxySSLSocketFactory;
import com.obvelor.lisa.web.tcpproxy.TCPProxySocketFactory;
import com.obvelor.lisa.web.tcpproxy.TCPProxySocketFactoryImplementation;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TCP proxy.
 */
public class TCPProxy {

    static final Logger VSE_RECORDER = LoggerFactory.getLogger("VSE_RECORDER");
    private static final Logger log = LoggerFactory.getLogger(TCPProxy.class);
    private static final String LOCALHOST = "localhost";
    private static final int TIMEOUT = 0;
    private static final String SSL_SOCKET_FACTORY_CLASS = SSLFactoryImpl.class.getName();
    private final HttpTransportProtocolConfiguration config;
    private final TestExec testExec;
    private TCPProxyEngine proxyEngine = null;
    

    /**
     * Creates the request and response filters used by the proxy.
     */
    public interface FilterFactory {
        ProxyListener createRequestFilter();

        ProxyListener createResponseFilter();
    }

    /**
     * Constructor creates and initializes TCPProxyEngine
     *
     * @param config
     *            Proxy configuration object
     * @param testExec
     *            TestExec for parsing configuration property tokens
     * @param filterFactory
     *            Request/response filter factory to use with each session
     * @param eh
     *            Client exception handler
     */
    public TCPProxy(HttpTransportProtocolConfiguration config, TestExec testExec, FilterFactory filterFactory,
                    TransportProtocol.ErrorHandler eh) {
        // Both fields are assigned before the endpoint helpers run, because every helper reads
        // config through testExec.
        this.config = config;
        this.testExec = testExec;
        // The listen host falls back to "localhost" when unset, so the local endpoint is always
        // non-null.
        EndPoint localEndPoint = createLocalEndpoint();
        EndPoint remoteEndPoint = createRemoteEndpoint();
        HttpProxyInfo httpProxyInfo = getHttpProxyInfo();
        // Each filter is created exactly once and is shared by the single engine built below.
        ProxyListener requestFilter = filterFactory.createRequestFilter();
        ProxyListener responseFilter = filterFactory.createResponseFilter();
        try {
            // A configured target host selects port-forwarding to one fixed server. With no target
            // host, the proxy acts as an HTTP proxy that learns each destination from the client
            // request.
            if (remoteEndPoint != null) {
                ConnectionDetails connectionDetails = new ConnectionDetails(localEndPoint, remoteEndPoint, isInitiateSSLToServer());
                // The socket factory here may mix plain and SSL sides, depending on the two SSL
                // flags.
                proxyEngine  = new PortForwarderTCPProxyEngineFactory().createPortForwarderTCPProxyEngine(
                        (msg, t) -> eh.handleException(msg, t),
                        createSocketFactory(httpProxyInfo), 
                        requestFilter, 
                        responseFilter, 
                        new PrintWriter(System.out),
                        connectionDetails, 
                        httpProxyInfo, 
                        false,
                        TIMEOUT);
    
            } else {
                // In HTTP proxy mode only the server-facing SSL factory is built. The
                // client-facing keystore and client auth settings are not used here.
                TCPProxySSLSocketFactory sslSocketFactory = createRegularSSLSocketFactory(false, httpProxyInfo);
                proxyEngine  =
                        new HTTPProxyTCPProxyEngine(
                                (msg, t) -> eh.handleException(msg, t),
                                sslSocketFactory,
                                requestFilter,
                                responseFilter, 
                                new PrintWriter(System.out), 
                                localEndPoint,
                                httpProxyInfo,
                                false, 
                                TIMEOUT);
            }
            // The engine is marked opened only after it was built without an exception. The cast
            // assumes both engine types extend AbstractTCPProxyEngine.
            log.info("Proxy initialized, listening on port {}", config.getListenPortParsed(testExec));
            ((AbstractTCPProxyEngine) proxyEngine).setOpened(true);
        } catch (Exception e) {
            // Reflection and SSL setup often throw wrapper exceptions with no message of their
            // own. In that case the cause's message is surfaced, and the original exception is
            // still kept as the cause.
            String msg = e.getMessage();
            if (msg == null && e.getCause() != null) {
                msg = e.getCause().getMessage();
            }
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Return the TCPProxyEngine that was created
     *
     * @return the TCPProxyEngine that was created
     */
    public TCPProxyEngine getProxyEngine() {
        // Returns null only if construction threw, which means the caller never gets an instance.
        // In practice this is always non-null.
        return proxyEngine;
    }
    
    

    /**
     * Generate EndPoint for chained https proxy.
     * 
     * @return An EndPoint for https, or null if no endpoint should be used.
     */
    private EndPoint createChainedHttpsProxyEndpoint() {
        // The HTTPS chained proxy reuses the HTTP chained proxy host and differs only in port.
        EndPoint chainedHttpsProxyEndPoint = null;
        if (config.isChainedHttpsProxyActiveParsed(testExec)) {
            chainedHttpsProxyEndPoint = new EndPoint(
                                                    config.getChainedHttpProxyHostParsed(testExec),
                                                    config.getChainedHttpsProxyPortParsed(testExec));
        }
        return chainedHttpsProxyEndPoint;
    }

    /**
     * Generate EndPoint for chained http proxy.
     * 
     * @return An EndPoint for http, or null if no endpoint should be used.
     */
    private EndPoint createChainedHttpProxyEndpoint() {
        EndPoint chainedHttpProxyEndPoint = null;
        if (config.isChainedHttpProxyActiveParsed(testExec)) {
            chainedHttpProxyEndPoint = new EndPoint(
                                                    config.getChainedHttpProxyHostParsed(testExec),
                                                    config.getChainedHttpProxyPortParsed(testExec));
        }
        return chainedHttpProxyEndPoint;
    }

    /**
     * Constructs the target endpoint, or null if no target host is configured
     */
    private EndPoint createRemoteEndpoint() {
        EndPoint remoteEndPoint = null;

        // An empty target host is treated like an absent one, so the proxy runs in HTTP proxy mode
        // rather than forwarding to host "".
        if (!Strings.isNullOrEmpty(config.getTargetHostParsed(testExec))) {
            if (VSE_RECORDER.isDebugEnabled()) {
                VSE_RECORDER.debug("TCPProxy.createRemoteEndpoint(): targethost:targetport: "
                        + config.getTargetHostParsed(testExec) + ":" + config.getTargetPortParsed(testExec));
            }
            remoteEndPoint = new EndPoint(config.getTargetHostParsed(testExec), config.getTargetPortParsed(testExec));
        }

        return remoteEndPoint;
    }

    /**
     * Constructs the local endpoint to listen on
     */
    private EndPoint createLocalEndpoint() {
        String listenHost = config.getListenHostParsed(testExec);
        if (listenHost == null || listenHost.isEmpty()) {
            listenHost = LOCALHOST;
        }
        if (VSE_RECORDER.isDebugEnabled()) {
            VSE_RECORDER.debug("TCPProxy.createLocalEndpoint(): listenhost:listenPort: " + listenHost + ":"
                    + config.getListenPortParsed(testExec));
        }
        return new EndPoint(listenHost, config.getListenPortParsed(testExec));
    }

    /**
     * Create a socket factory. The socket factory type is determined by the config settings.
     * 
     */
    private TCPProxySocketFactory createSocketFactory(HttpProxyInfo httpProxyInfo) throws Exception {
        // There are four combinations. The first DualSocketFactory argument serves the client side
        // and the second the server side, and a plain factory fills whichever side is not SSL.
        // With both flags off, no DualSocketFactory is needed.
        boolean expectSSLFromClients = isExpectSSLFromClients();
        boolean initiateSSLToServer = isInitiateSSLToServer();
        if (expectSSLFromClients && initiateSSLToServer) {
            return new DualSocketFactory(
                    createRegularSSLSocketFactory(true, httpProxyInfo),
                    createRegularSSLSocketFactory(false, httpProxyInfo));
        } else if (expectSSLFromClients) {
            return new DualSocketFactory(
                    createRegularSSLSocketFactory(true, httpProxyInfo),
                    createPlainSocketFactory(httpProxyInfo));
        } else if (initiateSSLToServer) {
            return new DualSocketFactory(
                    createPlainSocketFactory(httpProxyInfo),
                    createRegularSSLSocketFactory(false, httpProxyInfo));
        } else {
            return createPlainSocketFactory(httpProxyInfo);
        }
    }

    /**
     * Create a socket factory for plain (non-SSL) sockets.
     */
    private TCPProxySocketFactory createPlainSocketFactory(HttpProxyInfo httpProxyInfo) {
        return new TCPProxySocketFactoryImplementation(httpProxyInfo);
    }

    /**
     * Create a {@link TCPProxySSLSocketFactory} implementation to use for SSL sockets.
     * 
     * @param clientFacing
     *            If an SSL client facing socket is needed. Otherwise the factory will be server facing. This selects
     *            the client or server facing keystore settings.
     * 
     * @throws Exception
     *             If there is a problem creating the {@link TCPProxySSLSocketFactory}.
     */
    private TCPProxySSLSocketFactory createRegularSSLSocketFactory(boolean clientFacing, HttpProxyInfo httpProxyInfo)
            throws Exception {
        // The implementation is loaded by name and built through its five-argument constructor.
        // Changing that constructor's signature breaks this only at runtime, with
        // NoSuchMethodException.
        Class<?> socketFactoryClass = Class.forName(SSL_SOCKET_FACTORY_CLASS);

        String keyStoreFile = getKeystoreFile(clientFacing);
        String keyStorePW = getKeystorePassword(clientFacing);
        // Client authentication applies only to the client-facing side. Server-facing sockets
        // always use NONE.
        SSLClientAuthType sslClientAuthType = clientFacing ? getSSLClientAuthType() : SSLClientAuthType.NONE;
        Constructor socketFactoryConstructor = socketFactoryClass.getConstructor(new Class[] { File.class, char[].class,
                String.class, SSLClientAuthType.class, HttpProxyInfo.class });

        // The keystore type is detected from the file and password rather than taken from the
        // configuration.
        return (TCPProxySSLSocketFactory) socketFactoryConstructor.newInstance(new File(keyStoreFile),
                keyStorePW.toCharArray(), VSESSLContext.getKeyStoreType(keyStoreFile, keyStorePW),
                sslClientAuthType, httpProxyInfo);
    }

    /**
     * Determine if the proxy should be an SSL proxy expecting SSL from the client.
     */
    private boolean isExpectSSLFromClients() {
        return config.isExpectSSLFromClientsParsed(testExec);
    }

    /**
     * Get the SSL client authentication type if the SSL Client socket is being used.
     * 
     */
    private SSLClientAuthType getSSLClientAuthType() {
        return config.getSSLClientAuthTypeParsed(testExec);
    }

    /**
     * Determine if the proxy should use SSL for the connection to the server.
     */
    private boolean isInitiateSSLToServer() {
        return config.isInitiateSSLToServerParsed(testExec);
    }

    /**
     * Get the keystore file for the client or the server facing socket.
     * 
     * @param clientFacing
     *            If a client socket is required.
     */
    private String getKeystoreFile(boolean clientFacing) {
        String file = clientFacing ? config.getClientFacingKeyStoreFileParsed(testExec)
                : config.getServerFacingKeyStoreFileParsed(testExec);
        // An unset keystore file is replaced by the side-specific default, so the File built from
        // it is not created from null here.
        return VSESSLContext.getKeyStoreFileOrDefault(file, clientFacing);
    }

    /**
     * Get the keystore password for the client or the server facing socket.
     * 
     * @param clientFacing
     *            If a client socket is required.
     */
    private String getKeystorePassword(boolean clientFacing) {
        String pw = clientFacing ? config.getClientFacingKeyStorePasswordParsed(testExec)
                : config.getServerFacingKeyStorePasswordParsed(testExec);
        return VSESSLContext.getKeyStorePasswordOrDefault(pw, clientFacing);
    }

    /**
     * Creates the HttpProxyInfo object containing the details of the configured Chained HTTP Proxy.
     *
     * @return A completed HttpProxyInfo object.
     */
    private HttpProxyInfo getHttpProxyInfo() {
        EndPoint chainedHttpProxyEndPoint = createChainedHttpProxyEndpoint();
        EndPoint chainedHttpsProxyEndPoint = createChainedHttpsProxyEndpoint();
        // This takes the HTTP bypass list. The HTTPS counterpart below reads the HTTPS bypass
        // setting.
        String nonProxyHosts = config.getChainedHttpProxyBypassParsed(testExec);
        String sslNonProxyHosts = config.getChainedHttpsProxyBypassParsed(testExec);
        // Credentials are read from test state and may be stored encrypted. Both default to ""
        // when absent.
        String proxyUserName = testExec.getEncryptedStateString("lisa.http.webProxy.host.account", "lisa.http.webProxy.host.account.encrypted", "");
        String proxyPassword = testExec.getEncryptedStateString("lisa.http.webProxy.host.credential", "lisa.http.webProxy.host.credential.encrypted", "");
        return new HttpProxyInfo.HttpProxyInfoBuilder().withHTTPProxyEndPoint(chainedHttpProxyEndPoint)
                .withHTTPSProxyEndPoint(chainedHttpsProxyEndPoint).withNonProxyHosts(nonProxyHosts)
                .withSSLNonProxyHosts(sslNonProxyHosts).withProxyUserName(proxyUserName)
                .withProxyPassword(proxyPassword).build();
    }

}

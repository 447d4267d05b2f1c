package com.obvelor.lisa.web.tcpproxy;

import com.obvelor.lisa.vse.common.SSLClientAuthType;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds proxy engines from plain settings. With a forward-to host the engine forwards every
 * connection to that server; without one it is an HTTP proxy. The filters are made from their
 * classes (constructor taking a PrintWriter) while makeProxy runs.
 */
public final class TCPProxy {

    private static final Logger log = LoggerFactory.getLogger(TCPProxy.class);

    private static final String ANY_HOST = "*";

    private TCPProxy() {
    }

    /**
     * Makes an engine for the recorder; the caller runs it on a thread of its own. HTTPS through the
     * HTTP proxy is passed through unread (no key store is given).
     */
    public static TCPProxyEngine makeProxy(Class<?> requestFilterClass, Class<?> responseFilterClass, int listenPort,
            String proxyHost, String proxyPort, String proxySSLHost, String proxySSLPort,
            String forwardToHost, int forwardToPort, boolean forwardUsingSSL,
            String httpNonProxyHosts, String httpsNonProxyHosts, boolean excludeSimple) throws IOException {
        try {
            return build(null, requestFilterClass, responseFilterClass, listenPort, proxyHost, proxyPort, proxySSLHost,
                    proxySSLPort, forwardToHost, forwardToPort, forwardUsingSSL, false, httpNonProxyHosts,
                    httpsNonProxyHosts, excludeSimple, null, null, null);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Makes an engine for the recorder, which runs it on a thread of its own; failures of the proxy
     * threads go to the error handler, and a failure to make it is thrown unchecked.
     */
    public static TCPProxyEngine makeProxy(TCPProxyEngine.ErrorHandler errorHandler, Class<?> requestFilterClass,
            Class<?> responseFilterClass, int listenPort, String proxyHost, String proxyPort, String proxySSLHost,
            String proxySSLPort, String forwardToHost, int forwardToPort, boolean forwardUsingSSL,
            boolean listenUsingSSL, String httpNonProxyHosts, String httpsNonProxyHosts, boolean excludeSimple,
            String keystoreFile, String keystorePassword) {
        return makeProxy(errorHandler, requestFilterClass, responseFilterClass, listenPort, proxyHost, proxyPort,
                proxySSLHost, proxySSLPort, forwardToHost, forwardToPort, forwardUsingSSL, listenUsingSSL,
                httpNonProxyHosts, httpsNonProxyHosts, excludeSimple, keystoreFile, keystorePassword, null);
    }

    public static TCPProxyEngine makeProxy(TCPProxyEngine.ErrorHandler errorHandler, Class<?> requestFilterClass,
            Class<?> responseFilterClass, int listenPort, String proxyHost, String proxyPort, String proxySSLHost,
            String proxySSLPort, String forwardToHost, int forwardToPort, boolean forwardUsingSSL,
            boolean listenUsingSSL, String httpNonProxyHosts, String httpsNonProxyHosts, boolean excludeSimple,
            String keystoreFile, String keystorePassword, String keystoreType) {
        try {
            return build(errorHandler, requestFilterClass, responseFilterClass, listenPort, proxyHost,
                    proxyPort, proxySSLHost, proxySSLPort, forwardToHost, forwardToPort, forwardUsingSSL, listenUsingSSL,
                    httpNonProxyHosts, httpsNonProxyHosts, excludeSimple, keystoreFile, keystorePassword, keystoreType);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static TCPProxyEngine build(TCPProxyEngine.ErrorHandler errorHandler, Class<?> requestFilterClass,
            Class<?> responseFilterClass, int listenPort, String proxyHost, String proxyPort, String proxySSLHost,
            String proxySSLPort, String forwardToHost, int forwardToPort, boolean forwardUsingSSL,
            boolean listenUsingSSL, String httpNonProxyHosts, String httpsNonProxyHosts, boolean excludeSimple,
            String keystoreFile, String keystorePassword, String keystoreType) throws Exception {
        PrintWriter out = new PrintWriter(System.out);
        ProxyListener requestFilter = makeFilter(requestFilterClass, out);
        ProxyListener responseFilter = makeFilter(responseFilterClass, out);

        HttpProxyInfo proxyInfo = new HttpProxyInfo.HttpProxyInfoBuilder()
                .withHTTPProxyEndPoint(endPoint(proxyHost, proxyPort))
                .withHTTPSProxyEndPoint(endPoint(proxySSLHost, proxySSLPort))
                .withNonProxyHosts(httpNonProxyHosts)
                .withSSLNonProxyHosts(httpsNonProxyHosts)
                .withExcludeSimpleHostNames(excludeSimple)
                .build();
        EndPoint local = new EndPoint(ANY_HOST, listenPort);

        TCPProxySSLSocketFactory keyed = null;
        if (keystoreFile != null && !keystoreFile.isEmpty()) {
            keyed = new SSLFactoryImpl(new File(keystoreFile), keystorePassword == null ? new char[0] : keystorePassword.toCharArray(),
                    keystoreType, SSLClientAuthType.NONE);
        }

        AbstractTCPProxyEngine engine;
        if (forwardToHost != null && !forwardToHost.isEmpty()) {
            TCPProxySocketFactory plain = new TCPProxySocketFactoryImplementation(proxyInfo);
            TCPProxySocketFactory clientSide = plain;
            if (listenUsingSSL) {
                if (keyed == null) {
                    throw new IOException("Listening with SSL needs a key store");
                }
                clientSide = keyed;
            }
            TCPProxySocketFactory serverSide = forwardUsingSSL ? new ClientSSLSocketFactory(proxyInfo) : plain;
            ConnectionDetails cd = new ConnectionDetails(local, new EndPoint(forwardToHost, forwardToPort), forwardUsingSSL);
            engine = (AbstractTCPProxyEngine) new PortForwarderTCPProxyEngineFactory().createPortForwarderTCPProxyEngine(
                    errorHandler, new DualSocketFactory(clientSide, serverSide), requestFilter, responseFilter, out, cd,
                    proxyInfo, false, 0);
        } else {
            engine = new HTTPProxyTCPProxyEngine(errorHandler, keyed, requestFilter, responseFilter, out, local,
                    proxyInfo, false, 0);
        }
        log.debug("Proxy made on port {}", listenPort);
        engine.setOpened(true);
        return engine;
    }

    private static EndPoint endPoint(String host, String port) {
        if (host == null || host.trim().isEmpty() || port == null) {
            return null;
        }
        try {
            int p = Integer.parseInt(port.trim());
            return p > 0 ? new EndPoint(host.trim(), p) : null;
        } catch (NumberFormatException e) {
            log.warn("Upstream proxy port '{}' for host {} is not a number; that proxy is not used", port, host.trim());
            return null;
        }
    }

    private static ProxyListener makeFilter(Class<?> filterClass, PrintWriter out) throws IOException {
        try {
            Constructor<?> c = filterClass.getConstructor(PrintWriter.class);
            return (ProxyListener) c.newInstance(out);
        } catch (Exception e) {
            throw new IOException("Could not make proxy filter " + filterClass.getName(), e);
        }
    }
}

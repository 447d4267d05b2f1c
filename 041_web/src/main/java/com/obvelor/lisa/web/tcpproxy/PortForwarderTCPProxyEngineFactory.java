package com.obvelor.lisa.web.tcpproxy;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Makes port forwarding proxy engines. The socket factory already carries the chained proxy
 * (HttpProxyInfo) it connects through.
 */
public class PortForwarderTCPProxyEngineFactory {

    public TCPProxyEngine createPortForwarderTCPProxyEngine(TCPProxyEngine.ErrorHandler errorHandler,
            TCPProxySocketFactory socketFactory, ProxyListener requestFilter, ProxyListener responseFilter,
            PrintWriter outputWriter, ConnectionDetails connectionDetails, HttpProxyInfo httpProxyInfo,
            boolean useColour, int timeout) throws IOException {
        return new PortForwarderTCPProxyEngine(errorHandler, socketFactory, requestFilter, responseFilter,
                outputWriter, connectionDetails, timeout);
    }
}

package com.obvelor.lisa.web.tcpproxy;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Forwards every client connection to one fixed server.
 */
public class PortForwarderTCPProxyEngine extends AbstractTCPProxyEngine {

    private final ConnectionDetails connectionDetails;

    public PortForwarderTCPProxyEngine(TCPProxyEngine.ErrorHandler errorHandler, TCPProxySocketFactory socketFactory,
            ProxyListener requestFilter, ProxyListener responseFilter, PrintWriter outputWriter,
            ConnectionDetails connectionDetails, int timeout) throws IOException {
        super(errorHandler, socketFactory, requestFilter, responseFilter, outputWriter,
                connectionDetails.getLocalEndPoint(), timeout);
        this.connectionDetails = connectionDetails;
    }

    @Override
    protected void handleConnection(Socket clientSocket) throws Exception {
        EndPoint remote = connectionDetails.getRemoteEndPoint();
        Socket server = getSocketFactory().createClientSocket(remote);
        ConnectionDetails cd = new ConnectionDetails(clientEndPoint(clientSocket), remote, connectionDetails.isSecure());
        launchThreadPair(clientSocket, server, cd, null);
    }
}

package com.obvelor.lisa.web.tcpproxy;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * An HTTP proxy: clients send it absolute-URI requests (or CONNECT for https) and it forwards each
 * connection to the server named in the first request. The first request is sent in origin form
 * with "Connection: close", so every client connection carries one server. CONNECT tunnels are
 * decrypted with the SSL socket factory when there is one (then the filters see the https
 * traffic); without one they are passed through unread.
 */
public class HTTPProxyTCPProxyEngine extends AbstractTCPProxyEngine {

    private final TCPProxySSLSocketFactory sslSocketFactory;
    private final HttpProxyInfo httpProxyInfo;
    private final int timeout;

    public HTTPProxyTCPProxyEngine(TCPProxyEngine.ErrorHandler errorHandler, TCPProxySSLSocketFactory sslSocketFactory,
            ProxyListener requestFilter, ProxyListener responseFilter, PrintWriter outputWriter,
            EndPoint localEndPoint, HttpProxyInfo httpProxyInfo, boolean useColour, int timeout) throws IOException {
        super(errorHandler, new TCPProxySocketFactoryImplementation(httpProxyInfo), requestFilter, responseFilter,
                outputWriter, localEndPoint, timeout);
        this.sslSocketFactory = sslSocketFactory;
        this.httpProxyInfo = httpProxyInfo;
        this.timeout = timeout;
    }

    @Override
    protected void handleConnection(Socket clientSocket) throws Exception {
        String head = TCPProxySocketFactoryImplementation.readHead(clientSocket.getInputStream());
        if (head.isEmpty()) {
            close(clientSocket);
            return;
        }
        int eol = head.indexOf("\r\n");
        String requestLine = eol < 0 ? head : head.substring(0, eol);
        String rest = eol < 0 ? "\r\n" : head.substring(eol + 2);
        String[] parts = requestLine.split(" ");
        if (parts.length < 3) {
            badRequest(clientSocket, requestLine);
            return;
        }
        if ("CONNECT".equalsIgnoreCase(parts[0])) {
            handleConnect(clientSocket, parts[1]);
        } else {
            handlePlain(clientSocket, parts[0], parts[1], parts[2], rest);
        }
    }

    private void handlePlain(Socket clientSocket, String method, String target, String version, String headers)
            throws Exception {
        URI uri;
        try {
            uri = new URI(target);
        } catch (URISyntaxException e) {
            badRequest(clientSocket, target);
            return;
        }
        if (uri.getHost() == null) {
            badRequest(clientSocket, target);
            return;
        }
        int port = uri.getPort() == -1 ? 80 : uri.getPort();
        EndPoint remote = new EndPoint(uri.getHost(), port);
        EndPoint chained = httpProxyInfo == null ? null : httpProxyInfo.getProxyFor(uri.getHost(), false);

        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }
        StringBuilder head = new StringBuilder();
        head.append(method).append(' ').append(chained == null ? path : target).append(' ').append(version).append("\r\n");
        for (String line : headers.split("\r\n")) {
            if (line.isEmpty()) {
                continue;
            }
            String name = line.indexOf(':') > 0 ? line.substring(0, line.indexOf(':')).trim() : line;
            if (name.equalsIgnoreCase("Connection") || name.equalsIgnoreCase("Proxy-Connection")
                    || name.equalsIgnoreCase("Keep-Alive") || name.equalsIgnoreCase("Proxy-Authorization")) {
                continue;
            }
            head.append(line).append("\r\n");
        }
        head.append("Connection: close\r\n");
        Socket server;
        if (chained == null) {
            server = new Socket(remote.getHost(), remote.getPort());
        } else {
            server = new Socket(chained.getHost(), chained.getPort());
            String user = httpProxyInfo.getProxyUserName();
            if (user != null && !user.isEmpty()) {
                String pw = httpProxyInfo.getProxyPassword() == null ? "" : httpProxyInfo.getProxyPassword();
                head.append("Proxy-Authorization: Basic ")
                        .append(Base64.getEncoder().encodeToString((user + ":" + pw).getBytes(StandardCharsets.ISO_8859_1)))
                        .append("\r\n");
            }
        }
        head.append("\r\n");
        ConnectionDetails cd = new ConnectionDetails(clientEndPoint(clientSocket), remote, false);
        launchThreadPair(clientSocket, server, cd, head.toString().getBytes(StandardCharsets.ISO_8859_1),
                new ClosingResponseFilter(getResponseFilter()));
    }

    /**
     * Tells the client that the connection closes after the response, so that its next request
     * comes on a new connection (the request filter drops the request's Connection header, and the
     * server's own Connection header is replaced).
     */
    private static class ClosingResponseFilter implements ProxyListener {
        private final ProxyListener filter;
        private boolean headDone;
        private final StringBuilder pending = new StringBuilder();

        ClosingResponseFilter(ProxyListener filter) {
            this.filter = filter;
        }

        public byte[] handle(ConnectionDetails conn, byte[] inBuf, int numRead) throws Exception {
            byte[] out = filter.handle(conn, inBuf, numRead);
            if (out == null)
                out = Arrays.copyOf(inBuf, numRead);
            if (headDone)
                return out;
            pending.append(new String(out, StandardCharsets.ISO_8859_1));
            String text = pending.toString();
            int end = text.indexOf("\r\n\r\n");
            if (end < 0)
                return new byte[0];
            headDone = true;
            String head = text.substring(0, end).replaceAll("(?i)\r\nConnection:[^\r]*", "");
            return (head + "\r\nConnection: close" + text.substring(end)).getBytes(StandardCharsets.ISO_8859_1);
        }

        public void connectionOpened(ConnectionDetails conn) throws Exception {
            filter.connectionOpened(conn);
        }

        public void connectionClosed(ConnectionDetails conn) throws Exception {
            filter.connectionClosed(conn);
        }

        public void stop() {
            filter.stop();
        }
    }

    private void handleConnect(Socket clientSocket, String authority) throws Exception {
        int colon = authority.lastIndexOf(':');
        String host = colon < 0 ? authority : authority.substring(0, colon);
        int port = colon < 0 ? 443 : Integer.parseInt(authority.substring(colon + 1));
        EndPoint remote = new EndPoint(host, port);
        EndPoint chained = httpProxyInfo == null ? null : httpProxyInfo.getProxyFor(host, true);

        Socket rawServer = chained == null ? new Socket(host, port)
                : TCPProxySocketFactoryImplementation.openTunnel(chained, remote, httpProxyInfo.getProxyUserName(),
                        httpProxyInfo.getProxyPassword());
        clientSocket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        clientSocket.getOutputStream().flush();

        if (sslSocketFactory == null) {
            tunnel(clientSocket, rawServer);
            return;
        }
        // The client's TLS goes to a one-time SSL listener of ours; what it accepts is the
        // decrypted client side.
        ServerSocket sslListener = sslSocketFactory.createServerSocket(new EndPoint("127.0.0.1", 0), timeout);
        Socket decryptedClient;
        try {
            Socket toListener = new Socket("127.0.0.1", sslListener.getLocalPort());
            tunnel(clientSocket, toListener);
            decryptedClient = sslListener.accept();
        } finally {
            close(sslListener);
        }
        Socket server = sslSocketFactory.createClientSocket(rawServer, remote);
        ConnectionDetails cd = new ConnectionDetails(clientEndPoint(clientSocket), remote, true);
        launchThreadPair(decryptedClient, server, cd, null);
    }

    private static void badRequest(Socket clientSocket, String what) throws IOException {
        String body = "Bad proxy request: " + what;
        String resp = "HTTP/1.1 400 Bad Request\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
                + "\r\nConnection: close\r\n\r\n" + body;
        clientSocket.getOutputStream().write(resp.getBytes(StandardCharsets.ISO_8859_1));
        close(clientSocket);
    }
}

package com.obvelor.lisa.web.tcpproxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on a local end point and, for each accepted client, connects to a server and copies the
 * data both ways, passing every chunk through the request filter (client to server) or the
 * response filter (server to client). A filter returns the bytes to send on, or null to send the
 * chunk unchanged.
 */
public abstract class AbstractTCPProxyEngine implements TCPProxyEngine {

    private static final Logger log = LoggerFactory.getLogger(AbstractTCPProxyEngine.class);

    private static final int BUFFER_SIZE = 65536;

    private final TCPProxyEngine.ErrorHandler errorHandler;
    private final TCPProxySocketFactory socketFactory;
    private final ProxyListener requestFilter;
    private final ProxyListener responseFilter;
    private final PrintWriter outputWriter;
    private final ServerSocket serverSocket;
    private volatile boolean opened;
    private volatile boolean stopped;

    protected AbstractTCPProxyEngine(TCPProxyEngine.ErrorHandler errorHandler, TCPProxySocketFactory socketFactory,
            ProxyListener requestFilter, ProxyListener responseFilter, PrintWriter outputWriter,
            EndPoint localEndPoint, int timeout) throws IOException {
        this.errorHandler = errorHandler;
        this.socketFactory = socketFactory;
        this.requestFilter = requestFilter;
        this.responseFilter = responseFilter;
        this.outputWriter = outputWriter;
        this.serverSocket = socketFactory.createServerSocket(localEndPoint, timeout);
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public TCPProxySocketFactory getSocketFactory() {
        return socketFactory;
    }

    public ProxyListener getRequestFilter() {
        return requestFilter;
    }

    public ProxyListener getResponseFilter() {
        return responseFilter;
    }

    public PrintWriter getOutputWriter() {
        return outputWriter;
    }

    /** The port the proxy listens on. */
    public int getListenPort() {
        return serverSocket.getLocalPort();
    }

    /** Serves one accepted client; runs on a thread of its own. */
    protected abstract void handleConnection(Socket clientSocket) throws Exception;

    @Override
    public void run() {
        opened = true;
        while (!stopped) {
            final Socket client;
            try {
                client = serverSocket.accept();
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                if (!stopped) {
                    reportError("Proxy stopped accepting connections", e);
                }
                break;
            }
            Thread t = new Thread(() -> {
                try {
                    handleConnection(client);
                } catch (Exception e) {
                    reportError("Proxy connection failed", e);
                    close(client);
                }
            }, "TCPProxy-connection");
            t.setDaemon(true);
            t.start();
        }
        opened = false;
    }

    @Override
    public void stop() {
        stopped = true;
        opened = false;
        close(serverSocket);
        try {
            requestFilter.stop();
        } finally {
            responseFilter.stop();
        }
    }

    protected void reportError(String msg, Throwable t) {
        if (errorHandler != null) {
            errorHandler.handleException(msg, t);
        } else {
            log.error(msg, t);
        }
    }

    /**
     * Tells the filters that the connection is open and copies the data both ways on two threads.
     *
     * @param initialRequest bytes already read from the client that go to the server first (may be null)
     */
    protected void launchThreadPair(final Socket clientSocket, final Socket serverSocket, final ConnectionDetails cd,
            final byte[] initialRequest) throws Exception {
        launchThreadPair(clientSocket, serverSocket, cd, initialRequest, responseFilter);
    }

    /** As above, with the response direction passed through the given filter. */
    protected void launchThreadPair(final Socket clientSocket, final Socket serverSocket, final ConnectionDetails cd,
            final byte[] initialRequest, final ProxyListener responseFilter) throws Exception {
        final ConnectionDetails back = cd.getOtherEnd();
        requestFilter.connectionOpened(cd);
        responseFilter.connectionOpened(back);
        final AtomicInteger running = new AtomicInteger(2);
        Runnable done = () -> {
            if (running.decrementAndGet() == 0) {
                close(clientSocket);
                close(serverSocket);
            }
        };
        startCopy(clientSocket, serverSocket, requestFilter, cd, initialRequest, done, "TCPProxy-request");
        startCopy(serverSocket, clientSocket, responseFilter, back, null, done, "TCPProxy-response");
    }

    private void startCopy(final Socket from, final Socket to, final ProxyListener filter, final ConnectionDetails cd,
            final byte[] initial, final Runnable done, String name) {
        Thread t = new Thread(() -> {
            try {
                OutputStream out = to.getOutputStream();
                if (initial != null && initial.length > 0) {
                    send(out, filter, cd, initial, initial.length);
                }
                InputStream in = from.getInputStream();
                byte[] buf = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (n > 0) {
                        send(out, filter, cd, buf, n);
                    }
                }
            } catch (SocketException e) {
                log.debug("Proxy connection {} ended: {}", cd, e.getMessage());
            } catch (Exception e) {
                if (!stopped) {
                    reportError("Proxy failed on " + cd, e);
                }
            } finally {
                try {
                    filter.connectionClosed(cd);
                } catch (Exception e) {
                    reportError("Proxy filter failed on close of " + cd, e);
                }
                try {
                    to.shutdownOutput();
                } catch (Exception e) {
                    close(to);
                }
                done.run();
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    private static void send(OutputStream out, ProxyListener filter, ConnectionDetails cd, byte[] buf, int n) throws Exception {
        byte[] chunk = new byte[n];
        System.arraycopy(buf, 0, chunk, 0, n);
        byte[] result = filter.handle(cd, chunk, n);
        if (result == null) {
            result = chunk;
        }
        out.write(result);
        out.flush();
    }

    /** Copies raw bytes both ways without filters (a tunnel the proxy cannot read). */
    protected static void tunnel(final Socket a, final Socket b) {
        final AtomicInteger running = new AtomicInteger(2);
        for (final Socket[] pair : new Socket[][] { { a, b }, { b, a } }) {
            Thread t = new Thread(() -> {
                try {
                    InputStream in = pair[0].getInputStream();
                    OutputStream out = pair[1].getOutputStream();
                    byte[] buf = new byte[BUFFER_SIZE];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                    log.debug("Tunnel ended: {}", e.getMessage());
                } finally {
                    try {
                        pair[1].shutdownOutput();
                    } catch (Exception e) {
                        close(pair[1]);
                    }
                    if (running.decrementAndGet() == 0) {
                        close(a);
                        close(b);
                    }
                }
            }, "TCPProxy-tunnel");
            t.setDaemon(true);
            t.start();
        }
    }

    protected static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    protected static EndPoint clientEndPoint(Socket s) {
        return new EndPoint(s.getInetAddress().getHostAddress(), s.getPort());
    }
}

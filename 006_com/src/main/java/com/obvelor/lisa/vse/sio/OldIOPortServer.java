/*
 * Runs a blocking-socket server on one address. A daemon accept thread takes each connection, gets
 * a handler from the protocol handler factory, applies the configured read timeout and builds an
 * OldIOSession, which puts itself on a cached thread pool through queue(). The running flag ties
 * the accept loop to cleanup(): clearing it shuts the pool down once, and the loop ends within one
 * accept timeout and closes the server socket itself. With an SSL context, the listening socket is
 * an SSL server socket limited to the helper's cipher suites and protocols.
 */
package com.obvelor.lisa.vse.sio;

import com.obvelor.lisa.http.SSLSocketFactoryHelper;
import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLServerSocket;

final class OldIOPortServer extends PortServer implements Runnable {
    /**
     * Accept timeout in milliseconds, so accept() returns at least this often and the loop can see
     * that running was cleared.
     */
    private static final int TIMEOUT = 50;
    /**
     * Applied to every accepted socket; OldIOSession treats an expired read as zero new bytes and
     * lets the handler decide what to do.
     */
    private static final int READ_TIMEOUT = Rules.getOldIOTcpReadTimeout();
    /**
     * Static, so pool threads across all servers get distinct numbers in their names, starting at
     * 1.
     */
    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread namedThread = Executors.defaultThreadFactory().newThread(runnable);
            log.debug("Starting a new thread for old-style server socket processing.");
            namedThread.setName(ModuleVSE.resources.get("autogen.vse.sio.OldIOPortServer.str.0", 
                    new Object[] { Integer.valueOf(THREAD_COUNT.incrementAndGet()) }));  //$NON-NLS-1$
            return namedThread;
        }
    };

    private ServerSocket serverSocket;
    private ExecutorService threadPool;
    /**
     * Set in the constructor and cleared once by cleanup(); atomic because the accept thread reads
     * it while close() may run on other threads.
     */
    private AtomicBoolean running;

    OldIOPortServer(SocketAddress address, ProtocolHandlerFactory protocolHandlerFactory,
            VSESSLContext.SSLServerContext sslContext) throws IOException {
        super(address, protocolHandlerFactory, sslContext);
        // If any step below throws, close() releases the pool and the socket is closed before the
        // exception propagates, so a failed constructor leaves nothing running.
        boolean initialized = false;
        try {
            this.running = new AtomicBoolean(true);
            this.threadPool = Executors.newCachedThreadPool(THREAD_FACTORY);
            this.serverSocket = createServerSocket(sslContext);
            serverSocket.setSoTimeout(TIMEOUT);
            // The accept thread starts only after bind succeeds, so it never accepts on an unbound
            // socket.
            serverSocket.bind(address, Rules.getSocketBindBacklog());
            Thread thread = new Thread(this);
            thread.setName("PortServer:"+address+""); //$NON-NLS-1$
            thread.setDaemon(true);
            thread.start();
            initialized = true;
        } finally {
            if (!initialized) {
                // No listener can be registered before the constructor returns, so this only
                // clears running and shuts the pool down.
                close();
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (IOException ioe) {
                        log.error("An error occurred closing our server socket.", ioe); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    /**
     * Returns an unbound socket; the constructor does the binding.
     */
    private ServerSocket createServerSocket(VSESSLContext.SSLServerContext sslContext) throws IOException {
        if (sslContext == null) {
            return new ServerSocket();
        }

        SSLServerSocket result = sslContext.createServerSocket();
        result.setEnabledCipherSuites(SSLSocketFactoryHelper.getCiphersToEnable(result.getSupportedCipherSuites()));
        result.setEnabledProtocols(SSLSocketFactoryHelper.KNOWN_PROTOCOLS);

        return result;
    }

    @Override
    public void run() {
        while (running.get()) {
            Socket socket = null;
            try {
                socket = this.serverSocket.accept();
                ProtocolHandler protocolHandler = this.protocolHandlerFactory.createProtocolHandler(socket);
                socket.setSoTimeout(READ_TIMEOUT);
                // The session queues itself on the pool from its constructor; once the pool is
                // shut down that call throws, which reaches the RejectedExecutionException branch.
                new OldIOSession(this, protocolHandler, socket);
            } catch (SocketTimeoutException e) {
                // Ignore, the accept has timed out.
            } catch (RejectedExecutionException ree) {
                // Just close the connection down
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ioe) {
                        log.error("An error occurred closing a client connection.", ioe); //$NON-NLS-1$
                    }
                }
            } catch (Throwable th) {
                log.error("An error occurred accepting inbould client connections.", th); //$NON-NLS-1$
                // Any other failure, including one from the handler factory, closes the whole
                // server; cleanup() clears running, so the loop ends after this pass.
                close();
            }
        }

        // Once the accept thread has started, the server socket is only closed here, after the loop has ended.
        try {
            this.serverSocket.close();
        } catch (IOException ioe) {
            log.error("An error occurred closing our server socket.", ioe); //$NON-NLS-1$
        }
    }

    /**
     * Called by OldIOSession when it is created and whenever it has a response queued; throws
     * RejectedExecutionException after shutdown.
     */
    void queue(OldIOSession session) {
        this.threadPool.execute(session);
    }

    @Override
    protected void cleanup() {
        // getAndSet lets repeated close() calls shut the pool down only once; shutdown() still
        // runs sessions that were already queued.
        if (running.getAndSet(false)) {
            threadPool.shutdown();
        }
    }
}

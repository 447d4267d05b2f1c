package com.obvelor.lisa.web.tcpproxy;

/**
 * A proxy that accepts connections until stopped; run() is its accept loop.
 */
public interface TCPProxyEngine extends Runnable {

    /** Told about failures of the proxy threads. */
    interface ErrorHandler {
        void handleException(String message, Throwable throwable);
    }

    /** Closes the listening socket and ends run(). */
    void stop();
}

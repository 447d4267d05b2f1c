package com.obvelor.lisa.remoteproxy.common;

/**
 * A call through a remote object proxy failed.
 */
public class RemoteProxyException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RemoteProxyException(String msg) {
        super(msg);
    }

    public RemoteProxyException(String msg, Throwable cause) {
        super(msg, cause);
    }
}

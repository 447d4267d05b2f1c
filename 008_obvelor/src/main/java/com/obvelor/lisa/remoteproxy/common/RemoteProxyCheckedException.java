package com.obvelor.lisa.remoteproxy.common;

import com.obvelor.lisa.core.ModuleCore;

/**
 * A call through a remote object proxy failed in a way the caller must handle. The message is
 * looked up from a resource key and its arguments.
 */
public class RemoteProxyCheckedException extends Exception {
    private static final long serialVersionUID = 1L;

    public RemoteProxyCheckedException(String msg) {
        super(msg);
    }

    public RemoteProxyCheckedException(String messageKey, String[] args) {
        super(ModuleCore.resources.get(messageKey, args == null ? new String[0] : args));
    }

    public RemoteProxyCheckedException(String messageKey, String[] args, Throwable cause) {
        super(ModuleCore.resources.get(messageKey, args == null ? new String[0] : args), cause);
    }
}

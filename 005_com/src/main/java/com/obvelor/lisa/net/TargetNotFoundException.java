package com.obvelor.lisa.net;

import java.rmi.RemoteException;

/**
 * The server object a request names is not registered in the receiving process.
 */
public class TargetNotFoundException extends RemoteException {
    private static final long serialVersionUID = 1L;

    public TargetNotFoundException(String msg, Throwable cause) {
        super(msg, cause);
    }
}

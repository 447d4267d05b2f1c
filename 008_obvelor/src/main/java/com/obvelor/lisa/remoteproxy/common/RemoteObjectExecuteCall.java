package com.obvelor.lisa.remoteproxy.common;

import java.io.Serializable;

/**
 * One call on a remote object: what to call and with which arguments, and after execution its
 * return value or the throwable it ended with.
 */
public class RemoteObjectExecuteCall implements Serializable {
    private static final long serialVersionUID = 1L;

    private RemoteObjectAvailableCall availableCall;
    private Object[] args;
    private Object returnValue;
    private Throwable throwable;

    public RemoteObjectExecuteCall(RemoteObjectAvailableCall availableCall, Object[] args) {
        this.availableCall = availableCall;
        this.args = args;
    }

    public RemoteObjectAvailableCall getAvailableCall() {
        return availableCall;
    }

    public Object[] getArgs() {
        return args;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}

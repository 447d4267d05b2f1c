package com.obvelor.lisa.remote.plumbing;

/**
 * A remote invocation over the agent broker failed: the broker or agent could not be reached,
 * did not answer in time, refused the call, or the invoked code threw.
 */
public class JMSInvocationException extends Exception {
    private static final long serialVersionUID = 1L;

    public JMSInvocationException(String msg) {
        super(msg);
    }

    public JMSInvocationException(Throwable cause) {
        super(cause);
    }

    public JMSInvocationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}

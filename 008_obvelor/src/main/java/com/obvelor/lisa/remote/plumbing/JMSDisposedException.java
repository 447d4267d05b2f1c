package com.obvelor.lisa.remote.plumbing;

/**
 * A remote object referred to by an invocation has been released in the agent.
 */
public class JMSDisposedException extends Exception {
    private static final long serialVersionUID = 1L;

    public JMSDisposedException(String msg) {
        super(msg);
    }
}

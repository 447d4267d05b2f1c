package com.obvelor.lisa.remote.transactions.wrappers.jms;

/**
 * A javax.jms.JMSException thrown by a wrapped JMS object; the original is the cause.
 */
public class JMSException extends Exception {
    private static final long serialVersionUID = 1L;

    public JMSException(Throwable cause) {
        super(cause != null ? cause.getMessage() : null, cause);
    }
}

package com.obvelor.lisa.remote.transactions.wrappers.jms;

/**
 * A javax.jms.MessageEOFException: the end of a stream or bytes message was reached.
 */
public class MessageEOFException extends JMSException {
    private static final long serialVersionUID = 1L;

    public MessageEOFException(Throwable cause) {
        super(cause);
    }
}

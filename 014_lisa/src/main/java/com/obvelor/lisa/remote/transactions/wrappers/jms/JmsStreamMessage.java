package com.obvelor.lisa.remote.transactions.wrappers.jms;

public interface JmsStreamMessage extends JmsMessage {
    Object readObject() throws JMSException;

    void reset() throws JMSException;
}

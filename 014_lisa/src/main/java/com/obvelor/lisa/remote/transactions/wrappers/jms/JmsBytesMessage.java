package com.obvelor.lisa.remote.transactions.wrappers.jms;

public interface JmsBytesMessage extends JmsMessage {
    long getBodyLength() throws JMSException;

    int readBytes(byte[] value) throws JMSException;

    void reset() throws JMSException;
}

package com.obvelor.lisa.remote.transactions.wrappers.jms;

public interface JmsObjectMessage extends JmsMessage {
    Object getObject() throws JMSException;
}

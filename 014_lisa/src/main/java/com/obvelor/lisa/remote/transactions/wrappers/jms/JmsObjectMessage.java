package com.obvelor.lisa.remote.transactions.wrappers.jms;

public interface JmsObjectMessage extends JmsMessage {
    java.io.Serializable getObject() throws JMSException;
}

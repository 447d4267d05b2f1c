package com.obvelor.lisa.remote.transactions.wrappers.jms;

public interface JmsTextMessage extends JmsMessage {
    String getText() throws JMSException;
}

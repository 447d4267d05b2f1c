package com.obvelor.lisa.remote.transactions.wrappers.jms;

import java.util.Enumeration;

public interface JmsMapMessage extends JmsMessage {
    Enumeration getMapNames() throws JMSException;

    String getString(String name) throws JMSException;
}

package com.obvelor.lisa.remote.transactions.wrappers.jms;

import java.util.Enumeration;

/**
 * A JMS message of the application, reached without linking to its JMS classes.
 */
public interface JmsMessage {

    Object getSource();

    String getJMSMessageID() throws JMSException;

    String getJMSCorrelationID() throws JMSException;

    int getJMSDeliveryMode() throws JMSException;

    Destination getJMSDestination() throws JMSException;

    Destination getJMSReplyTo() throws JMSException;

    long getJMSExpiration() throws JMSException;

    int getJMSPriority() throws JMSException;

    boolean getJMSRedelivered() throws JMSException;

    long getJMSTimestamp() throws JMSException;

    String getJMSType() throws JMSException;

    Enumeration getPropertyNames() throws JMSException;

    boolean propertyExists(String name) throws JMSException;

    String getStringProperty(String name) throws JMSException;

    void setStringProperty(String name, String value) throws JMSException;

    boolean getBooleanProperty(String name) throws JMSException;

    void setBooleanProperty(String name, boolean value) throws JMSException;

    /** Makes the properties of a received message read-only or writable. */
    void setReadOnly(boolean readOnly) throws JMSException;
}

/*
 * Supplies bodiless JMS messages to the JmsMessageProperties base class: new messages come
 * straight from the session, and both body hooks are empty, so no request or response body is
 * copied in either direction.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import com.obvelor.lisa.vse.stateful.protocol.messaging.RequestResponseWrapper;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * A JMS Message provider that doesn't send a body,
 * it's an empty message.
 */
public class EmptyJmsMessageProperties extends JmsMessageProperties<Message> {
    /**
     * Both constructors pass this class token to the parent.
     */
    protected static Class<Message> messageClass = Message.class;

    public EmptyJmsMessageProperties() { super(messageClass); }
    public EmptyJmsMessageProperties(Message m) { super(messageClass, m); }

    @Override
    protected Message createNewMessage(Session session) throws JMSException {
        // Session.createMessage yields a message type with no payload.
        return session.createMessage();
    }
    /**
     * Intentionally empty: the wrapper's request is never written into the message.
     */
    @Override
    protected void setBody(Message m, RequestResponseWrapper req) throws JMSException {
    }
    /**
     * Also empty, so the response wrapper is left as it was.
     */
    @Override
    protected void getBody(Message m, RequestResponseWrapper resp) throws JMSException {
    }
}

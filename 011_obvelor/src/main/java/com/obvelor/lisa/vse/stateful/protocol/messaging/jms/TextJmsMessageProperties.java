/*
 * Adapts JMS text messages to the JmsMessageProperties base by passing it the TextMessage class,
 * creating empty text messages from a session, and copying body text between a message and a
 * RequestResponseWrapper.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import com.obvelor.lisa.vse.stateful.protocol.messaging.RequestResponseWrapper;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;

public class TextJmsMessageProperties extends JmsMessageProperties<TextMessage> {

    /**
     * Both constructors pass this class to the base constructor.
     */
    protected static Class<TextMessage> messageClass =  TextMessage.class;


	public TextJmsMessageProperties() {
		super(messageClass);
	}
	
	public TextJmsMessageProperties(TextMessage message) {
		super(messageClass,message);
	}
	
	@Override
	protected TextMessage createNewMessage(Session session) throws JMSException {
		return session.createTextMessage();
	}

	@Override
	protected void setBody(TextMessage message, RequestResponseWrapper wrapper)
			throws JMSException {
				// Copies wrapper text into the outgoing message.
				message.setText(wrapper.getBodyText());
			}

	@Override
	protected void getBody(TextMessage message, RequestResponseWrapper wrapper)
			throws JMSException {
				// Copies received message text into the wrapper.
				wrapper.setBodyText(message.getText());
			}

}

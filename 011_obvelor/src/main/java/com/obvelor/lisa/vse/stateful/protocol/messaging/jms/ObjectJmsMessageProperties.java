/*
 * Converts between a JMS ObjectMessage and XML body text: setBody turns the wrapper's XML back
 * into an object and stores it as Serializable; getBody serializes the message's object to XML
 * with safeObjectToXML.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import com.obvelor.lisa.vse.stateful.protocol.messaging.RequestResponseWrapper;
import com.obvelor.util.XMLObjectSerialization;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Session;

/**
 * Works handling JMS Object messages.
 * 
 * These messages may contain serialized java objects of any type
 */
public class ObjectJmsMessageProperties extends JmsMessageProperties<ObjectMessage> {
	static protected Class<ObjectMessage> messageClass = ObjectMessage.class;
	public ObjectJmsMessageProperties() {
		super(messageClass);
	}

	public ObjectJmsMessageProperties(ObjectMessage message) {
		super(messageClass, message);
	}

	protected ObjectMessage createNewMessage(Session session) throws JMSException {
		return session.createObjectMessage();
	}

	protected void setBody(ObjectMessage message, RequestResponseWrapper payload) throws JMSException {
		String xml = payload.getBodyText();
		Object object = XMLObjectSerialization.xmlToObject(xml);
		// The object from the XML is cast to Serializable, because ObjectMessage.setObject only
		// accepts serializable values.
		message.setObject((Serializable) object);
	}
	
	
	protected void getBody(ObjectMessage message, RequestResponseWrapper payload) throws JMSException {
		// The body text is replaced by the XML form of the message's object.
		String xml = XMLObjectSerialization.safeObjectToXML(message.getObject());
		payload.setBodyText(xml);
	}
}

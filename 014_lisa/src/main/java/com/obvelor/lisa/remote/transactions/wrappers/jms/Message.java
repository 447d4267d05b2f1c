package com.obvelor.lisa.remote.transactions.wrappers.jms;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

import java.util.Enumeration;

/**
 * Wraps javax version of Message; {@link #getInstance} gives the wrapper of the message's kind
 * (text, bytes, object, map or stream).
 */
public class Message extends Wrapper implements JmsMessage {
	public static final int DEFAULT_DELIVERY_MODE = 2;
	public static final int DEFAULT_PRIORITY = 4;
	public static final long DEFAULT_TIME_TO_LIVE = 0;

	public static boolean is(Object src) {
		return new Wrapper(src).is("javax.jms.Message");
	}

	public static Message getInstance(Object src) {
		Wrapper w = new Wrapper(src);
		if (w.is("javax.jms.TextMessage")) return new Text(src);
		if (w.is("javax.jms.BytesMessage")) return new Bytes(src);
		if (w.is("javax.jms.ObjectMessage")) return new ObjectMsg(src);
		if (w.is("javax.jms.MapMessage")) return new MapMsg(src);
		if (w.is("javax.jms.StreamMessage")) return new Stream(src);
		return new Message(src);
	}

	public Message(Object src) {
		super(src);
	}

	/** Calls the method and throws the JMS exception it threw, if any. */
	protected Object call(String method, Class[] types, Object[] args) throws JMSException {
		Object ret = invoke(method, types, args);
		Throwable t = getLastException();
		if (t != null) {
			if (new Wrapper(t).is("javax.jms.MessageEOFException")) throw new MessageEOFException(t);
			throw new JMSException(t);
		}
		return ret;
	}

	protected Object call(String method) throws JMSException {
		return call(method, new Class[0], new Object[0]);
	}

	private static Destination destination(Object o) {
		return o == null ? null : new Destination(o);
	}

	private static int toInt(Object o) {
		return o == null ? 0 : ((Number) o).intValue();
	}

	private static long toLong(Object o) {
		return o == null ? 0 : ((Number) o).longValue();
	}

	private static boolean toBoolean(Object o) {
		return o != null && ((Boolean) o).booleanValue();
	}

	public String getJMSMessageID() throws JMSException {
		return (String) call("getJMSMessageID");
	}

	public String getJMSCorrelationID() throws JMSException {
		return (String) call("getJMSCorrelationID");
	}

	public int getJMSDeliveryMode() throws JMSException {
		return toInt(call("getJMSDeliveryMode"));
	}

	public Destination getJMSDestination() throws JMSException {
		return destination(call("getJMSDestination"));
	}

	public Destination getJMSReplyTo() throws JMSException {
		return destination(call("getJMSReplyTo"));
	}

	public long getJMSExpiration() throws JMSException {
		return toLong(call("getJMSExpiration"));
	}

	public int getJMSPriority() throws JMSException {
		return toInt(call("getJMSPriority"));
	}

	public boolean getJMSRedelivered() throws JMSException {
		return toBoolean(call("getJMSRedelivered"));
	}

	public long getJMSTimestamp() throws JMSException {
		return toLong(call("getJMSTimestamp"));
	}

	public String getJMSType() throws JMSException {
		return (String) call("getJMSType");
	}

	public Enumeration getPropertyNames() throws JMSException {
		return (Enumeration) call("getPropertyNames");
	}

	public boolean propertyExists(String name) throws JMSException {
		return toBoolean(call("propertyExists", new Class[] { String.class }, new Object[] { name }));
	}

	public String getStringProperty(String name) throws JMSException {
		return (String) call("getStringProperty", new Class[] { String.class }, new Object[] { name });
	}

	public void setStringProperty(String name, String value) throws JMSException {
		call("setStringProperty", new Class[] { String.class, String.class }, new Object[] { name, value });
	}

	public boolean getBooleanProperty(String name) throws JMSException {
		return toBoolean(call("getBooleanProperty", new Class[] { String.class }, new Object[] { name }));
	}

	public void setBooleanProperty(String name, boolean value) throws JMSException {
		call("setBooleanProperty", new Class[] { String.class, boolean.class }, new Object[] { name, Boolean.valueOf(value) });
	}

	/** The providers name this setReadOnlyProperties (ActiveMQ, ...) or setReadOnly. */
	public void setReadOnly(boolean readOnly) throws JMSException {
		Object[] args = new Object[] { Boolean.valueOf(readOnly) };
		invoke("setReadOnlyProperties", new Class[] { boolean.class }, args);
		invoke("setReadOnly", new Class[] { boolean.class }, args);
	}

	static class Text extends Message implements JmsTextMessage {
		Text(Object src) {
			super(src);
		}

		public String getText() throws JMSException {
			return (String) call("getText");
		}
	}

	static class Bytes extends Message implements JmsBytesMessage {
		Bytes(Object src) {
			super(src);
		}

		public long getBodyLength() throws JMSException {
			return toLong(call("getBodyLength"));
		}

		public int readBytes(byte[] value) throws JMSException {
			return toInt(call("readBytes", new Class[] { byte[].class }, new Object[] { value }));
		}

		public void reset() throws JMSException {
			call("reset");
		}
	}

	static class ObjectMsg extends Message implements JmsObjectMessage {
		ObjectMsg(Object src) {
			super(src);
		}

		public java.io.Serializable getObject() throws JMSException {
			return (java.io.Serializable) call("getObject");
		}
	}

	static class MapMsg extends Message implements JmsMapMessage {
		MapMsg(Object src) {
			super(src);
		}

		public Enumeration getMapNames() throws JMSException {
			return (Enumeration) call("getMapNames");
		}

		public String getString(String name) throws JMSException {
			return (String) call("getString", new Class[] { String.class }, new Object[] { name });
		}
	}

	static class Stream extends Message implements JmsStreamMessage {
		Stream(Object src) {
			super(src);
		}

		public Object readObject() throws JMSException {
			return call("readObject");
		}

		public void reset() throws JMSException {
			call("reset");
		}
	}
}

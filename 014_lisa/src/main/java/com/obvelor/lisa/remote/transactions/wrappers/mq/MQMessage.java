package com.obvelor.lisa.remote.transactions.wrappers.mq;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

import java.lang.reflect.Field;
import java.util.GregorianCalendar;

/**
 * Wraps com.ibm.mq.MQMessage: a copy of its descriptor fields, plus the connection details of the
 * queue it went through, which the caller fills in.
 */
public class MQMessage extends Wrapper {
	/** Message type set before a get; a get that receives a message replaces it. */
	private static final int UNINITIALIZED = 0;

	private static final String[] FIELDS = {
		"messageId", "correlationId", "groupId", "accountingToken", "putDateTime", "messageType",
		"replyToQueueName", "replyToQueueManagerName", "applicationIdData", "applicationOriginData",
		"format", "putApplicationName", "characterSet", "backoutCount", "encoding", "expiry",
		"feedback", "originalLength", "messageFlags", "messageSequenceNumber", "persistence",
		"priority", "putApplicationType", "report" };

	public byte[] messageId;
	public byte[] correlationId;
	public byte[] groupId;
	public byte[] accountingToken;
	public GregorianCalendar putDateTime;
	public int messageType;
	public String replyToQueueName;
	public String replyToQueueManagerName;
	public String applicationIdData;
	public String applicationOriginData;
	public String format;
	public String putApplicationName;
	public int characterSet;
	public int backoutCount;
	public int encoding;
	public int expiry;
	public int feedback;
	public int originalLength;
	public int messageFlags;
	public int messageSequenceNumber;
	public int persistence;
	public int priority;
	public int putApplicationType;
	public int report;

	// where the message went: "put" or "get" and the queue connection
	public String method;
	public String queueName;
	public String queueManagerName;
	public String overrideQueueManagerName;
	public String remoteHost;
	public String remotePort;
	public String channel;
	public String username;
	public String password;
	public String transport;
	public int ccsid;
	public String sendExit;
	public String receiveExit;
	public String securityExit;

	public MQMessage(Object src) {
		super(src);
		refresh();
	}

	/** Copies the descriptor fields of the wrapped message into this wrapper. */
	public void refresh() {
		for (int i = 0; i < FIELDS.length; i++) {
			Object v = get(FIELDS[i]);
			try {
				Field f = MQMessage.class.getField(FIELDS[i]);
				if (v != null || !f.getType().isPrimitive()) f.set(this, v);
			} catch (Exception e) {
				// field not available
			}
		}
	}

	/** Writes the descriptor fields of this wrapper back into the wrapped message. */
	public void commit() {
		Object src = getSource();
		if (src == null) return;
		for (int i = 0; i < FIELDS.length; i++) {
			try {
				Field t = src.getClass().getField(FIELDS[i]);
				t.set(src, MQMessage.class.getField(FIELDS[i]).get(this));
			} catch (Exception e) {
				// field not available
			}
		}
	}

	public void uninitialize() {
		messageType = UNINITIALIZED;
	}

	/** True when the wrapped message still has the type set by uninitialize. */
	public boolean isUninitialized() {
		Object t = get("messageType");
		return t instanceof Integer && ((Integer) t).intValue() == UNINITIALIZED;
	}

	/** The whole body as bytes; the read position of the message is kept. */
	public byte[] getBinaryData() {
		Object length = invoke("getMessageLength");
		if (!(length instanceof Integer)) return new byte[0];
		byte[] data = new byte[((Integer) length).intValue()];
		Object offset = invoke("getDataOffset");
		seek(0);
		invoke("readFully", new Class[] { byte[].class }, new Object[] { data });
		seek(offset instanceof Integer ? ((Integer) offset).intValue() : 0);
		return data;
	}

	/** The whole body as text in the message's character set; the read position is kept. */
	public String getData() {
		Object length = invoke("getMessageLength");
		if (!(length instanceof Integer)) return null;
		Object offset = invoke("getDataOffset");
		seek(0);
		Object s = invoke("readStringOfByteLength", new Class[] { int.class }, new Object[] { length });
		seek(offset instanceof Integer ? ((Integer) offset).intValue() : 0);
		return s != null ? (String) s : new String(getBinaryData());
	}

	private void seek(int pos) {
		invoke("seek", new Class[] { int.class }, new Object[] { Integer.valueOf(pos) });
	}
}

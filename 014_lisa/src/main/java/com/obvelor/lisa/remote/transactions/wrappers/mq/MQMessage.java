package com.obvelor.lisa.remote.transactions.wrappers.mq;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

import java.util.GregorianCalendar;

/**
 * Wraps IBM MQ com.ibm.mq.MQMessage: the message descriptor fields are copied at construction
 * ({@link #commit} writes them back); the connection fields are filled in by the caller.
 */
public class MQMessage extends Wrapper {
	/** Message type set by {@link #uninitialize}; a get that receives a message overwrites it. */
	private static final int UNINITIALIZED = -1;

	private static final String[] INT_FIELDS = { "report", "messageType", "expiry", "feedback", "encoding", "characterSet",
			"priority", "persistence", "backoutCount", "putApplicationType", "messageSequenceNumber", "messageFlags", "originalLength" };

	public int report;
	public int messageType;
	public int expiry;
	public int feedback;
	public int encoding;
	public int characterSet;
	public String format;
	public int priority;
	public int persistence;
	public byte[] messageId;
	public byte[] correlationId;
	public int backoutCount;
	public String replyToQueueName;
	public String replyToQueueManagerName;
	public byte[] accountingToken;
	public String applicationIdData;
	public int putApplicationType;
	public String putApplicationName;
	public GregorianCalendar putDateTime;
	public String applicationOriginData;
	public byte[] groupId;
	public int messageSequenceNumber;
	public int messageFlags;
	public int originalLength;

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
		for (int i = 0; i < INT_FIELDS.length; i++) {
			Object o = get(INT_FIELDS[i]);
			if (o instanceof Integer) {
				try {
					MQMessage.class.getField(INT_FIELDS[i]).set(this, o);
				} catch (Exception e) {
					// the fields are public
				}
			}
		}
		format = (String) get("format");
		messageId = (byte[]) get("messageId");
		correlationId = (byte[]) get("correlationId");
		replyToQueueName = (String) get("replyToQueueName");
		replyToQueueManagerName = (String) get("replyToQueueManagerName");
		accountingToken = (byte[]) get("accountingToken");
		applicationIdData = (String) get("applicationIdData");
		putApplicationName = (String) get("putApplicationName");
		putDateTime = (GregorianCalendar) get("putDateTime");
		applicationOriginData = (String) get("applicationOriginData");
		groupId = (byte[]) get("groupId");
	}

	public void uninitialize() {
		messageType = UNINITIALIZED;
	}

	public boolean isUninitialized() {
		return messageType == UNINITIALIZED;
	}

	/** Writes the descriptor fields back to the wrapped message. */
	public void commit() {
		for (int i = 0; i < INT_FIELDS.length; i++) {
			try {
				set(INT_FIELDS[i], MQMessage.class.getField(INT_FIELDS[i]).get(this));
			} catch (Exception e) {
				// the fields are public
			}
		}
	}

	/** The message body; the read position of the message is kept. */
	public byte[] getBinaryData() {
		Object length = invoke("getTotalMessageLength");
		Object offset = invoke("getDataOffset");
		byte[] data = new byte[length instanceof Integer ? ((Integer) length).intValue() : 0];
		invoke("seek", new Class[] { int.class }, new Object[] { Integer.valueOf(0) });
		invoke("readFully", new Class[] { byte[].class }, new Object[] { data });
		invoke("seek", new Class[] { int.class }, new Object[] { offset instanceof Integer ? offset : Integer.valueOf(0) });
		return data;
	}

	public String getData() {
		return new String(getBinaryData());
	}
}

package com.obvelor.lisa.remote.transactions.wrappers.jms.ibm;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.remote.transactions.wrappers.jms.JmsMessage;
import com.obvelor.lisa.remote.transactions.wrappers.jms.Message;

/**
 * JMS view of a service integration bus message that was not created through the JMS API.
 */
public class WebspherePSJsSdoMessageWrapper {
	/** @return the JMS view of the bus message, or null if it is not one */
	public static JmsMessage getInstance(Object message) {
		return new Wrapper(message).is("com.ibm.wsspi.sib.core.SIBusMessage") ? new Message(message) : null;
	}
}

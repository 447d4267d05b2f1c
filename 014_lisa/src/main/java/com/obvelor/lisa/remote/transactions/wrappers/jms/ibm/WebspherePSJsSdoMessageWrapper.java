package com.obvelor.lisa.remote.transactions.wrappers.jms.ibm;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.remote.transactions.wrappers.jms.Message;

/**
 * JMS view of a WebSphere bus message that carries its JMS data itself.
 */
public class WebspherePSJsSdoMessageWrapper extends Message {
	private static final String JS_JMS_MESSAGE = "com.ibm.ws.sib.mfp.JsJmsMessage";

	/** The JMS view of the bus message, or null when it is not a JMS bus message. */
	public static Message getInstance(Object message) {
		return new Wrapper(message).is(JS_JMS_MESSAGE) ? new WebspherePSJsSdoMessageWrapper(message) : null;
	}

	public WebspherePSJsSdoMessageWrapper(Object src) {
		super(src);
	}
}

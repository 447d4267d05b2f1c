package com.obvelor.lisa.remote.transactions.wrappers.wm;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

import java.net.Socket;

/**
 * Wraps webMethods com.wm.app.b2b.server.InvokeState
 */
public class InvokeState extends Wrapper {
	private static final String INVOKE_STATE = "com.wm.app.b2b.server.InvokeState";

	public InvokeState(Object src) {
		super(src);
	}

	/** The state of the service invocation on this thread. */
	public static InvokeState getCurrentState() {
		return new InvokeState(call(Agent.getInstance().findClass(INVOKE_STATE), null, "getCurrentState", new Object[0]));
	}

	public Socket getSocket() {
		Object o = invoke("getSocket");
		return o instanceof Socket ? (Socket) o : null;
	}

	public User getUser() {
		return new User(invoke("getUser"));
	}
}

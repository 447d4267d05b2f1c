package com.obvelor.lisa.remote.transactions.wrappers.wm;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

import java.lang.reflect.Method;
import java.net.Socket;

/**
 * Wraps com.wm.app.b2b.server.InvokeState, the state of the service invocation on this thread.
 */
public class InvokeState extends Wrapper {
	public static final String CLASS_NAME = "com.wm.app.b2b.server.InvokeState";

	/** The state of the current thread, found through the thread's context class loader. */
	public static InvokeState getCurrentState() {
		Object state = null;
		try {
			Class c = Class.forName(CLASS_NAME, true, Thread.currentThread().getContextClassLoader());
			Method m = c.getMethod("getCurrentState", new Class[0]);
			state = m.invoke(null, new Object[0]);
		} catch (Exception e) {
			// not in a webMethods server
		}
		return new InvokeState(state);
	}

	public InvokeState(Object src) {
		super(src);
	}

	public Socket getSocket() {
		Object o = invoke("getSocket");
		return o instanceof Socket ? (Socket) o : null;
	}

	public User getUser() {
		return new User(invoke("getUser"));
	}
}

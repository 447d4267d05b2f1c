package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;

/**
 * A ComplexObj whose value is a Java proxy for an object in another process; the calls made on
 * it go through the proxy's invocation handler.
 */
public class RemoteProxyDynObject extends ComplexObj {
	private static final long serialVersionUID = 1L;

	private transient RemoteObjectInvocationHandler invocationHandler;

	public RemoteProxyDynObject(Class cls, Object value) {
		super(cls, value);
		if (value != null && java.lang.reflect.Proxy.isProxyClass(value.getClass())
				&& java.lang.reflect.Proxy.getInvocationHandler(value) instanceof RemoteObjectInvocationHandler)
			invocationHandler = (RemoteObjectInvocationHandler) java.lang.reflect.Proxy.getInvocationHandler(value);
	}

	public RemoteObjectInvocationHandler getInvocationHandler() {
		return invocationHandler;
	}

	public void setInvocationHandler(RemoteObjectInvocationHandler invocationHandler) {
		this.invocationHandler = invocationHandler;
	}
}

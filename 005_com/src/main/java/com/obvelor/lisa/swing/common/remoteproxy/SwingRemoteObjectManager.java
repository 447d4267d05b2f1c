package com.obvelor.lisa.swing.common.remoteproxy;

import com.obvelor.lisa.remoteproxy.common.RemoteObjectExecuteCall;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectManager;
import com.obvelor.lisa.remoteproxy.common.RemoteProxyCheckedException;
import com.obvelor.lisa.swing.common.settings.SwingTestSettings;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

/**
 * The remote object manager of the tested Swing program: calls on its components run in the AWT
 * event dispatch thread.
 */
public class SwingRemoteObjectManager extends RemoteObjectManager {

	private SwingTestSettings swingTestSettings;

	public SwingTestSettings getSwingTestSettings() {
		return swingTestSettings;
	}

	public void setSwingTestSettings(SwingTestSettings swingTestSettings) {
		this.swingTestSettings = swingTestSettings;
	}

	public RemoteObjectExecuteCall executeRemoteProxyCall(final RemoteObjectExecuteCall executableCall,
			final RemoteObjectInvocationHandler invocationHandler) throws RemoteProxyCheckedException {
		if (EventQueue.isDispatchThread()) {
			return super.executeRemoteProxyCall(executableCall, invocationHandler);
		}
		final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		final Object[] result = new Object[1];
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					ClassLoader current = Thread.currentThread().getContextClassLoader();
					Thread.currentThread().setContextClassLoader(contextClassLoader);
					try {
						result[0] = SwingRemoteObjectManager.super.executeRemoteProxyCall(executableCall, invocationHandler);
					} catch (RemoteProxyCheckedException e) {
						result[0] = e;
					} finally {
						Thread.currentThread().setContextClassLoader(current);
					}
				}
			});
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RemoteProxyCheckedException(e.toString());
		} catch (InvocationTargetException e) {
			throw new RemoteProxyCheckedException(String.valueOf(e.getTargetException()));
		}
		if (result[0] instanceof RemoteProxyCheckedException) {
			throw (RemoteProxyCheckedException) result[0];
		}
		return (RemoteObjectExecuteCall) result[0];
	}
}

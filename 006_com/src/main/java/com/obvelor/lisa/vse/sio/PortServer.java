/*
 * Base for listening servers, built through a replaceable static factory. Each server keeps its
 * address, handler factory, optional SSL context and a set of close listeners. close() runs the
 * subclass's cleanup() hook first, then tells each registered listener that the server closed.
 */
package com.obvelor.lisa.vse.sio;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.vse.ModuleVSE;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PortServer {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor.  All rights reserved"; //$NON-NLS-1$

	protected static final Log log = LogFactory.getLog(PortServer.class);

	/**
	 * Never null: passing null to the setter restores the default factory.
	 */
	private static PortServerFactory portServerFactory = new DefaultPortServerFactory();

	public static void setPortServerFactory(PortServerFactory newFactory) {
		if (newFactory != null) {
			portServerFactory = newFactory;
		} else {
			portServerFactory = new DefaultPortServerFactory();
		}
	}

	public static final PortServer createPortServer(SocketAddress address, ProtocolHandlerFactory protocolHandlerFactory,
			VSESSLContext.SSLServerContext sslContext) throws IOException {
		return portServerFactory.createPortServer(address, protocolHandlerFactory, sslContext);
	}

	protected SocketAddress address;
	protected ProtocolHandlerFactory protocolHandlerFactory;
	protected VSESSLContext.SSLServerContext sslContext;

	private Set<CloseListener> closeListeners;

	protected PortServer(SocketAddress address, ProtocolHandlerFactory protocolHandlerFactory,
			VSESSLContext.SSLServerContext sslContext) {
		this.address = address;
		this.protocolHandlerFactory = protocolHandlerFactory;
		this.sslContext = sslContext;
		this.closeListeners = new HashSet<CloseListener>();
	}

	/**
	 * Logs the message wrapped in a localized template; a fatal error also closes the server.
	 */
	public void handleException(String message, Throwable ex, boolean isFatal) {
		message = ModuleVSE.resources.get("autogen.vse.sio.PortServer.str.0", new String[] { message }); //$NON-NLS-1$
		log.error(message, ex);
		if (isFatal) {
			close();
		}
	}

	public void addCloseListener(CloseListener listener) {
		if (listener != null) {
			// The set is its own lock, shared with close(); as a HashSet, a listener added twice
			// is kept once.
			synchronized (closeListeners) {
				closeListeners.add(listener);
			}
		}
	}

	public void removeCloseListener(CloseListener listener) {
		if (listener != null) {
			synchronized (closeListeners) {
				closeListeners.remove(listener);
			}
		}
	}

	/**
	 * Final, so subclasses hook in only through cleanup(); listeners are notified on every call,
	 * including repeated ones, while the lock is held.
	 */
	public final void close() {
		cleanup();

		synchronized (closeListeners) {
			for (CloseListener listener : closeListeners) {
				listener.serverClosed(this);
			}
		}
	}

	protected void cleanup() {
		// Do nothing by default.
	}
}

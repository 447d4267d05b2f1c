/*
 * Forwards client-side connection events and data to the Coordinator for that connection, which it
 * finds through the Proxy captured when this listener was built.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy;

import com.obvelor.lisa.web.tcpproxy.ConnectionDetails;
import com.obvelor.lisa.web.tcpproxy.ProxyListener;

import java.io.PrintWriter;

public class RequestHandler implements ProxyListener {

	private Proxy proxy;

	public RequestHandler(PrintWriter out) {
		// The writer is not kept; the Proxy comes from the static field set during engine
		// construction.
		proxy = Proxy.getCurrentProxy();
	}

	@Override
	public byte[] handle(ConnectionDetails cnxn, byte[] buffer, int bytesRead) throws Exception {
		Coordinator c = proxy.getCoordinator(cnxn);
		if (c == null) {
			return null;
		}
		return c.handleRequestData(buffer, bytesRead);
	}

	@Override
	public void connectionOpened(ConnectionDetails cnxn) throws Exception {
		// The coordinator is created before the lookup so this connection's later data finds it.
		proxy.createCoordinator(cnxn);
		Coordinator c = proxy.getCoordinator(cnxn);
		if (c != null) {
			c.requestConnectionOpened();
		}
	}

	@Override
	public void connectionClosed(ConnectionDetails cnxn) throws Exception {
		Coordinator c = proxy.getCoordinator(cnxn);
		if (c != null) {
			c.requestConnectionClosed();
		}
	}

	@Override
	public void stop() {

	}
}

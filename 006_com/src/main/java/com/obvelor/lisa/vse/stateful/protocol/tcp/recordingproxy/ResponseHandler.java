/*
 * Forwards server-side connection events and data to a Coordinator. Each lookup uses the other
 * end's connection details, so the map key is that end's local end point rather than this side's.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy;

import com.obvelor.lisa.web.tcpproxy.ConnectionDetails;
import com.obvelor.lisa.web.tcpproxy.ProxyListener;

import java.io.PrintWriter;

public class ResponseHandler implements ProxyListener {

	private Proxy proxy;

	public ResponseHandler(PrintWriter out) {
		proxy = Proxy.getCurrentProxy();
	}

	@Override
	public byte[] handle(ConnectionDetails cnxn, byte[] buffer, int size) throws Exception {
		Coordinator coordinator = proxy.getCoordinator(cnxn.getOtherEnd());
		if (coordinator == null) {
			return null;
		}
		return coordinator.handleResponseData(buffer, size);
	}

	@Override
	public void connectionOpened(ConnectionDetails cnxn) throws Exception {
		// Unlike the request side, opening does not create a coordinator first; getCoordinator
		// still creates one if none exists.
		Coordinator coordinator = proxy.getCoordinator(cnxn.getOtherEnd());
		if (coordinator != null) {
			coordinator.responseConnectionOpened();
		}
	}

	@Override
	public void connectionClosed(ConnectionDetails cnxn) throws Exception {
		Coordinator coordinator = proxy.getCoordinator(cnxn.getOtherEnd());
		if (coordinator != null) {
			coordinator.responseConnectionClosed();
		}
	}

	@Override
	public void stop() {

	}

}

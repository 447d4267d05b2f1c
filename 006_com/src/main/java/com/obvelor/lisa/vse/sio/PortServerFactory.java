/*
 * Strategy that PortServer.createPortServer delegates to; another implementation can be installed
 * through setPortServerFactory.
 */
package com.obvelor.lisa.vse.sio;

import com.obvelor.lisa.utils.ssl.VSESSLContext;

import java.io.IOException;
import java.net.SocketAddress;

public interface PortServerFactory {
	public PortServer createPortServer(SocketAddress address, ProtocolHandlerFactory protocolHandlerFactory,
			VSESSLContext.SSLServerContext sslContext) throws IOException;
}

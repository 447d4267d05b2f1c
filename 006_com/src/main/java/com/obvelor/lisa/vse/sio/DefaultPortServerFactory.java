package com.obvelor.lisa.vse.sio;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.vse.Rules;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * Factory to create PortServer instances.
 */

public class DefaultPortServerFactory implements PortServerFactory {
	@NonNls
  public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

	private static final boolean USE_NIO_FOR_PLAIN =  Rules.isUseNIOForPlain();
	private static final boolean USE_NIO_FOR_SSL   =  Rules.isUseNIOForSSL();

  /**
   * Creates a mock port server
   * 
   * @param bindAddress	The address/port to listen on
   * @param protocolHandlerFactory The ProtocolHandlerFactory to use for creation
   * of any necessary protocol handlers
   * @param sslContext       an SSLServerContext if the server is secure
   * Use null for a normal socket
   */
  public PortServer createPortServer(SocketAddress bindAddress, ProtocolHandlerFactory protocolHandlerFactory, VSESSLContext.SSLServerContext sslContext) throws IOException {
  	// Plain and SSL listeners pick NIO or blocking IO independently. Both flags are read once,
  	// when the class loads, so later changes to Rules have no effect on them.
  	boolean useNIO = sslContext == null ? USE_NIO_FOR_PLAIN : USE_NIO_FOR_SSL;
  	
    return useNIO ? 
        new NIOPortServer(bindAddress, protocolHandlerFactory, sslContext) : 
        new OldIOPortServer(bindAddress,protocolHandlerFactory, sslContext);
  }

}

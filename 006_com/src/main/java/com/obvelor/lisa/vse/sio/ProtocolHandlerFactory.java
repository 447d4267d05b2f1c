/*
 * Creates a protocol handler for each accepted client socket.
 */
package com.obvelor.lisa.vse.sio;

import java.io.IOException;
import java.net.Socket;

public interface ProtocolHandlerFactory {
   public ProtocolHandler createProtocolHandler(Socket socket) throws IOException;
}

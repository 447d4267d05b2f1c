/*
 * Accepts TCP connections through a SelectorThread reactor. The constructor opens and binds a
 * ServerSocketChannel and registers it for OP_ACCEPT with this object as the handler. On each
 * accept callback, handleAccept takes the new channel, adds accept interest back, creates a
 * ProtocolHandler for the socket, and wraps both in a PlainSession or, when an SSL context is
 * present, an SSLSession. I/O errors are passed to handleException, and cleanup stops the reactor
 * and closes the server channel.
 */
package com.obvelor.lisa.vse.sio;

import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * NIO based port server.
 */
final class NIOPortServer extends PortServer implements SelectorThread.AcceptHandler,SelectorThread.ExceptionHandler {

  private SelectorThread   reactor;
  private ServerSocketChannel serverChannel;

  /**
   * Instantiate the server and start listening for incoming data
   * @param    bindAddress the bind address
   * @param    protoHandlerFactory the ProtocolHandlerFactory used to create new handlers
   * @param    sslContext the SSL server context, or null for a plain socket
   * @throws   IOException if the server socket could not be bound
   */
   NIOPortServer(SocketAddress bindAddress, ProtocolHandlerFactory protoHandlerFactory, VSESSLContext.SSLServerContext sslContext) throws IOException {
     super(bindAddress,protoHandlerFactory,sslContext); 

    // Stays false if any step throws, so the finally block calls close() and releases whatever was
    // created before the failure.
    boolean ok = false;

    try{
        this.reactor = new SelectorThread("PortServer:"+bindAddress+"",this);
        
        this.serverChannel = ServerSocketChannel.open();
        // Boolean.getBoolean is true only when the system property is set to "true".
        if (Boolean.getBoolean("vse.socket.reuse")) serverChannel.socket().setReuseAddress(true);
        serverChannel.socket().bind(bindAddress, Rules.getSocketBindBacklog());
        reactor.registerChannel(serverChannel, SelectionKey.OP_ACCEPT, this);
        ok = true;
    } finally {
      if (!ok) close();
    }
  }

  public void handleAccept() {
      SocketChannel sockCh = null;

      try{
          // accept can return null; in that case no session is created below.
          sockCh = serverChannel.accept();

          // Accept interest is added back right after the accept, before the new client is set up.
          reactor.addChannelInterest(serverChannel, SelectionKey.OP_ACCEPT);
      } catch(IOException ioe){
      	handleException(ModuleVSE.resources.get("autogen.vse.sio.NIOPortServer.str.2",new String[0]),ioe,false);
      }

      if (sockCh != null)
          handleNewClientChannel(sockCh);
  }

  private void handleNewClientChannel(SocketChannel sockCh){
    try{    	
    	Socket socket = sockCh.socket();

    	// Each connection gets its own protocol handler.
    	ProtocolHandler handler = protocolHandlerFactory.createProtocolHandler(socket);
    	
        if (sslContext == null) {
          // The session is not kept here. It is given the reactor and this server, which acts as
          // its exception handler.
          new PlainSession(sockCh,reactor,handler,this); 
        } else {
          new SSLSession(sslContext,sockCh,reactor,handler,this); 
        }
    } catch(IOException ioe){
        // The accepted channel is closed so a failed setup does not leave the socket open. Errors
        // from close are ignored.
        try{ sockCh.close(); } catch(IOException ignore){};
    	handleException(ModuleVSE.resources.get("autogen.vse.sio.NIOPortServer.str.3",new String[0]),ioe,false);
    }
  }

  protected void cleanup() {
    if (reactor != null) {
      reactor.requestClose();
      // Set to null so that a second cleanup call skips the reactor.
      reactor = null;
    }

    // Only a channel that is no longer registered with a selector is closed here. A registered one
    // is left to the reactor's close request.
    if (serverChannel != null && !serverChannel.isRegistered()) {
        try{
            serverChannel.close();
        } catch (IOException ioe){
            log.error("closing our unregistered server channel",ioe);
        }
        serverChannel = null;
    }
  }
}

/*
 * Base for a connection session: the constructor binds the protocol handler to this session, and
 * subclasses supply response sending and closing.
 */
package com.obvelor.lisa.vse.sio;

public abstract class Session {              
      
   protected ProtocolHandler protocolHandler;
      
   protected Session(ProtocolHandler protocolHandler) {
      this.protocolHandler = protocolHandler;
      protocolHandler.setSession(this);
   }
   
   abstract void setResponse(byte[] response);   
   abstract public void close(boolean dueToError);
   abstract public void send100ContinueResponse(byte[] http100ContinueResponse);   
}

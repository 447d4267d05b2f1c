/*
 * Serves one accepted connection that may speak either plain text or TLS, choosing from the first
 * bytes of each request whether to start a server-side handshake. The read path calls
 * readApplicationData, which branches on state: UNKNOWN looks at buffered bytes to decide,
 * PLAIN_TEXT passes socket bytes through, and ENCRYPTED drives the SSLEngine handshake or unwraps
 * records into the inbound application buffer. Responses arrive through setResponse and go out one
 * block at a time. Each finished send calls back into sendComplete, which continues the handshake,
 * the next response block or an orderly close.
 */
package com.obvelor.lisa.vse.sio;

import com.obvelor.lisa.http.SSLSocketFactoryHelper;
import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.vse.ModuleVSE;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

final class SSLSession extends NIOSession {

   /**
    * Cached pool for running delegated SSLEngine tasks; TaskHandler.submit is the only code here
    * that hands work to it.
    */
   private final static ExecutorService TASKS_POOL = Executors.newCachedThreadPool();

   /* I/O Objects */
   private SSLEngine             engine;
   /**
    * Holds decrypted bytes in the ENCRYPTED state, and raw socket bytes before a decision or in
    * plain text; it is the buffer returned from createInboundApplicationBuffer.
    */
   private ByteBuffer            inboundApplicationBuffer;
   /**
    * TLS bytes read from the socket, kept in write mode between calls, so its position counts
    * bytes not yet unwrapped.
    */
   private ByteBuffer            inboundNetworkBuffer;
   /**
    * Response bytes still to be sent, or null once the whole response has gone out.
    */
   private ByteBuffer            outboundApplicationBuffer;
   /**
    * Wrapped bytes waiting to be written, kept in read mode: hasRemaining() being true means a
    * send of earlier output is still pending.
    */
   private ByteBuffer            outboundNetworkBuffer;
   private ByteBuffer            bogusBuffer; // empty source buffer for wrap() calls without application data
   
   /* State variables */
   private State                 state = State.UNKNOWN;
   private boolean               doingInitialHandshake; // indicates whether initial handshake is in progress
   private TaskHandler           taskHandler;
   /**
    * Status from the last wrap or unwrap; BUFFER_UNDERFLOW means the held record is incomplete and
    * more network bytes are needed.
    */
   private SSLEngineResult.Status status;
   /**
    * Handshake status from the last engine call or task run; null until handleHandshake first
    * reads it from the engine.
    */
   private SSLEngineResult.HandshakeStatus
                                 handshakeStatus;
   /**
    * Set when the socket reaches end of stream or the engine reports CLOSED, so reads return -1
    * once no decrypted bytes remain.
    */
   private boolean               readReportsEOS;
   /**
    * Set by the first normal close, so later close calls return at once and sendComplete keeps
    * driving the shutdown.
    */
   private boolean               doingOrderlyShutdown;
   /**
    * Set once the close_notify wrap has been queued; the next send completion then closes the
    * socket.
    */
   private boolean               shutdownComplete;
   
   /**
    * UNKNOWN means the current request has not been classified yet; PLAIN_TEXT goes back to
    * UNKNOWN after each response, while ENCRYPTED is never left.
    */
   private static enum State {UNKNOWN, PLAIN_TEXT, ENCRYPTED};
            
   /**
    * Builds a server-mode engine limited to the helper's protocol list and its choice among the
    * supported cipher suites, then activates the session.
    */
   SSLSession(VSESSLContext.SSLServerContext context, SocketChannel channel, 
              SelectorThread selectorThread, ProtocolHandler protocolHandler,
              SelectorThread.ExceptionHandler exceptionHandler) throws IOException {
      
      super(channel, selectorThread, protocolHandler, exceptionHandler);

      engine = context.createSSLEngine();
      taskHandler = new TaskHandler();
      status = null;
      handshakeStatus = null;
      readReportsEOS = false;
      doingOrderlyShutdown = false;
      shutdownComplete = false;
      
      /* Enable protocols */
      engine.setEnabledProtocols(SSLSocketFactoryHelper.KNOWN_PROTOCOLS);

      /* Enable ciphers */
      engine.setEnabledCipherSuites(                
                                SSLSocketFactoryHelper.getCiphersToEnable(engine.getSupportedCipherSuites()));
      
      // Server mode must be set before beginHandshake, since the peer is the TLS client.
      engine.setUseClientMode(false);
      
      activate(); 
   
   }

   /**
    * Sizes each network buffer to one full TLS packet and the application buffer to one decrypted
    * record; bogusBuffer has zero length, so a wrap from it can only emit handshake or close
    * messages.
    */
   protected ByteBuffer createInboundApplicationBuffer(SocketChannel channel) {
      final javax.net.ssl.SSLSession session = engine.getSession();
      final int networkPacketSize = session.getPacketBufferSize();
      final int applicationPacketSize = session.getApplicationBufferSize();    
      
      inboundApplicationBuffer = ByteBuffer.allocate(applicationPacketSize);   
      inboundNetworkBuffer = ByteBuffer.allocate(networkPacketSize); 
      outboundNetworkBuffer = ByteBuffer.allocate(networkPacketSize);
      bogusBuffer = ByteBuffer.allocate(0);
      
      // position at limit so the outbound network buffer starts out with nothing remaining to send
      outboundNetworkBuffer.position(outboundNetworkBuffer.limit());  
      return inboundApplicationBuffer;    
   }
   
   /**
    * Returns the count of bytes now available to the protocol handler, 0 when nothing usable has
    * arrived yet, or a negative value at end of stream.
    */
   protected int readApplicationData(ByteBuffer applicationDataBuffer) throws IOException {                
      int result = 0;      
      
      switch (state) {
         case UNKNOWN  :
            result = makeStateDecision();
            break;
         case PLAIN_TEXT  :
            result = readPlainTextData(); 
            break;                  
         case ENCRYPTED :
            result = readEncryptedData(); 
            break;              
      }
      
      return result;                  
   }
   
   /**
    * Reads raw bytes and lets the protocol handler decide from them; until it can, 0 is returned
    * and the bytes stay buffered, so the next read appends to them. A read count below 1 is passed
    * back unchanged.
    */
   private int makeStateDecision() throws IOException {      
      int count = readFromSocketChannel(inboundApplicationBuffer);

      /* if count < 1 then return immediately */
      if (count < 1) {
         return count;
      } 
      
      /* if we have enough data to make decision about whether to encrypt */
      if (protocolHandler.canEncryptionStartBeDetermined(inboundApplicationBuffer)) {
       
         /* if we need to start the handshake */
         if (protocolHandler.shouldEncryptionStart(inboundApplicationBuffer)) {
            count = startHandshake();
         } else {
            state = State.PLAIN_TEXT;
         }
         
         return count;
         
      } else {
         return 0;
      }         
   }
   
   /**
    * The bytes already read are the client's first TLS record, so they move into the network
    * buffer before unwrapping. For example, 5 buffered bytes: flip exposes 0..5, put copies all 5
    * over, and compact leaves the application buffer empty at position 0.
    */
   private int startHandshake() throws IOException {
      state = State.ENCRYPTED;
      doingInitialHandshake = true;
      engine.beginHandshake();            
      inboundApplicationBuffer.flip();
      inboundNetworkBuffer.put(inboundApplicationBuffer);
      inboundApplicationBuffer.compact();                  
      
      return readEncryptedData();
   }
   
   private int readPlainTextData() throws IOException {
   // if state is PLAIN_TEXT return data on SocketChannel
      return readFromSocketChannel(inboundApplicationBuffer);
   }
   
   /**
    * During the initial handshake it only advances the handshake; afterwards it unwraps more only
    * while the application buffer has free space. Decrypted bytes are reported before end of
    * stream.
    */
   private int readEncryptedData() throws IOException {
      if (engine.isInboundDone()) {         
         return -1;
      }
      
      if (doingInitialHandshake) {
         handleHandshake();         
      } else if (inboundApplicationBuffer.position() < inboundApplicationBuffer.limit()) {
         processInboundNetworkData();
      }
      
      // For example, position 0 with readReportsEOS set gives -1, while position 12 gives 12
      // whether or not the stream has ended.
      final int result = inboundApplicationBuffer.position();
      return (result > 0 ? result : (readReportsEOS ? -1 : 0));
   }
   
   /**
    * True while network bytes are held but not yet unwrapped, such as a partial record kept at the
    * front after compact.
    */
   protected boolean canFeedInbound() {
      return (inboundNetworkBuffer.position() > 0); 
   }
   
   /**
    * Advances the handshake one step from the last known handshake status. It is re-entered from
    * sendComplete after each handshake write, from processInboundNetworkData and from TaskHandler,
    * and returns at once while delegated tasks are submitted.
    */
   private void handleHandshake() throws IOException {
      if (taskHandler.isSubmitted()) {
         return;
      }
      
      if (handshakeStatus == null) {
         handshakeStatus = engine.getHandshakeStatus();
      }
     
      switch (handshakeStatus) {
         case FINISHED      :
            doingInitialHandshake = false;
            break;      
         case NEED_TASK     :
            // Runs the delegated tasks on this thread; TaskHandler.run then refreshes the status
            // and calls handleHandshake again.
            taskHandler.run();
            break;
         case NEED_UNWRAP   :
            processInboundNetworkData();
         
            // Keeps unwrapping while the engine still wants input, bytes are held, the last record
            // was complete and the peer has not closed; an underflow ends the loop so the next
            // read event can supply the rest.
            while ((engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) &&
            		 (inboundNetworkBuffer.position() > 0) &&
            		 (status != SSLEngineResult.Status.BUFFER_UNDERFLOW) &&
            		 (!readReportsEOS)) {                         
               processInboundNetworkData();                  
            } 
            
            break;    
         case NEED_WRAP     : 
            // Wraps only after earlier output has been fully sent, because clear would throw away
            // unsent bytes; otherwise sendComplete comes back here once that output has drained.
            if (!outboundNetworkBuffer.hasRemaining()) {                     
               outboundNetworkBuffer.clear();                     
               SSLEngineResult result = engine.wrap(bogusBuffer, outboundNetworkBuffer);
               status = result.getStatus();
               handshakeStatus = result.getHandshakeStatus();
               if (handshakeStatus == SSLEngineResult.HandshakeStatus.FINISHED) {
                  doingInitialHandshake = false;
               }
               outboundNetworkBuffer.flip();
               send(outboundNetworkBuffer);                              
            }
            
            break;
         // Any other status, such as NOT_HANDSHAKING, is raised as an InternalError.
         default            : 
            throw new InternalError(ModuleVSE.resources.get("autogen.vse.sio.SSLSession.str.0",
                                    new Object[]{engine.getHandshakeStatus()}));
      }      
   }
   
   /**
    * Reads socket bytes into the network buffer and unwraps as much as it can into the application
    * buffer. It then continues the handshake if the engine asks for a task or a wrap, or reports
    * that the handshake finished.
    */
   private void processInboundNetworkData() throws IOException {                           
      SSLEngineResult result = null;
      int bytesRead = readFromSocketChannel(inboundNetworkBuffer);
      
      // At end of stream the engine's inbound side is closed, and any SSLException from that is
      // ignored. It then returns early when nothing is held or the held bytes are only a partial
      // record.
      if (bytesRead < 0) {                     
         try {
            engine.closeInbound();                   
         } catch (SSLException sslEx) {
         }
         
         readReportsEOS = true;        
         
         if ((inboundNetworkBuffer.position() == 0) ||  
             (status == SSLEngineResult.Status.BUFFER_UNDERFLOW)) {
            return;
         }                
      }
      
      
      inboundNetworkBuffer.flip();
      
      // Handshake records produce no application bytes, so unwrapping repeats while the engine
      // accepts them and still wants input; several handshake messages from one read are then
      // consumed together.
      do {                     
        result = engine.unwrap(inboundNetworkBuffer, inboundApplicationBuffer);
        status = result.getStatus();
        handshakeStatus = result.getHandshakeStatus();
      } while ((status == SSLEngineResult.Status.OK) &&
               (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) && 
               (result.bytesProduced() == 0)); 
      
      if (handshakeStatus ==  SSLEngineResult.HandshakeStatus.FINISHED) {
         doingInitialHandshake = false;
      }
           
      // If the loop produced no application data but bytes remain, one more unwrap is tried for a
      // following record.
      if ((inboundApplicationBuffer.position() == 0) && 
          (status == SSLEngineResult.Status.OK) &&
          (inboundNetworkBuffer.hasRemaining())) {
         /* read the remaining data */
         result = engine.unwrap(inboundNetworkBuffer, inboundApplicationBuffer);         
         status = result.getStatus();
      	 handshakeStatus = result.getHandshakeStatus();         
      }
      
      // CLOSED means the peer has sent close_notify; the session then closes through the error
      // path instead of the orderly shutdown.
      if (status == SSLEngineResult.Status.CLOSED) {
         readReportsEOS = true;
         close(true);
         return;
      } 

      // compact returns the buffer to write mode and keeps any partial record at the front for the
      // next read.
      inboundNetworkBuffer.compact();
      
      if ((handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) ||
          (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP) ||
          (handshakeStatus == SSLEngineResult.HandshakeStatus.FINISHED)) {
         handleHandshake();
      }
   }
   
   /**
    * When earlier wrapped output is still being written, the new block is sent later from
    * sendComplete.
    */
   void setResponse(byte[] response) {                
      outboundApplicationBuffer = ByteBuffer.wrap(response);      
      
      if (!outboundNetworkBuffer.hasRemaining()) {        
         sendNextApplicationDataBlock();               
      }
   }
   
   /**
    * Plain text goes out directly, while encrypted data is wrapped, at most one packet per call,
    * and each finished send re-enters through sendComplete. When nothing remains, reading is
    * enabled again, the buffer is released and the protocol side is told the response was sent.
    */
   private void sendNextApplicationDataBlock() {      
      
      if (outboundApplicationBuffer == null) {
         return;
      }
      
      if (outboundApplicationBuffer.hasRemaining()) {
         switch (state) {
            case PLAIN_TEXT :                    
         send(outboundApplicationBuffer);                    
               break;
            case ENCRYPTED :
               try {                                
                  // compact moves any unsent bytes to the front so the wrap appends after them;
                  // flip then returns the buffer to read mode for send.
                  outboundNetworkBuffer.compact();
                  SSLEngineResult result = engine.wrap(outboundApplicationBuffer, outboundNetworkBuffer);
                  status = result.getStatus();
                  handshakeStatus = result.getHandshakeStatus();
                  outboundNetworkBuffer.flip();
         send(outboundNetworkBuffer);                  
               } catch (IOException ioe) {
         close(true);              
         exceptionHandler.handleException(ModuleVSE.resources.get("autogen.vse.sio.SSLSession.str.1",
                                          new String[0]), ioe, false);
               }            
               break;
         }      	                     
   } else {
         enableOperationOnChannel(SelectionKey.OP_READ);
      outboundApplicationBuffer = null;       
      
         if (state == State.PLAIN_TEXT) {
         state = State.UNKNOWN; // make a new protocol decision for the next request
      }   	
      
      notifyResponseSent();
   }      
   }
   
   /**
    * Sends an interim 100 Continue ahead of the full response. In plain text it goes out
    * unchanged; otherwise it is wrapped into a new packet-sized buffer.
    */
   public void send100ContinueResponse(byte[] response) {
      final javax.net.ssl.SSLSession session = engine.getSession();
      final int networkPacketSize = session.getPacketBufferSize();
      
      try {
         ByteBuffer http100ContinueBuffer =  ByteBuffer.wrap(response);
         if (state == State.PLAIN_TEXT) {
            super.send100ContinueResponse(http100ContinueBuffer);
            return;
         }
         ByteBuffer http100ContinueBufferWrapped = ByteBuffer.allocate(networkPacketSize);      
         engine.wrap(http100ContinueBuffer, http100ContinueBufferWrapped);
         http100ContinueBufferWrapped.flip();
         super.send100ContinueResponse(http100ContinueBufferWrapped);          
      } catch (IOException ioe) {
      close(true);              
         exceptionHandler.handleException(ModuleVSE.resources.get("autogen.vse.sio.SSLSession.str.1",
                                          new String[0]), ioe, false);
      }   
   }
   
   /**
    * Runs after a send has drained and picks the next step in priority order: the final socket
    * close, continuing the shutdown, continuing the handshake, then the next response block.
    */
   protected void sendComplete() throws IOException {      
      if (shutdownComplete) {
         super.close(false);
      } else if (doingOrderlyShutdown) {
         performOrderlyShutdown();
      } else if (doingInitialHandshake) {
         handleHandshake();
      } else if (outboundApplicationBuffer != null) {
         sendNextApplicationDataBlock();
      }           
   }
   
   /**
    * Error closes go straight to the base class. A normal close calls closeOutbound so the next
    * wrap produces close_notify, which is sent now or after pending output drains.
    */
   public void close(boolean dueToError) {
      if (dueToError) {
         super.close(dueToError);
      } else {
         if (doingOrderlyShutdown) {
            return;
         }
         
         doingOrderlyShutdown = true;
         engine.closeOutbound();
       
         if (outboundNetworkBuffer.hasRemaining()) {
            // do nothing b/c outgoing data must be sent first
            // and only when it has been sent, will sendComplete() be called
         } else {      
            performOrderlyShutdown();
         }
      }
   }
   
   /**
    * If the engine has nothing left to send, the socket closes now. Otherwise close_notify is
    * wrapped and queued, and shutdownComplete makes the next sendComplete close the socket; a wrap
    * failure closes as an error.
    */
   private void performOrderlyShutdown() {
      if (engine.isOutboundDone()) {
         super.close(false);
      } else { 
         try {                 
         outboundNetworkBuffer.compact();
         engine.wrap(bogusBuffer, outboundNetworkBuffer);         
      } catch (SSLException sslEx) {
            super.close(true);
         return;
      }
         
         outboundNetworkBuffer.flip();
         shutdownComplete = true;
         send(outboundNetworkBuffer);         
      }            
   }
   
   /**
    * Runs every pending delegated engine task, refreshes the handshake status, clears the
    * submitted flag and continues the handshake; an IOException closes the session and is reported
    * as non-fatal.
    */
   private final class TaskHandler implements Runnable {
            
      private AtomicBoolean submitted;
      
      TaskHandler() {
         submitted = new AtomicBoolean();
      }
      
      boolean isSubmitted() { return submitted.get(); }   
      
      void submit() {      
         // compareAndSet lets only one pool execution be queued at a time.
         if (submitted.compareAndSet(false, true)) {
            TASKS_POOL.execute(this);
         }
      }

      public void run() {
         Runnable    task;
         while ((task = engine.getDelegatedTask()) != null) {
             task.run();
         }
         
         handshakeStatus = engine.getHandshakeStatus();
         
         /* perform cleanup */
         submitted.set(false);
        
         // submitted is cleared before this call, or the isSubmitted check in handleHandshake
         // would return at once.
         try {
            handleHandshake();
         } catch (IOException ioe) {
            close(true);              
            exceptionHandler.handleException(ModuleVSE.resources.get("autogen.vse.sio.SSLSession.TaskHandler.str.0",
                                             new String[0]), ioe, false);
         }              
      }      
   }   
}

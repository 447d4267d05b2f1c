/*
 * Base class for one non-blocking client connection driven by a SelectorThread. handleRead reads
 * into inboundBuffer through the subclass's readApplicationData and passes the bytes to
 * processInput, which feeds the ProtocolHandler and then either sends an immediate response or
 * adds read interest back. send stores one outbound buffer and schedules handleWrite on the
 * selector thread; handleWrite writes it, calls sendComplete once it is drained, and re-arms read
 * or write interest. activate must run before any read, because it creates inboundBuffer and
 * registers the channel. Debug tracing runs only when Rules supplies an SIO logger name.
 */
package com.obvelor.lisa.vse.sio;

import com.codahale.metrics.Histogram;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

abstract class NIOSession extends Session implements SelectorThread.ReadWriteHandler{
	@NonNls
  public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

	/**
	 * These histograms are static, so all sessions share them. Request sizes are recorded once per
	 * read and response sizes once per write attempt.
	 */
	private static final Histogram requestSizes   = Environment.getMetricsRegistry().histogram(NIOSession.class+".requestSizes");
	private static final Histogram responseSizes  = Environment.getMetricsRegistry().histogram(NIOSession.class+".responseSizes");

	// debug logging is enabled only when an SIO logger name is configured
	private static final String  loggerName = Rules.getSIOLoggerName();
	/**
	 * A null logger turns off all tracing. tick uses this logger without a null check, so every
	 * call to tick sits behind a DEBUG_LOGGER guard.
	 */
	private static final Logger DEBUG_LOGGER = (loggerName == null) ? null : Logger.getLogger(loggerName);

	private SocketChannel channel;

	private SelectorThread selectorThread;

	/**
	 * Receives read and close failures; for sessions created by NIOPortServer, this is that
	 * server.
	 */
	protected SelectorThread.ExceptionHandler exceptionHandler;

	/**
	 * buffer for bytes read from inbound channel
	 */
	private ByteBuffer inboundBuffer;
	/**
	 * Holds the pending response; null means there is nothing to write. send sets it and
	 * handleWrite clears it once every byte is written. It has a single slot, so a second send
	 * before the write finishes replaces the first buffer.
	 */
	private ByteBuffer outboundBuffer;
	  
	/**
	 * The constructor does not register with the selector; activate does that.
	 */
	protected NIOSession(SocketChannel channel, SelectorThread selectorThread,ProtocolHandler protocolHandler, SelectorThread.ExceptionHandler ehandler) {
		super(protocolHandler);
		this.channel = channel;
		this.selectorThread = selectorThread;
		exceptionHandler = ehandler;
		if(DEBUG_LOGGER!=null)
		  timedLogForDebugging("NIOSession instantiated");
	}

	/**
	 * initiate integration of lifecycle methods with selectorThread,
	 * so callback methods get invoked on activity on this's channel.
	 */    
	protected void activate() throws IOException {
		long time = DEBUG_LOGGER!=null?timedLogForDebugging("activate entered"):0;
	    inboundBuffer  = createInboundApplicationBuffer(channel);
	    int opset = SelectionKey.OP_READ;
	    // Only read interest is registered at first. Write interest is added by handleWrite when a
	    // write is partial.
	    selectorThread.registerChannel(channel, opset, this);
	    if (DEBUG_LOGGER != null){
	    	tick(ModuleVSE.resources.get("autogen.vse.sio.NIOSession.str.0",new String[0]));
	    }
	    if(DEBUG_LOGGER!=null)
	      timedLogForDebugging("activate exiting",time);
	}
	
	protected abstract ByteBuffer createInboundApplicationBuffer(SocketChannel socketChannel) throws IOException;

	/**
	 * readable callback.
	 */
	public void handleRead() {
		long time = DEBUG_LOGGER!=null?timedLogForDebugging("handleRead entered"):0;
		try {
			// Returns the number of bytes read; -1 means end of stream and 0 means nothing is
			// available yet.
			int cnt = readApplicationData(inboundBuffer);
			if(DEBUG_LOGGER!=null)
			  time = timedLogForDebugging("handleRead - bytesRead=" + cnt, time);
			if (DEBUG_LOGGER != null){
				tick(ModuleVSE.resources.get("autogen.vse.sio.NIOSession.str.1",new Object[]{Integer.valueOf(cnt)}));
			}
			
			// At end of stream the session closes only if the handler may drop unfinished input.
			// Otherwise the channel stays open with no read interest, and notifyResponseSent
			// decides later.
			if (cnt < 0) {
				// -1 === EOF === underlying TCP session has ended
				if (protocolHandler.canAbandonPendingInput()){
					close(false);
				}
			} else if (cnt == 0) {
				// nothing read: wait for more input
			  selectorThread.addChannelInterest(channel, SelectionKey.OP_READ);
			} else {
				// Switches from filling to reading. For example, 30 leftover bytes kept by compact
				// plus 120 new ones leave position 150, and flip gives position 0 and limit 150,
				// so the handler sees all 150 bytes.
				inboundBuffer.flip();
				// must be submitted on same "thread" because we are callback method of selectorThread
				requestSizes.update(cnt);
				processInput(true);
			}
		} catch (IOException ioe) {
			// On a read error the channel is closed first, and then the failure is reported.
			close(true);
			exceptionHandler.handleException(ModuleVSE.resources.get("autogen.vse.sio.NIOSession.str.2",new String[0]),ioe,false);
		}
		if(DEBUG_LOGGER!=null)
		  timedLogForDebugging("handleRead exiting",time);
	}

	/**
	 * read as much data as possible from the application Channel into buffer.
	 * @param destination the destination buffer.
	 */
	protected abstract int readApplicationData(final ByteBuffer destination) throws IOException;

	/**
	 * Returns -1 at end of stream, as SocketChannel.read does.
	 */
	protected final int readFromSocketChannel(final ByteBuffer destinationBuffer) throws IOException {
	  long time = DEBUG_LOGGER!=null?timedLogForDebugging("readFromSocketChannel entered"):0;
	  int bytesRead = channel.read(destinationBuffer);
	  if(DEBUG_LOGGER!=null)
	    timedLogForDebugging("readFromSocketChannel exiting, bytesRead="+bytesRead,time);
	  return bytesRead;
	}
	
	/**
	 * Expects the buffer in fill mode. For example, with 100 bytes at position 100, flip sets the
	 * limit to 100; if 60 bytes are written, compact moves the other 40 to the front and leaves
	 * position 40, ready for more filling.
	 */
	protected final int writeToSocketChannel(final ByteBuffer sourceBuffer) throws IOException {
		sourceBuffer.flip();
		int written = channel.write(sourceBuffer);
		sourceBuffer.compact();
		return written;
	}
	
	/**
	 * called by handleRead on receipt of new data from client
	 */
  private void processInput(boolean needReadInterestAfterProcessing) throws IOException {
    long time = DEBUG_LOGGER!=null?timedLogForDebugging("processInput entered"):0;
    final boolean complete = protocolHandler.processInput(inboundBuffer);
    // Keeps the bytes the handler did not consume and returns the buffer to fill mode. For
    // example, if 80 of 100 bytes are consumed, 20 move to the front and position becomes 20.
    inboundBuffer.compact();
    if (complete){
      if(DEBUG_LOGGER!=null)
        time = timedLogForDebugging("processInput protocolHandler returned complete=true",time);
      // On this path read interest is not re-armed here; handleWrite adds OP_READ after the
      // response is fully written.
      protocolHandler.sendImmediateResponse();
      if (DEBUG_LOGGER != null)
        tick(ModuleVSE.resources.get("autogen.vse.sio.NIOSession.str.3",new String[0]));
    } else {
      if(DEBUG_LOGGER!=null)
        time = timedLogForDebugging("processInput protocolHandler returned complete=false",time);
      // if the subclass has data buffered from previous reads,
      // call handleRead again to process them.
      if(canFeedInbound()){
        if(DEBUG_LOGGER!=null)
          time = timedLogForDebugging("processInput canFeedInbound=true",time);
        handleRead();
      }
      // more input is needed: register read interest again
      if (needReadInterestAfterProcessing && channel.isOpen()){
        if(DEBUG_LOGGER!=null)
          time = timedLogForDebugging("processInput needReadInterest and channel isOpen",time);
        selectorThread.addChannelInterest(channel,SelectionKey.OP_READ);
      }
    }
    if(DEBUG_LOGGER!=null)
      timedLogForDebugging("processInput exiting",time);
  }
  
  //////////////////////////////////////////////////////////////////////////////
  ///write - send

	/**
	 * @return if the subclass holds undelivered data/encrypted bytes.
	 */
  protected boolean canFeedInbound() throws IOException {
    // By default there is no buffered data; subclasses that hold data override this.
    return false;
  }

  final protected void send(final ByteBuffer outboundData) {
    long time = DEBUG_LOGGER!=null?timedLogForDebugging("send entered"):0;
    // Data sent on a closed channel is dropped. The write itself happens later, on the selector
    // thread.
    if(channel.isOpen()) {
      outboundBuffer = outboundData;
      selectorThread.invokeOnSelectorThread(new Runnable() {
        public void run(){
          handleWrite();
        }
      });
    }
    if(DEBUG_LOGGER!=null)
      timedLogForDebugging("send exiting",time);
  }
  
  /**
   * writable callback.
   */
  public void handleWrite() {
    long time = DEBUG_LOGGER!=null?timedLogForDebugging("handleWrite - outboundBuffer = "+(outboundBuffer == null ? "null" : "not null ("+outboundBuffer.remaining())+")"):0;
    // Returns at once when nothing is pending, for example when a scheduled write runs after an
    // earlier one has already finished.
    if(outboundBuffer == null){
      return;
    }
    try {
      // The send buffer is the smaller of the remaining bytes and the configured maximum; for
      // example, 10,000 remaining with a maximum of 8,192 gives 8,192. A size of 0 is still
      // recorded in the histogram.
      int bufferSize = Math.min(outboundBuffer.remaining(),Rules.getMaxSocketSendBufferSize());
      responseSizes.update(bufferSize);
      if (bufferSize > 0) {
        // Socket.setSendBufferSize rejects values of 0 or less, hence the guard.
        channel.socket().setSendBufferSize(bufferSize);
      }
      if(DEBUG_LOGGER!=null){
        tick(ModuleVSE.resources.get("autogen.vse.sio.NIOSession.str.4",new Object[]{Integer.valueOf(channel.socket().getSendBufferSize())}));
      }
      
      int bytesWritten = channel.write(outboundBuffer);
      // After a partial write the buffer is kept, and OP_WRITE interest continues the write on the
      // next writable callback.
      boolean writeComplete = !outboundBuffer.hasRemaining();
      if(DEBUG_LOGGER!=null){
        time = timedLogForDebugging("handleWrite - channel write issued, bytes written="+bytesWritten+", writeComplete="+writeComplete,time);
      }
      if(DEBUG_LOGGER!=null)
        tick(ModuleVSE.resources.get("autogen.vse.sio.NIOSession.str.5",new Object[]{Integer.valueOf(bytesWritten)}));
      if(writeComplete){
        outboundBuffer = null;
        sendComplete(); // informs subclass
        if (DEBUG_LOGGER != null)
          tick(ModuleVSE.resources.get("autogen.vse.sio.NIOSession.str.6",new String[0]));
      }
      if (channel.isOpen()){
        // After a complete write, input the subclass already holds is processed straight away;
        // otherwise interest is set to OP_READ after a complete write or OP_WRITE after a partial
        // one.
        if(writeComplete && canFeedInbound())
          handleRead();
        else
          selectorThread.addChannelInterest(channel,writeComplete ? SelectionKey.OP_READ : SelectionKey.OP_WRITE);
      }
    } catch (IOException ioe) {
      if(DEBUG_LOGGER!=null)
        time = timedLogForDebugging("handleWrite - ioException '"+ioe.getMessage()+"'. closing",time);
      // A write failure closes the session but is not passed to exceptionHandler, unlike a read
      // failure.
      close(true);
    }
    if(DEBUG_LOGGER!=null)
      timedLogForDebugging("handleWrite exiting",time);
  }

  /**
   * called when all data has been sent.
   */
  protected abstract void sendComplete() throws IOException;

	//////////////////////////////////////////////////////////////////////////////
	//// end of call back methods from selector Thread into this class.
	/**
	 * called by the protocol handler if a response was written over a session
	 * previously hold open because of missing data (see canAbandonPendingInput)	
	 */
  protected final void notifyResponseSent() {
    long ts = 0;
    if(DEBUG_LOGGER!=null) {
      String remaining = inboundBuffer == null ? "n/a" : Integer.toString(inboundBuffer.remaining());
      ts = timedLogForDebugging("notifyResponseSent entered - input remaining="+remaining);
    }
    // If the handler reports the exchange finished, the session closes normally. Otherwise, input
    // left in the buffer (position above 0 in fill mode) is processed now; this relies on activate
    // having created inboundBuffer.
    if (protocolHandler.sendComplete()) {
      close(false);
    } else if (inboundBuffer.position() > 0) {
      try {
        inboundBuffer.flip();
        processInput(false);
      } catch (IOException ioe) {
      	// we (NIO/SSL) are called out of process... so it makes no sense to pass the exception back.
      	close(true);
      	exceptionHandler.handleException(ModuleVSE.resources.get("autogen.vse.sio.NIOSession.str.7",new String[0]),ioe,false);
      }
    }
    if(DEBUG_LOGGER!=null)
      timedLogForDebugging("notifyResponseSent exiting",ts);
  }

  /**
   * Use this method if you want to 
   * put a server wide timestamp into the output!
   * @param  s string to print
   */
	protected void tick(final String s){
        // Each line starts with the session's toString and a nanoTime stamp.
        final StringBuilder buffer = new StringBuilder();

        buffer.append(this);
        buffer.append(" (");
        buffer.append(System.nanoTime());
        buffer.append("): ");

		for (int i = 0; i < s.length(); i++) {
			final char ch = s.charAt(i);
			switch (ch) {
				// CR and LF are written as [r] and [n] so that each message stays on one log line.
				case '\r':
					buffer.append("[r]");
					break;
				case '\n':
					buffer.append("[n]");
					break;
				default:
					buffer.append(ch);
					break;
			}
		}
        DEBUG_LOGGER.info(buffer.toString());
	}


	/**
	 * Only the channel is closed; withError affects nothing but the debug message. A failure to
	 * close goes to exceptionHandler.
	 */
	public void close(boolean withError) {
		if (DEBUG_LOGGER != null){
			tick(ModuleVSE.resources.get("autogen.vse.sio.NIOSession.str.11",new Object[]{Boolean.valueOf(withError) }));
		}
		try {
			channel.close();
		} catch (IOException ioe) {
			exceptionHandler.handleException(ModuleVSE.resources.get("autogen.vse.sio.NIOSession.str.12",new String[0]),ioe,false);
		}
	}
	
	
	/**
	 * Add the operation to the selector/channel interests.
	 * operation must a SelectionKey.OP_*.
	 */
	protected void enableOperationOnChannel(int operation){
		// Does nothing once the channel is closed.
		if(channel.isOpen()){
			selectorThread.addChannelInterest(channel,operation);
		}
	}

	public void send100ContinueResponse(byte[] http100ContinueBytes) {
		// ByteBuffer.wrap shares the caller's array rather than copying it.
		send100ContinueResponse(ByteBuffer.wrap(http100ContinueBytes));
	}
	
	/**
	 * Writes straight from the calling thread, outside the outboundBuffer and selector path. The
	 * send buffer is sized to exactly this message, and I/O errors are ignored.
	 */
	protected void send100ContinueResponse(final ByteBuffer http100ContinueBuffer){
	    long time = DEBUG_LOGGER!=null?timedLogForDebugging("send100ContinueResponse entered"):0;
		try {
		  int bufferSize = http100ContinueBuffer.remaining();
			channel.socket().setSendBufferSize(bufferSize);
			channel.write(http100ContinueBuffer);
		} catch (IOException ignore){
		  if(DEBUG_LOGGER!=null)
		    time = timedLogForDebugging("send100ContinueResponse exception being ignored: "+ignore.getMessage(),time);
		}
		if(DEBUG_LOGGER!=null)
		  timedLogForDebugging("send100ContinueResponse  exiting",time);
	}
	
  /**
   * Logs the nanoseconds elapsed since lastTime and returns the current time so calls can be
   * chained; for example, lastTime 1,000 and now 4,500 logs time=3,500.
   */
  private final long timedLogForDebugging(final String message, final long lastTime) {
    if(DEBUG_LOGGER==null)
      return 0;
    long time = System.nanoTime();
    DEBUG_LOGGER.trace(this+" ("+time+") "+message+", time="+(time-lastTime));
    return time;
  }

  /**
   * Starts a timing chain: returns the current nanoTime, or 0 when tracing is off.
   */
  private final long timedLogForDebugging(final String message) {
    if(DEBUG_LOGGER==null)
      return 0;
    long time = System.nanoTime();
    DEBUG_LOGGER.trace(this+" ("+time+") "+message);
    return time;
  }
}

/*
 * Runs one daemon thread that owns a Selector and dispatches ready keys to accept or read/write
 * handlers. Other threads do not touch the selector directly: registrations and interest changes
 * are queued as tasks, the selector is woken, and the loop drains that queue before each select.
 * Before dispatch, each key's ready operations are removed from its interest set, so a handler
 * must add interest again to get further events. When a close is requested or the loop fails, all
 * registered channels and the selector are closed.
 */
package com.obvelor.lisa.vse.sio;

import com.obvelor.lisa.vse.ModuleVSE;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

final class SelectorThread implements Runnable {
   
   
   /* Instance variables */
   private Selector                 selector;
   /**
    * Compared with the current thread to decide whether to act at once or queue the work.
    */
   private Thread                   thread;
   private LinkedBlockingQueue<Runnable>
                                    queue;
   private ExceptionHandler         exceptionHandler;
   /**
    * Volatile because other threads set it and the loop reads it.
    */
   private volatile boolean         closeRequested;
   
   /**
    * Fails at once without an exception handler; the thread starts last, after every field is set.
    */
   SelectorThread(String name, ExceptionHandler exceptionHandler) throws IOException {
      if (exceptionHandler == null) {
         throw new NullPointerException(ModuleVSE.resources.get("autogen.vse.sio.SelectorThread.str.0",
                                        new String[0]));      
      } 
      
      this.exceptionHandler = exceptionHandler;      
      selector = Selector.open();            
      thread = new Thread(this, name);
      queue = new LinkedBlockingQueue<Runnable>();
      closeRequested = false;
      thread.setDaemon(true);            
      thread.start();      
   }   
      
   /**
    * Outside the selector thread it re-invokes itself as a queued task. The handler-type check
    * throws to the caller, while channel errors are reported as non-fatal instead.
    */
   void registerChannel(final SelectableChannel channel, final int interest, 
                        final Object handler) {
      
      if ((!(handler instanceof AcceptHandler)) &&
          (!(handler instanceof ReadWriteHandler))) {
         throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.sio.SelectorThread.str.1",
                                            new String[0]));
      }      
      
      if (Thread.currentThread() == thread) {
         try {
            if (!channel.isOpen()) {
               throw new IOException(ModuleVSE.resources.get("autogen.vse.sio.SelectorThread.str.2",
                                     new String[0]));
            }
            // An already registered channel keeps its key; only the interest set and the
            // attachment are replaced.
            if (channel.isRegistered()) {
               SelectionKey key = channel.keyFor(selector);
               key.interestOps(interest);
               key.attach(handler);
            } else {
               channel.configureBlocking(false);
               channel.register(selector, interest, handler);
            }
         } catch (Exception ex) {                     
            exceptionHandler.handleException(ModuleVSE.resources.get("autogen.vse.sio.SelectorThread.str.3",
                                             new String[0]), ex, false);
         }
      } else {
         invokeLater(new Runnable() {
            public void run() {
               registerChannel(channel, interest, handler);
            }               
         });
      }
   }
   
   void addChannelInterest(SelectableChannel channel, int interest) {   
      updateChannelInterest(channel, interest, true, "add");
   }  
   
   void removeChannelInterest(SelectableChannel channel, int interest) {   
      updateChannelInterest(channel, interest, false, "remove");
   }  
   
   /**
    * Example: a current interest of OP_READ|OP_WRITE (1|4 = 5) with OP_WRITE removed gives 5 & ~4
    * = 1, and adding OP_WRITE to 1 gives 5.
    */
   private void updateChannelInterest(final SelectableChannel channel, final int newInterest,
                                      final boolean turningOn, final String verb) {
      if (Thread.currentThread() == thread) {
         try {
            if (!channel.isRegistered()) {
               String errorMsg = "Cannot " + verb + " interest on an unregistered channel.";
               throw new IOException(errorMsg);
            }
            SelectionKey key = channel.keyFor(selector);
            final int currentInterest = key.interestOps();
            final int updatedInterest = 
            (turningOn ? (currentInterest | newInterest) : (currentInterest & (~newInterest)));
            key.interestOps(updatedInterest);      	            
         } catch (Exception ex) {
            exceptionHandler.handleException(ModuleVSE.resources.get("autogen.vse.sio.SelectorThread.str.7",
                                             new String[0]), ex, false);
         }
      } else {
         invokeLater(new Runnable() {
            public void run() {
               updateChannelInterest(channel, newInterest, turningOn, verb);
            }
         });
      }
   }   
   
   /**
    * wakeup makes a blocked select return so the loop sees the flag.
    */
   void requestClose() {
      closeRequested = true; 
      selector.wakeup();         
   }
   
   void invokeOnSelectorThread(Runnable task) {
      if (Thread.currentThread() == thread) {
         task.run();
      } else {
         invokeLater(task);
      }
   }
   
   /**
    * The queued task runs at the start of the next loop pass, once wakeup has released select.
    */
   private void invokeLater(Runnable task) {
      queue.offer(task);      
      selector.wakeup();
   }
   
   /**
    * Pending tasks run before each select, so queued registrations take effect before the thread
    * blocks. Each key is removed from the selected set before handling, or it would be reported
    * again.
    */
   public void run() {
      try {         
         while (!closeRequested) {      				
         	executePendingTasks();            
            
            if (selector.select() > 0) {                        	      
               Iterator<SelectionKey> keys = 
                  selector.selectedKeys().iterator();
               
               while (keys.hasNext()) {
                  SelectionKey key = keys.next();
                  keys.remove();                          
                  handleOperations(key);                  
               }    		 
            }
         }
         
      } catch (Throwable th) {      
         exceptionHandler.handleException(ModuleVSE.resources.get("autogen.vse.sio.SelectorThread.str.8",
                                          new String[0]), th, true);
         return;
      } finally {
         closeChannelsAndSelector();     
      }
   }
   
   private void executePendingTasks() {
   	Runnable task = null;
      
      while ((task = queue.poll()) != null) {
         task.run();
      }             
   }
   
   /**
    * Accept keys go to the AcceptHandler; otherwise read runs before write, and the validity check
    * skips write when handleRead has cancelled the key. A CancelledKeyException is ignored.
    */
   private void handleOperations(SelectionKey key) {
      try {
   	   Object handler = key.attachment();
         int readyOperations = key.readyOps();
         
         key.interestOps(key.interestOps() & (~readyOperations));
         
      	if (key.isAcceptable()) {            
      		((AcceptHandler) handler).handleAccept();                   
      	} else {
      		ReadWriteHandler readWriteHandler = (ReadWriteHandler) handler;
      
      		if (key.isReadable()) {             
      			readWriteHandler.handleRead();
      		} 
      
             if (key.isValid() && key.isWritable()) {             
                readWriteHandler.handleWrite();                        
             } 
         }         
      } catch (CancelledKeyException cki) {
         // key cancelled - ignore
      }             
   }
   
   /**
    * Closes every channel still registered, then the selector, ignoring IOExceptions so each close
    * is attempted.
    */
   private void closeChannelsAndSelector() {
	  
      for (SelectionKey key : selector.keys()) {
         try {
            key.channel().close();
         } catch (IOException ioe) {
            // ignore
         }
      }
      
      try {
         selector.close();
      } catch (IOException ioe) {
         // ignore
      }           
   }
   
   public static interface AcceptHandler {
        public void handleAccept();      
   }
   
    public static interface ReadWriteHandler {
        public void handleRead();
        public void handleWrite();        
    }
    
    /**
     * Here fatal is true only when the selector loop itself fails.
     */
    public static interface ExceptionHandler {
        public void handleException(String message, Throwable exception, boolean fatal);
    }
}

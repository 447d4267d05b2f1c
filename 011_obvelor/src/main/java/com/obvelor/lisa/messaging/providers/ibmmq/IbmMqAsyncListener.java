package com.obvelor.lisa.messaging.providers.ibmmq;

import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.MQConstants;
import com.obvelor.lisa.messaging.async.AbstractAsyncMessageSource;
import com.obvelor.lisa.messaging.async.AsyncMessage;
import com.obvelor.lisa.test.InterruptedLisaException;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.WaitCondition;

/**
 * The IBM MQ implementation of the AsyncMessageSource asset.
 *
 */
public class IbmMqAsyncListener extends AbstractAsyncMessageSource<MQMessage, MQQueue> implements Runnable {

  /** The asset type */
  public static final String TYPE = "com.obvelor.lisa.messaging.providers.ibmmq.IbmMqAsyncListener";
  
  private final String operationName;
  private final MQQueue queue;
  private final MQGetMessageOptions gmo;
  private final MQMessage filterMessage;

  private Thread thread;
  private boolean stop;
  private boolean running;
  private Exception exception;

  /** Create a new listener, wrapping a IBM MQ operation */
  public IbmMqAsyncListener(String operationName, MQQueue queue, MQGetMessageOptions gmo, MQMessage filterMessage) {
    this.operationName = operationName;
    this.queue = queue;
    this.gmo = gmo;
    this.filterMessage = filterMessage;
  }

  /**
   * Waits six times the wait interval of the get message options.
   */
  private long getWaitTime() {
    // Example: a wait interval of 5 gives 30; callers multiply by 1000 when waiting.
    return gmo.waitInterval * 6;
  }
  
  public String getQueueName() {
    return queue.name;
  }
  
  /** Starts the listener and waits for it to have started. */
  public void start() throws LisaException {
    // Start the thread
    synchronized (this) {
      if (thread == null) {
        exception = null;
        stop = false;
        thread = new Thread(this, "IBM MQ listener thread for " + queue.name);
        thread.start();
      }
    }

    // Wait for it to be started.
    final boolean started;
    try {
      started = new WaitCondition<IbmMqAsyncListener>(this) {
        @Override
        protected boolean checkCondition(IbmMqAsyncListener monitor) {
          // Start stops waiting once the thread runs, has exited, or has failed, so a failure
          // surfaces at once instead of after the timeout.
          return monitor.running || thread == null || exception != null;
        }
      }.waitFor(getWaitTime() * 1000);
    } catch (InterruptedException e) {
      throw new InterruptedLisaException(e.getMessage(), e);
    }
    
    // Check for results
    synchronized (this) {
      checkException();
      if (!started) throw new LisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAsyncListener.str.0", getWaitTime()), null);
    }
  }
  
  protected void checkException() throws LisaException {
    if (exception instanceof LisaException) {
      throw (LisaException)exception;
    } else if (exception != null) {
      throw new LisaException(exception.getMessage(), exception);
    }
  }
  
  /** Returns true if the asset is running. Will also throw an exception if it encounted one. */
  public boolean isRunning() throws LisaException {
    synchronized (this) {
      checkException();
      return running;
    }
  }
  
  /** Stops the listener and waits for it to be stopped. */
  public void stop() throws LisaException {
    // Set the stop flag
    synchronized (this) {
      // A listener that never reached running is not stopped here, so a start still in progress is
      // left alone.
      if (!running || thread == null)
        return;
      
      stop = true;
      // The interrupt breaks a blocking get; the stop flag then makes the interrupted exception
      // quiet.
      thread.interrupt();
    }
    
    // Wait for it to be stopped
    final boolean stopped;
    try {
      stopped = new WaitCondition<IbmMqAsyncListener>(this) {
        @Override
        protected boolean checkCondition(IbmMqAsyncListener monitor) {
          return !monitor.running;
        }
      }.waitFor(getWaitTime() * 1000);
    } catch (InterruptedException e) {
      throw new InterruptedLisaException(e.getMessage(), e);
    }
    
    // Check for results
    synchronized (this) {
      checkException();
      if (!stopped) throw new LisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAsyncListener.str.1", getWaitTime()), null);
    }
  }
  
  /** Run method for the thread */
  public void run() {
    boolean ranOnce = false;
    // The filter is copied because a get overwrites fields of the message passed in; a fresh copy
    // is taken after each received message.
    MQMessage filterCopy = IbmMqGetOperation.copyFilterMessage(filterMessage);
    // The first get must not wait, so the listener is marked running without blocking on an empty
    // queue.
    gmo.options = gmo.options &~ MQConstants.MQGMO_WAIT;
    
    try {
      while (true) {
        // Check for stopping
        AsyncMessage<MQMessage, MQQueue> asyncMessage;
        synchronized (this) {
          if (stop)
            break;
          asyncMessage = null;
        }

        // Get the message, wrapping the result.
        try {
          MQMessage received = IbmMqUtils.get(queue, filterCopy, gmo);
          if (received != null) asyncMessage = new AsyncMessage<MQMessage, MQQueue>(operationName, received);
        } catch (InterruptedLisaException e) {
          synchronized (this) {
            // If we were requested to stop, do so quietly. Otherwise, rethrow the exception.
            if (!stop) {
              notifyReceivers(new AsyncMessage<MQMessage, MQQueue>(operationName, e));
              // Receivers are told of the failure before the exception ends the loop and is stored
              // for the caller.
              throw e;
            }
          }
        } catch (LisaException e) {
          notifyReceivers(new AsyncMessage<MQMessage, MQQueue>(operationName, e));
          throw e;
        }

        // Send out the message to the receivers. If the message was not received, then this is a indication we want to exit.
        if (asyncMessage != null) {
          // A false result from the receivers ends the listener with an error.
          if (!notifyReceivers(asyncMessage)) {
            throw new LisaException(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqAsyncListener.str.2"), null);
          }
          // Reset the filter for the next get.
          filterCopy = IbmMqGetOperation.copyFilterMessage(filterMessage);
        }
        
        // Mark the listener as running and wait for messages after the first loop.
        if (!ranOnce) {
          ranOnce = true;
          synchronized (this) {
            running = true;
            notifyAll();
          }
          // Waiting is enabled only after the first pass, once start has been released.
          gmo.options |= MQConstants.MQGMO_WAIT;
        }
      }
    } catch (Exception e) {
      // Just store the exception, but continue to the end of the finally block before termination
      synchronized (this) {
        // The stored exception is rethrown by checkException from start, stop or isRunning.
        exception = e;
        notifyAll();
      }
    } finally {
      synchronized (this) {
        running = false;
        // Clearing the thread lets a later start create a new one.
        thread = null;
        notifyAll();
      }
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public String toString() {
    return "AsyncMessageSource:" + operationName;
  }
}

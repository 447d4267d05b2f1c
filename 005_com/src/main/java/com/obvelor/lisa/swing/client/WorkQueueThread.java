package com.obvelor.lisa.swing.client;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * A thread that runs queued runnables, optionally coalescing them.
 */
public class WorkQueueThread extends Thread
{
  /** Handle to our logger. */
  private static final Log logger = LogFactory.getLog("com.obvelor.lisa.swing.client.WorkQueueThread");

  /** Keeps track of the threads created and sets the thread's name. */
  private static int nextThreadNumber = 0;

  /** 
   * The number associated to this thread. 
   * Used in setting thread's name.
   */
  private int threadNumber = nextThreadNumber++;

  /**
   * Whether the queue is cleared each time a runnable is taken from it,
   * so only the most recently added runnable is run.
   */
  private boolean coalesceRunnables;

  /** Queue of runnables to execute. */
  private List runnableQueue = new ArrayList();
    
  /** 
   * Tracks whether this thread has been told to stop. If true then
   * this thread stops itself.
   */
  private boolean stopRunning;

  /**
   * Creates a new thread that does not coalesce runnables.
   */
  public WorkQueueThread()
  {
    // The empty name passed up is replaced by the numbered default; only the two-argument
    // constructor keeps a caller's name.
    this(false, "");
    setDefaultName();
  }

  /**
   * Creates a new thread designed to work on queued runnables.
   *
   * @param coalesceRunnables Whether to coalesce runnables as they are added.
   */
  public WorkQueueThread(boolean coalesceRunnables)
  {
    this(coalesceRunnables, "");
    setDefaultName();
  }

  /**
   * Creates a new thread designed to work on queued runnables.
   *
   * @param coalesceRunnables Whether to coalesce runnables as they are added.
   * @param name The name of this thread.
   */
  public WorkQueueThread(boolean coalesceRunnables, String name)
  {
    // Create this thread in the LISA Swing client worker thread group.
    // This will cause any subthreads made to use the same thread group 
    // as this thread and uncaught exceptions will be caught by the 
    // client worker thread group class.
    super(ClientWorkerThreadGroup.getInstance(), name);

    this.coalesceRunnables = coalesceRunnables;
  }
    
  /**
   * Sets the default name of this thread based on its thread number.
   */    
  private void setDefaultName()
  {
    setName("LISA Swing Test Program Starter Module - WorkQueueThread" + 
             threadNumber);
  }

  /**
   * Adds a Runnable to this thread's queue of work.
   *
   * @param runnable Work to perform.
   */
  public synchronized void addRunnable(Runnable runnable)
  {
    if (runnable == null) 
      return;

    runnableQueue.add(runnable);
    // Wakes run(), which waits on this same monitor while the queue is empty.
    notifyAll();
  }

  /**
   * Runs until stopRunning is set.
   */
  public void run()
  {
    Runnable runnable = null;
    // stopRunning is checked only between runnables. A thread waiting on an empty queue sees it
    // only after another runnable is added and run.
    while (!stopRunning)
    {
      try
      { 
        synchronized (this)
        {
          // This is a loop, not an if, so a wakeup with an empty queue waits again. Interrupts are
          // swallowed, so interrupting never ends the thread.
          while (runnableQueue.size() == 0) 
          {
            try 
            { 
              wait(); 
            } catch (InterruptedException ignore) {}
          }

          // After the wait loop the queue is never empty, so this takes the head, the oldest
          // entry, or the newest entry when coalescing. When coalescing, the clear below drops
          // every other pending runnable, and only this one runs.
          if (runnableQueue.size() > 0)
            runnable = (Runnable)runnableQueue.remove(coalesceRunnables ? runnableQueue.size() - 1 : 0);

          // If we are coalescing runnables, then clear the queue.
          if (coalesceRunnables)
            runnableQueue.clear();
        }

        // Runs outside the lock so addRunnable can queue more work meanwhile. An Exception is
        // logged and the loop continues with the next runnable.
        if (runnable != null)
        {
          runnable.run();
          runnable = null;
        }
      } catch (Exception e)
        {
          logger.error("An unexpected exception occurred.", e);
        }
    }
        
    logger.debug(
      "Thread stopping, name=" + getName() + ", stopRunning=" + stopRunning);
  }

  /**
   * Get the number of queued events that are waiting for this thread to process.
   *
   * @return The number of events queued but not processed.
   */
  public synchronized int getNumberOfQueuedEvents()
  {
    // Counts only pending runnables; one being run has already been removed.
    return runnableQueue.size();
  }

  /**
   * Gets whether this thread has been told to stop running.
   *
   * @return Whether this thread has been told to stop running.
   */
  public boolean isStopRunning()
  {
    return stopRunning;
  }

  /**
   * Sets whether this thread should stop running.
   *
   * @param stopRunning Value that causes this thread to stop running.
   */
  public void setStopRunning(boolean stopRunning)
  {
    // Takes effect once the current runnable finishes, as described for run().
    this.stopRunning = stopRunning;
  }
 
  /**
   * Thread group for every WorkQueueThread. Throwables that escape run(), such as Errors, which
   * run() doesn't catch, reach uncaughtException below.
   */
  private static class ClientWorkerThreadGroup extends ThreadGroup
  {
    /** Singleton instance of this class. */ 
    private static final ClientWorkerThreadGroup instance = new ClientWorkerThreadGroup();
    
    /**
     * Returns a singleton instance of this class.
     *
     * @return Singleton instance of this class.
     */
    public static ClientWorkerThreadGroup getInstance()
    {
      return instance;
    }
    
    /**
     * Create a ClientWorkerThreadGroup.
     */
    private ClientWorkerThreadGroup()
    {
      super("LISA Swing Test Program Starter Module - ClientWorkerThreadGroup");
    }
    
    /**
     * Handles uncaught exceptions thrown in the client worker threads.
     * All this method does is print the stack trace of the Throwable
     * to standard error.
     *
     * @param t Thread that the Throwable was thrown in.
     * @param e Throwable that was thrown.
     */
    public void uncaughtException(Thread t, Throwable e)
    {
      e.printStackTrace(System.err);
    }        
  }      
}

package com.obvelor.util;

import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Class that manages a queue of events and a pool of threads to dispatch
 * Raise an event to all registered threadedeventlisteners and farm 
 * out to a thread pool
 */
public final class ThreadedEventSink implements Runnable
{
  private static Logger cat = Logger.getLogger(ThreadedEventSink.class.getName());
  private static boolean maxThreadPoolSizeMessageLogged = false;
  private final Vector<ThreadedEventListener> listeners = new Vector();
  private final FIFOQueue events = new FIFOQueue();
  private final Vector<EventThread> threads = new Vector();
  private int maxAge;
  private AtomicInteger numThreads = new AtomicInteger(1);
  private int maxThreads = 5;
  private volatile boolean endItAll;
  private AtomicInteger healthThreadCounter = new AtomicInteger(1);

  /**
   * Constructor
   */
  public ThreadedEventSink(int numThreads, int maxAge)
  {
    try {
      for (int i = 0; i < numThreads; i++) {
        addAnotherThread();
      }
      this.maxAge = maxAge;

      if (maxAge > 0) {
        Thread healthThread = new Thread(this);
        healthThread.setDaemon(true);
        healthThread.setName("Event Sink Health Thread " + healthThreadCounter.getAndIncrement());
        healthThread.start();
      }
    } catch (Exception ex) {
      System.out.println("ThreadedEventSink: " + ex.getMessage());
    }
  }

  /**
   * Constructor
   */
  public ThreadedEventSink(int numThreads, int maxAge, int maxThreads)
  {
    this(Math.min(numThreads, maxThreads), maxAge);
    this.maxThreads = maxThreads;
    for (int i = threads.size(); i < Math.min(numThreads, maxThreads); i++) {
      addAnotherThread();
    }
  }

  /**
   * Add another thread to the pool unless it already holds maxThreads threads
   */
  private synchronized void addAnotherThread()
  {
    if (threads.size() >= maxThreads) {
      if (cat.isDebugEnabled() && !maxThreadPoolSizeMessageLogged) {
        cat.debug("There are " + maxThreads + " threads in the thread pool");
        cat.debug("If you are seeing this message, then an event was found that waited more than " + maxAge + " milliseconds for delivery.");
        cat.debug("This usually indicates events are occurring faster than LISA can notify the event listeners.");
        cat.debug("Here are possible ways to resolve this:");
        cat.debug("1. Reduce the number of instances in the staging document");
        cat.debug("2. Stage the test to multiple simulators on multiple machines (to distribute the load)");
        cat.debug("3. In the staging document, reduce the number of events captured for reporting");
        cat.debug("4. Increase the memory allocation for LISA (memory thrashing can cause poor performance)");
        maxThreadPoolSizeMessageLogged = true;
      }
      return;

    }
    try {
      EventThread et = new EventThread(this, "Event Sink Thread Pool Thread " + numThreads.getAndIncrement());
      et.start();
      threads.addElement(et);
      if (cat.isDebugEnabled()) {
        cat.debug("Added thread to pool, size is now: " + threads.size());
      }

    } catch (Exception ex) {
      cat.error("addAnotherThread", ex);
    }
  }

  /**
   * This is a background thread that wakes up once every maxAge ms, looking
   * for an unworked event - if it finds one that is older than maxAge create a
   * new thread - this will ensure a backlog of events will never get into
   * critical queue wait states
   */
  public void run()
  {
    while (true) {
      try {
        Thread.sleep(maxAge);
        synchronized (this) {
          if (endItAll) {
            return;
          }
        }
        if (!events.empty()) {
          ThreadedEvent e = (ThreadedEvent) events.peek();
          if (e != null) {
            if (e.ts + maxAge < System.currentTimeMillis()) {
              addAnotherThread();
            }
          }
        }
      } catch (NoSuchElementException nsee) {
        // no worries
      } catch (InterruptedException e) {
        cat.debug("HealthEx: " + e.getMessage(), e);
      }
    }
  }

  /**
   * Register a listener
   */
  public synchronized void addListener(ThreadedEventListener tel)
  {
    synchronized (listeners) {
      listeners.addElement(tel);
    }
  }

  /**
   * Unregister a listener
   */
  public synchronized void removeListener(ThreadedEventListener tel)
  {
    synchronized (listeners) {
      for (int i = 0; i < listeners.size(); i++) {
        if (tel.equals(listeners.elementAt(i))) {
          listeners.removeElementAt(i);
          i--;
        }
      }
    }
  }

  /**
   * Give me an event with no special key and I'll notify everyone for you
   */
  public synchronized void raiseEvent(Object data)
  {
    raiseEvent(null, data);
  }

  /**
   * Give me a special keyed event and I'll notify everyone for you
   */
  public synchronized void raiseEvent(Object key, Object data)
  {
    try {
      ThreadedEvent e;
      for (int i = 0; i < listeners.size(); i++) {
        e = new ThreadedEvent();
        e.event = data;
        e.key = key;
        e.ts = System.currentTimeMillis();

        e.tel = listeners.elementAt(i);
        events.push(e);
        notify();
      }
    } catch (Exception ex) {
      System.out.println(ex.toString());
    }
  }

  /**
   * Returns the max threads.
   *
   * @return int
   */
  public int getMaxThreads()
  {
    return maxThreads;
  }

  /**
   * Sets the max threads.
   *
   * @param maxThreads The maxThreads to set
   */
  public void setMaxThreads(int maxThreads)
  {
    this.maxThreads = maxThreads;
  }

  /**
   * Only call if you know what you're doing - this just purges any waiting
   * events for already registered listeners
   */
  public synchronized void purgeQueue()
  {
    try {
      while (events.size() > 0) {
        events.pop();
      }
    } catch (Exception ex) {
      cat.error("Purging failed with an exception", ex);
    }
  }

  /**
   * How many events waiting to be serviced?
   */
  public int getNumEventsWaiting()
  {
    return events.size();
  }

  /**
   * Destructor - call this to end threads, delete listeners and clear events
   */
  public synchronized void destroy()
  {
    endItAll = true;
    events.clear();
    listeners.clear();
    for (EventThread eventThread : threads) {
      eventThread.endIt = true;
    }
    notifyAll();
    threads.clear();
  }

  /**
   * Threads call this to get their next event - an event whose key is
   * currently being handled by another thread is routed to that thread's
   * private stack, so events with the same key are handled by one thread
   */
  synchronized void getEvent(EventThread caller)
  {
    caller.currentEvent = null;
    while (true) {
      try {
        if (!caller.privateStack.empty()) {
          ThreadedEvent e = (ThreadedEvent) caller.privateStack.pop();
          if (!events.empty()) {
            notify();
          }
          caller.currentEvent = e;
          return;
        }

        if (!events.empty()) {
          ThreadedEvent e = (ThreadedEvent) events.pop();
          if (e.key != null) {
            for (int i = 0; i < threads.size(); i++) {
              EventThread et = threads.elementAt(i);
              if ((et.currentEvent != null)
                  && (et.currentEvent.key != null)
                  && (et.currentEvent.key.equals(e.key))) {
                et.privateStack.push(e);
                e = null;
                break;
              }
            }
          }
          if (e == null) {
            continue;
          }
          caller.currentEvent = e;
          return;
        }

        if (caller.endIt) {
          return;
        }

        wait(300);
      } catch (Exception ex) {
      }
    }
  }

}

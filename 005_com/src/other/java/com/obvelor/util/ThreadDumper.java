/*
 * Builds text thread dumps of the JVM and, once kickOff is called, writes them periodically to a
 * logger whose name comes from a property. getThreadDump uses the platform ThreadMXBean for thread
 * state, CPU time, lock owner and full stacks, and falls back to Thread.getAllStackTraces when the
 * bean could not be obtained. kickOff does its work only on the first call: it reads whether
 * dumping is enabled and at what interval, then registers an instance whose pulse callback calls
 * dumpThreadsToConfiguredLogger. The shared dumpingThreads flag records whether the dump logger
 * was at INFO at the last check, which isDumpingThreads reports.
 */
package com.obvelor.util;

import com.obvelor.lisa.test.Environment;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pulse's thread dumping functionality
 */
public class ThreadDumper implements PulseCallback
{

  private final static String DEFAULT_LOGNAME = "threadDumpLogger";
  
  /**
   * The name is read from lisa.threadDump.loggerName, and threadDumpLogger is used when no name is
   * given.
   */
  private static final String threadDumpLoggerName =
    StrUtil.safeString(Environment.getProperty("lisa.threadDump.loggerName"), DEFAULT_LOGNAME);
  
  private final static String LINE_SEP = System.getProperty("line.separator");
  
  private static final Log logger = 
    LogFactory.getLog(ThreadDumper.class.getName());
  
  private static final Log tdlogger = 
    LogFactory.getLog(threadDumpLoggerName);

  /**
   * Set by the first kickOff call, so later calls return without registering a second pulse.
   */
  private static boolean kickedOff = false;
  
  private static boolean dumpingThreads = false;
  
  private static ThreadMXBean mxbean;
  
  static {
    try {
      // If the bean cannot be obtained, mxbean stays null and getThreadDump and getNumThreads use
      // their Thread-based fallbacks.
      mxbean = ManagementFactory.getThreadMXBean();
    } catch (Exception e) {
      logger.info("No thread mx bean??  oh well");
    }
  }
  
  /* Pulse callback - do something */
  public void pulse() 
  {
    dumpThreadsToConfiguredLogger();
  }
  
  /** Dump all threads to the configured logger if it is at INFO or below */
  public static void dumpThreadsToConfiguredLogger()
  {
    // Skips building the dump when the dump logger would discard it, and clears the flag so
    // isDumpingThreads reports false.
    if (!tdlogger.isInfoEnabled()) {
      setDumpingThreads(false);
      logger.debug("NOT Dumping threads to logger '" + threadDumpLoggerName +
        "' because it's not at INFO or below");
      return;
    }
    
    setDumpingThreads(true);
    logger.debug("Dumping threads to logger '" + threadDumpLoggerName + "'");
    tdlogger.info(getThreadDump());
  }

  private static void setDumpingThreads(boolean b)
  {
    dumpingThreads = b;
  }

  public static boolean isDumpingThreads()
  {
    return dumpingThreads;
  }

  /** Convenience method to get a thread dump */
  public static String getThreadDump()
  {
    if (mxbean == null) {
      return simpleThreadDump();
    }

    StringBuilder sb = new StringBuilder("THREAD DUMP" + LINE_SEP);

    // Integer.MAX_VALUE as the depth asks for every stack frame; an entry comes back null for a
    // thread that is no longer alive.
    ThreadInfo[] threadInfos = mxbean.getThreadInfo(mxbean.getAllThreadIds(), Integer.MAX_VALUE);
    for (ThreadInfo ti : threadInfos) {
      if (ti == null) {
        // the thread ended after its id was taken
        continue;
      }
      long tid = ti.getThreadId();
      sb.append("Thread name: " + ti.getThreadName() + " TID " + tid + " State: " + ti.getThreadState());
      if (mxbean != null) {
        // getThreadCpuTime returns -1 when CPU timing is unsupported, disabled or the thread is
        // gone, and the max keeps the shown value at zero or above. Example: 2,500,000,000 ns
        // gives 2500 ms, which exceeds 1000, so an uptime string is appended as well.
        long nanos = mxbean.getThreadCpuTime(tid);

        // CPU time is reported in nanoseconds
        long ms = nanos/1000000;
        
        ms = Math.max(0, ms);
        sb.append(" Accumulated CPU time " + ms + "ms ");
        if (ms > 1000) {
          sb.append("( " +DateUtils.upTimeString(ms) + " )");
        }
        sb.append(LINE_SEP);
        // Only blocked threads report the lock they wait for and the TID that holds it.
        if (ti.getThreadState() == Thread.State.BLOCKED) {
          sb.append("Blocked on " + ti.getLockName() + " owned by TID " + ti.getLockOwnerId()).append(LINE_SEP);
        }
      } else {
        sb.append(LINE_SEP);
      }
      List<StackTraceElement> stack = Arrays.asList(ti.getStackTrace());
      for (StackTraceElement ste : stack) {
        sb.append(ste).append(LINE_SEP);
      }
      sb.append(LINE_SEP);
    }
    sb.append("<end thread dump>\n");
    sb.append("==============================================================================");
    sb.append(LINE_SEP);
    return sb.toString();
  }
  
  private static String simpleThreadDump()
  {
    StringBuilder sb = new StringBuilder("THREAD DUMP\n");
    // Without the bean, no CPU time or lock details are available, so each thread shows only name,
    // state, priority and stack, in the map's unsorted order.
    Map<Thread, StackTraceElement[]> tm = Thread.getAllStackTraces();
    for (Thread t : tm.keySet()) {
      sb.append(
          "Thread name: " + t.getName()
          + " State: " + t.getState()
          + " Priority:" + t.getPriority()
          + LINE_SEP);
      List<StackTraceElement> stack = Arrays.asList(tm.get(t));
      for (StackTraceElement ste : stack) {
        sb.append(ste).append(LINE_SEP);
      }
      sb.append(LINE_SEP);
    }
    sb.append("<end thread dump>\n");
    sb.append("==============================================================================");
    sb.append(LINE_SEP);
    return sb.toString();
  }
  
  public static String getStackTrace()
  {
    Thread t = Thread.currentThread();
    StringBuilder sb = new StringBuilder("THREAD DUMP" + LINE_SEP);

      sb.append(
        "Thread name: " + t.getName()
        + " State: " + t.getState()
        + " Priority:" + t.getPriority()
        + LINE_SEP);
      StackTraceElement [] stack = t.getStackTrace();
      int depth = 0;
      for (StackTraceElement ste : stack) {
        // Drops frame zero, which for the current thread is normally the Thread.getStackTrace call
        // itself, so the trace starts at this method.
        if (depth++ > 0) {
          sb.append(ste).append(LINE_SEP);
        }
      }
      sb.append(LINE_SEP);
    return sb.toString();
  }
  
  /** Kick of the thread dumping mechanism based on the LISA
   * prop settings */
  public static synchronized void kickOff()
  {
    if (kickedOff) {
      return;
    }
    kickedOff = true;

    // Boolean.valueOf yields true only for a case-insensitive "true", so any other value, such as
    // yes or 1, turns dumping off; an absent property means on.
    boolean shouldDump = Boolean.valueOf(
      Environment.getProperty("lisa.threadDump.generate", "true")
      );
    
    if (!shouldDump) {
      logger.debug("Not starting ThreadDumper pulse");
      return;
    }

    // Interval in seconds for the pulse, with 30 as the fallback.
    int intervalInSeconds = StrUtil.safeIntValue(
      Environment.getProperty("lisa.threadDump.interval"), 30);
    logger.debug("Starting a thread dumper with interval " + intervalInSeconds);
    ThreadDumper instance = new ThreadDumper();
    // Primes the flag before the first pulse, so isDumpingThreads is meaningful right away.
    setDumpingThreads(tdlogger.isInfoEnabled());
    Pulse.addObject(instance, intervalInSeconds);
  }

  public static int getNumThreads()
  {
    // Without the bean, live threads are counted through the size of the stack-trace map.
    return (mxbean != null) ? mxbean.getThreadCount() : Thread.getAllStackTraces().size();
  }
}

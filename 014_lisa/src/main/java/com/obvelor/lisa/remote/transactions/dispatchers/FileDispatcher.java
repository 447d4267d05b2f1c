package com.obvelor.lisa.remote.transactions.dispatchers;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.profiler.OverheadStats;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.TimerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * primarly used for Jobs - this class helps track the number and size of read and writes to disk plus the names of the file handles used by calltracing
 */
public class FileDispatcher {

  private static final Log        s_callLogger         = Log.getLogger(FileDispatcher.class.getName());

  /**
   * maintains a Set of filenames (Strings) for used in Jobs calltracing 
   */
  private static final Set        s_fileNames          = Collections.synchronizedSet(new HashSet());

  /**
   * a WeakHashMap of FileInputStreams used within calltraced jobs runs
   */
  private static final Map        s_fileInputMap       = Collections.synchronizedMap(new WeakHashMap());
  /**
   * a WeakHashMap of FileOutputtStreams used within calltraced jobs runs
   */
  private static final Map        s_fileOutputMap      = Collections.synchronizedMap(new WeakHashMap());
  
  /**
   * a WeakHashMap of RandomAccessFiles used within calltraced jobs runs
   */
  private static final Map        s_fileRandomMap      = Collections.synchronizedMap(new WeakHashMap());

  /**
   * Running byte totals. They are not synchronized, so concurrent updates can be lost.
   */
  private static long             s_inbound            = 0;

  private static long             s_outbound           = 0;

  private static boolean          s_disabled           = false;
  
  /**
   * When true, the calls to each hook and the thread CPU time spent in them are tracked in the
   * four counters below.
   */
  private static boolean          s_computeOverhead    = false;
  
  private static long             s_preInvocations     = 0;
  private static long             s_totalPreTime       = 0;
  private static long             s_postInvocations    = 0;
  private static long             s_totalPostTime      = 0;

  /**
   * used by instrumentation rules to tag the methodEnter from the injected file calls in a Job run
   *
   * @param src
   *          the java.io object injected
   * @param spec
   *          (should be equal to clazz)
   * @param clazz
   *          which typylly java.io.RandomAccessFile,FileOutputStream,FileInputStream
   * @param method
   *          which is the method
   * @param signature
   *          the signature of the method - only used for logging
   * @param modifiers
   *          the modifiers of the method - currently not used herein
   * @param args
   *          the arguments passed into the method invocation
   * @param ret
   *          the invocation return object currently not used herein
   */
  public static void methodEnter(Object src, String spec, String clazz, String method, String signature, long modifiers, Object[] args, Object ret) {
    if (Agent.DEACTIVATED || s_disabled) {
      return;
    }

    // The invocation is counted before the dispatching checks, so calls that return early still
    // count.
    if (s_computeOverhead) {
      ++s_preInvocations;
    }
    // The finally block adds only the elapsed time while overhead tracking is on; otherwise it
    // adds 0.
    long start = s_computeOverhead ? TimerUtils.getThreadCpuTime() : 0;
    try {
      if (!TransactionDispatcher.isDispatchingStarted()
 || TransactionDispatcher.isDispatchingSuspended()
 || TransactionDispatcher.isNonDispatchingThread()) {
        return;
      }

      // Socket streams reach these hooks as subclasses of the file streams, so they are excluded
      // by class name.
      if ("java.net.SocketInputStream".equals(clazz) || "java.net.SocketOutputStream".equals(clazz)) {
        return;
      }
  
      if (s_callLogger.isDevEnabled()) {
        s_callLogger.dev("FileDispatcher.methodEnter: " + clazz + "." + method + signature);
      }
  
      // Only constructors are recorded here; args[0] is the path given as a String or a File, and
      // any other first argument (such as a FileDescriptor) is ignored.
      if (src instanceof FileOutputStream) {
        if ("<init>".equals(method)) {
          if (args[0] instanceof String) {
            s_fileNames.add(args[0]);
            // Each stream object maps to its path. Keys are weak, so closed and unreachable
            // streams drop out.
            s_fileOutputMap.put(src, args[0]);
          } else if (args[0] instanceof File) {
            s_fileNames.add(((File) args[0]).getAbsolutePath());
            s_fileOutputMap.put(src, ((File) args[0]).getAbsolutePath());
          }
        }
      } else if (src instanceof FileInputStream) {
        if ("<init>".equals(method)) {
          if (args[0] instanceof String) {
            s_fileNames.add(args[0]);
            s_fileInputMap.put(src, args[0]);
          } else if (args[0] instanceof File) {
            s_fileNames.add(((File) args[0]).getAbsolutePath());
            s_fileInputMap.put(src, ((File) args[0]).getAbsolutePath());
          }
        }
      } else if (src instanceof RandomAccessFile) {
          if ("<init>".equals(method)) {
            if (args[0] instanceof String) {
              s_fileNames.add(args[0]);
              s_fileRandomMap.put(src, args[0]);
            } else if (args[0] instanceof File) {
              s_fileNames.add(((File) args[0]).getAbsolutePath());
              s_fileRandomMap.put(src, ((File) args[0]).getAbsolutePath());
            }
          }
      }
    } finally {
      s_totalPreTime += (start != 0 ? TimerUtils.getThreadCpuTime() - start : 0);
    }
  }

  /**
   * used by instrumentation rules to tag the methodExit from the injected file calls in a Job run
   *
   * @param src
   *          the java.io object injected
   * @param spec
   *          (should be equal to clazz)
   * @param clazz
   *          which typylly java.io.RandomAccessFile,FileOutputStream,FileInputStream
   * @param method
   *          which is the method
   * @param signature
   *          the signature of the method - only used for logging
   * @param modifiers
   *          the modifiers of the method - currently not used herein
   * @param args
   *          the arguments passed into the method invocation
   * @param ret
   *          the invocation return object, used as the byte count of reads
   */
  public static void methodExit(Object src, String spec, String clazz, String method, String signature, long modifiers, Object[] args, Object ret) {
    if (Agent.DEACTIVATED || s_disabled) {
      return;
    }

    if (s_computeOverhead) {
      ++s_postInvocations;
    }
    long start = s_computeOverhead ? TimerUtils.getThreadCpuTime() : 0;
    try {
      if (!TransactionDispatcher.isDispatchingStarted()
 || TransactionDispatcher.isDispatchingSuspended()
 || TransactionDispatcher.isNonDispatchingThread()) {
        return;
      }

      if ("java.net.SocketInputStream".equals(clazz) || "java.net.SocketOutputStream".equals(clazz)) {
        return;

      }

      if (s_callLogger.isDevEnabled()) {
        s_callLogger.dev("FileDispatcher.methodExit: " + clazz + "." + method + signature);
      }

      // Bytes are only counted while the JMS agent client is connected; traffic while disconnected
      // is never added.
      if (!JMSAgentClient.isConnected()) {
        return;
      }

      if (src instanceof FileOutputStream) {
        if ("write".equals(method)) {
          // A 3-argument write(byte[], off, len) adds len; write(byte[]) adds the array length,
          // and write(int) adds one byte.
          s_outbound += writeCount(args);
        }
      } else if (src instanceof FileInputStream) {
        if ("read".equals(method)) {
          // Only the bytes actually read are added; a no-argument read counts one byte and end
          // of stream adds nothing.
          s_inbound += readCount(args, ret);
        }
      } else if (src instanceof RandomAccessFile) {
        if ("write".equals(method)) {
          s_outbound += writeCount(args);
        } else if ("read".equals(method)) {
          s_inbound += readCount(args, ret);
        }
      }
    } finally {
      s_totalPostTime += (start != 0 ? TimerUtils.getThreadCpuTime() - start : 0);
    }
  }
  
  private static long writeCount(Object[] args) {
    if (args.length == 3) {
      return ((Integer) args[2]).intValue();
    }
    return args[0] instanceof byte[] ? ((byte[]) args[0]).length : 1;
  }

  private static long readCount(Object[] args, Object ret) {
    int n = ((Integer) ret).intValue();
    if (n < 0) {
      return 0;
    }
    return args.length == 0 ? 1 : n;
  }

  /**
   * returns a collection of filenames
   * 
   * @return the set of filenames
   */
  public static Set getFileNames() {
    // Returns the live synchronized set rather than a copy; callers must hold its lock while
    // iterating.
    return s_fileNames;
  }

  /**
   * returns the collection of FIS
   * 
   * @return the FIS collection
   */
  public static Collection getInputStreams() {
    // Returns a live view of the synchronized map; iteration must be synchronized on the map.
    return s_fileInputMap.values();
  }

  /**
   * retuns the collection of FOS
   * 
   * @return the FOS collection
   */
  public static Collection getOutputStreams() {
    return s_fileOutputMap.values();
  }

  /**
   * returns the collection of RAF
   * 
   * @return the RAF collection
   */
  public static Collection getRandomStreams() {
    return s_fileRandomMap.values();
  }
  
  /**
   * a running count of the bytes read from the filehandles
   * 
   * @return the bytes read
   */
  public static long getInboundBytes() {
    // Clamped at zero so the total is never reported negative.
    return Math.max(0, s_inbound);
  }

  /**
   * a running count of the bytes written to the filehandles
   * 
   * @return the bytes written
   */
  public static long getOutboundBytes() {
    return Math.max(0, s_outbound);
  }

  /**
   * a helper method for the Calltracing job to turn off the logging of file reads/writes when stopping a Job.
   * 
   * @param disabled
   *          true/false on whether to disable calltracing for File I/O.
   */
  public static void setDisabled(boolean disabled) {
    s_disabled = disabled;
  }
  
  public static void setComputeOverhead(boolean computeOverhead) {
    s_computeOverhead = computeOverhead;
  }
  
  public static long getTotalPostTime() {
    return s_totalPostTime;
  }
  
  public static long getPostInvocations() {
    return s_postInvocations;
  }
  
  public static long getTotalPreTime() {
    return s_totalPreTime;
  }
  
  public static long getPreInvocations() {
    return s_preInvocations;
  }
  
  public static void resetOverhead() {
    s_preInvocations     = 0;
    s_totalPreTime       = 0;
    s_postInvocations    = 0;
    s_totalPostTime      = 0;
  }
  
  public static OverheadStats getOverhead() {
    OverheadStats stat = new OverheadStats();
    stat.PreInvocationCount = s_preInvocations;
    stat.PostInvocationCount = s_postInvocations;
    // Each invocation reads the CPU timer twice, so twice the per-read timer cost is removed.
    // Example: total 1000, 10 calls, overhead 20 gives 1000 - 400 = 600, never below 0.
    stat.PreInvocationTime = Math.max(0, s_totalPreTime - (2 * s_preInvocations * TimerUtils.getThreadCpuTimeOverhead()));
    stat.PostInvocationTime = Math.max(0, s_totalPostTime - (2 * s_postInvocations * TimerUtils.getThreadCpuTimeOverhead()));
    return stat;
  }
}

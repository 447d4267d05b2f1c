package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.instrument.ColdSwapper;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

/**
 * Static helpers for thread descriptions, stack dumps, main-class and command-line discovery,
 * deadlock counting and reading thread locals.
 */
public class ThreadUtils {
   /**
    * Fields, in order: name, priority, thread group name, alive flag, daemon flag.
    */
   private static final String s_pattern = "[{0}, {1}, {2}][Alive: {3}][Daemon: {4}]";
   private static String s_mainClass = null;
   private static String[] s_args = new String[0];

   /**
    * @param marker a class name, or a package or class name prefix
    * @param exact true to match whole class names only
    * @return true if a frame of a live thread's stack belongs to the marker
    */
   public static boolean stackContains(String marker, boolean exact) {
      for (Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext();) {
         StackTraceElement[] st = (StackTraceElement[]) i.next();
         for (int j = 0; j < st.length; j++) {
            String cname = st[j].getClassName();
            if (exact ? cname.equals(marker) : cname.startsWith(marker)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * @param stack a stack, innermost frame first
    * @param className part of the class name of the frame looked for
    * @param method the method name of the frame looked for, or its start
    * @return the index of the outermost matching frame, -1 if none matches
    */
   public static int findStackFrameOffset(StackTraceElement[] stack, String className, String method) {
      for (int i = stack.length - 1; i >= 0; i--) {
         if (stack[i].getClassName().indexOf(className) != -1 && stack[i].getMethodName().startsWith(method)) {
            return i;
         }
      }
      return -1;
   }

   /**
    * @param prefix the start of the thread name
    * @return a live thread whose name starts with the prefix, or null
    */
   public static Thread findThread(String prefix) {
      for (Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext();) {
         Thread t = (Thread) i.next();
         if (t.getName().startsWith(prefix)) {
            return t;
         }
      }
      return null;
   }

   /**
    * Returns "" for a null thread; a thread with no group shows "null" in the group slot.
    */
   public static String toString(Thread t) {
      if (t == null) {
         return "";
      }
      String[] info = {t.getName(), String.valueOf(t.getPriority()), 
                             t.getThreadGroup() != null ? t.getThreadGroup().getName() : null,
                             String.valueOf(t.isAlive()), String.valueOf(t.isDaemon()) };
      return MessageFormat.format(s_pattern, (Object[]) info);
   }

   /**
    * Returns the caller's stack below this method, so the dump starts at whoever called
    * printStackTrace().
    */
   public static String printStackTrace() {
      boolean dispatchingSuspended = TransactionDispatcher.isDispatchingSuspended();
      try {
         // Don't dispatch any normal business transactions during this call
         TransactionDispatcher.suspendDispatching(true);
         StringWriter sw = new StringWriter();
         new Exception().printStackTrace(new PrintWriter(sw));
         String ret = sw.toString();
         String delim = "at ";
         // The first "at " is this method's own frame; skipping two more "at " leaves text
         // starting at the caller's caller frame, so with fewer than three frames the result is
         // "?".
         int start = ret.indexOf(delim);
         if (start == -1)
            return "?";
         start = ret.indexOf(delim, start + 1);
         if (start == -1)
            return "?";
         start = ret.indexOf(delim, start + 1);
         if (start == -1)
            return "?";
         return ret.substring(start + delim.length());
      } finally {
         // Reset back to what it was
         TransactionDispatcher.suspendDispatching(dispatchingSuspended);
      }
   }

   /**
    * Thread header line followed by one line per frame, as supplied by the agent.
    */
   public static String printStackTrace(Thread t) {
      String[] stack = Agent.getInstance().getStackTrace(t);
      StringBuffer sb = new StringBuffer(toString(t)).append("\n");
      for (int j = 0; j < stack.length; j++) {
         sb.append(stack[j]).append("\n");
      }
      return sb.toString();
   }

   public static String printStackTrace(StackTraceElement[] st) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < st.length; i++) {
         // Uses CRLF line ends, unlike the other dumps here, which use "\n".
         sb.append(st[i].toString()).append("\r\n");
      }
      return sb.toString();
   }

   public static String printStackTraces() {
      StringBuffer sb = new StringBuffer();
      // Thread dumps are only produced when the minor version is above 4; otherwise the result is
      // empty.
      if (VersionUtils.getMinorVersion() > 4) {
         Thread[] threads = Agent.getInstance().getThreads();
         for (int i = 0; i < threads.length; i++) {
            sb.append(printStackTrace(threads[i])).append("\n");
         }
      }
      return sb.toString();
   }

   /**
    * Starts a background poller that takes the bottom frame of the main thread's stack as the main
    * class; returns without waiting for it.
    */
   public static void findMainClass() {
      final boolean jrockit = (Rules.getMainJRockitThread() != null);
      // On JRockit the captured main thread is used; otherwise the caller is assumed to be the
      // main thread.
      final Thread mainThread = jrockit ? Rules.getMainJRockitThread() : Thread.currentThread();
      Thread nonBlocking = new Thread(){
         public void run() {
            try {
               // poll a bounded number of times in case the main thread has not been captured yet
               for (int idx = 0; idx < 200; idx++) {
                  if (VersionUtils.getMinorVersion() > 4) {
                     StackTraceElement[] st;
                     try {
                        st = (StackTraceElement[]) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                           public Object run() {
                              return mainThread.getStackTrace();
                           }
                        });
                     } catch (PrivilegedActionException e) {
                        // if we do not have the privilege to do this, just exit
                        Log.getLogger().warn("ThreadUtild.findMainClass: no privilege to run getStackTrace. Main class may not be available...");
                        return;
                     }
                     if (st.length > 0) {
                        StackTraceElement main = st[st.length - 1];
                        // make sure this is not an internal Agent
                        if (!main.getClassName().startsWith("java.lang.") && !main.getClassName().startsWith("com.obvelor.lisa.remote.")) {
                           // Locks the same monitor as setMainAndArgs, so an explicitly set main
                           // class is never overwritten here.
                           synchronized(ThreadUtils.class) {
                              if (s_mainClass == null) {
                                 s_mainClass = main.getClassName();
                                 if (jrockit) { 
                                    // show log only the first time
                                    Log.getLogger().info("*** Cmd Line   : " + getCommandLine(false));
                                 }
                              }
                              return; // we are done
                           }
                        }
                     }
                  }
                  // Stops early when setMainAndArgs has already supplied the main class.
                  if (s_mainClass != null) {
                     return; // if set already
                  }
                  try {Thread.sleep(idx < 100 ? 1l : 10l);} catch (InterruptedException e) {}
               } // for
            } finally {
               // Always clears the look-for-main flag, whether a class was found, the retries ran
               // out or privilege was denied.
               ColdSwapper.getInstance().setLookForMain(false);
            }
         }
      };
      nonBlocking.setName("Agent Info Poller");
      nonBlocking.start();
   }

   public static String getMainClass() {
      return s_mainClass;
   }

   public static String[] getArgs() {
      return s_args;
   }

   /**
    * An explicit main class and arguments take priority; the poller's check under the class lock
    * keeps them from being replaced.
    */
   public synchronized static void setMainAndArgs(String mainClass, String[] args) {
      s_mainClass = mainClass;
      s_args = args;
      ColdSwapper.getInstance().setLookForMain(false);
      Log.getLogger().info("*** FCmd Line  : " + getCommandLine(false));
      AgentInfo2.setGlobalMainClass(s_mainClass);
   }

   /**
    * Rebuilds a launch line as: java path, VM options, -classpath, main class, arguments; with
    * nospace, spaces in the path, options and classpath become %20.
    */
   public static String getCommandLine(boolean nospace) {
      IAgentInfo info = new AgentInfo2();
      if (VersionUtils.getMinorVersion() > 4) {
         // <java,java.bat> java.home=<prefix>/jre
         // <java.exe> java.home=<prefix>/bin || jre/bin
         String javaExe = "java";
         File javaHome = new File(System.getProperty("java.home"));
         // java.home may be <prefix>/jre while java is located in <prefix>/bin
         if (new File(javaHome.getParent() + File.separator + "bin" + File.separator + "java").exists()) {
            javaExe = new File(javaHome.getParent() + File.separator + "bin").getAbsolutePath() + File.separator + "java";
         } else if (new File(javaHome + File.separator + "bin" + File.separator + "java").exists()) {
            javaExe = new File(javaHome + File.separator + "bin").getAbsolutePath() + File.separator + "java";
         } else if (new File(javaHome + File.separator + "jre" + File.separator + "bin" + File.separator + "java").exists()) {
            javaExe = new File(javaHome + File.separator + "jre" + File.separator + "bin").getAbsolutePath() + File.separator + "java";
         }
         if (nospace) {
            javaExe = javaExe.replaceAll(" ", "%20");
         }
         StringBuffer cl = new StringBuffer(javaExe).append(" ");
         Set args = getVMArguments();
         Iterator argIter = args.iterator();
         while (argIter.hasNext()) {
            String arg = (String) argIter.next();
            cl.append(nospace ? arg.replaceAll(" ", "%20") : arg).append(" ");
         }
         String cp = nospace ? info.getClasspath().replaceAll(" ", "%20") : info.getClasspath();
         String mc = getMainClass();
         String mcargs = StringUtils.toString(getArgs()," ");
         
			// Adds the main archive's manifest Class-Path entries to the classpath, resolved
			// against the archive's folder; any failure leaves cp unchanged.
			try {
				String archivePath = Agent.getInstance().getClassArchive(mc);
				try (JarFile archive = new JarFile(archivePath)) {
					String acp = (String) archive.getManifest().getMainAttributes().get(new Attributes.Name("Class-Path"));
					if (acp != null && acp.length() > 0) {
						String dirPath = new File(archivePath).getParent();
						String[] ajars = acp.split(" ");
						for (int j = 0; j < ajars.length; j++) {
							// For example Class-Path "a.jar b.jar" in /app/main.jar adds
							// :/app/a.jar:/app/b.jar on Unix.
							cp = cp + File.pathSeparator + dirPath + File.separator + ajars[j];
						}
					}
				}
			} catch (Throwable e) {
			}
         
			cl
				.append("-classpath \"").append(cp).append("\"")
				.append(" ").append(mc)
				.append(" ").append(mcargs);
			return cl.toString();
      } 
      // Before version 5 the agent info supplies the whole command line.
      return info.getCommandLine();
   }


   /**
    * Sleeps, ignoring interruption; the interrupt status is not restored.
    */
   public static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
   }
   
   /**
    * Returns the JVM input arguments as a set, so duplicates collapse and the original order is
    * not kept.
    */
   public static Set getVMArguments() {
      List args = new ArrayList();
      List inputArgs;
      try {
         inputArgs = (List)AccessController.doPrivileged(new PrivilegedExceptionAction() {
            public Object run() {
               return ManagementFactory.getRuntimeMXBean().getInputArguments();
            }
         } 
         );
      } catch (PrivilegedActionException e) {
         // if we do not have the privilege to do this, just exit
         Log.getLogger().warn("ThreadUtild.getVMArguments: no privilege to run getRuntimeMXBean. Main arguments may not be available...");
         return new HashSet();
      }
      Iterator i = inputArgs.iterator();
      while (i.hasNext()) {
         String arg = (String)i.next();
         if (arg.equals("-Djava.class.path") || arg.startsWith("-Djava.class.path=")) {
            continue;
         } else if (arg.startsWith("-")) {
            args.add(arg);
         } else if (args.size() > 0) {
            String carg = (String)args.remove(args.size()-1);
            args.add(carg + " " + arg);
         }
      }
      
      Set sargs = new HashSet();
      Iterator argIter = args.iterator();
      while (argIter.hasNext()) {
         String arg = (String) argIter.next();
         String[] kv = arg.split("=", 2);
         // Values holding a space are quoted, e.g. -Dx=a b becomes -Dx="a b".
         if (kv.length == 2 && kv[1].indexOf(" ") != -1) {
            sargs.add(kv[0] + "=" + '\"' + kv[1] + '\"');
         } else {
            sargs.add(arg);
         }
      }
      return sargs;
   }
   
   /**
    * This method returns the thread in tinfos which blocks tinfo thread.
    */
   public static ThreadInfo findBlocker(ThreadInfo[] tinfos, ThreadInfo tinfo) {
      // state 3: blocked on a monitor
      if (tinfo.getState() != 3) {
         return null;
      }
      String monitor = tinfo.getContendedMonitor();
      for (int t = 0; t < tinfos.length; t++) {
         ThreadInfo tinfo1 = tinfos[t];
         String[] candidates = tinfo1.getOwnedMonitors();
         for (int i = 0; i < candidates.length; i++) {
            String candidate = candidates[i];
            if (monitor.equals(candidate)) {
               return tinfo1;
            }
         }
      }
      return null;
   }
   
   /**
    * Counts cycles of blocked threads, following each chain until it either returns to its start
    * or stops.
    */
   public static int countDeadlocks(ThreadInfo[] tinfos) {
      int deadlocks = 0;
      Set deadlocksSet = new HashSet();
      for (int i = 0; i < tinfos.length; i++) {
         ThreadInfo tinfo = tinfos[i];
         if (tinfo.getState() != 3 || deadlocksSet.contains(tinfo)) {
            continue;
         }
         Set cycle = new HashSet();
         cycle.add(tinfo);
         ThreadInfo blocker = findBlocker(tinfos, tinfo);
         // A chain that runs into a different cycle does not loop forever, because threads already
         // on the chain are not revisited and the walk stops at a non-blocked thread; a chain that never
         // returns to its start is not counted.
         while (blocker != null && blocker.getState() == 3 && blocker != tinfo && !cycle.contains(blocker)) {
            cycle.add(blocker);
            blocker = findBlocker(tinfos, blocker);
         }
         if (blocker == tinfo) {
            deadlocks++;
            deadlocksSet.addAll(cycle);
         }
      }
      return deadlocks;
   }

   /**
    * Reads the current thread's thread-local and inheritable values through JDK-internal fields;
    * this needs reflective access and throws if the fields are missing.
    */
   public static Set getThreadLocals() throws Exception {
      Set locals = new HashSet();
      // local thread
      Field threadLocalsField = Thread.class.getDeclaredField("threadLocals");
      threadLocalsField.setAccessible(true);
      Object threadLocals = threadLocalsField.get(Thread.currentThread());
      // inheritable thread locals
      Field inheritableThreadLocalsField = Thread.class.getDeclaredField("inheritableThreadLocals");
      inheritableThreadLocalsField.setAccessible(true);
      Object inheritableThreadLocals = inheritableThreadLocalsField.get(Thread.currentThread());
      // table
      Field tableField = threadLocals.getClass().getDeclaredField("table");
      tableField.setAccessible(true);
      WeakReference[] table = (WeakReference[])tableField.get(threadLocals);
      WeakReference[] itable = inheritableThreadLocals != null
            ? (WeakReference[])tableField.get(inheritableThreadLocals) : new WeakReference[0];
      // get local thread signatures
      for (int i=0; i<table.length; i++) {
         if (table[i] != null) {
            Field valueField = table[i].getClass().getDeclaredField("value");
            valueField.setAccessible(true);
            Object value = valueField.get(table[i]);
            // A value that is itself a Reference is replaced by its referent, which may be null.
            if (value instanceof Reference) {
               value = ((Reference)value).get();
            }
            locals.add(value);
         }
      }
      // get inheritable thread signatures
      for (int i=0; i<itable.length; i++) {
         if (itable[i] != null) {
            Field valueField = itable[i].getClass().getDeclaredField("value");
            valueField.setAccessible(true);
            Object value = valueField.get(itable[i]);
            if (value instanceof Reference) {
               value = ((Reference)value).get();
            }
            locals.add(value);
         }
      }
      return locals;
   }
   
}

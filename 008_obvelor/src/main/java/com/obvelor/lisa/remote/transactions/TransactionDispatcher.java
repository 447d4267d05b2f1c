package com.obvelor.lisa.remote.transactions;

import com.obvelor.javassist.ClassPool;
import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.AgentSM;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.Notification;
import com.obvelor.lisa.remote.profiler.CPUProfiler;
import com.obvelor.lisa.remote.profiler.OverheadStats;
import com.obvelor.lisa.remote.profiler.SamplingFrame;
import com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.FileDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.StreamInDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.StreamOutDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.URLDispatcher;
import com.obvelor.lisa.remote.transactions.formatters.FormatterFactory;
import com.obvelor.lisa.remote.transactions.formatters.IFormatter;
import com.obvelor.lisa.remote.transactions.interceptors.AbstractInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.AsyncIOInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.AsyncServletInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.CategoryInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.DebugInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.EJBInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.EclipseInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.ExceptionInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.ExcludeInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.GUIInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.HTTPClientInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.HTTPServerInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.IInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.JCAInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.JDBCInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.JMSInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.JNDIInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.LogInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.MQInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.MiscInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.NioInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.RMIInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.ReflectionInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.SAPInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.ServletInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.SocketInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.SyntheticRootFrameInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.ThreadInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.TibcoInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.WMInterceptor;
import com.obvelor.lisa.remote.transactions.interceptors.WebspherePSInterceptor;
import com.obvelor.lisa.remote.utils.BaselineExecutionListener;
import com.obvelor.lisa.remote.utils.BooleanThreadLocal;
import com.obvelor.lisa.remote.utils.ExtensionUtils;
import com.obvelor.lisa.remote.utils.ExtensionWatcher;
import com.obvelor.lisa.remote.utils.HttpUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.ObjectUtils;
import com.obvelor.lisa.remote.utils.SecureConverter;
import com.obvelor.lisa.remote.utils.SecurePFListener;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;
import com.obvelor.lisa.remote.utils.UUID;
import com.obvelor.lisa.remote.utils.XStreamFactory;
import com.obvelor.lisa.remote.vse.VSESessionHelper;
import com.obvelor.lisa.xstream.XStream;

import java.lang.reflect.Array;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

public class TransactionDispatcher
{
   /**
    * This is a one-character string holding the NUL character. Its presence marks captured network
    * data as binary.
    */
   private static final String NUL_STRING = new String (new byte[] {0});

   private static final long MAX_DURATION_MULTIPLIER = 1000000000L;
   
   private static final BooleanThreadLocal s_suspendMonitor  = new BooleanThreadLocal();
   private static final BooleanThreadLocal s_interruptMonitor  = new BooleanThreadLocal();
   private static final BooleanThreadLocal s_disableMonitor  = new BooleanThreadLocal();
   private static final ThreadLocal        s_callStack     = new ThreadLocal();
   private static final ThreadLocal        s_protocolHint  = new ThreadLocal();
   /**
    * The keys are weak, so the stacks of threads that have finished do not keep the entries alive.
    */
   private static final Map                s_shadowStacks  = Collections.synchronizedMap(new WeakHashMap());
   private static final Set                s_unXmlizable   = Collections.synchronizedSet(new HashSet());
   private static boolean                  s_doPrivileged  = false;
   private static boolean                  s_startedDispatching = false;

   private static final ThreadLocal        s_lastBlocker   = new ThreadLocal();

   private static boolean                  s_yield         = false;
   private static boolean                  s_disableSend   = false;
   private static boolean                  s_computeOverhead = false;

   private static long                     s_preInvocations = 0L;
   private static long                     s_totalPreTime = 0L;
   private static long                     s_postInvocations = 0L;
   private static long                     s_totalPostTime = 0L;

   private static long                     s_cpuTotal = 0L;

   private static final ThreadLocal        s_localAddress  = new ThreadLocal();
   private static final ThreadLocal        s_remoteAddress = new ThreadLocal();
   private static final ThreadLocal        s_remoteId      = new ThreadLocal();
   private static final ThreadLocal        s_receivedData  = new ThreadLocal();

   private static final Log                s_callLogger = Log.getLogger (TransactionDispatcher.class.getName());
   private static final Log                s_txLogger   = Log.getLogger (TransactionFrame.class.getName());
 
   private static AbstractInterceptor[] s_interceptors = {
      new DebugInterceptor(),
      new ExcludeInterceptor(),
      new SocketInterceptor(),
      new ReflectionInterceptor(),
      new LogInterceptor(),
      new ExceptionInterceptor(),
      new AsyncIOInterceptor(),      
      new NioInterceptor(),
      new RMIInterceptor(),
      new EJBInterceptor(),
      new JNDIInterceptor(),
      new JMSInterceptor(),
      new HTTPClientInterceptor(),
      new HTTPServerInterceptor(),
      new ServletInterceptor(),
      new AsyncServletInterceptor(),
      new JCAInterceptor(),
      new JDBCInterceptor(),
      new WMInterceptor(),      
      new TibcoInterceptor(),
      new WebspherePSInterceptor(),   
      new MQInterceptor(),
      new SAPInterceptor(),
      new GUIInterceptor(),
      new EclipseInterceptor(),
      new MiscInterceptor(),
      new ThreadInterceptor(),
      new CategoryInterceptor(),
      new SyntheticRootFrameInterceptor(),
   };
   private static List                     s_customInterceptors = 
      Collections.synchronizedList(new ArrayList());

   public static void initExtensions()
   {
      if(JMSConnectionConstants.isAgentProcess())
      {
         // Extensions are watched only inside an agent process. Each add, change or removal resets
         // the XStream streams so that custom interceptors register again on the next new stream.
         ExtensionUtils.addWatcher (new ExtensionWatcher() {
            public void onExtensionAdded(String path, String interceptor)
            {
               IInterceptor icp = ExtensionUtils.getInterceptorForExt (path, interceptor);
               if (icp != null) {
                  s_customInterceptors.add (icp);
                  XStreamFactory.resetStreams();
                  s_callLogger.info ("Loaded custom Pathfinder extension " + interceptor + " from " + path);
                  JMSAgentClient.sendNotification(new Notification(4, "Loaded custom Pathfinder extension " + interceptor + " from " + path));
               }
            }
            public void onExtensionModified(String path, String interceptor)
            {
               IInterceptor prev = null;
               // Only the first custom interceptor whose class name matches is replaced. Its state
               // is then transferred to the reloaded instance.
               for (int i=0 ;i < s_customInterceptors.size(); i++) {
                  if (s_customInterceptors.get(i).getClass().getName().equals(interceptor)) {
                     prev = (IInterceptor)s_customInterceptors.remove(i);
                     XStreamFactory.resetStreams();
                     break;
                  }
               }
               IInterceptor icp = ExtensionUtils.getInterceptorForExt (path, interceptor);
               if (icp != null) {
                  ObjectUtils.transferState (prev, icp);
                  s_customInterceptors.add (icp);
                  XStreamFactory.resetStreams();
                  s_callLogger.info ("Reloaded custom Pathfinder extension " + interceptor + " from " + path);
                  JMSAgentClient.sendNotification(new Notification(4, "Reloaded custom Pathfinder extension " + interceptor + " from " + path));
               }
            }
            public void onExtensionDeleted(String path, String interceptor)
            {
               for (int i=0; i < s_customInterceptors.size(); i++) {
                  if (s_customInterceptors.get(i).getClass().getName().equals(interceptor)) {
                     s_customInterceptors.remove(i);
                     XStreamFactory.resetStreams();
                     break;
                  }
               }
               s_callLogger.info ("Removed custom extension at " + path);
               JMSAgentClient.sendNotification(new Notification(4, "Removed custom Pathfinder extension " + interceptor + " from " + path));
            }
         });
      }
   }
   
   public static void setDoPrivileged(boolean b) {
      s_doPrivileged = b;
   }

   public static AbstractInterceptor[] getInterceptors() {
      return s_interceptors;
   }
   public static IInterceptor[] getCustomInterceptors() {
      return (IInterceptor[])s_customInterceptors.toArray(new IInterceptor[0]);
   }
   /**
    * This removes every custom interceptor whose class name contains "__Debug". It holds the
    * list's lock, which iterating a synchronized list requires.
    */
   public static void removeDebugInterceptors() {
      synchronized (s_customInterceptors) {
         for (Iterator i=s_customInterceptors.iterator(); i.hasNext(); ) {
            IInterceptor icp = (IInterceptor)i.next();
            if( icp.getClass().getName().indexOf("__Debug") != -1) {
               i.remove();
            }
         }
      }
   }
   
   /**
    * Built-in interceptors are searched before custom ones. A name used by both resolves to the
    * built-in interceptor.
    */
   public static IInterceptor getInterceptor(String className) 
   {
      for (int i=0; i < s_interceptors.length; i++) {
         if (s_interceptors[i].getClass().getName().equals(className)) 
            return s_interceptors[i];
      }
      IInterceptor[] cicps = getCustomInterceptors();
      for (int i=0; i < cicps.length; i++) {
         if (cicps[i].getClass().getName().equals(className)) 
            return cicps[i];
      }
      return null;
   }
   
   public static void setMinDepth(int minDepth) {
      Rules.transaction_min_depth.set(minDepth);
   }
   
   /**
    * The hint is per thread and is 0 when it was never set.
    */
   public static int getProtocolHint()
   {
      Object hint = s_protocolHint.get();
      return hint != null ? ((Integer)hint).intValue() : 0;
   }

   public static void setProtocolHint(int hint)
   {
      s_protocolHint.set(new Integer(hint));
   }

   public static boolean isCpuProfiling() {
      return Rules.profiler_cpu_auto_start.get();
   }
   
   public static void setCpuProfiling(boolean cpuProfiling) {
      if (Rules.profiler_cpu_auto_start.get() != cpuProfiling) {
         Rules.profiler_cpu_auto_start.set(cpuProfiling);
         AgentInfo2.setCPULocalProfiling(cpuProfiling);
         
         if (cpuProfiling) {
            s_callLogger.info("Starting Local CPU Profiling...");
            CPUProfiler.startLocalProfiling();
         } 
         if (!cpuProfiling) {
            s_callLogger.info("Stopping Local CPU Profiling...");
            CPUProfiler.stopLocalProfiling();
         }
      }
   }

   public static void setDisabled(boolean disable) {
      Rules.dispatcher_default_disabled.set(disable);
   }
   public static boolean isDisableSend() {
      return s_disableSend;
   }
   public static void setDisableSend(boolean disable) {
      s_disableSend = disable;
   }

   public static Map getWeights()
   {
      Map weights = new HashMap();

      AbstractInterceptor[] icps = getInterceptors();
      for (int i=0; i < icps.length; i++) {
         if (icps[i].getFeature() != null)
            weights.put(icps[i].getFeature(), new Integer(icps[i].getWeight()));
      }
      
      IInterceptor[] cicps = getCustomInterceptors();
      for (int i=0; i < cicps.length; i++) {
         if (cicps[i].getFeature() != null)
            weights.put(cicps[i].getFeature(), new Integer(cicps[i].getWeight()));
      }
      return weights;
   }

   /**
    * This returns -1 when the feature is null or no interceptor has it. Built-in interceptors are
    * searched before custom ones.
    */
   public static int getWeight(String feature)
   {
      if (feature == null) return -1;
      
      AbstractInterceptor[] icps = getInterceptors();
      for (int i=0; i < icps.length; i++) {
         if (feature.equals(icps[i].getFeature()))
            return icps[i].getWeight();
      }

      IInterceptor[] cicps = getCustomInterceptors();
      for (int i=0; i < cicps.length; i++) {
         if (feature.equals(cicps[i].getFeature()))
            return cicps[i].getWeight();
      }

      return -1;
   }
   
   /**
    * Custom interceptors that do not extend AbstractInterceptor have no weight setter and are
    * skipped.
    */
   public static void setWeights(Map weights)
   {
      AgentInfo2.setConfigured(true);

      for (Iterator it=weights.entrySet().iterator(); it.hasNext(); ) {
         Map.Entry e = (Map.Entry)it.next();
         String feature = (String)e.getKey();
         int weight =  ((Integer)e.getValue()).intValue();

         AbstractInterceptor[] icps = getInterceptors();
         for (int i=0; i < icps.length; i++) {
            if (icps[i].getFeature() != null && icps[i].getFeature().equals(feature)) {
               icps[i].setWeight(weight);
               s_callLogger.info ("Setting " + icps[i].getClass().getName() + " weight to " + weight);
            }
         }

         IInterceptor[] cicps = getCustomInterceptors();
         for (int i=0; i < cicps.length; i++) {
            if (cicps[i] instanceof AbstractInterceptor) {
               if (cicps[i].getFeature() != null && cicps[i].getFeature().equals(feature)) {
                  ((AbstractInterceptor)cicps[i]).setWeight(weight);
                  s_callLogger.info ("Setting " + cicps[i].getClass().getName() + " weight to " + weight);
               }
            }
         }                  
      }
   }

   /**
    * Sets one weight for every feature.
    */
   public static void setWeight(int weight)
   {
      Map weights = new HashMap();
      for (Iterator it = getWeights().keySet().iterator(); it.hasNext(); ) {
         weights.put(it.next(), new Integer(weight));
      }
      setWeights(weights);
   }

   /**
    * @return true if some feature is weighted to capture requests and responses (weight 8 or more)
    */
   public static boolean isCaptureRequestResponse()
   {
      AbstractInterceptor[] icps = getInterceptors();
      for (int i=0; i < icps.length; i++) {
         if (icps[i].getFeature() != null && icps[i].getWeight() >= 8)
            return true;
      }
      IInterceptor[] cicps = getCustomInterceptors();
      for (int i=0; i < cicps.length; i++) {
         if (cicps[i].getFeature() != null && cicps[i].getWeight() >= 8)
            return true;
      }
      return false;
   }

   /**
    * @return true if requests and responses are captured as fully serialized objects
    */
   public static boolean isXStreamRequestResponse()
   {
      return isCaptureRequestResponse() && Rules.virtualize_serialize_objects.get();
   }

   public static Map getTransactionCounts()
   {
      Map counts = new HashMap();
      AbstractInterceptor[] icps = getInterceptors();
      for (int i=0; i < icps.length; i++) {
         updateCount(icps[i], counts);
      }

      IInterceptor[] cicps = getCustomInterceptors();
      for (int i=0; i < cicps.length; i++) {
         if (cicps[i] instanceof AbstractInterceptor)
            updateCount((AbstractInterceptor)cicps[i], counts);
      }
      
      return counts;
   }

   /**
    * Hit counts for interceptors that share a feature are added together.
    */
   private static void updateCount(AbstractInterceptor interceptor, Map map)
   {
      String feature = interceptor.getFeature();
      if (feature != null) {
         Long value = (Long)map.get(feature);
         long count = value == null ? 0L : value.longValue();
         count += interceptor.getTotalHits();
         map.put(feature, new Long(count));
      }
   }

   public static void resetTransactionCounts() {
      AbstractInterceptor[] icps = getInterceptors();
      for (int i=0; i < icps.length; i++) {
         if (icps[i].getFeature() != null)
            icps[i].setTotalHits(0);
      }

      IInterceptor[] cicps = getCustomInterceptors();
      for (int i=0; i < cicps.length; i++) {
         if (cicps[i].getFeature() != null) {
            if (cicps[i] instanceof AbstractInterceptor)
               ((AbstractInterceptor)cicps[i]).setTotalHits(0);
         }
      }
   }
   
   /**
    * Built-in interceptors measure their own overhead only when `all` is also true. The
    * dispatchers follow only the first flag.
    */
   public static void setComputeOverhead(boolean computeOverhead, boolean all) {
      s_computeOverhead = computeOverhead;
      ConnectionDispatcher.setComputeOverhead(computeOverhead);
      FileDispatcher.setComputeOverhead(computeOverhead);
      SocketDispatcher.setComputeOverhead(computeOverhead);
      StreamInDispatcher.setComputeOverhead(computeOverhead);
      StreamOutDispatcher.setComputeOverhead(computeOverhead);
      URLDispatcher.setComputeOverhead(computeOverhead);
      for (int i=0; i<s_interceptors.length; i++) {
         s_interceptors[i].setComputeOverhead(computeOverhead && all);
      }
   }
   
   public static void resetOverhead() {
      s_preInvocations = 0L;
      s_totalPreTime = 0L;
      s_postInvocations = 0L;
      s_totalPostTime = 0L;
      ConnectionDispatcher.resetOverhead();
      FileDispatcher.resetOverhead();
      SocketDispatcher.resetOverhead();
      StreamInDispatcher.resetOverhead();
      StreamOutDispatcher.resetOverhead();
      URLDispatcher.resetOverhead();
      for (int i=0; i<s_interceptors.length; i++) {
         s_interceptors[i].resetOverhead();
      }
      s_cpuTotal = Agent.getInstance().getProcessCpuTime();
   }
   
   public static OverheadStats getInterceptorOverhead() {
      OverheadStats stat = new OverheadStats();
      stat.PreInvocationCount = s_preInvocations;
      stat.PostInvocationCount = s_postInvocations;
      // Each measured call includes two thread CPU time readings, so twice their cost is
      // subtracted per invocation. The result is clamped so it never goes below 0.
      stat.PreInvocationTime = Math.max(0, s_totalPreTime - 2 * s_preInvocations * TimerUtils.getThreadCpuTimeOverhead());
      stat.PostInvocationTime = Math.max(0, s_totalPostTime - 2 * s_postInvocations * TimerUtils.getThreadCpuTimeOverhead());
      return stat;
   }
   
   public static OverheadStats getOverhead() {
      OverheadStats stats = new OverheadStats();
      stats.ProcessTime = Agent.getInstance().getProcessCpuTime() - s_cpuTotal;
      stats.Stats.put(ConnectionDispatcher.class.getName(), ConnectionDispatcher.getOverhead());
      stats.Stats.put(FileDispatcher.class.getName(), FileDispatcher.getOverhead());
      stats.Stats.put(SocketDispatcher.class.getName(), SocketDispatcher.getOverhead());
      stats.Stats.put(StreamInDispatcher.class.getName(), StreamInDispatcher.getOverhead());
      stats.Stats.put(StreamOutDispatcher.class.getName(), StreamOutDispatcher.getOverhead());
      stats.Stats.put(URLDispatcher.class.getName(), URLDispatcher.getOverhead());
      OverheadStats subStats = getInterceptorOverhead();
      stats.Stats.put(TransactionDispatcher.class.getName(), subStats);
      for (int i=0; i<s_interceptors.length; i++) {
         subStats.Stats.put(s_interceptors[i].getClass().getName(), s_interceptors[i].getInterceptorOverhead());
      }
      return stats;
   }

   public static void startDispatching()
   {
      // Profiling start and cache pruning happen only on the first start. A repeated call only
      // re-marks dispatching as on.
      if (!s_startedDispatching) {
         s_callLogger.info("Starting Dispatching...");
         if (Rules.profiler_cpu_auto_start.get()) {
            s_callLogger.info("Starting CPU Profiling...");
            AgentInfo2.setCPULocalProfiling(true);
            CPUProfiler.startLocalProfiling();
         }
         if (Rules.prune_class_cache.get()) {
            try {
               java.lang.reflect.Field cache = ClassPool.class.getDeclaredField("classes");
               cache.setAccessible(true);
               ((java.util.Map<?, ?>) cache.get(ClassPool.getDefault())).values().removeIf(c -> !((com.obvelor.javassist.CtClass) c).isPrimitive());
            } catch(Exception e) { /*ignore */}
         }
      }
      s_startedDispatching = true;
      AgentInfo2.setDispatching(true);
   }

   public static void stopDispatching()
   {
      if (s_startedDispatching) {
         s_callLogger.info("Stopping Dispatching...");
      }
      s_startedDispatching = false;
      AgentInfo2.setDispatching(false);
   }

   public static boolean isDispatchingStarted()
   {
      return s_startedDispatching;
   }

   public static void suspendDispatching(boolean b)
   {
      s_suspendMonitor.set(b);
   }

   public static boolean isDispatchingSuspended()
   {
      return s_suspendMonitor.get();
   }

   public static void interruptDispatching(boolean b)
   {
      s_interruptMonitor.set(b);
   }

   public static boolean isDispatchingInterrupted()
   {
      return s_interruptMonitor.get();
   }

   /**
    * This is true only when baseline capture disabling is on and this thread has asked for it.
    */
   public static boolean isFrameGenerationDisabled()
   {      
      return Rules.transaction_disable_baseline_capture.get() &&
             s_disableMonitor.get();
   }

   /**
    * The stack is cleared so that frames pushed before disabling are not later matched against
    * exits.
    */
   public static void disableFrameGeneration(boolean b)
   {
      s_disableMonitor.set(b);
      getCurrentStack().clear();
   }

   
   public static void setYield(boolean yield)
   {
      s_yield = yield;
   }

   /**
    * These are the agent's own threads and known container housekeeping threads. Calls on them
    * never build frames.
    */
   public static boolean isNonDispatchingThread()
   {
      String tName = Thread.currentThread().getName();
      return "Transaction Transfer Thread".equals(tName) ||
             "Notification Transfer Thread".equals(tName) ||
             "Broker Ping".equals(tName) ||
             tName.startsWith(TIMER_THREAD) ||
             tName.startsWith(FLUSHER_THREAD) ||
             "Allocation Transfer Thread".equals(tName) ||
             tName.startsWith(AGENT_INFO_NOTIFIER_THREAD) ||
             tName.startsWith(ACTIVE_MQ_TRANSPORT) ||
             tName.startsWith(INACTIVITY_MONITOR_THREAD) ||
             tName.startsWith(STATS_GATHERING_THREAD) ||
             tName.startsWith(RMI_RENEW_THREAD) ||
             tName.startsWith(RMI_LEASE_THREAD) ||
             tName.startsWith(TOMCAT_SCANNER_THREAD) ||
             tName.startsWith(JBOSS_UIL2_THREAD) ||
             tName.startsWith(LISA_JDBC_SIM_THREAD);
   }

   private static boolean alwaysNeedsDispatching(Object src, String spec, String clazz, String method)
   {
      for (int i=0; i<s_interceptors.length; i++) {
         if (s_interceptors[i].alwaysDispatch(src, spec, clazz, method))
            return true;
      }
      return false;
   }

   private static boolean isBlocking(final boolean wayIn, final Object src, final String spec, 
      final String clazz, final String method, final String signature,
      final Object[] args, final Object ret)
   {
      // With doPrivileged on, interceptor code runs with the agent's own permissions rather than
      // those of the instrumented caller. If that fails, the call counts as blocked so that no
      // frame is built.
      if (s_doPrivileged) {
         try {
            Boolean block = (Boolean)AccessController.doPrivileged(
               new PrivilegedExceptionAction() {
                  public Object run() {
                     return isBlockingUnprivileged(wayIn, src, spec, clazz, method, signature, args, ret);
                  }
               });
            return block.booleanValue();
         } catch (PrivilegedActionException e) {
            s_callLogger.warn("isBlocking(" + clazz + "." + method + "): " + e);
            return true;
         }
      }

      return isBlockingUnprivileged(wayIn, src, spec, clazz, method, signature, args, ret);
   }
   
   private static boolean isBlockingUnprivileged(boolean wayIn, Object src, String spec, 
      String clazz, String method, String signature,
      Object[] args, Object ret)
   {
      // The current interrupt flag is saved and then set, so instrumented calls made by the
      // interceptors themselves skip the always-dispatch path. The finally block restores the
      // saved value rather than clearing it, which keeps nested calls correct.
      boolean isInterrupted = isDispatchingInterrupted();

      try {
         interruptDispatching(true);
         
         boolean block = false;
         
         for (int i=0; i<s_interceptors.length; i++) {
            AbstractInterceptor icp = s_interceptors[i];
            // An interceptor that is disabled still blocks every call it would normally intercept.
            // A disabled feature therefore suppresses its frames instead of letting them through
            // as generic frames.
            if (icp.isDisabled() && icp.intercepts(spec, method, signature)) {
               block = true;
               s_lastBlocker.set(icp);
               break;
            } else if (!icp.isDisabled() && icp._block(wayIn, src, spec, clazz, method, signature, args, ret)) {
               block = true;
               s_lastBlocker.set(icp);
               break;
            }
         }
         
         // Custom interceptors are run inside AgentSM.runExtensionCode even when a built-in
         // interceptor has already blocked. So custom interceptors always see the call, and
         // s_lastBlocker may be overwritten by a custom one.
         Boolean customBlock = (Boolean)AgentSM.runExtensionCode(
            new AgentSM.Runner() {
               public Object run () {
                  boolean localBlock = false;
                  IInterceptor[] cicps = getCustomInterceptors();
                  for (int i=0; i < cicps.length; i++) {
                     IInterceptor icp = cicps[i];
                     if (icp.isDisabled() && icp.intercepts(spec, method, signature)) {
                        localBlock = true;
                        s_lastBlocker.set(icp);
                        break;
                     } else if (!icp.isDisabled() && icp.block(wayIn, src, spec, clazz, method, signature, args, ret)) {
                        localBlock = true;
                        s_lastBlocker.set(icp);
                        break;
                     }
                 }
                  return localBlock;
               }
            });
         return block || customBlock.booleanValue();
      } finally {
         interruptDispatching(isInterrupted);
      }
   }

   /**
    * This runs the interceptors' preProcess hooks on a new frame. The first built-in that returns
    * true stops the built-in loop, and custom interceptors then still run. methodEnter ignores the
    * result.
    */
   private static boolean preProcess (final TransactionFrame frame, final Object src, final String spec, 
         final String clazz, final String method, final String signature,
         final Object[] args, final Object ret)
   {
      if (s_doPrivileged) {
         try {
            Boolean block = (Boolean)AccessController.doPrivileged(
               new PrivilegedExceptionAction() {
                  public Object run() {
                     return preProcessUnprivileged(frame, src, spec, clazz, method, signature, args, ret);
                  }
               });
            return block.booleanValue();
         } catch (PrivilegedActionException e) {
            s_callLogger.warn("preProcess(" + clazz + "." + method + "): " + e);
            return true;
         }
      }

      return preProcessUnprivileged(frame, src, spec, clazz, method, signature, args, ret);
   }

   private static boolean preProcessUnprivileged(
         TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret)
   {
      boolean block = false;
      for (int i=0; i<s_interceptors.length; i++) {
         if (!s_interceptors[i].isDisabled() && s_interceptors[i]._preProcess(frame, src, spec, clazz, method, signature, args, ret)) {
            block = true;
            s_lastBlocker.set(s_interceptors[i]);
            break;
         }
      }

      Boolean customBlock = (Boolean)AgentSM.runExtensionCode(
         new AgentSM.Runner() {
            public Object run () {
               boolean localBlock = false;
               IInterceptor[] cicps = getCustomInterceptors();
               for (int i=0; i < cicps.length; i++) {
                  if (!cicps[i].isDisabled() && cicps[i].preProcess(frame, src, spec, clazz, method, signature, args, ret)) {
                     localBlock = true;
                     s_lastBlocker.set(cicps[i]);
                     break;
                  }
               }
               return localBlock;
            }
         });
      return block || customBlock.booleanValue();
   }

   /**
    * This runs the postProcess hooks on a popped frame. A true result makes methodExit detach the
    * frame from its parent and drop it.
    */
   private static boolean postProcess(final TransactionFrame frame, final Object src, final String spec, 
         final String clazz, final String method, final String signature,
         final Object[] args, final Object ret)
   {
      if (s_doPrivileged) {
         try {
            Boolean block = (Boolean)AccessController.doPrivileged(
               new PrivilegedExceptionAction() {
                  public Object run() {
                     return postProcessUnprivileged(frame, src, spec, clazz, method, signature, args, ret);
                  }
               });
            return block.booleanValue();
         } catch (PrivilegedActionException e) {
            s_callLogger.warn("postProcess(" + clazz + "." + method + "): " + e);
            return true;
         }
      }

      return postProcessUnprivileged(frame, src, spec, clazz, method, signature, args, ret);
   }

   private static boolean postProcessUnprivileged(
         TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret)
   {
      boolean block = false;
      for (int i=0; i<s_interceptors.length; i++) {
         if (!s_interceptors[i].isDisabled() && s_interceptors[i]._postProcess(frame, src, spec, clazz, method, signature, args, ret)) {
            block = true;
            s_lastBlocker.set(s_interceptors[i]);
            break;
         }
      }

      Boolean customBlock = (Boolean)AgentSM.runExtensionCode(
         new AgentSM.Runner() {
            public Object run () {
               boolean localBlock = false;
               IInterceptor[] cicps = getCustomInterceptors();
               for (int i=0; i < cicps.length; i++) {
                  if (!cicps[i].isDisabled() && cicps[i].postProcess(frame, src, spec, clazz, method, signature, args, ret)) {
                     localBlock = true;
                     s_lastBlocker.set(cicps[i]);
                     break;
                  }
               }
               return localBlock;
            }
         });
      return block || customBlock.booleanValue();
   }

   public static void methodEnter(Object src, String spec, 
      String clazz, String method, String signature, long modifiers, 
      Object[] args, Object ret)
   {
      if (Agent.DEACTIVATED) return;
      
      if (s_yield) ThreadUtils.sleep(0L);
      
      if (Rules.dispatcher_default_disabled.get()) return;
      
      if (s_computeOverhead) ++s_preInvocations;

      long start = s_computeOverhead ? TimerUtils.getThreadCpuTime() : 0L;
      try {
         // A constructor also runs for every subclass being built. Events are kept only when the
         // runtime class is exactly the instrumented class, so that one object does not produce a
         // frame per superclass constructor.
         if ("<init>".equals(method) && src != null && !src.getClass().getName().equals(clazz)) return;
         
         if (Rules.virtualize_capture_external_session.get()) {
            VSESessionHelper.pushSessionId(src, spec, clazz, method, signature, args);
         }
   
         // When dispatching is off for this thread, no frame is pushed. The interceptors are still
         // consulted without a frame when frame generation is disabled or an interceptor insists
         // on always seeing the call, unless a dispatch is already under way on this thread.
         if (!isDispatchingStarted() || 
             isDispatchingSuspended() ||
             isFrameGenerationDisabled() ||
             isNonDispatchingThread()) {
            if (!isDispatchingInterrupted() && (isFrameGenerationDisabled() || alwaysNeedsDispatching(src, spec, clazz, method))) {
               isBlocking(true, src, spec, clazz, method, signature, args, ret);
            }
            return;
         }
         
         try {
            // While this flag is set, instrumented code reached from interceptors or formatters on
            // this thread takes the early-return path above. This prevents them from recursing
            // into frame building. The finally block must always clear it.
            suspendDispatching(true);
   
            s_lastBlocker.set(null);
            boolean block = isBlocking(true, src, spec, clazz, method, signature, args, ret);
   
            if (s_callLogger.isDevEnabled()) {
               Stack callStack = getCurrentStack();
               s_callLogger.dev ("[" + callStack.size() + "] TransactionDispatcher.methodEnter: " + clazz + "." + method + signature + 
                  " -> " + block + (block ? " (" + s_lastBlocker.get() + ")" : ""));
            }
   
            if (block) return;
            
            Stack callStack = getCurrentStack();
   
            IFormatter formatter = FormatterFactory.getFormatter(src, spec, clazz, method);
            TransactionFrame frame = new TransactionFrame(formatter, true);
            frame.setInMethod(true);
   
            // The frame is pushed even when the agent is not connected, so that the exit can still
            // pop a matching entry. Only a connected agent gets ids, details and timing.
            if (JMSAgentClient.isConnected()) {
               frame.setFrameId(UUID.newUUID());
               frame.setTransactionId(frame.getFrameId());
               frame.setAgentGuid(Agent.getInstance().getGuid());
   
               frame.setSpec(spec);
               frame.setClassName(clazz);
               frame.setSource(src);
               frame.setMethod(method);
               frame.setSignature(signature);
               frame.setModifiers(modifiers);
               frame.setRealSrc(src);
               frame.setLightWeight(true);
   
               // A child takes the transaction id of its parent, so every frame in one call tree
               // shares the root's id.
               if (!callStack.isEmpty()) {
                  TransactionFrame parent = (TransactionFrame)callStack.peek();
                  frame.setTransactionId(parent.getTransactionId());
                  frame.setParent(parent);
                  parent.getChildren().add(frame);
               }
   
               preProcess(frame, src, spec, clazz, method, signature, args, ret);
               
               // These fields hold absolute start readings until methodExit replaces them with
               // elapsed values.
               frame.setTime(System.currentTimeMillis());
               frame.setClockDuration(TimerUtils.getWallClockTime());
               frame.setCpuDuration(TimerUtils.getThreadCpuTime());
               
               // The first frame on an empty stack starts a fresh thread capture. Nested frames
               // only force the capture that is already running.
               if (callStack.isEmpty()) {
                  CPUProfiler.startThreadCapture();
               } else {
                  CPUProfiler.forceThreadCapture();
               }
            }
   
            callStack.push(frame);
         } catch (Throwable t) {
            s_callLogger.error("methodEnter: " + clazz + "." + method, t);
         } finally {
            suspendDispatching(false);
         }
      } finally {
         s_totalPreTime += start != 0L ? (TimerUtils.getThreadCpuTime() - start) : 0L;
      }
   }
   
   public static void methodExit(Object src, String spec, 
      String clazz, String method, String signature, long modifiers, 
      Object[] args, Object ret)
   {
      if (Agent.DEACTIVATED) return;

      if (s_yield) ThreadUtils.sleep(0L);
   
      if (Rules.dispatcher_default_disabled.get()) return;
      
      if (s_computeOverhead) ++s_postInvocations;

      long start = s_computeOverhead ? TimerUtils.getThreadCpuTime() : 0L;
      try {
         if ("<init>".equals(method) && src != null && !src.getClass().getName().equals(clazz)) return;
         
         if (Rules.virtualize_capture_external_session.get()) {
            VSESessionHelper.popSessionId(src, spec, clazz, method, signature, args);
         }
   
         if (!isDispatchingStarted() || isDispatchingSuspended() || isFrameGenerationDisabled() || isNonDispatchingThread()) {
            if (!isDispatchingInterrupted() &&
                (isFrameGenerationDisabled() || alwaysNeedsDispatching(src, spec, clazz, method))) {
               isBlocking(false, src, spec, clazz, method, signature, args, ret);
            }
            return;
         }
   
         try {
            suspendDispatching(true);
   
            s_lastBlocker.set(null);
            boolean block = isBlocking(false, src, spec, clazz, method, signature, args, ret);
            
            if (s_callLogger.isDevEnabled()) {
               Stack callStack = getCurrentStack();
               s_callLogger.dev ("[" + Math.max(callStack.size() - 1, 0) + "] TransactionDispatcher.methodExit: " + clazz + "." + method + signature + 
                     " -> " + block + (block ? " (" + s_lastBlocker.get() + ")" : ""));
            }
   
            if (block) return;
            
            Stack callStack = getCurrentStack();
   
            // An exit with no matching enter, for example because dispatching started mid-call,
            // cannot pop a frame. It still stops any sampling capture that is running.
            if (callStack.isEmpty()) {
               s_callLogger.debug ("methodExit call stack is empty for " + 
               (src != null ? src.getClass().getName() : clazz) + "." + method + 
               ". Returning...");
               CPUProfiler.stopThreadCapture();
               return;
            }
            
            TransactionFrame frame = (TransactionFrame)callStack.pop();
            TransactionFrame running = ThreadInterceptor.getRunFrame();
            
            frame.setInMethod(false);

            if (callStack.isEmpty() && running == null) {
               // The thread's sampling capture ends only when the outermost frame exits and no
               // ThreadInterceptor run frame is active. Nested exits must leave the capture
               // running for the enclosing frame.
               frame.setCallTree(CPUProfiler.stopThreadCapture());
            }

            if (!JMSAgentClient.isConnected()) return;
   
            frame.setModifiers(modifiers);
   
            frame.setClockDuration(TimerUtils.getWallClockTime() - frame.getClockDuration());
            frame.setCpuDuration(TimerUtils.getThreadCpuTime() - frame.getCpuDuration());
   
            Object realSrc = frame.getRealSrc();
            frame.setRealSrc(null);
   
            // The popped frame must belong to the same source object, class and method as this
            // exit. If any of these differ, the enter and exit calls on this thread are out of
            // step. The whole stack is then cleared rather than attaching frames to the wrong
            // parents.
            if (realSrc != src ||
                !clazz.equals(frame.getClassName()) ||
                !method.equals(frame.getMethod())) {
   
               StringBuffer stackShot = new StringBuffer();
               for (Iterator i=callStack.iterator(); i.hasNext(); ) {
                  stackShot.append("\r\n").append(i.next());
               }

               // A frame without a class name was never filled in because the agent was
               // disconnected at entry. Only filled-in frames are worth a warning.
               if (frame.getClassName() != null) {
                  String srcHash = src != null ? src.getClass().getName() + 
                     "@" + Integer.toHexString(System.identityHashCode(src)) : "";
                  String realSrcHash = realSrc != null ? realSrc.getClass().getName() + 
                     "@" + Integer.toHexString(System.identityHashCode(realSrc)) : "";
                  
                  s_callLogger.warn("Frame stack is getting mixed up: popped " + frame + " {" + realSrcHash + " } from " + stackShot + 
                        "\r\ninstead of " + clazz + "." + method + " {" + srcHash + "}");
               }
               
               callStack.clear();
               return;
            }
   
            if (!callStack.isEmpty()) {
               TransactionFrame root = (TransactionFrame)(callStack.firstElement());
               
               if (!root.isManualStack()) {
                  long totalDuration = TimerUtils.getWallClockTime() - root.getClockDuration();
                  // transaction_max_duration is multiplied by 1e9, so it is compared in seconds
                  // against nanosecond wall-clock time. For example, a limit of 300 means
                  // 300,000,000,000 ns. A long multiplied this way overflows only above roughly
                  // 9.2e9 seconds.
                  if (totalDuration > Rules.transaction_max_duration.get() * MAX_DURATION_MULTIPLIER) {
                     // A root that has already timed out is marked doNotSend. Every later exit
                     // below it only prunes its own frame, so the timeout report and the send or
                     // discard happen once per root.
                     if (root.isDoNotSend()) {
                        frame.prune(true);
                        return;
                     }
                     root.setDoNotSend();
                     boolean send = Rules.transaction_send_timed_outs.get();
                     SamplingFrame f = CPUProfiler.stopThreadCapture();
                     StringBuffer sb = new StringBuffer();
                     sb.append(root.toDebugString()).append("\n\n");
                     sb.append(ThreadUtils.printStackTrace()).append("\n\n");
                     sb.append(f != null ? f.toDebugString() : 
                        "No sampling tree - please turn on local profiling (Dev Console -> Paths -> Start Profiling)");
                     String partialLog = Log.writeOneOff(sb.toString(), "timeout_frame_" + UUID.newUUID(), "log");
                     s_callLogger.warn(root + " has not returned after " + (totalDuration / MAX_DURATION_MULTIPLIER) + " seconds. " +
                        (send ? "Sending truncated..." : "Discarding...") + "Details available at " + partialLog);
                     if (send) {
                        // When a truncated tree is sent, each open ancestor still holds its start
                        // readings. This loop converts each one to an elapsed duration, walking
                        // from the current frame's parent up through its parents to the root.
                        for (TransactionFrame p = frame.getParent(); p != null; p = p.getParent()) {
                           p.setTruncated(true);
                           p.setClockDuration(TimerUtils.getWallClockTime() - p.getClockDuration());
                           p.setCpuDuration(TimerUtils.getThreadCpuTime() - p.getCpuDuration());
                        }
                        JMSAgentClient.sendTransaction(root);
                     } else {
                        JMSAgentClient.sendNotification(new Notification(4,
                           root + " has not returned after " + (totalDuration / MAX_DURATION_MULTIPLIER) + " seconds. " +
                           "Discarding... Look at agent logs for details."));
                     }
                     // The root is pruned whether it was sent or discarded. Frames still open
                     // beneath it then belong to a tree that will not be sent again.
                     root.prune(true);
   
                     return;
                  }
               }
            }
            
            block = postProcess(frame, src, spec, clazz, method, signature, args, ret);
            if (block) {
               if (frame.getParent() != null) {
                  frame.getParent().getChildren().remove(frame);
               }
               s_callLogger.dev("TransactionDispatcher.postProcess block: " + clazz + "." + method + signature + 
                     " -> " + block + (block ? " (" + s_lastBlocker.get() + ")" : ""));
               return;
            }

            // Raw sent and received data is promoted only on the deepest outgoing frame, so the
            // same bytes are not reported at several levels. Data containing a NUL character is
            // treated as binary and is not used as text.
            if (frame.isOutgoing()) {
               // the raw network payload is only used when no child frame is itself outgoing
               boolean setNetworkPayload = true;
               if (frame.hasChildren()) {
                  for (Iterator i=frame.getChildren().iterator(); i.hasNext(); ) {
                     TransactionFrame child = (TransactionFrame)i.next();
                     if (child.isOutgoing()) {
                        setNetworkPayload = false;
                        break;
                     }
                  }
               }
               if (setNetworkPayload) {
                  // If no interceptor set a request or response, the raw data becomes the frame's
                  // own payload. Otherwise the frame already has a structured payload, and the raw
                  // traffic goes into a synthetic child frame instead.
                  if (frame.getRequest() == null && frame.getResponse() == null) {
                     if (frame.getSentData() != null && frame.getSentData().indexOf(NUL_STRING) == -1) {
                        frame.setRequest(frame.getSentData());
                     }
                     if (frame.getReceivedData() != null && frame.getReceivedData().indexOf(NUL_STRING) == -1) {
                        frame.setResponse(frame.getReceivedData());
                     }
                  } else if ((frame.getSentData() != null && frame.getSentData().indexOf(NUL_STRING) == -1) ||
                             (frame.getReceivedData() != null && frame.getReceivedData().indexOf(NUL_STRING) == -1)) {
                     addSyntheticNetworkFrame(frame);
                  }
               }
            }
            
            // A frame on a manual stack is pushed back so that later exits keep building under it,
            // instead of completing it here.
            if (frame.isManualStack()) {
               callStack.push(frame);
               s_callLogger.dev("TransactionDispatcher.manualStack block: " + clazz + "." + method + signature + 
                     " -> " + block);
               return;
            }
   
            // Only a frame with no parent and nothing left below it on the stack completes a
            // transaction. Inner frames are sent later as children of that root.
            if (!callStack.isEmpty() || frame.getParent() != null)
               return;
   
            if (frame.getTransactionId() == null)
               return;
   
            frame.setThreadName(ThreadUtils.toString(Thread.currentThread()));
            frame.setLocalRoot(true);
   
            if (s_localAddress.get() != null) {
               frame.setLocalAddress((String)s_localAddress.get());
               s_localAddress.set(null);
            }
            if (s_remoteAddress.get() != null) {
               frame.setIncoming(true);
               frame.setRemoteAddress((String)s_remoteAddress.get());
               s_remoteAddress.set(null);
            }
            // An id received from a remote caller links this root into the caller's transaction.
            // An instrumented frame that already has a parent id keeps it.
            if (s_remoteId.get() != null) {
               if (!frame.isInstrumented() || frame.getParentId() == null)
                  frame.setParentId((String)s_remoteId.get());
               frame.setTransactionId(frame.getParentId());
               frame.pushTransactionId();
               s_remoteId.set(null);
            }
            
            // Received data collected on this thread is used as the request only if no interceptor
            // set one. The buffer is cleared in either case, so it cannot leak into the next
            // transaction on the thread.
            StringBuffer recvd = (StringBuffer)s_receivedData.get();
            if (frame.getRequest() == null && recvd != null) frame.setRequest(recvd.toString());
            s_receivedData.set(null);
            
            if (frame.getParentId() == null) frame.setParentId(UUID.newUUID());
   
            if (frame.isDoNotSend()) {
               s_callLogger.dev("TransactionDispatcher.doNotSend block: " + clazz + "." + method + signature + 
                     " -> " + block);
               return;
            }
   
            // When a minimum depth is set, lone roots in category 50 are dropped unless they run
            // inside a ThreadInterceptor run frame. Lone roots in category 15 are always dropped.
            if (Rules.transaction_min_depth.get() > 0 && 
               frame.getCategory() == TransactionFrame.CATEGORY_JDBC && running == null) {
               s_callLogger.dev("TransactionDispatcher.jdbc block: " + clazz + "." + method + signature + 
                     " -> " + block);
               return;
            }
   
            if (Rules.transaction_min_depth.get() > 0 && 
               frame.getCategory() == TransactionFrame.CATEGORY_LOGGING) {
               s_callLogger.dev("TransactionDispatcher.log block: " + clazz + "." + method + signature + 
                     " -> " + block);
               return;
            }
   
            // These categories, or the presence of a run frame, exempt a root from the depth
            // checks below.
            boolean noMinDepth = running != null              || 
                                 frame.getCategory() == TransactionFrame.CATEGORY_THROWABLE    || 
                                 frame.getCategory() == TransactionFrame.CATEGORY_MQ    ||
                                 frame.getCategory() == TransactionFrame.CATEGORY_JMS    ||
                                 frame.getCategory() == TransactionFrame.CATEGORY_GUI     ||
                                 frame.getCategory() == TransactionFrame.CATEGORY_GUI_SWT     ||
                                 frame.getCategory() == TransactionFrame.CATEGORY_WEB_HTTP    ||
                                 frame.getCategory() == TransactionFrame.CATEGORY_WS_HTTP    ||
                                 frame.getCategory() == TransactionFrame.CATEGORY_RMI    ||
                                 frame.getCategory() == TransactionFrame.CATEGORY_EJB    ||
                                 frame.getCategory() == TransactionFrame.CATEGORY_SAP   ||
                                 frame.getCategory() == TransactionFrame.CATEGORY_SYNTHETIC_ROOT;
            // With a minimum depth of 2, a root needs at least one child. With a higher minimum,
            // the frame's depth must reach the configured value.
            if (Rules.transaction_min_depth.get() > 1 && !noMinDepth) {
               if (Rules.transaction_min_depth.get() == 2 && !frame.hasChildren()) {
                  s_callLogger.dev("TransactionDispatcher.minDepth block: " + clazz + "." + method + signature + 
                        " -> " + block);
                  return;
               }
               if (Rules.transaction_min_depth.get() > 2 && frame.depth() < Rules.transaction_min_depth.get()) {
                  s_callLogger.dev("TransactionDispatcher.minDepth block: " + clazz + "." + method + signature + 
                        " -> " + block);
                  return;
               }
            }
   
            // When commit returns false and a run frame is active, this root is attached under the
            // run frame and takes its transaction id instead of being sent. When commit returns
            // true, the frame is marked as waiting and is not sent here.
            if (!frame.commit(ThreadInterceptor.getRunFrames())) {
               if (running != null) {
                  frame.setParent(running);
                  running.getChildren().add(frame);
                  // The call tree moves to the run frame and is cleared on the child, so that only
                  // one frame in the tree carries it.
                  running.setCallTree(frame.getCallTree());
                  frame.setThreadName(null);
                  frame.setCallTree(null);
                  frame.setTransactionId(running.getTransactionId());
                  frame.pushTransactionId();
                  s_callLogger.dev("TransactionDispatcher.running block: " + clazz + "." + method + signature + 
                        " -> " + block);
                  return;
               }
               
               if (!s_disableSend) {
                  s_txLogger.debug("TransactionDispatcher sending " + frame + " [" + frame.getFrameId() + "]");
                  JMSAgentClient.sendTransaction(frame);
                  return;
               }
               s_callLogger.dev("TransactionDispatcher.disableSend block: " + clazz + "." + method + signature + 
                     " -> " + block);
               return;
            }
            
            frame.setWaiting(true);
            s_callLogger.dev("TransactionDispatcher.commit block: " + clazz + "." + method + signature + 
                  " -> " + block);
         } catch (Throwable t) {
            s_callLogger.error("methodExit: " + clazz + "." + method, t);
         } finally {
            suspendDispatching(false);
         }
      } finally {
         s_totalPostTime += start != 0L ? (TimerUtils.getThreadCpuTime() - start) : 0L;
      }
   }
   
   /**
    * This turns an argument or return value into XML for a frame and returns null on failure.
    * Strings, booleans and numbers are returned as plain text. An empty object array gets a fixed
    * empty element.
    */
   public static String toXML(TransactionFrame frame, Object o)
   {
      if (o == null) return null;
      String cname = o.getClass().getName();
      try {
         if (o instanceof Object[] && Array.getLength(o) == 0)
            return "<object-array/>";

         if (o instanceof String || o instanceof Boolean || o instanceof Number) {
            // An oversized string is still returned in full. Only the frame's truncated flag is
            // set.
            if (o instanceof String && ((String)o).length() > XStreamFactory.getMaxTransactionSize()) {
               frame.setTruncated(true);
               s_callLogger.dev("Not serializing " + cname + " due to writer capacity as set by lisa.agent.transaction.max.graph.size or lisa.agent.virtualize.max.graph.size (" + XStreamFactory.getMaxTransactionSize() + ") exceeded");
            }
            return String.valueOf(o);
         }
         
         // The key is the frame's string form joined to the class name. After one failure, that
         // class is never serialized again for a frame that prints the same way.
         if (s_unXmlizable.contains(frame + "." + cname)) {
            frame.setTruncated(true);
            s_callLogger.dev("Not serializing " + cname + " due to disabled serialization on " + frame);
            return null;
         }

         // Custom interceptors register with an XStream only once, when the stream is first
         // created. The check has to happen before newTransactionStream, because that call creates
         // the stream.
         boolean newStream = !XStreamFactory.hasTransactionStream();
         XStream xs = XStreamFactory.newTransactionStream();
         if (newStream) {
            IInterceptor[] cicps = getCustomInterceptors();
            for (int i=0; i < cicps.length; i++) {
               if (cicps[i] instanceof AbstractInterceptor)
               {
                  AbstractInterceptor ci = (AbstractInterceptor)cicps[i];
                  if (!ci.isDisabled()) {
                     try {
                        ci.onNewStream(xs);
                     } catch (Throwable t) {
                        // Ignore  
                     }
                  }
               }
            }
         }
         
         try {
            // The callback is torn down in finally so that a failed toXML call cannot leave it
            // installed for a later serialization.
            SecureConverter.setupPFCallback(frame, getPFEncryptionListeners());
            return xs.toXML(o);
         } finally {
            SecureConverter.tearDownCallback();
         }
      } catch (Throwable t) {
         frame.setTruncated(true);
         
         s_unXmlizable.add(frame + "." + cname);
         String culprits = o instanceof Object[] ? 
            StringUtils.concat((Object[])o, ", ") : StringUtils.toSafeString(o);
         // The description of the offending value is cut to 64 characters to keep the log line
         // short.
         if (culprits.length() > 64)
            culprits = culprits.substring(0, 64);
         
         StringBuffer partial = new StringBuffer();
         // A partial XML tree, limited to transaction_max_log_depth, is written to a one-off file
         // to help diagnose the failure.
         int depth = XStreamFactory.partialXStream(o, partial, Rules.transaction_max_log_depth.get());
         String partialLog = Log.writeOneOff(partial.toString(), "max_depth_frame_" + UUID.newUUID(), "xml");

         if (s_callLogger.isDebugEnabled()) {
            s_callLogger.error(t.getClass().getName() + 
               ": could not XStream " + culprits + (frame != null ? " while processing " + frame : "") + 
               ": " + t + ". Serialization for this frame will be disabled. " +
               "Partial XML of depth " + depth + " available at " + partialLog, t);
         } else {
            s_callLogger.warn(t.getClass().getName() + 
               ": could not XStream " + culprits + (frame != null ? " while processing " + frame : "") + 
               ": " + t + ". Serialization for this frame will be disabled. " +
               "Partial XML of depth " + depth + " available at " + partialLog);
         }
      }
      return null;
   }
   
   public static SecurePFListener[] getPFEncryptionListeners()
   {
      List encryptionListeners = new ArrayList();
      if (AgentSM.isEncryptionEnabled()) {
         IInterceptor[] cicps = getCustomInterceptors();
         for (int i=0;i < cicps.length; i++) {
            IInterceptor icp = cicps[i];
            if (!icp.isDisabled() && icp instanceof SecurePFListener)
               encryptionListeners.add(icp);
         }
      }
      return (SecurePFListener[])encryptionListeners.toArray(new SecurePFListener[encryptionListeners.size()]);
   }
   

   public static BaselineExecutionListener[] getBaselineExecutionListeners()
   {
      List baselineListeners = new ArrayList();
      IInterceptor[] cicps = getCustomInterceptors();
      for (int i=0;i < cicps.length; i++) {
         IInterceptor icp = cicps[i];
         if (!icp.isDisabled() && icp instanceof BaselineExecutionListener)
            baselineListeners.add(icp);
      }
      return (BaselineExecutionListener[])baselineListeners.toArray(new BaselineExecutionListener[baselineListeners.size()]);
   }

   public static TransactionFrame getCurrentFrame()
   {
      Stack callStack = getCurrentStack();
      return !callStack.isEmpty() ? (TransactionFrame)callStack.peek() : null;
   }
   
   public static TransactionFrame getRootFrame()
   {
      Stack callStack = getCurrentStack();
      return !callStack.isEmpty() ? (TransactionFrame)callStack.firstElement() : null;
   }

   /**
    * Each thread lazily gets its own call stack. When stack tracking is on, the stack is also
    * registered in a weak map under the thread name, so a stack disappears from the map once it is
    * no longer reachable.
    */
   public static Stack getCurrentStack()
   {
      Stack stack = (Stack)s_callStack.get();
      if (stack == null) {
         s_callStack.set(stack = new Stack());
         if (Rules.transaction_track_stacks.get())
            s_shadowStacks.put(stack, Thread.currentThread().getName());
      }
      return stack;
   }

   public static Map getShadowStacks()
   {
      // A synchronized map still has to be locked by hand while it is copied or iterated.
      synchronized (s_shadowStacks) {
         return new HashMap(s_shadowStacks);
      }
   }

   public static void clearShadowStacks()
   {
      synchronized (s_shadowStacks) {
         for (Iterator i=s_shadowStacks.keySet().iterator(); i.hasNext(); ) {
            Stack stack = (Stack)i.next();
            stack.clear();
         }
      }
   }

   public static boolean isRemoteSet()
   {
      Object obj = s_remoteId.get() ;
      return obj != null;
   }
   
   public static void setRemoteId(String id)
   {
      s_remoteId.set(id);
   }

   public static void setLocalAddress(String address)
   {
      s_localAddress.set(address);
   }

   public static void setRemoteAddress(String address)
   {
      s_remoteAddress.set(address);
   }

   public static void addReceivedData(String data)
   {
      StringBuffer sb = (StringBuffer)s_receivedData.get();
      if (sb == null) s_receivedData.set(sb = new StringBuffer());
      sb.append(data);
   }

   /**
    * This moves an outgoing frame's raw traffic into a new child frame. The child takes over the
    * parent's frame id, and the parent gets a fresh id and stops being outgoing. Frames in these
    * categories are left alone.
    */
   private static void addSyntheticNetworkFrame(TransactionFrame parent)
   {
      if (parent.getCategory() == TransactionFrame.CATEGORY_EJB ||
          parent.getCategory() == TransactionFrame.CATEGORY_JDBC ||  
          parent.getCategory() == TransactionFrame.CATEGORY_JMS ||
          parent.getCategory() == TransactionFrame.CATEGORY_RMI ||
          parent.getCategory() == TransactionFrame.CATEGORY_WEB_HTTP ||
          parent.getCategory() == TransactionFrame.CATEGORY_WS_HTTP) {
         return;
      }
      
      TransactionFrame synthetic = new TransactionFrame(true);
      
      // sync up frame id's and relation ships
      synthetic.setFrameId(parent.getFrameId());
      parent.setFrameId(UUID.newUUID());
      parent.setOutgoing(false);
      synthetic.setParent(parent);
      parent.getChildren().add(synthetic);
      
      // copy over all the info we have
      synthetic.setAgentGuid(parent.getAgentGuid());
      synthetic.setTime(parent.getTime());
      synthetic.setCpuDuration(parent.getCpuDuration());
      synthetic.setClockDuration(parent.getClockDuration());
      synthetic.setRequest(parent.getSentData());
      synthetic.setResponse(parent.getReceivedData());
      synthetic.setSessionId(parent.getSessionId());
      
      // setup rest of parts
      synthetic.setOutgoing(true);
      synthetic.setLocalAddress(parent.getLocalAddress());
      synthetic.setRemoteAddress(parent.getRemoteAddress());
      synthetic.setLightWeight(true);
      synthetic.setSpec("Synthetic");
      synthetic.setClassName("Synthetic");
      synthetic.setMethod("network");
      synthetic.setSignature("(?)?");
      
      // try to parse the network message we have, and see if it is HTTP or not.
      String req = synthetic.getRequest();
      String resp = synthetic.getResponse();
      // A request that starts with GET or POST is parsed as HTTP into category 20. A SOAPAction
      // header in either of the two spellings checked turns it into category 22.
      if (req != null && (req.startsWith("GET") || req.startsWith("POST"))){
         synthetic.setCategory(TransactionFrame.CATEGORY_WEB_HTTP);
         synthetic.setMethod("http");
         
         HttpUtils.HttpInfo info = HttpUtils.parseHTTPRequest(req, resp);
         
         StringBuffer state = new StringBuffer();
         state.append("<HTTP method='").append(info.getMethod()).append("'>");
         state.append("<Method>").append(info.getMethod()).append("</Method>");
         state.append("<Url>").append(info.getUrl()).append("</Url>");
         state.append("<Status>").append(info.getStatus()).append("</Status>");
         state.append("<RequestHeaders>");
         for (Iterator it = info.getRequestHeaders().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry)it.next();
            state.append("<Header>");
            
            state.append("<Name>").append(e.getKey()).append("</Name>");
            state.append("<Value>").append(e.getValue()).append("</Value>");
            state.append("</Header>");
         }
         state.append("</RequestHeaders>");
         
         state.append("<ResponseHeaders>");
         for (Iterator it = info.getResponseHeaders().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry)it.next();
            state.append("<Header>");
            
            state.append("<Name>").append(e.getKey()).append("</Name>");
            state.append("<Value>").append(e.getValue()).append("</Value>");
            state.append("</Header>");
         }
         state.append("</ResponseHeaders>");
         state.append("</HTTP>");
         
         synthetic.setState(state.toString());
         synthetic.setRequest(info.getRequestBody());
         synthetic.setResponse(info.getResponseBody());
         synthetic.setHeavyWeight(true);
         
         if (info.getRequestHeaders().containsKey("soapaction") || 
             info.getRequestHeaders().containsKey("SOAPAction")) {
            synthetic.setCategory(TransactionFrame.CATEGORY_WS_HTTP);
            synthetic.setMethod("ws");
         }
      }
   }

   private static final String TIMER_THREAD = "Timer-";
   private static final String FLUSHER_THREAD = "Flusher Thread";
   private static final String RMI_RENEW_THREAD = "RMI RenewClean";
   private static final String RMI_LEASE_THREAD = "RMI LeaseChecker";
   private static final String TOMCAT_SCANNER_THREAD = "ScannerThread";
   private static final String JBOSS_UIL2_THREAD = "UIL2";
   private static final String AGENT_INFO_NOTIFIER_THREAD = "Agent Info Notifier";
   private static final String INACTIVITY_MONITOR_THREAD = "InactivityMonitor";
   private static final String ACTIVE_MQ_TRANSPORT = "ActiveMQ Transport";
   private static final String ACTIVE_MQ_SESSION = "ActiveMQ Session Task";
   private static final String STATS_GATHERING_THREAD = "Stats Gathering Thread";
   private static final String LISA_JDBC_SIM_THREAD = "LISA JDBC";
}

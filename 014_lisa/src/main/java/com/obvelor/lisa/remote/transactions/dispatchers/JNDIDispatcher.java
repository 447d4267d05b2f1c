package com.obvelor.lisa.remote.transactions.dispatchers;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.profiler.OverheadStats;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.utils.IdentityWeakReferenceMap;
import com.obvelor.lisa.remote.utils.IntThreadLocal;
import com.obvelor.lisa.remote.utils.JNDIUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.NamedInfo;
import com.obvelor.lisa.remote.utils.SocketUtils;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;

/**
 * records trapped lookup objects where possible so we can create bindings automatically at agent time.  we also want to retain this information for global scripts
 */
public class JNDIDispatcher {

  private static final String                c_InitialContext          = InitialContext.class.getName();

  private static final String                c_Context                 = Context.class.getName();

  /**
   * Maps each InitialContext, by identity, to the environment Map passed to its constructor.
   */
  private static final Map                   s_contextToProperties     = Collections.synchronizedMap(new IdentityWeakReferenceMap());

  /**
   * Keeps a copy of the context properties by lookup name; a later lookup of the same name
   * replaces it.
   */
  private static final Map                   s_nameToProperties        = Collections.synchronizedMap(new HashMap());

  private static final Map                   s_lookupMap               = Collections.synchronizedMap(new IdentityWeakReferenceMap());

  /**
   * Lookup name to a WeakReference of the result, so cached objects do not outlive their owners.
   */
  private static final Map                   s_lookupCache             = Collections.synchronizedMap(new HashMap());

  private static final Map                   s_lookupTypeCache         = Collections.synchronizedMap(new HashMap());

  /**
   * Per-thread count of Context.lookup calls still in progress, used to tell a top-level lookup
   * from a nested one.
   */
  private static final IntThreadLocal        s_lookupDepth             = new IntThreadLocal();

  private static Map                         s_defaultContextMap;

  /**
   * method to return any context to use for JNDI endpoints
   * 
   * @return the properties of any recorded context, or null if there is none
   */
  public static Map getAnyContextProperties() {
    // Returns the properties of whatever name the HashMap iterates first; which one is not
    // defined.
    synchronized (s_nameToProperties) {
      Iterator i = s_nameToProperties.values().iterator();

      if (i.hasNext()) {
        return (Map) i.next();
      }
    }

    return null;
  }

  /**
   * method to return a copy of the JNDI contexts that this dispatcher knows about.
   * 
   * @return
   */
  public static Map getContextToProperties() {
    return s_contextToProperties;
  }

  public static Set getContexts() {
    // A copy is returned so callers can iterate without holding the map's lock.
    synchronized (s_contextToProperties) {
      return new HashSet(s_contextToProperties.keySet());
    }
  }

  /**
   * method to return the JNDI property map for a context
   * 
   * @param context
   * @return
   */
  public static Map getContextProperties(Object context) {
    return (Map) s_contextToProperties.get(context);
  }

  /**
   * method to return the JNDI property map for a context using a string
   * 
   * @param lookupName
   * @return
   */
  public static Map getContextProperties(String lookupName) {
    return (Map) s_nameToProperties.get(lookupName);
  }

  /**
   * method to return the JNDI lookup info for an object
   * 
   * @param object
   * @return
   */
  public static LookupInfo getObjectLookupInfo(Object object) {
    return (LookupInfo) s_lookupMap.get(object);
  }

  /**
   * handles JNDI lookup tagging
   * 
   * @param src
   * @param spec
   * @param clazz
   * @param method
   * @param signature
   * @param access
   * @param args
   * @param ret
   */
  private static void methodEnterImpl(Object src, String spec, String clazz, String method, String signature, long access, Object[] args, Object ret) {
    // Only increments for the same one-non-null-argument form that methodExitImpl decrements, so
    // the count stays balanced.
    if (c_Context.equals(spec) && "lookup".equals(method) && args.length == 1 && args[0] != null) {
      s_lookupDepth.increment();
    }
  }

  /**
   * method to record JNDI data
   * 
   * @param src
   * @param spec
   * @param clazz
   * @param method
   * @param signature
   * @param access
   * @param args
   * @param ret
   */
  private static void methodExitImpl(Object src, String spec, String clazz, String method, String signature, long access, Object[] args, Object ret) {
    if (LOG.isDevEnabled()) {
      LOG.dev("JNDIDispatcher.methodExit: " + clazz + "." + method + signature);
    }
    if (c_InitialContext.equals(spec) && "<init>".equals(method)) {
      if (args.length > 0 && args[0] instanceof Map) {
        s_contextToProperties.put(src, args[0]);
      }
      return;
    }

    if (c_Context.equals(spec) && "lookup".equals(method)) {
      if (args.length == 1 && args[0] != null) {
        // Decrements before the depth check below, so the outermost lookup sees 0 and is cached.
        s_lookupDepth.decrement();
      }

      // Null results and odd argument forms update nothing except the depth count.
      if (ret == null || args.length != 1 || args[0] == null) {
        return;
      }

      String lookupName = null;  // might be a Java.Naming.Name

      if (args[0] instanceof String) {
        lookupName = (String) args[0];
      } else if (args[0] instanceof Name) {
        lookupName = toString((Name) args[0]);
        
        if (LOG.isDevEnabled()) {
          LOG.dev("JNDI lookup done with a Name object, guessing that the string equivalent is: " + lookupName);
        }
      } else {
        LOG.warn("Unknown JNDI lookup name object: " + args[0].getClass());
      }

      // only top-level lookups (not nested inside another lookup) are cached for replay
      if (lookupName != null && s_lookupDepth.get() == 0) {
        s_lookupCache.put(lookupName, new WeakReference(ret));
        s_lookupTypeCache.put(lookupName, ret.getClass());
      }

      // record the Context propertes
      Map contextProperties = (Map) s_contextToProperties.get(src);

      // Looks the context up by identity, so only the exact InitialContext instance that was
      // constructed with a Map finds its properties.
      if (contextProperties == null) {
        try {
          // not created through a recorded InitialContext, ask the context itself
          contextProperties = ((Context) src).getEnvironment();
        } catch (NamingException e) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Unable to get JNDI environemnt propertes for context: " + src.getClass() + ": " + e.getMessage());
          }
        }
      }

      // create the lookup information for the returned object
      LookupInfo lookupInfo = new LookupInfo(contextProperties, lookupName);

      if (LOG.isDevEnabled()) {
        LOG.dev("Received information for JNDI object " + ret.toString() + ": " + lookupInfo.getName());
      }

      // map the lookup object to the Lookup Information
      s_lookupMap.put(ret, lookupInfo);

      // The properties are copied, so later changes to the context environment do not affect
      // stored entries.
      if (lookupName != null && contextProperties != null) {
        s_nameToProperties.put(lookupName, new HashMap(contextProperties));
      }
    }
  }

  /*
   * We need to convert a JNDI "Name" object into a string. The components are joined in order with "/", e.g. "name1/name2/name3".
   * Escape syntax within components is not handled.
   */
  private static String toString(Name name) {
    // Components are joined by "/" without escaping; example: components a, b, c give "a/b/c".
    Enumeration e = name.getAll();
    StringBuffer buffer = new StringBuffer();
    while (e.hasMoreElements()) {
      if (buffer.length() > 0) {
        buffer.append("/");
      }
      buffer.append(e.nextElement());
    }
    return buffer.toString();
  }
  
  /**
   * return a default set of JNDI properties, used as the alternate context when the recorded one has no URL
   * 
   * @return
   */
  public static Map getDefaultJndiContextMap() {
    // Racing callers may each build a map; the last one stored wins. The built maps have the same
    // contents apart from factory or URL changes between calls.
    Map map;
    synchronized (JNDIDispatcher.class) {
      map = s_defaultContextMap;
    }

    if (map != null) {
      return map;
    }

    map = new HashMap();

    String s = JNDIUtils.getJNDIFactory();

    // Null factory or URL values are left out, so the returned map may be empty.
    if (s != null) {
      map.put(Context.INITIAL_CONTEXT_FACTORY, s);
    }

    s = JNDIUtils.getJNDIURL();

    if (s != null) {
      map.put(Context.PROVIDER_URL, s);
    }

    synchronized (JNDIDispatcher.class) {
      s_defaultContextMap = map;
    }

    return map;
  }

  /**
   * retrieves the currently cached items from JNDI that are still reachable
   * 
   * @return
   */
  public static Map cachedList() {
    Map cached = new HashMap();

    // The synchronized map's own lock must be held while iterating its entries.
    synchronized (s_lookupCache) {
      Iterator i = s_lookupCache.entrySet().iterator();

      while (i.hasNext()) {
        Map.Entry e = (Map.Entry) i.next();

        String key = (String) e.getKey();

        Object value = ((WeakReference) e.getValue()).get();

        // Entries whose referent has been collected are skipped but left in the cache.
        if (value != null) {
          cached.put(key, value);
        }
      }
    }

    return cached;
  }

  public static Map cachedTypeList() {
    synchronized (s_lookupTypeCache) {
      return new HashMap(s_lookupTypeCache);
    }
  }

  /**
   * retrieves a single cached object by the name of the JNDI binding
   * 
   * @param name
   * @return
   */
  public static Object cachedLookup(String name) {
    WeakReference ret = (WeakReference) s_lookupCache.get(name);

    // Returns null both for a name that was never cached and for an object that has been
    // collected.
    return (ret != null) ? ret.get() : null;
  }

  /**
   * utility class to provide what people need when binding to this object in the future
   */
  public static class LookupInfo implements NamedInfo {

    private final Map    contextProperties;

    private final String name;

    /**
     * lookup info container
     * 
     * @param contextProperties
     * @param name
     */
    public LookupInfo(Map contextProperties, String name) {
      this.contextProperties = contextProperties;
      this.name = name;
    }

    /**
     * the Context properties
     * 
     * @return
     */
    public Map getContextProperties() {
      return contextProperties;
    }

    /**
     * the lookup name
     */
    public String getName() {
      return name;
    }

    /**
     * indicates whether or not this context is of the right form to use
     * 
     * @return
     */
    public boolean containsUrl() {
      return contextProperties != null && contextProperties.containsKey(Context.PROVIDER_URL);
    }

    /**
     * write the object out as xml
     */
    public void appendXml(StringBuffer buffer) {
      buffer.append("<Name>").append(StringUtils.toEscapedXMLString(name)).append("</Name>");

      // With a PROVIDER_URL present, the recorded properties are written alone; otherwise the
      // defaults are tried.
      if (contextProperties != null && contextCanDoRemoteAccess(contextProperties)) {
        // we recorded a good context at lookup time
        writeContext(buffer, contextProperties);
      } else {
        // we recorded a bad context at lookup time, see if we can build a good one
        Map alternateContext = getDefaultJndiContextMap();

        if (alternateContext != null && contextCanDoRemoteAccess(alternateContext)) {
          // we can build a good one
          if (contextProperties != null) {
            buffer.append("<Context>");
            buffer.append("<Alternate>");
            writeContext(buffer, contextProperties);
          }

          writeContext(buffer, alternateContext);

          if (contextProperties != null) {
            buffer.append("</Alternate>");
            buffer.append("</Context>");
          }
        } else if (contextProperties != null) { // we do have a bad one, but nothing better
          writeContext(buffer, contextProperties);
        }
      }
    }

    /*
     * utility method for appendXML
     */
    private static void writeContext(StringBuffer buffer, Map contextProperties) {
      buffer.append("<Context>");

      buffer.append("<InitialContext>");

      Object url = contextProperties.get(Context.PROVIDER_URL);

      if (url != null) {
        // CanonicalUrl comes before the properties; the raw PROVIDER_URL also appears again among
        // the Prop entries.
        buffer.append("<CanonicalUrl>").append(SocketUtils.normalizeUrl(url.toString())).append("</CanonicalUrl>");
      }

      Iterator iter = contextProperties.entrySet().iterator();

      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();

        String key = String.valueOf(entry.getKey());

        String value = String.valueOf(entry.getValue());

        buffer.append("<Prop Name=" + '"').append(StringUtils.toEscapedXMLString(key)).append("\">").append(StringUtils.toEscapedXMLString(value)).append("</Prop>");
      }

      buffer.append("</InitialContext>");
      buffer.append("</Context>");
    }

    /*
     * utility method for appendXML
     */
    private static boolean contextCanDoRemoteAccess(Map contextProperties) {
      // Having a PROVIDER_URL is the only test for remote access.
      return contextProperties.containsKey(Context.PROVIDER_URL);
    }
  }

  private static final Log LOG                   = Log.getLogger(JNDIDispatcher.class.getName());

  private static boolean   disabled              = false;
  
  private static boolean   computeOverhead       = false;
  
  private static long      preInvocations        = 0;
  private static long      totalPreTime          = 0;
  private static long      postInvocations       = 0;
  private static long      totalPostTime         = 0;
  
  public static void methodEnter(Object src, String spec, String clazz, String method, String signature, long modifiers, Object[] args, Object ret) {
    if (Agent.DEACTIVATED || disabled) {
      return;
    }

    if (computeOverhead) {
      ++preInvocations;
    }
    long start = computeOverhead ? TimerUtils.getThreadCpuTime() : 0;
    try {
      // Unlike FileDispatcher, this does not require dispatching to have started, so lookups are
      // tracked from startup on.
      if (TransactionDispatcher.isDispatchingSuspended() || TransactionDispatcher.isNonDispatchingThread()) {
        return;
      }
      methodEnterImpl(src, spec, clazz, method, signature, modifiers, args, ret);
    } finally {
      totalPreTime += (computeOverhead ? TimerUtils.getThreadCpuTime() - start : 0);
    }
  }

  public static void methodExit(Object src, String spec, String clazz, String method, String signature, long modifiers, Object[] args, Object ret) {
    if (Agent.DEACTIVATED || disabled) {
      return;
    }

    if (computeOverhead) {
      ++postInvocations;
    }
    long start = computeOverhead ? TimerUtils.getThreadCpuTime() : 0;
    try {
      if (TransactionDispatcher.isDispatchingSuspended() || TransactionDispatcher.isNonDispatchingThread()) {
        return;
      }
      methodExitImpl(src, spec, clazz, method, signature, modifiers, args, ret);
    } finally {
      totalPostTime += (computeOverhead ? TimerUtils.getThreadCpuTime() - start : 0);
    }
  }
  
  public static void setDisabled(boolean disabled) {
    JNDIDispatcher.disabled = disabled;
  }
  
  public static void setComputeOverhead(boolean computeOverhead) {
    JNDIDispatcher.computeOverhead = computeOverhead;
  }
  
  public static long getTotalPostTime() {
    return totalPostTime;
  }
  
  public static long getPostInvocations() {
    return postInvocations;
  }
  
  public static long getTotalPreTime() {
    return totalPreTime;
  }
  
  public static long getPreInvocations() {
    return preInvocations;
  }
  
  public static void resetOverhead() {
    preInvocations     = 0;
    totalPreTime       = 0;
    postInvocations    = 0;
    totalPostTime      = 0;
  }
  
  public static OverheadStats getOverhead() {
    OverheadStats stat = new OverheadStats();
    stat.PreInvocationCount = preInvocations;
    stat.PostInvocationCount = postInvocations;
    stat.PreInvocationTime = Math.max(0, totalPreTime - (2 * preInvocations * TimerUtils.getThreadCpuTimeOverhead()));
    stat.PostInvocationTime = Math.max(0, totalPostTime - (2 * postInvocations * TimerUtils.getThreadCpuTimeOverhead()));
    return stat;
  }
}

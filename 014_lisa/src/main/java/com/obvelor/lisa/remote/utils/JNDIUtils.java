/*
 * Finds a JNDI naming service through the configured initial context factory and uses it in two
 * ways. getJNDIRoot walks the root and "java:" namespaces, plus JNDIDispatcher's cached type list,
 * into a ClassNode tree for display. findBoundNameEntries maps a class to the names it is bound
 * under, using registries kept in static maps: refreshBoundNames walks the same namespaces and
 * registerBoundName records bound interfaces and EJB remote interfaces. Searches then match a
 * class against these registries by assignability or by method signature, caching both hits and
 * misses. Server info, JNDI prefix and port are guessed lazily and cached to build a fallback
 * provider URL.
 */
package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.dispatchers.JNDIDispatcher;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.ServletContext;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;

/**
 * Utilities for getting a JNDI context and accessing JNDI Bindings, get the current server info and JNDI port.
 */
public class JNDIUtils {

    /**
     * Set by initEJB only once every required EJB type and reflective method has been found, so a
     * non-null value marks EJB support as ready; both registry walkers read it without a null
     * check.
     */
    private static Class s_ejbHomeClass = null;

    /**
     * EJB local home type; refreshBoundNames uses it to recognise home classes in JNDIDispatcher's
     * cached type list.
     */
    private static Class s_ejbLocalHomeClass = null;

    /**
     * Reflective handle found on the EJB home type and invoked on each bound home object to reach
     * its metadata.
     */
    private static Method s_getEJBMetaData = null;

    /**
     * Reflective handle on the metadata type that returns the remote interface registered for a
     * home binding.
     */
    private static Method s_getRemoteInterfaceClass = null;

    /**
     * Optional: stays null when the JMS type cannot be found, and addJNDIContext then skips
     * connection-factory registration.
     */
    private static Class s_jmsConnectionFactoryClass = null;

    /**
     * Result cache from a queried class to the BoundEntry list a search produced. Both
     * searchBoundNames overloads fill it, and findBoundNameEntries reads it first; access is
     * guarded by its own monitor.
     */
    private static final Map s_classBoundNames = new HashMap();

    /**
     * Registry from a key class, usually an interface, to a LinkedHashSet of BoundEntry, filled by
     * registerBoundName. A queried class matches a key when the key is assignable from it.
     */
    private static final Map s_boundNames = new HashMap();

    /**
     * Registry from a Signature to the single BoundEntry last registered with an equal Signature.
     * Signature equality is by class name, so a second binding for the same interface replaces the
     * first.
     */
    private static final Map s_boundSignatures = new HashMap();

    /**
     * Negative cache of classes that no search matched, even after a refresh. Entries are never
     * removed, so such a class is not searched again.
     */
    private static final Set s_notFound = Collections.synchronizedSet(new HashSet());

    /**
     * Optional regular expression from the TRANSACTION_JNDI_EXCLUDES rule; safeListBindings skips
     * any name in which it finds a match. Null when the rule is absent or does not compile.
     */
    private static final Pattern s_jndiExcludes;
    /**
     * Interfaces too general to identify a binding; registerBoundName drops them as keys.
     */
    private static final Set s_ignoreInterfaces = new HashSet();

    static {
        s_ignoreInterfaces.add(Serializable.class);
        s_ignoreInterfaces.add(Remote.class);
        // A missing rule yields null and disables exclusion. A malformed pattern is logged and
        // treated the same way, so class initialisation does not fail.
        String jndiExcludes = Rules.getString("TRANSACTION_JNDI_EXCLUDES", null);
        Pattern excludes = null;
        try {
            excludes = jndiExcludes != null ? Pattern.compile(jndiExcludes) : null;
        } catch (Exception e) {
            Log.getLogger().warn("Incorrect regular expression for JNDI Excludes. Feature will not be available: " + e);
        }
        s_jndiExcludes = excludes;
    }

    /**
     * Lazily computed by findServerInfo; once set it is never null, falling back to "?".
     */
    private static String s_serverInfo = null;

    /**
     * Lazily computed URL scheme; "???" when the server info matches none of the recognised names.
     */
    private static String s_jndiPrefix = null;

    /**
     * -1 means not yet computed; 0 is the cached result when no recognised server name matches.
     */
    private static int s_jndiPort = -1;

    /**
     * Get the current JNDI context using the factory from getJNDIFactory()
     * @return InitialContext to JNDI.
     * @throws NamingException
     */
    public static Context getJNDIContext() throws NamingException {
        // The factory class is loaded through the agent, and its class loader becomes the thread's
        // context loader before InitialContext is created. The loader is not restored here, unlike
        // in getJNDIBinding, so the calling thread keeps it after return.
        Class factoryClass = Agent.getInstance().findClass(getJNDIFactory());
        Thread.currentThread().setContextClassLoader(factoryClass.getClassLoader());
        return new InitialContext();
    }

    /**
     * Get a JNDI binding by name
     * @param name to lookup from JNDI
     * @return Object from JNDI
     * @throws NamingException
     */
    public static Object getJNDIBinding(final String name) throws NamingException {
        Class factoryClass = Agent.getInstance().findClass(getJNDIFactory());
        // Saved so the finally block restores the caller's context class loader on every exit
        // path, including a failed lookup.
        ClassLoader prev = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(factoryClass.getClassLoader());
        try {
            return new InitialContext().lookup(name);
        } catch (NamingException e) {
            // When the live lookup fails, falls back to whatever JNDIDispatcher has cached for the
            // name. A NamingException from that fallback propagates to the caller.
            return JNDIDispatcher.cachedLookup(name);
        } finally {
            Thread.currentThread().setContextClassLoader(prev);
        }
    }

    /**
     * Get a full JNDI tree
     * @return ClassNode which represents the JNDI tree
     */
    public static synchronized ClassNode getJNDIRoot() {
        // Synchronized on the class, so tree builds do not overlap. Returns an empty root when no
        // factory is configured or it cannot be loaded. If an exception escapes the walk, it is
        // logged and whatever was built so far is returned.
        ClassNode root = new ClassNode();
        try {
            String factoryName = getJNDIFactory();
            if (factoryName == null) {
                return root;
            }
            final Class factoryClass = Agent.getInstance().findClass(factoryName);
            if (factoryClass == null) {
                return root;
            }
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            InitialContext ic = null;
            try {
                Thread.currentThread().setContextClassLoader(factoryClass.getClassLoader());
                ic = new InitialContext();
                // Holds bindings, bound objects and interned paths already seen. It is shared
                // across the whole walk, so cyclic or aliased contexts are expanded only once.
                Set visited = new IdentityHashSet();
                NamingEnumeration e = safeListBindings(ic, "");
                while (e.hasMore()) {
                    javax.naming.Binding binding = (javax.naming.Binding) e.next();
                    // Skips a binding already seen, or one whose object was already reached under
                    // another name; the second add also records the object for later bindings.
                    if (!visited.add(binding) || (binding.getObject() != null && !visited.add(binding.getObject()))) {
                        continue;
                    }
                    // Each top-level binding gets its own node at depth 0. A naming failure inside
                    // it is logged, and the walk moves on to the next binding.
                    ClassNode node = root.add(binding.getName(), 0);
                    try {
                        addJNDIContext(ic, node, binding, binding.getName(), visited, 0);
                    } catch (NamingException nex) {
                        Log.getLogger().warn("Naming exception in " + binding.getName() + ": " + nex.getMessage() + " - " + nex.getExplanation());
                    }
                }
                // The "java:" namespace is listed separately, and its names are prefixed so the
                // tree and the recursive listings use the full path; for example, a binding comp
                // becomes java:comp.
                e = safeListBindings(ic, "java:");
                while (e.hasMore()) {
                    javax.naming.Binding binding = (javax.naming.Binding) e.next();
                    if (!visited.add(binding) || (binding.getObject() != null && !visited.add(binding.getObject()))) {
                        continue;
                    }
                    ClassNode node = root.add("java:" + binding.getName(), 0);
                    try {
                        addJNDIContext(ic, node, binding, "java:" + binding.getName(), visited, 0);
                    } catch (NamingException nex) {
                        Log.getLogger().warn("Naming exception in " + binding.getName() + ": " + nex.getMessage() + " - " + nex.getExplanation());
                    }
                }
                // Adds names that JNDIDispatcher has cached but the live walk did not reach. Keys
                // are interned before the visited check, making them the same String instance as a
                // path recorded by addJNDIContext.
                for (Iterator i = JNDIDispatcher.cachedTypeList().entrySet().iterator(); i.hasNext();) {
                    Map.Entry e2 = (Map.Entry) i.next();
                    if (!visited.add(((String) e2.getKey()).intern()))
                        continue;
                    String jndiPath = (String) e2.getKey();
                    // Slashes become dots so addPath builds nested nodes; for example, ejb/Orders
                    // becomes ejb.Orders. A key starting with a slash gives a leading dot and is
                    // skipped.
                    jndiPath = jndiPath.replaceAll("/", ".");
                    if (jndiPath.startsWith(".")) {
                        continue;
                    }
                    Class clazz = (Class) e2.getValue();
                    ClassNode node = root.addPath(jndiPath, 0);
                    // A cached null type is shown as an empty value.
                    node.setValue(clazz != null ? clazz.getName() : "");
                }
            } finally {
                // Closes the context and restores the caller's loader even when the walk throws.
                if (ic != null) {
                    ic.close();
                }
                Thread.currentThread().setContextClassLoader(loader);
            }
        } catch (Exception e) {
            Log.getLogger().error("getJNDIRoot", e);
        }
        return root;
    }

    /**
     * Add JNDI Contexts to the tree
     * @param context to add.
     * @param node to set properties to.
     * @param binding JNDI Binding
     * @param path to get Contexts from
     * @param visited set of already visited items.
     * @param depth for holding the recursion.
     * @throws NamingException
     */
    private static void addJNDIContext(Context context, ClassNode node, Binding binding, String path, Set visited, int depth) throws NamingException {
        // Depths 0 to 3 are expanded, so at most four levels appear per top-level binding; deeper
        // contexts are cut off without any log entry.
        if (depth > 3) {
            return;
        }
        // Records the path so the cached-type pass in getJNDIRoot skips names already shown.
        visited.add(path.intern());
        node.setName(binding.getName());
        // The default value is the binding's class name; it is overwritten below for non-context
        // objects.
        node.setValue(binding.getClassName());
        if (binding.getObject() instanceof Context) {
            // The full path is listed on the root context passed down, not on the bound child
            // context itself.
            NamingEnumeration e = safeListBindings(context, path);
            // If the first listing is empty, it is requested once more before giving up.
            if (!e.hasMore()) {
                e = safeListBindings(context, path);
            }
            if (e != null) {
                while (e.hasMore()) {
                    Binding cbinding = (Binding) e.next();
                    if (!visited.add(cbinding) || (cbinding.getObject() != null && !visited.add(cbinding.getObject()))) {
                        continue;
                    }
                    ClassNode cnode = node.add(cbinding.getName(), 0);
                    // Child paths are joined with a slash; for example, java:comp plus env gives
                    // java:comp/env.
                    addJNDIContext(context, cnode, cbinding, path + "/" + cbinding.getName(), visited, depth + 1);
                }
            }
        } else if (binding.getObject() != null) {
            // Produces a leaf value such as " [a.B]". For a dynamic proxy, the proxy class's
            // interface list is appended, giving for example " [a.B][interface x.Y]".
            String value = " [" + binding.getClassName() + "]";
            if (binding.getObject() instanceof Proxy) {
                value += Arrays.asList(binding.getObject().getClass().getInterfaces());
            }
            node.setValue(value);
        }
    }

    /**
     * Get the JNDI Factory for a name.  First seen in the context properties for the name.
     * @return String factory name.
     */
    public static String getJNDIFactory(String name) {
        // Per-name context properties win; otherwise the global lookup below applies, so the
        // result can still be null.
        Map props = JNDIDispatcher.getContextProperties(name);
        if (props != null && props.containsKey(Context.INITIAL_CONTEXT_FACTORY)) {
            return (String) props.get(Context.INITIAL_CONTEXT_FACTORY);
        } else {
            return getJNDIFactory();
        }
    }

    public static String getJNDIFactory() {
        // The system property takes priority; otherwise the factory from any context properties
        // JNDIDispatcher has seen is used. Returns null when neither is present.
        String factory = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);
        if (factory == null) {
            Map props = JNDIDispatcher.getAnyContextProperties();
            if (props != null) {
                factory = (String) props.get(Context.INITIAL_CONTEXT_FACTORY);
            }
        }
        return factory;
    }

    /**
     * @param props context properties
     * @return true if they name both an initial context factory and a provider URL
     */
    public static boolean isValid(Map<String, String> props) {
        // Both values must be non-null and non-empty; for example, a map with only the factory set
        // returns false.
        if (props == null) {
            return false;
        }
        String factory = props.get(Context.INITIAL_CONTEXT_FACTORY);
        String url = props.get(Context.PROVIDER_URL);
        return factory != null && factory.length() > 0 && url != null && url.length() > 0;
    }

    /**
     * Get the JNDI provider URL for a name.  First seen in the context properties for the name.
     * @return String provider URL.
     */
    public static String getJNDIURL(String name) {
        // Same precedence as getJNDIFactory(String): the per-name property first, then the global
        // fallback, which never returns null.
        Map props = JNDIDispatcher.getContextProperties(name);
        if (props != null && props.containsKey(Context.PROVIDER_URL)) {
            return (String) props.get(Context.PROVIDER_URL);
        } else {
            return getJNDIURL();
        }
    }

    public static String getJNDIURL() {
        // An empty system property is ignored, but a non-null value from the dispatcher's
        // properties is returned even if empty.
        String jndiUrl = System.getProperty(Context.PROVIDER_URL);
        if (jndiUrl != null && jndiUrl.length() > 0) {
            return jndiUrl;
        }
        Map props = JNDIDispatcher.getAnyContextProperties();
        if (props != null) {
            jndiUrl = (String) props.get(Context.PROVIDER_URL);
            if (jndiUrl != null) {
                return jndiUrl;
            }
        }

        // Last resort, built from the guessed scheme, this host's IP and the guessed port; an
        // unrecognised server gives "???://" plus the IP plus ":0". The port is passed as a String
        // because MessageFormat would otherwise format the number with grouping separators.
        return MessageFormat.format("{0}://{1}:{2}", findJNDIPrefix(), new AgentInfo2().getIp(), String.valueOf(findJNDIPort()));
    }

    /**
     * Get the name of the application server, if there is one.  Uses the servlet context server info,
     * otherwise the main class name.
     * @return String name of the server or "?" if undetermined.
     */
    private static synchronized String findServerInfo() {
        // Computed once under the class lock, then returned from the cache. When VersionUtils
        // reports a minor version above 4 and the agent is not in pure-Java mode, the server info
        // is first taken from a live ServletContext; only the first instance returned is used.
        if (s_serverInfo == null) {
            if (VersionUtils.getMinorVersion() > 4 && !Agent.getInstance().isPureJava()) {
                Set scs = Agent.getInstance().getInstances("javax.servlet.ServletContext");
                if (scs.size() > 0) {
                    ServletContext sc = new ServletContext(scs.iterator().next());
                    s_serverInfo = sc.getServerInfo();
                }
            }
            // If it didn't work, try this.
            if (s_serverInfo == null) {
                // Fallback: a case-insensitive substring match on the main class name picks one of
                // a few fixed server names, and the first matching test wins.
                IAgentInfo info = new AgentInfo2();
                if (info.getMainClass() != null) {
                    if (info.getMainClass().toLowerCase().indexOf("jboss") != -1) {
                        s_serverInfo = "jboss";
                    } else if (info.getMainClass().toLowerCase().indexOf("weblogic") != -1) {
                        s_serverInfo = "weblogic";
                    } else if (info.getMainClass().toLowerCase().indexOf("wsprelauncher") != -1) {
                        s_serverInfo = "websphere";
                    } else if (info.getMainClass().toLowerCase().indexOf("geronimo") != -1) {
                        s_serverInfo = "geronimo";
                    } else if (info.getMainClass().toLowerCase().indexOf("iplanet") != -1) {
                        s_serverInfo = "iplanet";
                    }
                }
            }
            if (s_serverInfo == null) {
                // Marks the server as undetermined, so later calls do not repeat the detection.
                s_serverInfo = "?";
            }
        }
        return s_serverInfo;
    }

    /**
     * Finds the JNDI prefix for the server
     * @return String prefix for the server.
     */
    private static synchronized String findJNDIPrefix() {
        // Matches lowercase substrings of the server info in a fixed order; the first match wins,
        // and several names share one scheme. Because the result is cached, findServerInfo is
        // consulted only on the first call, and its nested synchronized call re-enters the same
        // class lock.
        if (s_jndiPrefix == null) {
            s_serverInfo = findServerInfo();
            if (s_serverInfo != null) {
                String serverInfo = s_serverInfo.toLowerCase();
                if (serverInfo.indexOf("jboss") != -1) {
                    s_jndiPrefix = "jnp";
                } else if (serverInfo.indexOf("weblogic") != -1) {
                    s_jndiPrefix = "t3";
                } else if (serverInfo.indexOf("websphere") != -1) {
                    s_jndiPrefix = "iiop";
                } else if (serverInfo.indexOf("borland") != -1) {
                    s_jndiPrefix = "iiop";
                } else if (serverInfo.indexOf("sap") != -1) {
                    s_jndiPrefix = "iiop";
                } else if (serverInfo.indexOf("iplanet") != -1) {
                    s_jndiPrefix = "iiop";
                } else {
                    s_jndiPrefix = "???";
                }
            } else {
                s_jndiPrefix = "???";
            }
        }
        return s_jndiPrefix;
    }

    /**
     * Finds the JNDI port for the server
     * @return int JNDI port for the server.
     */
    private static synchronized int findJNDIPort() {
        if (s_jndiPort == -1) {
            // Uses the same substring order as findJNDIPrefix, so prefix and port come from the
            // same matched name. Unmatched info, including "?", yields 0, which is cached like any
            // other result.
            s_serverInfo = findServerInfo();
            if (s_serverInfo != null) {
                String serverInfo = s_serverInfo.toLowerCase();
                if (serverInfo.indexOf("jboss") != -1) {
                    s_jndiPort = 1099;
                } else if (serverInfo.indexOf("weblogic") != -1) {
                    s_jndiPort = 7001;
                } else if (serverInfo.indexOf("websphere") != -1) {
                    s_jndiPort = 2809;
                } else if (serverInfo.indexOf("borland") != -1) {
                    s_jndiPort = 1099;
                } else if (serverInfo.indexOf("sap") != -1) {
                    s_jndiPort = 50007;
                } else if (serverInfo.indexOf("iplanet") != -1) {
                    s_jndiPort = 1099;
                } else {
                    s_jndiPort = 0;
                }
            } else {
                s_jndiPort = 0;
            }
        }
        return s_jndiPort;
    }

    /**
     * Searches the cache for a Bound name that matches a class.
     * @param clazz to find.
     * @return String the bound name.
     */
    public static String findBoundName(Class clazz) {
        // Returns the name of the first entry in insertion order, or null. The searches build a
        // list only after adding at least one entry, so a returned list is never empty.
        List names = findBoundNameEntries(clazz);
        return names == null ? null : ((BoundEntry) names.get(0)).getBoundName();
    }

    /**
     * Find a list of bound names for a class.
     * @param clazz to find names.
     * @return List of bound names.
     */
    public static List findBoundNameEntries(Class clazz) {
        // Lookup order: result cache, negative cache, interface match, signature match, then one
        // registry refresh followed by both matches again. A final miss is remembered in
        // s_notFound. initEJB must succeed first because the registry walk reads the EJB types it
        // sets.
        if (!initEJB()) {
            return null;
        }

        List boundNames;

        synchronized (s_classBoundNames) {
            boundNames = (List) s_classBoundNames.get(clazz);
        }
        if (boundNames != null) {
            return boundNames;
        }

        if (s_notFound.contains(clazz)) {
            return null;
        }

        if ((boundNames = searchBoundNames(clazz)) != null) {
            return boundNames;
        }

        // Built with inherited methods, so a class whose superclass supplies the interface methods
        // can still contain a remote interface's declared-method signature.
        Signature beanSig = new Signature(clazz, true);

        if ((boundNames = searchBoundNames(clazz, beanSig)) != null) {
            return boundNames;
        }

        // A refresh fails only when there is no usable factory. In that case the class is not
        // marked not-found, so a later call tries again.
        if (!refreshBoundNames()) {
            return null;
        }

        if ((boundNames = searchBoundNames(clazz)) != null) {
            return boundNames;
        }

        if ((boundNames = searchBoundNames(clazz, beanSig)) != null) {
            return boundNames;
        }

        s_notFound.add(clazz);

        return null;
    }

    /**
     * Repopulates the registries from a live walk inside AccessController.doPrivileged. Existing
     * entries are kept, and new ones are added beside them. The home checks below rely on the EJB
     * types set by initEJB.
     */
    private static boolean refreshBoundNames() {
        return (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String factoryName = getJNDIFactory();
                // False is returned only when no factory is configured or it cannot be loaded.
                // Naming failures during the walk still return true, so the caller goes on to
                // search again.
                if (factoryName == null) {
                    return Boolean.FALSE;
                }
                Class factoryClass = Agent.getInstance().findClass(factoryName);
                if (factoryClass == null) {
                    return Boolean.FALSE;
                }
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                InitialContext ic = null;
                try {
                    Thread.currentThread().setContextClassLoader(factoryClass.getClassLoader());
                    ic = new InitialContext();
                    Set visited = new IdentityHashSet();

                    // Each namespace has its own try, so a failure listing the root still lets the
                    // "java:" walk run. A failure in one binding does not stop the rest.
                    try {
                        NamingEnumeration e = safeListBindings(ic, "");
                        while (e.hasMore()) {
                            javax.naming.Binding binding = (javax.naming.Binding) e.next();
                            if (!visited.add(binding) || (binding.getObject() != null && !visited.add(binding.getObject()))) {
                                continue;
                            }
                            try {
                                addJNDIContext(ic, binding, binding.getName(), visited, 0);
                            } catch (NamingException nex) {
                                // ignore
                            }
                        }
                    } catch (NamingException nex) {
                        // ignore
                    }

                    try {
                        NamingEnumeration e = safeListBindings(ic, "java:");
                        while (e.hasMore()) {
                            javax.naming.Binding binding = (javax.naming.Binding) e.next();
                            if (!visited.add(binding) || (binding.getObject() != null && !visited.add(binding.getObject()))) {
                                continue;
                            }

                            try {
                                addJNDIContext(ic, binding, "java:" + binding.getName(), visited, 0);
                            } catch (NamingException nex) {
                                // ignore
                            }
                        }
                    } catch (NamingException nex) {
                        // ignore
                    }

                    // Cached types that are EJB homes contribute their create method's return type
                    // as a remote class. It is registered under the cached name, keyed both by
                    // class and by its declared-method Signature.
                    for (Iterator i = JNDIDispatcher.cachedTypeList().entrySet().iterator(); i.hasNext();) {
                        Map.Entry e = (Map.Entry) i.next();
                        String name = (String) e.getKey();
                        Class homeClass = (Class) e.getValue();

                        if (homeClass != null &&
                            (s_ejbLocalHomeClass.isAssignableFrom(homeClass) || s_ejbHomeClass.isAssignableFrom(homeClass))) {
                            try {
                                Method create = homeClass.getMethod("create", new Class[0]);
                                Class remoteClass = create.getReturnType();
                                registerBoundName(remoteClass, new Signature(remoteClass, false), name, homeClass);

                            } catch (NoSuchMethodException e1) {
                                // No no-arg create(), use the first create method found
                                Method[] creates = homeClass.getMethods();
                                // getMethods returns methods in no particular order, so when there
                                // are several create overloads, whichever is found first supplies
                                // the remote class.
                                for (int j = 0; j < creates.length; j++) {
                                    if ("create".equals(creates[j].getName())) {
                                        Class remoteClass = creates[j].getReturnType();
                                        registerBoundName(remoteClass, new Signature(remoteClass, false), name, homeClass);
                                        break;
                                    }
                                }
                            }

                        }
                    }
                } catch (NamingException e) {
                    Log.getLogger().error(e.getMessage(), e);
                } finally {
                    if (ic != null) {
                        try {
                            ic.close();
                        } catch (NamingException e) {
                            // ignore
                        }
                    }
                    Thread.currentThread().setContextClassLoader(loader);
                }
                return Boolean.TRUE;
            }
        });
    }

    /**
     * Collects the entries of every registered key that is clazz itself or one of its supertypes;
     * for example, a key Foo matches a query for FooImpl, which implements Foo. The LinkedHashSet
     * drops entries equal by bound name and class name, and order follows HashMap iteration. A hit
     * is cached for clazz; a miss is not.
     */
    private static List searchBoundNames(Class clazz) {
        Set boundNames = null;
        synchronized (s_boundNames) {
            Iterator it = s_boundNames.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                Class ifc = (Class) e.getKey();
                if (ifc.isAssignableFrom(clazz)) {
                    if (boundNames == null) {
                        boundNames = new LinkedHashSet();
                    }
                    boundNames.addAll((Set) e.getValue());
                }
            }
        }
        if (boundNames != null) {
            List list = new ArrayList(boundNames.size());
            list.addAll(boundNames);
            synchronized (s_classBoundNames) {
                s_classBoundNames.put(clazz, list);
            }
            return list;
        }
        return null;
    }

    /**
     * Matches when beanSig's method set includes every method of a registered Signature, so a
     * class can match an interface it has the methods of without declaring it. Each match
     * contributes its one BoundEntry, and a hit is cached under clazz.
     */
    private static List searchBoundNames(Class clazz, Signature beanSig) {
        Set boundNames = null;
        synchronized (s_boundSignatures) {
            Iterator it = s_boundSignatures.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                Signature sig = (Signature) e.getKey();
                if (beanSig.contains(sig)) {
                    if (boundNames == null) {
                        boundNames = new LinkedHashSet();
                    }
                    boundNames.add(e.getValue());
                }
            }
        }
        if (boundNames != null) {
            List list = new ArrayList(boundNames.size());
            list.addAll(boundNames);
            synchronized (s_classBoundNames) {
                s_classBoundNames.put(clazz, list);
            }
            return list;
        }
        return null;
    }

    /**
     * Registry counterpart of the tree walker: it has the same depth limit and visited rules but
     * records interfaces instead of building nodes. A Reference is resolved by its class name
     * through the agent and skipped when that class cannot be found.
     */
    private static void addJNDIContext(Context context, Binding binding, String path, Set visited, int depth)
            throws NamingException {
        if (depth > 3) {
            return;
        }
        if (binding.getObject() instanceof Context) {
            NamingEnumeration e = safeListBindings(context, path);
            while (e.hasMore()) {
                Binding cbinding = (Binding) e.next();
                if (!visited.add(cbinding) || (cbinding.getObject() != null && !visited.add(cbinding.getObject()))) {
                    continue;
                }
                addJNDIContext(context, cbinding, path + "/" + cbinding.getName(), visited, depth + 1);
            }
        } else if (binding.getObject() != null) {
            Class clazz;
            if (binding.getObject() instanceof Reference) {
                String className = ((Reference) binding.getObject()).getClassName();
                clazz = Agent.getInstance().findClass(className);
                if (clazz == null) {
                    return;
                }
            } else {
                clazz = binding.getObject().getClass();
            }
            Class[] ifcs = clazz.getInterfaces();
            if (ifcs.length > 0) {
                // Only the first directly implemented interface is registered generically, without
                // a Signature; other interfaces count only through the EJB and JMS checks below.
                // getInterfaces returns only direct interfaces, so those of superclasses are not
                // seen.
                registerBoundName(ifcs[0], null, path, clazz);
            }
            for (int i = 0; i < ifcs.length; i++) {
                // Needs s_ejbHomeClass set by initEJB. The bound home is asked reflectively for
                // its metadata, and the remote interface it reports is registered with a
                // declared-method Signature. Invocation and access failures skip just this
                // interface.
                if (s_ejbHomeClass.isAssignableFrom(ifcs[i])) {
                    try {
                        Object ejbMetaData = s_getEJBMetaData.invoke(binding.getObject(), new Object[0]);
                        if (ejbMetaData != null) {
                            Class ifc = (Class) s_getRemoteInterfaceClass.invoke(ejbMetaData, new Object[0]);
                            registerBoundName(ifc, new Signature(ifc, false), path, clazz);
                        }
                    } catch (InvocationTargetException e) {
                        // Ignore
                    } catch (IllegalAccessException e) {
                        // Ignore
                    }
                } else if (s_jmsConnectionFactoryClass != null && s_jmsConnectionFactoryClass.isAssignableFrom(ifcs[i]) &&
                        !path.startsWith("java:")) {
                    // JMS connection factories are registered only outside the java: namespace, so
                    // only names outside java: are recorded.
                    registerBoundName(ifcs[i], null, path, clazz);
                }
            }
        }
    }

    private static void registerBoundName(Class keyClass, Signature sig, String boundName, Class boundClass) {
        // Serializable and Remote would be assignable from many classes in searchBoundNames, so
        // they are dropped before anything is stored.
        if (s_ignoreInterfaces.contains(keyClass)) {
            return;
        }
        BoundEntry boundEntry = new BoundEntry(boundName, boundClass.getName(), boundClass);
        synchronized (s_boundNames) {
            Set boundEntryList = (Set) s_boundNames.get(keyClass);
            if (boundEntryList == null) {
                boundEntryList = new LinkedHashSet();
                s_boundNames.put(keyClass, boundEntryList);
            }
            // Set semantics keep one entry per bound name and class name, so repeated refreshes do
            // not duplicate entries.
            boundEntryList.add(boundEntry);
        }

        if (sig != null) {
            synchronized (s_boundSignatures) {
                // put replaces any entry stored under an equal Signature, meaning the same class
                // name.
                s_boundSignatures.put(sig, boundEntry);
            }
        }
    }

    /**
     * Never throws and never returns null: an excluded name or any listing error gives an empty
     * enumeration, so callers can loop on hasMore directly. find matches anywhere in the name; for
     * example, a pattern tmp excludes app/tmp/x. The root listing passes an empty name, so a
     * pattern that matches empty text excludes everything.
     */
    private static NamingEnumeration safeListBindings(Context context, String name) {
        try {
            if (s_jndiExcludes != null) {
                Matcher m = s_jndiExcludes.matcher(name);
                if (m.find()) {
                    return new EmptyNamingEnumeration();
                }
            }
            return context.listBindings(name);
        } catch (Exception e) {
            Log.getLogger().debug("safeListBindings exception: " + e);
            return new EmptyNamingEnumeration();
        }
    }

    /**
     * The result is computed once. s_ejbHomeClass is set only when everything is found; otherwise
     * it stays null, and the check runs again on the next call. This method is synchronized.
     */
    private static synchronized boolean initEJB() {
        // s_ejbLocalHomeClass and s_jmsConnectionFactoryClass are assigned along the way, so they
        // may be set even when this returns false. The JMS type is optional; the three EJB types
        // and both reflective methods are required.
        if (s_ejbHomeClass == null) {
            Class ejbHomeClass = Agent.getInstance().findClass("javax.ejb.EJBHome");
            if (ejbHomeClass == null) {
                return false;
            }
            s_ejbLocalHomeClass = Agent.getInstance().findClass("javax.ejb.EJBLocalHome");
            if (s_ejbLocalHomeClass == null) {
                return false;
            }
            Class ejbMetaDataClass = Agent.getInstance().findClass("javax.ejb.EJBMetaData");
            if (ejbMetaDataClass == null) {
                return false;
            }

            try {
                s_getRemoteInterfaceClass = ejbMetaDataClass.getMethod("getRemoteInterfaceClass", new Class[0]);
                s_getEJBMetaData = ejbHomeClass.getMethod("getEJBMetaData", new Class[0]);
            } catch (NoSuchMethodException nsme) {
                // Can be ignored
            }

            s_jmsConnectionFactoryClass = Agent.getInstance().findClass("javax.jms.ConnectionFactory");

            if (s_getRemoteInterfaceClass == null || s_getEJBMetaData == null) {
                return false;
            }
            s_ejbHomeClass = ejbHomeClass;
        }
        return true;
    }

    /**
     * Method-level fingerprint of a class: a set of method names each joined with the descriptor
     * SignatureUtils.javaToVM builds from its parameter and return types. Equality and hash use
     * only the class name, so two Signatures with the same class name are one map key whatever
     * their method sets.
     */
    private static class Signature {

        private final String signatureClassName;

        private transient Class signatureClass;

        private final Set m_methods = new HashSet();

        public Signature(Class clazz, boolean inherited) {
            signatureClass = clazz;
            signatureClassName = clazz.getName();
            try {
                // When inherited is true, this takes public methods including inherited ones;
                // otherwise it takes declared methods of any visibility, excluding inherited ones.
                Method[] ms = inherited ? clazz.getMethods() : clazz.getDeclaredMethods();
                for (int i = 0; i < ms.length; i++) {
                    m_methods.add(ms[i].getName() + SignatureUtils.javaToVM(ms[i].getParameterTypes(), ms[i].getReturnType()));
                }
            } catch (Throwable t) {
                // Any failure is logged and leaves the set as filled so far, possibly empty.
                Log.getLogger().warn("Error computing signature for " + clazz + ": " + t);
            }
        }

        /**
         * True when every entry of sig is in this set. A smaller set cannot hold a larger one, so
         * the size check returns early. An empty sig is contained in every Signature.
         */
        public boolean contains(Signature sig) {
            if (m_methods.size() < sig.m_methods.size()) {
                return false;
            }
            Iterator i = sig.m_methods.iterator();
            while (i.hasNext()) {
                if (!m_methods.contains(i.next())) {
                    return false;
                }
            }
            return true;
        }

        public String getSignatureClassName() {
            return signatureClassName;
        }

        public Class getSignatureClass() {
            return signatureClass;
        }

        public int hashCode() {
            return signatureClassName.hashCode();
        }

        public boolean equals(Object o) {
            return o == this || o instanceof Signature && ((Signature) o).getSignatureClassName().equals(
                    getSignatureClassName());
        }
    }

    /**
     * Result element holding the JNDI name and class name of a bound object. The Class is
     * transient, so a deserialized copy keeps only the names and returns null from getBoundClass.
     */
    public static class BoundEntry implements Serializable {

        private final String boundName;

        private final String boundClassName;

        private final transient Class boundClass;

        public BoundEntry(String boundName, String boundClassName, Class boundClass) {
            this.boundName = boundName;
            this.boundClassName = boundClassName;
            this.boundClass = boundClass;
        }

        public String getBoundName() {
            return boundName;
        }

        public String getBoundClassName() {
            return boundClassName;
        }

        public Class getBoundClass() {
            return boundClass;
        }

        public String toString() {
            return boundName + ": " + boundClassName;
        }

        /**
         * Equality and hash use only the two names and agree with each other, so entries with the
         * same name and class name from different class loaders collapse in the registry sets.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final BoundEntry that = (BoundEntry) o;

            if (boundClassName != null ? !boundClassName.equals(that.boundClassName) : that.boundClassName != null) {
                return false;
            }
            if (boundName != null ? !boundName.equals(that.boundName) : that.boundName != null) {
                return false;
            }

            return true;
        }

        public int hashCode() {
            int result;
            result = (boundName != null ? boundName.hashCode() : 0);
            result = 31 * result + (boundClassName != null ? boundClassName.hashCode() : 0);
            return result;
        }
    }

    /**
     * Enumeration with no elements, returned by safeListBindings for excluded or failing names;
     * next and nextElement return null rather than throwing.
     */
    private static class EmptyNamingEnumeration implements NamingEnumeration {

        public Object next() throws NamingException {
            return null;
        }

        public boolean hasMore() throws NamingException {
            return false;  // always false
        }

        public void close() throws NamingException {
            // no op
        }

        public boolean hasMoreElements() {
            return false;
        }

        public Object nextElement() {
            return null;
        }
    }

}

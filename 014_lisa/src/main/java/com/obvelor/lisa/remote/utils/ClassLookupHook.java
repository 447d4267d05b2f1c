/*
 * Finds the bytecode of a class, as a URL or as an input stream, from its dotted name, without
 * loading the class through the usual path. findResourceLoader picks a class loader by trying, in
 * order: the loader of an already-loaded java.* class, the classes and loaders cached by
 * ColdSwapper, ColdSwapper's defining loader, the system loader, a per-thread last-hit loader, and
 * the agent's known loaders. findClassURL and findClassStream then ask that loader, and fall back
 * to the system loader chain, the bootstrap path and, if enabled, the loaded class's code source.
 * On the system chain and the agent loader walks, loaders whose getResource is synchronized are
 * skipped through isGetResourceSynchronized. Static flags from Rules and a system property switch
 * lookup, logging, thread monitoring and last-ditch fallbacks, while lookup time and the last
 * stream request are kept for diagnostics.
 */
package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.ColdSwapper;
import com.obvelor.lisa.remote.instrument.Rules;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class ClassLookupHook {
    /**
     * When false, findClassURL and findClassStream return null at once; the Rules key CLASS_LOOKUP
     * defaults to true.
     */
    private static boolean s_classLookup = Rules.getBoolean("CLASS_LOOKUP", true);
    /**
     * Holds, per thread, the agent loader that last resolved a resource in findResourceLoader, so
     * that loader is tried before all agent loaders are scanned again.
     */
    private static final ThreadLocal s_lastResourceLoader = new ThreadLocal();
    private static boolean s_logClassLoads;
    private static boolean s_monitorClassLoadThreads;
    /**
     * Maps each thread to the class name it is looking up, filled only when
     * MONITOR_CLASSLOAD_THREADS is set; weak keys let ended threads drop out, and the synchronized
     * wrapper allows concurrent puts.
     */
    private static final Map s_classLoadMonitor;
    private static String s_lastStreamLookup;
    /**
     * Total milliseconds spent in findResourceLoader, added to in its finally block.
     */
    private static long s_loaderLookupTime;
    /**
     * Cleared for good by isGetResourceSynchronized the first time reflection on a loader throws
     * something other than NoSuchMethodException; after that every loader counts as
     * unsynchronized.
     */
    private static boolean s_checkForSync;
    private static boolean s_lastDitchClassLookup;
    private static final Set s_synchronizingLoaders;

    static {
        // Boolean.valueOf gives true only for "true" in any letter case, so any other value leaves
        // load logging off.
        s_logClassLoads = Boolean.valueOf(System.getProperty("lisa.log.classloads", "false"));
        s_monitorClassLoadThreads = Rules.getBoolean("MONITOR_CLASSLOAD_THREADS", false);
        s_classLoadMonitor = Collections.synchronizedMap(new WeakHashMap());
        s_loaderLookupTime = 0L;
        s_checkForSync = true;
        s_lastDitchClassLookup = Rules.getBoolean("LAST_DITCH_CLASS_LOOKUP", true);
        // Loader class names treated as having a synchronized getResource without any reflection
        // check.
        s_synchronizingLoaders = new HashSet();
        s_synchronizingLoaders.add("org.apache.geronimo.kernel.config.MultiParentClassLoader");
        s_synchronizingLoaders.add("com.caucho.loader.EnvironmentClassLoader");
        s_synchronizingLoaders.add("com.caucho.loader.SystemClassLoader");
    }

    /**
     * Returns the first URL found: from the loader chosen by findResourceLoader, else from the
     * system chain or bootstrap path, else from the code source of the class loaded through that
     * loader. The last step yields the jar or directory location, not the .class entry. For
     * example, "a.b.C" is searched as "a/b/C.class".
     */
    public static URL findClassURL(String className) {
        if (s_classLookup) {
            final String cname = className.replace('.', '/') + ".class";
            ClassLoader loader = findResourceLoader(className);
            if (loader != null) {
                URL u = loader.getResource(cname);
                if (u != null) {
                    return u;
                }
            }
            URL ru = findSystemResource(cname);
            // Runs only when a loader was found; any exception, including a NullPointerException
            // from a class with no code source, is swallowed and null is returned.
            if (s_lastDitchClassLookup && ru == null && loader != null) {
                try {
                    ru = loader.loadClass(className).getProtectionDomain().getCodeSource().getLocation();
                } catch (Exception e) {
                    ;
                }
            }
            return ru;
        } else {
            return null;
        }
    }

    /**
     * Tries, in order: ColdSwapper stub bytes, the chosen loader, the system chain minus
     * synchronized loaders, the bootstrap path, a copy read from the class's code source, and for
     * com.obvelor classes the agent directory. Returns null once every step fails or when lookup
     * is off.
     */
    public static InputStream findClassStream(final String className) {
        if (s_classLookup) {
            // Set before any lookup, so getLastStreamLookup shows a request still in progress even
            // if a later step blocks or throws.
            s_lastStreamLookup = className + " from " + Thread.currentThread().getName();
            // Stub bytecode held by ColdSwapper wins over anything a loader could find.
            byte[] bc = ColdSwapper.getInstance().getStubBytecode(className);
            if (bc != null) {
                return new ByteArrayInputStream(bc);
            }
            final String cname = className.replace('.', '/') + ".class";
            final ClassLoader loader = findResourceLoader(className);
            if (loader != null) {
                if (s_logClassLoads) {
                    System.out.println("[" + Thread.currentThread().getName() + "] ClassUtils.findClassStream(" + className + ") with " + loader.getClass().getName());
                }
                InputStream is = loader.getResourceAsStream(cname);
                if (is != null) {
                    return is;
                }
            }
            if (s_logClassLoads) {
                System.out.println("[" + Thread.currentThread().getName() + "] ClassUtils.findClassStream(" + className + ") with null");
            }
            // These two class names get no system or bootstrap fallback and return null once the
            // chosen loader fails.
            if (!"java.net.URLStreamHandler".equals(className) && !"java.net.UnknownContentHandler".equals(className)) {
                ClassLoader system = ClassLoader.getSystemClassLoader();
                if (system == null) {
                    return ClassLoader.getSystemResourceAsStream(cname);
                } else {
                    // The loop stops at the loader whose parent is null, so that topmost loader is
                    // never asked here; with a chain app -> platform -> null only app is queried,
                    // and the bootstrap path is reached by the reflective call below.
                    for (ClassLoader c = system; c.getParent() != null; c = c.getParent()) {
                        if (!isGetResourceSynchronized(c)) {
                            InputStream is = c.getResourceAsStream(cname);
                            if (is != null) {
                                return is;
                            }
                        }
                    }

                    // Fall back to the bootstrap class path via the JDK-internal lookup
                    try {
                        // getBootstrapResource is a private static JDK method; if it is missing or
                        // the call fails with one of the caught exceptions, the lookup moves on to
                        // the last-ditch step.
                        Method getBootstrapResource = ClassLoader.class.getDeclaredMethod("getBootstrapResource", String.class);
                        getBootstrapResource.setAccessible(true);
                        URL url = (URL) getBootstrapResource.invoke((Object) null, cname);
                        if (url != null) {
                            try {
                                return url.openStream();
                            } catch (IOException e) {
                                ;
                            }
                        }
                    } catch (NoSuchMethodException e) {
                        ;
                    } catch (IllegalAccessException e) {
                        ;
                    } catch (InvocationTargetException e) {
                        ;
                    } catch (NullPointerException e) {
                        ;
                    }

                    // Loads the class through the chosen loader, then reads its .class bytes from
                    // a temporary URLClassLoader over its code source. The bytes are copied fully
                    // into memory, so the stream and the temporary loader can both be closed
                    // before the result is returned.
                    if (s_lastDitchClassLookup && loader != null) {
                        try {
                            // doPrivileged runs the lookup with this code's own permissions when a
                            // security manager is active; any failure falls through to the next
                            // step.
                            InputStream is = (InputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                                public Object run() throws ClassNotFoundException, IOException {
                                    URL u = loader.loadClass(className).getProtectionDomain().getCodeSource().getLocation();
                                    URLClassLoader ucl = new URLClassLoader(new URL[]{u});
                                    try {
                                        InputStream in = ucl.getResourceAsStream(cname);
                                        if (in == null) {
                                            return null;
                                        }
                                        try {
                                            return new ByteArrayInputStream(in.readAllBytes());
                                        } finally {
                                            in.close();
                                        }
                                    } finally {
                                        ucl.close();
                                    }
                                }
                            });
                            if (is != null) {
                                return is;
                            }
                        } catch (Exception e) {
                            ;
                        }
                    }

                    // As a last step, agent classes are searched for under the agent directory
                    // given as a file URL, and that result is returned even when it is null.
                    if (className.startsWith("com.obvelor.")) {
                        try {
                            InputStream is = (InputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                                public Object run() throws ClassNotFoundException, MalformedURLException {
                                    URL u = new URL("file://" + Agent.getInstance().getAgentDir());
                                    return new URLClassLoader(new URL[]{u}).getResourceAsStream(cname);
                                }
                            });
                            return is;
                        } catch (Exception e) {
                            Log.getLogger().error("", e);
                        }
                    }

                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the loader that can see the class file, or null. Each agent loader that throws is
     * skipped, so one bad loader does not end the scan. The lookup time is added to
     * s_loaderLookupTime on every exit path.
     */
    public static ClassLoader findResourceLoader(String className) {
        long start = System.currentTimeMillis();
        try {
            if (s_monitorClassLoadThreads) {
                s_classLoadMonitor.put(Thread.currentThread(), className);
            }

            Class clazz = null;
            // java.* names are resolved with Class.forName. A bootstrap class such as
            // "java.lang.String" has a null loader, and that null is returned, which sends callers
            // straight to their system and bootstrap fallbacks.
            if (className.startsWith("java.")) {
                try {
                    clazz = Class.forName(className);
                } catch (Exception e) {
                    ;
                } catch (NoClassDefFoundError e) {
                    ;
                }

                if (clazz != null) {
                    return clazz.getClassLoader();
                }
            }

            // Takes the first cached class of that name; if several exist, which one wins depends
            // on the set's iteration order.
            Set classSet = ColdSwapper.getInstance().getClassCache(className);
            if (!classSet.isEmpty()) {
                clazz = (Class) classSet.iterator().next();
            }

            if (clazz != null) {
                return clazz.getClassLoader();
            } else {
                Set loaderSet = ColdSwapper.getInstance().getLoadersByName(className);
                if (!loaderSet.isEmpty()) {
                    return (ClassLoader) loaderSet.iterator().next();
                } else {
                    String cname = className.replace('.', '/') + ".class";
                    ClassLoader dl = ColdSwapper.getDefiningLoader();
                    URL url;
                    if (dl != null) {
                        url = dl.getResource(cname);
                        if (url != null) {
                            return dl;
                        }
                    }

                    // The system loader is returned only when the resource is visible on the
                    // system chain or bootstrap path and the system loader's own getResource is
                    // not synchronized.
                    if (findSystemResource(cname) != null) {
                        ClassLoader loader = ClassLoader.getSystemClassLoader();
                        if (loader != null && !isGetResourceSynchronized(loader)) {
                            return loader;
                        }
                    }

                    ClassLoader lastResourceLoader = (ClassLoader) s_lastResourceLoader.get();
                    if (lastResourceLoader != null) {
                        url = lastResourceLoader.getResource(cname);
                        if (url != null) {
                            return lastResourceLoader;
                        }
                    }

                    ClassLoader[] loaders = Agent.getInstance().getClassLoaders();

                    for (int i = 0; i < loaders.length; ++i) {
                        try {
                            boolean isSynchronized = false;

                            ClassLoader c;
                            // Walks each agent loader's parent chain, except the topmost loader;
                            // one synchronized loader anywhere in it rules out this agent loader,
                            // since its getResource would delegate up the chain.
                            for (c = loaders[i]; c.getParent() != null; c = c.getParent()) {
                                if (isGetResourceSynchronized(c)) {
                                    isSynchronized = true;
                                    break;
                                }
                            }

                            if (!isSynchronized) {
                                url = loaders[i].getResource(cname);
                                if (url != null) {
                                    // Remembers the hit for this thread, so the next lookup on it
                                    // tries this loader first.
                                    s_lastResourceLoader.set(loaders[i]);
                                    ClassLoader found = loaders[i];
                                    return found;
                                }
                            }
                        } catch (Throwable e) {
                            ;
                        }
                    }

                    return null;
                }
            }
        } finally {
            s_loaderLookupTime += System.currentTimeMillis() - start;
        }
    }

    /**
     * Returns the URL for a resource path from the system chain, stopping below its topmost
     * loader, then from the bootstrap path through the same reflective call as findClassStream; it
     * returns null if that call fails.
     */
    private static URL findSystemResource(String cname) {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (system == null) {
            return ClassLoader.getSystemResource(cname);
        } else {
            for (ClassLoader c = system; c.getParent() != null; c = c.getParent()) {
                if (!isGetResourceSynchronized(c)) {
                    URL url = c.getResource(cname);
                    if (url != null) {
                        return url;
                    }
                }
            }

            try {
                Method getBootstrapResource = ClassLoader.class.getDeclaredMethod("getBootstrapResource", String.class);
                getBootstrapResource.setAccessible(true);
                return (URL) getBootstrapResource.invoke((Object) null, cname);
            } catch (NoSuchMethodException e) {
                return null;
            } catch (IllegalAccessException e) {
                return null;
            } catch (InvocationTargetException e) {
                return null;
            }
        }
    }

    /**
     * Returns true when the loader's class is in the known list, or when the public getResource
     * found by getMethod, which may be inherited, is declared synchronized. A missing method
     * counts as not synchronized.
     */
    private static boolean isGetResourceSynchronized(ClassLoader c) {
        if (s_checkForSync) {
            if (s_synchronizingLoaders.contains(c.getClass().getName())) {
                return true;
            } else {
                try {
                    Method getResource = c.getClass().getMethod("getResource", String.class);
                    return Modifier.isSynchronized(getResource.getModifiers());
                } catch (NoSuchMethodException e) {
                    return false;
                } catch (Exception e) {
                    Log.getLogger().warn("Disabling ClassLoader.getResource sync check due to " + e + "...");
                    s_checkForSync = false;
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    public static boolean useClassLookup() {
        return s_classLookup;
    }

    public static long getLoaderLookupTime() {
        return s_loaderLookupTime;
    }

    public static String getLastStreamLookup() {
        return s_lastStreamLookup;
    }

    /**
     * Returns the live synchronized map, not a copy; iterating it needs a lock on the map itself.
     */
    public static Map getLastMonitored() {
        return s_classLoadMonitor;
    }
}

package com.obvelor.lisa.remote.instrument;

import com.obvelor.javassist.CannotCompileException;
import com.obvelor.javassist.ClassClassPath;
import com.obvelor.javassist.ClassPool;
import com.obvelor.javassist.CtBehavior;
import com.obvelor.javassist.CtClass;
import com.obvelor.javassist.CtConstructor;
import com.obvelor.javassist.CtMethod;
import com.obvelor.javassist.LoaderClassPath;
import com.obvelor.javassist.Modifier;
import com.obvelor.javassist.NotFoundException;
import com.obvelor.javassist.bytecode.CodeAttribute;
import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.ConnectionDispatcher;
import com.obvelor.lisa.remote.transactions.extensions.WebExtensions;
import com.obvelor.lisa.remote.utils.ClassNode;
import com.obvelor.lisa.remote.utils.ClassUtils;
import com.obvelor.lisa.remote.utils.DebugMap;
import com.obvelor.lisa.remote.utils.IntThreadLocal;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.vse.VSEDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

public class ColdSwapper {

    public static boolean DEACTIVATED = false;

    /**
     * Lazily creates the shared instance. checkThreshold relies on this singleton existing before
     * any compilation runs.
     */
    public static synchronized ColdSwapper getInstance() {
        if (s_coldSwapper == null) {
            s_coldSwapper = new ColdSwapper(true);
        }

        return s_coldSwapper;
    }

    public ColdSwapper(boolean inProc) {
        // When TIBCO_HOME is set, com.obvelor.* is prepended to OSGi boot delegation, keeping any
        // existing value after a comma. Bundles can then resolve the agent classes that the
        // injected code calls.
        if (System.getProperty("TIBCO_HOME") != null) {
            String bootdel = System.getProperty("org.osgi.framework.bootdelegation");
            System.setProperty("org.osgi.framework.bootdelegation", "com.obvelor.*" + (bootdel != null ? ("," + bootdel) : ""));
        }

        // make sure we have a static reference
        TransactionDispatcher.class.getName();
        VSEDispatcher.class.getName();

    }

    public Map getClassLoaderCache() {
        return m_classLoaderCache;
    }

    public Map getClassCache() {
        return m_classCache;
    }

    /**
     * Returns a fresh snapshot copy, so callers may iterate without holding the cache lock. The
     * result is empty when nothing is cached or the only reference was cleared.
     */
    public Set getClassCache(String clazz) {
        Set ret;

        synchronized (m_classCache) {
            Object wrOrMap = m_classCache.get(clazz);
            ret = new HashSet();

            if (wrOrMap instanceof WeakReference) {
                Class cl = (Class) ((WeakReference) wrOrMap).get();

                if (cl != null) {
                    ret.add(cl);
                }
            } else if (wrOrMap instanceof Map) {
                ret.addAll(((Map) wrOrMap).keySet());
            }
        }

        return ret;
    }

    public void setLoaderByName(String clazz, ClassLoader cl) {
        // Names arrive either in internal form (a/b/C) or dotted, and both are normalised to
        // dotted form.
        clazz = clazz.replaceAll("/", ".");

        if (clazz.startsWith("sun.reflect.GeneratedSerializationConstructorAccessor")) {
            return; // ignore these
        }

        synchronized (m_loadersByName) {
            Object prev = m_loadersByName.get(clazz);

            if (prev == null) {
                m_loadersByName.put(clazz, new WeakReference(cl));
            } else if (prev instanceof WeakReference) {
                ClassLoader pcl = (ClassLoader) ((WeakReference) prev).get();
                Map loaderMap = new WeakHashMap();
                loaderMap.put(pcl, Boolean.TRUE);
                loaderMap.put(cl, Boolean.TRUE);
                m_loadersByName.put(clazz, loaderMap);
            } else if (prev instanceof Map) {
                ((Map) prev).put(cl, Boolean.TRUE);
            }
        }
    }

    public Set getLoadersByName(String clazz) {
        Set ret;

        synchronized (m_loadersByName) {
            Object wrOrMap = m_loadersByName.get(clazz);
            ret = new HashSet();

            if (wrOrMap instanceof WeakReference) {
                ClassLoader cl = (ClassLoader) ((WeakReference) wrOrMap).get();

                if (cl != null) {
                    ret.add(cl);
                }
            } else if (wrOrMap instanceof Map) {
                ret.addAll(((Map) wrOrMap).keySet());
            }
        }

        return ret;
    }

    public ClassNode getClassesRoot() {
        return m_classesRoot;
    }

    public String getLastLoaded() {
        return m_lastLoaded;
    }

    public String getLastInspected() {
        return m_lastInspected;
    }

    public Map getLastMonitored() {
        return m_classLoadMonitor;
    }

    public boolean hasAWT() {
        return m_hasAWT;
    }

    /*
     * Forces a class to load. Logs an error if the class is not found
     */
    public static void forceClassLoad(String className) {
        if (DEACTIVATED) {
            return;
        }

        try {
            Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            Log.getLogger().error("forceClassLoad " + className, e);
        }
    }

    /* Cache a class that has been loaded by this */
    public void cacheClass(Class clazz) {
        if (DEACTIVATED) {
            return;
        }

        if (clazz != null) {
            if (clazz.getName().startsWith("sun.reflect.GeneratedSerializationConstructorAccessor")) {
                return; // ignore these
            }

            try {
                // cache the class
                synchronized (m_classCache) {
                    // An entry holds a single WeakReference until a second class of the same name
                    // appears, as with two loaders. It then becomes a WeakHashMap set, so the
                    // classes stay collectable.
                    Object prev = m_classCache.get(clazz.getName());

                    if (prev == null) {
                        m_classCache.put(clazz.getName(), new WeakReference(clazz));
                    } else if (prev instanceof WeakReference) {
                        Class pclazz = (Class) ((WeakReference) prev).get();
                        Map classMap = new WeakHashMap();
                        classMap.put(pclazz, Boolean.TRUE);
                        classMap.put(clazz, Boolean.TRUE);
                        m_classCache.put(clazz.getName(), classMap);
                    } else if (prev instanceof Map) {
                        ((Map) prev).put(clazz, Boolean.TRUE);
                    }
                }

                // Any NPE while caching is treated as fatal and ends the JVM with status 1.
                setLoaderByName(clazz.getName(), clazz.getClassLoader());
            } catch (NullPointerException npe) {
                npe.printStackTrace();
                System.err.println("Exception occurred while caching " + clazz.getName() + ". Exiting...");
                System.exit(1);
            }

            ClassLoader cl = clazz.getClassLoader();

            if (cl != null) {
                m_classLoaderCache.put(cl, Boolean.TRUE);
            }

            if (s_cacheBytecode) {
                // re-key the cached bytecode, which was stored under the
                // bootstrap key, by the class's actual loader
                Map smap = (Map) m_staticBytecode.get(clazz.getName());

                if (smap != null) {
                    Object bytecode = smap.remove(m_bootstrapKey);
                    smap.put(cl, bytecode);
                }
            }
        }
    }

    /* Cache the bytecode used to define a class that has been loaded by this */
    public void cacheByteCode(ClassLoader cl, String name, byte[] bytecode) {
        if (s_cacheBytecode) {
            Map smap = (Map) m_staticBytecode.get(name);

            if (smap != null) {
                smap.put(cl, bytecode);
            }
        }
    }

    public void setSuspended(boolean suspended) {
        m_suspended = suspended;
    }

    public void setLocalSuspended(boolean suspended) {
        m_localSuspended.set(suspended ? Boolean.TRUE : Boolean.FALSE);
    }

    public void setLookForMain(boolean lookForMain) {
        m_lookForMain = lookForMain;
    }

    public void recordClass(String className, int modifiers) {
        if (className.startsWith("sun.reflect.GeneratedSerializationConstructorAccessor")) {
            return;// ignore these
        }

        m_classesRoot.addPath(className, modifiers);
    }

    public CtClass getProxyBytecode(String clazz) {
        return (CtClass) m_proxyBytecode.get(clazz);
    }

    public byte[] getStubBytecode(String clazz) {
        return (byte[]) (byte[]) m_stubBytecode.get(clazz);
    }

    public Map getClassMap() {
        return m_staticBytecode;
    }

    public Map getClassMap(String clazz) {
        return (Map) m_staticBytecode.get(clazz);
    }

    public byte[] transform(byte[] input) throws IOException, CannotCompileException, NotFoundException {
        return transform(input, null);
    }

    public byte[] transform(byte[] input, ClassLoader loader) throws IOException, CannotCompileException, NotFoundException {
        return transform(input, loader, null);
    }

    /**
     * Instruments the given class bytecode. It's called once per class load. Returns the input unchanged when the
     * class is excluded or an error occurs.
     */
    public byte[] transform(byte[] input, ClassLoader loader, String name) throws IOException, CannotCompileException, NotFoundException {
        if (DEACTIVATED) {
            return input;
        }

        // The global flag and the per-thread flag both pass bytecode through untouched. The
        // per-thread flag lets a thread load classes without instrumenting them itself.
        if (m_suspended || m_localSuspended.get() == Boolean.TRUE) {
            return input;
        }

        String cname = null;
        long start = System.currentTimeMillis();
        boolean counted = false;

        try {
            // The defining loader is stored per thread, and it is set even when the class is
            // excluded below.
            setDefiningLoader(loader);

            // class name
            String ename = (name == null) ? ClassUtils.readName(input) : name;

            // short circuit
            if (RulesInternal.exclude(ename)) {
                return input;
            }

            // trap recursive
            if (s_transformDepth.get() > 10) {
                System.err.println("Warning: Max Transform Depth (10) exceeded while loading " + ename + ". Stack was:");

                return input;
            }

            s_transformDepth.increment();
            // Marks this call as counted, so the finally block decrements only when the increment
            // actually happened. Early returns above must not unbalance the depth.
            counted = true;

            // set up bootstrap
            ClassPool pool = ClassPool.getDefault();
            ClassLoader currentLoader = null;

            // fall back to a privileged call if the context class loader
            // can't be read directly
            try {
                currentLoader = Thread.currentThread().getContextClassLoader();
            
            } catch (SecurityException e) {
                currentLoader = (ClassLoader) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            return Thread.currentThread().getContextClassLoader();
                        }
                    });
            }

            boolean addLoader = false;
            // Loaders are tracked by hashCode. Two distinct loaders with the same hash are treated
            // as one, and the second is never added to the pool.
            if ((m_loaders != null) && (currentLoader != null)) {

                synchronized (m_loaders) {
                    addLoader = !m_loaders.contains(new Integer(currentLoader.hashCode()));
                }
            }

            // add each context loader to the pool's class path only once
            if (addLoader) {
                pool.appendClassPath(new LoaderClassPath(currentLoader));

                Integer loaderHash = new Integer(currentLoader.hashCode());

                synchronized (m_loaders) {
                    m_loaders.add(loaderHash);
                }
            }

            // The parsed class lives in the shared default pool. Later steps read and edit this
            // same CtClass, and it stays there unless detached below.
            CtClass cc = pool.makeClass(new ByteArrayInputStream(input), false);
            cname = cc.getName();

            s_totalParseTime += (System.currentTimeMillis() - start);

            // record this for posterity's sake
            m_lastLoaded = cname + " from " + Thread.currentThread().getName();

            // The logger is created only once a non-JDK class loads, so logging is not set up
            // while core classes are still loading.
            if ((s_logger == null) && !cname.startsWith("sun") && !cname.startsWith("java")) {
                s_logger = Log.getLogger(ColdSwapper.class.getName());
            }

            if (s_logger != null) {
                ((Log) s_logger).dev("Inspecting " + cname + "...");
            }

            if ("java.awt.EventDispatchThread".equals(cname)) {
                m_hasAWT = true;
            }

            // short circuit here if this guy is excluded
            if (RulesInternal.exclude(cc.getName())) {
                return input;
            }

            // record the main class and its arguments
            if (m_lookForMain) {
                try {
                    CtMethod main = cc.getDeclaredMethod("main");
                    if (Modifier.isPublic(main.getModifiers()) && Modifier.isStatic(main.getModifiers()) && (main.getReturnType() == CtClass.voidType) && (main.getParameterTypes().length == 1) && main.getParameterTypes()[0].isArray()) {
                        // special case for the webMethods server main
                        if ("com.wm.app.server.Main".equals(cc.getName()) && (com.obvelor.lisa.remote.utils.VersionUtils.getMinorVersion() < 5)) {
                            ThreadUtils.setMainAndArgs(cc.getName(), new String[] {});
                        } else {
                            try {
                                timedInsertBefore(main, "com.obvelor.lisa.remote.utils.ThreadUtils.setMainAndArgs(\"" + cc.getName() + "\", (String[]) $1);");
                            } catch (Exception e) {
                                Log.getLogger().error("main", e);
                            }
                        }
                    }
                } catch (Exception e) {
                    // don't worry about it
                }
            }

            //  Need to check for package level and still make sure bootstrap stuff happens.
            String ccpackage = cc.getName();
            int cidx = ccpackage.lastIndexOf('.');
            // For example, com.a.B becomes com.a.* and a default-package class becomes *. Package
            // rules are then checked against this pattern.
            ccpackage = (cidx > -1) ? (ccpackage.substring(0, ccpackage.lastIndexOf('.')) + ".*") : "*";

            if (Rules.hasExclude(ccpackage, "*", "*") && !Rules.hasInclude(ccpackage, "*", "*")) {
                // toBytecode freezes the class, which is acceptable because this path returns
                // without further edits.
                return cc.toBytecode();
            }

            if (Rules.hasFullExclude(cc.getName()) && !Rules.hasFullInclude(cc.getName()) && !Rules.hasInclude(ccpackage, "*", "*") && !Rules.hasInclude(cc.getName(), "*", "*")) {
                return cc.toBytecode();
            }

            m_lastInspected = cname + " from " + Thread.currentThread().getName();

            if (s_monitorClassLoadThreads) {// record which class each thread is loading
                m_classLoadMonitor.put(Thread.currentThread(), cname);
            }

            // don't detach or we might lose some stuff,
            // which is useful given we cache here...
            cc.stopPruning(true);

            // now make the changes
            Boolean transformed = s_enableColdInstrumentation ? (Boolean) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() {
                            boolean transformed = transformByHierarchy(cc);
                            transformed |= transformByPackage(cc);

                            return transformed;
                        }
                    })
                : Boolean.FALSE;

            // stow the proxy or stub
            if (com.obvelor.lisa.remote.utils.VersionUtils.getMinorVersion() > 4) {// proxies enabled
                if (ClassUtils.isProxyClass(cc.getName())) {
                    m_proxyBytecode.put(cc.getName(), cc);
                }
            }

            // A stub is cached once, as first seen. toBytecode freezes the class, so it is
            // defrosted for the final toBytecode below.
            if (ClassUtils.isStub(cc.getName()) && !m_stubBytecode.containsKey(cc.getName())) {
                try {
                    m_stubBytecode.put(cc.getName(), cc.toBytecode());
                    cc.defrost(); // warm it up again
                } catch (Exception e) {
                    Log.getLogger().warn("Error caching stub " + cc.getName() + ": " + e);
                }
            }

            // return the bytecode
            byte[] ret = cc.toBytecode();
            // The class is defrosted so the pooled CtClass can be modified again when it is
            // reused.
            cc.defrost(); // warm it up again

            // Unchanged classes are detached to free pool memory unless CACHE_POOL is set. Changed
            // classes are kept and their bytes stored under the bootstrap key until cacheClass
            // learns the real loader.
            if (!transformed) {
                // drop it from the pool
                if (!s_cachePool) {
                    cc.detach();
                }
            } else if (s_cacheBytecode) {
                Map smap = (Map) m_staticBytecode.get(cname);

                if (smap == null) {
                    m_staticBytecode.put(cname, smap = new WeakHashMap());
                }

                smap.put(m_bootstrapKey, ret);
            }

            return ret;
        } catch (RuntimeException e) {
            // A wrapped NotFoundException means a referenced type could not be resolved. It is
            // only warned about, and the class loads unchanged. Every failure path returns the
            // original bytes so class loading never fails because of this code.
            if (e.getCause() instanceof NotFoundException) {
                // sometimes ignore this
                if (s_logger != null) {
                    ((Log) s_logger).warn(e.getCause().getMessage() + " while intrumenting " + ((cname != null) ? cname : name));
                }

                return input;
            }

            System.err.println("General error for " + ((cname != null) ? cname : name));
            e.printStackTrace();

            return input;
        } catch (ClassCircularityError e) {
            // Errors naming this javassist class are expected during the agent's own bootstrap and
            // are not printed.
            if (!"com/obvelor/javassist/bytecode/LocalVariableAttribute".equals(e.getMessage())) {
                System.err.println("Circular dependency for " + ((cname != null) ? cname : name) + " [" + e.getMessage() + "]");
                e.printStackTrace();
            }

            return input;
        } catch (LinkageError e) {
            if (!"com/obvelor/javassist/bytecode/LocalVariableAttribute".equals(e.getMessage())) {
                System.err.println("Linkage error for " + ((cname != null) ? cname : name) + " [" + e.getMessage() + "]");
                e.printStackTrace();
            }

            return input;
        } catch (Throwable t) {
            System.err.println("General error for " + ((cname != null) ? cname : name));
            t.printStackTrace();

            return input;
        } finally {
            // decrement for proper nesting
            if (counted) {
                s_transformDepth.decrement();
            }

            // Hook time covers the whole call, including excluded and failed classes, and parse
            // time is included in it.
            s_totalHookTime += (System.currentTimeMillis() - start);
        }
    }

    /* Look through the given classes hierarchy */
    private boolean transformByHierarchy(CtClass cc) {
        // get the methods to hook
        Set iMethods = new HashSet();
        Set vMethods = new HashSet();
        Map sMethods = new HashMap();
        String trackName = null;

        boolean isProxy = cc.getName().startsWith("$Proxy");
        boolean isClassLoader = false;
        boolean isDriver = false;
        boolean isCPDS = false;
        boolean isXADS = false;
        boolean isSessionContext = false;
        boolean isEntityContext = false;

        // force a cloned copy of the map to avoid ConcurrentModificationExceptions
        Map clone;

        synchronized (Rules.getIntercepts()) {
            clone = new HashMap(Rules.getIntercepts());
        }

        // get interfaces for proxy classes
        if (isProxy) {
            try {
                // look for exclusions of proxy
                // interfaces and short circuit
                CtClass[] mainIfcs = cc.getInterfaces();

                for (int i = 0; i < mainIfcs.length; i++) {
                    if (RulesInternal.exclude(mainIfcs[i].getName())) {
                        return false;
                    }
                }

                // add the first interface if we have
                // one, for non-annotated proxies
                if (mainIfcs.length > 0) {
                    // Only the first interface is inspected for annotations, so rules on a later
                    // interface of a proxy are not seen.
                    CtClass mainIfc = cc.getInterfaces()[0];

                    if (!mainIfc.getName().startsWith("java") && !RulesInternal.exclude(mainIfc.getName())) { // skip standard JDK
                        String[] annotations = mainIfc.getAnnotationsNames();
                        String iannotation = null;
                        String vannotation = null;

                        for (int j = 0; j < annotations.length; j++) {
                            String annotation = annotations[j];
                            int pidx = annotation.indexOf('(');

                            // Annotation names may carry arguments, as in Foo(x=1), so only the
                            // part before '(' is used as the lookup key.
                            if (pidx != -1) {
                                annotation = annotation.substring(0, pidx);
                            }

                            if (clone.containsKey(annotation)) {
                                iannotation = annotation;
                            }

                            if (Rules.getVirtualizes().containsKey(annotation)) {
                                vannotation = annotation;
                            }
                        }

                        if (iannotation != null) {
                            Log.getLogger().dev("Added from annotation: " + iannotation);
                            iMethods.addAll((Set) clone.get(iannotation));
                        }

                        if (vannotation != null) {
                            Log.getLogger().dev("Added from annotation: " + vannotation);

                            // manually add everything and stuff it
                            CtMethod[] dms = mainIfc.getDeclaredMethods();

                            for (int k = 0; k < dms.length; k++) {
                                if (!Modifier.isPrivate(dms[k].getModifiers())) {
                                    vMethods.add(new MethodInfo(cc.getName(), dms[k].getName(), dms[k].getSignature()));
                                }
                            }

                            Rules.addVClass(cc.getName());
                        }
                    }
                }
            } catch (NotFoundException e) {
                // ignore
            } catch (ClassNotFoundException e) {
                // ignore
            }
        }

        long start = System.currentTimeMillis();

        // instrument the main class or anything in the parent hierarchy
        Set parentsBranch = ClassUtils.getParentsBranch(cc);

        s_totalLookupTime += (System.currentTimeMillis() - start);

        Iterator i = parentsBranch.iterator();

        while (i.hasNext()) {
            CtClass c = (CtClass) i.next();
            String cname = c.getName();

            // record some things
            isDriver |= "java.sql.Driver".equals(cname);
            isCPDS |= "javax.sql.ConnectionPoolDataSource".equals(cname);
            isXADS |= "javax.sql.XADataSource".equals(cname);
            isSessionContext |= "javax.ejb.SessionContext".equals(cname);
            isEntityContext |= "javax.ejb.EntityContext".equals(cname);
            isClassLoader |= "java.lang.ClassLoader".equals(cname);

            if (clone.containsKey(cname)) {
                iMethods.addAll((Set) clone.get(cname));
            }
            // try annotations if supported
            else {
                try {
                    if (!isProxy && !cname.startsWith("java") && !cname.startsWith("sun") && !cname.startsWith("com.sun")) {
                        String[] annotations = c.getAnnotationsNames();
                        String iannotation = null;
                        String vannotation = null;

                        for (int j = 0; j < annotations.length; j++) {
                            String annotation = annotations[j];
                            int pidx = annotation.indexOf('(');

                            if (pidx != -1) {
                                annotation = annotation.substring(0, pidx);
                            }

                            if (clone.containsKey(annotation)) {
                                iannotation = annotation;
                            }

                            if (Rules.getVirtualizes().containsKey(annotation)) {
                                vannotation = annotation;
                            }
                        }

                        if (iannotation != null) {
                            Log.getLogger().dev("Added from annotation: " + iannotation);
                            iMethods.addAll((Set) clone.get(iannotation));
                        }

                        if (vannotation != null) {
                            Log.getLogger().dev("Added from annotation: " + vannotation);

                            // manually add everything and stuff it
                            CtMethod[] dms = c.getDeclaredMethods();

                            for (int k = 0; k < dms.length; k++) {
                                if (!Modifier.isPrivate(dms[k].getModifiers())) {
                                    vMethods.add(new MethodInfo(cc.getName(), dms[k].getName(), dms[k].getSignature()));
                                }
                            }

                            Rules.addVClass(cc.getName());
                        }
                    }
                } catch (ClassNotFoundException cnfe) {
                    // the annotation class could not be found; ignore
                }
            }

            // track if we should have a constructor wrapped in this class
            if (Rules.getTracks().contains(cname)) {
                trackName = cname;
            }

            // is cc virtualized?
            if (Rules.getVirtualizes().containsKey(cname))
             {
                // instrument all non-private methods
                CtMethod[] dms = cc.getDeclaredMethods();
                Set vs = (Set) Rules.getVirtualizes().get(cname);

                for (int k = 0; k < dms.length; k++) {
                    if (!Modifier.isPrivate(dms[k].getModifiers())) {
                        // select the appropriate MethodInfo(s)
                        boolean virtualize = (vs == null);

                        if (vs != null) {
                            for (Iterator it = vs.iterator(); it.hasNext();) {
                                MethodInfo mi = (MethodInfo) it.next();
                                virtualize |= (mi.getMethod().equals("*") || mi.getMethod().equals(dms[k].getName())) && (mi.getSignature().equals("*") || mi.getSignature().equals(dms[k].getSignature()));
                            }
                        }

                        if (virtualize) {
                            vMethods.add(new MethodInfo(cc.getName(), dms[k].getName(), dms[k].getSignature()));
                        }
                    }
                }

                Rules.addVClass(cc.getName());
            }

            // is this a session track class?
            if (Rules.getSessionTrackers().containsKey(cname)) {
                Object[] sTrack = (Object[]) (Object[]) Rules.getSessionTrackers().get(cname);
                // When several ancestors map the same MethodInfo, the later one in the iteration
                // overwrites the earlier.
                sMethods.put(sTrack[0], new Object[] { sTrack[1], sTrack[2] });
            }
        }

        if (trackName != null) {
            try {
                trackConstructor(cc, trackName);
            } catch (Exception ex) {
                Log.getLogger().error(trackName + " (" + cc.getName() + ")", ex);
            }
        }

        // now instrument the methods based on what we found
        for (Iterator it = iMethods.iterator(); it.hasNext();) {
            MethodInfo mi = (MethodInfo) it.next();

            // Delayed rules are skipped during cold instrumentation.
            if (mi.isDelay()) {
                continue;
            }

            try {
                if ("*".equals(mi.getMethod())) {
                    instrumentAllMethods(mi.getDispatcher(), mi.getClassName(), cc, 1, mi.getMinCodeLength(), mi.getMinCodeVars());
                } else if ("<init>".equals(mi.getMethod())) {
                    instrumentConstructor(cc, mi, 1);
                } else if ("*".equals(mi.getSignature())) {
                    instrumentAllMethodsByName(mi.getDispatcher(), mi.getClassName(), cc, mi.getMethod(), 1, mi.getMinCodeLength(), mi.getMinCodeVars());
                } else {
                    instrumentMethod(cc, mi, 1);
                }
            } catch (CannotCompileException cex) {
                Log.getLogger().warn("Unable to instrument " + mi.toString() + "(" + cc.getName() + "): " + cex.toString());
            } catch (NotFoundException nfex) {
                Log.getLogger().warn("Unable to instrument " + mi.toString() + "(" + cc.getName() + "): " + nfex.toString());
            } catch (RuntimeException ex) {
                if (ex.getCause() instanceof NotFoundException) {
                    Log.getLogger().warn(ex.getCause().getMessage() + " not found while intrumenting " + cc.getName() + " for " + mi);
                } else {
                    Log.getLogger().error((ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()) + " not found while intrumenting " + cc.getName() + " for " + mi, ex);
                }
            } catch (Exception ex) {
                Log.getLogger().error(mi.toString() + " (" + cc.getName() + ")", ex);
            }
        }

        // virtualize...
        for (Iterator it = vMethods.iterator(); it.hasNext();) {
            MethodInfo mi = (MethodInfo) it.next();

            if (mi.isDelay()) {
                continue;
            }

            try {
                if ("<init>".equals(mi.getMethod())) {
                    instrumentConstructor(cc, mi, 2);
                } else {
                    instrumentMethod(cc, mi, 2);
                }
            } catch (Exception ex) {
                Log.getLogger().error(mi.toString(), ex);
            }
        }

        // session tracking
        for (Iterator it = sMethods.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();

            try {
                MethodInfo mi = (MethodInfo) e.getKey();
                Object[] codePush = (Object[]) (Object[]) e.getValue();
                String code = (String) codePush[0];
                Boolean push = (Boolean) codePush[1];
                instrumentMethod(cc, mi, 4, code, push);
            } catch (Exception ex) {
                Log.getLogger().error(e.getKey().toString(), ex);
            }

        }

        // special cases
        // if we are not an interface, and we have a classloader, hook the ClassLoader
        isDriver |= checkForJDBCHierarchyAnomalies(cc);

        if (!cc.isInterface()) {
            if (isClassLoader) {
                trackClassLoading(cc);
            }

            if (isDriver) {
                enableJDBCSim(cc, true, false, false);
            }

            if (isCPDS) {
                enableJDBCSim(cc, false, true, false);
            }

            if (isXADS) {
                enableJDBCSim(cc, false, false, true);
            }

            // track EJBs...
            if (isSessionContext) {
                trackEJBSessionContext(cc);
            }

            if (isEntityContext) {
                trackEJBEntityContext(cc);
            }
        }

        enableLisaBox(cc);

        // Session tracking and the class-loader, CPDS, XA, EJB and web hooks are left out of this
        // result. A class changed only by those can be detached from the pool and kept out of the
        // bytecode cache.
        return (trackName != null) || (iMethods.size() > 0) || (vMethods.size() > 0) || isDriver;
    }

    /* Instrument the given class according to package-wide intercept rules */
    private boolean transformByPackage(CtClass cc) {
        boolean transform = false;

        // force a cloned copy of the map to avoid ConcurrentModificationExceptions
        Map clone;

        synchronized (Rules.getIntercepts()) {
            clone = new HashMap(Rules.getIntercepts());
        }

        // instrument for anything that ends in .*
        for (Iterator i = clone.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String packageName = (String) e.getKey();

            if (packageName.endsWith(".*")) {
                Set mis = (Set) e.getValue();
                // Only the first MethodInfo of a package rule is used, so further rules under the
                // same key are ignored here.
                MethodInfo mi = (MethodInfo) mis.iterator().next();

                if (mi.isDelay()) {
                    continue;
                }

                // This is a plain prefix match. com.a.* also matches com.ab.X, because the
                // trailing '.*' is stripped to com.a before comparing.
                if (cc.getName().startsWith(packageName.substring(0, packageName.length() - 2))) {
                    try {
                        // A '*' rule also hooks the constructors through instrumentConstructor's
                        // wildcard branch. That does not happen only if the rule's signature is
                        // also '*'.
                        if ("*".equals(mi.getMethod()) || "<init>".equals(mi.getMethod())) {
                            instrumentConstructor(cc, mi, 1);
                        }

                        if ("*".equals(mi.getMethod())) {
                            instrumentAllMethods(mi.getDispatcher(), cc.getName(), cc, 1, mi.getMinCodeLength(), mi.getMinCodeVars());
                        } else {
                            instrumentAllMethodsByName(mi.getDispatcher(), cc.getName(), cc, mi.getMethod(), 1, mi.getMinCodeLength(), mi.getMinCodeVars());
                        }

                        transform = true;
                    } catch (Exception ex) {
                        Log.getLogger().error(cc.getName(), ex);
                    }
                }
            }
        }

        return transform;
    }

    // convenience methods
    private static void trackConstructor(CtClass cc, final String trackName) throws Exception {
        if (ClassUtils.isProxyClass(cc.getName())) {
            // skip com.sun.proxy.$Proxy19 etc...
            return;
        }

        if (RulesInternal.exclude(cc.getName())) {
            return;
        }

        CtConstructor[] ccc = cc.getDeclaredConstructors();

        for (int i = 0; i < ccc.length; i++) {
            // Static initializers are skipped. InstanceTracker receives $0, the new instance,
            // after each constructor finishes.
            if (!ccc[i].isClassInitializer()) {
                try {
                    // make sure the parameter types can be resolved
                    ccc[i].getParameterTypes();
                } catch (NotFoundException nfe) {
                    if (!s_forceLoad) {
                        System.err.println("[WARN] LISA AGENT: could not find " + nfe.getMessage() + " when loading " + cc.getName());

                        return;
                    } else {
                        // force load and readd with new guy or bomb out
                        Log.getLogger().debug("Force loading " + nfe.getMessage() + " for " + cc.getName() + ".<init>");

                        Class c = Agent.getInstance().findClass(nfe.getMessage());

                        if (c != null) {
                            ClassPool.getDefault().appendClassPath(new ClassClassPath(c));
                        }

                        try {
                            ccc[i].getParameterTypes();
                        } catch (NotFoundException nfe2) {
                            System.err.println("[WARN] LISA AGENT: could not find " + nfe.getMessage() + " when loading " + cc.getName());

                            return;
                        }
                    }
                }

                StringBuffer bcBefore = new StringBuffer();
                bcBefore.append(InstanceTracker.class.getName());
                bcBefore.append(".track(\"").append(trackName).append("\",$0);");

                // This uses the two-argument overload, so the tracking code runs only on normal
                // completion, not when a constructor throws.
                timedInsertAfter(ccc[i], bcBefore.toString());
                Log.getLogger().debug("Tracking " + cc.getName() + " as " + trackName);
            }
        }
    }

    private static void instrumentAllMethods(String dispatcher, String name, CtClass cc, int type, int bytecodes, int vars) throws Exception {
        // get all the methods
        CtMethod[] methods = cc.getDeclaredMethods();

        for (int i = 0; i < methods.length; i++) {
            MethodInfo mi = new MethodInfo(name, methods[i].getName(), methods[i].getSignature(), false, dispatcher);
            mi.setMinCodeLength(bytecodes);
            mi.setMinCodeVars(vars);

            // Names containing '$', such as synthetic accessors, are skipped.
            // CtClass.getDeclaredMethods never returns <init>, so the constructor branch below is
            // not reached from here.
            if (methods[i].getName().indexOf('$') == -1) // skip all weirdo methods
             {
                if ("<init>".equals(methods[i].getName())) {
                    instrumentConstructor(cc, mi, type);
                } else {
                    instrumentMethod(cc, mi, type);
                }
            }
        }
    }

    private static void instrumentAllMethodsByName(String dispatcher, String name, CtClass cc, String method, int type, int bytecodes, int vars) throws Exception {
        // get all the methods
        CtMethod[] methods = cc.getDeclaredMethods();

        for (int i = 0; i < methods.length; i++) {
            if (method.equals(methods[i].getName())) {
                MethodInfo mi = new MethodInfo(name, methods[i].getName(), methods[i].getSignature(), false, dispatcher);
                mi.setMinCodeLength(bytecodes);
                mi.setMinCodeVars(vars);

                if (methods[i].getName().indexOf('$') == -1) // skip all weirdo methods
                 {
                    if ("<init>".equals(methods[i].getName())) {
                        instrumentConstructor(cc, mi, type);
                    } else {
                        instrumentMethod(cc, mi, type);
                    }
                }
            }
        }
    }

    /* Convenience method to deal w/ constructors */
    private static void instrumentConstructor(CtClass cc, MethodInfo mi, int type) throws Exception {
        // bail if short circuited
        if (RulesInternal.exclude(cc, mi)) {
            return;
        }

        if ("*".equals(mi.getSignature())) {
            CtConstructor[] cstrs = cc.getDeclaredConstructors();

            for (int i = 0; i < cstrs.length; i++) {
                // Constructors already hooked by an interceptor rule are skipped. For
                // virtualization, type 2, they are always re-instrumented.
                if (Rules.hasInstrumentation(new MethodInfo(cc.getName(), cstrs[i].getName(), cstrs[i].getSignature()), type) && (type == 1) && ClassUtils.isIntercepted(cstrs[i])) {
                    continue;
                }

                StringBuffer bcBefore = new StringBuffer();
                bcBefore.append(mi.getDispatcher());
                bcBefore.append(".methodEnter($0,\"").append(mi.getClassName()).append("\",\"").append(cc.getName()).append("\",\"").append("<init>").append("\",\"").append(cstrs[i].getSignature()).append("\",(long)").append(cstrs[i].getModifiers()).append(",$args,null);");

                StringBuffer bcAfter = new StringBuffer();
                bcAfter.append(mi.getDispatcher());
                bcAfter.append(".methodExit($0,\"").append(mi.getClassName()).append("\",\"").append(cc.getName()).append("\",\"").append("<init>").append("\",\"").append(cstrs[i].getSignature()).append("\",(long)").append(cstrs[i].getModifiers()).append(",$args,null);");

                // The enter call goes after the super() or this() call, because $0 cannot be used
                // before the object is initialised. The exit call runs as a finally block so it
                // also fires on exceptions.
                timedInsertBeforeBody(cstrs[i], bcBefore.toString());
                timedInsertAfter(cstrs[i], bcAfter.toString(), true);

                Log.getLogger().debug("Cold Intercepted " + cc.getName() + "::" + mi.getClassName() + ".<init>" + cstrs[i].getSignature());

                Rules.addInstrumentation(new MethodInfo(cc.getName(), cstrs[i].getName(), cstrs[i].getSignature()), type);
            }

            return;
        }

        // A wrong signature throws NotFoundException up to the caller, which logs it.
        CtConstructor cstr = cc.getConstructor(mi.getSignature());

        if (Rules.hasInstrumentation(new MethodInfo(cc.getName(), cstr.getName(), cstr.getSignature()), type) && (type == 1) && ClassUtils.isIntercepted(cstr)) {
            return;
        }

        StringBuffer bcBefore = new StringBuffer();
        bcBefore.append(mi.getDispatcher());
        bcBefore.append(".methodEnter($0,\"").append(mi.getClassName()).append("\",\"").append(cc.getName()).append("\",\"").append("<init>").append("\",\"").append(mi.getSignature()).append("\",(long)").append(cstr.getModifiers()).append(",$args,null);");

        StringBuffer bcAfter = new StringBuffer();
        bcAfter.append(mi.getDispatcher());
        bcAfter.append(".methodExit($0,\"").append(mi.getClassName()).append("\",\"").append(cc.getName()).append("\",\"").append("<init>").append("\",\"").append(mi.getSignature()).append("\",(long)").append(cstr.getModifiers()).append(",$args,null);");

        timedInsertBeforeBody(cstr, bcBefore.toString());
        timedInsertAfter(cstr, bcAfter.toString(), true);

        Log.getLogger().debug("Cold Intercepted " + cc.getName() + "::" + cc.getName() + ".<init>" + cstr.getSignature());

        Rules.addInstrumentation(new MethodInfo(cc.getName(), cstr.getName(), cstr.getSignature()), type);
    }

    /* Convenience method to deal with methods */
    private static void instrumentMethod(CtClass cc, MethodInfo mi, int type) throws Exception {
        instrumentMethod(cc, mi, type, "", Boolean.FALSE);
    }

    /* Convenience method to deal with a method */
    private static void instrumentMethod(CtClass cc, MethodInfo mi, int type, String code, Boolean push) throws Exception {
        // bail if short circuited
        if (RulesInternal.exclude(cc, mi)) {
            return;
        }

        CtMethod m = cc.getMethod(mi.getMethod(), mi.getSignature());

        // Re-instrumenting is skipped only when the rule registry and the bytecode both show the
        // hook is present. A class reloaded into a fresh pool has no hook yet, so it is
        // instrumented again.
        if (Rules.hasInstrumentation(new MethodInfo(m.getDeclaringClass().getName(), m.getName(), m.getSignature()), type)) {
            if (type == 1) {
                if (ClassUtils.isIntercepted(m)) {
                    return;
                }
            }

            if (type == 2) {
                if (ClassUtils.isVirtualized(m)) {
                    return;
                }
            }
        }

        // skip if inherited
        if (!m.getDeclaringClass().getName().equals(cc.getName())) {
            return;
        }

        // skip abstract or native methods
        if (Modifier.isAbstract(m.getModifiers()) || Modifier.isNative(m.getModifiers())) {
            return;
        }

        // special cases...
        if (Modifier.isStatic(m.getModifiers()) && "main".equals(mi.getMethod()) && "([Ljava/lang/String;)V".equals(mi.getSignature())) {
            return; // do not instrument main, as we hook it before
        }

        try {
            // make sure the parameter and return types can be resolved
            m.getParameterTypes();
            m.getReturnType();
        } catch (NotFoundException nfe) {
            if (!s_forceLoad) {
                System.err.println("[WARN] LISA AGENT: Could not find " + nfe.getMessage() + " when loading " + cc.getName());

                return;
            } else {
                // force load and readd with new guy or bomb out
                Log.getLogger().debug("Force loading " + nfe.getMessage() + " for " + cc.getName() + "." + m.getName());

                Class c = Agent.getInstance().findClass(nfe.getMessage());

                if (c != null) {
                    ClassPool.getDefault().appendClassPath(new ClassClassPath(c));
                }

                try {
                    m.getParameterTypes();
                    m.getReturnType();
                } catch (NotFoundException nfe2) {
                    System.err.println("[WARN] LISA AGENT: Could not find " + nfe.getMessage() + " when loading " + cc.getName());

                    return;
                }
            }
        }

        // Static methods have no receiver, so null is passed where $0 would be. The return value
        // is boxed with ($w) for primitives; void methods pass null.
        String src = Modifier.isStatic(m.getModifiers()) ? "null" : "$0";
        String ret = m.getReturnType().equals(CtClass.voidType) ? "null" : "($w) $_";

        // Type is a bit mask: 1 intercepts, 2 virtualizes, 4 tracks sessions. (type | 2) == type
        // holds only when bit 2 is set, so type 3 both virtualizes and intercepts, while type 1
        // skips this block.
        if ((type | 2) == type) // only if we're virualizing
         {
            if (!"class$".equals(m.getName())) {
                // formulate setting the data back correcting the retVal if we change it
                String newRet;

                if (m.getReturnType().equals(CtClass.voidType)) {
                    newRet = "return;";
                } else if (m.getReturnType().equals(CtClass.byteType)) {
                    newRet = "return ((Byte) __vseRet).byteValue();";
                } else if (m.getReturnType().equals(CtClass.charType)) {
                    newRet = "return ((Character) __vseRet).charValue();";
                } else if (m.getReturnType().equals(CtClass.intType)) {
                    newRet = "return ((Integer) __vseRet).intValue();";
                } else if (m.getReturnType().equals(CtClass.longType)) {
                    newRet = "return ((Long) __vseRet).longValue();";
                } else if (m.getReturnType().equals(CtClass.floatType)) {
                    newRet = "return ((Float) __vseRet).floatValue();";
                } else if (m.getReturnType().equals(CtClass.doubleType)) {
                    newRet = "return ((Double) __vseRet).doubleValue();";
                } else if (m.getReturnType().equals(CtClass.booleanType)) {
                    newRet = "return ((Boolean) __vseRet).booleanValue();";
                } else if (m.getReturnType().isArray()) {
                    newRet = "return (" + m.getReturnType().getComponentType().getName() + "[]) __vseRet;";
                } else if (m.getReturnType().isPrimitive()) {
                    // Every primitive type except short has been handled above, so this branch is
                    // reached for short returns only. The method is then not virtualized, not
                    // recorded as instrumented, and not intercepted either.
                    return; // weird anomaly that we can't handle right now
                } else {
                    newRet = "return (" + m.getReturnType().getName() + ") __vseRet;";
                }

                // record phase
                String recordTemplate = "'{'Object __vseRet = {0}.{1}({2},\"{3}\",\"{4}\",\"{5}\",$args,{6}); if (__vseRet != {7}.{8}) {9}'}'";
                String preRecord = MessageFormat.format(recordTemplate, new Object[] { VSEDispatcher.class.getName(), "methodPreRecord", src, cc.getName(), m.getName(), m.getSignature(), "null", Rules.class.getName(), "NO_HIJACK", newRet });
                String postRecord = MessageFormat.format(recordTemplate, new Object[] { VSEDispatcher.class.getName(), "methodPostRecord", src, cc.getName(), m.getName(), m.getSignature(), ret, Rules.class.getName(), "NO_HIJACK", newRet });

                // playback phase
                String playbackTemplate = "'{'Object __vseRet = {0}.{1}({2},\"{3}\",\"{4}\",\"{5}\",$args); if (__vseRet != {6}.{7}) {8}'}'";
                String playback = MessageFormat.format(playbackTemplate, new Object[] { VSEDispatcher.class.getName(), "methodHijack", src, cc.getName(), m.getName(), m.getSignature(), Rules.class.getName(), "NO_HIJACK", newRet });

                // insert bytecode...
                timedInsertBefore(m, preRecord);
                timedInsertAfter(m, postRecord, true);
                timedInsertBefore(m, playback);

                Log.getLogger().debug("Cold Virtualized " + cc.getName() + "." + mi);
            }
        }

        if ((type | 1) == type) // only if we're intercepting
         {
            long modifiers = m.getModifiers();

            // check for annotations and/or implements specs
            if (ClassUtils.isAnnotatedRemote(cc, m)) {
                // These flags sit above the standard JVM access bits, so they mark the method as
                // remote-annotated or as an implementor without colliding with real modifiers.
                modifiers |= 0x10000L;
            }

            if (ClassUtils.isImplementor(cc, m)) {
                modifiers |= 0x8000L;
            }

            String monitorTemplate = "{0}.{1}({2},\"{3}\",\"{4}\",\"{5}\",\"{6}\",(long){7},$args,{8});";
            String preMonitor = MessageFormat.format(monitorTemplate, new Object[] { mi.getDispatcher(), "methodEnter", src, mi.getClassName(), cc.getName(), m.getName(), m.getSignature(), String.valueOf(modifiers), "null" });
            String postMonitor = MessageFormat.format(monitorTemplate, new Object[] { mi.getDispatcher(), "methodExit", src, mi.getClassName(), cc.getName(), m.getName(), m.getSignature(), String.valueOf(modifiers), ret });

            if (com.obvelor.lisa.remote.utils.VersionUtils.getMinorVersion() < 5) {
                // The appended statement uses $3, so it only applies to DriverManager's
                // three-argument getConnection, which fixDriverManager matches exactly.
                preMonitor += fixDriverManager(mi);
            }

            String cname = cc.getName();
            CodeAttribute ca = m.getMethodInfo2().getCodeAttribute();
            int ml = ca.getMaxLocals();
            int ms = ca.getMaxStack();
            int cl = ca.getCodeLength();

            // bail out for very minor getters/setters
            if (((ml + ms) <= 2) && (cl <= 8) && isGetterSetter(m.getName())) {
                Log.getLogger().debug("Skipping Cold Intercept " + cname + "::" + mi.getClassName() + "." + m.getName() + m.getSignature() + " [" + ml + "][" + ms + "][" + cl + "]");

                return;
            }

            // honor complexity setting by skipping if it's not complex enough...
            if ((cl < s_minCodeLength) || ((ml + ms) < s_minCodeComplexity)) {
                Log.getLogger().debug("Skipping Cold Intercept " + cname + "::" + mi.getClassName() + "." + m.getName() + m.getSignature() + " [" + ml + "][" + ms + "][" + cl + "]");

                return;
            }

            // honor the minimal sizes in the rules
            if ((cl < mi.getMinCodeLength()) || ((ml + ms) < mi.getMinCodeVars())) {
                Log.getLogger().debug("Skipping Cold Intercept " + cname + "::" + mi.getClassName() + "." + m.getName() + m.getSignature() + " [" + ml + "][" + ms + "][" + cl + "]");

                return;
            }

            // ok, we're good to go...
            timedInsertBefore(m, preMonitor);
            timedInsertAfter(m, postMonitor, true);

            // remap $Proxy19 etc into something more useful
            if (cc.getName().startsWith("$Proxy")) {
                CtClass[] ifcs = cc.getInterfaces();
                cname += "[";

                for (int i = 0; i < ifcs.length; i++) {
                    cname += ifcs[i].getName() + ((i < (ifcs.length - 1)) ? ", " : "");
                }

                cname += "]";
            }

            Log.getLogger().debug("Cold Intercepted " + cname + "::" + mi.getClassName() + "." + m.getName() + m.getSignature() + " [" + ml + "][" + ms + "][" + cl + "]");
        }

        if ((type | 4) == type) {
            // session tracking
            String setSessionTemplate = "{0}.{1}({2},\"{3}\",\"{4}\",\"{5}\",\"{6}\",$args,\"{7}\",{8});";
            String setSession = MessageFormat.format(setSessionTemplate, new Object[] { VSEDispatcher.class.getName(), "pushSession", src, mi.getClassName(), cc.getName(), m.getName(), m.getSignature(), code, push });

            timedInsertBefore(m, setSession);

            Log.getLogger().debug("Tracking Sessions " + cc.getName() + "." + mi);
        }

        // finally mark this method as instrumented
        Rules.addInstrumentation(new MethodInfo(m.getDeclaringClass().getName(), m.getName(), m.getSignature()), type);
    }

    /* Ok, now hook classloader for good measure */
    private static void trackClassLoading(CtClass cc) {
        try {
            // The two-argument loadClass is hooked when this class declares it, otherwise the
            // one-argument form. Nothing is hooked if both are inherited.
            CtMethod m = cc.getMethod("loadClass", "(Ljava/lang/String;Z)Ljava/lang/Class;");

            if (!m.getDeclaringClass().getName().equals(cc.getName())) {
                // skip methods that are not defined, but rather inherited
                m = cc.getMethod("loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");

                if (!m.getDeclaringClass().getName().equals(cc.getName())) {
                    return;
                }
            }

            // pushLoader and popLoader must stay balanced. The pop is inserted as a finally block
            // so a thrown ClassNotFoundException still pops the per-thread stacks.
            String preMonitor = ColdSwapper.class.getName() + ".pushLoader($0, $1);";
            String postMonitor = ColdSwapper.class.getName() + ".popLoader();";

            timedInsertBefore(m, preMonitor);
            timedInsertAfter(m, postMonitor, true);
        } catch (NotFoundException e) {
            Log.getLogger().error("trackClassLoading", e);
        } catch (CannotCompileException e) {
            Log.getLogger().error("trackClassLoading", e);
        }
    }

    /* now look at a variety of JDBC test targets */
    private static void enableJDBCSim(CtClass cc, boolean driver, boolean cpds, boolean xads) {
        try {
            if (driver) {
                CtMethod m = cc.getMethod("connect", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;");

                // Each later hook is skipped if an earlier method is inherited, because this
                // returns from the whole method.
                if (!m.getDeclaringClass().getName().equals(cc.getName())) {
                    return;
                }

                // does this class happen to be abstract?
                if (m.getMethodInfo2().getCodeAttribute() == null) {
                    return;
                }

                // A non-null result from the dispatcher replaces the real connection. null lets
                // the original connect run.
                String hijackTemplate = "'{'Object __conn = {0}.{1}((java.sql.Driver) $0, $1, $2); if (__conn != null) return __conn;'}'";
                String hijack = MessageFormat.format(hijackTemplate, new Object[] { ConnectionDispatcher.class.getName(), "methodHijack" });

                // insert bytecode...
                timedInsertBefore(m, hijack);

                Log.getLogger().debug("JDBC Driver Extensions enabled for " + cc.getName());
            }

            if (cpds) {
                CtMethod m = cc.getMethod("getPooledConnection", "()Ljavax/sql/PooledConnection;");

                if (!m.getDeclaringClass().getName().equals(cc.getName())) {
                    return;
                }

                // does this class happen to be abstract?
                if (m.getMethodInfo2().getCodeAttribute() == null) {
                    return;
                }

                String hijackTemplate = "'{'Object __conn = {0}.{1}((javax.sql.ConnectionPoolDataSource) $0, (String) null, (String) null); if (__conn != null) return __conn;'}'";
                String hijack = MessageFormat.format(hijackTemplate, new Object[] { ConnectionDispatcher.class.getName(), "methodHijack" });

                // insert bytecode...
                timedInsertBefore(m, hijack);

                // now do identical to the one before
                m = cc.getMethod("getPooledConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljavax/sql/PooledConnection;");

                if (!m.getDeclaringClass().getName().equals(cc.getName())) {
                    return;
                }

                // does this class happen to be abstract?
                if (m.getMethodInfo2().getCodeAttribute() == null) {
                    return;
                }

                String hijackTemplate1 = "'{'Object __conn = {0}.{1}((javax.sql.ConnectionPoolDataSource) $0, (String) $1, (String) $2); if (__conn != null) return __conn;'}'";
                String hijack1 = MessageFormat.format(hijackTemplate1, new Object[] { ConnectionDispatcher.class.getName(), "methodHijack" });

                // insert bytecode...
                timedInsertBefore(m, hijack1);

                Log.getLogger().debug("JDBC Pool Extensions enabled for " + cc.getName());
            }

            if (xads) {
                CtMethod m = cc.getMethod("getXAConnection", "()Ljavax/sql/XAConnection;");

                if (!m.getDeclaringClass().getName().equals(cc.getName())) {
                    return;
                }

                // does this class happen to be abstract?
                if (m.getMethodInfo2().getCodeAttribute() == null) {
                    return;
                }

                String hijackTemplate = "'{'Object __conn = {0}.{1}((javax.sql.XADataSource) $0, (String) null, (String) null); if (__conn != null) return __conn;'}'";
                String hijack = MessageFormat.format(hijackTemplate, new Object[] { ConnectionDispatcher.class.getName(), "methodHijack" });

                // insert bytecode...
                timedInsertBefore(m, hijack);

                // now do identical to the one before
                m = cc.getMethod("getXAConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljavax/sql/XAConnection;");

                if (!m.getDeclaringClass().getName().equals(cc.getName())) {
                    return;
                }

                // does this class happen to be abstract?
                if (m.getMethodInfo2().getCodeAttribute() == null) {
                    return;
                }

                String hijackTemplate1 = "'{'Object __conn = {0}.{1}((javax.sql.XADataSource) $0, (String) $1, (String) $2); if (__conn != null) return __conn;'}'";
                String hijack1 = MessageFormat.format(hijackTemplate1, new Object[] { ConnectionDispatcher.class.getName(), "methodHijack" });

                // insert bytecode...
                timedInsertBefore(m, hijack1);

                Log.getLogger().debug("JDBC XA Extensions enabled for " + cc.getName());
            }
        } catch (NotFoundException e) {
            Log.getLogger().error("enableJDBCSim", e);
        } catch (CannotCompileException e) {
            Log.getLogger().error("enableJDBCSim", e);
        }
    }

    /* set up in-box LISA aid for HTTP calls */
    public static void enableLisaBox(CtClass cc) {
        if ("javax.servlet.http.HttpServlet".equals(cc.getName()) || "org.mortbay.jetty.servlet.Default".equals(cc.getName())
                || "weblogic.servlet.FileServlet".equals(cc.getName())
         ) {
            try {
                CtMethod m = cc.getMethod("service", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V");
                // When the hook returns true the request is fully handled and service returns at
                // once.
                String hijackTemplate = "'{'if ({0}.{1}($1, $2)) return;'}'";
                String hijack = MessageFormat.format(hijackTemplate, new Object[] { WebExtensions.class.getName(), "methodHijack" });

                // insert bytecode...
                timedInsertBefore(m, hijack);

                Log.getLogger().debug("Generic Web Extensions enabled");
            } catch (NotFoundException e) {
                Log.getLogger().error("Generic hijackWeb", e);
            } catch (CannotCompileException e) {
                Log.getLogger().error("Generic hijackWeb", e);
            }
        }

        if ("com.ibm.ws.webcontainer.webapp.WebApp".equals(cc.getName())) {
            // WebSphere: hook handleRequest rather than service
            try {
                CtMethod mhr = cc.getMethod("handleRequest", "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V");
                String hijackTemplate = "'{'if ({0}.{1}($1, $2)) return;'}'";
                String hijack = MessageFormat.format(hijackTemplate, new Object[] { WebExtensions.class.getName(), "methodHijack" });

                // insert bytecode...
                timedInsertBefore(mhr, hijack);

                Log.getLogger().debug("WebSphere Web Extensions enabled");
            } catch (NotFoundException e) {
                Log.getLogger().error("WebSphere hijackWeb", e);
            } catch (CannotCompileException e) {
                Log.getLogger().error("WebSphere hijackWeb", e);
            }
        }
    }

    /**
     * Derby's InternalDriver is forced into the driver path even though the hierarchy check above
     * does not see java.sql.Driver in its ancestry.
     */
    private static boolean checkForJDBCHierarchyAnomalies(CtClass cc) {
        // treat Derby's internal driver as a JDBC driver
        return "org.apache.derby.jdbc.InternalDriver".equals(cc.getName());
    }

    private static String fixDriverManager(MethodInfo mi) {
        final String DM_CLASS = "java.sql.DriverManager";
        final String GC_METH = "getConnection";
        final String GC_SIG = "(Ljava/lang/String;Ljava/util/Properties;Ljava/lang/ClassLoader;)Ljava/sql/Connection;";
        // When $3, the caller's loader, is null it is replaced with the context class loader
        // before the body runs. undo is declared here but nothing reads it.
        final String GC_STMT = "boolean undo = false; if ($3 == null) { undo = true; $3 = Thread.currentThread().getContextClassLoader(); }";

        // default a null class loader argument to the context class loader
        return DM_CLASS.equals(mi.getClassName()) && GC_METH.equals(mi.getMethod()) && GC_SIG.equals(mi.getSignature()) ? GC_STMT : "";
    }

    private static void trackEJBSessionContext(CtClass cc) {
        // report the EJB object returned by the SessionContext
        try {
            CtMethod m = cc.getMethod("getEJBObject", "()Ljavax/ejb/EJBObject;");

            if (!m.getDeclaringClass().getName().equals(cc.getName())) {
                return;
            }

            String src = Modifier.isStatic(m.getModifiers()) ? "null" : "$0";
            String ret = m.getReturnType().equals(CtClass.voidType) ? "null" : "($w) $_";
            String trackTemplate = "{0}.{1}({2},{3});";
            String track = MessageFormat.format(trackTemplate, new Object[] { VSEDispatcher.class.getName(), "methodTrackEJBSessions", src, ret });

            // insert bytecode...
            timedInsertAfter(m, track, true);

            Log.getLogger().debug(cc.getName() + ".getEJBObject(...) tracked");
        } catch (Exception e) {
            Log.getLogger().error("Unable to track EJBs", e);
        }
    }

    private static void trackEJBEntityContext(CtClass cc) {
        // report the primary key returned by the EntityContext
        try {
            CtMethod m = cc.getMethod("getPrimaryKey", "()Ljava/lang/Object;");

            if (!m.getDeclaringClass().getName().equals(cc.getName())) {
                return;
            }

            String src = Modifier.isStatic(m.getModifiers()) ? "null" : "$0";
            String ret = m.getReturnType().equals(CtClass.voidType) ? "null" : "($w) $_";
            String trackTemplate = "{0}.{1}({2},{3});";
            // The entity context reuses the session tracking call and reports the primary key in
            // place of the EJB object.
            String track = MessageFormat.format(trackTemplate, new Object[] { VSEDispatcher.class.getName(), "methodTrackEJBSessions", src, ret });

            // insert bytecode...
            timedInsertAfter(m, track, true);

            Log.getLogger().debug(cc.getName() + ".getPrimaryKey(...) tracked");
        } catch (Exception e) {
            Log.getLogger().error("Unable to track EJBs", e);
        }
    }

    /* Wrap the compilation for stats */
    private static void timedInsertBefore(CtBehavior cc, String code) throws CannotCompileException {
        long duration = System.currentTimeMillis();

        try {
            cc.insertBefore(code);
        } finally {
            // Time is recorded even when compilation throws.
            checkThreshold(cc.getName(), System.currentTimeMillis() - duration);
        }
    }

    /* Wrap the compilation for stats */
    private static void timedInsertAfter(CtBehavior cc, String code, boolean asFinally) throws CannotCompileException {
        long duration = System.currentTimeMillis();

        try {
            cc.insertAfter(code, asFinally);
        } finally {
            checkThreshold(cc.getName(), System.currentTimeMillis() - duration);
        }
    }

    /* Wrap the compilation for stats */
    private static void timedInsertBeforeBody(CtConstructor cc, String code) throws CannotCompileException {
        long duration = System.currentTimeMillis();

        try {
            cc.insertBeforeBody(code);
        } finally {
            checkThreshold(cc.getName(), System.currentTimeMillis() - duration);
        }
    }

    /* Wrap the compilation for stats */
    private static void timedInsertAfter(CtConstructor cc, String code) throws CannotCompileException {
        long duration = System.currentTimeMillis();

        try {
            cc.insertAfter(code);
        } finally {
            checkThreshold(cc.getName(), System.currentTimeMillis() - duration);
        }
    }

    /* Helper - accumulates compile time and warns if a compilation took over 10s */
    private static void checkThreshold(String offender, long duration) {
        s_totalCompileTime += duration;

        // Anything over 10 seconds is warned about, for example 12000 ms, and the message includes
        // the number of known loaders.
        if (duration > 10000) {
            Log.getLogger().warn("Compile Time for " + offender + " was " + duration + " - There are " + s_coldSwapper.m_loaders.size() + " loaders");
        }
    }

    /**
     * These are per-thread stacks created lazily on first push. The pushed entries come from the
     * loadClass hooks, where clazz is the requested class name.
     */
    public static void pushLoader(ClassLoader loader, String clazz) {
        Stack loaderStack = (Stack) s_loaderStack.get();
        Stack classStack = (Stack) s_classStack.get();

        if (loaderStack == null) {
            s_loaderStack.set(loaderStack = new Stack());
        }

        if (classStack == null) {
            s_classStack.set(classStack = new Stack());
        }

        loaderStack.push(loader);
        classStack.push(clazz);
    }

    /**
     * popLoader assumes a matching pushLoader on the same thread. Called without one, the stack is
     * null and this throws NullPointerException.
     */
    public static void popLoader() {
        Stack loaderStack = (Stack) s_loaderStack.get();
        loaderStack.pop();

        Stack classStack = (Stack) s_classStack.get();
        classStack.pop();
    }

    public static Stack getLoaderStack() {
        return (Stack) s_loaderStack.get();
    }

    public static Stack getClassStack() {
        return (Stack) s_classStack.get();
    }

    public static ClassLoader getDefiningLoader() {
        return (ClassLoader) s_definingLoader.get();
    }

    public static void setDefiningLoader(ClassLoader definingLoader) {
        s_definingLoader.set(definingLoader);
    }

    public static long getTotalCompileTime() {
        return s_totalCompileTime;
    }

    public static long getTotalParseTime() {
        return s_totalParseTime;
    }

    public static long getTotalLookupTime() {
        return s_totalLookupTime;
    }

    public static long getTotalHookTime() {
        return s_totalHookTime;
    }

    /**
     * A prefix test only, so names like getaway or island also count. The excluded names below are
     * stream, connection and result accessors that must always be intercepted.
     */
    private static boolean isGetterSetter(String name) {
        // may be a getter or a setter... sigh
        boolean isGetterSetter = name.startsWith("get") || name.startsWith("set") || name.startsWith("is");

        // these are never treated as simple getters
        if (isGetterSetter) {
            if (name.equals("getReader")) {
                return false;
            }

            if (name.equals("getInputStream")) {
                return false;
            }

            if (name.equals("getWriter")) {
                return false;
            }

            if (name.equals("getOutputStream")) {
                return false;
            }

            if (name.equals("getResponseStream")) {
                return false;
            }

            if (name.equals("getResponseWriter")) {
                return false;
            }

            if (name.equals("getOut")) {
                return false;
            }

            // jdbc and jpa
            if (name.equals("getConnection")) {
                return false;
            }

            if (name.equals("getPooledConnection")) {
                return false;
            }

            if (name.equals("getXAConnection")) {
                return false;
            }

            if (name.equals("getResultSet")) {
                return false;
            }

            if (name.equals("getResultList")) {
                return false;
            }

            if (name.equals("getSingleResult")) {
                return false;
            }

            if (name.equals("get")) {
                return false;
            }
        }

        return isGetterSetter;
    }

    /**
     * Holds loader hashCodes only, so recorded loaders are never pinned in memory.
     */
    private final Set m_loaders = new HashSet();

    private final Map m_classLoaderCache = Collections.synchronizedMap(new WeakHashMap());

    private final Map m_classCache = Collections.synchronizedMap(new HashMap());

    private final Map m_loadersByName = Collections.synchronizedMap(new HashMap());

    private final ClassNode m_classesRoot = new ClassNode();

    /**
     * Maps class name to a weak map of loader to instrumented bytes. An entry exists only for
     * classes this code transformed.
     */
    private final Map m_staticBytecode = Collections.synchronizedMap(new DebugMap());

    private final Map m_proxyBytecode = Collections.synchronizedMap(new HashMap());

    private final Map m_stubBytecode = Collections.synchronizedMap(new HashMap());

    private final Map m_classLoadMonitor = Collections.synchronizedMap(new WeakHashMap());

    /**
     * A private sentinel key that stands for the loader not yet known for bytes produced in
     * transform.
     */
    private final Object m_bootstrapKey = new Object();

    private boolean m_lookForMain = false;

    private boolean m_suspended = false;

    private final ThreadLocal m_localSuspended = new ThreadLocal();

    // singleton instance
    private static ColdSwapper s_coldSwapper = null;

    private String m_lastLoaded;

    private String m_lastInspected;

    private boolean m_hasAWT;

    private static final IntThreadLocal s_transformDepth = new IntThreadLocal();

    // extra meta data for push loader / pop loader
    private static final ThreadLocal s_loaderStack = new ThreadLocal();

    private static final ThreadLocal s_classStack = new ThreadLocal();

    private static final ThreadLocal s_definingLoader = new ThreadLocal();

    /**
     * This is compared against maxLocals + maxStack. Zero disables the check.
     */
    private static int s_minCodeComplexity = Rules.getInt("TRANSACTION_MIN_CODE_COMPLEXITY", 0);

    private static int s_minCodeLength = Rules.getInt("TRANSACTION_MIN_CODE_LENGTH", 0); // min bytecode length

    private static boolean s_forceLoad = Rules.getBoolean("FORCE_CLASS_LOAD", false);

    private static boolean s_cacheBytecode = Rules.getBoolean("CACHE_BYTECODE", true);

    // keeps untransformed classes in the pool instead of detaching them
    private static boolean s_cachePool = Rules.getBoolean("CACHE_POOL", false);

    private static boolean s_enableColdInstrumentation = Rules.getBoolean("ENABLE_COLD_INSTRUMENTATION", true);

    // records which class each thread is loading
    private static boolean s_monitorClassLoadThreads = Rules.getBoolean("MONITOR_CLASSLOAD_THREADS", false);

    // logging - only assigned after we settle down...
    private static Object s_logger;

    // performance stats
    private static long s_totalCompileTime;

    private static long s_totalParseTime;

    private static long s_totalLookupTime;

    private static long s_totalHookTime;
}

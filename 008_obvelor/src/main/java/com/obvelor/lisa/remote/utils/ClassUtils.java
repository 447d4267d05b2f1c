package com.obvelor.lisa.remote.utils;

import com.obvelor.javassist.CannotCompileException;
import com.obvelor.javassist.ClassPool;
import com.obvelor.javassist.CtBehavior;
import com.obvelor.javassist.CtClass;
import com.obvelor.javassist.CtMethod;
import com.obvelor.javassist.NotFoundException;
import com.obvelor.javassist.bytecode.AnnotationsAttribute;
import com.obvelor.javassist.bytecode.ConstPool;
import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.AgentException;
import com.obvelor.lisa.remote.instrument.ClassFileParser;
import com.obvelor.lisa.remote.instrument.ColdSwapper;
import com.obvelor.lisa.remote.instrument.InstanceTracker;
import com.obvelor.lisa.remote.instrument.JavaClass;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.vse.VSEDispatcher;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sun.reflect.ReflectionFactory;

/**
 * static utilities for classes
 */
public class ClassUtils {
    public static final int OBJECT_SHELL_SIZE = 8;

    public static final int OBJREF_SIZE = 4;

    public static final int LONG_FIELD_SIZE = 8;

    public static final int INT_FIELD_SIZE = 4;

    public static final int SHORT_FIELD_SIZE = 2;

    public static final int CHAR_FIELD_SIZE = 2;

    public static final int BYTE_FIELD_SIZE = 1;

    public static final int BOOLEAN_FIELD_SIZE = 1;

    public static final int DOUBLE_FIELD_SIZE = 8;

    public static final int FLOAT_FIELD_SIZE = 4;

    public final static String CLASS_FINDER = "Class Finder";

    /**
     * Static-analysis markers: isVirtualized(CtBehavior) looks for calls matching these
     * descriptors exactly, so a change to a dispatcher method's parameters must be reflected here
     * or instrumented code is no longer recognised. The transaction entries are not consulted in
     * this class; isIntercepted matches on class prefix and method name only.
     */
    private final static MethodInfo s_tdEntryInfo = new MethodInfo("com.obvelor.lisa.remote.transactions.TransactionDispatcher", "methodEnter",
        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;J[Ljava/lang/Object;Ljava/lang/Object;)V");

    private final static MethodInfo s_tdExitInfo = new MethodInfo("com.obvelor.lisa.remote.transactions.TransactionDispatcher", "methodExit",
        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;J[Ljava/lang/Object;Ljava/lang/Object;)V");

    private final static MethodInfo s_vseEntryInfo = new MethodInfo("com.obvelor.lisa.remote.vse.VSEDispatcher", "methodPreRecord",
        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;Ljava/lang/Object;)V");

    private final static MethodInfo s_vseExitInfo = new MethodInfo("com.obvelor.lisa.remote.vse.VSEDispatcher", "methodPostRecord",
        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;Ljava/lang/Object;)V");

    private final static ReflectionFactory s_reflectionFactory = ReflectionFactory.getReflectionFactory();

    /**
     * Keys are held weakly so a cached class does not stay loaded because of this map, and each
     * constructor is also wrapped in a WeakReference by newInstance, so an entry can come back
     * empty and must be rebuilt.
     */
    private final static Map s_constructorCache = Collections.synchronizedMap(new WeakHashMap());

    /**
     * Given a class, return all classes in its entire inheritance branch
     * 
     * @param clazz the class
     * @return all classes in its entire inheritance branch
     */
    static public Set getParentsBranch(Class clazz) {
        Set p = new HashSet();
        p.add(clazz);
        if (clazz.getSuperclass() != null) p.addAll(getParentsBranch(clazz.getSuperclass()));
        Class[] ifcs = clazz.getInterfaces();
        for (int i = 0; i < ifcs.length; i++) {
            p.addAll(getParentsBranch(ifcs[i]));
        }
        return p;
    }

    /**
     * Given a class, return all classes in its entire inheritance branch
     * 
     * @param clazz the class
     * @return all classes in its entire inheritance branch
     */
    static public Set getParentsBranch(CtClass clazz) {
        // The class itself is added only when its superclass resolves, so an unresolvable class,
        // or one with no superclass such as java.lang.Object or an interface, is left out of its
        // own result even though its interfaces are still walked.
        Set p = new HashSet();
        try {
            CtClass sclass = null;
            try {
                sclass = clazz.getSuperclass();
            } catch (RuntimeException e) {
                // A missing superclass surfaces as a RuntimeException wrapping NotFoundException;
                // only that case is swallowed, and the log is skipped for
                // java.net.URLStreamHandler, whose lookups fail routinely. Any other runtime
                // failure propagates.
                if (e.getCause() instanceof NotFoundException) {
                    if (!"java.net.URLStreamHandler".equals(clazz.getName())) {
                        Log.getLogger().debug("getParentsBranch.getSuperclass failed for " + clazz.getName());
                    }
                } else {
                    throw e;
                }
            }
            if (sclass != null) {
                p.add(clazz);
                p.addAll(getParentsBranch(sclass));
            }
            CtClass[] ifcs = new CtClass[0];
            try {
                ifcs = clazz.getInterfaces();
            } catch (RuntimeException e) {
                if (e.getCause() instanceof NotFoundException) {
                    if (!"java.net.URLStreamHandler".equals(clazz.getName())) {
                        Log.getLogger().debug("getParentsBranch.getInterfaces failed for " + clazz.getName());
                    }
                } else {
                    throw e;
                }
            }
            for (int i = 0; i < ifcs.length; i++) {
                p.addAll(getParentsBranch(ifcs[i]));
            }
        } catch (NotFoundException e) {
            // ignore
        } catch (RuntimeException e) {
            // failures originating in java.net.URLStreamHandler are tolerated
            if (e.toString().indexOf("java.net.URLStreamHandler") == -1) throw e;
        }
        return p;
    }

    /**
     * Return the bytecode of the class as found in its class file (or through its class loader)
     * 
     * @param clazz the class
     * @return the bytecode of the class, empty if not found
     */
    static public byte[] toBaseByteCode(Class clazz) {
        // Resource paths are absolute, so "a.b.C" maps to "/a/b/C.class" whatever the class's
        // package. Each fallback is tried only when the previous lookup found nothing.
        InputStream is = clazz.getResourceAsStream("/" + clazz.getName().replaceAll("\\.", "/") + ".class");
        if (is == null) is = getOSGILoaderStream(clazz);
        if (is == null) is = getWLSCodeGenLoaderStream(clazz);
        if (is == null) return new byte[0];
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[1024];
            int read = bis.read(chunk);
            // A read of 0 would also stop the loop, but BufferedInputStream returns 0 only for a
            // zero-length buffer, and this one is 1024 bytes. End of stream is -1.
            while (read > 0) {
                baos.write(chunk, 0, read);
                read = bis.read(chunk);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            // ignore
        } finally {
            try {
                bis.close();
            } catch (IOException e) {
                // ignore
            }
        }
        return new byte[0];
    }

    /**
     * Attempt to find the Javassist's CtClass for a Java Class (from the Cold Swap caches, the class file or the class
     * loader)
     * 
     * @param clazz the class
     * @return the original class, null if not found
     */
    static public CtClass toBaseCtClass(Class clazz) {
        // Lookup order matters: bytecode held by ColdSwapper wins over the class file, so callers
        // see the stub that was actually defined and not the on-disk original. The second argument
        // to makeClass keeps the pool from trying to freeze or replace an already-known class of
        // the same name.
        byte[] rawStub = ColdSwapper.getInstance().getDynamicBytecode(clazz.getName());
        if (rawStub != null) {
            try {
                return ClassPool.getDefault().makeClass(new ByteArrayInputStream(rawStub), false);
            } catch (IOException e) {
                // ignore
            }
        }
        if (isGenerated(clazz.getName())) {
            rawStub = ColdSwapper.getInstance().getGeneratedBytecode(clazz.getName());
            if (rawStub != null) {
                try {
                    return ClassPool.getDefault().makeClass(new ByteArrayInputStream(rawStub), false);
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        InputStream is = clazz.getResourceAsStream("/" + clazz.getName().replaceAll("\\.", "/") + ".class");
        if (is == null) is = getOSGILoaderStream(clazz);
        if (is == null) is = getWLSCodeGenLoaderStream(clazz);
        // JDK proxies have no class file, so their bytecode can only come from the ColdSwapper
        // cache, and only after every stream lookup has failed.
        if (is == null && Proxy.isProxyClass(clazz)) {
            CtClass ret = ColdSwapper.getInstance().getProxyBytecode(clazz.getName());
            if (ret != null) return ret;
        }
        if (is == null) return null;
        try {
            return ClassPool.getDefault().makeClass(is, false);
        } catch (IOException e) {
            // ignore
        }
        return null;
    }

    /**
     * Attempt to find the Javassist's CtClass from the instrumentation cache, or create one from the class. If
     * possible, the instrumented bytecode cached by the Agent is returned
     * 
     * @param clazz the class
     * @return the current class, null if not found
     * @see Agent
     */
    static public CtClass toCurrentCtClass(Class clazz) {
        // If cached instrumented bytes exist but cannot be parsed, null is returned without
        // falling back to the base class, so the result never silently reflects uninstrumented
        // code.
        byte[] raw = Agent.getInstance().getCurrentCachedBytecode(clazz);
        if (raw != null) {
            try {
                return ClassPool.getDefault().makeClass(new ByteArrayInputStream(raw), false);
            } catch (IOException e) {
                // ignore
            }
            return null;
        }
        CtClass cc = toBaseCtClass(clazz);
        if (cc != null) {
            Map smap = ColdSwapper.getInstance().getClassMap(clazz.getName());
            // Base bytecode is recorded per class loader, so classes of the same name from
            // different loaders stay apart; the weak map lets a loader be collected.
            if (smap == null) ColdSwapper.getInstance().getClassMap().put(clazz.getName(), smap = new WeakHashMap());
            try {
                smap.put(clazz.getClassLoader(), cc.toBytecode());
            } catch (Exception ex) {
                Log.getLogger().error("ClassUtils.toCurrentCtClass", ex);
            }
            // toBytecode freezes the CtClass; defrost lets callers modify it afterwards.
            cc.defrost();
            return cc;
        }
        // Last resort is the default pool's own classpath, which may not match the loader that
        // actually defined the class.
        try {
            return ClassPool.getDefault().get(clazz.getName());
        } catch (NotFoundException e) {
            /* ignore */
        }
        return null;
    }

    /**
     * Attempt to read the class through a WebLogic GenericClassLoader's class finder
     * 
     * @param clazz the class
     * @return the bytes of the class as seen by the enclosing loader
     */
    static private InputStream getWLSCodeGenLoaderStream(Class clazz) {
        ClassLoader cl = clazz.getClassLoader();
        // Matched by class name so no WebLogic classes are needed at compile time; every step is
        // reflective, and any missing member or failure returns null.
        if (cl != null && cl.getClass().getName().equals("weblogic.utils.classloaders.GenericClassLoader")) {
            String className = clazz.getName();
            try {
                Field finderField = cl.getClass().getDeclaredField("finder");
                finderField.setAccessible(true);
                Object finder = finderField.get(cl);
                Method getClassSourceMethod = finder.getClass().getMethod("getClassSource", new Class[] {
                    String.class
                });
                getClassSourceMethod.setAccessible(true);
                Object source = getClassSourceMethod.invoke(finder, new Object[] {
                    className
                });
                Method getBytesMethod = source.getClass().getMethod("getBytes", new Class[] {
                });
                getBytesMethod.setAccessible(true);
                // getBytes returns the raw class file as WebLogic's finder sees it, including
                // classes generated at deploy time that have no resource.
                byte[] raw = (byte[]) getBytesMethod.invoke(source, new Object[] {
                });
                return new ByteArrayInputStream(raw);
            } catch (Exception e) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Attempt to read the class through an OSGi bundle resource URL
     * 
     * @param clazz the class
     * @return the bytes of the class as seen by the enclosing loader
     */
    static private InputStream getOSGILoaderStream(Class clazz) {
        String className = clazz.getName();
        String classFile = '/' + className.replace('.', '/') + ".class";
        URL jarUrl = clazz.getResource(classFile);
        // Bundle class loaders may resolve only the relative form, so the absolute path is tried
        // first and the relative path second.
        if (jarUrl == null) {
            classFile = className.replace('.', '/') + ".class";
            jarUrl = clazz.getResource(classFile);
        }
        // Only Equinox bundle resource URLs are handled; the connection's local URL points at the
        // underlying file or jar entry, which can be opened directly.
        if (jarUrl != null && jarUrl.toString().startsWith("bundleresource://")) {
            try {
            	Class buc = Agent.getInstance().findClass("org.eclipse.osgi.framework.internal.core.BundleURLConnection");
                Method getLocal = buc.getMethod("getLocalURL");
                URL lurl = (URL) getLocal.invoke(jarUrl.openConnection());
                return lurl.openStream();
            } catch (Exception e) {
            	// ignore
            }
        }
        return null;
    }

    /**
     * Determines whether behavior is instrumented using static analysis. Warning: this is slow and expensive -- use
     * sparingly
     * 
     * @param m the behavior
     * @return whether behavior is instrumented using static analysis
     */
    static public boolean isIntercepted(CtBehavior m) {
        Set invokees = BytecodeUtils.getInvokees(m);
        for (Iterator i = invokees.iterator(); i.hasNext();) {
            MethodInfo info = (MethodInfo) i.next();
            // Any class under the transactions package counts, not just TransactionDispatcher, so
            // a matching methodEnter call elsewhere also reports true.
            if (info.getClassName().startsWith("com.obvelor.lisa.remote.transactions.") && info.getMethod().equals("methodEnter")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether class is trackable using static analysis.
     * 
     * @param clazz the class
     * @return whether class is trackable
     */
    static public boolean isTracked(CtClass clazz) {
        // A cheap constant-pool check: any reference to InstanceTracker, not necessarily a call,
        // marks the class as tracked. Constant pools use internal names, hence the slashes.
        return clazz.getClassFile2().getConstPool().getClassNames().contains(InstanceTracker.class.getName().replace('.', '/'));
    }

    /**
     * Determines whether behavior is virtualized using static analysis. Warning: this is slow and expensive -- use
     * sparingly
     * 
     * @param m the behavior
     * @return whether behavior is virtualized using static analysis
     */
    static public boolean isVirtualized(CtBehavior m) {
        // getInvokees is computed up to twice here; that is the expensive part noted above.
        return BytecodeUtils.getInvokees(m).contains(s_vseEntryInfo) || BytecodeUtils.getInvokees(m).contains(s_vseExitInfo);
    }

    /**
     * Determines whether class is virtualized using static analysis.
     * 
     * @param clazz the class
     * @return whether class is virtualized
     */
    static public boolean isVirtualized(CtClass clazz) {
        return clazz.getClassFile2().getConstPool().getClassNames().contains(VSEDispatcher.class.getName().replace('.', '/'));
    }

    /**
     * @return the visible annotations of a class or method as the class file holds them, each as
     *         "@name" or "@name(member=value, ...)"
     */
    public static String[] annotationNames(AnnotationsAttribute visible) {
        if (visible == null)
            return new String[0];
        com.obvelor.javassist.bytecode.annotation.Annotation[] as = visible.getAnnotations();
        String[] names = new String[as.length];
        for (int i = 0; i < as.length; i++)
            names[i] = as[i].toString();
        return names;
    }

    /**
     * Determines whether method is annotated as web-callable using @javax.jws.WebMethod. No other annotations are
     * currently processed
     * 
     * @param cc the class
     * @param m the method
     * @return whether method is annotated as web-callable using @javax.jws.WebMethod
     */
    static public boolean isAnnotatedRemote(CtClass cc, CtMethod m) {
        // Classes whose names begin with "java" or "sun" (which also takes in javax and any
        // package that starts with those letters) are never reported. Annotations that fail to
        // resolve are treated as absent.
        if (!cc.getName().startsWith("java") && !cc.getName().startsWith("sun")) {
            String[] annotations = new String[0];
            try {
                annotations = annotationNames((AnnotationsAttribute) m.getMethodInfo2().getAttribute(AnnotationsAttribute.visibleTag));
            } catch (RuntimeException e) {
                // just ignore it
            }
            for (int j = 0; j < annotations.length; j++) {
                // Names come back with a leading "@", so a prefix match also accepts annotations
                // whose names merely begin with WebMethod.
                if (annotations[j].startsWith("@javax.jws.WebMethod")) return true;
            }
        }
        return false;
    }

    /**
     * Determines whether method overrides an interface method.
     * 
     * @param cc the class
     * @param m the method
     * @return whether method overrides an interface method
     */
    static public boolean isImplementor(CtClass cc, CtMethod m) {
        if (!cc.getName().startsWith("java") && !cc.getName().startsWith("sun")) {
            CtClass[] ifcs = new CtClass[0];
            try {
                ifcs = cc.getInterfaces();
            } catch (NotFoundException e) {
                // just ignore it
            }
            // Only directly declared interfaces are searched, not those of superclasses, though
            // getMethods on each interface includes the methods it inherits.
            for (int j = 0; j < ifcs.length; j++) {
                CtMethod[] imethods = ifcs[j].getMethods();
                for (int k = 0; k < imethods.length; k++) {
                    if (imethods[k].getName().equals(m.getName()) && imethods[k].getSignature().equals(m.getSignature())) return true;
                }
            }
        }

        return false;
    }

    /**
     * Determines whether class is a proxy
     * 
     * @param clazz the class
     * @return whether class is a proxy
     */
    static public boolean isProxyClass(Class clazz) {
        return Proxy.isProxyClass(clazz) || isProxyClass(clazz.getName());
    }

    /**
     * Determines whether class is a proxy
     * 
     * @param clazz the class
     * @return whether class is a proxy
     */
    static public boolean isProxyClass(String clazz) {
        //
        // $Proxy is JDK
        // _Stub is JAXRPC
        // _WLStub is WLS
        //
        return clazz.startsWith("$Proxy") || clazz.endsWith("_Stub") || clazz.endsWith("_WLStub");
    }

    /**
     * Determines whether class is LISA framework (or known third-party class)
     * 
     * @param clazz the class
     * @return whether class is LISA framework (or known third-party class)
     */
    static public boolean isFrameworkClass(String clazz) {
        // Every name outside "com" counts as framework, including default-package classes and any
        // org. or net. library.
        if (clazz.startsWith("com")) { // within com only known packages count as framework
            if (clazz.startsWith("com.obvelor.activemq.")) return true;
            if (clazz.startsWith("com.obvelor.lisa.remote.")) return true;
            if (clazz.startsWith("com.obvelor.lisa.vse.")) return true;
            if (clazz.startsWith("com.obvelor.lisaint.")) return true;
            if (clazz.startsWith("com.sun.")) return true;
            if (clazz.startsWith("com.ibm.")) return true;
            if (clazz.startsWith("com.wily.")) return true;
            if (clazz.startsWith("com.bea.")) return true;
            if (clazz.startsWith("com.beasys.")) return true;
            if (clazz.startsWith("com.wm.")) return true;
            if (clazz.startsWith("com.tibco.")) return true;
            if (clazz.startsWith("com.p6spy.")) return true;
            if (clazz.startsWith("com.mysql.")) return true;
            if (clazz.startsWith("com.arjuna.")) return true;
            if (clazz.startsWith("com.mchange.")) return true;
            if (clazz.startsWith("com.pointbase.")) return true;
            if (clazz.startsWith("com.ibatis.")) return true;

            return false;
        }
        return true;
    }

    /**
     * Traverse and accumulate classes that a class uses at a certain depth
     * 
     * @param className the class
     * @param maxDepth the maximum depth
     * @return the classes that the class uses at a certain depth (depth = maxDepth = 0 simply returns same class)
     */
    static public Set findClassDependencies(String className, int maxDepth) {
        Map m = new HashMap();
        findClassDependencies(m, className, 0, maxDepth);
        return new HashSet(m.keySet());
    }

    /**
     * Recursive method to traverse and accumulate classes that a class uses at a certain depth
     * 
     * @param deps used for accumulation
     * @param className the class
     * @param depth the current depth
     * @param maxDepth the maximum depth
     */
    static private void findClassDependencies(Map deps, String className, int depth, int maxDepth) {
        // With maxDepth 0 the start class is recorded, and then only superclasses, which keep the
        // same depth; a superclass chain is therefore always followed in full.
        if (depth > maxDepth) { return; }
        Class clazz = Agent.getInstance().findClass(className);
        if (clazz == null) return;
        CtClass cc = toBaseCtClass(clazz);
        // Classes whose bytecode cannot be found are skipped entirely, so they never appear in the
        // result and are never walked.
        if (cc == null) return;
        Log.getLogger().dev("Dependency: " + className);
        try {
            deps.put(className, cc.toBytecode());
        } catch (Exception e) {
            // The key is stored even when serialization fails, so the class is not visited again.
            // makeJar then returns null rather than build a jar without it.
            deps.put(className, null);
        }
        for (Iterator i = cc.getRefClasses().iterator(); i.hasNext();) {
            String supName = "";
            // This resolves the same superclass on every pass of the loop; it depends only on cc.
            try {
                CtClass sup = cc.getSuperclass();
                if (sup != null) supName = sup.getName();
            } catch (NotFoundException nfe) { // ignore
            }
            String dep = (String) i.next();
            // the superclass does not count towards the depth
            boolean goDeeper = !dep.equals(supName);
            // Platform, library and agent packages are never walked or recorded, so the results
            // hold application classes only.
            if (dep.startsWith("java.")) continue;
            if (dep.startsWith("javax.")) continue;
            if (dep.startsWith("sun.")) continue;
            if (dep.startsWith("com.sun.")) continue;
            if (dep.startsWith("com.ibm.")) continue;
            if (dep.startsWith("com.obvelor.javassist.")) continue;
            if (dep.startsWith("bsh.")) continue;
            if (dep.startsWith("net.sf.jode.")) continue;
            if (dep.startsWith("com.thoughtworks.")) continue;
            if (dep.startsWith("com.obvelor.lisa.remote.")) continue;
            // A class already in the map is never revisited, even if reached at a shallower depth;
            // which branches are explored therefore depends on visit order.
            if (deps.containsKey(dep)) continue;
            findClassDependencies(deps, dep, goDeeper ? depth + 1 : depth, maxDepth);
        }
    }

    /**
     * For a behavior identified by class, method, and signature, find the behaviors that are called by it.
     * 
     * @param className the class
     * @param method the method
     * @param signature the signature
     * @return Set of MethodInfo objects representing the callees
     */
    static public Set findCallees(String className, String method, String signature) {
        Set ret = new HashSet();
        Class c = Agent.getInstance().findClass(className);
        if (c == null) return ret;
        // Current bytecode is searched, so calls added by instrumentation are reported alongside
        // the original ones.
        CtClass cc = toCurrentCtClass(c);
        if (cc == null) return ret;
        CtBehavior[] ms = cc.getDeclaredBehaviors();
        for (int i = 0; i < ms.length; i++) {
            if (!ms[i].getName().equals(method)) continue;
            if (!ms[i].getSignature().equals(signature)) continue;
            for (Iterator it = BytecodeUtils.getInvokees(ms[i]).iterator(); it.hasNext();) {
                MethodInfo mi = (MethodInfo) it.next();
                ret.add(mi);
            }
        }
        return ret;
    }

    /**
     * For a behavior identified by class, method, and signature, find the behaviors that call/use it. This is based on
     * a brute force search of all classes that reference the class and use of behavior within its body.
     * 
     * @param className the class
     * @param method the method
     * @param signature the signature
     * @return SortedSet of MethodInfo objects representing the usages
     */
    static public Set findUsages(String className, String method, String signature) {
        // A TreeSet keeps usages ordered and free of duplicates, so MethodInfo must be Comparable.
        Set usages = new TreeSet();
        Class[] all = Agent.getInstance().getClasses(true);
        for (int i = 0; i < all.length; i++) {
            // Base bytecode is searched, so calls added by instrumentation are not counted as
            // usages.
            CtClass cc = toBaseCtClass(all[i]);
            if (cc == null) continue;
            Collection refs = null;
            try {
                refs = cc.getRefClasses();
            } catch (Exception ex) {
                // ignore
            }
            if (refs == null) continue;
            for (Iterator it = refs.iterator(); it.hasNext();) {
                String ref = (String) it.next();
                if (!className.equals(ref)) continue;
                try {
                    // The class is reparsed for every matching reference; getRefClasses is a set,
                    // so in practice each class is parsed at most once.
                    JavaClass jc = new ClassFileParser(new ByteArrayInputStream(cc.toBytecode())).getJClass();
                    for (Iterator j = jc.getMethods().iterator(); j.hasNext();) {
                        com.obvelor.lisa.remote.instrument.Method m = (com.obvelor.lisa.remote.instrument.Method) j.next();
                        for (Iterator k = m.getInvokees().iterator(); k.hasNext();) {
                            com.obvelor.lisa.remote.instrument.Method invokee = (com.obvelor.lisa.remote.instrument.Method) k.next();
                            if (!invokee.getClassName().equals(className)) continue;
                            // A null or "*" method or signature acts as a wildcard. Signatures are
                            // compared against JVM descriptors, for example
                            // "(Ljava/lang/String;)V".
                            boolean byMethod = method == null || "*".equals(method) || invokee.getName().equals(method);
                            boolean bySignature = signature == null || "*".equals(signature) || invokee.getDescriptor().equals(signature);
                            if (byMethod && bySignature) {
                                MethodInfo mi = new MethodInfo();
                                mi.setClassName(cc.getName());
                                mi.setMethod(m.getName());
                                mi.setSignature(m.getDescriptor());
                                mi.setModifiers(m.getAccessFlags());
                                usages.add(mi);
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.getLogger().error("findUsages", e);
                } catch (CannotCompileException e) {
                    Log.getLogger().error("findUsages", e);
                }
            }
        }
        if (Log.getLogger().isDebugEnabled()) {
            StringBuffer sb = new StringBuffer("Usages of :" + className + "." + method + signature + "\r\n");
            for (Iterator it = usages.iterator(); it.hasNext();)
                sb.append(it.next()).append("\r\n");
            Log.getLogger().debug(sb.toString());
        }
        return usages;
    }

    /**
     * Using same algorithm as is used for list dependencies or to send classes, find jars which map to classes
     * 
     * @param classNames names of classes to track to find jars they are in
     * @param maxDepth how deep to go finding dependencies
     * @return set of jars found
     */
    public static Set findClassesJars(String[] classNames, int maxDepth) {
        Map deps = new HashMap();
        Set jars = new HashSet();
        for (int i = 0; i < classNames.length; i++) {
            findClassDependencies(deps, classNames[i], 0, maxDepth);
        }
        for (Iterator i = deps.keySet().iterator(); i.hasNext();) {
            String dep = (String) i.next();
            // The guard compares class names against archive names, so it almost never skips
            // anything; the set itself removes duplicate archives.
            if (!jars.contains(dep)) jars.add(Agent.getInstance().getClassArchive(dep));
        }
        return jars;
    }

    /**
     * Using same algorithm as is used for list dependencies, create a temporary jar of the classes and their
     * dependencies
     * 
     * @param classNames names of classes to include
     * @param maxDepth how deep to go finding dependencies
     * @return the temporary jar file, null on error
     */
    static public File makeJar(String[] classNames, int maxDepth) {
        try {
            Map deps = new HashMap();
            for (int i = 0; i < classNames.length; i++) {
                findClassDependencies(deps, classNames[i], 0, maxDepth);
            }
            if (deps.containsValue(null)) return null;
            File tmpJar = File.createTempFile("lisa", ".jar");
            // The file is removed when the JVM exits, so the returned jar is only valid for the
            // life of this process.
            tmpJar.deleteOnExit();
            // The stream is not closed if a write fails, which leaves the temporary file open
            // until exit.
            JarOutputStream jos = new JarOutputStream(new FileOutputStream(tmpJar));
            for (Iterator i = deps.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                String dep = (String) e.getKey();
                byte[] code = (byte[]) e.getValue();
                JarEntry entry = new JarEntry(dep.replaceAll("\\.", "/") + ".class");
                jos.putNextEntry(entry);
                jos.write(code);
            }
            jos.close();
            return tmpJar;
        } catch (IOException e) {
            Log.getLogger().error("makeJar", e);
        }
        return null;
    }

    /**
     * Return all classes (and associated virtualizations status) matching regex. A suffix may be specified to also
     * match the class annotations (classregex@annotationregex)
     * 
     * @param regex regular expression to match class names against
     * @param implementing if the class or any of its superclasses or interfaces match
     * @return map of classes and virtualization status
     */
    static public synchronized Map getMatchingClasses(String regex, boolean implementing) {
        // Only the first "@" separates the parts: "a.*@b.*" matches classes against "a.*" and
        // their annotations against "b.*". Any text after a second "@" is ignored. Annotation
        // filtering applies only on Java 5 and later.
        String[] rs = regex.split("@");
        boolean checkAs = (rs.length > 1) && (VersionUtils.getMinorVersion() > 4);
        Pattern p = Pattern.compile(rs[0]);
        Pattern q = (checkAs ? Pattern.compile(rs[1]) : null);
        Class[] all = Agent.getInstance().getClasses(true);
        Map matches = new HashMap();
        // Look for the class being implemented or directly matching
        boolean matchAll = ".*".equals(regex);
        for (int i = 0; i < all.length; i++) {
            try {
                if (all[i] == null) continue;
                boolean classMatch = false;
                if (matchAll) {
                    classMatch = true;
                } else if (implementing) {
                    // With implementing set, the class matches when any class in its branch
                    // matches, including the class itself.
                    for (Iterator it = ClassUtils.getParentsBranch(all[i]).iterator(); it.hasNext();) {
                        Class c = (Class) it.next();
                        Matcher m = p.matcher(c.getName());
                        classMatch |= m.matches();
                    }
                } else {
                    Matcher m = p.matcher(all[i].getName());
                    classMatch = m.matches();
                }
                if (classMatch) {
                    if (checkAs) {
                        boolean isMatch = false;
                        Annotation[] as = all[i].getAnnotations();
                        for (int j = 0; j < as.length; j++) {
                            Matcher m = q.matcher(as[j].annotationType().getName());
                            isMatch |= m.matches();
                        }
                        String cname = all[i].getName();
                        // Array classes, whose names begin with "[", are never listed.
                        if (isMatch && !cname.startsWith("[")) {
                            // A proxy's label gets its first interface outside java.io appended,
                            // for example "$Proxy12 [com.acme.Svc]"; that label, not the raw name,
                            // is then passed to the rule check and used as the key.
                            if (cname.startsWith("$Proxy")) {
                                Class[] ifcs = all[i].getInterfaces();
                                for (int j = 0; j < ifcs.length; j++) {
                                    if (!ifcs[j].getName().startsWith("java.io")) {
                                        cname = cname + " [" + ifcs[j].getName() + "]";
                                        break;
                                    }
                                }
                            }
                            boolean virtualized = Rules.isVClass(cname) && !VSEDispatcher.isunvirtualized(cname);
                            matches.put(cname, virtualized);
                        }
                    } else {
                        String cname = all[i].getName();
                        if (cname.startsWith("[")) continue;
                        // Here virtualization is judged on the bare name before the proxy label is
                        // appended, unlike the annotation path above, so the two can disagree for
                        // proxies.
                        boolean virtualized = Rules.isVClass(cname) && !VSEDispatcher.isunvirtualized(cname);
                        if (cname.startsWith("$Proxy")) {
                            Class[] ifcs = all[i].getInterfaces();
                            for (int j = 0; j < ifcs.length; j++) {
                                if (!ifcs[j].getName().startsWith("java.io")) {
                                    cname = cname + " [" + ifcs[j].getName() + "]";
                                    break;
                                }
                            }
                        }
                        matches.put(cname, virtualized);
                    }
                }
            } catch (Exception e) {
                Log.getLogger().warn("getMatchingClasses: " + e.toString() + " for " + all[i]);
            }
        }
        return matches;
    }

    /**
     * Return method with same name and signature
     * 
     * @param clazz class to check
     * @param method method name
     * @param signature method signature (VM)
     * @return method, if found
     */
    static public Method getMethod(Class clazz, String method, String signature) {
        // getMethods covers public methods only, both inherited and declared; getMethod2 also
        // finds non-public ones.
        Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(method) && SignatureUtils.javaToVM(methods[i].getParameterTypes(), methods[i].getReturnType()).equals(signature)) return methods[i];
        }
        return null;
    }

    /**
     * Return method with same name and signature (traversing superclasses)
     * 
     * @param clazz class to check
     * @param method method name
     * @param signature method signature (VM)
     * @return method, if found
     */
    static public Method getMethod2(Class clazz, String method, String signature) {
        // Only superclasses are walked, never interfaces, and the most derived match wins.
        Class c = clazz;
        while (c != null) {
            Method[] ms = c.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                if (ms[i].getName().equals(method) && SignatureUtils.javaToVM(ms[i].getParameterTypes(), ms[i].getReturnType()).equals(signature)) return ms[i];
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * Return constructor with same signature
     * 
     * @param clazz class to check
     * @param signature method signature (VM)
     * @return constructor, if found
     */
    static public Constructor getConstructor2(Class clazz, String signature) {
        Class c = clazz;
        while (c != null) {
            Constructor[] cs = c.getDeclaredConstructors();
            for (int i = 0; i < cs.length; i++) {
                // Constructor signatures are compared as VM descriptors returning void, for
                // example "(I)V". A superclass constructor can be returned for a descriptor the
                // class itself lacks, and it cannot construct the subclass.
                if (SignatureUtils.javaToVM(cs[i].getParameterTypes(), void.class).equals(signature)) return cs[i];
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * Check for generated or enhanced classes
     * 
     * @param clazz the class name
     * @return whether generated/enhanced
     */
    static public boolean isGenerated(String clazz) {
        // "$$" catches names produced by bytecode-enhancing libraries such as CGLIB or Hibernate.
        return clazz.indexOf("$$") != -1 || clazz.startsWith("com.sun.proxy.$Proxy");
    }

    /**
     * Return return type for matching method
     * 
     * @param clazz the class
     * @param method name of method
     * @param signature method signature (VM)
     * @return return class
     */
    static public Class getReturnType(Class clazz, String method, String signature) {
        Method m = getMethod2(clazz, method, signature);
        return (m != null ? m.getReturnType() : null);
    }

    /**
     * Get name of class from byte array (uses Javassist)
     * 
     * @param input byte array
     * @return class name
     * @throws IOException if error parsing bytes
     */
    static public String readName(byte[] input) throws IOException {
        try {
            // ColdSwapper is suspended for this thread while the constant pool is parsed, and the
            // finally block always resumes it, even on a bad header.
            ColdSwapper.getInstance().setLocalSuspended(true);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(input));
            int magic = in.readInt();
            // Only the header fields needed to reach this_class are read; the rest of the class
            // file is never parsed.
            if (magic != 0xcafebabe) { throw new IOException("bad magic number: " + Integer.toHexString(magic)); }
            @SuppressWarnings("unused")
            int minor = in.readUnsignedShort();
            @SuppressWarnings("unused")
            int major = in.readUnsignedShort();
            ConstPool constPool = new ConstPool(in);
            @SuppressWarnings("unused")
            int access = in.readUnsignedShort();
            int thisClass = in.readUnsignedShort();
            return constPool.getClassInfo(thisClass);
        } finally {
            ColdSwapper.getInstance().setLocalSuspended(false);
        }
    }

    /**
     * Check for existence of an annotation by interface name
     * 
     * @param field the field
     * @param name interface name
     * @return whether it has the annotation
     */
    static public boolean hasAnnotation(Field field, String name) {
        // Annotations are checked through the interfaces of their runtime proxy class, so name
        // must be the annotation type's binary name. Before Java 5 the result is always false.
        if (VersionUtils.getMinorVersion() > 4) {
            Annotation[] anns = field.getAnnotations();
            for (int i = 0; i < anns.length; i++) {
                Class[] ifcs = anns[i].getClass().getInterfaces();
                for (int j = 0; j < ifcs.length; j++) {
                    if (ifcs[j].getName().equals(name)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks for enhancements by comparing the declared method and field counts of the base bytecode with those of the
     * loaded class
     * 
     * @param type the class to analyze
     * @return whether it seems like the class has been enhanced
     */
    static public boolean isEnhanced(Class type) {
        CtClass cc = toBaseCtClass(type);
        if (cc != null) {
            // Any difference in declared method or field count counts as enhancement, so even a
            // single synthetic member added by the compiler or by instrumentation returns true.
            return (cc.getDeclaredMethods().length != type.getDeclaredMethods().length) || (cc.getDeclaredFields().length != type.getDeclaredFields().length);

        }
        return false;
    }

    /**
     * Checks whether a serializable class originally declares readObject or writeObject in its base bytecode
     * 
     * @param type the class to analyze
     * @return whether the original class declares readObject or writeObject
     */
    static public boolean isOriginalSerializable(Class type) {
        if (!Serializable.class.isAssignableFrom(type)) return false;
        CtClass cc = toBaseCtClass(type);
        if (cc != null) {
            try {
                // Matched by name only; any overload named readObject or writeObject counts,
                // whatever its parameters.
                cc.getDeclaredMethod("readObject");
                return true;
            } catch (NotFoundException e) {
                try {
                    cc.getDeclaredMethod("writeObject");
                    return true;
                } catch (NotFoundException e1) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Gets enclosing instance for non-static inner class
     * 
     * @param inner the inner class instance
     * @return the instance for the non-static inner class, null if not found or not inner
     */
    static public Object getEnclosingInstance(Object inner) {
        try {
            // Relies on the compiler's usual "this$0" field name, which covers only the innermost
            // level of enclosing instance; any failure, including a null argument, gives null.
            Field f = ReflectionCache.getCachedField(inner.getClass(), "this$0");
            return f.get(inner);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates an instance of a class by name (uses proper classloader)
     * 
     * @param type the class name
     * @return an instance of the class
     * @throws AgentException if error instantiating it
     */
    static public Object newInstance(String type) {
        try {
            // A new MegaClassLoader is created on every call.
            return newInstance(new MegaClassLoader().loadClass(type));
        } catch (ClassNotFoundException e) {
            throw new AgentException("Unable to find class " + type);
        }
    }

    /**
     * Creates an instance of a class using a serialization constructor from the ReflectionFactory
     * 
     * @param type the class
     * @return an instance of the class
     * @throws AgentException if error instantiating it
     */
    static public Object newInstance(Class type) {
        try {
            WeakReference ref = (WeakReference) s_constructorCache.get(type);
            Constructor ctor = (Constructor) (ref == null ? null : ref.get());
            if (ctor == null) {
                // The serialization constructor creates the object without running any constructor
                // of type or its superclasses. Every field keeps its default value, so the class's
                // own invariants are not set up.
                ctor = s_reflectionFactory.newConstructorForSerialization(type, Object.class.getDeclaredConstructor(new Class[0]));
                // Two threads can both miss and build a constructor; the later put wins, which is
                // harmless because the constructors are equivalent.
                s_constructorCache.put(type, new WeakReference(ctor));
            }
            return ctor.newInstance(new Object[0]);
        } catch (Exception e) {
            throw new AgentException("Cannot construct " + type.getName(), e);
        }
    }

    /**
     * Find implementors of a given interface
     * 
     * @param ifc the interface
     * @return the array of implementing classes
     */
    static public Class[] getImplementing(Class ifc) {
        Class[] classes = Agent.getInstance().getClasses(true);
        ArrayList implementors = new ArrayList();
        for (int i = 0; i < classes.length; i++) {
            Class clazz = classes[i];
            // Interfaces themselves are excluded; abstract classes are included.
            if (!clazz.isInterface() && ifc.isAssignableFrom(clazz)) implementors.add(clazz);
        }
        return (Class[]) implementors.toArray(new Class[implementors.size()]);
    }

    /**
     * Find interfaces that an object implements (or class extends)
     * 
     * @param obj the object
     * @return the array of interfaces
     */
    static public Class[] getInterfaces(Object obj) {
        Set interfaces = new HashSet();
        getInterfaces(obj.getClass(), interfaces);
        return (Class[]) interfaces.toArray(new Class[0]);
    }

    /**
     * Recursively traverse interfaces that an object implements (or class extends)
     * 
     * @param clazz the class
     * @param interfaces the set of interfaces (for accumulation)
     */
    static private void getInterfaces(Class clazz, Set interfaces) {
        // The starting class is added only when it is itself an interface; superclasses are walked
        // only to collect their interfaces.
        if (clazz.isInterface()) interfaces.add(clazz);
        Class[] ifcs = clazz.getInterfaces();
        for (int i = 0; i < ifcs.length; i++) {
            getInterfaces(ifcs[i], interfaces);
        }
        if (clazz.getSuperclass() != null) getInterfaces(clazz.getSuperclass(), interfaces);
    }

    /**
     * Given a class name, create inheritance trees (one pointing up to its superclasses and interfaces, and one
     * pointing down to the loaded classes assignable to it), and return an array containing them
     * 
     * @param className the class
     * @return array of class tree and implementors tree
     */
    static public ClassNode[] getHierarchy(String className) {
        ClassNode[] ret = new ClassNode[] {
            new ClassNode(), new ClassNode()
        };
        Class c = Agent.getInstance().findClass(className);
        if (c == null) {
            return ret;
        }
        ClassNode croot = new ClassNode(c.getName(), c.getModifiers());
        classToNode(c, croot);
        ClassNode proot = new ClassNode(c.getName(), c.getModifiers());
        Class[] classes = Agent.getInstance().getClasses(true);
        Set implementors = new HashSet();
        for (int i = 0; i < classes.length; i++) {
            // The class itself is assignable from itself, so it is in implementors; it is found
            // under proot's name in the map, which ties direct subtypes to proot.
            if (c.isAssignableFrom(classes[i])) implementors.add(classes[i]);
        }
        Map nodes = new HashMap();
        nodes.put(proot.getName(), proot);
        for (Iterator i = implementors.iterator(); i.hasNext();) {
            Class clazz = (Class) i.next();
            Class parent = clazz.getSuperclass();
            Class[] ifcs = clazz.getInterfaces();
            Set candidates = new HashSet();
            if (parent != null) candidates.add(parent);
            candidates.addAll(Arrays.asList(ifcs));
            for (Iterator j = candidates.iterator(); j.hasNext();) {
                Class candidate = (Class) j.next();
                // Only parents inside the implementing set become edges, so the tree stays rooted
                // at proot. A class with several parents in the set is added under each, and the
                // map keeps only the last node for it.
                if (implementors.contains(candidate)) {
                    ClassNode parentNode = (ClassNode) nodes.get(candidate.getName());
                    if (parentNode == null) {
                        // A parent reached before its own node exists gets a detached node here,
                        // so its subtree is lost from proot unless that parent is itself processed
                        // later and attached.
                        nodes.put(candidate.getName(), parentNode = new ClassNode(candidate.getName(), candidate.getModifiers()));
                    }
                    nodes.put(clazz.getName(), parentNode.add(clazz.getName(), clazz.getModifiers()));
                }
            }
        }
        ret[0] = croot;
        ret[1] = proot;
        return ret;
    }

    /**
     * Recursively build inheritance tree from a class up to its superclasses and interfaces
     * 
     * @param c the class
     * @param n the current node in tree
     */
    static private void classToNode(Class c, ClassNode n) {
        // Interfaces come first, then the superclass. Shared ancestors are copied once per path,
        // so the tree can repeat nodes such as java.lang.Object.
        List implementing = new ArrayList(Arrays.asList(c.getInterfaces()));
        if (c.getSuperclass() != null) implementing.add(c.getSuperclass());
        for (Iterator i = implementing.iterator(); i.hasNext();) {
            Class p = (Class) i.next();
            classToNode(p, n.add(p.getName(), p.getModifiers()));
        }
    }
}

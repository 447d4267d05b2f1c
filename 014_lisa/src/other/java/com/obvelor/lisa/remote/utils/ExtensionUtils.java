/*
 * Discovers extension jars in the agent directory and builds extension objects from them. A daemon
 * timer, started in the static initializer, scans the directory every five seconds and remembers
 * each extension jar's last-modified time. It tells the registered ExtensionWatcher objects about
 * jars that appear, change or disappear. The three get...ForExt methods load a named class from a
 * jar in a new ClassReloader and return an instance only when it is of the kind that method
 * serves. Watchers are held in a synchronized set, which the notify methods lock while iterating.
 */
package com.obvelor.lisa.remote.utils;

import com.obvelor.javassist.ClassPool;
import com.obvelor.javassist.CtClass;
import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.plumbing.IAssemblyExtension;
import com.obvelor.lisa.remote.transactions.interceptors.IInterceptor;
import com.obvelor.lisa.remote.vse.IVSEInterceptor;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.jar.JarFile;

/**
 * Provides management functions around extensions
 */
public class ExtensionUtils {

    /**
     * Serves as both the initial delay and the period of the scan, in milliseconds.
     */
    private static final int INTERVAL = 5000;
    /**
     * A raw synchronized set, so any iteration over it must hold its monitor, which the notify
     * methods do.
     */
    private static final Set s_watchers = Collections.synchronizedSet(new HashSet());
    private static boolean s_disabled = false;
    
    /*
     * Watches for changes in agentDir
     */
    static {
        // The directory is resolved once, when the class loads.
        final File agentDir = new File(FileUtils.getAgentDir());
        
        // Set to true to make daemon
        Timer watching = new Timer(true);
        
        // Maps a jar's canonical path to the lastModified time seen at its last scan. Only the
        // single timer thread touches it, so it needs no locking.
        final Map current = new HashMap();
        
        watching.schedule(new TimerTask(){
            public void run(){
                // While the agent is deactivated, disabled or isService reports true, the scan is
                // skipped and the map is left as it was. As a result, nothing is reported as
                // deleted during the pause.
                if (Agent.DEACTIVATED || s_disabled || Agent.getInstance().isService()) {
                    return;
                }
                
                try
                {
                    // The scan runs privileged, so file and jar reads use this class's own
                    // permissions when a security manager is present.
                    AccessController.doPrivileged( new PrivilegedExceptionAction()
                    {
                        public Object run( )
                        {
                            // Holds the paths of extension jars seen in this scan. Any path that
                            // is in current but not here is treated as deleted afterwards.
                            Set exts = new HashSet();
                            
                            // listFiles is called only for the filter's side effects: accept
                            // always returns false, and the returned array is ignored.
                            agentDir.listFiles(new FileFilter(){
                                public boolean accept(File file) {
                                    String path = null;
                                    try {
                                        path = file.getCanonicalPath();
                                        
                                        // never watch Agent jar, mostly of the dependencies or anything that starts with lisa
                                        if (file.getName().startsWith("LisaAgent")) return false;
                                        if (file.getName().startsWith("lisa-")) return false;
                                        if (file.getName().startsWith("derby") || file.getName().startsWith("postgres")) return false;
                                        
                                        // Only .jar files whose manifest names an extension class
                                        // are tracked. Other jars, and tracked jars that lose the
                                        // attribute, are left out of exts and so count as deleted.
                                        if (path.endsWith(".jar")) {
                                            try (JarFile jar = new JarFile(file)) {
                                            if (jar.getManifest() != null) {
                                                String extClass = 
                                                    jar.getManifest().getMainAttributes().getValue("Agent-Extension");
                                                
                                                // fall back to the Broker-Extension attribute
                                                if (extClass == null) {
                                                    extClass = jar.getManifest().getMainAttributes().getValue("Broker-Extension");
                                                }
                                                    
                                                if (extClass != null) {
                                                    // A path not yet in current is new and is reported
                                                    // as added. A newer lastModified than the one
                                                    // recorded is reported as modified, and an equal or
                                                    // older time reports nothing. For example, a jar
                                                    // recorded at 1000 and now stamped 2000 gives one
                                                    // notifyModify, and 2000 is stored for the next
                                                    // scan.
                                                    Long previousTime = (Long)current.get(path);
                                                    if (previousTime == null) {
                                                        notifyAdd(path, extClass);
                                                    }
                                                    else if (previousTime.longValue() < file.lastModified()) { 
                                                        notifyModify(path, extClass);
                                                    }
                                                    current.put(path, new Long(file.lastModified()));
                                                    exts.add(path);
                                                    
                                                    return false;
                                                }
                                            }
                                            }
                                        }
                                    }
                                    catch(IOException e) 
                                    {
                                        // a known jar that cannot be read this round is kept, not reported deleted
                                        if (path != null && current.containsKey(path)) exts.add(path);
                                    }
                                    
                                    return false;
                                }
                            });
                                
                            // Removing through the iterator keeps the walk over current valid
                            // while entries are dropped. Each removed jar is reported as deleted
                            // with a null class name.
                            for (Iterator it = current.keySet().iterator(); it.hasNext();) {
                                String path = (String)it.next();
                                
                                if (!exts.contains(path)) {
                                    // forget the jar so the deletion is reported only once
                                    it.remove();
                                    notifyDelete(path, null);
                                }
                            }
                            
                            return null;
                        }
                    });
                }
                catch(PrivilegedActionException e)
                {
                    Log.getLogger().error("Extension Watcher",e);
                }
            }
        }, INTERVAL, INTERVAL);
    }    
    
    /**
     * A registered watcher gets every later add, modify and delete event. The set ignores
     * duplicates, so adding the same watcher twice has no effect.
     */
    public static void addWatcher(ExtensionWatcher p) {
        s_watchers.add(p);
    }
    
    public static void removeWatcher(ExtensionWatcher p) {
        s_watchers.remove(p);
    }
    
    /**
     * Each watcher is called on the caller's thread while the set's lock is held, so an add or
     * remove from another thread waits until every watcher has returned. The timer scan calls
     * these methods with the jar path and the manifest class name.
     */
    public static void notifyAdd(String path, String interceptor) {
        synchronized(s_watchers) {
            for(Iterator it=s_watchers.iterator();it.hasNext(); ) {
                ((ExtensionWatcher)it.next()).onExtensionAdded(path, interceptor);
            }
        }
    }
    
    public static void notifyModify(String path, String interceptor) {
        synchronized(s_watchers) {
            for(Iterator it=s_watchers.iterator();it.hasNext(); ) {
                ((ExtensionWatcher)it.next()).onExtensionModified(path, interceptor);
            }
        }
    }
    
    public static void notifyDelete(String path, String interceptor) {
        synchronized(s_watchers) {
            for(Iterator it=s_watchers.iterator();it.hasNext(); ) {
                ((ExtensionWatcher)it.next()).onExtensionDeleted(path, interceptor);
            }
        }
    }

    /**
     * Given jar file and interceptor class name, return an instance of the interceptor
     * instance from the jar
     * @param path
     * @param interceptor
     * @return IInterceptor instance of interceptor class
     */
    public static IInterceptor getInterceptorForExt(final String path, final String interceptor) {
        try {
            Object obj = AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() {
                    try {
                        // The parent loader for the new ClassReloader is chosen from the loaders
                        // of the classes the interceptor refers to.
                        ClassLoader source = null;
                        
                        // Turns the class name into its jar entry, so a.b.Foo becomes
                        // a/b/Foo.class, and javassist parses the bytes without loading the class.
                        // If the entry is missing, the resulting exception is logged below and
                        // null is returned.
                        String entryPath = interceptor.replaceAll("\\.", "/") + ".class";
                        CtClass cc;
                        try (JarFile jar = new JarFile(path); InputStream in = jar.getInputStream(jar.getJarEntry(entryPath))) {
                            cc = ClassPool.getDefault().makeClass(in);
                        }
                        // Agent and JDK classes are skipped. So are classes Agent cannot find,
                        // classes on the bootstrap loader (null loader) and classes that already
                        // come from a ClassReloader.
                        for (Iterator it=cc.getRefClasses().iterator(); it.hasNext();) {
                            String clazz = (String)it.next();
                            if (clazz.startsWith("com.obvelor.lisa.remote.") || 
                                clazz.startsWith("java.")) continue;
                            
                            Class c = Agent.getInstance().findClass(clazz);
                            if (c == null || c.getClassLoader() == null || c.getClassLoader() instanceof ClassReloader) continue;
                            
                            // if source is null, set
                            if (source == null) {
                                // The first candidate is taken as it is, and a later one replaces
                                // it only when it descends from the current choice. With loader A
                                // and a loader B whose parent is A, source goes from A to B; an
                                // unrelated loader C after that is ignored and B stays.
                                source = c.getClassLoader();
                                continue;
                            }
                            
                            // if c.getClassLoader() is a child of current source, use c.getClassLoader()
                            if (isAncestor(source, c.getClassLoader())) source = c.getClassLoader();
                        }
                        
                        // source is null if no candidate was found, and it is handed to
                        // ClassReloader together with the jar's file URL.
                        ClassLoader cl = new ClassReloader(new URL[]{new URL("file:" + path)}, source);
                        Class c = cl.loadClass(interceptor);
                        // Classes of the other two extension kinds give null here without logging.
                        // Because the VSE check comes first, a class that is an IVSEInterceptor is
                        // never returned from this method.
                        if (IVSEInterceptor.class.isAssignableFrom(c)) {
                            return null;
                        }
                        else if (IAssemblyExtension.class.isAssignableFrom(c)) {
                            return null;
                        }
                        else if (!IInterceptor.class.isAssignableFrom(c)) {
                            Log.getLogger().error(interceptor + " must implement " + IInterceptor.class.getName() + " to be a valid extension");
                            return null;
                        }
                        
                        // The class needs an accessible no-argument constructor; any failure here
                        // is logged by the catch below and yields null.
                        return c.newInstance();
                    }
                    catch (Exception e) {
                        Log.getLogger().error("getInterceptorForExt", e);
                    }
                    
                    return null;
                }
            });
            
            return (IInterceptor)obj;
        }
        catch (PrivilegedActionException e) {
            e.printStackTrace();
        }
        
        return null;
    }

    /**
     * Given jar file and interceptor class name, return an instance of the interceptor
     * instance from the jar
     * @param path
     * @param interceptor
     * @return IVSEInterceptor instance of interceptor class
     */
    public static IVSEInterceptor getVSEInterceptorForExt(final String path, final String interceptor) {
        // Uses the same jar reading and parent loader selection as getInterceptorForExt, but the
        // accepted kind is IVSEInterceptor.
        try {
            Object obj = AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() {
                    try {
                        ClassLoader source = null;
                        
                        String entryPath = interceptor.replaceAll("\\.", "/") + ".class";
                        CtClass cc;
                        try (JarFile jar = new JarFile(path); InputStream in = jar.getInputStream(jar.getJarEntry(entryPath))) {
                            cc = ClassPool.getDefault().makeClass(in);
                        }
                        for (Iterator it=cc.getRefClasses().iterator(); it.hasNext();) {
                            String clazz = (String)it.next();
                            if (clazz.startsWith("com.obvelor.lisa.remote.") || 
                                clazz.startsWith("java.")) continue;
                            
                            Class c = Agent.getInstance().findClass(clazz);
                            if (c == null || c.getClassLoader() == null || c.getClassLoader() instanceof ClassReloader) continue;
                            
                            // if source is null, set
                            if (source == null) {
                                source = c.getClassLoader();
                                continue;
                            }
                            
                            // if c.getClassLoader() is a child of current source, use c.getClassLoader()
                            if (isAncestor(source, c.getClassLoader())) source = c.getClassLoader();
                        }
                        
                        ClassLoader cl = new ClassReloader(new URL[]{new URL("file:" + path)}, source);
                        Class c = cl.loadClass(interceptor);
                        // A class that is an IInterceptor yields null here even if it is also an
                        // IVSEInterceptor.
                        if (IInterceptor.class.isAssignableFrom(c)) {
                            return null;
                        }
                        else if (IAssemblyExtension.class.isAssignableFrom(c)) {
                            return null;
                        }
                        else if (!IVSEInterceptor.class.isAssignableFrom(c)) {
                            Log.getLogger().error(interceptor + " must implement " + IVSEInterceptor.class.getName() + " to be a valid extension");
                            return null;
                        }
                        
                        return c.newInstance();
                    }
                    catch (Exception e) {
                        Log.getLogger().error("getVSEInterceptorForExt", e);
                    }
                    
                    return null;
                }
            });
            
            return (IVSEInterceptor)obj;
        }
        catch (PrivilegedActionException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    
    /**
     * Given jar file and extension class name, return an instance of the extension
     * instance from the jar
     * @param path
     * @param extension
     * @return IAssemblyExtension instance of extension class
     */
    public static IAssemblyExtension getExtensionForExt(final String path, final String extension) {
        try {
            Object obj = AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() {
                    try {
                        // Unlike the interceptor getters, only the Broker-Extension manifest
                        // attribute is read and the class is not parsed for references. The new
                        // ClassReloader gets only the jar URL.
                        try (JarFile jar = new JarFile(path)) {
                        if (jar.getManifest() != null) {
                            String manifestExtension = 
                                jar.getManifest().getMainAttributes().getValue("Broker-Extension");

                            // A jar without a manifest or without Broker-Extension returns null
                            // with no log entry.
                            if (manifestExtension != null) {
                                // The requested name must equal the manifest value exactly. A
                                // mismatch is logged as a warning and yields null.
                                if (!extension.equals(manifestExtension)) {
                                    Log.getLogger().warn("Error in extension spec: " + extension + " != " + manifestExtension);
                                    return null;
                                }
                                
                                ClassLoader cl = new ClassReloader(new URL[]{new URL("file:" + path)});
                                Class c = cl.loadClass(manifestExtension);
                                if (!IAssemblyExtension.class.isAssignableFrom(c)) {
                                    Log.getLogger().error(manifestExtension + " must implement " + IAssemblyExtension.class.getName() + " to be a valid extension");
                                    return null;
                                }
                                    
                                // The class is instantiated through its no-argument constructor,
                                // and any failure is logged by the catch below.
                                return c.newInstance();
                            }
                        }                        
                        }
                    }
                    catch (Exception e) {
                        Log.getLogger().error("getExtensionForExt", e);
                    }
                    
                    return null;
                }
            });
            
            return (IAssemblyExtension)obj;
        }
        catch (PrivilegedActionException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    // returns true if ancestor is an ancestor of child
    private static boolean isAncestor(ClassLoader ancestor, ClassLoader child) {
        // The walk starts at child itself, so a loader counts as its own ancestor, and the
        // selection loop keeps source unchanged for a repeated loader. The walk stops when
        // getParent returns null at the bootstrap end.
        ClassLoader cl = child;
        while (cl != null) {
            if (cl == ancestor) return true;
            cl = cl.getParent();
        }
        
        return false;
    }
}

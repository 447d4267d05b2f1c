/*
 * Redefines already loaded classes at runtime from a patch jar or from raw class bytes, handing
 * javassist-parsed bytecode to Agent.getInstance().hotSwap. Each reload collects the names of the
 * classes it swapped and passes them to reloadInterceptors and reloadVSEProtocools. Those two
 * methods replace any transaction interceptor or VSE protocol manager of a swapped class with a
 * freshly constructed instance. Errors are logged rather than thrown.
 */
package com.obvelor.lisa.remote.utils;

import com.obvelor.javassist.ClassPool;
import com.obvelor.javassist.CtClass;
import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.plumbing.Notification;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.interceptors.AbstractInterceptor;
import com.obvelor.lisa.remote.vse.VSEDispatcher;
import com.obvelor.lisa.remote.vse.VSEProtocolManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class LivePatcher {

    public static void reload() {
        // Uses LisaAgentPatch.jar in the agent directory.
        reload(FileUtils.getAgentDir() + File.separator + "LisaAgentPatch.jar");
    }

    public static void reload(String path) {
        try {
            JarFile jar = new JarFile(path);
            try {
                Set names = new HashSet();
                Enumeration e = jar.entries();
                while (e.hasMoreElements()) {
                    JarEntry entry = (JarEntry) e.nextElement();
                    // An entry such as com/x/Foo.class becomes com.x.Foo; entries containing '$',
                    // such as nested or anonymous classes, are skipped.
                    String className = entry.getName().replace('/', '.');
                    if (className.endsWith(".class") && className.indexOf("$") == -1) {
                        className = className.substring(0, className.length() - ".class".length());
                        InputStream is = jar.getInputStream(entry);
                        try {
                            // Classes that Class.forName cannot resolve are logged and skipped,
                            // and the rest of the jar is still processed.
                            Class clazz = Class.forName(className);
                            if (clazz != null) {
                                CtClass cc = ClassPool.getDefault().makeClass(is);
                                Agent.getInstance().hotSwap(clazz, cc.toBytecode());
                                // toBytecode freezes the CtClass, and detaching it from the
                                // default pool lets a later reload of the same class be parsed
                                // again.
                                cc.detach();
                                Log.getLogger().info("Patched " + className);
                                names.add(className);
                            }
                        } catch (Exception ex) {
                            Log.getLogger().error("Could not patch " + className, ex);
                        } finally {
                            is.close();
                        }
                    }
                }
                // Runs after the whole jar is read, so interceptors and protocol managers are
                // rebuilt once using every patched name.
                reloadInterceptors(names);
                reloadVSEProtocools(names);
            } finally {
                jar.close();
            }
        } catch (Throwable e) {
            Log.getLogger().error("LivePatcher.reload", e);
        }
    }
    
    public static void reload(byte[] raw) {
        try {
            Set names = new HashSet();
            
            CtClass nc = ClassPool.getDefault().makeClass(new ByteArrayInputStream(raw));
            Class clazz;
            try {
                // forName resolves the name against LivePatcher's own class loader; a class it
                // cannot find is treated as new.
                clazz = Class.forName(nc.getName());
            } catch (ClassNotFoundException cnfe) {
                clazz = null;
            }
            if (clazz != null) {
                Agent.getInstance().hotSwap(clazz, nc.toBytecode());
                Log.getLogger().info("Patched " + nc.getName());
                names.add(nc.getName());
            } else {
                // A class not yet known is defined in the system class loader through its
                // protected defineClass method, using the raw bytes unchanged. Its name is not
                // added to names, so no instances are rebuilt for it.
                Method defineClass = ClassLoader.class.getDeclaredMethod("defineClass", new Class[] { String.class, byte[].class, int.class, int.class });
                defineClass.setAccessible(true);
                clazz = (Class) defineClass.invoke(ClassLoader.getSystemClassLoader(), new Object[] {nc.getName(), raw, new Integer(0), new Integer(raw.length)});
                Log.getLogger().info("Patched " + nc.getName());
            }
            nc.detach();
            
            reloadInterceptors(names);
            reloadVSEProtocools(names);

            // Sent on both branches, but not if any earlier step threw.
            JMSAgentClient.sendNotification(new Notification(4, "Applied Patch for " + nc.getName()));
        } catch (Throwable e) {
            Log.getLogger().error("LivePatcher.reload", e);
        }
    }
    
    public static void reloadInterceptors(Set names) {
        AbstractInterceptor[] ints = TransactionDispatcher.getInterceptors();
        for (int i = 0; i < ints.length; i++) {
            try {
                if (names.contains(ints[i].getClass().getName())) {
                    // Requires an accessible no-argument constructor. The new instance is written
                    // into the slot of the array that getInterceptors returned, and a failure is
                    // logged while the loop continues.
                    ints[i] = (AbstractInterceptor) ints[i].getClass().newInstance();
                    Log.getLogger().debug("Reloaded interceptor " + ints[i].getClass().getName());
                }
            } catch (Throwable e) {
                Log.getLogger().error("Could not reload interceptor " + ints[i].getClass().getName() + ": " + e);
            }
        }
    }
    
    public static void reloadVSEProtocools(Set names) {
        VSEProtocolManager[] pms = VSEDispatcher.getProtocolManagers();
        for (int i = 0; i < pms.length; i++) {
            try {
                if (names.contains(pms[i].getClass().getName())) {
                    // Same replacement as for interceptors, applied to the array from
                    // VSEDispatcher.getProtocolManagers.
                    pms[i] = (VSEProtocolManager) pms[i].getClass().newInstance();
                    Log.getLogger().debug("Reloaded VSE protocol manager " + pms[i].getClass().getName());
                }
            } catch (Throwable e) {
                Log.getLogger().error("Could not reload VSE protocol manager " + pms[i].getClass().getName() + ": " + e);
            }
        }
    }
}

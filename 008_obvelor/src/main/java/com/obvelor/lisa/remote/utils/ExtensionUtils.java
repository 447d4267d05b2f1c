package com.obvelor.lisa.remote.utils;

import com.obvelor.javassist.ClassPool;
import com.obvelor.javassist.CtClass;
import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.AgentVersion;
import com.obvelor.lisa.remote.IAgent;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.IAssemblyExtension;
import com.obvelor.lisa.remote.transactions.interceptors.IInterceptor;
import com.obvelor.lisa.remote.vse.IVSEInterceptor;

import java.io.File;
import java.io.FileFilter;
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
import java.util.jar.JarFile;

/**
 * The ExtensionUtils class has methods for checking Lisa extensions
 */
public class ExtensionUtils {
	public static final String copyrightNotice = "Copyright 2012-2013 Example Corp." + "  All rights reserved";

	private static final Log s_logger = Log.getLogger(ExtensionUtils.class.getName());

	/**
	 * Synchronized set; callers that iterate it must hold its monitor, as the notify methods do.
	 */
	private static final Set s_watchers = Collections.synchronizedSet(new HashSet());

	private static boolean s_disabled;

	private static final Object s_checkMonitor = new Object();

	/**
	 * Maps canonical jar path to its last seen modification time, used to tell added, modified and
	 * deleted extensions apart.
	 */
	private static final Map s_current = Collections.synchronizedMap(new HashMap());

	static {
		final File agentDir = new File(FileUtils.getAgentDir());

		// START WATCHER TIMER
		Thread watcher = new Thread(IAgent.AGENT_GROUP, "Timer-Lisa-Extensions") {
			@Override
			public void run() {
				try {
					// run as daemon
					while (true) {
						// Each round catches its own exceptions so one failed scan does not end
						// the watcher.
						try {
							synchronized (s_checkMonitor) {
								s_checkMonitor.wait(Rules.extension_check_interval.get());
							}
							// skip this round while the agent is deactivated
							if (Agent.DEACTIVATED)
							{
								continue;
							}
							if (s_disabled) {
								continue;
							}
							if (Agent.getInstance().isService()) {
								// dont do anything
							} else {
								AccessController.doPrivileged(new PrivilegedExceptionAction() {
									public Object run() {
										watcherLoop(agentDir, s_current);
										return null;
									}
								});
							}
						} catch (Exception e) {
							s_logger.error("Extension Watcher", e);
						}
					}
				} catch (Exception e) {
					s_logger.error("Extension Watcher", e);
				}
			}
		};
		watcher.setPriority(Thread.NORM_PRIORITY);
		// Daemon so this thread does not keep the JVM alive.
		watcher.setDaemon(true);
		watcher.start();

		// Patches are applied once at class load; the watcher never looks for new ones.
		applyPatches();
	}

	private static void watcherLoop(File agentDir, final Map current) {
		s_logger.dev("Running extensions watcher loop in " + agentDir + "...");
		final Set exts = new HashSet();
		// The filter does the whole scan as a side effect and always rejects, so the returned
		// array is never used.
		agentDir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				String path = null;
				try {
					path = file.getCanonicalPath();
					// skip LisaAgent...
					if (file.getName().startsWith("LisaAgent"))
					{
						return false;
					}
					if (file.getName().startsWith("lisa-"))
					{
						return false;
					}
					if (file.getName().startsWith("derby") || file.getName().startsWith("postgres")) {
						return false;
					}
					
					if (path.endsWith(".jar")) {
						try (JarFile jar = new JarFile(file)) {
						if (jar.getManifest() != null) {
							String ext = jar.getManifest().getMainAttributes().getValue("Agent-Extension");
							if (ext == null) {
								ext = jar.getManifest().getMainAttributes().getValue("Broker-Extension");
							}
							if (ext != null) {
								// New paths are reported as added and newer timestamps as
								// modified; unchanged jars are only marked as still present.
								Long previousTime = (Long) current.get(path);
								if (previousTime == null) {
									notifyAdd(path, ext);
								} else if (previousTime < file.lastModified()) {
									notifyModify(path, ext);
								}
								current.put(path, new Long(file.lastModified()));
								exts.add(path);
							}
						}
						}
					}
				} catch (Exception e) {
					s_logger.debug(e.toString());
					if (path != null && current.containsKey(path)) {
						exts.add(path);
					}
				}
				return false;
			}
		});
		Map lcurrent;
		// Works on a copy because entries are removed from the live map while iterating.
		synchronized (current) {
			lcurrent = new HashMap(current);
		}
		for (Iterator i = lcurrent.keySet().iterator(); i.hasNext();) {
			String path = (String) i.next();
			if (!exts.contains(path)) {
				notifyDelete(path, null);
				current.remove(path);
			}
		}
	}

	private static void applyPatches() {
		File agentDir = new File(FileUtils.getAgentDir());
		File[] patches = agentDir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				try {
					String path = file.getCanonicalPath();
					if (path.endsWith(".jar")) {
						try (JarFile jar = new JarFile(file)) {
						if (jar.getManifest() != null) {
							// Agent-Patch is "*" for any agent version or a whitespace-separated
							// list of versions that must exactly match the running one.
							String accept = jar.getManifest().getMainAttributes().getValue("Agent-Patch");
							if (accept == null) {
								return false;
							} else if ("*".equals(accept)) {
								return true;
							} else {
								String[] versions = accept.split("\\s+");
								for (int i = 0; i < versions.length; i++) {
									if (AgentVersion.getAgentVersion().equals(versions[i].trim())) {
										return true;
									}
								}
								return false;
							}
						}
						}
					}
					return false;
				} catch (Exception e) {
					s_logger.warn(e.toString());
					return false;
				}
			}
		});
		// listFiles returns null if the directory cannot be read, in which case no patches are
		// applied.
		for (int i = 0; patches != null && i < patches.length; i++) {
			s_logger.info("Applying patch " + patches[i].getAbsolutePath());
			LivePatcher.reload(patches[i].getAbsolutePath());
		}
	}

	/**
	 * Schedule a check for extensions being added, modified or deleted
	 */
	public static void runLoopNow() {
		// Only wakes a watcher already waiting; a call made while a scan is running is not
		// remembered.
		synchronized (s_checkMonitor) {
			s_checkMonitor.notifyAll();
		}
	}

	/**
	 * Add a watcher
	 * 
	 * @param watcher the watcher to add
	 */
	public static void addWatcher(ExtensionWatcher watcher) {
		s_watchers.add(watcher);
	}

	/**
	 * Remove a watcher
	 * 
	 * @param watcher the watcher to remove
	 */
	public static void removeWatcher(ExtensionWatcher watcher) {
		s_watchers.remove(watcher);
	}

	/**
	 * Notify watchers of a new extension
	 * 
	 * @param path path of the extension jar
	 * @param interceptor extension class name
	 */
	public static void notifyAdd(String path, String interceptor) {
		// Listeners run while the set's lock is held, so a listener that adds or removes a watcher
		// from another thread would deadlock.
		synchronized (s_watchers) {
			for (Iterator i = s_watchers.iterator(); i.hasNext();) {
				((ExtensionWatcher) i.next()).onExtensionAdded(path, interceptor);
			}
		}
	}

	/**
	 * Notify watchers of a modification
	 * 
	 * @param path path of the extension jar
	 * @param interceptor extension class name
	 */
	public static void notifyModify(String path, String interceptor) {
		synchronized (s_watchers) {
			for (Iterator i = s_watchers.iterator(); i.hasNext();) {
				((ExtensionWatcher) i.next()).onExtensionModified(path, interceptor);
			}
		}
	}

	/**
	 * Notify watchers of an extension delete
	 * 
	 * @param path path of the extension jar
	 * @param interceptor extension class name
	 */
	public static void notifyDelete(String path, String interceptor) {
		synchronized (s_watchers) {
			for (Iterator i = s_watchers.iterator(); i.hasNext();) {
				((ExtensionWatcher) i.next()).onExtensionDeleted(path, interceptor);
			}
		}
	}

	/**
	 * Create an instance of an interceptor from a jar
	 * 
	 * @param path path of the extension jar
	 * @param interceptor interceptor class name
	 * @return the interceptor, or null if it could not be created
	 */
	public static IInterceptor getInterceptorForExt(final String path, final String interceptor) {
		try {
			return (IInterceptor) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() {
					try {
						// The parent loader is chosen from the classes the interceptor references,
						// so it sees the same application classes as the target; a null parent
						// means the bootstrap loader.
						ClassLoader source = null;
	
						// try to create the loader with the appropriate parent
						String ipath = interceptor.replaceAll("\\.", "/") + ".class";
						CtClass iclass;
						try (JarFile jar = new JarFile(path); InputStream iis = jar.getInputStream(jar.getJarEntry(ipath))) {
							iclass = ClassPool.getDefault().makeClass(iis);
						}
						for (Iterator i = iclass.getRefClasses().iterator(); i.hasNext();) {
							String clazz = (String) i.next();
							// Agent and JDK classes are skipped because they are not used to pick
							// the parent loader.
							if (clazz.startsWith("com.obvelor.") || clazz.startsWith("java.")) {
								continue;
							}
							Class c = Agent.getInstance().findClass(clazz);
							if (c != null && c.getClassLoader() != null) {
								if (!(c.getClassLoader() instanceof ClassReloader)) {
									if (source == null) {
										source = c.getClassLoader();
									} else if (isAncestor(source, c.getClassLoader())) {
										source = c.getClassLoader();
									}
								}
							}
						}
						ClassLoader iloader = new ClassReloader(new URL[] { new URL("file:" + path) }, source);
						Class iclazz = iloader.loadClass(interceptor);
						// VSE interceptors and assembly extensions are created by their own
						// factory methods, so they yield null here.
						if (IVSEInterceptor.class.isAssignableFrom(iclazz)) {
							return null;
						}
						if (IAssemblyExtension.class.isAssignableFrom(iclazz)) {
							return null;
						}
						if (IInterceptor.class.isAssignableFrom(iclazz)) {
							return iclazz.newInstance();
						}
						s_logger.error(interceptor + " must implement " + IInterceptor.class.getName() + " to be a valid extension");
					} catch (Exception e) {
						s_logger.error("getInterceptorForExt", e);
					}
					return null;
				}
			});
		} catch (PrivilegedActionException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Create an instance of a VSE interceptor from a jar
	 * 
	 * @param path path of the extension jar
	 * @param interceptor interceptor class name
	 * @return the VSE interceptor, or null if it could not be created
	 */
	public static IVSEInterceptor getVSEInterceptorForExt(final String path, final String interceptor) {
		try {
			return (IVSEInterceptor) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() {
					try {
						ClassLoader source = null;
						// try to create the loader with the appropriate parent
						String ipath = interceptor.replaceAll("\\.", "/") + ".class";
						CtClass iclass;
						try (JarFile jar = new JarFile(path); InputStream iis = jar.getInputStream(jar.getJarEntry(ipath))) {
							iclass = ClassPool.getDefault().makeClass(iis);
						}
						for (Iterator i = iclass.getRefClasses().iterator(); i.hasNext();) {
							String clazz = (String) i.next();
							// This list is narrower than the interceptor variant: other com.obvelor
							// classes also steer the parent choice.
							if (clazz.startsWith("com.obvelor.lisa.remote.") || clazz.startsWith("com.obvelor.lisa.xstream.") || clazz.startsWith("java.")) {
								continue;
							}
							Class c = Agent.getInstance().findClass(clazz);
							if (c != null && c.getClassLoader() != null) {
								if (!(c.getClassLoader() instanceof ClassReloader)) {
									if (source == null) {
										source = c.getClassLoader();
									} else if (isAncestor(source, c.getClassLoader())) {
										source = c.getClassLoader();
									}
								}
							}
						}
						// Unlike the interceptor variant, it falls back to the system loader
						// instead of the bootstrap parent.
						if (source == null) {
							source = ClassLoader.getSystemClassLoader();
						}
						ClassLoader iloader = new ClassReloader(new URL[] { new URL("file:" + path) }, source);
						Class iclazz = iloader.loadClass(interceptor);
						if (IInterceptor.class.isAssignableFrom(iclazz)) {
							return null;
						}
						if (IAssemblyExtension.class.isAssignableFrom(iclazz)) {
							return null;
						}
						if (IVSEInterceptor.class.isAssignableFrom(iclazz)) {
							return iclazz.newInstance();
						}
						s_logger.error(interceptor + " must implement " + IVSEInterceptor.class.getName() + " to be a valid extension");
					} catch (Exception e) {
						s_logger.error("getVSEInterceptorForExt", e);
					}
					return null;
				}
			});
		} catch (PrivilegedActionException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Create an instance of an extension from a jar
	 * 
	 * @param path path of the extension jar
	 * @param oextension expected extension class name
	 * @return the extension, or null if it could not be created
	 */
	public static IAssemblyExtension getExtensionForExt(final String path, final String oextension) {
		try {
			return (IAssemblyExtension) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() {
					try {
						String iextension;
						try (JarFile jar = new JarFile(path)) {
							if (jar.getManifest() == null) {
								return null;
							}
							iextension = jar.getManifest().getMainAttributes().getValue("Broker-Extension");
						}
						if (iextension == null) {
							return null;
						}
						// The class name the caller passes must match the jar's Broker-Extension
						// attribute exactly.
						if (!oextension.equals(iextension)) {
							s_logger.warn("Error in extension spec: " + oextension + " != " + iextension);
							return null;
						}
						ClassLoader iloader = new ClassReloader(new URL[] { new URL("file:" + path) });
						Class iclazz = iloader.loadClass(iextension);
						if (IAssemblyExtension.class.isAssignableFrom(iclazz)) {
							return iclazz.newInstance();
						}
						s_logger.error(iextension + " must implement " + IAssemblyExtension.class.getName() + " to be a valid extension");
					} catch (Exception e) {
						s_logger.error("getExtensionForExt", e);
					}
					return null;
				}
			});
		} catch (PrivilegedActionException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * True if cl1 is cl2 or one of its ancestors, up to and including the topmost loader.
	 */
	private static boolean isAncestor(ClassLoader cl1, ClassLoader cl2) {
		ClassLoader cl = cl2;
		while (cl != null) {
			if (cl == cl1) {
				return true;
			}
			cl = cl.getParent();
		}
		return false;
	}
}

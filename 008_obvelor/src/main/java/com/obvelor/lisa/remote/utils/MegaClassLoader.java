package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.Agent;

/**
 * Class loader that delegates to the preferred, context and agent class loaders.
 *
 */
public class MegaClassLoader extends ClassLoader {
	private static final Log s_logger = Log.getLogger(MegaClassLoader.class.getName());

	private static final BooleanThreadLocal s_guard = new BooleanThreadLocal();

	private ClassLoader m_preferredLoader;

	/**
	 * Returns the preferred loader
	 *
	 * @return preferredLoader
	 */
	public ClassLoader getPreferredLoader() {
		return m_preferredLoader;
	}

	/**
	 * Sets the preferred loader
	 *
	 * @param preferredLoader
	 */
	public void setPreferredLoader(ClassLoader preferredLoader) {
		m_preferredLoader = preferredLoader;
	}

	/**
	 * Attempts to load the class. The logic is
	 * 
	 * <li>
	 * Load classes starting with java, com.obvelor.lisa.remote, com.obvelor.lisa.xstream, com.obvelor.activemq, or com.obvelor.javassist with Class.forName
	 * </li>
	 * <li>
	 * Load from the preferred loader
	 * </li>
	 * <li>
	 * Load from the context class loader
	 * </li>
	 * <li>
	 * Load with Class.forName if there is no usable context class loader
	 * </li>
	 * <li>
	 * Attempt to find the class through the agent
	 * </li>
	 * 
	 * Failure to load will cause an exception to be thrown
	 *
	 * @param name
	 * @return the desired class
	 * @see ClassLoader#loadClass(java.lang.String)
	 */
	@Override
	public Class loadClass(String name) throws ClassNotFoundException {
		// These prefixes always go through Class.forName, skipping the preferred and context
		// loaders so there is only one copy of these classes.
		if ((name.startsWith("java.")) || (name.startsWith("com.obvelor.lisa.remote.")) || (name.startsWith("com.obvelor.lisa.xstream.")) || (name.startsWith("com.obvelor.activemq.")) || (name.startsWith("com.obvelor.javassist."))) {
			Class c = Class.forName(name);
			s_logger.dev("Loaded " + name + " from bootstrap class loader");
			return c;
		}

		// Another MegaClassLoader is skipped to avoid delegating back into this logic.
		if ((m_preferredLoader != null) && (!(m_preferredLoader instanceof MegaClassLoader))) {
			try {
				Class c = m_preferredLoader.loadClass(name);
				s_logger.dev("Loaded " + name + " from preferred: " + m_preferredLoader);
				return c;
			}
			catch (ClassNotFoundException ignored) {
			}
			catch (NoClassDefFoundError ignored) {
			}
		}

		ClassLoader tcl = Thread.currentThread().getContextClassLoader();

		if ((tcl != null) && (!(tcl instanceof MegaClassLoader))) {
			try {
				Class c = tcl.loadClass(name);
				s_logger.dev("Loaded " + name + " from " + tcl);
				return c;
			}
			catch (ClassNotFoundException ignored) {
			}
			catch (NoClassDefFoundError ignored) {
			}
		}

		// Class.forName is tried only when the context loader was unusable, not when it simply
		// failed to find the class.
		if ((tcl == null) || ((tcl instanceof MegaClassLoader))) {
			try {
				Class c = Class.forName(name);
				s_logger.dev("Loaded " + name + " from bootstrap class loader");
				return c;
			}
			catch (Exception ignored) {
			}
			catch (NoClassDefFoundError ignored) {
			}

		}

		Class c = null;

		// Guard against re-entering the agent lookup on the same thread
		if (!s_guard.get()) {
			s_guard.set(true);
			try {
				c = Agent.getInstance().findClass(name);
			} finally {
				s_guard.set(false);
			}
		}

		if (c == null) {
			throw new ClassNotFoundException(name);
		}

		s_logger.dev("Loaded " + name + " from " + c.getClassLoader());
		return c;
	}
}

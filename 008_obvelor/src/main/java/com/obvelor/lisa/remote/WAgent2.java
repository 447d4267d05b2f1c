package com.obvelor.lisa.remote;

import com.obvelor.lisa.remote.utils.ClassNode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>WAgent2</code> delegates <code>IAgent2</code> calls to a wrapped object via reflection.
 * <p>
 *
 */
public class WAgent2 implements IAgent2 {
	/**
	 * Wrapped target object. Every call is resolved by method name and parameter types on its
	 * runtime class. It is never checked for null, so a null source makes every method fall back
	 * to its default result.
	 */
	private Object m_src;
	public WAgent2(Object src) {
		m_src = src;
	}
	/**
	 * Any reflection failure, or a null result that fails to unbox, is printed and reported as
	 * size 0. A result of 0 therefore cannot be told apart from a failure.
	 */
	public long getObjectSize(Object obj) {
		try {
			Method m = m_src.getClass().getMethod("getObjectSize", new Class[] { Object.class });
			return ((Long) m.invoke(m_src, new Object[] { obj })).longValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * On failure this returns an empty mutable list instead of throwing, so callers cannot tell
	 * "no loaders" from a failed call.
	 */
	public List getLoadedClassLoaders() {
		try {
			Method m = m_src.getClass().getMethod("getLoadedClassLoaders", new Class[] { });
			return (List) m.invoke(m_src, new Object[] { });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList();
	}
	/**
	 * Same fallback as getLoadedClassLoaders: an empty list on any failure.
	 */
	public List getLoadedClasses() {
		try {
			Method m = m_src.getClass().getMethod("getLoadedClasses", new Class[] { });
			return (List) m.invoke(m_src, new Object[] { });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList();
	}
	/**
	 * On failure this returns an empty ClassNode rather than null.
	 */
	public ClassNode getClassNodes(String fromPath) {
		try {
			Method m = m_src.getClass().getMethod("getClassNodes", new Class[] { String.class });
			return (ClassNode) m.invoke(m_src, new Object[] { fromPath });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ClassNode();
	}
	/**
	 * Any failure from the target, including exceptions it throws during the swap, arrives wrapped
	 * in an exception, is printed and is rethrown as a RuntimeException, so the caller sees that the swap did not happen.
	 */
	public void hotSwap(Class clazz, byte[] classfileBuffer) {
		try {
			Method m = m_src.getClass().getMethod("hotSwap", new Class[] { Class.class, byte[].class });
			m.invoke(m_src, new Object[] { clazz, classfileBuffer });
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
}

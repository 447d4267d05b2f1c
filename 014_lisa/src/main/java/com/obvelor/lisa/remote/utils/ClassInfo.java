package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.Agent;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Generic class info for method ClassPool...
 * 
 * 
 */
public class ClassInfo implements Serializable, Comparable {
	private String m_name;
	private String m_superName;
	private Set m_interfaceNames = new HashSet();
	private String m_archive;
	private int m_modifiers;

	/**
	 * Default
	 */
	public ClassInfo() {
		super();
	}

	/**
	 * Build from real class
	 * 
	 * @param c
	 *            the class
	 */
	public ClassInfo(Class c) {
		m_name = c.getName();
		m_superName = c.getSuperclass() == null ? null : c.getSuperclass().getName();
		Class[] ifcs = c.getInterfaces();
		for (int i = 0; i < ifcs.length; i++) {
			m_interfaceNames.add(ifcs[i].getName());
		}
		m_archive = Agent.getInstance().getClassArchive(c);
		m_modifiers = c.getModifiers();
	}

	/**
	 * Get the name
	 * 
	 * @return name fully qualified
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Set (Really meant to be in CTOR)
	 * 
	 * @param name
	 *            the name
	 */
	public void setName(String name) {
		m_name = name;
	}

	/**
	 * Get parent's name
	 * 
	 * @return fully qualified parent name
	 * @see java.lang.Class#getSuperclass()
	 */
	public String getSuperName() {
		return m_superName;
	}

	/**
	 * Set parent's name (really meant to be in CTOR)
	 * 
	 * @param superName
	 *            the class name of the parent
	 * @see java.lang.Class#getSuperclass()
	 */
	public void setSuperName(String superName) {
		m_superName = superName;
	}

	/**
	 * Get used interfaces
	 * 
	 * @return set of fully qualified strings
	 */
	public Set getInterfaceNames() {
		return m_interfaceNames;
	}

	/**
	 * Set used interfaces (really should be in CTOR)
	 * 
	 * @param interfaceNames
	 *            the set of fully qualified strings naming interfaces
	 */
	public void setInterfaceNames(Set interfaceNames) {
		m_interfaceNames = interfaceNames;
	}

	/**
	 * Get the archive name this came from
	 * 
	 * @return a file name (possibly denoting an IO scheme)
	 */
	public String getArchive() {
		return m_archive;
	}

	/**
	 * Set (Really should be in CTOR)
	 * 
	 * @param archive
	 *            the archive string or null if none
	 */
	public void setArchive(String archive) {
		m_archive = archive;
	}

	/**
	 * Get encoded modifiers (@see java.lang.reflect.Modifier)
	 * 
	 * @return encoded value
	 */
	public int getModifiers() {
		return m_modifiers;
	}

	/**
	 * Set the modifiers (really should be in CTOR)
	 * 
	 * @param modifiers
	 *            the encoded value
	 */
	public void setModifiers(int modifiers) {
		m_modifiers = modifiers;
	}

	/**
	 * Sort classes first (vs. method info)
	 * 
	 * @param o
	 *            the obj to compare
	 * @return less == -1 greater == 1 equal == 0
	 */
	public int compareTo(Object o) {
		if (o instanceof MethodInfo) {
			return -1; // put first
		}
		if (o instanceof ClassInfo) {
			ClassInfo ci = (ClassInfo) o;
			return getName().compareTo(ci.getName());
		}
		return 0;
	}
}

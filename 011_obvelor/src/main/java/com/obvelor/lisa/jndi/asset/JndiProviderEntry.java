/*
 * Loads one JNDI provider implementation, named by annotation-derived class info, and holds its
 * display details. The constructor loads and instantiates the provider class through the shared
 * dependency class loader. It then copies the factory class names and resolves the short name,
 * name and description through Resources. Equality and hash code depend only on the provider's
 * runtime class.
 */
package com.obvelor.lisa.jndi.asset;

import com.obvelor.lisa.app.Resources;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.jndi.JndiProviderClassInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Dependencies;

import java.util.Arrays;
import java.util.List;

/**
 * This class instantiates a JndiProvider, a class known to implement behavior and UI for a
 * combination of Initial Context Factory classes and how those classes' constructors make sense of
 * URLPatterns recognized by that provider.
 */
public class JndiProviderEntry {

	private final JndiProvider jndiProvider;
	private final List<String> jndiFactories;
	private final String shortName;
	private final String name;
	private final String description;
	private final boolean internal;

	public JndiProviderEntry(JndiProviderClassInfo info) throws LisaException {
		try {
			// Passing true runs the class's static initialisers when it loads.
			Class<?> jndiProviderClass = Class.forName(info.getAnnotatedClass(), true, Dependencies.getClassLoader());
			// Needs a public no-argument constructor; the cast fails with ClassCastException if
			// the class does not implement JndiProvider.
			jndiProvider = (JndiProvider) jndiProviderClass.newInstance();
		} catch (ClassNotFoundException e) {
			throw new LisaException("Missing JNDI provider class: " + info.getAnnotatedClass() + ": " + e.getMessage(), e);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new LisaException("Could not instantiate JNDI provider class: " + info.getAnnotatedClass() + ": " + e.getMessage(), e);
		}
		// Arrays.asList gives a fixed-size list backed by the returned array, so add and remove
		// calls on it throw.
		jndiFactories = Arrays.asList(info.getJndiFactories());
		this.shortName = Resources.get(info.getShortNameI18n());
		this.name = Resources.get(info.getNameI18n());
		this.description = Resources.get(info.getDescriptionI18n());
		this.internal = info.getInternal();
	}

	public JndiProvider getJndiProvider() {
		return jndiProvider;
	}

	public List<String> getJndiFactories() {
		return jndiFactories;
	}

	public String getShortName() {
		return shortName;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isInternal() {
		return internal;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		JndiProviderEntry that = (JndiProviderEntry) o;

		// Two entries for the same provider class count as equal even if their factories or names
		// differ.
		if (jndiProvider != null ? !jndiProvider.getClass().equals(that.jndiProvider.getClass()) : that.jndiProvider != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same class key as equals, so equal entries share a hash.
		return jndiProvider != null ? jndiProvider.getClass().hashCode() : 0;
	}
}

package com.obvelor.util.cpdlg.scan;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reference used to hold the class path entries
 *
 */
public final class ClassPathReference implements Serializable {

	private static final long serialVersionUID = 4683583421453696979L;

    /**
     * The comparator of these instances
     */
    public static final Comparator COMPARATOR = new Comparator();

	/**
	 * The name of this class path entry
	 */
	private String name;

	/**
	 * the package references
	 */
	private Map<String, PackageReference> packages;

	/**
	 * Reference constructor
	 *
	 * @param name The reference name
	 */
	public ClassPathReference(String name) {
		this.name = name;

		packages = new LinkedHashMap<String, PackageReference>();
	}

	/**
	 * Name accessor
	 *
	 * @return The name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Adds a package to this container
	 *
	 * @param reference The package
	 */
	public void addPackage(PackageReference reference) {
		// Keyed by package name, so a later package with the same name replaces the earlier one.
		packages.put(reference.getName(), reference);
	}

	/**
	 * Returns <code>true</code> if the argument package is already present
	 *
	 * @param reference The package
	 *
	 * @return The check result
	 */
	public boolean containsPackage(PackageReference reference) {
		return packages.containsKey(reference.getName());
	}

	/**
	 * Returns the packages added to this container
	 *
	 * @return The packages
	 */
	public PackageReference[] getPackages() {
		return packages.values().toArray(new PackageReference[packages.size()]);
	}

	/**
	 * String representation for easy toString()
	 *
	 * @return The string representation
	 */
	@Override
	public String toString() {
		return getName();
	}

    /**
     * The default comparator instance
     */
    public static final class Comparator implements java.util.Comparator<ClassPathReference> {

        /**
         * COMPARATOR
         *
         * @param cpr1 The first instance
         * @param cpr2 The second instance
         *
         * @return The result
         */
        public int compare(ClassPathReference cpr1, ClassPathReference cpr2) {
            // Sorts by name only; a null name throws.
            return cpr1.getName().compareTo(cpr2.getName());
        }
    }
}

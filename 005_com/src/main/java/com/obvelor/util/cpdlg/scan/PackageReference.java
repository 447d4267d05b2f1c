package com.obvelor.util.cpdlg.scan;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A simple package reference
 *
 */
public final class PackageReference implements Serializable {

	private static final long serialVersionUID = 7819290143403371558L;

    /**
     * The comparator of these instances
     */
    public static final Comparator COMPARATOR = new Comparator();

	/**
	 * The name of this package
	 */
	private String name;

	/**
	 * The source archive
	 */
	private String source;

	/**
	 * the classes in the package, keyed by entry name
	 */
	private Map<String,ClassReference> classes;

	/**
	 * Reference constructor
	 *
	 * @param name The reference name
	 * @param source The source archive
	 */
	public PackageReference(String name, String source) {
		this.name = name;
		this.source = source;

		classes = new LinkedHashMap<String,ClassReference>();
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
	 * Source accessor
	 *
	 * @return The source
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Adds a class to this package
	 *
	 * @param reference The class
	 */
	public void addClass(ClassReference reference) {
		// Keyed by simple name plus extension, so two classes with the same entry name replace
		// each other, even from different sources.
		classes.put(reference.getEntryName(), reference);
	}

	/**
	 * Returns the classes added to this package
	 *
	 * @return The classes
	 */
	public ClassReference[] getClasses() {
		return classes.values().toArray(new ClassReference[classes.size()]);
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
    public static final class Comparator implements java.util.Comparator<PackageReference> {

        /**
         * COMPARATOR
         *
         * @param pr1 The first instance
         * @param pr2 The second instance
         *
         * @return The result
         */
        public int compare(PackageReference pr1, PackageReference pr2) {
            // Sorts by package name only; the default package "" sorts first.
            return pr1.getName().compareTo(pr2.getName());
        }
    }
}

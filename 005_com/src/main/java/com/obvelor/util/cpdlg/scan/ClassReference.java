package com.obvelor.util.cpdlg.scan;

import com.obvelor.util.Dependencies;
import com.obvelor.util.StrUtil;

import java.io.Serializable;

/**
 * Reference representing a class
 *
 */

public final class ClassReference implements Serializable {

	private static final long serialVersionUID = 8821537392360674557L;

    /**
     * The comparator of these instances
     */
    public static final Comparator COMPARATOR = new Comparator();

    /**
     * Package separator constant
     */
    private static final String PACKAGE_SEPARATOR = ".";

	/**
	 * The name of this class
	 */
	private String name;

    /**
     * Holds the extension of the class
     */
    private String extension;

	/**
     * Source archive
	 */
	private String source;

    /**
     * Transient class
     */
    private transient Class<?> represented;

	/**
	 * Reference constructor
	 *
	 * @param name The reference name
	 * @param extension The extension
     * @param source The source archive
	 */
	public ClassReference(String name, String extension, String source) {
		this.name = name;
        this.extension = extension;
        this.source = source;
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
     * Extension accessor
     *
     * @return The extension
     */
    public String getExtension() {
        return extension;
    }

    public String getSource() {
        return source;
    }

    /**
	 * Returns the simple name of this class with its extension
	 *
	 * @return The name
	 */
	public String getEntryName() {
        // lastIndexOf gives -1 for a name without dots, so p becomes 0 and the whole name is kept.
        int p = name.lastIndexOf(PACKAGE_SEPARATOR) + 1;
        String result = name.substring(p);
        // Example: name "com.x.Foo" with extension "class" gives "Foo.class".
        if ( !StrUtil.isEmpty(extension) ) {
            result += "." + extension;
        }

        return result;
	}

    /**
     * Returns the fully qualified name of this class
     *
     * @return The name
     */
    public String getQualifiedName() {
        return StrUtil.isEmpty(extension) ? name : name + "." + extension;
    }

    /**
     * Returns the represented class (if possible)
     *
     * @return The repr class
     */
    public Class<?> getRepresentedClass(ClassLoader loader) {
        // The loaded class is cached in a transient field, so it is loaded again after
        // deserialization. A failed load stays null and is retried on the next call.
        if ( represented == null ) {
            if ( loader == null ) {
                // Falls back from the given loader to the Dependencies loader and then to this
                // class's own loader.
                loader = Dependencies.getClassLoader();
            }

            if ( loader == null ) {
                loader = getClass().getClassLoader();
            }

            try {
                // Any Throwable, including linkage errors, is swallowed and null is returned.
                represented = loader.loadClass(name);
            } catch ( Throwable th ) {
                // cant load class... no business being here...
            }
        }

        return represented;
    }

	/**
	 * String representation for easy toString()
	 *
	 * @return The string representation
	 */
	@Override
	public String toString() {
		return getEntryName();
	}

	/**
	 * equals()
	 *
	 * @param object The implicit arg
	 *
	 * @return true if equal
	 */
	@Override
	public boolean equals(Object object) {
		if (object instanceof ClassReference) {
			ClassReference theOther = (ClassReference) object;
			// Equality and hashCode use only name and source; the extension is ignored.
			boolean sameName = (name == null && theOther.name == null) || (name != null && name.equals(theOther.name));
			boolean sameSource = (source == null && theOther.source == null) || (source != null && source.equals(theOther.source));
			return sameName && sameSource;
		} else {
			return false;
		}
	}

	/**
	 * hashCode() (based on name and source)
	 *
	 * @return The hash
	 */
	@Override
	public int hashCode() {
		int result = (name == null ? 0 : name.hashCode());
		result = 31 * result + (source == null ? 0 : source.hashCode());
		return result;
	}

    /**
     * The default comparator instance
     */
    public static final class Comparator implements java.util.Comparator<ClassReference> {

        /**
         * COMPARATOR
         *
         * @param cr1 The first instance
         * @param cr2 The second instance
         *
         * @return The result
         */
        public int compare(ClassReference cr1, ClassReference cr2) {
            return cr1.getName().compareTo(cr2.getName());
        }
    }

}

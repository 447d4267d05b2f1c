package com.obvelor.lisa.internal.api.annotations.processors.persistence.beans;

/**
 * Base bean of the extension metadata: the class that carries the annotation. Two infos are equal
 * when they are of the same bean class and name the same annotated class.
 */
public class ExtensionInfo implements Persistable {
    private static final long serialVersionUID = 1L;

    private String annotatedClass;

    public ExtensionInfo() {
    }

    public ExtensionInfo(ExtensionInfo other) {
        this.annotatedClass = other.annotatedClass;
    }

    /**
     * Fully qualified (binary) name of the annotated class.
     */
    public String getAnnotatedClass() {
        return annotatedClass;
    }

    public void setAnnotatedClass(String annotatedClass) {
        this.annotatedClass = annotatedClass;
    }

    /**
     * The info already held stays; subclasses that gather data from several places override this.
     */
    @Override
    public Persistable merge(Persistable other) {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExtensionInfo that = (ExtensionInfo) o;
        return annotatedClass == null ? that.annotatedClass == null : annotatedClass.equals(that.annotatedClass);
    }

    @Override
    public int hashCode() {
        return annotatedClass != null ? annotatedClass.hashCode() : 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + annotatedClass + "]";
    }
}

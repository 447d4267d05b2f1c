package com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels;

/**
 * Something the user asks the Java agent to virtualize, named by a class or protocol name. A
 * mandatory directive cannot be removed from the selection.
 */
public abstract class VirtualizationDirective {
    private final String name;
    private final boolean mandatory;

    protected VirtualizationDirective(String name) {
        this(name, false);
    }

    protected VirtualizationDirective(String name, boolean mandatory) {
        this.name = name;
        this.mandatory = mandatory;
    }

    public String getName() {
        return name;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * Two directives are the same when they are of the same kind and name the same thing.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VirtualizationDirective other = (VirtualizationDirective) o;
        return name == null ? other.name == null : name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}

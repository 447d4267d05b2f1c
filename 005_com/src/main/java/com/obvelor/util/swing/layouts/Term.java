package com.obvelor.util.swing.layouts;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.Map;
import java.util.Set;

/**
 * Defines a term in the expression.  This will be one of:
 * <ul>
 * <li>A positive number.
 * <li>Some sort of text, such as a component name.
 * <li>A component identifier plus an attribute.
 * <li>The term <code>parent</code>.
 * <li>A function call.
 * </ul>
*/
abstract class Term {

    /**
     * Null only for the root term; getErrorContext walks these links to find the root.
     */
    private Term parent;

    /**
     * Creates a new instance of this class.
     *
     * @param parent - our parent term containing this term, or null if this is the root.
*/
    protected Term(Term parent) {
        this.parent = parent;
    }

    Term getParent() {
        return parent;
    }

    void setParent(Term parent) {
        this.parent = parent;
    }

    /**
     * Queries us for the components on which we depend.
     *
     * @param containerInfo - our information about a container and its children, into the
     *            information of which we have a chance to insert further information for
     *            dependency tracking and the like.
     * @param names - the collection of names to which we can add any components on which
     *            we depend.
*/
    void gatherDependentNames(ContainerInfo containerInfo, Set<String> names) {
    }

    /**
     * Queries us for whether our calculations should be performed at all, typically based on
     * the visibility of our dependent components.
     *
     * @param containerInfo - our information about a container and its children, into which
     *            information has been inserted further for dependency tracking and the like.
     * @return true to perform calculation, else false.
*/
    boolean isVisible(ContainerInfo containerInfo) {
        // Constant terms depend on no component, so by default they are always computed.
        return true;
    }

    /**
     * Tells us to rename any and all references we may have to a component.  We may not
     * have such references, but we delegate to those who do.
     *
     * @param oldName - the name to be changed.
     * @param newName - the replacement name.
*/
    void renameComponentReference(String oldName, String newName) {
    }

    /**
     * By default the text value is the printed form of the term; string terms use this for
     * patterns and attribute names.
     */
    String getTextValue() {
        return toString();
    }

    abstract double evaluate(ContainerInfo containerInfo, Map<String, Rectangle> rectangles);

    /**
     * This always throws, so code after a call to it is unreachable; callers still add returns
     * only to satisfy the compiler.
     */
    protected void throwException(ContainerInfo containerInfo, String message, Throwable cause) {
        StringBuilder builder = new StringBuilder();
        // "this" is the key for the component being laid out; when it is absent, the message
        // leaves out the component name.
        Component current = containerInfo.getComponent("this");
        String name = current == null ? null : current.getName();

        builder.append(message).append(": ").append(getErrorContext());
        if (name != null) {
            builder.append(" for component ").append(name);
        }
        throw new RuntimeException(builder.toString(), cause);
    }

    private String getErrorContext() {
        StringBuilder builder = new StringBuilder();

        Term root = this;
        // The root is printed too, so the message shows the failing term inside the whole
        // expression.
        while (root.parent != null) {
            root = root.parent;
        }

        builder.append(this).append(" from ").append(root);
        return builder.toString();
    }

}

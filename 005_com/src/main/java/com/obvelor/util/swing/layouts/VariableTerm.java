package com.obvelor.util.swing.layouts;

import java.awt.Component;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Defines a variable term in the expression, which is a component identifier plus an
 * attribute.
*/
final class VariableTerm extends Term {

    /**
     * Maps each short attribute name to a no-argument Rectangle getter returning double; "rx" and
     * "by" are the right and bottom edges.
     */
    private static final Map<String, Method> METHODS;

    static {
        METHODS = new HashMap<String, Method>();

        Class<?>[] argTypes = new Class[0];

        METHODS.put("x", JavaUtils.getMethod(Rectangle.class, "getX", argTypes));
        METHODS.put("y", JavaUtils.getMethod(Rectangle.class, "getY", argTypes));
        METHODS.put("w", JavaUtils.getMethod(Rectangle.class, "getWidth", argTypes));
        METHODS.put("h", JavaUtils.getMethod(Rectangle.class, "getHeight", argTypes));
        METHODS.put("rx", JavaUtils.getMethod(Rectangle.class, "getMaxX", argTypes));
        METHODS.put("by", JavaUtils.getMethod(Rectangle.class, "getMaxY", argTypes));
    }

    private String componentName;
    private String attributeName;

    /**
     * Creates a new instance of this class.
     *
     * @param parent - our parent term containing this term, or null if this is the root.
     * @param componentName - the name of the component with whose attribute we are associated.
     * @param attributeName - the name of the attribute that we represent.
*/
    VariableTerm(Term parent, String componentName, String attributeName) {
        super(parent);

        // Unknown attributes fail here, at parse time, rather than later during evaluation.
        if (!METHODS.containsKey(attributeName)) {
            throw new IllegalArgumentException("Unsupported attribute: " + attributeName);
        }

        this.componentName = componentName;
        this.attributeName = attributeName;
    }

    @Override
    void gatherDependentNames(ContainerInfo containerInfo, Set<String> names) {
        // Add ourselves to the set, as long as we are not using the parent's bounds, or
        // our own component.  Also, if the absolute width or height is used we must not
        // count that as a dependency.
        // Also, only add visible (or occupying components) to the dependent list.
        Component component = containerInfo.getComponent("this");
        String ourName = component == null ? null : component.getName();

        // Absolute width and height of another component are not counted as dependencies, so they
        // do not impose an ordering; "parent" and our own component are excluded because they are
        // never laid out before us.
        if (!("parent".equals(componentName)) && !("this".equals(componentName)) && !componentName.equals(ourName) && !"w".equals(attributeName) && !"h".equals(attributeName) && isVisible(containerInfo)) {
            names.add(componentName);
        }
    }

    @Override
    boolean isVisible(ContainerInfo containerInfo) {
        // The parent is always treated as visible and needs no lookup.
        if ("parent".equals(componentName)) {
            return true;
        }

        Component component = containerInfo.getComponent(componentName);
        if (component == null) {
            // This throws, so component is never null below.
            throwException(containerInfo, "No component found", null);
        }

        ComponentInfo info = containerInfo.getComponentInfo(component);
        // A hidden component still counts when it is configured to occupy space.
        return info.isOccupySpace() || component.isVisible();
    }

    String getComponentName() {
        return componentName;
    }

    @Override
    void renameComponentReference(String oldName, String newName) {
        if (componentName.equals(oldName)) {
            componentName = newName;
        }
    }

    @Override
    double evaluate(ContainerInfo containerInfo, Map<String, Rectangle> rectangles) {
        Method method = METHODS.get(attributeName);

        Rectangle rectangle = rectangles.get(componentName);
        if (rectangle == null) {
            throwException(containerInfo, "No rectangle found", null);
        }

        try {
            // All mapped getters return double, so the cast from the boxed result holds.
            return (Double)method.invoke(rectangle);
        } catch (Exception exception) {
            throwException(containerInfo, "Failure executing " + method, exception);
        }

        // Unreachable, since throwException always throws; present only to satisfy the compiler.
        return 0.0;
    }

    @Override
    public String toString() {
        return componentName + "." + attributeName;
    }

}

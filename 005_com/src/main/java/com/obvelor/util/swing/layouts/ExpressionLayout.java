/*
 * Lays out a container's children by evaluating each child's constraint expressions over
 * rectangles keyed by component name. Each child registers with a constraint string that either
 * names an entry in a library loaded from a .layout resource or is parsed inline. The resulting
 * ComponentInfo is kept in a per-container ContainerInfo. Size queries run SIZE-context
 * assignments and return the union of the results, caching each of the three sizes until
 * invalidateLayout; layoutContainer runs PLACE-context assignments and applies the rectangles with
 * setBounds. In both passes a child's dependencies are built first, depth first, with a check that
 * stops circular references.
 */
package com.obvelor.util.swing.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class ExpressionLayout implements LayoutManager2
{
    /**
     * Shared by all instances and applied only by the file-name constructor.
     */
    private static String resourcePrefix = null;

    public static final void setResourcePrefix(String packageHint)
    {
        // A missing trailing slash is added, so "com/app" becomes "com/app/"; null clears the
        // prefix.
        if (packageHint != null && !packageHint.endsWith("/"))
            packageHint += "/";

        resourcePrefix = packageHint;
    }

    private Map<Container, ContainerInfo> cache = new HashMap<Container, ContainerInfo>();
    private Map<String, ComponentInfo> library = null;

    public ExpressionLayout()
    {
    }

    public ExpressionLayout(String fileName)
    {
        this();

        if (resourcePrefix != null)
            fileName = resourcePrefix + fileName;

        // For example, "main" with prefix "com/app/" loads "com/app/main.layout".
        if (!fileName.endsWith(".layout"))
            fileName += ".layout";

        loadLibrary(fileName, ClassLoader.getSystemClassLoader().getResourceAsStream(fileName));
    }

    public ExpressionLayout(String resourceName, InputStream in)
    {
        this();

        loadLibrary(resourceName, in);
    }

    private void loadLibrary(String resourceName, InputStream in)
    {
        try
        {
            this.library = ConstraintsParser.parseResourceFile(resourceName, in);
        }
        catch (Throwable t)
        {
            // Any failure, including a parse error, is rethrown with the resource name attached.
            throw new RuntimeException("An error occurred reading in file resource: " + resourceName, t);
        }
    }

    public Set<String> getNamesInLibrary()
    {
        // Returns the library's live key set, or null when no library was loaded.
        return (library == null) ? null : library.keySet();
    }

    public void addLayoutComponent(Component comp, Object constraints)
    {
        // A null constraint is allowed and parses as empty.
        if (constraints != null && !(constraints instanceof String))
            throw new IllegalArgumentException("Cannot add component to layout; constraint is not a string.");

        addLayoutComponent((String)constraints, comp);
    }

    /**
     * The library is checked first. On a match, the component is renamed to the template name,
     * which becomes its rectangle key, and it shares the single ComponentInfo stored in the
     * library.
     */
    public void addLayoutComponent(String template, Component component)
    {
        // Creates the container's entry on first use.
        ContainerInfo info = getContainerInfo(component.getParent());
        ComponentInfo constraints = null;

        if (library != null)
            constraints = library.get(template);

        if (constraints == null)
            constraints = ConstraintsParser.parseConstraint(component, template);
        else
            component.setName(template);

        info.addComponent(component, constraints);
    }

    public void renameComponentReferences(Component c, String oldName, String newName)
    {
        getComponentInfo(c.getParent(), c).renameComponentReference(oldName, newName);
    }

    public void copyConstraint(Component source, Component target)
    {
        if (!source.getParent().equals(target.getParent()))
            throw new IllegalArgumentException("Source and target have different parents.");

        // This and the other constraint-editing methods require the parent to be registered
        // already, or they throw IllegalArgumentException.
        ContainerInfo containerInfo = getContainerInfoNoCacheUpdate(source.getParent());

        // The target receives the same ComponentInfo object as the source, so a later rename on
        // either one affects both.
        containerInfo.addComponent(target, getComponentInfo(source.getParent(), source));
    }

    public void swapConstraints(Component source, Component target)
    {
        if (!source.getParent().equals(target.getParent()))
            throw new IllegalArgumentException("The components have different parents.");

        ContainerInfo info = getContainerInfoNoCacheUpdate(source.getParent());
        ComponentInfo sourceInfo = getComponentInfo(source.getParent(), source);
        ComponentInfo targetInfo = getComponentInfo(target.getParent(), target);

        info.addComponent(source, targetInfo);
        info.addComponent(target, sourceInfo);
    }

    public void replaceConstraint(Component target, String constraint)
    {
        ContainerInfo containerInfo = getContainerInfoNoCacheUpdate(target.getParent());
        // Parsed with the target component, so the new text may contain a name assignment.
        ComponentInfo info = ConstraintsParser.parseConstraint(target, constraint);

        containerInfo.addComponent(target, info);
    }

    public void removeLayoutComponent(Component c)
    {
        ContainerInfo info = getContainerInfo(c.getParent());

        // Once the last child is removed, the container's cached state is discarded.
        if (info.removeComponent(c))
            cache.remove(c.getParent());
    }

    public float getLayoutAlignmentX(Container target)
    {
        return (target.getComponentOrientation().isLeftToRight()) ? 0.0f : 1.0f;
    }

    public float getLayoutAlignmentY(Container target)
    {
        return 0.0f;
    }

    public Dimension minimumLayoutSize(Container target)
    {
        return getLayoutSize(target, ContainerInfo.MINIMUM_SIZE);
    }

    public Dimension preferredLayoutSize(Container target)
    {
        return getLayoutSize(target, ContainerInfo.PREFERRED_SIZE);
    }

    public Dimension maximumLayoutSize(Container target)
    {
        return getLayoutSize(target, ContainerInfo.MAXIMUM_SIZE);
    }

    private Dimension getLayoutSize(Container target, int whichSize)
    {
        ContainerInfo info = getContainerInfo(target);
        // A computed size is reused until invalidateLayout clears the cache.
        Dimension result = info.getSize(whichSize);

        if (result == null)
        {
            result = determineLayoutSize(target, whichSize);

            info.setSize(whichSize, result);
        }

        return result;
    }

    private Dimension determineLayoutSize(Container target, int whichSize)
    {
        Insets insets = target.getInsets();
        Map<String, Rectangle> allRectangles = buildChildRectangles(target, LayoutContext.SIZE, whichSize);
        Rectangle actualLayoutSize = new Rectangle();

        // The union starts from an empty rectangle at the origin, so it spans from (0,0) to the
        // farthest right and bottom edges, which already covers the left and top insets because
        // children start at insets.left and insets.top.
        for (Rectangle r : allRectangles.values())
            actualLayoutSize.add(r);

        // For example, with insets of 5 on every side, one child at (5,5) sized 100x20 gives a
        // union of 105x25 and a result of 110x30.
        actualLayoutSize.width += insets.right;
        actualLayoutSize.height += insets.bottom;

        return actualLayoutSize.getSize();
    }

    private Map<String, Rectangle> buildChildRectangles(Container target, LayoutContext purpose, int whichSize)
    {
        Map<String, Rectangle> result = createRectangleMap(target, purpose, whichSize);
        LinkedList<String> processing = new LinkedList<String>();
        Set<String> done = new HashSet<String>();

        // Children are built in container order; a child is skipped if it has no rectangle or was
        // already built as another child's dependency.
        for (Component c : target.getComponents())
        {
            String name = c.getName();

            if (!done.contains(name) && result.containsKey(name))
                buildChildRectangle(target, c, purpose, result, processing, done);
        }

        return result;
    }

    private Map<String, Rectangle> createRectangleMap(Container target, LayoutContext purpose, int whichSize)
    {
        Map<String, Rectangle> result = new HashMap<String, Rectangle>();
        ContainerInfo containerInfo = getContainerInfo(target);
        Insets insets = target.getInsets();
        Rectangle r;

        if (purpose == LayoutContext.PLACE)
        {
            // "parent" is the content area, measured from the container's own origin, so bounds of
            // 200x100 with insets of 10 give (10,10,180,80). It exists only in the PLACE pass.
            r = target.getBounds();
            r.x = insets.left;
            r.y = insets.top;
            r.width -= insets.left + insets.right;
            r.height -= insets.top + insets.bottom;

            result.put("parent", r);
        }

        for (Component c : target.getComponents())
        {
            ComponentInfo constraints = containerInfo.getComponentInfo(c);

            // A hidden child gets a rectangle only if it occupies space; otherwise it is absent
            // from the map and is never moved.
            if (c.isVisible() || constraints.isOccupySpace())
            {
                Dimension d = getSize(c, whichSize);

                // Every child starts at the content area's top-left corner with its chosen size,
                // before any assignment runs.
                r = new Rectangle(insets.left, insets.top, d.width, d.height);

                result.put(c.getName(), r);
            }
        }

        return result;
    }

    private Dimension getSize(Component c, int whichSize)
    {
        switch (whichSize)
        {
        case ContainerInfo.MINIMUM_SIZE:
            return c.getMinimumSize();
        case ContainerInfo.PREFERRED_SIZE:
            return c.getPreferredSize();
        case ContainerInfo.MAXIMUM_SIZE:
            return c.getMaximumSize();
        default:
            throw new InternalError();
        }
    }

    private void buildChildRectangle(Container target, Component c, LayoutContext purpose, Map<String, Rectangle> rectangles, LinkedList<String> processing, Set<String> done)
    {
        ContainerInfo containerInfo = getContainerInfo(target);
        ComponentInfo compInfo = containerInfo.getComponentInfo(c);
        String name = c.getName();
        // myRect is the map's own object and assignments change it in place, so dependents that
        // read this name see the final values.
        Rectangle myRect = rectangles.get(name);
        Set<String> dependents = compInfo.getDependentNames(containerInfo, purpose);

        // The check runs before the name is pushed, so reaching a name that is already on the
        // processing path means a cycle.
        doCircularCheck(name, processing);
        processing.addLast(name);

        // Every dependency is built first, so the values it supplies are final before this child's
        // assignments read them.
        for (String depName : dependents)
        {
            if (!done.contains(depName))
            {
                Component dep = containerInfo.getComponent(depName);

                buildChildRectangle(target, dep, purpose, rectangles, processing, done);
            }
        }

        // The "this" key and currentComponent are set only around this child's own assignments,
        // after all recursion, so a nested call never sees another child's alias.
        rectangles.put("this", myRect);
        containerInfo.setCurrentComponent(c);
        compInfo.applyAssignments(containerInfo, purpose, rectangles, myRect);
        containerInfo.setCurrentComponent(null);
        rectangles.remove("this");
        processing.removeLast();
        done.add(name);
    }

    private void doCircularCheck(String lookingAt, LinkedList<String> processing)
    {
        if (processing.contains(lookingAt))
        {
            StringBuilder buf = new StringBuilder();

            for (String name : processing)
                buf.append(name).append(" --> ");

            buf.append(lookingAt);
            // For example, a depending on b and b on a gives "Circular reference detected: a --> b
            // --> a".
            buf.insert(0, "Circular reference detected: ");

            throw new RuntimeException(buf.toString());
        }
    }

    public void invalidateLayout(Container target)
    {
        ContainerInfo info = getContainerInfo(target);

        info.invalidate();
    }

    public void layoutContainer(Container parent)
    {
        // Preferred sizes give the starting rectangles for placement.
        Map<String, Rectangle> rectangles = buildChildRectangles(parent, LayoutContext.PLACE, ContainerInfo.PREFERRED_SIZE);

        for (Component c : parent.getComponents())
        {
            String name = c.getName();
            Rectangle r = rectangles.get(name);

            // A child with no rectangle, such as a hidden one that takes no space, keeps its
            // current bounds.
            if (r != null)
                c.setBounds(r);
        }
    }

    private ContainerInfo getContainerInfo(Container target)
    {
        if (!cache.containsKey(target))
            cache.put(target, new ContainerInfo());

        return cache.get(target);
    }

    /**
     * Unlike getContainerInfo, this never creates an entry, so editing methods cannot register a
     * container by accident.
     */
    private ContainerInfo getContainerInfoNoCacheUpdate(Container target)
    {
        ContainerInfo result = cache.get(target);

        if (result == null)
            throw new IllegalArgumentException("Unknown container given: " + target);

        return result;
    }

    private ComponentInfo getComponentInfo(Container parent, Component c)
    {
        ContainerInfo containerInfo = getContainerInfoNoCacheUpdate(parent);
        ComponentInfo result = containerInfo.getComponentInfo(c);

        if (result == null)
            throw new IllegalArgumentException("Unknown component given: " + c);

        return result;
    }

}

/*
 * Holds the layout's per-container state: cached minimum, preferred and maximum layout sizes, the
 * constraints registered for each child, and the component that "this" refers to while that
 * component's assignments run.
 */
package com.obvelor.util.swing.layouts;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class ContainerInfo implements Iterable<Component>
{
    static final int MINIMUM_SIZE = 0;
    static final int PREFERRED_SIZE = 1;
    static final int MAXIMUM_SIZE = 2;

    /**
     * Indexed by the three constants above; a null entry means that size has not been computed
     * since the last invalidate.
     */
    private Dimension[] sizes = new Dimension[3];
    private Map<Component, ComponentInfo> cache = new HashMap<Component, ComponentInfo>();
    /**
     * Set only around one component's assignments, so getComponent("this") resolves to it.
     */
    private Component currentComponent;

    Dimension getSize(int which)
    {
        return sizes[which];
    }

    void setSize(int which, Dimension size)
    {
        sizes[which] = size;
    }

    void invalidate()
    {
        Arrays.fill(sizes, null);
    }

    void setCurrentComponent(Component c)
    {
        currentComponent = c;
    }

    public Iterator<Component> iterator()
    {
        return cache.keySet().iterator();
    }

    /**
     * Apart from "this", this is a linear scan by name; if two children share a name, HashMap
     * iteration order decides which is found.
     */
    Component getComponent(String named)
    {
        if ("this".equals(named))
            return currentComponent;
        else if (named != null)
            for (Component c : this)
                if (c != null && named.equals(c.getName()))
                    return c;

        return null;
    }

    ComponentInfo getComponentInfo(Component c)
    {
        return cache.get(c);
    }

    void addComponent(Component c, ComponentInfo info)
    {
        cache.put(c, info);
    }

    /**
     * Returns true once the last child is gone, so the caller can drop the whole container entry.
     */
    boolean removeComponent(Component c)
    {
        cache.remove(c);
        return cache.isEmpty();
    }

}

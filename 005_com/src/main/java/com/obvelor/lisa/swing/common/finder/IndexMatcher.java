/*
 * Tests an object's position index against an expected value: a live component's index is computed
 * against its parent, and a ComponentId's recorded index is read directly.
 */
package com.obvelor.lisa.swing.common.finder;

import com.obvelor.lisa.swing.common.id.ComponentId;

import java.awt.Component;

public class IndexMatcher implements Matcher
{
    private int index;
    public IndexMatcher(int index)
    {
        this.index = index;
    }

    public boolean matches(Object object)
    {
        if (object == null)
            return false;
        if (object instanceof Component)
        {
            Component component = (Component)object;
            return ComponentId.getIndexOfComponent(component, component.getParent()) == index;
        }
        else if (object instanceof ComponentId)
        {
            ComponentId componentId = (ComponentId)object;
            return componentId.getIndex() == index;
        }
        // Any other object has no index, so it matches only when the expected index is -1.
        return (index == -1);
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("IndexMatcher[");
        buf.append("index=").append(index);
        buf.append("]");
        return buf.toString();
    }
}

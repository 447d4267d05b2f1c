/*
 * Accepts a live component that is currently showing, or a ComponentId recorded as showing; null
 * and any other object are rejected.
 */
package com.obvelor.lisa.swing.common.finder;

import com.obvelor.lisa.swing.common.id.ComponentId;

import java.awt.Component;

public class IsShowingMatcher implements Matcher
{
    public boolean matches(Object object)
    {
        if (object == null)
            return false;
        if (object instanceof Component)
        {
            Component component = (Component)object;
            // Component.isShowing also requires every ancestor to be visible and the hierarchy to
            // be displayable.
            return component.isShowing();
        }
        else if (object instanceof ComponentId)
        {
            ComponentId componentId = (ComponentId)object;
            return componentId.isShowing();
        }
        return false;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("IsShowingMatcher[");
        buf.append("]");
        return buf.toString();
    }
}

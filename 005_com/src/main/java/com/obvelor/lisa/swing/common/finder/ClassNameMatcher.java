/*
 * Tests whether an object has a given fully qualified class name, using the name a ComponentId
 * records or, for any other object, its runtime class name; the comparison is exact and
 * case-sensitive.
 */
package com.obvelor.lisa.swing.common.finder;

import com.obvelor.lisa.swing.common.id.ComponentId;

public class ClassNameMatcher implements Matcher
{
    private String className;
    public ClassNameMatcher(String className)
    {
        if (className == null)
            throw new NullPointerException("className is null");
        this.className = className;
    }

    public boolean matches(Object object)
    {
        if (object == null)
            return false;
        // A ComponentId stands for a component, so its recorded class name is compared rather than
        // the name of the id class itself.
        if (object instanceof ComponentId)
        {
            ComponentId componentId = (ComponentId)object;
            return componentId.getClassName().equals(className);
        }
        else
        {
            String classNameToMatch = object.getClass().getName();
            return classNameToMatch.equals(className);
        }
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("ClassNameMatcher[");
        buf.append("className=").append(className);
        buf.append("]");
        return buf.toString();
    }
}

/*
 * Combines matchers with logical AND: an object matches only if every added matcher accepts it,
 * checked in the order added and stopping at the first rejection.
 */
package com.obvelor.lisa.swing.common.finder;

import java.util.ArrayList;
import java.util.Iterator;

public class CompoundMatcher implements Matcher
{
    private ArrayList matcherList;
    public CompoundMatcher()
    {
        matcherList = new ArrayList();
    }

    public void addMatcher(Matcher matcher)
    {
        if (matcher == null)
            throw new NullPointerException("matcher is null");
        matcherList.add(matcher);
    }

    public void clear()
    {
        matcherList.clear();
    }

    /**
     * With no matchers added, any object, null included, matches; otherwise null is rejected only
     * if a member matcher rejects it.
     */
    public boolean matches(Object object)
    {
        Iterator iter = matcherList.iterator();
        while (iter.hasNext())
        {
            Matcher matcher = (Matcher)iter.next();
            if (matcher.matches(object) == false)
                return false;
        }
        return true;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("CompoundMatcher[");
        buf.append("matcherList=[");
        // Lists members separated by commas, e.g.
        // CompoundMatcher[matcherList=[IsShowingMatcher[]]] for a single member.
        for (int i=0; i<matcherList.size(); i++)
        {
            buf.append(matcherList.get(i));
            if (i+1 < matcherList.size())
                buf.append(", ");
        }
        buf.append("]");
        buf.append("]");
        return buf.toString();
    }
}

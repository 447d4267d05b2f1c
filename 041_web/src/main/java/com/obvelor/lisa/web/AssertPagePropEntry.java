/*
 * Holds one editable row of page-property assertion data: a property name, the value observed on
 * the page and the regex it must match. buildList fills a list of these rows from a test node's
 * response DOM. It then merges in the regexes already saved on the assertion controller, so saved
 * properties appear at the top even when the current page no longer has them.
 */
package com.obvelor.lisa.web;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.util.Iterator;
import java.util.List;

/**
 * Data entry for a single row.
 */
public class AssertPagePropEntry
{
    @NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";
    private String prop;
    private String obvserved;
    private String regex;

    public AssertPagePropEntry(String prop, String obvserved, String regex)
    {
        this.prop = prop;
        this.obvserved = obvserved;
        this.regex = regex;
    }

    public String getProp()
    {
        return prop;
    }

    public void setProp(String prop)
    {
        this.prop = prop;
    }

    public String getObvserved()
    {
        return obvserved;
    }

    public void setObvserved(String obvserved)
    {
        this.obvserved = obvserved;
    }

    public String getRegex()
    {
        return regex;
    }

    public void setRegex(String regex)
    {
        this.regex = regex;
    }

    /**
     * Stores the node's response charset and body on the test's executor first, then builds the
     * rows from the result DOM using that executor, and finally overlays the controller's saved
     * parameters.
     */
    public static List buildList(TestNodeInfo ni, AssertControllerBase ri)
    {
        final TestExec ts = ni.getTestCaseInfo().getTestExec();
        ts.setLastResponseCharset(ni.getResponseCharset());
        ts.setLastResponse(ni.getRet());
        final List l = PagePropAssertion.buildPagePropList(ni.getHTMLDOMOnResult(), ts);
        mergeExisting(l, ri.getCustomParameters());
        return l;
    }

    /**
     * Merge in existing parameters with what's found. If a property is in
     * existing parameters but not in actual, be sure to have it show.
     *
     * @param all
     * @param existing
     */
    private static void mergeExisting(List all, ParameterList existing)
    {
        // Each saved key either matches a found row, which then takes the saved value as its
        // regex, or becomes a new row with an empty observed value. Either way the row is inserted
        // at index 0, so with keys a then b the list starts b, a.
        String[] keys = existing.getKeyArray();
        for (int i = 0; i < keys.length; i++)
        {
            Parameter p = existing.getParameter(keys[i]);
            AssertPagePropEntry appe = getAPPE(keys[i], all);
            if (appe == null)
            {
                appe = new AssertPagePropEntry(p.getKey(), "", p.getValue());
            }
            else
            {
                appe.setRegex(p.getValue());
                // Removing the matched row before the insert at 0 keeps it from appearing twice.
                all.remove(appe);
            }
            all.add(0, appe);
        }
    }

    private static AssertPagePropEntry getAPPE(String key, List all)
    {
        Iterator i = all.iterator();
        while (i.hasNext())
        {
            AssertPagePropEntry appe = (AssertPagePropEntry) i.next();
            // The match ignores case and the first hit wins, so a saved 'Title' updates a row
            // named 'title'.
            if (appe.getProp().equalsIgnoreCase(key))
                return appe;
        }
        return null;
    }
}

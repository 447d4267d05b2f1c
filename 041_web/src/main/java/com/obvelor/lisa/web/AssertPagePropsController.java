/*
 * Assertion controller whose display name and help text come from module resources. Its XML adds a
 * props element holding the custom parameters, which the editor fills with property-name to regex
 * pairs.
 */
package com.obvelor.lisa.web;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

public class AssertPagePropsController extends AssertControllerBase
{
    @NonNls
	public static final String CLASS   = "com.obvelor.lisa.web.AssertPagePropsController";
    public static final String NAME    = ModuleHTTPWeb.resources.get("autogen.web.AssertPagePropsController.str.0", new String[0]);
    private static final String PROP_TAG = "props";

    public AssertPagePropsController()
    {
        super();
    }

    public String getHelpString()
    {
        return ModuleHTTPWeb.resources.get("autogen.web.AssertPagePropsController.str.1", new String[0]);
    }

    protected void writeSubXML(PrintWriter pw)
    {
        XMLUtils.streamOpenTag(pw, PROP_TAG);
        // Everything in the parameter list is written, including rows added by the editor for
        // properties missing from the current page.
        getCustomParameters().writeXML(pw, 8);
        XMLUtils.streamCloseTag(pw, PROP_TAG);
    }
}

package com.obvelor.lisa.web;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.DefaultAssertController;
import com.obvelor.lisa.test.AssertDiffEngine;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;

/**
 * Register the Rendered HTML Comparison Assertion.
 * 
 * 
 */
public class WebHTMLComparisonController extends DefaultAssertController {
    
    /** The class */
    @NonNls public static final String CLASS = "com.obvelor.lisa.web.WebHTMLComparisonController";
    /** The module name */
    public static final String NAME = ModuleLegacy.resources.get("editor.asse.title");

    /**
     * Get help info.
     * 
     * @return the help info.
     */
    public String getHelpString() {
        return ModuleLegacy.resources.get("editor.asse.help");
    }

    /**
     * Write sub-xml.
     * 
     * @param pw
     *            the stream
     */
    public void writeSubXML(PrintWriter pw) {
        // The expression is stored under the custom parameter "param"; the editor reads and saves
        // the same key, so they must stay in step.
        String re = StrUtil.safeString(getCustomParameters().getParameterValue("param"));
        // A missing parameter is written as an empty string, not null.
        AssertDiffEngine.writeSubXML(pw, re);
    }
}

package com.obvelor.lisa.web;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.AssertDiffEngine;
import com.obvelor.lisa.test.TestExec;

/**
 * This class is the main logic behind the Rendered HTML Assertion.
 * 
 * 
 */
@Assertion(
                   nameKey="com.obvelor.lisa.web.WebHTMLComparisonAssert.name",
                   descriptionKey="com.obvelor.lisa.web.WebHTMLComparisonAssert.description",
                   moduleKey="com.obvelor.lisa.web.ModuleHTTPWeb",
                   category="html",
                   controller="com.obvelor.lisa.web.WebHTMLComparisonController",
                   editor="com.obvelor.lisa.web.WebHTMLComparisonEditor"
)
public class WebHTMLComparisonAssert extends AssertDiffEngine {

    /** Type name */
    private static final String TYPENAME = ModuleLegacy.resources.get("editor.tc.webtextassert.node.name");

    /**
     * Get type name.
     * 
     * @return the type name
     */
    public String getTypeName() {
        // The name comes from a shared resource key, not one of its own.
        return TYPENAME;
    }

    /**
     * Evaluate our stuff.
     * 
     * @param ts
     *            the test item
     * @param result
     *            the result to evaluate
     * @return true if ok
     */
    protected boolean evaluate(TestExec ts, Object result) {
        // Evaluation is entirely the diff engine's; this override adds no logic.
        return super.evaluate(ts, result);
    }
}

/*
 * Defines an assertion that reuses the And flag, operands and editor parameters of
 * Web20BasicAssertion but always returns true from evaluate, after the parent class has recorded
 * its value detail.
 */
package com.obvelor.lisa.web20;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.test.TestExec;

/**
 * Web 2.0 assertion that always fires after recording its value detail.
 */
@Assertion(
    nameKey = "autogen.web20.Web20BranchingAssertion.str.0",
    descriptionKey = "autogen.web20.Web20BranchingAssertion.str.0",
    moduleKey = "com.obvelor.lisa.web20.ModuleWeb20",
    category = {},
    controller="com.obvelor.lisa.editor.DefaultAssertController",
    editor="com.obvelor.lisa.editor.DefaultAssertEditor")
public class Web20BranchingAssertion extends Web20BasicAssertion {

    protected boolean evaluate(TestExec ts, Object result) {
        // The parent call is kept for the value detail it records from the And flag. Its return
        // value is dropped, so the result is true whatever the flag holds.
        super.evaluate(ts, result);
        return true;
    }

    public String getTypeName() throws Exception {
        return ModuleWeb20.resources.get("autogen.web20.Web20BranchingAssertion.str.0");
    }
}

package com.obvelor.lisaint;

import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;

import java.awt.Component;

/**
 * Assertions on the integration XML of a step.
 */
public class AssertIntegrator
{
    /**
     * Asks for a "contains" assertion on the text and points it at the step's integration XML.
     * 
     * @return the assertion or null when cancelled
     */
    public static AssertControllerBase genLisaIntCheckResultContains(Component owner, TestCaseInfo tc, TestNodeInfo node, String text)
    {
        AssertControllerBase ri = AssertControllerBase.genCheckResultContains(owner, tc, node, text);
        if (ri != null)
            ri.setValueToAssertPropKey(LisaIntFilterBase.propNameForIntegrationXML(node.getName()));
        return ri;
    }
}

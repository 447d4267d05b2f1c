/*
 * Asserts that the running test execution is in one chosen execution mode. initialize reads the
 * expected mode from the executionMode child element, getCustomParameters exposes it to the
 * editor, and evaluate compares it by identity with the mode ExecutionMode reports for the test
 * execution. Without a setting, the expected mode is VALIDATION.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * An assertion that checks to see if the test execution is running in the specified execution mode.
 */
@Assertion(nameKey = "com.obvelor.lisa.vse.stateful.AssertOnExecutionMode.name",
        descriptionKey = "com.obvelor.lisa.vse.stateful.AssertOnExecutionMode.description", moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
        category = "vse",
        controller = "com.obvelor.lisa.editor.CompactAssertController",
        editor = "com.obvelor.lisa.editor.DefaultAssertEditor")
public final class AssertOnExecutionMode extends com.obvelor.lisa.test.Assertion {

    /**
     * KEY is both the XML child element name read by initialize and the parameter key in
     * getCustomParameters, so the saved form and the editor field stay linked only while these
     * agree.
     */
    private static final String KEY = "executionMode";
    private static final String LABEL = ModuleVSE.resources.get("autogen.vse.stateful.AssertOnExecutionMode.str.0");
    private ExecutionMode executionMode = ExecutionMode.VALIDATION;

    public ParameterList getCustomParameters() {
        ParameterList result = new ParameterList();
        // The parameter value is the enum constant's name, the same form initialize parses with
        // valueOf, so a value such as "VALIDATION" reads back as the same mode.
        result.addParameter(new Parameter(LABEL, KEY, executionMode.name(), ExecutionMode.class));
        return result;
    }

    /**
     * Set the executionMode in which test execution should occur.
     * @param mode The executionMode in which test execution should occur.
     */
    public void setExecutionMode(ExecutionMode mode) {
        // A null argument selects EFFICIENT, so the field is not null after this call; initialize
        // instead falls back to VALIDATION for an empty element.
        executionMode = mode == null ? ExecutionMode.EFFICIENT : mode;
    }


    public void initialize(Element element) throws TestDefException {

        String value = XMLUtils.findChildGetItsText(element, KEY);

        if(StrUtil.isEmpty(value)) {
            executionMode = ExecutionMode.VALIDATION;
        } else {
            try {
                // valueOf needs the exact constant name, so a value such as "validation" throws
                // IllegalArgumentException, which is reported as a TestDefException carrying this
                // assertion's name and the bad value.
                executionMode = ExecutionMode.valueOf(value);
            } catch(IllegalArgumentException iae) {
                throw new TestDefException(getName(), ModuleVSE.resources.get("autogen.vse.stateful.AssertOnExecutionMode.str.1", value), null);
            }
        }
    }

    @Override protected boolean evaluate(TestExec testExec, Object result) {
        // Advanced value detail.
        if (testExec != null) {
            // A null mode is shown as an empty string; setValueDetail gets the actual mode first
            // and the expected mode second.
            String testExecExecutionModeString = ExecutionMode.getExecutionMode(testExec) == null ? "" : ExecutionMode.getExecutionMode(testExec).toString();
            String executionModeString = executionMode == null? "" : executionMode.toString();

            setValueDetail(testExecExecutionModeString, executionModeString);
        }

        try {
            // Enum constants are single instances, so == compares modes. Any Throwable from the
            // lookup becomes a failed assertion with the exception text as fail detail, instead of
            // propagating.
            return this.executionMode == ExecutionMode.getExecutionMode(testExec);
        }
        catch(Throwable th) {
            setFailDetail(ModuleVSE.resources.get("autogen.vse.stateful.AssertOnExecutionMode.str.2", th.toString()));
            // We don't really know the status of the assert
            return false;
        }
    }

    @Override public String getTypeName()  {
        return ModuleVSE.resources.get("autogen.vse.stateful.AssertOnExecutionMode.str.3");
    }

}

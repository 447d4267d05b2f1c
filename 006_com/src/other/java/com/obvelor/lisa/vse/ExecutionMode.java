package com.obvelor.lisa.vse;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

/**
 * This enumeration provides values for the different modes that a VSE service
 * can be in: EFFICIENT, TRACK, LIVE, VALIDATION and DYNAMIC.
 */
public enum ExecutionMode {
    /**
     * Display text is looked up once, when the enum class loads.
     */
    EFFICIENT(StrUtil.get("vse.execution.mode.efficient")),
    TRACK(StrUtil.get("vse.execution.mode.track")),
    LIVE(StrUtil.get("vse.execution.mode.live")),
    VALIDATION(StrUtil.get("vse.execution.mode.validation")),
    DYNAMIC(StrUtil.get("vse.execution.mode.dynamic"));

    // the state key under which the execution mode is stored, read by getExecutionMode
    public static final String EXECUTION_MODE_PROPERTY_NAME = "lisa.vse.execution.mode";

    /**
     * Returns the ExecutionMode for the <code>te</code> based on stored state
     * data of EXECUTION_MODE_PROPERTY_NAME. This will always look up the
     * property each invocation. A String value is converted by enum name.
     *
     * @param te the test execution to get said property from
     *
     * @return if the property is null or not an ExecutionMode instance, null is
     *         returned; Otherwise, its returned.
     */
    public static ExecutionMode getExecutionMode(TestExec te) {
        Object obj = te.getStateObject(EXECUTION_MODE_PROPERTY_NAME);
        if (obj instanceof String) {
            // valueOf throws IllegalArgumentException for a string that is not an exact constant
            // name.
            obj = ExecutionMode.valueOf((String) obj);
        }
        // Other types and null give null, so callers must handle having no mode.
        return obj instanceof ExecutionMode ? (ExecutionMode) obj : null;
    }

    private String displayText;

    private ExecutionMode(String displayText) {
        this.displayText = displayText;
    }

    /**
     * Returns the display text that represents the enum.
     *
     * @return {@link #displayText}
     */
    public String toString() {
        return displayText;
    }
}

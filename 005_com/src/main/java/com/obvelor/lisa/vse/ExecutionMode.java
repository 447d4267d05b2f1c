/*
 * Lists the virtual-service execution modes. Each mode carries a localized display text, looked up
 * from ModuleLegacy.resources when the enum class is initialized, and a separate i18n key string.
 * toString returns that display text, so code that needs the constant's identifier must use
 * name(), which is what both lookup methods match against. getExecutionMode reads the mode stored
 * in a TestExec's state, while parseExecutionMode turns a configuration string into a mode, with a
 * default for blank input.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestExec;

public enum ExecutionMode{
    EFFICIENT(ModuleLegacy.resources.get("vse.execution.mode.efficient"), "server.network.vse.executionMode.MostEfficient"),
    TRACK(ModuleLegacy.resources.get("vse.execution.mode.track"), "server.network.vse.executionMode.TransactionTracking"),
    STAND_IN(ModuleLegacy.resources.get("vse.execution.mode.stand.in"), "server.network.vse.executionMode.StandIn"),
    LIVE(ModuleLegacy.resources.get("vse.execution.mode.live"), "server.network.vse.executionMode.LiveSystem"),
    FAILOVER(ModuleLegacy.resources.get("vse.execution.mode.failover"), "server.network.vse.executionMode.Failover"),
    VALIDATION(ModuleLegacy.resources.get("vse.execution.mode.validation"), "server.network.vse.executionMode.ImageValidation"),
    LEARNING(ModuleLegacy.resources.get("vse.execution.mode.learning"), "server.network.vse.executionMode.Learning"),
    DYNAMIC(ModuleLegacy.resources.get("vse.execution.mode.dynamic"), "server.network.vse.executionMode.Dynamic");

    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Vendor Ltd.  All rights reserved";
    /**
     * State key under which a TestExec holds the mode, either as an ExecutionMode or as its
     * constant name.
     */
    public static final String EXECUTION_MODE_PROPERTY_NAME = "lisa.vse.execution.mode";

    /**
     * An absent value, or one of another type, yields null. A String that is not an exact constant
     * name makes valueOf throw IllegalArgumentException.
     */
    public static ExecutionMode getExecutionMode(TestExec testExec) {
        Object value = testExec.getStateObject(EXECUTION_MODE_PROPERTY_NAME);
        if (value instanceof String) {
            value = ExecutionMode.valueOf((String) value);
        }

        return value instanceof ExecutionMode ? (ExecutionMode) value : null;
    }

    /**
     * Null or empty input defaults to EFFICIENT. Otherwise matching is exact and case-sensitive on
     * name(), so "TRACK" gives TRACK, but "track" or a display text gives null rather than an
     * exception.
     */
    public static ExecutionMode parseExecutionMode(String executionMode) {
        if (executionMode == null || executionMode.length() == 0) {
            return ExecutionMode.EFFICIENT;
        }

        for (ExecutionMode mode : ExecutionMode.values()) {
            if (mode.name().equals(executionMode)) {
                return mode;
            }
        }

        return null;
    }

    private String displayText;
    private String i18nKey;
    ExecutionMode(String displayText, String i18nKey) {
        this.displayText = displayText;
        this.i18nKey = i18nKey;
    }

    public String getI18nKey(){
        return i18nKey;
    }

    @Override
    public String toString() {
        return displayText;
    }
}

/*
 * Stand-in for org.wsi.test.analyzer.config.AssertionResultType of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). Which assertion results a report lists.
 */
package org.wsi.test.analyzer.config;

public final class AssertionResultType {
    public static final AssertionResultType ALL = new AssertionResultType("all");
    public static final AssertionResultType NOT_PASSED = new AssertionResultType("notPassed");
    public static final AssertionResultType ONLY_FAILED = new AssertionResultType("onlyFailed");
    public static final AssertionResultType NOT_INFO = new AssertionResultType("notInfo");

    private final String type;

    private AssertionResultType(String type) {
        this.type = type;
    }

    public String toString() {
        return type;
    }
}

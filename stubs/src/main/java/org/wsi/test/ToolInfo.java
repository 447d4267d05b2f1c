/*
 * Stand-in for org.wsi.test.ToolInfo of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). The opening and closing element of a tool's section in a log or report.
 */
package org.wsi.test;

public class ToolInfo {
    private final String toolName;

    public ToolInfo(String toolName) {
        this.toolName = toolName;
    }

    public String getToolName() {
        return toolName;
    }

    private String element(String nsName) {
        String local = Character.toLowerCase(toolName.charAt(0)) + toolName.substring(1);
        return (nsName == null || nsName.isEmpty()) ? local : nsName + ":" + local;
    }

    public String getStartXMLString(String nsName) {
        return "<" + element(nsName) + " name=\"" + toolName + "\">\n";
    }

    public String getEndXMLString(String nsName) {
        return "</" + element(nsName) + ">";
    }
}

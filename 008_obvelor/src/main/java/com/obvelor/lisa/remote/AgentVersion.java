package com.obvelor.lisa.remote;

/**
 * Central location for the agent versions
 */

public final class AgentVersion {
    public static final String copyrightNotice = "Copyright 2012-2013 Example Corp.  All rights reserved";
    private static final String AGENT_VERSION = "0.0.0.0";

    /**
     * Returns the same literal as AGENT_VERSION; keep the two in step.
     */
    public static String getAgentVersion() {
        return "0.0.0.0";
    }
}

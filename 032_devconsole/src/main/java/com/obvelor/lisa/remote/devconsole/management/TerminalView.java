package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.devconsole.AgentConsole;

/**
 * The console's command line on the host of an agent.
 */
public class TerminalView extends com.obvelor.lisa.remote.client.ui.TerminalView {

    private static final long serialVersionUID = 1L;

    public TerminalView(AgentConsole mainConsole, IAgentInfo info) {
        super(mainConsole, info);
    }
}

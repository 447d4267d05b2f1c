package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.IAgentInfo;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Base class for the consoles that work with a single agent
 */
@SuppressWarnings("serial")
public abstract class AbstractAgentConsole extends AbstractConsole {

    public AbstractAgentConsole(String title, boolean resizable, boolean closable,
        boolean maximizable, boolean iconifiable) {
        super(title, resizable, closable, maximizable, iconifiable);
    }

    public AbstractAgentConsole(AgentConsole mainConsole, IAgentInfo info, Dimension dimension, Point location) {
        super(mainConsole, info, dimension, location);
    }
}

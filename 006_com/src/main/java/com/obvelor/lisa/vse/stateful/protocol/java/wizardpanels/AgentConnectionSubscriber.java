package com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels;

/**
 * Receives notifications about changes
 * in the agent selection (whether any
 * agents are selected or not).
 */
public interface AgentConnectionSubscriber {

    /**
     * Called with true when at least one agent is selected and false when none are, so the
     * subscriber can enable or disable the controls that need an agent.
     */
    public void notifyAgentsAreSelected(boolean areAnySelected);
}

package com.obvelor.lisa.vse.stateful.protocol.java;

/**
 * Receives online and offline notices; calls may come on agent event threads.
 */
public interface LisaAgentListUpdateSubscriber {
    void onLisaAgentListUpdateEvent(LisaAgentListEvent event);
}

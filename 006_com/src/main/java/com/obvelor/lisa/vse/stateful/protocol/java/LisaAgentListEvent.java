package com.obvelor.lisa.vse.stateful.protocol.java;

import com.obvelor.lisa.remote.IAgentInfo;

/**
 * Change notice for one agent: ONLINE or OFFLINE, with that agent's info.
 */
public class LisaAgentListEvent {
    public static final int ONLINE = 1;
    public static final int OFFLINE = 2;
    
    private int eventType;
    
    private IAgentInfo agentInfo;
    
    public LisaAgentListEvent(int eventType, IAgentInfo agentInfo) {
        this.eventType = eventType;
        this.agentInfo = agentInfo;
    }

    public int getEventType() {
        return eventType;
    }

    public IAgentInfo getAgentInfo() {
        return agentInfo;
    }
    
    
}

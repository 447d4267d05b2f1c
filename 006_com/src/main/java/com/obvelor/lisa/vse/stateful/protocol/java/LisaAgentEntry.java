package com.obvelor.lisa.vse.stateful.protocol.java;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.obvelor.lisa.remote.IAgentInfo;

/**
 * An agent known by name, with live info only while it is online; identity is the name alone.
 */
public class LisaAgentEntry {
    private String agentName;
    private IAgentInfo agentInfo;
    
    public String getAgentName() {
        return agentName;
    }


    public IAgentInfo getAgentInfo() {
        return agentInfo;
    }


    /**
     * Both info and its name must be non-null, so an online entry always has a name for equals and
     * hashCode.
     */
    public static LisaAgentEntry createOnlineAgent(IAgentInfo agentInfo) {
        checkNotNull(agentInfo, "agentInfo cannot be null");
        checkNotNull(agentInfo.getName(), "agentName cannot be null");
        LisaAgentEntry agent = new LisaAgentEntry();
        agent.agentInfo = agentInfo;
        agent.agentName = agentInfo.getName();
        return agent;
    }
    
    /**
     * Offline entries carry a name but no agent info.
     */
    public static LisaAgentEntry createOfflineAgent(String agentName) {
        checkNotNull(agentName, "agentName cannot be null");
        LisaAgentEntry agent = new LisaAgentEntry();
        agent.agentName = agentName;
        return agent;
    }
    
    public void markAsOnline(IAgentInfo agentInfo) {
        // Rejects info for a different agent so the name, and thus equality, never changes after
        // creation.
        checkArgument(agentInfo.getName().equals(agentName), "agentName does not match %s:%s", agentInfo.getName(), agentName );
        this.agentInfo = agentInfo;
    }

    /**
     * Keeps the name, so the entry still equals its online counterpart.
     */
    public void markAsOffline() {
        this.agentInfo = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LisaAgentEntry that = (LisaAgentEntry) o;

        // Only the name counts, so online and offline entries for the same agent are equal.
        return agentName.equals(that.agentName);
    }

    @Override
    public int hashCode() {
        return agentName.hashCode();
    }
}

package com.obvelor.lisa.vse.stateful.protocol.java;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.plumbing.IAgentEventListener;
import com.obvelor.lisa.vse.stateful.protocol.java.agentfacade.AgentFacade;
import com.obvelor.lisa.vse.stateful.protocol.java.agentfacade.AgentFacadeFactory;
import com.obvelor.util.StrUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Live map of non-console agents by name, kept current by agent events and fanning add and remove
 * events to subscribers.
 */
public class LisaAgentList {
    private AgentFacade agentFacade;
    /**
     * Synchronized because agent events arrive on listener threads while callers read.
     */
    private Map<String, IAgentInfo> agents = Collections.synchronizedMap(new HashMap<String, IAgentInfo>());
    private Set<LisaAgentListUpdateSubscriber> subscribers = new HashSet<LisaAgentListUpdateSubscriber>();
    /**
     * Names that went offline while the initial fill runs; guarded by the agents map lock, null afterwards.
     */
    private Set<String> offlineDuringFill = new HashSet<String>();

    public LisaAgentList() {
        agentFacade = AgentFacadeFactory.getAgentFacade();
        // The listener is registered before the initial scan, so an agent coming online during the
        // scan is still caught.
        agentFacade.addListener(new IAgentEventListener(){
            public void onAgentOffline(IAgentInfo info) {
                removeAgent(info);
            }

            public void onAgentOnline(IAgentInfo info) {
                addAgent(info);
            }

            public void onAgentStatusChanged(IAgentInfo info, long oldFlags,
                    long newFlags) {
                updateAgent(info);
            }});
        // Initial fill; entries that are not IAgentInfo or are consoles are skipped.
        Set agentInfos = agentFacade.getRemoteAgentInfos(null);
        for (Object object : agentInfos) {
            if (!(object instanceof IAgentInfo)) {
                continue;
            }
            IAgentInfo agentInfo = (IAgentInfo)object;
            if (agentInfo.isConsole())
                continue;
            // Unlike updateAgentInfoList this goes through addAgent, so an agent with an empty
            // name is skipped here too, and subscribers are notified.
            synchronized (agents) {
                if (!offlineDuringFill.contains(agentInfo.getName()))
                    addAgent(agentInfo);
            }
        }
        synchronized (agents) {
            offlineDuringFill = null;
        }
    }

    /**
     * Read-only view backed by the live map; iterating it needs the map's lock to avoid concurrent
     * modification.
     */
    public Set<String> getAgentInfoNames() {
        return Collections.unmodifiableSet(agents.keySet());
    }
    
    public IAgentInfo getAgentInfo(String agentName) {
        return agents.get(agentName);
    }

    /**
     * Online here means the agent is present in the map.
     */
    public boolean isOnline(String agent) {
        return agents.containsKey(agent);
    }

    public synchronized void subscribe(LisaAgentListUpdateSubscriber subscriber) {
        subscribers.add(subscriber);
    }

    public synchronized void unsubscribe(LisaAgentListUpdateSubscriber subscriber) {
        subscribers.remove(subscriber);
    }

    private void updateAgentInfoList() {
        Set agentInfos = agentFacade.getRemoteAgentInfos(null);
        for (Object object : agentInfos) {
            if (!(object instanceof IAgentInfo)) {
                continue;
            }
            IAgentInfo agentInfo = (IAgentInfo)object;
            if (agentInfo.isConsole())
                continue;
            if (StrUtil.isEmpty(agentInfo.getName())) continue;
            agents.put(agentInfo.getName(), agentInfo);
        }
    }
    
    private void addAgent(IAgentInfo agentInfo) {
        if (agentInfo.isConsole())
            return;
        if (StrUtil.isEmpty(agentInfo.getName())) return;
        agents.put(agentInfo.getName(), agentInfo);
        notifySubscribersOfAddedAgent(agentInfo);
    }

    /**
     * Refreshes stored info without notifying subscribers.
     */
    private void updateAgent(IAgentInfo agentInfo) {
        if (agentInfo.isConsole())
            return;
        if (StrUtil.isEmpty(agentInfo.getName())) return;
        agents.put(agentInfo.getName(), agentInfo);
    }

    /**
     * Subscribers are told even if the name was not in the map.
     */
    private void removeAgent(IAgentInfo agentInfo) {
        if (agentInfo.isConsole())
            return;
        if (StrUtil.isEmpty(agentInfo.getName())) return;
        synchronized (agents) {
            if (offlineDuringFill != null)
                offlineDuringFill.add(agentInfo.getName());
            agents.remove(agentInfo.getName());
        }
        notifySubscribersOfRemovedAgent(agentInfo);
    }

    /**
     * Synchronized with subscribe and unsubscribe so the set is not changed while being iterated;
     * subscribers run while holding this lock.
     */
    private synchronized void notifySubscribersOfAddedAgent(IAgentInfo agentInfo) {
        LisaAgentListEvent event = new LisaAgentListEvent(LisaAgentListEvent.ONLINE, agentInfo);
        for (LisaAgentListUpdateSubscriber subscriber : subscribers) {
            subscriber.onLisaAgentListUpdateEvent(event);
        }
        
    }

    private synchronized void notifySubscribersOfRemovedAgent(IAgentInfo agentInfo) {
        LisaAgentListEvent event = new LisaAgentListEvent(LisaAgentListEvent.OFFLINE, agentInfo);
        for (LisaAgentListUpdateSubscriber subscriber : subscribers) {
            subscriber.onLisaAgentListUpdateEvent(event);
        }
        
    }

    public Collection<IAgentInfo> getAgentInfos() {
        return Collections.unmodifiableCollection(agents.values());
    }
    
    

}

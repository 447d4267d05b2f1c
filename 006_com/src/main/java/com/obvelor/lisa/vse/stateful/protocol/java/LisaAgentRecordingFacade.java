package com.obvelor.lisa.vse.stateful.protocol.java;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.VSEClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.vse.IVSECallback;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.protocol.java.agentfacade.AgentFacade;
import com.obvelor.lisa.vse.stateful.protocol.java.agentfacade.AgentFacadeFactory;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sets up recording on selected agents, including those that come online later, and manages the
 * class and protocol targets.
 */
public class LisaAgentRecordingFacade {
    static final Log log = LogFactory.getLog(LisaAgentRecordingFacade.class.getName());
    
    private IVSECallback recordingCallback;
    private Set<String> targetClasses;
    private Set<String> targetProtocols;
    private Map<String, ParameterList> protocolConfiguration;

    private LisaAgentList agentList;
    private LisaSelectedAgentList selectedAgents;
    private LisaAgentListUpdateSubscriber subscriber;
    private TestExec testExec;

    private AgentFacade agentFacade;

    public LisaAgentRecordingFacade(IVSECallback recordingCallback, LisaSelectedAgentList selectedAgents) {
        this.recordingCallback = recordingCallback;
        agentFacade = AgentFacadeFactory.getAgentFacade();
        targetClasses = new HashSet<String>();
        targetProtocols = new HashSet<String>();
        protocolConfiguration = new HashMap<String, ParameterList>();

        agentList = new LisaAgentList();
        this.selectedAgents = selectedAgents;
        
        // Only online events start recording; offline agents are not stopped here.
        subscriber = new LisaAgentListUpdateSubscriber(){
            public void onLisaAgentListUpdateEvent(LisaAgentListEvent event) {
                if (event.getEventType() == LisaAgentListEvent.ONLINE) {
                    try {
                        tellAgentToStartRecording(event.getAgentInfo());
                    } catch (JMSInvocationException e) {
                        log.error("Error starting VSE recording: " + e);
                    }
                }
            }
        };
    }

    public void setTestExec(TestExec testExec) {
        this.testExec = testExec;
    }
    
    /**
     * Subscribes before the loop so no agent coming online is missed; the first failure aborts the
     * remaining agents.
     */
    public void startRecording() throws JMSInvocationException {
        selectedAgents.subscribe(subscriber);
        for (IAgentInfo agentInfo : selectedAgents.getOnlineSelectedAgentInfos()) {
            tellAgentToStartRecording(agentInfo);
        }
    }
    
    /**
     * The callback is registered before anything is virtualized so no recorded call is lost;
     * recording starts last.
     */
    private void tellAgentToStartRecording(IAgentInfo agentInfo) throws JMSInvocationException {
        agentFacade.registerVSECallback(agentInfo, recordingCallback);
        for (String clazz : getTargetClasses()) {
            agentFacade.virtualize(agentInfo, clazz);
        }
        for (String protocol : getTargetProtocols()) {
            ParameterList configuration = protocolConfiguration.get(protocol);
            if (configuration == null) {
                // Stores an empty config for the protocol so later reads see the same object.
                protocolConfiguration.put(protocol, configuration = new ParameterList(false));
            }
            agentFacade.virtualizeProtocol(agentInfo, protocol, toWorkingConfig(configuration));
        }
        agentFacade.startVSERecording(agentInfo);
    }
    

    /**
     * Values are resolved against the test state when a TestExec is set, otherwise passed on as
     * written.
     */
    private Map<String, String> toWorkingConfig(ParameterList configuration) {
        Map<String, String> result = new HashMap<String, String>();
        for (Parameter parameter : configuration) {
            String value = parameter.getValue();
            if (testExec != null) {
                value = testExec.parseInState(value);
            }
            result.put(parameter.getKey(), value);
        }
        return result;
    }

    /**
     * One failing agent stops the loop for the agents after it.
     */
    public void stopRecording() {
        selectedAgents.unsubscribe(subscriber);
        try {
            for (IAgentInfo agentInfo : selectedAgents.getOnlineSelectedAgentInfos()) {
                tellAgentToStopRecording(agentInfo);            
            }
        } catch (JMSInvocationException e) {
            log.error("Error stopping VSE recording: " + e);
        }
    }

    /**
     * Reset and stop come before the callback is removed, so late events still have a receiver.
     */
    private void tellAgentToStopRecording(IAgentInfo agentInfo) throws JMSInvocationException {
        agentFacade.reset(agentInfo);
        agentFacade.stopVSE(agentInfo);
        agentFacade.unregisterVSECallback(agentInfo, recordingCallback);
    }
    
    public Collection<IAgentInfo> getAgentInfos() {
        return agentList.getAgentInfos();
    }

    public LisaSelectedAgentList getSelectedAgents() {
        return selectedAgents;
    }

    public void selectAgent(String agentName) {
        IAgentInfo agentInfo = agentList.getAgentInfo(agentName);
        // An unknown name is selected as an offline entry, to be matched when it comes online.
        LisaAgentEntry agentEntry =  agentInfo == null? LisaAgentEntry.createOfflineAgent(agentName) : LisaAgentEntry.createOnlineAgent(agentInfo);
        selectAgent(agentEntry);
    }

    public void selectAgent(LisaAgentEntry agentEntry) {
        selectedAgents.selectAgent(agentEntry);
        
    }

    public void deselectAgent(LisaAgentEntry agentEntry) {
        selectedAgents.deselectAgent(agentEntry);
    }

    public void deselectAllAgents() {
        selectedAgents.deselectAllAgents();
    }

    public void subscribe(LisaAgentListUpdateSubscriber subscriber) {
        agentList.subscribe(subscriber);
    }

    public void unsubscribe(LisaAgentListUpdateSubscriber subscriber) {
        agentList.unsubscribe(subscriber);
    }

    public void clearVirtualizedClasses() {
        targetClasses.clear();
    }

    public void virtualizeClass(String clazz) {
        targetClasses.add(clazz);
    }

    public boolean virtualizedClassesIsEmpty() {
        return targetClasses.isEmpty();
    }
    

    /**
     * Union of matches across online selected agents; an agent that fails is logged and left out.
     */
    public Set<String> findMatchingClasses(String pattern) {
        VSEClient vse = AgentClient.getInstance().getVSEClient();
        Set<String> matches = new HashSet<String>();
        for (IAgentInfo agentInfo : selectedAgents.getOnlineSelectedAgentInfos()) {
            try {
                Map theseMatches = vse.getMatchingClasses(agentInfo, pattern, true);
                for (Object clazz : theseMatches.keySet()) {
                    matches.add((String)clazz);
                }
            } catch (JMSInvocationException e) {
                log.error("Error finding matching classes: " + e);
            }
        }
        return matches;
    }

    public Set<String> getExitPoints() {
        Set<String> classes = new HashSet<String>();
        for (IAgentInfo agentInfo : selectedAgents.getOnlineSelectedAgentInfos()) {
            try {
                for (String clazz : agentFacade.getExitPoints(agentInfo)) {
                    classes.add(clazz);
                }
            } catch (JMSInvocationException e) {
                log.error("Error finding exit points: " + e);
            }
        }
        return classes;
    }

    public Set<String> getTargetClasses() {
        return targetClasses;
    }

    public boolean isOnline(String name) {
        return agentList.isOnline(name);
    }
    
    public boolean isRecording(String name) {
        // Throws NullPointerException for an agent that is not online.
        return agentList.getAgentInfo(name).isVSERecording();
    }

    /**
     * Replaces the live set; later virtualizeProtocol calls add to the new set.
     */
    public void setTargetProtocols(Set<String> targetProtocols) {
        this.targetProtocols = targetProtocols;
    }

    public Set<String> getTargetProtocols() {
        return targetProtocols;
    }

    public Map<String, ParameterList> getProtocolConfiguration() {
        return protocolConfiguration;
    }
    
    /**
     * A null configuration is stored as an empty list.
     */
    public void virtualizeProtocol(String protocol, ParameterList configuration) {
        targetProtocols.add(protocol);
        if (configuration == null) {
            configuration = new ParameterList(false);
        }
        protocolConfiguration.put(protocol, configuration);
    }

    public void clearVirtualizedProtocols() {
        targetProtocols.clear();
        protocolConfiguration.clear();
    }
}

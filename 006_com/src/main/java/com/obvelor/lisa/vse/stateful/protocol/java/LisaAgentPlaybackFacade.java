package com.obvelor.lisa.vse.stateful.protocol.java;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.vse.VSEProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.java.agentfacade.AgentFacade;
import com.obvelor.lisa.vse.stateful.protocol.java.agentfacade.AgentFacadeFactory;
import com.obvelor.lisa.vse.stateful.protocol.java.listen.DefaultJavaPlaybackCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives playback or validation on selected agents and re-applies setup to agents that come online
 * while active.
 */
public class LisaAgentPlaybackFacade implements LisaAgentListUpdateSubscriber {
    private static final Logger log = LoggerFactory.getLogger(LisaAgentPlaybackFacade.class);
    /**
     * Intercepted requests from every registered class land in this one queue.
     */
    private LinkedBlockingQueue<VSEFrameWrapper> requestQueue;
    private static final int PASSTHROUGH = 0;
    private static final int PLAYBACK = 1;
    private static final int VALIDATION = 2;
    /**
     * Read by the online handler to decide which mode to start on a newly online agent.
     */
    private int targetMode = PASSTHROUGH;
    private static final String JNDIPROTOCOL = "JNDI";
    private static final String EJBPROTOCOL = "EJB";

    private Set<String> targetClasses;
    private Set<String> targetProtocols;
    private Map<String, Map<String, String>> configuration;

    private LisaSelectedAgentList selectedAgents;

    private AgentFacade agentFacade = AgentFacadeFactory.getAgentFacade();

    
    public LisaAgentPlaybackFacade(LisaSelectedAgentList selectedAgents, Set<String> targetClasses, Set<String> targetProtocols, Map<String, Map<String, String>> configuration) {
        this.targetClasses = targetClasses;
        this.targetProtocols = targetProtocols;
        this.configuration = configuration;
        this.requestQueue = new LinkedBlockingQueue<VSEFrameWrapper>();
        this.selectedAgents = selectedAgents;
    }
    
    /**
     * Subscribes first so agents appearing during the loop still get validation; agents already
     * validating are skipped, and one agent's failure does not stop the rest.
     */
    public void startValidation() {
        targetMode = VALIDATION;
        selectedAgents.subscribe(this);
        Set<IAgentInfo> agentInfos = selectedAgents.getOnlineSelectedAgentInfos();
        for (IAgentInfo iAgentInfo : agentInfos) {
            if (!iAgentInfo.isVSEValidating()) {
                try {
                    agentFacade.startVSEValidation(iAgentInfo);
                } catch (JMSInvocationException e) {
                    log.error("Error starting validation mode", e);
                }
            }
        }
    }

    /**
     * Same ordering as startValidation; agents already playing back are left as they are.
     */
    public void startPlayback() {
        targetMode = PLAYBACK;
        selectedAgents.subscribe(this);
        Set<IAgentInfo> agentInfos = selectedAgents.getOnlineSelectedAgentInfos();
        for (IAgentInfo iAgentInfo : agentInfos) {
            if (!iAgentInfo.isVSEPlayingBack()) {
                try {
                    log.debug("Telling {} to start playback", iAgentInfo.getName());
                    agentFacade.startVSEPlayback(iAgentInfo);
                } catch (JMSInvocationException e) {
                    log.error("Error starting playback mode", e);
                }
            }
        }
    }

    /**
     * Clears queued requests, stops online handling, then unregisters and unvirtualizes each class
     * and protocol; an error aborts only the current agent.
     */
    public void stopPlayback() {
        targetMode = PASSTHROUGH;
        requestQueue.clear();
        selectedAgents.unsubscribe(this);

        Set<IAgentInfo> agentInfos = selectedAgents.getOnlineSelectedAgentInfos();
        for (IAgentInfo iAgentInfo : agentInfos) {
            DefaultJavaPlaybackCallback playback = DefaultJavaPlaybackCallback.getInstance(iAgentInfo);
            try {
                for (String clazz : targetClasses) {
                    log.debug("unregistering {}", clazz);
                    playback.unregisterClass(clazz);
                    log.debug("telling {} to unvirtualize {}", iAgentInfo.getName(), clazz);
                    agentFacade.unvirtualize(iAgentInfo, clazz);
                }
                for (String protocol : targetProtocols) {
                    for (String clazz : getClassesForProtocol(protocol)) {
                        playback.unregisterClass(clazz);
                    }
                    Map<String, String> protocolConfig = getConfigurationForProtocol(protocol);
                    for (String directive : protocolConfig.keySet()) {
                        if (directive.startsWith("virtualize_")) {
                            playback.unregisterClass(protocolConfig.get(directive));
                        }
                    }
                    agentFacade.unvirtualizeProtocol(iAgentInfo, protocol, protocolConfig);
                }
            } catch (JMSInvocationException e) {
                log.error("Error stopping playback", e);
            }
        }
    }

    
        
    public LinkedBlockingQueue<VSEFrameWrapper> getRequestQueue() {
        return requestQueue;
    }


    /**
     * Other event types are ignored.
     */
    public void onLisaAgentListUpdateEvent(LisaAgentListEvent event) {
        int eventType = event.getEventType();
        switch (eventType) {
        case LisaAgentListEvent.ONLINE:
            handleAgentOnlineEvent(event);
            break;
        case LisaAgentListEvent.OFFLINE:
            handleAgentOfflineEvent(event);
            break;
        default:
        }
    }

    private void handleAgentOfflineEvent(LisaAgentListEvent event) {
        IAgentInfo iAgentInfo = event.getAgentInfo();
        DefaultJavaPlaybackCallback playback = DefaultJavaPlaybackCallback.getInstance(iAgentInfo);
        log.debug("{} went offline", iAgentInfo.getName());
        log.debug("callback is {}", playback);
        playback.markAgentInfoAsOffline();
    }

    /**
     * Classes and protocols are registered before the mode starts, so intercepted calls have a
     * queue to land in.
     */
    private void handleAgentOnlineEvent(LisaAgentListEvent event) {
        IAgentInfo iAgentInfo = event.getAgentInfo();
        DefaultJavaPlaybackCallback playback = DefaultJavaPlaybackCallback.getInstance(iAgentInfo);
        log.debug("{} came online", iAgentInfo.getName());
        log.debug("callback is {}", playback);
        try {
            registerClassesAndProtocolsOnAgent(iAgentInfo, playback);
            if (targetMode == VALIDATION) {
                agentFacade.startVSEValidation(iAgentInfo);
            } else if (targetMode == PLAYBACK) {
                agentFacade.startVSEPlayback(iAgentInfo);
            }
        } catch (JMSInvocationException e) {
            // Any failure skips starting the mode on that agent.
            log.error("Error starting playback: " + e);
        }
    }

    private void registerClassesAndProtocolsOnAgent(IAgentInfo iAgentInfo,
            DefaultJavaPlaybackCallback playback) throws JMSInvocationException {
        registerClassesOnAgent(iAgentInfo, playback);
        registerProtocolsOnAgent(iAgentInfo, playback);
    }

    private void registerProtocolsOnAgent(IAgentInfo iAgentInfo,
            DefaultJavaPlaybackCallback playback) throws JMSInvocationException {
        for (String protocol : targetProtocols) {
            log.debug("Registering protocol {}", protocol);
            Map<String, String> protocolConfig = getConfigurationForProtocol(protocol);
            // Built-in protocol classes plus any "virtualize_" directive values all feed the same
            // queue.
            for (String clazz : getClassesForProtocol(protocol)) {
                playback.registerClass(clazz, requestQueue);
            }
            // directives prefixed with "virtualize_" name extra classes to intercept
            for (String directive : protocolConfig.keySet()) {
                if (directive.startsWith("virtualize_")) {
                    playback.registerClass(protocolConfig.get(directive), requestQueue);
                }
            }
            
            agentFacade.virtualizeProtocol(iAgentInfo, protocol, protocolConfig);
        }
    }

    private void registerClassesOnAgent(IAgentInfo iAgentInfo,
            DefaultJavaPlaybackCallback playback) throws JMSInvocationException {
        for (String clazz : targetClasses) {
            log.debug("Registering class {}", clazz);
            playback.registerClass(clazz, requestQueue);                
            agentFacade.virtualize(iAgentInfo, clazz);
        }
    }

    /**
     * Does nothing in passthrough; otherwise subscribes and registers on every online selected
     * agent.
     */
    public void registerClassesAndProtocols() {
        if (targetMode == PASSTHROUGH) {
            return;
        }
        selectedAgents.subscribe(this);
        Set<IAgentInfo> agentInfos = selectedAgents.getOnlineSelectedAgentInfos();
        log.debug("Found {} online and selected agents", agentInfos.size());
        for (IAgentInfo iAgentInfo : agentInfos) {
            DefaultJavaPlaybackCallback playback = DefaultJavaPlaybackCallback.getInstance(iAgentInfo);
            log.debug("Agent is {}", iAgentInfo.getName());
            log.debug("Callback is {}", playback);
            try {
                registerClassesAndProtocolsOnAgent(iAgentInfo, playback);
            } catch (JMSInvocationException e) {
                log.error("Error starting validation mode", e);
            }
        }
    }

    /**
     * A missing protocol gets an empty map, never null.
     */
    private Map<String, String> getConfigurationForProtocol(String protocol) {
        Map<String, String> data = configuration.get(protocol);
        if (data == null) {
            data = new HashMap<String, String>();
        }
        return data;
    }
    
    private List<String> getClassesForProtocol(String protocol) {
        // JNDI uses the class list of the EJB protocol
        VSEProtocolInfo protocolInfo = agentFacade.getProtocolInfo(protocol.equals(JNDIPROTOCOL) ? EJBPROTOCOL : protocol);
        return protocolInfo.getClassNameList();
    }
}

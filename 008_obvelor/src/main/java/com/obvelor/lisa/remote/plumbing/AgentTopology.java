package com.obvelor.lisa.remote.plumbing;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.stats.InternalStatsFrame;
import com.obvelor.lisa.remote.stats.StatsFrame;
import com.obvelor.lisa.remote.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What this process knows of the agent network: the live agents (from the agent information
 * they publish), the socket and queue connections they report, and the listening ports. Agents
 * that have not reported for a while (<code>lisa.pathfinder.agent.expiry.ms</code>, 3 minutes by
 * default) count as offline.
 */
public final class AgentTopology {
    private static final Log s_logger = Log.getLogger(AgentTopology.class.getName());

    private static final long AGENT_EXPIRY_MS = Long.getLong("lisa.pathfinder.agent.expiry.ms", 3 * 60 * 1000L).longValue();

    /** Listening ports ("ip:port") and the guid of the agent listening on them. */
    public static final Map<String, Long> PersistentPorts = new ConcurrentHashMap<String, Long>();

    private static final Map<String, IAgentInfo> s_liveAgents = new LinkedHashMap<String, IAgentInfo>();
    private static final Map<String, Long> s_lastSeen = new HashMap<String, Long>();
    private static final Map<String, IAgentInfo> s_clientIds = new ConcurrentHashMap<String, IAgentInfo>();
    private static final Map<String, AgentConnection> s_connections = new ConcurrentHashMap<String, AgentConnection>();
    private static final Map<String, AgentQueueConnection> s_queueConnections = new ConcurrentHashMap<String, AgentQueueConnection>();

    private static final List<IAgentEventListener> s_agentListeners = new CopyOnWriteArrayList<IAgentEventListener>();
    private static final List<IStatsEventListener> s_statsListeners = new CopyOnWriteArrayList<IStatsEventListener>();
    private static final List<IConnectionEventListener> s_connectionListeners = new CopyOnWriteArrayList<IConnectionEventListener>();

    private AgentTopology() {
    }

    public static void addAgentStatusListener(IAgentEventListener l) {
        s_agentListeners.add(l);
    }

    public static void removeAgentStatusListener(IAgentEventListener l) {
        s_agentListeners.remove(l);
    }

    public static void addStatsListener(IStatsEventListener l) {
        s_statsListeners.add(l);
    }

    public static void addConnectionStatusListener(IConnectionEventListener l) {
        s_connectionListeners.add(l);
    }

    private static String key(IAgentInfo info) {
        return info.getGuid() + ":" + info.getPid();
    }

    /**
     * Takes in the information an agent (or console or broker) published: a new one comes online,
     * a known one may change its runtime state, one shutting down goes offline.
     */
    public static void updateAgents(IAgentInfo info) {
        if (info == null) {
            return;
        }
        String k = key(info);
        IAgentInfo old;
        boolean offline = info.isShuttingDown();
        synchronized (s_liveAgents) {
            old = offline ? s_liveAgents.remove(k) : s_liveAgents.put(k, info);
            if (offline) {
                s_lastSeen.remove(k);
            } else {
                s_lastSeen.put(k, Long.valueOf(System.currentTimeMillis()));
            }
        }
        if (offline) {
            if (old != null) {
                fireOffline(old);
            }
            return;
        }
        if (old == null) {
            s_logger.info("Agent online: " + info);
            if (JMSConnectionConstants.isBrokerProcess()) {
                try {
                    PersistManager.persistAgentInfo(info);
                } catch (RuntimeException e) {
                    s_logger.warn("Could not store agent information of " + info + ": " + e);
                }
            }
            for (IAgentEventListener l : s_agentListeners) {
                try {
                    l.onAgentOnline(info);
                } catch (RuntimeException e) {
                    s_logger.error("onAgentOnline", e);
                }
            }
        } else if (old.getRuntimeFlags() != info.getRuntimeFlags()) {
            for (IAgentEventListener l : s_agentListeners) {
                try {
                    l.onAgentStatusChanged(info, old.getRuntimeFlags(), info.getRuntimeFlags());
                } catch (RuntimeException e) {
                    s_logger.error("onAgentStatusChanged", e);
                }
            }
        }
    }

    private static void fireOffline(IAgentInfo info) {
        s_logger.info("Agent offline: " + info);
        for (IAgentEventListener l : s_agentListeners) {
            try {
                l.onAgentOffline(info);
            } catch (RuntimeException e) {
                s_logger.error("onAgentOffline", e);
            }
        }
    }

    /** Drops the agents that have not reported within the expiry time. */
    private static void expireAgents() {
        List<IAgentInfo> expired = new ArrayList<IAgentInfo>();
        long limit = System.currentTimeMillis() - AGENT_EXPIRY_MS;
        synchronized (s_liveAgents) {
            for (Map.Entry<String, Long> e : new ArrayList<Map.Entry<String, Long>>(s_lastSeen.entrySet())) {
                if (e.getValue().longValue() < limit) {
                    s_lastSeen.remove(e.getKey());
                    IAgentInfo info = s_liveAgents.remove(e.getKey());
                    if (info != null) {
                        expired.add(info);
                    }
                }
            }
        }
        for (IAgentInfo info : expired) {
            fireOffline(info);
        }
    }

    /** The agents (and consoles and brokers) currently online. */
    public static Set<IAgentInfo> getLiveAgents() {
        expireAgents();
        synchronized (s_liveAgents) {
            return new LinkedHashSet<IAgentInfo>(s_liveAgents.values());
        }
    }

    /** The live agent with the guid, or null. */
    public static IAgentInfo getLiveAgent(long guid) {
        for (IAgentInfo info : getLiveAgents()) {
            if (info.getGuid() == guid) {
                return info;
            }
        }
        return null;
    }

    /**
     * The live agent at the "ip:port" address: the one listening on it, or the one at the
     * accepting end of a connection to it; null if none.
     */
    public static IAgentInfo getLiveAgent(String address) {
        if (address == null) {
            return null;
        }
        Long guid = PersistentPorts.get(address);
        if (guid == null) {
            int port = AgentConnection.port(address);
            for (Map.Entry<String, Long> e : PersistentPorts.entrySet()) {
                if (AgentConnection.port(e.getKey()) == port && "0.0.0.0".equals(AgentConnection.host(e.getKey()))) {
                    guid = e.getValue();
                    break;
                }
            }
        }
        if (guid == null) {
            for (AgentConnection c : s_connections.values()) {
                if (address.equals(c.getTargetAddress()) && c.getTargetAgentID() != 0) {
                    guid = Long.valueOf(c.getTargetAgentID());
                    break;
                }
            }
        }
        return guid == null ? null : getLiveAgent(guid.longValue());
    }

    /** The live broker, or null. */
    public static IAgentInfo getBrokerInfo() {
        for (IAgentInfo info : getLiveAgents()) {
            if (info.isBroker()) {
                return info;
            }
        }
        return null;
    }

    /** Remembers which agent uses the JMS client id. */
    public static void updateClientIds(String clientId, IAgentInfo info) {
        s_clientIds.put(clientId, info);
    }

    public static IAgentInfo getClientInfo(String clientId) {
        return clientId == null ? null : s_clientIds.get(clientId);
    }

    /**
     * Passes statistics of an agent to the listeners; with persist (in the broker) they are also
     * stored.
     */
    public static void addStats(StatsFrame frame, boolean persist) {
        // A process whose agent has not started (a console, the broker) sends agent id 0: no LISA_AGENT row to refer to
        if (persist && frame.getAgentId() != 0) {
            try {
                PersistManager.persistStatistics(Collections.singletonList(frame));
            } catch (RuntimeException e) {
                s_logger.warn("Could not store statistics " + frame + ": " + e);
            }
        }
        for (IStatsEventListener l : s_statsListeners) {
            try {
                l.onStatFrameReceived(frame);
            } catch (RuntimeException e) {
                s_logger.error("onStatFrameReceived", e);
            }
        }
    }

    /** Passes internal statistics of the broker to the listeners. */
    public static void addInternalStats(InternalStatsFrame frame) {
        for (IStatsEventListener l : s_statsListeners) {
            try {
                l.onInternalStatFrameReceived(frame);
            } catch (RuntimeException e) {
                s_logger.error("onInternalStatFrameReceived", e);
            }
        }
    }

    private static String connectionKey(String source, String target) {
        return source + "::" + target;
    }

    /**
     * Records a socket connection from source to target ("ip:port"); a source of "0.0.0.0:0" marks
     * the target as a port the remote agent listens on.
     */
    public static void addConnection(String source, String target, long agentId, long remoteAgentId, int hint) {
        s_connections.put(connectionKey(source, target), new AgentConnection(source, target, agentId, remoteAgentId, hint));
        if ("0.0.0.0:0".equals(source)) {
            PersistentPorts.put(target, Long.valueOf(remoteAgentId));
        }
        for (IConnectionEventListener l : s_connectionListeners) {
            try {
                l.onConnectionEstablished(source, target, agentId, remoteAgentId, hint);
            } catch (RuntimeException e) {
                s_logger.error("onConnectionEstablished", e);
            }
        }
    }

    public static void removeConnection(String source, String target) {
        s_connections.remove(connectionKey(source, target));
        if ("0.0.0.0:0".equals(source)) {
            PersistentPorts.remove(target);
        }
        for (IConnectionEventListener l : s_connectionListeners) {
            try {
                l.onConnectionClosed(source, target);
            } catch (RuntimeException e) {
                s_logger.error("onConnectionClosed", e);
            }
        }
    }

    /** Marks the connection as still in use. */
    public static void keepConnectionAlive(String source, String target) {
        AgentConnection c = s_connections.get(connectionKey(source, target));
        if (c != null) {
            c.touch();
        }
    }

    /** Tells the connection listeners again of every known connection (after a reconnect). */
    public static void fireOnConnectionEstablished() {
        for (AgentConnection c : s_connections.values()) {
            for (IConnectionEventListener l : s_connectionListeners) {
                try {
                    l.onConnectionEstablished(c.getSourceAddress(), c.getTargetAddress(), c.getSourceAgentID(), c.getTargetAgentID(), c.getHint());
                } catch (RuntimeException e) {
                    s_logger.error("onConnectionEstablished", e);
                }
            }
        }
        for (AgentQueueConnection q : s_queueConnections.values()) {
            for (IConnectionEventListener l : s_connectionListeners) {
                try {
                    l.onQueueConnectionEstablished(q.getQueueName(), q.getQueueManagerName(), q.getOptions(), q.getBrokerAddress(), q.getGuid());
                } catch (RuntimeException e) {
                    s_logger.error("onQueueConnectionEstablished", e);
                }
            }
        }
    }

    /** The known socket connections. */
    public static List<AgentConnection> getLiveConnections() {
        return new ArrayList<AgentConnection>(s_connections.values());
    }

    /** Listening ports ("ip:port") and the guid of the agent listening on each. */
    public static Map<String, Long> getPersistentPorts() {
        return PersistentPorts;
    }

    private static String queueKey(long guid, String queue) {
        return guid + ":" + queue;
    }

    /** Records that the agent uses the queue; returns the queue connection. */
    public static AgentQueueConnection addQueueConnection(String queue, String queueManager, int options, String brokerAddress, long guid) {
        AgentQueueConnection q = new AgentQueueConnection(guid, queue, queueManager);
        q.setOptions(options);
        q.setBrokerAddress(brokerAddress);
        s_queueConnections.put(queueKey(guid, queue), q);
        for (IConnectionEventListener l : s_connectionListeners) {
            try {
                l.onQueueConnectionEstablished(queue, queueManager, options, brokerAddress, guid);
            } catch (RuntimeException e) {
                s_logger.error("onQueueConnectionEstablished", e);
            }
        }
        return q;
    }

    public static void removeQueueConnection(String queue, String queueManager, int options, String brokerAddress, long guid) {
        s_queueConnections.remove(queueKey(guid, queue));
        for (IConnectionEventListener l : s_connectionListeners) {
            try {
                l.onQueueConnectionClosed(queue, queueManager, options, brokerAddress, guid);
            } catch (RuntimeException e) {
                s_logger.error("onQueueConnectionClosed", e);
            }
        }
    }

    /**
     * For "guid:queue": a live agent other than that one using the same queue (the other side of
     * a message exchange), or null.
     */
    public static IAgentInfo getOtherLiveAgentForQueue(String guidAndQueue) {
        int i = guidAndQueue == null ? -1 : guidAndQueue.indexOf(':');
        if (i < 0) {
            return null;
        }
        String guid = guidAndQueue.substring(0, i);
        String queue = guidAndQueue.substring(i + 1);
        for (AgentQueueConnection q : s_queueConnections.values()) {
            if (queue.equals(q.getQueueName()) && !guid.equals(String.valueOf(q.getGuid()))) {
                IAgentInfo info = getLiveAgent(q.getGuid());
                if (info != null) {
                    return info;
                }
            }
        }
        return null;
    }
}

package com.obvelor.lisa.remote.plumbing;

/**
 * Hears socket and queue connections between agents being opened and closed.
 */
public interface IConnectionEventListener {

    void onConnectionEstablished(String sourceAddress, String targetAddress, long agentId, long remoteAgentId, int hint);

    void onConnectionClosed(String sourceAddress, String targetAddress);

    void onQueueConnectionEstablished(String queue, String queueManager, int options, String brokerAddress, long guid);

    void onQueueConnectionClosed(String queue, String queueManager, int options, String brokerAddress, long guid);
}

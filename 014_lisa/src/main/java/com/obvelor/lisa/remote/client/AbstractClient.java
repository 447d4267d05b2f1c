package com.obvelor.lisa.remote.client;

/**
 * Base of the feature clients owned by an {@link AgentClient}.
 */
public abstract class AbstractClient {

    /** The agent client this client belongs to. */
    protected final AgentClient m_agentClient;

    protected AbstractClient(AgentClient ac) {
        m_agentClient = ac;
    }
}

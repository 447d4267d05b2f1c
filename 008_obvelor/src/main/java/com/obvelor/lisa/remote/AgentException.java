package com.obvelor.lisa.remote;

/**
 * A failure inside the agent.
 */
public class AgentException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AgentException(String message) {
        super(message);
    }

    public AgentException(Throwable cause) {
        super(cause);
    }

    public AgentException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.obvelor.lisa.coordinator;

import java.io.Serializable;
import java.util.Map;

/**
 * What a simulator server sends back after executing one step of a test for a remote caller
 * ({@link SimulatorServer#executeNode}): the test state as the step left it and the name of the
 * step to execute next.
 */
public class NodeExecResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<Object, Object> state;
    private final String nextNode;

    public NodeExecResponse(Map<Object, Object> state, String nextNode) {
        this.state = state;
        this.nextNode = nextNode;
    }

    /** @return the test state after the step */
    public Map<Object, Object> getState() {
        return state;
    }

    /** @return the name of the step to execute next */
    public String getNextNode() {
        return nextNode;
    }
}

package com.obvelor.lisa.testing;

import com.obvelor.lisa.coordinator.Coordinator;

import java.io.Serializable;

/**
 * One condition of an audit document that watches a running test.
 */
public abstract class MonitorTerm implements Serializable {

    private static final long serialVersionUID = 1L;

    protected transient Coordinator coordinator;

    public void setCoordinator(Coordinator coordinator) {
        this.coordinator = coordinator;
    }

    /** @return the text reported when this term fails or aborts the test */
    public abstract String getFailMessage();
}

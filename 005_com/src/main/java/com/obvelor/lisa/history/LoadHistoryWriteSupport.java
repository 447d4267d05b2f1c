package com.obvelor.lisa.history;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventMgr;

/**
 * Writes the history of a load test: the events a load test keeps (see
 * {@link TestEvent#loadTestFilter}) are written as for any run, the rest are left out.
 */
public class LoadHistoryWriteSupport extends HistoryWriteSupport {

    private static final long serialVersionUID = 1L;

    public LoadHistoryWriteSupport(Coordinator c, boolean writingForSuite, boolean writeMetrics, int maxErrors,
                                   boolean includeWarnings) {
        super(c, writingForSuite, writeMetrics, maxErrors, includeWarnings);
    }

    @Override
    public void pushEventFromCoordinator(TestEvent ev) {
        if (!TestEventMgr.isEventFiltered(ev, TestEvent.loadTestFilter)) {
            super.pushEventFromCoordinator(ev);
        }
    }
}

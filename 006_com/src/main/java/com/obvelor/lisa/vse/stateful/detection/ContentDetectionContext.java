package com.obvelor.lisa.vse.stateful.detection;

import com.obvelor.lisa.annotations.vse.processors.persistence.DPHInfo;

import java.util.Collections;
import java.util.List;

/**
 * The state of the content detection for a caller.
 * <p>
 * Maintains all the state that the content detection subsystem
 * needs to operate. This is abstracted so that the same
 * subsystem can be used outside of the VSE, for example,
 * when recording to the VSE.
 */
public final class ContentDetectionContext {

    private Object sessionSentinel;
    private List<DPHInfo> requestCandidates;
    private List<DPHInfo> responseCandidates;

    /**
     * Package-private so only code in this package builds a context; the lists are stored as
     * given, not copied.
     */
    ContentDetectionContext(
            final Object sessionSentinel,
            final List<DPHInfo> requestCandidates,
            final List<DPHInfo> responseCandidates) {

        this.sessionSentinel = sessionSentinel;
        this.requestCandidates = requestCandidates;
        this.responseCandidates = responseCandidates;
    }

    public Object getSessionSentinel() {
        return sessionSentinel;
    }

    /**
     * The caller gets a read-only view over the same list, so later changes to the backing list
     * still show through; callers cannot add or remove candidates here.
     */
    public List<DPHInfo> getRequestCandidates() {
        return Collections.unmodifiableList(requestCandidates);
    }

    public List<DPHInfo> getResponseCandidates() {
        return Collections.unmodifiableList(responseCandidates);
    }

}

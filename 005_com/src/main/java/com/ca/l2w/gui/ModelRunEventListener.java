package com.ca.l2w.gui;

/**
 * Listener for model run events.
 */
public interface ModelRunEventListener {

    /**
     * Implementations may throw; callers that fire events must handle the exception.
     */
    public void runEvent(ModelRunEvent event) throws Exception;

}

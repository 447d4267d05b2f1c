package com.ca.l2w.gui;

/**
 * The model event types for {@link ModelRunEvent} and {@link ModelRunEventListener}.
 */
public enum ModelRunEventType {
    /**
     * START_RUN_EVENT and STOP_RUN_EVENT pair with ModelRun's startRun and stopRun.
     */
    START_RUN_EVENT, STOP_RUN_EVENT
}

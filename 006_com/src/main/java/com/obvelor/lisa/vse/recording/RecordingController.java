package com.obvelor.lisa.vse.recording;

/**
 * Lets an outside party open and close the recording window of a session.
 */
public interface RecordingController {
    /**
     * Begin the recording
     * 
     * @return true if could begin \ started, false otherwise
     */
    public boolean beginControlledRecording() throws Exception;

    /**
     * Stop the recording
     * 
     * @return true if could stop \ stopped, false otherwise
     */
    public boolean stopControlledRecording();

    /**
     * 
     * @return true if within a recording window, false otherwise
     */
    public boolean isControllerRecording();
}

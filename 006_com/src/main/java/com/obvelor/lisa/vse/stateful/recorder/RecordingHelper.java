package com.obvelor.lisa.vse.stateful.recorder;

/**
 *	Interface used by a class to be notified of configuration changes made by
 *	the user when using the Recording Wizard in the user interface.
 */
public interface RecordingHelper {
    /**
     * Called to give the implementor the wizard whose configuration it watches.
     */
    void setRecordingWizard(RecordingWizard wizard);
}

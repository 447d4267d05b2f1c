package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.gui.WizardStep;

/**
 *  Provides common features for recording helper panels.  It assists developers by providing them access to the
 *  {@link RecordingWizard}.
 */
public abstract class RecordingHelperPanel extends WizardStep implements RecordingHelper {
	/**
	 * Refers to the {@link RecordingWizard}.
	 */
    protected RecordingWizard wizard;
    
    /**
     * The wizard stays null until this is called, so subclasses must not use it before then.
     */
    public void setRecordingWizard(RecordingWizard wizard) {
        this.wizard = wizard;
    }
}

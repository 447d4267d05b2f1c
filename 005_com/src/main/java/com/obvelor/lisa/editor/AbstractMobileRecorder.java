package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Parameter;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * The window in which a mobile test is recorded from a device.
 */
public abstract class AbstractMobileRecorder extends JDialog {

	private static final long serialVersionUID = 1L;

	protected AbstractMobileRecorder(Frame owner, String title) {
		super(owner, title);
	}

	public abstract boolean isRecording();

	/**
	 * Builds the recorder and shows it; when it closes it hands its steps to the editor.
	 */
	public abstract boolean setup();

	/**
	 * Runs a gesture (the verb as key, the subject as value) on the device; a recorder without a
	 * device session has nothing to run it on.
	 */
	public void execute(Parameter param) {
	}

	/**
	 * @return the device session, null when the recorder has none
	 */
	public Object getDriver() throws LisaException {
		return null;
	}
}

package com.ca.l2w.gui;

import com.ca.lisa.core.json.LisaJSON;
import com.obvelor.lisa.test.LisaException;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Transaction Protocol Editor - interface for TPH editor plugin
 */
public interface TransactionProtocolEditor {

	/**
	 * Flag transaction protocol as recorded
	 */
	public void setRecording();
	
	/**
	 * Get the main editor component
	 * 
	 * @return Swing component of the editor
	 */
	public JComponent getEditorComponent();

	/**
	 * Get the main editor component and update/set GatherModelRunObject
	 *
	 * @param arguments for update/set GatherModelRunObject
	 *
	 * @return Swing component of the editor
	 */
	public JComponent getEditorComponent(IGatherModelRunArguments arguments);

	/**
	 * Get the editor for the run recorder portion of this editor
	 *
	 * @param recordButton the button to use for recording
	 * @param stopButton the button to use for stopping the recording
	 *
	 * @return Swing component of the editor
	 */
	public JComponent getRecorderEditorComponent(JButton recordButton, JButton stopButton);

	/**
	 * Get the DPH editor - might be null or not
	 * 
	 * @return JComponent of the editor, null for no component
	 */
	public JComponent getDataProtocolEditorComponent();

	/**
	 * Save and applies the changes done to protocol
	 * 
	 * @return true if saved, false cancelled
	 * @throws LisaException
	 */
	public boolean save() throws LisaException;

	/**
	 * Returns the protocol's JSON form as held by the editor.
	 */
	public LisaJSON getJson();

	/**
	 * startProgress, incrementProgress and stopProgress form one sequence around a long operation:
	 * start, any number of increments, then stop.
	 */
	public void startProgress();

	public void incrementProgress();

	public void stopProgress();

}

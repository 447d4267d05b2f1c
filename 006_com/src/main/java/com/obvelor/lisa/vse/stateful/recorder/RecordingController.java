package com.obvelor.lisa.vse.stateful.recorder;

/**
 * Controls when a recording session starts and stops; isControllerRecording reports whether that
 * session is active.
 */
public interface RecordingController {

	/**
	 * Used to begin recording.
	 * 
	 * @return True to proceed with recording, false to not
	 */
	public boolean beginControlledRecording() throws Exception;

	/**
	 * Used to stop recording
	 */
	public boolean stopControlledRecording();

	/**
	 * Are we recording yet?
	 */
	public boolean isControllerRecording();

}

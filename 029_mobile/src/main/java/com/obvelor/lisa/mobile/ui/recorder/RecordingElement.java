package com.obvelor.lisa.mobile.ui.recorder;

/**
 * An element of a {@link Recording}: a frame or an event.
 */
public interface RecordingElement
{

  /**
   * Returns the recording the element belongs to, or null.
   */
  Recording getRecording();

  /**
   * Sets the recording the element belongs to; called by the recording.
   */
  void setRecording(Recording recording);

}

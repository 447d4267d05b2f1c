/*
 * Base for recording elements, holding a back-reference to the containing recording that
 * RecordingImpl.add and remove set and clear.
 */
package com.obvelor.lisa.mobile.ui.recorder.impl;

import com.obvelor.lisa.mobile.ui.recorder.Recording;
import com.obvelor.lisa.mobile.ui.recorder.RecordingElement;

public class RecordingElementImpl implements RecordingElement
{

  private Recording recording;

  @Override
  public Recording getRecording()
  {
    return recording;
  }

  @Override
  public void setRecording(Recording recording)
  {
    this.recording = recording;
  }

}

/*
 * An ordered list of recording elements without duplicates that keeps each element's
 * back-reference in step: adding moves an element out of any other recording, and removing clears
 * its link.
 */
package com.obvelor.lisa.mobile.ui.recorder.impl;

import com.obvelor.lisa.mobile.ui.recorder.Recording;
import com.obvelor.lisa.mobile.ui.recorder.RecordingElement;

import java.util.LinkedList;

public class RecordingImpl implements Recording
{

  private LinkedList<RecordingElement> elements;

  public RecordingImpl()
  {
    elements = new LinkedList<RecordingElement>();
  }

  @Override
  public synchronized boolean add(RecordingElement element)
  {
    if (element == null)
      return false;

    // Duplicates are detected with equals, so an event or frame equal in content to one already
    // held is refused.
    if (elements.contains(element))
      return false;

    // An element owned by another recording is removed from it first, so it belongs to one
    // recording at a time.
    if (element.getRecording() != null && element.getRecording() != this)
      element.getRecording().remove(element);

    if (elements.add(element))
    {
      element.setRecording(this);
      return true;
    }

    return false;
  }

  @Override
  public synchronized void clear()
  {
    elements.clear();
  }

  @Override
  public synchronized RecordingElement getFirst()
  {
    // LinkedList throws NoSuchElementException here and in getLast when the recording is empty.
    return elements.getFirst();
  }

  @Override
  public synchronized RecordingElement getLast()
  {
    return elements.getLast();
  }

  @Override
  public synchronized boolean remove(RecordingElement element)
  {
    if (elements.remove(element))
    {
      element.setRecording(null);
      return true;
    }

    return false;
  }

}

package com.obvelor.lisa.mobile.ui.recorder;

/**
 * An ordered list of recording elements.
 */
public interface Recording
{

  /**
   * Appends the element; returns false when it is null or already present.
   */
  boolean add(RecordingElement element);

  /**
   * Removes all the elements.
   */
  void clear();

  /**
   * Returns the first element.
   */
  RecordingElement getFirst();

  /**
   * Returns the last element.
   */
  RecordingElement getLast();

  /**
   * Removes the element; returns false when it was not present.
   */
  boolean remove(RecordingElement element);

}

package com.ca.sv.vsbuilder;

import java.io.IOException;

/**
 * This is a detecting recorder which is used with detecting transports so that proper cleanup can be done.
 */
public interface DetectingTransportRecorder extends VSTransportRecorder {
  /**
   * Used to start detection.
   */
  void startDetection();

  /**
   * Used to stop detection.  This does not kill the recorder or anything, it just stops the
   * detection and therefore the flow of the footprints.
   */
  void stopDetection() throws IOException;

  /**
   * Retrieve the final detected transport class.  In case this transport has a null impl this should
   * always return a transport class and NOT ever null even if the transport config is null.
   */
  Class<?> getTransportClass();

  /**
   * {@inheritDoc}
   */
  @Override
  boolean allowsDetection();
}

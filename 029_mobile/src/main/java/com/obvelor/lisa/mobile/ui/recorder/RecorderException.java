package com.obvelor.lisa.mobile.ui.recorder;

/**
 * Thrown by a {@link Recorder} when a session or recording operation fails.
 */
public class RecorderException extends Exception
{

  private static final long serialVersionUID = 1L;

  public RecorderException(String message)
  {
    super(message);
  }

  public RecorderException(String message, Throwable cause)
  {
    super(message, cause);
  }

}

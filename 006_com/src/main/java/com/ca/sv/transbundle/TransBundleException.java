package com.ca.sv.transbundle;

/**
 * Checked exception for the bundle input operations, with or without a root cause.
 */
public class TransBundleException extends Exception {

  /**
   * Constructor
   *
   * @param msg   The message
   * @param cause The root exception
   */
  public TransBundleException(final String msg, final Exception cause) {
    super(msg, cause);
  }

  /**
   * Constructor.
   *
   * @param message the error message
   */
  public TransBundleException(final String message) {
    super(message);
  }
}

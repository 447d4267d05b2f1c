/*
 * Signals Testdroid failures as a SourceException subtype. The handset factory and source wrap
 * runtime and API errors in it, so callers catch one type. Each constructor passes its arguments
 * unchanged to the matching superclass constructor.
 */
package com.obvelor.lisa.mobile.testdroid;

import com.obvelor.lisa.mobile.utils.model.SourceException;

/**
 * Testdroid exception
 *
 */
public class TestdroidException extends SourceException {

  /** the version UID */
  private static final long serialVersionUID = 8071360609794502964L;

  /**
   * @see com.obvelor.lisa.mobile.utils.model.SourceException#SourceException()
   */
  public TestdroidException() {
    super();
  }

  /**
   * @see com.obvelor.lisa.mobile.utils.model.SourceException#SourceException(String)
   */
  public TestdroidException(String message) {
    super(message);
  }

  /**
   * @see com.obvelor.lisa.mobile.utils.model.SourceException#SourceException(String, Throwable)
   */
  public TestdroidException(String message, Throwable ex) {
    super(message, ex);
  }

  /**
   * @see com.obvelor.lisa.mobile.utils.model.SourceException#SourceException(Throwable)
   */
  public TestdroidException(Throwable ex) {
    super(ex);
  }

}

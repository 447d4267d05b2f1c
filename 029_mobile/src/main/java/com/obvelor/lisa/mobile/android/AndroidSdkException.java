/*
 * Checked exception for Android SDK failures; its four constructors only pass the message and
 * cause on to Exception, so callers must declare or catch it.
 */
package com.obvelor.lisa.mobile.android;

public class AndroidSdkException extends Exception {
  private static final long serialVersionUID = 875150882790864603L;

  public AndroidSdkException() {
    super();
  }

  public AndroidSdkException(String message) {
    super(message);
  }

  public AndroidSdkException(String message, Throwable cause) {
    super(message, cause);
  }

  public AndroidSdkException(Throwable cause) {
    super(cause);
  }
}

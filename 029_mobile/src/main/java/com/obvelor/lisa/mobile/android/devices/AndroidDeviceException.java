/*
 * Checked exception for Android device failures; the factory wraps any runtime error from reading
 * a device's external JSON form in it, and all four standard constructor shapes are offered.
 */
package com.obvelor.lisa.mobile.android.devices;

public class AndroidDeviceException extends Exception {
  
  private static final long serialVersionUID = -6433284656234458064L;
  
  public AndroidDeviceException() {
    super();
  }
  
  /**
   * @param message
   */
  public AndroidDeviceException(String message) {
    super(message);
  }
  
  /**
   * @param message
   * @param cause
   */
  public AndroidDeviceException(String message, Throwable cause) {
    super(message, cause);
  }
  
  /**
   * @param cause
   */
  public AndroidDeviceException(Throwable cause) {
    super(cause);
  }
  
}

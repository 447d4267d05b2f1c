/*
 * Checked exception for device-type problems, such as an external form that cannot be parsed, with
 * the usual message and cause constructors.
 */
package com.obvelor.lisa.mobile.appurify;

public class AppurifyDeviceTypeException extends Exception {

   private static final long serialVersionUID = 8708527135136030068L;

   public AppurifyDeviceTypeException() {
      super();
   }

   public AppurifyDeviceTypeException(String message) {
      super(message);
   }

   public AppurifyDeviceTypeException(String message, Throwable ex) {
      super(message, ex);
   }

   public AppurifyDeviceTypeException(Throwable ex) {
      super(ex);
   }

}

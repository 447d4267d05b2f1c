/*
 * Checked exception for USB device errors, declared by UsbDeviceFactory.fromExternalForm. Its
 * constructors pass message and cause straight to Exception.
 */
package com.obvelor.lisa.mobile.usb;

public class UsbDeviceException extends Exception {

    private static final long serialVersionUID = -4579295770566818929L;

    public UsbDeviceException() {
    }

    public UsbDeviceException(String message) {
        super(message);
    }

    public UsbDeviceException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public UsbDeviceException(Throwable throwable) {
        super(throwable);
    }
}

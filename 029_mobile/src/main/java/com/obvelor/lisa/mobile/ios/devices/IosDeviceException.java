/*
 * Checked exception for iOS device failures; the JSON factory wraps runtime parse errors in it, so
 * callers must handle bad external forms.
 */
package com.obvelor.lisa.mobile.ios.devices;

public class IosDeviceException extends Exception {

    private static final long serialVersionUID = -5634366338515011893L;

    public IosDeviceException() {
        super();
    }

    public IosDeviceException(String message) {
        super(message);
    }

    public IosDeviceException(String message, Throwable cause) {
        super(message, cause);
    }

    public IosDeviceException(Throwable cause) {
        super(cause);
    }

}

/*
 * Stand-in for the JNIWrapper class of this name (TeamDev JNIWrapper, a native Windows library not served by
 * any registry). Here: a Windows error code as an exception. The system's message text (FormatMessage) cannot
 * be fetched without the native library, so the message names the code.
 */
package com.jniwrapper.win32;

public class LastErrorException extends RuntimeException {
    private final long errorCode;

    public LastErrorException(long errorCode) {
        super("Windows error code " + errorCode);
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}

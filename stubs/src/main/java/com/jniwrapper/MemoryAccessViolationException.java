/*
 * Stand-in for the JNIWrapper class of this name (TeamDev JNIWrapper, a native Windows library not served by
 * any registry). Here: thrown when a buffer is read or written outside its bounds.
 */
package com.jniwrapper;

public class MemoryAccessViolationException extends RuntimeException {
    public MemoryAccessViolationException(String message) {
        super(message);
    }
}

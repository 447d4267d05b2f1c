/*
 * Stand-in for the JNIWrapper interface of this name (TeamDev JNIWrapper, a native Windows library not served
 * by any registry). Here: a parameter whose value is an integer.
 */
package com.jniwrapper;

public interface IntegerParameter {
    long getValue();

    void setValue(long value);
}

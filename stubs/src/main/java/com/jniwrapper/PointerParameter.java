/*
 * Stand-in for the JNIWrapper interface of this name (TeamDev JNIWrapper, a native Windows library not served
 * by any registry). Here: marks the parameters that are pointers.
 */
package com.jniwrapper;

public interface PointerParameter {
    boolean isNull();
}

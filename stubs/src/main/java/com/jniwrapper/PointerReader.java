/*
 * Stand-in for the JNIWrapper class of this name (TeamDev JNIWrapper, a native Windows library not served by
 * any registry). Here: reads a parameter (for a pointer: its value and referenced object) from a buffer.
 */
package com.jniwrapper;

public class PointerReader implements IOPerformer {
    public void doParameterIO(Parameter parameter, DataBuffer buffer, int offset, boolean includingReferenced) {
        parameter.read(buffer, offset, includingReferenced);
    }

    public void doPointerIO(Parameter pointer, DataBuffer buffer, int offset, boolean includingReferenced) {
        pointer.read(buffer, offset, includingReferenced);
    }
}

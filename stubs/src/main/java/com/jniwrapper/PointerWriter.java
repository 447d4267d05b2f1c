/*
 * Stand-in for the JNIWrapper class of this name (TeamDev JNIWrapper, a native Windows library not served by
 * any registry). Here: writes a parameter (for a pointer: its value and referenced object) to a buffer.
 */
package com.jniwrapper;

public class PointerWriter implements IOPerformer {
    public void doParameterIO(Parameter parameter, DataBuffer buffer, int offset, boolean includingReferenced) {
        parameter.write(buffer, offset, includingReferenced);
    }

    public void doPointerIO(Parameter pointer, DataBuffer buffer, int offset, boolean includingReferenced) {
        pointer.write(buffer, offset, includingReferenced);
    }
}

/*
 * Stand-in for the JNIWrapper interface of this name (TeamDev JNIWrapper, a native Windows library not served
 * by any registry). Here: moves a parameter to or from a buffer; a parameter picks the method in
 * Parameter.acceptIOPerformer. (doPointerIO takes a Parameter, since com.jniwrapper.Pointer is the
 * program's own copy and this module may not name it.)
 */
package com.jniwrapper;

public interface IOPerformer {
    void doParameterIO(Parameter parameter, DataBuffer buffer, int offset, boolean includingReferenced);

    void doPointerIO(Parameter pointer, DataBuffer buffer, int offset, boolean includingReferenced);
}

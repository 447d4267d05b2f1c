/*
 * Stand-in for the JNIWrapper class of this name (TeamDev JNIWrapper, a native Windows library not served by
 * any registry). Here: a native function at an address. Calling it is impossible on this machine, so invoke()
 * fails with UnsupportedOperationException.
 */
package com.jniwrapper;

public class Function {
    private final long address;
    private final byte callingConvention;

    public Function(long address, byte callingConvention) {
        this.address = address;
        this.callingConvention = callingConvention;
    }

    public long getAddress() {
        return address;
    }

    public byte getCallingConvention() {
        return callingConvention;
    }

    /**
     * Would call the function with the given arguments, put its result in returnValue and return the
     * thread's last error code.
     */
    public long invoke(Parameter returnValue, Parameter... arguments) {
        throw new UnsupportedOperationException(
                "JNIWrapper native library is not available: cannot call native function at 0x"
                        + Long.toHexString(address));
    }
}

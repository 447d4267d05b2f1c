// Stand-in for the Java-to-.NET bridge (a native Windows library that runs the .NET browser engine
// lbany.exe in the CLR), which is not present: starting the CLR or a .NET object reports that.
package com.obvelor.lisa.jdbridge;

/**
 * Calls static .NET methods.
 */
public final class JDInvoker {
    static final String NOT_PRESENT = "The .NET bridge (CLR) is not present";

    private JDInvoker() {
    }

    public static void startCLR() {
        throw new UnsupportedOperationException(NOT_PRESENT);
    }

    public static Object invoke(String assembly, String type, String method, Object... args) {
        throw new UnsupportedOperationException(NOT_PRESENT);
    }
}

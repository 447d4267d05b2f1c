// Stand-in for the Java-to-.NET bridge (a native Windows library that runs the .NET browser engine
// lbany.exe in the CLR), which is not present: starting the CLR or a .NET object reports that.
package com.obvelor.lisa.jdbridge;

/**
 * A .NET object: its methods are called by name, its events go to the listeners.
 */
public final class JDProxy {

    private JDProxy() {
    }

    public static JDProxy newInstance(String assembly, String type) {
        throw new UnsupportedOperationException(JDInvoker.NOT_PRESENT);
    }

    public static JDProxy newInstance(String assembly, String type, Object[] args) {
        throw new UnsupportedOperationException(JDInvoker.NOT_PRESENT);
    }

    public void addListener(String evt, JDProxyEventListener listener) {
        throw new UnsupportedOperationException(JDInvoker.NOT_PRESENT);
    }

    public void removeListener(String evt, JDProxyEventListener listener) {
    }

    public Object invoke(String method, Object... args) {
        throw new UnsupportedOperationException(JDInvoker.NOT_PRESENT);
    }

    public void destroy() {
    }
}

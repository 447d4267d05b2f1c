// Stand-in for the Java-to-.NET bridge (a native Windows library that runs the .NET browser engine
// lbany.exe in the CLR), which is not present: starting the CLR or a .NET object reports that.
package com.obvelor.lisa.jdbridge;

/**
 * Receives the events a .NET object raises.
 */
public interface JDProxyEventListener {
    void onEvent(JDProxy source, String evt, Object arg);
}

package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.net.LisaServerObject;

import java.rmi.RemoteException;

/**
 * A server the ServiceManager tool can stop, reset and ask for its status.
 */
public interface ServiceManagerSupport extends LisaServerObject {

    /** Stops the server process. */
    void serviceStop() throws RemoteException;

    /** Resets the server to its starting state. */
    void serviceReset() throws RemoteException;

    /** Status text of the server. */
    String serviceStatus() throws RemoteException;

    /** The registry the server works with. */
    ServiceName getRegistry() throws RemoteException;
}

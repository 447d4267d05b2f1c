package com.obvelor.lisa.coordinator;

import com.obvelor.util.license.ILicense;

import java.rmi.RemoteException;

/**
 * A server program started with <code>-remoteInit</code> waits for another process to send it
 * system properties, a licence and command-line arguments, and to tell it to start.
 */
public interface RemoteInitServer {

    void setSystemProperty(String key, String value) throws RemoteException;

    void setCommandLineParameters(String[] args) throws RemoteException;

    void setLicense(ILicense license) throws RemoteException;

    /** Lets the waiting server start with what it was sent. */
    void startServer() throws RemoteException;
}

package com.obvelor.lisa.vse.remote;

import com.obvelor.lisa.net.LisaServerObject;

import java.rmi.RemoteException;

/**
 * A remote agent that a VSE message server drives.
 */
public interface VSEAgent extends LisaServerObject {

    String getName() throws RemoteException;

    void setMode(VSEAgentMode mode) throws RemoteException;
}

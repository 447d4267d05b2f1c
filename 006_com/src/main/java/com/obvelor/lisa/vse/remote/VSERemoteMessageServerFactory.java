package com.obvelor.lisa.vse.remote;

import com.obvelor.lisa.vse.remote.engine.VSEMessageHandlerCallback;
import com.obvelor.lisa.vse.remote.model.VSERemotePayload;

import java.rmi.RemoteException;

/**
 * Makes the remote message servers through which a VSE protocol talks to its agents.
 */
public interface VSERemoteMessageServerFactory<T extends VSERemotePayload> {

    VSERemoteMessageServer<T> getNewMessageServer(String name, VSEMessageHandlerCallback<T> callback) throws RemoteException;
}

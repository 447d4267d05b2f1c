/*
 * Creates a new VSERemoteMessageServerImpl for each call, bound to the given name and callback in
 * the "Default" lab; it throws RemoteException if that lab already holds the name.
 */
package com.obvelor.lisa.vse.remote;

import com.obvelor.lisa.vse.remote.engine.VSEMessageHandlerCallback;
import com.obvelor.lisa.vse.remote.model.VSERemotePayload;

import java.rmi.RemoteException;

public class LiveVSERemoteMessageServerFactory<T extends VSERemotePayload> implements VSERemoteMessageServerFactory<T> {

    @Override
    public VSERemoteMessageServer<T> getNewMessageServer(String name, VSEMessageHandlerCallback<T> callback) throws RemoteException {
        return new VSERemoteMessageServerImpl<T>(name, callback);
    }

}

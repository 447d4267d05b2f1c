package com.obvelor.lisa.vse.remote;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.net.ClientBase;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * Remote client that forwards <code>VSEAgent</code> calls by method name.
 */
public class VSEAgentClient extends ClientBase implements VSEAgent {

    private static final long serialVersionUID = 1L;

    public VSEAgentClient(ServiceName sn) {
        setServiceName(sn);
    }

    @Override
    public VSEAgentClient getClient() throws RemoteException {
        return this;
    }

    @Override
    public String getName() throws RemoteException {
        return (String) invokeMethod("getName");
    }

    @Override
    public void setMode(VSEAgentMode mode) throws RemoteException {
        invokeMethod("setMode", new String[] { VSEAgentMode.class.getName() }, new Serializable[] { mode });
    }
}

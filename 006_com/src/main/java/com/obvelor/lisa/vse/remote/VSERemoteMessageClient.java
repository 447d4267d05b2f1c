package com.obvelor.lisa.vse.remote;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.net.ClientBase;
import com.obvelor.lisa.vse.remote.model.VSERemotePayload;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Remote client that forwards <code>VSERemoteMessageServer</code> calls by method name.
 */
public class VSERemoteMessageClient<T extends VSERemotePayload> extends ClientBase implements VSERemoteMessageServer<T> {

    private static final long serialVersionUID = 1L;

    public VSERemoteMessageClient(ServiceName sn) {
        setServiceName(sn);
    }

    @Override
    public VSERemoteMessageClient<T> getClient() throws RemoteException {
        return this;
    }

    @Override
    public String receiveMessage(T payload) throws RemoteException {
        return (String) invokeMethod("receiveMessage", new String[] { VSERemotePayload.class.getName() },
                new Serializable[] { payload });
    }

    /**
     * The remote wait is bounded by this client's RPC timeout as well as by the given one.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<T> getResponses(String messageId, long timeout, TimeUnit unit) throws RemoteException {
        return (List<T>) invokeMethod("getResponses",
                new String[] { String.class.getName(), long.class.getName(), TimeUnit.class.getName() },
                new Serializable[] { messageId, timeout, unit });
    }

    @Override
    public void addResponses(List<T> payloads) throws RemoteException {
        invokeMethod("addResponses", new String[] { List.class.getName() },
                new Serializable[] { new ArrayList<T>(payloads) });
    }

    @Override
    public VSEAgentMode registerAgent(VSEAgentClient agent) throws RemoteException {
        return (VSEAgentMode) invokeMethod("registerAgent", new String[] { VSEAgentClient.class.getName() },
                new Serializable[] { agent });
    }

    @Override
    public void shutdownAgent(VSEAgentClient agent) throws RemoteException {
        invokeMethod("shutdownAgent", new String[] { VSEAgentClient.class.getName() }, new Serializable[] { agent });
    }

    @Override
    public void setAgentMode(VSEAgentMode mode) throws RemoteException {
        invokeMethod("setAgentMode", new String[] { VSEAgentMode.class.getName() }, new Serializable[] { mode });
    }

    @Override
    public void shutdown() throws RemoteException {
        invokeMethod("shutdown");
    }
}

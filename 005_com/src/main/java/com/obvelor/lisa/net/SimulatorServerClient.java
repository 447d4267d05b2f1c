package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.test.TestRunException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Client of a simulator server.
 */
public class SimulatorServerClient extends ServiceManagerSupportClient implements SimulatorServer {
    private static final long serialVersionUID = 1L;

    public SimulatorServerClient(ServiceName sn) {
        super(sn);
    }

    @Override
    public String getName() throws RemoteException {
        return (String) invokeMethod("getName");
    }

    @Override
    public String getLabName() throws RemoteException {
        return (String) invokeMethod("getLabName");
    }

    @Override
    public String getHostAddress() throws RemoteException {
        return (String) invokeMethod("getHostAddress");
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<SimulatorClient> getSimulators() throws RemoteException {
        return (List<SimulatorClient>) invokeMethod("getSimulators");
    }

    @Override
    public SimulatorClient startSimulator(String stgUniqueId) throws TestRunException, RemoteException {
        Object o = invokeMethod("startSimulator", new String[] { String.class.getName() }, new Serializable[] { stgUniqueId });
        throwTestRunException(o);
        return (SimulatorClient) o;
    }

    @Override
    public int getAvailableCapacity() throws RemoteException {
        return ((Integer) invokeMethod("getAvailableCapacity")).intValue();
    }

    @Override
    public void removeSimulator(String uid) throws RemoteException {
        invokeMethod("removeSimulator", new String[] { String.class.getName() }, new Serializable[] { uid });
    }

    @Override
    public SimulatorServerClient getClient() {
        return this;
    }
}

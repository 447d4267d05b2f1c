package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.coordinator.NodeExecResponse;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestRunException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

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
    public NodeExecResponse executeNode(TestCase test, Map<Object, Object> state, String node, Map<String, DataSet> globals) throws RemoteException {
        return (NodeExecResponse) invokeMethod("executeNode",
                new String[] { TestCase.class.getName(), Map.class.getName(), String.class.getName(), Map.class.getName() },
                new Serializable[] { test, (Serializable) state, node, (Serializable) globals });
    }

    @Override
    public void remoteNodeExecCleanup(String testCaseId) throws RemoteException {
        invokeMethod("remoteNodeExecCleanup", new String[] { String.class.getName() }, new Serializable[] { testCaseId });
    }

    @Override
    public SimulatorServerClient getClient() {
        return this;
    }
}

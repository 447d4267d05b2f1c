package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.SuiteCoordinator;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.test.TestDefException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * Client of a coordinator server.
 */
public class CoordinatorServerClient extends ClientBase implements CoordinatorServer {
    private static final long serialVersionUID = 1L;

    public CoordinatorServerClient(ServiceName sn) {
        setServiceName(sn);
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
    public Hashtable<String, Coordinator> getCoordinators() throws RemoteException {
        return (Hashtable<String, Coordinator>) invokeMethod("getCoordinators");
    }

    @Override
    public TestCoordinator startTestCoordinator() throws TestDefException, RemoteException {
        Object o = invokeMethod("startTestCoordinator");
        throwTestDefException(o);
        return (TestCoordinator) o;
    }

    @Override
    public SuiteCoordinator startSuiteCoordinator() throws TestDefException, RemoteException {
        Object o = invokeMethod("startSuiteCoordinator");
        throwTestDefException(o);
        return (SuiteCoordinator) o;
    }

    @Override
    public void removeCoordinator(String coordName) throws RemoteException {
        invokeMethod("removeCoordinator", new String[] { String.class.getName() }, new Serializable[] { coordName });
    }

    @Override
    public long getStartTime() throws RemoteException {
        return ((Long) invokeMethod("getStartTime")).longValue();
    }

    @Override
    public String getLisaVersion() throws RemoteException {
        return (String) invokeMethod("getLisaVersion");
    }

    @Override
    public String getOsName() throws RemoteException {
        return (String) invokeMethod("getOsName");
    }

    @Override
    public String getJavaVersion() throws RemoteException {
        return (String) invokeMethod("getJavaVersion");
    }

    @Override
    public CoordinatorServerClient getClient() {
        return this;
    }
}

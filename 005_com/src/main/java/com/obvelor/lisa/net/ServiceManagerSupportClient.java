package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceManagerSupport;
import com.obvelor.lisa.coordinator.ServiceName;

import java.rmi.RemoteException;
import java.util.Map;

/**
 * Client of a server that supports the ServiceManager tool (stop, reset, status).
 */
public class ServiceManagerSupportClient extends ClientBase implements ServiceManagerSupport {
    private static final long serialVersionUID = 1L;

    /** For subclasses that set the service name themselves. */
    protected ServiceManagerSupportClient() {
    }

    public ServiceManagerSupportClient(ServiceName sn) {
        setServiceName(sn);
    }

    @Override
    public void serviceStop() throws RemoteException {
        invokeMethod("serviceStop");
    }

    @Override
    public void serviceReset() throws RemoteException {
        invokeMethod("serviceReset");
    }

    @Override
    public String serviceStatus() throws RemoteException {
        return (String) invokeMethod("serviceStatus");
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Map<String, T> getAttachedMobileDevices() throws RemoteException {
        return (Map<String, T>) invokeMethod("getAttachedMobileDevices");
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
    public ClientBase getClient() throws RemoteException {
        return this;
    }
}

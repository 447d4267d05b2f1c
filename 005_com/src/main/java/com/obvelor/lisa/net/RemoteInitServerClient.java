package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.RemoteInitServer;
import com.obvelor.lisa.coordinator.RemoteInitServerImpl;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.util.license.ILicense;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * Client of a server program waiting for its remote initialisation.
 */
public class RemoteInitServerClient extends ClientBase implements RemoteInitServer {
    private static final long serialVersionUID = 1L;

    /** The waiting server of the program with the app id on the host (at the program's default port). */
    public RemoteInitServerClient(String host, int appId) {
        this(new ServiceName(host, NetConstants.getDefaultPort(appId), RemoteInitServerImpl.NAME));
    }

    public RemoteInitServerClient(ServiceName sn) {
        setServiceName(sn);
    }

    @Override
    public void setSystemProperty(String key, String value) throws RemoteException {
        invokeMethod("setSystemProperty", new String[] { String.class.getName(), String.class.getName() }, new Serializable[] { key, value });
    }

    @Override
    public void setCommandLineParameters(String[] args) throws RemoteException {
        invokeMethod("setCommandLineParameters", new String[] { String[].class.getName() }, new Serializable[] { args });
    }

    @Override
    public void setLicense(ILicense license) throws RemoteException {
        invokeMethod("setLicense", new String[] { ILicense.class.getName() }, new Serializable[] { license });
    }

    @Override
    public void startServer() throws RemoteException {
        invokeMethod("startServer");
    }
}

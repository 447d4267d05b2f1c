package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Client of the <code>brokerServices</code> object of a process's broker.
 */
public class BrokerServicesClient extends ClientBase {
    private static final long serialVersionUID = 1L;

    /** @param url the broker's address, <code>tcp://host:port</code> (a name in it is ignored) */
    public BrokerServicesClient(String url) {
        ServiceName sn = new ServiceName(url);
        sn.setName(BrokerServices.NAME);
        setServiceName(sn);
    }

    public BrokerServicesClient(String host, int port) {
        setServiceName(new ServiceName(host, port, BrokerServices.NAME));
    }

    BrokerServicesClient(ServiceName sn) {
        setServiceName(sn);
    }

    public String echoService(String s) throws RemoteException {
        return (String) invokeMethod("echoService", new String[] { String.class.getName() }, new Serializable[] { s });
    }

    public void sendOneWay(String s) throws RemoteException {
        invokeMethodAsync("sendOneWay", new String[] { String.class.getName() }, new Serializable[] { s });
    }

    @SuppressWarnings("unchecked")
    public List<ServiceName> findObjectsThatSupport(String clientClassName) throws RemoteException {
        return (List<ServiceName>) invokeMethod("findObjectsThatSupport", new String[] { String.class.getName() }, new Serializable[] { clientClassName });
    }
}

package com.obvelor.lisa.remoteproxy.ejb;

import java.rmi.RemoteException;

import com.obvelor.lisa.remoteproxy.client.IRemoteObjectManagerClient;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.common.RemoteProxyCheckedException;

import javax.ejb.EJBObject;
import javax.naming.NameClassPair;

/**
 * The remote interface of the remote object manager bean deployed in the application server,
 * through which EJB local interfaces are reached from outside the server.
 */
public interface LISARemoteObjectManagerEJB extends EJBObject, IRemoteObjectManagerClient {

    /**
     * The EJB local homes bound in the server's naming service: JNDI name and class name.
     */
    NameClassPair[] listEJBLocalInterfaces() throws RemoteException;

    /**
     * Looks up the EJB local home bound under the JNDI name in the server and returns the handler
     * standing for it.
     */
    RemoteObjectInvocationHandler createEJBLocalHomeObject(String jndiName) throws RemoteException, RemoteProxyCheckedException;
}

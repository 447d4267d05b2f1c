package com.obvelor.lisa.remoteproxy.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.naming.NameClassPair;

/**
 * The remote interface of the remote object manager bean deployed in the application server,
 * through which EJB local interfaces are reached from outside the server.
 */
public interface LISARemoteObjectManagerEJB extends EJBObject {

    /**
     * The EJB local homes bound in the server's naming service: JNDI name and class name.
     */
    NameClassPair[] listEJBLocalInterfaces() throws RemoteException;
}

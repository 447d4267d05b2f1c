package com.obvelor.lisa.remoteproxy.client;

import com.obvelor.lisa.remoteproxy.common.GUID;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectExecuteCall;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.common.RemoteProxyCheckedException;

import java.rmi.RemoteException;

/**
 * The way a remote object invocation handler reaches the remote object manager holding its object.
 */
public interface IRemoteObjectManagerClient {

    RemoteObjectInvocationHandler createRemoteProxyFromTypeName(String typeName) throws RemoteException, RemoteProxyCheckedException;

    RemoteObjectExecuteCall executeRemoteProxyCall(RemoteObjectExecuteCall executableCall, RemoteObjectInvocationHandler invocationHandler)
            throws RemoteException, RemoteProxyCheckedException;

    boolean removeObject(GUID remoteObjectGUID) throws RemoteException;
}

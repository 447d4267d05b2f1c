package com.obvelor.lisa.dradis;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dradis.client.ComponentAccessEventBean;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.RegistryActivationBean;
import com.obvelor.lisa.dradis.client.RegistryActivationResponseBean;
import com.obvelor.lisa.dradis.client.RegistryBean;
import com.obvelor.lisa.dradis.client.RegistryEventsBean;
import com.obvelor.lisa.dradis.client.RegistryMetricsBean;
import com.obvelor.lisa.net.LisaServerObject;

import java.rmi.RemoteException;

/**
 * Dradis Server interface
 */
public interface DradisServer extends LisaServerObject {
    /**
     * Copyright notice for the server.
     */
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";

    /**
     * Default target name for Registry to Dradis interface target, overridable by system property
     */
    public static final String DEF_DRADIS_TARGET = System.getProperty("lisa.entrpriseDashboardName", "EnterpriseDashboard");

    /**
     * Return the client side interface of this server
     */
    @Override
    public DradisClient getClient() throws RemoteException;

    /**
     * shutdown the Dradis server.
     * @throws RemoteException on connection related issue
     */
    public void shutdown() throws RemoteException;

    /**
     * Each receive method carries one bean from a registry to this server. Every bean is
     * Serializable, so any new field added to a bean travels over the remote call too.
     */
    public void receiveRegistryMetaData(RegistryBean rb) throws RemoteException;
    public void receiveComponentMetaData(ComponentBeanEx cb) throws RemoteException;
    public void receiveRegistryEvents(RegistryEventsBean reb) throws RemoteException;
    public void receiveComponentAccessEvent(ComponentAccessEventBean caeb) throws RemoteException;
    public void receiveRegistryMetrics(RegistryMetricsBean rmb) throws RemoteException;

    /**
     * The caller sends its machine, registry and port details and gets back a response bean.
     * Nothing is returned through the request bean itself.
     */
    public RegistryActivationResponseBean verifyRegistryActivation(RegistryActivationBean rab) throws RemoteException;
}

/*
 * Remote interface for a dashboard server, through which metadata, events and metrics beans are
 * delivered, the server can be shut down, and a DradisClient can be obtained. It also defines the
 * default service target name.
 */
package com.obvelor.lisa.dradis;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.ComponentEventsBean;
import com.obvelor.lisa.dradis.client.ComponentMetricsBean;
import com.obvelor.lisa.dradis.client.EventLogBeanEx;
import com.obvelor.lisa.dradis.client.RegistryBean;
import com.obvelor.lisa.dradis.client.RegistryEventsBean;
import com.obvelor.lisa.dradis.client.RegistryMetricsBean;
import com.obvelor.lisa.net.LisaServerObject;

import java.rmi.RemoteException;
import java.util.List;

public interface DradisServer extends LisaServerObject {	

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

	/**
	 * Read once, when the interface is initialized. If the system property is not set, the name is
	 * "EnterpriseDashboard", and later changes to the property are not seen.
	 */
	public final static String DEF_DRADIS_TARGET = System.getProperty("lisa.entrpriseDashboardName", "EnterpriseDashboard");

	public DradisClient getClient() throws RemoteException;

	//deinits the Server
	public void shutdown() throws RemoteException;

	public void receiveRegistryMetaData(RegistryBean lrb) throws RemoteException;

	public void receiveComponentMetaData(ComponentBeanEx cbe) throws RemoteException;

	public void receiveRegistryEvents(RegistryEventsBean reb) throws RemoteException;

	/**
	 * Takes the whole list in one call; DradisClient sends it as a single Serializable argument.
	 */
	public void receiveComponentEvents(List<ComponentEventsBean> cebList) throws RemoteException;
	
	public void receiveEvents(List<EventLogBeanEx> eblist) throws RemoteException;

	public void receiveRegistryMetrics(RegistryMetricsBean rmb) throws RemoteException;

	public void receiveComponentMetrics(List<ComponentMetricsBean> cmbList) throws RemoteException;

}

/*
 * Client-side proxy for the DradisServer calls, which forwards each call by method name to the
 * named service through the inherited invokeMethod and invokeMethodAsync. Each call passes two
 * parallel arrays: the parameter type names and the Serializable arguments. Most calls return
 * nothing to the caller; verifyRegistryActivation returns the remote result. No state is kept
 * beyond the service name given to the superclass.
 */
package com.obvelor.lisa.dradis;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.dradis.client.ComponentAccessEventBean;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.ComponentEventsBean;
import com.obvelor.lisa.dradis.client.ComponentMetricsBean;
import com.obvelor.lisa.dradis.client.EventLogBeanEx;
import com.obvelor.lisa.dradis.client.RegistryActivationBean;
import com.obvelor.lisa.dradis.client.RegistryActivationResponseBean;
import com.obvelor.lisa.dradis.client.RegistryBean;
import com.obvelor.lisa.dradis.client.RegistryEventsBean;
import com.obvelor.lisa.dradis.client.RegistryMetricsBean;
import com.obvelor.lisa.net.ServiceManagerSupportClient;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;

public class DradisClient extends ServiceManagerSupportClient implements DradisServer {
	private static final long serialVersionUID = 1L;

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

	public DradisClient(ServiceName sn) {
		super(sn);
	}

	/**
	 * Wraps the string in a ServiceName, so both constructors end in the same superclass state.
	 */
	public DradisClient(String serviceNameString) {
		super(new ServiceName(serviceNameString));
	}

	@Override
    public DradisClient getClient() throws RemoteException {
		// The proxy is its own client.
		return this;
	}	

	@Override
	public void shutdown() throws RemoteException {
		invokeMethodAsync("shutdown");
	}

	@Override
	public void receiveRegistryMetaData(RegistryBean lrb) throws RemoteException {
		// The type names give the declared parameter type, not the argument's runtime class; for
		// the list calls below this is java.util.List.
		invokeMethodAsync("receiveRegistryMetaData", new String[] {RegistryBean.class.getName()}, new Serializable[] {lrb});
	}

	@Override
	public void receiveComponentMetaData(ComponentBeanEx cbe) throws RemoteException {
		invokeMethodAsync("receiveComponentMetaData", new String[] {ComponentBeanEx.class.getName()}, new Serializable[] {cbe});
	}

	@Override
	public void receiveRegistryEvents(RegistryEventsBean reb) throws RemoteException {
		invokeMethodAsync("receiveRegistryEvents", new String[] {RegistryEventsBean.class.getName()}, new Serializable[] {reb});
	}

	public void receiveComponentEvents(List<ComponentEventsBean> cebList) throws RemoteException {
		// The cast needs a Serializable List implementation, such as ArrayList; any other list
		// throws ClassCastException before the call is sent.
		invokeMethodAsync("receiveComponentEvents", new String[] {List.class.getName()}, new Serializable[] {(Serializable)cebList});
	}

	public void receiveEvents(List<EventLogBeanEx> eblist) throws RemoteException {
		invokeMethodAsync("receiveEvents", new String[] {List.class.getName()}, new Serializable[] {(Serializable)eblist});
	}

	@Override
	public void receiveRegistryMetrics(RegistryMetricsBean rmb) throws RemoteException {
		invokeMethodAsync("receiveRegistryMetrics", new String[] {RegistryMetricsBean.class.getName()}, new Serializable[] {rmb});
	}

	public void receiveComponentMetrics(List<ComponentMetricsBean> cmbList) throws RemoteException {
		invokeMethodAsync("receiveComponentMetrics", new String[] {List.class.getName()}, new Serializable[] {(Serializable)cmbList});
	}

	@Override
	public void receiveComponentAccessEvent(ComponentAccessEventBean caeb) throws RemoteException {
		invokeMethodAsync("receiveComponentAccessEvent", new String[] {ComponentAccessEventBean.class.getName()}, new Serializable[] {caeb});
	}

	@Override
	public RegistryActivationResponseBean verifyRegistryActivation(RegistryActivationBean rab) throws RemoteException {
		// Waits on invokeMethod and casts its result, so a reply of any other type raises
		// ClassCastException.
		return (RegistryActivationResponseBean) invokeMethod("verifyRegistryActivation", new String[] {RegistryActivationBean.class.getName()}, new Serializable[] {rab});
	}

	/**
	 * The timeout is in milliseconds; the ping waits whole seconds, at least one.
	 */
	public boolean isReachable(int timeout) {
		// Integer division drops the fraction, and the floor of one keeps short or negative values
		// usable: 2500 gives 2 seconds, while 500, 0 and -10 all give 1.
		return pingServerWithTimeout(Math.max(1, timeout / 1000));
	}
}

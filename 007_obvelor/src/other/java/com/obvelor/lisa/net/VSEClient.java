/*
 * Calls into a remote virtual service environment: each VirtualServiceEnvironment method is
 * forwarded by name through invokeMethod from ServiceManagerSupportClient, and its reply is cast.
 * Replies from calls that can fail are passed to throwIllegalArgumentException,
 * throwIllegalStateException, throwTestDefException or throwException before use. addService and
 * updateService raise the client timeout to LONGER_TIMEOUT for the one call and restore it
 * afterwards. stopEnvironment and configureDeleteSweepThread go through invokeMethodAsync and read
 * no reply.
 */
package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.VirtualService;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.VirtualServiceStatus;
import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

/**
 * A RMI VSE client.
 */
public class VSEClient extends ServiceManagerSupportClient implements VirtualServiceEnvironment {

	private static final long serialVersionUID = 1L;

	//
	// Buffer against long timeouts
	//
	private static final long LONGER_TIMEOUT = StrUtil.safeIntValue(System.getProperty("lisa.net.vse.longer.timeout.ms"), 45000);


	/**
	 * The service name is handed straight to ServiceManagerSupportClient; unlike
	 * VirtualServiceCoordClient, no child name is derived.
	 */
	public VSEClient(ServiceName sn) {
		super(sn);
	}

	public String getName() throws RemoteException {
		return (String) invokeMethod("getName");
	}

	public long getStartTime() throws RemoteException {
		return ((Long) invokeMethod("getStartTime")).longValue();
	}

	public String getLisaVersion() throws RemoteException {
		return (String) invokeMethod("getLisaVersion");
	}

	public String getOsName() throws RemoteException {
		return (String) invokeMethod("getOsName");
	}

	public String getJavaVersion() throws RemoteException {
		return (String) invokeMethod("getJavaVersion");
	}

	public Set<String> getServiceNames() throws RemoteException {
		// The unchecked cast verifies only the Set type; elements are not checked as String until
		// read.
		return (Set<String>) invokeMethod("getServiceNames");
	}

	/**
	 * RMI Access to map of all named services keyed by human readable string
	 */
	@SuppressWarnings("unchecked")
	public Map<String, VirtualServiceCoordClient> getServices() throws RemoteException {
		return (Map<String, VirtualServiceCoordClient>) invokeMethod("getServices");
	}

	@SuppressWarnings("unchecked")
	public Map<String, VirtualServiceStatus> getServiceInfo() throws RemoteException {
		return (Map<String, VirtualServiceStatus>) invokeMethod("getServiceInfo");
	}

	public VirtualService getService(String serviceName) throws IllegalArgumentException, RemoteException {
		// The reply is checked for an IllegalArgumentException before the VirtualService cast.
		Object ret = invokeMethod("getService", new String[] { String.class.getName() }, new Serializable[] { serviceName });
		throwIllegalArgumentException(ret);
		return (VirtualService) ret;
	}

	public ModelArchive getModelArchive(String name) throws RemoteException, IllegalArgumentException {
		Object ret = invokeMethod("getModelArchive", new String[] { String.class.getName() }, new Serializable[] { name });
		throwIllegalArgumentException(ret);
		return (ModelArchive) ret;
	}

	public void addService(ModelArchive archive) throws Exception {
		// The current timeout is saved first, so the finally block can put it back whether the
		// call returns or throws.
		long save = getTimeout();
		try {
			// LONGER_TIMEOUT is read once, when the class loads, from the system property
			// lisa.net.vse.longer.timeout.ms through StrUtil.safeIntValue with 45000 as its second
			// argument, and is widened from int to long.
			setTimeout(LONGER_TIMEOUT);
			Object ret = invokeMethod("addService", new String[] { ModelArchive.class.getName() }, new Serializable[] { archive });
			// The illegal-argument check runs before the general throwException check; apart from
			// these checks the reply is discarded.
			throwIllegalArgumentException(ret);
			throwException(ret);
		} finally {
			// Restoring here keeps later calls on this client from running under the longer
			// timeout.
			setTimeout(save);
		}
	}

	public void updateService(ModelArchive archive) throws IllegalArgumentException, RemoteException, Exception {
		long save = getTimeout();
		try {
			// Same timeout handling as addService, since an update also ships a whole
			// ModelArchive.
			setTimeout(LONGER_TIMEOUT);
			Object ret = invokeMethod("updateService", new String[] { ModelArchive.class.getName() }, new Serializable[] { archive });
			throwIllegalArgumentException(ret);
			throwException(ret);
		} finally {
			setTimeout(save);
		}
	}

	public void removeService(String name) throws IllegalArgumentException, RemoteException {
		// Unlike startService and stopService, only an IllegalArgumentException is looked for in
		// this reply.
		Object ret = invokeMethod("removeService", new String[] { String.class.getName() }, new Serializable[] { name });
		throwIllegalArgumentException(ret);
	}

	public void startService(String name) throws IllegalArgumentException, IllegalStateException, RemoteException, Exception {
		Object ret = invokeMethod("startService", new String[] { String.class.getName() }, new Serializable[] { name });
		throwIllegalArgumentException(ret);
		throwException(ret);
	}

	public void stopService(String name) throws IllegalArgumentException, IllegalStateException, RemoteException, Exception {
		Object ret = invokeMethod("stopService", new String[] { String.class.getName() }, new Serializable[] { name });
		throwIllegalArgumentException(ret);
		throwException(ret);
	}

	public void stopEnvironment() throws RemoteException {
		// Goes through invokeMethodAsync, so no reply is read and nothing from the remote side is
		// returned.
		invokeMethodAsync("stopEnvironment");
	}

	public long getRollingTransactionCount() throws RemoteException {
		return ((Long) invokeMethod("getRollingTransactionCount")).longValue();
	}

	public long getLifetimeTransactionCount() throws RemoteException {
		return ((Long) invokeMethod("getLifetimeTransactionCount")).longValue();
	}

	public void setExecutionMode(String serviceName, ExecutionMode mode) throws IllegalArgumentException, IllegalStateException, TestDefException, RemoteException {
		// The type-name and value arrays must stay in the same order: String then ExecutionMode.
		Object ret = invokeMethod("setExecutionMode", new String[] { String.class.getName(), ExecutionMode.class.getName() }, new Serializable[] { serviceName, mode });
		// The three checks run in this fixed order on the same raw reply.
		throwIllegalArgumentException(ret);
		throwIllegalStateException(ret);
		throwTestDefException(ret);
	}

	public long getDeleteCyclePeriod() throws RemoteException {
		return ((Long) invokeMethod("getDeleteCyclePeriod")).longValue();
	}

	public long getDeleteDataAge() throws RemoteException {
		return ((Long) invokeMethod("getDeleteDataAge")).longValue();
	}

	public int getStatus() throws RemoteException {
		Integer i = ((Integer) invokeMethod("getStatus"));
		// A null reply maps to -2 rather than the NullPointerException that unboxing would throw
		// in the other primitive getters.
		return i == null ? -2 : i.intValue();
	}

	public boolean canDeployResource(URI resourceUri) throws RemoteException {
		// A null reply here would fail on unboxing the Boolean.
		return ((Boolean) invokeMethod("canDeployResource", new String[] { URI.class.getName() }, new Serializable[] { resourceUri })).booleanValue();
	}

	@SuppressWarnings("unchecked")
	public Set<String> getGroupTags() throws RemoteException {
		return (Set<String>) invokeMethod("getGroupTags");
	}

	public void configureDeleteSweepThread(long deleteCyclePeriod, long deleteDataAge) throws RemoteException {
		// Primitive long type names are paired with boxed Long values, and the call is sent
		// without reading a reply, like stopEnvironment.
		invokeMethodAsync("configureDeleteSweepThread", new String[] { long.class.getName(), long.class.getName() }, new Serializable[] { Long.valueOf(deleteCyclePeriod), Long.valueOf(deleteDataAge) });
	}

	public VSEClient getClient() throws RemoteException {
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> T adaptTo(Class<T> adapterType) {
		// A null adapterType returns null at once, without a remote call.
		if (adapterType != null) {
			try {
				return (T) invokeMethod("adaptTo", new String[] { Class.class.getName() }, new Serializable[] { adapterType });
			} catch (RemoteException e) {
				// The RemoteException is wrapped because adaptTo declares no checked exceptions.
				throw new RuntimeException(e);
			}
		}
		return null;
	}

}

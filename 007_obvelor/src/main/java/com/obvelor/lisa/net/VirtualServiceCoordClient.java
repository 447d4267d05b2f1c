/*
 * Gives callers a local VirtualService whose methods each forward to a remote virtual service
 * through invokeMethod, which is inherited from ClientBase. The constructor fixes the target by
 * building a service name under the environment's name. After that, every call passes a method
 * name, plus, for setters, parallel arrays of parameter type names and Serializable values, and
 * then casts or unboxes the reply. Calls that can fail remotely hand the raw reply to
 * throwTestDefException or throwIllegalArgumentException before casting it. No state is kept here
 * beyond what ClientBase holds, so after construction the methods can be called in any order.
 */
package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.VirtualService;
import com.obvelor.lisa.model.mar.ModelArchiveAuditInfo;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.VirtualServiceStatus;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

/**
 * Client side implementation of a VirtualService.
 * 
 */
public class VirtualServiceCoordClient extends ClientBase implements VirtualService {

	private static final long serialVersionUID = 1L;

	/**
	 * The target name is derived from the environment's name and the deploy name through
	 * makeServiceNameFromParent.
	 */
	public VirtualServiceCoordClient(ServiceName vse, String vsDeployName) {
		ServiceName ours = vse.makeServiceNameFromParent(vsDeployName);
		// This must run before any forwarded call, since none of the methods below name a target
		// of their own.
		setServiceName(ours);
	}

	/**
	 * Returns itself without a remote call, because this object already is the client form of the
	 * service.
	 */
	public VirtualServiceCoordClient getClient() throws RemoteException {
		return this;
	}

	public VSEClient getVirtualEnvironment() throws RemoteException {
		return ((VSEClient) invokeMethod("getVirtualEnvironment"));
	}

	public String getName() throws RemoteException {
		return (String) invokeMethod("getName");
	}

	public String getModelName() throws RemoteException {
		return (String) invokeMethod("getModelName");
	}

	public String getConfigurationName() throws RemoteException {
		return (String) invokeMethod("getConfigurationName");
	}

	public RunInfo getRunInfo() throws RemoteException {
		return (RunInfo) invokeMethod("getRunInfo");
	}

	public VirtualServiceStatus getServiceInfo() throws RemoteException {
		return (VirtualServiceStatus) invokeMethod("getServiceInfo");
	}

	public int getConcurrentCapacity() throws RemoteException {
		// Unboxing a null reply throws NullPointerException; every primitive getter in this class
		// shares this, whereas VSEClient.getStatus guards against it.
		return ((Integer) invokeMethod("getConcurrentCapacity")).intValue();
	}

	public int setConcurrentCapacity(int capacity) throws RemoteException, TestDefException, IllegalArgumentException {
		// Type names and values travel as parallel arrays. The type name is that of primitive int
		// while the value goes boxed, because the value array only holds Serializable objects.
		Object ret = invokeMethod("setConcurrentCapacity", new String[] { int.class.getName() }, new Serializable[] { Integer.valueOf(capacity) });
		// Both exception checks look at the raw reply ahead of the Integer cast, so the cast is
		// the last step to act on it.
		throwTestDefException(ret);
		throwIllegalArgumentException(ret);
		return ((Integer) ret).intValue();
	}

	public int getThinkTimeScaleFactor() throws RemoteException {
		return ((Integer) invokeMethod("getThinkTimeScaleFactor")).intValue();
	}

	public void setThinkTimeScaleFactor(int percent) throws RemoteException {
		// The reply is not read, so this setter reports nothing back beyond what invokeMethod
		// itself throws.
		invokeMethod("setThinkTimeScaleFactor", new String[] { int.class.getName() }, new Serializable[] { Integer.valueOf(percent) });
	}

	public boolean isAutoRestartEnabled() throws RemoteException {
		return ((Boolean) invokeMethod("isAutoRestartEnabled")).booleanValue();
	}

	public void setAutoRestartEnabled(boolean mode) throws RemoteException {
		// As with capacity, the primitive boolean type name is paired with a boxed Boolean value.
		invokeMethod("setAutoRestartEnabled", new String[] { boolean.class.getName() }, new Serializable[] { Boolean.valueOf(mode) });
	}

	public String getGroupTag() throws RemoteException {
		return (String) invokeMethod("getGroupTag");
	}

	public void setGroupTag(String tag) throws RemoteException {
		invokeMethod("setGroupTag", new String[] { String.class.getName() }, new Serializable[] { tag });
	}

	public CoordinatorClient getCoordinator() throws RemoteException {
		return ((CoordinatorClient) invokeMethod("getCoordinator"));
	}

	public MetricControllerClient getMetricController() throws RemoteException {
		return ((MetricControllerClient) invokeMethod("getMetricController"));
	}

	public int getStatus() throws RemoteException {
		return ((Integer) invokeMethod("getStatus")).intValue();
	}

	public String getNotRunnableReason() throws RemoteException {
		return (String) invokeMethod("getNotRunnableReason");
	}

	public long getStartTime() throws RemoteException {
		return ((Long) invokeMethod("getStartTime")).longValue();
	}

	public long getStopTime() throws RemoteException {
		return ((Long) invokeMethod("getStopTime")).longValue();
	}

	public long getUpTime() throws RemoteException {
		return ((Long) invokeMethod("getUpTime")).longValue();
	}

	public boolean isLearnedSomething() throws RemoteException {
		return ((Boolean) invokeMethod("isLearnedSomething")).booleanValue();
	}

	public String getStatusDescription() throws RemoteException {
		return (String) invokeMethod("getStatusDescription");
	}

	public String getUpTimeAsString() throws RemoteException {
		return (String) invokeMethod("getUpTimeAsString");
	}

	public long getTransactionCount() throws RemoteException {
		return ((Long) invokeMethod("getTransactionCount")).longValue();
	}

	public void resetTransactionCounts() throws RemoteException {
		// The reply is discarded; nothing is returned to the caller.
		invokeMethod("resetTransactionCounts");
	}

	public String getResourceName() throws RemoteException {
		return (String) invokeMethod("getResourceName");
	}

	public String getDriverClassName() throws RemoteException {
		return (String) invokeMethod("getDriverClassName");
	}

	public ExecutionMode getExecutionMode() throws IllegalArgumentException, TestDefException, RemoteException {
		// Same order as setConcurrentCapacity: the TestDefException check, then the
		// IllegalArgumentException check, and only then the ExecutionMode cast.
		Object ret = invokeMethod("getExecutionMode");
		throwTestDefException(ret);
		throwIllegalArgumentException(ret);
		return ((ExecutionMode) ret);
	}

	public void setExecutionMode(ExecutionMode mode) throws TestDefException, RemoteException {
		// Only a TestDefException is looked for in this reply; an IllegalArgumentException check
		// is not made here.
		Object ret = invokeMethod("setExecutionMode", new String[] { ExecutionMode.class.getName() }, new Serializable[] { mode });
		throwTestDefException(ret);
	}

	public ExecutionMode[] getSupportedExecutionModes() throws RemoteException {
		Object ret = invokeMethod("getSupportedExecutionModes");
		// The array cast is checked at runtime against ExecutionMode[], so a reply of any other
		// array type fails with ClassCastException here.
		return (ExecutionMode[]) ret;
	}

	public ModelArchiveAuditInfo getAuditInfo() throws RemoteException {
		return ((ModelArchiveAuditInfo) invokeMethod("getAuditInfo"));
	}

	public com.obvelor.util.ParameterList getExtraInfo() throws RemoteException {
		return ((com.obvelor.util.ParameterList) invokeMethod("getExtraInfo"));
	}

	public List<TestEvent> getMatchingEvents() throws RemoteException {
		// The generic cast is unchecked: only the List type is verified here, so a wrong element
		// type surfaces later, when an element is read as a TestEvent.
		return ((List<TestEvent>) invokeMethod("getMatchingEvents"));
	}

	public LinkedList<LinkedList<TestEvent>> getRequestEventSets() throws RemoteException {
		// As with getMatchingEvents, only the outer LinkedList type is checked; inner lists and
		// their elements are not verified until used.
		return ((LinkedList<LinkedList<TestEvent>>) invokeMethod("getRequestEventSets"));
	}

	public int getErrorCount() throws RemoteException {
		return ((Integer) invokeMethod("getErrorCount")).intValue();
	}

	public LinkedList<LinkedList<TestEvent>> getErrorEventSets() throws RemoteException {
		return ((LinkedList<LinkedList<TestEvent>>) invokeMethod("getErrorEventSets"));
	}

	public long getPeakTransactionsPerSecond() throws RemoteException {
		return ((Long) invokeMethod("getPeakTransactionsPerSecond")).longValue();
	}

	public long getCurrentTransactionsPerSecond() throws RemoteException {
		return ((Long) invokeMethod("getCurrentTransactionsPerSecond")).longValue();
	}

}

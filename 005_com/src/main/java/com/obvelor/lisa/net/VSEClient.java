/*
 * Implements VirtualServiceEnvironment on the client side by turning most calls into a remote
 * invocation named after the method. Most go through the inherited invokeMethod; stopEnvironment
 * and configureDeleteSweepThread use invokeMethodAsync. Calls with arguments pass an array of
 * parameter type names and a parallel Serializable array of values, and these arrays are what tell
 * apart overloads that share a remote name. Replies are cast to the declared return type, and many
 * methods first hand the reply to inherited helpers such as throwIllegalArgumentException,
 * throwIllegalStateException, throwIOException or throwException. addService and updateService
 * raise the inherited timeout to LONGER_TIMEOUT, which is read once at class load through
 * StrUtil.safeIntValue, and put the saved value back afterward.
 */
package com.obvelor.lisa.net;

import com.ca.sv.remote.VSBuilder;
import com.ca.sv.remote.VSBundleCreator;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.VirtualService;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.PeriodicMetricDTO;
import com.obvelor.lisa.vse.TransactionCountsDTO;
import com.obvelor.lisa.vse.VSRecordedTransaction;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.VSRecordingImportResult;
import com.obvelor.lisa.vse.VSRecordingStatus;
import com.obvelor.lisa.vse.VSRecordingTransportProtocol;
import com.obvelor.lisa.vse.VirtualServiceStatus;
import com.obvelor.util.StrUtil;
import com.obvelor.util.json.SerializableJSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Remote client that forwards <code>VirtualServiceEnvironment</code> calls by method name
 *
 */
public class VSEClient extends ServiceManagerSupportClient implements VirtualServiceEnvironment {

	private static final long serialVersionUID = 1L;
	
	// presently used for addService() and updateService()
	// Defaults to 45 seconds; can be overridden with the lisa.net.vse.longer.timeout.ms system property.
	private static final long LONGER_TIMEOUT = StrUtil.safeIntValue(System.getProperty("lisa.net.vse.longer.timeout.ms"),
																	45000);

    
	/**
	 * The class declares no instance fields, so everything a call needs beyond its arguments comes
	 * from the superclass constructed here with sn.
	 */
	public VSEClient(ServiceName sn) {
		super(sn);
	}

	public String getName() throws RemoteException {
		// Calls without arguments pass only the method name, and the reply is cast straight to the
		// declared type, so a reply of another type raises ClassCastException here.
		return (String)invokeMethod("getName");
	}

	public long getStartTime() throws RemoteException {
		// Unboxing the Long cast means a null reply throws NullPointerException; only getStatus
		// guards its reply against null.
		return (Long)invokeMethod("getStartTime");
	}
	
	public String getHostAddress() throws RemoteException {
		return (String)invokeMethod("getHostAddress");
	}

	public long getUpTime() throws RemoteException {
		return (Long)invokeMethod("getUpTime");
	}
	
	public String getLisaVersion() throws RemoteException {
		return (String)invokeMethod("getLisaVersion");
	}
	
	public String getOsName() throws RemoteException {
		return (String)invokeMethod("getOsName");
	}

	public String getJavaVersion() throws RemoteException {
		return (String)invokeMethod("getJavaVersion");
	}
	
	@SuppressWarnings("unchecked")
	public Set<String> getServiceNames() throws RemoteException {
		// The unchecked cast is not checked against the element types; because of erasure, a wrong
		// element type would fail only later, where an element is read.
		return (Set<String>)invokeMethod("getServiceNames");
	}

	@SuppressWarnings("unchecked")
	public Map<String, VirtualServiceCoordClient> getServices() throws RemoteException {
		// Map values are typed as VirtualServiceCoordClient, so callers get client objects keyed
		// by service name rather than plain VirtualService values.
		return (Map<String, VirtualServiceCoordClient>)invokeMethod("getServices");
	}

	@SuppressWarnings("unchecked")
	public Map<String, VirtualServiceStatus> getServiceInfo() throws RemoteException {
		return (Map<String, VirtualServiceStatus>)invokeMethod("getServiceInfo");
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, VSRecordingStatus> getRecordingInfo() throws RemoteException {
		return (Map<String, VSRecordingStatus>)invokeMethod("getRecordingInfo");
	}
	
	public VirtualService getService(String name) throws IllegalArgumentException, RemoteException {
		// The type-name array and the value array must match in count and order, here one String
		// name for one String value, so that the remote side can pick the right overload.
		Object o = invokeMethod("getService", new String[] { String.class.getName() }, new Serializable[] { name });
		// The reply goes to the helper before the cast; if the helper throws, the cast is never
		// reached.
		throwIllegalArgumentException(o);
		return (VirtualService)o;
	}

	public ModelArchive getModelArchive(String name) throws RemoteException, IllegalArgumentException {
		// Same check-then-cast sequence as getService, with a ModelArchive reply.
		Object o = invokeMethod("getModelArchive", new String[] { String.class.getName() }, new Serializable [] { name });
		throwIllegalArgumentException(o);
		return (ModelArchive) o ;
	}
	
	public void addService(ModelArchive archive) throws Exception {
		// The current timeout is read before raising it so the finally block can put back exactly
		// the value that was in effect for the caller.
		long save = getTimeout();
		try {
			// LONGER_TIMEOUT comes from StrUtil.safeIntValue as an int and is widened to long, so
			// with no property set this is 45000 ms.
			setTimeout(LONGER_TIMEOUT); // this op can take longer
			Object o = invokeMethod("addService", new String[] { ModelArchive.class.getName() }, new Serializable[] { archive });
			// Two checks run in turn on the same reply, throwIllegalArgumentException and then
			// throwException; the reply is otherwise discarded since the method returns nothing.
			throwIllegalArgumentException(o);
			throwException(o);
		} finally {
			// Restoring in finally puts back the saved timeout even when invokeMethod or a helper
			// throws, so later calls through this client are not left on the longer value.
			setTimeout(save);
		}
	}
	
	/**
	 * Same save-raise-restore timeout pattern as addService.
	 */
	public void updateService(ModelArchive archive) throws IllegalArgumentException, RemoteException, Exception {
		long save = getTimeout();
		try {
			setTimeout(LONGER_TIMEOUT); // this op can take longer
			// The parameter type name is the same as in addService, so only the remote method name
			// separates the two operations.
			Object o = invokeMethod("updateService", new String[] { ModelArchive.class.getName() }, new Serializable[] { archive });
			throwIllegalArgumentException(o);
			throwException(o);
		} finally {
			setTimeout(save);
		}
	}
	
	public void removeService(String name) throws IllegalArgumentException, RemoteException {
		// The reply is only checked, never returned.
		Object o = invokeMethod("removeService", new String[] { String.class.getName() }, new Serializable[] { name });
		throwIllegalArgumentException(o);
	}
	
	public VSRecordingDetails removeRecording(String name) throws IllegalStateException, RemoteException {
		// Only throwIllegalStateException is applied before the reply is cast to
		// VSRecordingDetails.
		Object o = invokeMethod("removeRecording", new String[] { String.class.getName() }, new Serializable[] { name });
		throwIllegalStateException(o);
		return (VSRecordingDetails) o;
	}
	
	public void startService(String name) throws IllegalArgumentException, IllegalStateException, RemoteException, Exception {
		// Three checks run in order on the reply: illegal argument, illegal state, then the
		// general throwException.
		Object o = invokeMethod("startService", new String[] { String.class.getName() }, new Serializable[] { name });
		throwIllegalArgumentException(o);
		throwIllegalStateException(o);
		throwException(o);
	}
	
	public void stopService(String name) throws IllegalArgumentException, IllegalStateException, RemoteException, Exception {
		// Two checks run on the reply: throwIllegalArgumentException, then throwException.
		Object o = invokeMethod("stopService", new String[] { String.class.getName() }, new Serializable[] { name });
		throwIllegalArgumentException(o);
		throwException(o);
	}
	
	public void stopEnvironment() throws RemoteException {
		// invokeMethodAsync is used and no reply is read, so nothing from the remote side is
		// checked or returned here.
		invokeMethodAsync("stopEnvironment");
	}
	
	public long getRollingTransactionCount() throws RemoteException {
		return (Long)invokeMethod("getRollingTransactionCount");
	}
		
	public long getLifetimeTransactionCount() throws RemoteException {
		return (Long)invokeMethod("getLifetimeTransactionCount");
	}

	public void setExecutionMode(String member, ExecutionMode mode) throws IllegalArgumentException, IllegalStateException, TestDefException, RemoteException {
		// Two String and ExecutionMode type names match the member and mode values in the same
		// positions.
		Object o = invokeMethod("setExecutionMode", new String[] { String.class.getName(), ExecutionMode.class.getName() }, new Serializable[] { member, mode });
		throwIllegalArgumentException(o);
		throwIllegalStateException(o);
		// After the two standard checks, throwTestDefException is applied, matching the
		// TestDefException this method declares.
		throwTestDefException(o);
	}

	public long getDeleteCyclePeriod() throws RemoteException {
		return (Long)invokeMethod("getDeleteCyclePeriod");
	}

	public long getDeleteDataAge() throws RemoteException {
		return (Long)invokeMethod("getDeleteDataAge");
	}
	
	public int getStatus() throws RemoteException {
		// The reply is cast to Integer rather than unboxed at once, so a null reply can be
		// detected first.
		Integer status = (Integer)invokeMethod("getStatus");
		// A null reply maps to -2, while a reply of Integer 3 gives 3.
		return status == null ? -2 : status.intValue();
	}
	
	public String getStatusDescription() throws RemoteException {
		return (String)invokeMethod("getStatusDescription");
	}
	
	public boolean canDeployResource(URI resourceUri) throws RemoteException {
		// The URI travels as the single Serializable argument; the Boolean reply is unboxed, so a
		// null reply would throw NullPointerException.
		return (Boolean)invokeMethod("canDeployResource", new String[] { URI.class.getName() }, new Serializable[] { resourceUri });
	}
	
	@SuppressWarnings("unchecked")
	public Set<String> getGroupTags() throws RemoteException {
		return (Set<String>)invokeMethod("getGroupTags");
	}
	
	@SuppressWarnings("unchecked")
	public Collection<VSRecordingTransportProtocol> getRecordingTransportProtocols() throws RemoteException {
		return (Collection<VSRecordingTransportProtocol>)invokeMethod("getRecordingTransportProtocols");
	}

	public VSRecordingDetails getRecordingDetails(String memberName) throws IOException, RemoteException {
		// This overload sends one String and checks the reply with throwIllegalArgumentException;
		// the no-argument overload below sends no parameters and applies no check.
		Object o = invokeMethod("getRecordingDetails", new String[] { String.class.getName() }, new Serializable[] { memberName });
		throwIllegalArgumentException(o);
		return (VSRecordingDetails) o;
	}

	@SuppressWarnings("unchecked")
	public Collection<VSRecordingDetails> getRecordingDetails() throws IOException, RemoteException {
		// Same remote name as the one-argument form; the absence of type names and values is what
		// separates the two calls.
		return (Collection<VSRecordingDetails>) invokeMethod("getRecordingDetails");
	}
	
	public void setRecordingDetails(String name, VSRecordingDetails details) throws IOException, RemoteException {
		Object o = invokeMethod("setRecordingDetails", new String[] { String.class.getName(), VSRecordingDetails.class.getName() }, new Serializable[] { name, details });
		// Two type names, String and VSRecordingDetails, line up with name and details; the reply
		// is only checked.
		throwIllegalArgumentException(o);
	}

	public void startRecordingSession(String vrsName) throws RemoteException, FileNotFoundException {
		// Only throwIllegalStateException is applied to the reply.
		Object o = invokeMethod("startRecordingSession", new String[] { String.class.getName() }, new Serializable[] { vrsName } );
		throwIllegalStateException(o);
	}

	@SuppressWarnings("unchecked")
	public List<DataProtocolConfig> getRecordingRequestDataProtocols(boolean forEditor) throws RemoteException {
		// boolean.class.getName() names the primitive type, while forEditor is autoboxed to
		// Boolean to fit the Serializable array.
		return (List<DataProtocolConfig>)(invokeMethod("getRecordingRequestDataProtocols", new String[] { boolean.class.getName() }, new Serializable[] { forEditor }));
	}

	@SuppressWarnings("unchecked")
	public List<DataProtocolConfig> getRecordingResponseDataProtocols(boolean forEditor) throws RemoteException {
		return (List<DataProtocolConfig>)(invokeMethod("getRecordingResponseDataProtocols", new String[] { boolean.class.getName() }, new Serializable[] { forEditor }));
	}

	public void stopRecordingSession(String vrsName) throws RemoteException, FileNotFoundException, Exception {
		// Like startRecordingSession, only throwIllegalStateException is applied to the reply.
		Object o = invokeMethod("stopRecordingSession", new String[] { String.class.getName() }, new Serializable[] { vrsName } );
		throwIllegalStateException(o);
	}

	public String addRecording(VSRecordingDetails vrsDetails) throws IllegalArgumentException, RemoteException, Exception {
		// Both addRecording overloads use the same remote name; the type-name array,
		// VSRecordingDetails here and ModelArchive below, tells them apart. Neither reply goes
		// through a helper before its cast.
		return (String)invokeMethod("addRecording", new String[] { VSRecordingDetails.class.getName() }, new Serializable[] { vrsDetails });
	}

	public VSRecordingDetails addRecording(ModelArchive mar) throws RemoteException, IOException {
		return (VSRecordingDetails)invokeMethod("addRecording", new String[] {ModelArchive.class.getName() }, new Serializable[] { mar });		
	}

	
	@SuppressWarnings("unchecked")
	public Collection<PeriodicMetricDTO> getPeriodicMetric(String memberName, String serviceName, String metricName, Date startDate, Date endDate) throws RemoteException {
		// Five values in fixed order, member, service, metric name, start and end date, matched by
		// three String and two Date type names.
		return (Collection<PeriodicMetricDTO>)invokeMethod("getPeriodicMetric",
				new String[] { String.class.getName(), String.class.getName(), String.class.getName(), Date.class.getName(), Date.class.getName() }, 
				new Serializable[] { memberName, serviceName, metricName, startDate, endDate });
	}

	@SuppressWarnings("unchecked")
	public Collection<TransactionCountsDTO> getTransactionCounts(String memberName, String serviceName, String periodName, Date startDate, Date endDate) throws RemoteException {
		// Same shape as getPeriodicMetric, with a period name in the third position in place of
		// the metric name.
		return (Collection<TransactionCountsDTO>)invokeMethod("getTransactionCounts",
				new String[] { String.class.getName(), String.class.getName(), String.class.getName(), Date.class.getName(), Date.class.getName() }, 
				new Serializable[] { memberName, serviceName, periodName, startDate, endDate });
	}

	public void configureDeleteSweepThread(long sweepFreqMS, long deleteDataAgeHr) throws RemoteException {
		// The two long values are autoboxed to Long for the array while their type names stay the
		// primitive long; the call goes through invokeMethodAsync and no reply is read.
		invokeMethodAsync("configureDeleteSweepThread",
				new String[] { long.class.getName(), long.class.getName() }, 
				new Serializable[] { sweepFreqMS, deleteDataAgeHr });
	}
	
	@Override
	public VSEClient getClient() throws RemoteException {
		// This object is already the client, so it returns itself without any remote call.
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> T adaptTo(Class<T> adapterType) {
		// result stays null when adapterType is null, so a null type returns null and makes no
		// remote call.
		T result = null;
		if (adapterType != null) {
			try {
				// Class implements Serializable, so the type object itself is sent as the
				// argument.
				result = (T) invokeMethod("adaptTo", new String[] { Class.class.getName() }, new Serializable[] { adapterType });
			} catch (RemoteException e) {
				// adaptTo declares no checked exception, so a RemoteException is rethrown wrapped
				// in RuntimeException.
				throw new RuntimeException(e);
			}
		}
		return result;
	}

	@Override
	public int getPort() throws RemoteException {
		// The Integer reply is unboxed, so a null reply would throw NullPointerException.
		return (Integer)invokeMethod("getPort");
	}

	@Override
	public String getLabName() throws RemoteException {
		return (String)invokeMethod("getLabName");
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<InetAddress> getInetAddresses() throws RemoteException {
		return (List<InetAddress>)invokeMethod("getInetAddresses");
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<VSRecordedTransaction> getTransactionList(String sessionId, Integer offset, Integer limit, boolean applyDPH)
	throws IOException {
		// Four-argument overload: offset and limit are sent under the Integer type name rather
		// than int, and applyDPH under the primitive boolean name.
		Object o = invokeMethod("getTransactionList", new String[] { String.class.getName(), Integer.class.getName(), Integer.class.getName(), boolean.class.getName() }, new Serializable[] { sessionId, offset, limit, applyDPH });		
		throwIOException(o);		
		return (List<VSRecordedTransaction>)o;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<VSRecordedTransaction> getTransactionList(String sessionId,
			Integer offset, Integer limit, boolean applyDPH,
			Integer numReqDPHPayloadLength, Integer numRespDPHPayloadLength)
			throws IOException {
		// Six-argument overload: the two payload-length values follow applyDPH, in the same order
		// in both arrays, which is what separates it from the four-argument form.
		Object o = invokeMethod("getTransactionList", new String[] { String.class.getName(), Integer.class.getName(), Integer.class.getName(),
				                                                     boolean.class.getName(),
				                                                     Integer.class.getName(), Integer.class.getName() }, 
				                                                     new Serializable[] { sessionId, offset, limit, applyDPH,
				                                                                          numReqDPHPayloadLength, numRespDPHPayloadLength });		
		throwIOException(o);		
		return (List<VSRecordedTransaction>)o;
	}

	@Override
	public VSRecordedTransaction getTransaction(String sessionId, Integer txnId, boolean applyDPH)
	throws IOException {
		// This overload sends a boolean third, while the one below sends two Integers after txnId;
		// the type-name arrays keep the two remote overloads apart.
		Object o = invokeMethod("getTransaction", new String[] { String.class.getName(), Integer.class.getName(), boolean.class.getName() }, 
				                                  new Serializable[] { sessionId, txnId, applyDPH });		
		throwIOException(o);		
		return (VSRecordedTransaction)o;
	}

	@Override
	public VSRecordedTransaction getTransaction(String recordingId,
			Integer txnId, Integer numReqDPHPayloadLength,
			Integer numRespDPHPayloadLength) throws IOException {
		// The reply is checked with throwIOException before the cast, as in the three-argument
		// overload.
		Object o = invokeMethod("getTransaction", new String[] { String.class.getName(), Integer.class.getName(), 
				                                                 Integer.class.getName(), Integer.class.getName() }, 
                                                  new Serializable[] { recordingId, txnId, 
                                                                       numReqDPHPayloadLength, numRespDPHPayloadLength });		
		throwIOException(o);		
		return (VSRecordedTransaction)o;
	}

	@SuppressWarnings("unchecked")
	public List<VSRecordedTransaction> clearTransactionList(String sessionId) throws IOException {
		// The reply is checked with throwIOException and then returned as the list that was
		// cleared.
		Object o = invokeMethod("clearTransactionList", new String[] { String.class.getName() }, new Serializable[] { sessionId });
		throwIOException(o);
		return (List<VSRecordedTransaction>)o;		
	}

	@Override
	public ModelArchive finishRecordingSession(String sessionId, boolean cleanup)
			throws RemoteException {
		// The reply is cast to ModelArchive with no helper check; cleanup goes under the primitive
		// boolean type name.
		Object o = invokeMethod("finishRecordingSession", new String[] { String.class.getName(),
                                                                         boolean.class.getName() }, 
                                                          new Serializable[] { sessionId, cleanup });		
		return (ModelArchive) o;		
	}

	@Override
	public boolean isPerformanceVSE() throws RemoteException {
		// The Boolean reply is unboxed, so a null reply would throw NullPointerException.
		return (Boolean)invokeMethod("isPerformanceVSE");
	}

	@Override
	public void setPerformanceVSE(boolean isPerf) throws RemoteException {
		// This uses the synchronous invokeMethod, unlike the async calls above, but discards the
		// reply.
		invokeMethod("setPerformanceVSE", new String[] { boolean.class.getName() }, new Serializable[] { isPerf });				
	}
	
	@Override
	public DataProtocolConfig getAppliedDataProtocol(String sessionId, String protectedByDPID) 
	throws IOException, RemoteException {
		Object o = invokeMethod("getAppliedDataProtocol", new String[] { String.class.getName(),
                                                                         String.class.getName() }, 
                                                          new Serializable[] { sessionId, protectedByDPID });
		throwIOException(o);
		return (DataProtocolConfig)o;
	}

	@Override
	public DataProtocolConfig updateAppliedDataProtocol(String sessionId, String protectedByDPID, 
			                                            DataProtocolConfig updateDP) 
	throws IOException, RemoteException {
		// The DataProtocolConfig is the third value; once checked with throwIOException, the reply
		// is returned as a DataProtocolConfig.
		Object o = invokeMethod("updateAppliedDataProtocol", new String[] { String.class.getName(),
                                                                            String.class.getName(),
                                                                            DataProtocolConfig.class.getName() }, 
                                                             new Serializable[] { sessionId, 
                                                                                  protectedByDPID, updateDP });		
		throwIOException(o);
		return (DataProtocolConfig)o;
	}

	@Override
	public DataProtocolConfig lookupDataProtocolConfig(String sessionId, String cfgMapKey) 
	throws RemoteException {
		// Unlike getAppliedDataProtocol, the reply is cast with no helper check.
		Object o = invokeMethod("lookupDataProtocolConfig", new String[] { String.class.getName(),
                                                                           String.class.getName() }, 
                                                            new Serializable[] { sessionId, cfgMapKey });		
		return (DataProtocolConfig)o;
	}

	@SuppressWarnings("unchecked")
	public List<VSRecordedTransaction> getODPClusterList(String sessionId, Integer numSkipTxns) 
	throws IOException {
		// The skip count goes as the second value under the Integer type name; the reply is
		// checked with throwIOException.
		Object o = invokeMethod("getODPClusterList", new String[] { String.class.getName(), 
                                                                    Integer.class.getName() }, 
                                                     new Serializable[] { sessionId, numSkipTxns });
		throwIOException(o);		
		return (List<VSRecordedTransaction>)o;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<VSRecordedTransaction> getODPClusterTransactionList(String sessionId, 
			                                                        String clusterId, 
			                                                        Integer numSkipTxns, Integer limit)
	throws IOException {
		// Writes a line with the cluster id to standard output on every call, before the remote
		// call is made.
		System.out.println("********* VSEClient - About to get transactions for clusterId :  " + clusterId);
		Object o = invokeMethod("getODPClusterTransactionList", new String[] { String.class.getName(), String.class.getName(),
                                                                               Integer.class.getName(), Integer.class.getName() }, 
                                                                new Serializable[] { sessionId, clusterId,
                                                                                     numSkipTxns, limit });		
		throwIOException(o);		
		return (List<VSRecordedTransaction>)o;
	}

	@Override
	public VSRecordedTransaction getODPTransaction(String sessionId, String transId)
	throws IOException {
		// Both ids are sent as Strings, and throwIOException is applied to the reply before it is
		// cast to a single transaction.
		Object o = invokeMethod("getODPTransaction", new String[] { String.class.getName(), 
                                                                    String.class.getName() }, 
                                                     new Serializable[] { sessionId, transId });
		throwIOException(o);		
		return (VSRecordedTransaction)o;		
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<VSRecordedTransaction> getODPTransactionList(String sessionId, 
			                                                 Integer numSkipTxns, Integer limit)
	throws IOException {
		// Skip count and limit are sent as boxed Integer values after the session id, matching
		// three type names.
		Object o = invokeMethod("getODPTransactionList", new String[] { String.class.getName(), 
                                                                        Integer.class.getName(), 
                                                                        Integer.class.getName() }, 
                                                         new Serializable[] { sessionId, numSkipTxns, limit });
		throwIOException(o);		
		return (List<VSRecordedTransaction>)o;		
	}
	
	@Override
	public VSBundleCreator getVSBundleCreator() throws RemoteException {
		// The reply is cast to VSBundleCreator with no helper check.
		return (VSBundleCreator)invokeMethod("getVSBundleCreator");		
	}
	
	@Override
	public VSBuilder getVSBuilder() throws RemoteException {
		return (VSBuilder)invokeMethod("getVSBuilder");
	}

	@Override
	public SerializableJSONObject getServerStatus() throws RemoteException {
		// This is the only method that applies throwRemoteException to its reply.
		Object o = invokeMethod("getServerStatus");		
		throwRemoteException(o);
		return (SerializableJSONObject)o;
	}

	@Override
	public VSRecordingImportResult addBundleTransactionsToRecordingSession(String sessionId, String vsBundleId) throws IllegalArgumentException, RemoteException, FileNotFoundException {
		// Session id and bundle id are sent as two Strings; throwIllegalStateException is applied
		// before the cast to VSRecordingImportResult.
		Object o = invokeMethod("addBundleTransactionsToRecordingSession", 
				                new String[] { String.class.getName(), String.class.getName() }, 
				                new Serializable[] { sessionId, vsBundleId } );		
		throwIllegalStateException(o);
		return (VSRecordingImportResult)o;
	}
	
	@Override
	public void addBundleToRecordingSession(String sessionId, String vsBundleId) throws RemoteException {
		// The reply is not read, unlike addBundleTransactionsToRecordingSession, which returns a
		// VSRecordingImportResult for the same two arguments.
		invokeMethod("addBundleToRecordingSession", 
                     new String[] { String.class.getName(), String.class.getName() }, 
                     new Serializable[] { sessionId, vsBundleId } );		
	}	
}

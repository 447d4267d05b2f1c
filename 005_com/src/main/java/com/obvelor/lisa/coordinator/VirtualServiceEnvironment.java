package com.obvelor.lisa.coordinator;

import com.ca.sv.remote.VSBuilder;
import com.ca.sv.remote.VSBundleCreator;
import com.obvelor.lisa.adaptable.Adaptable;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.net.VirtualServiceCoordClient;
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
import com.obvelor.util.MonitoredRemoteObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface that represents the remote VSE.
 */
public interface VirtualServiceEnvironment extends ServiceManagerSupport, MonitoredRemoteObject, Adaptable {

    /**
     * Target name used to identify this kind of server.
     */
    @NonNls
    public static final String TARGET_NAME = "vse";

    /**
     * Default VirtualService Environment name
     */
    public final String DEF_VSE_NAME = System.getProperty("lisa.vseName", "VSE");

    /**
     * Unknown status
     */
    public static final int STATUS_UNKNOWN = -1;

    /**
     * Startup status
     */
    public static final int STATUS_STARTING = 1;

    /**
     * Running status
     */
    public static final int STATUS_RUNNING = 2;

    /**
     * Stop status
     */
    public static final int STATUS_STOPPING = 3;

    /**
     * Get VirtualService environment name
     *
     * @return Returns the VirtualService environment name
     */
    String getName() throws RemoteException;

    /**
     * Returns names of VirtualServices within this environment
     *
     * @return Returns the names of VirtualServices within this environment
     */
    Set<String> getServiceNames() throws RemoteException;

    /**
     * Get information about the VirtualServices
     *
     * @return Returns a map of VS names to VS objects
     */
    Map<String, VirtualServiceCoordClient> getServices() throws RemoteException;

    /**
     * Get information about the VirtualServices
     *
     * @return Returns a map of VS names to VSStatus objects
     */
    Map<String, VirtualServiceStatus> getServiceInfo() throws RemoteException;

    /**
     * Get information about the recordings
     *
     * @return Returns a map of names to VSRecordingStatus objects
     */
    Map<String, VSRecordingStatus> getRecordingInfo() throws RemoteException;

    /**
     * Single recording by name; the overload without an argument returns all recordings.
     */
    VSRecordingDetails getRecordingDetails(String recordingName) throws IOException, RemoteException;

    Collection<VSRecordingDetails> getRecordingDetails() throws IOException, RemoteException;

    void setRecordingDetails(String recordingName, VSRecordingDetails details) throws IllegalArgumentException, IOException, RemoteException ;

    /**
     * Looks up a virtual service by the given name
     *
     * @param serviceName model name
     */
    VirtualService getService(String serviceName) throws IllegalArgumentException, RemoteException;

    /**
     * Looks up a model archive by the given name
     *
     * @param serviceName model name
     */
    ModelArchive getModelArchive(String serviceName) throws RemoteException, IllegalArgumentException;

    /**
     * Add a new service to be run in the VirtualServiceEnvironment.
     *
     * @param archive the model archive
     */
    void addService(ModelArchive archive) throws Exception;

    /**
     * Updates a service from the given model archive.
     *
     * @param modelArchive the model archive
     */
    void updateService(ModelArchive modelArchive) throws IllegalArgumentException, RemoteException, Exception;

    /**
     * Remove a service from the VirtualServiceEnvironment.
     *
     * @param serviceName name of the service to be removed
     */
    void removeService(String serviceName) throws IllegalArgumentException, RemoteException;

    /**
     * Returns a String while the ModelArchive overload returns the recording details, so the two
     * overloads differ in result type as well as argument.
     */
    String addRecording(VSRecordingDetails virtualService) throws IllegalArgumentException, RemoteException, Exception;


    VSRecordingDetails addRecording(ModelArchive modelArchive) throws RemoteException, IOException;

    /**
     * @param recordingSessionName
     * @throws IllegalStateException
     * @throws RemoteException
     */
    VSRecordingDetails removeRecording(String recordingSessionName) throws IllegalStateException, RemoteException;


    /**
     * Start a service.
     *
     * @param serviceName the model to start
     */
    void startService(String serviceName) throws IllegalArgumentException, IllegalStateException, RemoteException, Exception;

    /**
     * Stop a service.
     * 
     * @param serviceName the model to stop
     */
    void stopService(String serviceName) throws IllegalArgumentException, IllegalStateException, RemoteException, Exception;

    /**
     * Shuts down the environment
     */
    void stopEnvironment() throws RemoteException;

    /**
     * @return Returns a rolling count of transactions hitting the VirtualServiceEnvironment.
     */
    long getRollingTransactionCount() throws RemoteException;

    /**
     * @return Returns a count of transactions hitting the VirtualServiceEnvironment since it started up.
     */
    long getLifetimeTransactionCount() throws RemoteException;

    /**
     * Set the execution mode of the service
     *
     * @param serviceName The name of the service
     */
    void setExecutionMode(String serviceName, ExecutionMode mode) throws IllegalArgumentException, IllegalStateException,
            TestDefException, RemoteException;

    /**
     * @return The delete sweep cycle period
     */
    long getDeleteCyclePeriod() throws RemoteException;

    /**
     * @return The delete sweep data age
     */
    long getDeleteDataAge() throws RemoteException;

    /**
     * Allows the delete sweep thread configuration to be changed
     *
     * @param cyclePeriod Set the cycle period
     * @param dataAge Set the age of the data
     */
    void configureDeleteSweepThread(long cyclePeriod, long dataAge) throws RemoteException;

    /**
     * @return Returns the status of the VirtualServiceEnvironment
     */
    int getStatus() throws RemoteException;

    /**
     * @return Environmental status in a string
     */
    String getStatusDescription() throws RemoteException;

    /**
     * Whether this environment can deploy the resource identified by the given URL.
     *
     * @param url the URL that is used to determine if it can deploy a resource
     * @return returns true if it can deploy the resource
     */
    boolean canDeployResource(URI url) throws RemoteException;

    /**
     * Returns the group tags associated with this environment
     */
    Set<String> getGroupTags() throws RemoteException;

    /**
     * @return the list of available recording transport protocols
     */
    Collection<VSRecordingTransportProtocol> getRecordingTransportProtocols() throws RemoteException;

    /**
     * Starts a recording session
     * @param uri Name of the recording
     * @throws IOException
     */
    void startRecordingSession(String uri) throws IOException;

    /**
     * The flag chooses whether inactive data protocols are included as well as active ones.
     */
    List<DataProtocolConfig> getRecordingRequestDataProtocols(boolean includeInactive) throws RemoteException;

    List<DataProtocolConfig> getRecordingResponseDataProtocols(boolean includeInactive) throws RemoteException;

    /**
     * Stops a recording session
     * @param recordingName
     * @throws Exception
     */
    void stopRecordingSession(String recordingName) throws RemoteException, FileNotFoundException, Exception;

    /**
     * Time range is given as Date values for both metrics and transaction counts.
     */
    Collection<PeriodicMetricDTO> getPeriodicMetric(String recordingName, String metricName, String childMetricName, Date fromTime, Date toTime) throws RemoteException;

    Collection<TransactionCountsDTO> getTransactionCounts(String recordingName, String fields, String transactions, Date fromTime, Date toTime) throws RemoteException;

    int getPort() throws RemoteException;
    
    /**
     * @return lab name the VSE is associated with
     */ 
    String getLabName() throws RemoteException;

	List<InetAddress> getInetAddresses() throws RemoteException, SocketException;

    /**
     * Offset and limit are boxed Integers, so callers may pass null.
     */
    List<VSRecordedTransaction> getTransactionList(String uri, Integer offset, Integer limit, boolean isDetails) throws IOException;

	/**
	 * Unlike the metric queries, this overload takes its time bounds as Integers, not Dates.
	 */
	List<VSRecordedTransaction> getTransactionList(String uri, Integer offset, Integer limit, boolean isDetails, Integer fromTime, Integer toTime) throws IOException;

	/**
	 * Looks up one transaction by index; the four-argument overload addresses it by transaction,
	 * transport and action numbers instead.
	 */
	VSRecordedTransaction getTransaction(String uri, Integer index, boolean detailed) throws IOException;
	VSRecordedTransaction getTransaction(String uri, Integer transaction, Integer transport, Integer action) throws IOException;

	/**
	 * Returns a list of transactions as well as clearing them.
	 */
	List<VSRecordedTransaction> clearTransactionList(String uri) throws IOException;

    /**
     * Ends the recording and returns a model archive; autoLearn is passed through to the
     * environment.
     */
    ModelArchive finishRecordingSession(String recordingName, boolean autoLearn) throws RemoteException;

    void setPerformanceVSE(boolean isPerformance) throws RemoteException;
    boolean isPerformanceVSE() throws RemoteException;

    DataProtocolConfig getAppliedDataProtocol(String url, String id) throws IOException, RemoteException;
    DataProtocolConfig updateAppliedDataProtocol(String url, String id, DataProtocolConfig config) throws IOException, RemoteException;
    DataProtocolConfig lookupDataProtocolConfig(String id, String subprotocol) throws RemoteException;

    /**
     * These ODP calls take a url string where the recording calls above take a uri string.
     */
    List<VSRecordedTransaction> getODPTransactionList(String url, Integer offset, Integer limit) throws IOException;
    List<VSRecordedTransaction> getODPClusterList(String url, Integer transport) throws IOException;
    List<VSRecordedTransaction> getODPClusterTransactionList(String url, String clusterID, Integer offset, Integer limit) throws IOException;
    VSRecordedTransaction getODPTransaction(String url, String transaction) throws IOException;
    VSBundleCreator getVSBundleCreator() throws RemoteException;
    VSBuilder getVSBuilder() throws RemoteException;
    /**
     * Returns an import result, while the otherwise similar addBundleToRecordingSession returns
     * nothing and declares no FileNotFoundException.
     */
    VSRecordingImportResult addBundleTransactionsToRecordingSession(String endpointName, String bundleName)
        throws IllegalArgumentException, RemoteException, FileNotFoundException;

    void addBundleToRecordingSession(String endpointName, String bundleName) throws RemoteException;
}

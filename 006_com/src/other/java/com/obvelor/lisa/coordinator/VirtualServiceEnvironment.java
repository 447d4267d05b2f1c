package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.net.VirtualServiceCoordClient;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.VirtualServiceStatus;
import com.obvelor.lisa.vse.dashboard.TrackingSource;
import com.obvelor.util.MonitoredRemoteObject;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

/**
 * Represents a Virtual Service environment, which holds:
 * <ul>
 * <li>Virtual Services
 * </ul>
 */
public interface VirtualServiceEnvironment extends ServiceManagerSupport, MonitoredRemoteObject {
    /** The target name of a Virtual Service Environment. */
    public static final String TARGET_NAME = "vse";
    /** Default name of Virtual Service Environment. */
    public static final String DEF_VSE_NAME = System.getProperty("lisa.vseName", "VSE");
    /** The status if the status of the VSE is not known. */
    public static final int STATUS_UNKNOWN = -1;
    /** The status if the VSE is starting up. */
    public static final int STATUS_STARTING = 1;
    /** The status if the VSE is already running. */
    public static final int STATUS_RUNNING = 2;
    /** The status if the VSE is shutting down. */
    public static final int STATUS_STOPPING = 3;

    /**
     * The name of this Virtual Service Environment instance.
     * 
     * @return The name of this Virtual Service Environment instance.
     * @throws RemoteException
     *             If the VSE can not be contacted.
     */
    public String getName() throws RemoteException;

    /**
     * The unique IDs of the services.
     * 
     * @return The unique IDs of the services.
     * @throws RemoteException
     *             If the VSE can not be contacted.
     */
    public Set<String> getServiceNames() throws RemoteException;

    /**
     * Get the <tt>MS</tt>s by name from this VSE.
     * 
     * @return The services keyed by their names.
     * @throws RemoteException
     *             If the VSE can not be contacted.
     */
    public Map<String, VirtualServiceCoordClient> getServices() throws RemoteException;

    /**
     * Get all of the information for the Service associated with each name.
     * 
     * @return The information for the <tt>MS</tt> for each name.
     * @throws RemoteException
     *             If the VSE can not be contacted.
     */
    public Map<String, VirtualServiceStatus> getServiceInfo() throws RemoteException;

    /**
     * Get a service by its unique ID.
     * 
     * @param serviceName
     *            The unique ID of the service to get.
     * @return The service with that unique ID.
     * @throws IllegalArgumentException
     *             If the service can not be retrieved.
     * @throws RemoteException
     *             If the VSE can not be contacted.
     */
    public VirtualService getService(String serviceName) throws IllegalArgumentException, RemoteException;
    
    /**
     * Get the model archive for a service.
     * 
     * @param msName The name of the service for which the model archive will
     *        be returned.
     * @return A model archive for the specified service.
     * @throws RemoteException If the VSE can not be contacted.
     * @throws IllegalArgumentException If the service can not be retrieved.
     */
    public ModelArchive getModelArchive(String msName) throws RemoteException, IllegalArgumentException;

    /**
     * Add a <tt>MS</tt> from a model archive, but do not start it.
     * 
     * @param modelArchive
     *            The model archive for this service.
     * @throws IllegalArgumentException
     *             due to the name has already been used.
     * @throws TestDefException
     *             If there is a problem with the test case.
     * @throws LisaException
     *             for other reasons.
     * @throws RemoteException
     *             If the VSE can not be contacted.
     */
    public void addService(ModelArchive modelArchive) throws IllegalArgumentException, TestDefException,
            LisaException, RemoteException;

    /**
     * Update a <tt>MS</tt> from a model archive. The service is stopped and,
     * if started, rebuilt and restarted.
     * 
     * @param modelArchive
     *            The model archive for this service.
     * @throws IllegalArgumentException
     *             due to the name has already been used.
     * @throws RemoteException
     *             If the VSE can not be contacted.
     * @throws Exception Other problem.
     */
    public void updateService(ModelArchive modelArchive) throws IllegalArgumentException, RemoteException, Exception;

    /**
     * Remove the <tt>MS</tt> with the specified unique ID. If the job is
     * running it should be stopped first.
     * 
     * @param serviceName
     *            The unique ID of the service.
     * @throws IllegalArgumentException
     *             due to the name not already existing.
     * @throws RemoteException
     *             If the VSE can not be contacted.
     */
    public void removeService(String serviceName) throws IllegalArgumentException, RemoteException;

    /**
     * Start the <tt>MS</tt> that has the specified unique ID.
     * 
     * @param serviceName
     *            The unique ID of the service to start.
     * @throws IllegalArgumentException
     *             If the unique ID is not valid.
     * @throws IllegalStateException
     *             If the server is not in a start-able state.
     * @throws RemoteException
     *             If the VSE can not be contacted.
     * @throws Exception Other problem.
     */
    public void startService(String serviceName) throws IllegalArgumentException, IllegalStateException, RemoteException, Exception;

    /**
     * Stop the <tt>MS</tt> that has the specified unique ID.
     * 
     * @param serviceName
     *            The unique ID of the service to stop.
     * @throws IllegalArgumentException
     *             If the unique ID is not valid.
     * @throws IllegalStateException
     *             If the server is not in a stop-able state.
     * @throws RemoteException
     *             If the VSE can not be contacted.
     * @throws Exception Other problem.
     */
    public void stopService(String serviceName) throws IllegalArgumentException, IllegalStateException, RemoteException, Exception;

    /**
     * Stop the entire environment.
     * 
     * @throws RemoteException
     *             If the VSE can not be contacted.
     */
    public void stopEnvironment() throws RemoteException;

    /**
     * Get the rolling transaction counts, this is reset before start up of a
     * VSE.
     * 
     * @return The count for the current Virtual Service run.
     * @throws RemoteException
     *             If the VSE can not be contacted.
     */
    public long getRollingTransactionCount() throws RemoteException;

    /**
     * Get the lifetime transaction counts for this VSE.
     * 
     * @return The lifetime count.
     * @throws RemoteException
     *             If the VSE can not be contacted.
     */
    public long getLifetimeTransactionCount() throws RemoteException;

    /**
     * Set the execution mode for a <tt>MS</tt>.
     * 
     * @param msName
     *            The name of the <tt>MS</tt> for which to set the execution
     *            mode.
     * @param execMode
     *            The new execution mode.
     * @throws IllegalArgumentException
     *             If the unique ID is not valid.
     * @throws IllegalStateException
     *             If the server is not in a start-able state.
     * @throws TestDefException
     *             If there is a problem with the test case (for example, if an
     *             invalid execution mode is set).
     * @throws RemoteException
     *             If the VSE can not be contacted.
     */
    public void setExecutionMode(String msName, ExecutionMode execMode) throws IllegalArgumentException,
            IllegalStateException, TestDefException, RemoteException;

    /** The time between delete sweeps of records into the DB. */
    public long getDeleteCyclePeriod() throws RemoteException;

    /** The age of the data deleted. */
    public long getDeleteDataAge() throws RemoteException;

    /**
     * Configures the period between cycles a thread starts for deleting old
     * transactions from the database and the delete cut off age.
     * 
     * @param periodMs
     *            The cycle period
     * @param ageMin
     *            The cut off age
     * @throws RemoteException
     *             If the VSE can not be contacted.
     */
    public void configureDeleteSweepThread(long periodMs, long ageMin) throws RemoteException;

    /**
     * Used for identifying a Virtual Service. The possible values are defined
     * in the <code>TrackingSource</code> class.
     * @param msName The name of the service.
     * @throws RemoteException
     *             If the VSE can not be contacted.
     */
    public TrackingSource getTrackingSource(String msName) throws IllegalArgumentException, RemoteException;

    /**
     * Obtain the current start up status of the VSE.
     * @return One of the STATUS_ constants, STATUS_UNKNOWN if the status is not available.
     * @throws RemoteException If the operation fails on the server.
     */
    int getStatus() throws RemoteException;
}

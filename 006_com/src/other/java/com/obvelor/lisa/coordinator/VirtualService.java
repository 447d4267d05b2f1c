package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.model.mar.ModelArchiveAuditInfo;
import com.obvelor.lisa.net.CoordinatorClient;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.MetricControllerClient;
import com.obvelor.lisa.net.VSEClient;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.VirtualServiceStatus;
import com.obvelor.util.MonitoredObject;
import com.obvelor.util.ParameterList;

import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

/**
 * An instance of this class represents a virtual service. It is used to communicate with a server side instance of the
 * VirtualServiceEnv. It can get/set configuration settings and start/stop a virtual service within the VSE
 */
public interface VirtualService extends MonitoredObject, LisaServerObject {
    /**
     * This is a virtual service that's just been loaded in the VSE.
     */
    public static final int STATUS_LOADED = 0;

    /**
     * This is a virtual service that's in the process of starting.
     */
    public static final int STATUS_STARTING = 1;

    /**
     * This is a virtual service that is currently running.
     */
    public static final int STATUS_RUNNING = 2;

    /**
     * This is a virtual service that is currently stopping.
     */
    public static final int STATUS_STOPPING = 3;

    /**
     * This is a virtual service that has failed to start and in a final state.
     */
    public static final int STATUS_ENDED = 4;

    /**
     * This is a virtual service that failed due to issues within the model archive.
     */
    public static final int STATUS_NOT_RUNNABLE = 5;

    /**
     * The key that maps to the current running service in the test exec properties.
     */
    public static final String VIRTUAL_SERVICE_PROP_KEY = "LISA_VIRTUAL_SERVICE";

    /**
     * Return a VSE client reference for this virtual service.
     */
    public VSEClient getVirtualEnvironment() throws RemoteException;

    /**
     * Get this service's name.
     *
     * @return The name of this service.
     *
     */
    public String getName() throws RemoteException;

    /**
     * Returns the name of the model behind this service.
     */
    public String getModelName() throws RemoteException;

    /**
     * Returns the name of the configuration this service uses.
     */
    public String getConfigurationName() throws RemoteException;

    /**
     * Get values retrieved at this services startup time.
     */
    public RunInfo getRunInfo() throws RemoteException;

    /**
     * Returns the status details for this service as reported by the VSE.
     */
    public VirtualServiceStatus getServiceInfo() throws RemoteException;

    /**
     * Get the number of concurrent executions of this service that the the VSE is configured to allow.
     *
     * @return The maximum concurrent executions that are allowed.
     */
    public int getConcurrentCapacity() throws RemoteException;

    /**
     * Set the number of allowable concurrent executions. Note that a test <b>must</b> be deployed to a SlaveController
     * before invoking this method.
     *
     * @param iProposedVal The number of concurrent executions to permit.
     *
     * @return Returns the old setting before changing.
     *
     * @exception IllegalArgumentException if any value that is less than 1 is proposed.
     */
    public int setConcurrentCapacity(int iProposedVal) throws RemoteException, TestDefException,
            IllegalArgumentException;

    /**
     * Return the system-wide scale factor being applied to all operations' think-time scaling
     *
     * @return the system-wide scale factor (percent)
     */
    public int getThinkTimeScaleFactor() throws RemoteException;

    /**
     * Set the system-wide (test-wide, actually) think-time scale factor (percent).
     *
     * @param iNewScaleFactor
     */
    public void setThinkTimeScaleFactor(int iNewScaleFactor) throws RemoteException;

    /**
     * Is this virtual service restarted automatically when it exits unexpectedly.
     *
     * @return <code>true</code> if this virtual service will be auto restarted.
     */
    public boolean isAutoRestartEnabled() throws RemoteException;

    /**
     * Controls whether this virtual service restarted automatically when it exits unexpectedly.
     *
     * @param autoRestart <code>true</code> if this virtual service will be auto restarted.
     */
    public void setAutoRestartEnabled(boolean autoRestart) throws RemoteException;

    /**
     * Returns a reference to the coordinator, so it can be used as a callback.
     */
    public CoordinatorClient getCoordinator() throws RemoteException;

    /**
     * Returns a reference to the metric controller, so it can be used as a callback.
     */
    public MetricControllerClient getMetricController() throws RemoteException;

    /**
     * Get the status of this virtual service
     *
     * @return int status value
     */
    public int getStatus() throws RemoteException;

    /**
     * Returns the reason why this service is not runnable if it is not
     *
     * @return String reason
     */
    public String getNotRunnableReason() throws RemoteException;

    /**
     * Get service start time
     *
     * @return the time (as milliseconds) when the service was started
     */
    public long getStartTime() throws RemoteException;

    /**
     * Get the service stop time
     *
     * @return the time (as milliseconds) when this service was stopped OR -1 if the service is still running
     */
    public long getStopTime() throws RemoteException;

    /**
     * How long this service has been up
     *
     * @return time in milliseconds
     */
    public long getUpTime() throws RemoteException;

    /**
     * How long this service has been up in a formatted string
     *
     * @return time in string form
     */
    public String getUpTimeAsString() throws RemoteException;

    /**
     * Returns the number transactions performed by this service.
     *
     * @return the number of transactions.
     */
    public long getTransactionCount() throws RemoteException;

    /**
     * Reset the transaction counters.
     */
    public void resetTransactionCounts() throws RemoteException;

    /**
     * Get the name of the DataSource this service is using
     */
    public String getResourceName() throws RemoteException;

    /**
     * Returns the driver class name for this service.
     */
    public String getDriverClassName() throws RemoteException;

    /**
     * Returns the mode this service currently runs in. Besides RemoteException it can throw
     * IllegalArgumentException or TestDefException.
     */
    public ExecutionMode getExecutionMode() throws IllegalArgumentException, TestDefException, RemoteException;

    /**
     * Switches the execution mode. TestDefException can be thrown.
     */
    public void setExecutionMode(ExecutionMode em) throws TestDefException, RemoteException;

    /**
     * Lists the execution modes this service accepts.
     */
    public ExecutionMode[] getSupportedExecutionModes() throws RemoteException;

    /**
     * Returns the audit details from the service's model archive.
     */
    public ModelArchiveAuditInfo getAuditInfo() throws RemoteException;

    /**
     * Returns the extra parameters attached to this service.
     */
    public ParameterList getExtraInfo() throws RemoteException;

    /**
     * The set of events that this virtual service has detected and reported without any errors. These events have
     * occurred for service requests but did not cause any errors.
     *
     * @return the list of requests which did not error.
     */
    public List<TestEvent> getMatchingEvents() throws RemoteException;

    /**
     * The set of events that this virtual service has detected and reported and are associated to a request and not an
     * error. Public for RMI.
     */
    public LinkedList<LinkedList<TestEvent>> getRequestEventSets() throws RemoteException;

    /**
     * Returns the number of errors that has occurred for this service. Use {@link #getErrorEventSets()} to retrieve the
     * sets.
     *
     * @return the number of errors that have occurred. Public for RMI
     */
    public int getErrorCount() throws RemoteException;

    /**
     * The set of events that this virtual service has detected and reported and are associated to errors. Public for
     * RMI
     */
    public LinkedList<LinkedList<TestEvent>> getErrorEventSets() throws RemoteException;

    /**
     * Get the peak transactions per second number for this running virtual service.
     *
     * @return the peak number of transactions per second either current or previous runs.
     */
    public long getPeakTransactionsPerSecond() throws RemoteException;

    /**
     * The current number of transactions per second for all users.
     *
     * @return the current transactions per second all all users, (same as Engine's)
     */
    public long getCurrentTransactionsPerSecond() throws RemoteException;

}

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
 * Represents a virtual service within the virtual service environment
 */
public interface VirtualService extends MonitoredObject, LisaServerObject {

  //Status Values
  public static final int STATUS_LOADED = 0;
  /**
   * Status codes returned by getStatus. STATUS_LOADED is 0, so a status that was never set reads
   * as loaded.
   */
  public static final int STATUS_STARTING = 1;
  public static final int STATUS_RUNNING = 2;
  public static final int STATUS_STOPPING = 3;
  public static final int STATUS_ENDED = 4;

  /**
   * Once in this state, getNotRunnableReason gives the cause.
   */
  public static final int STATUS_NOT_RUNNABLE = 5;

  // Metric keys
  public static final String VIRTUAL_SERVICE_PROP_KEY = "LISA_VIRTUAL_SERVICE";

  /**
   * @return the reference to the remote virtual environment object
   * @throws RemoteException
   */
  VSEClient getVirtualEnvironment()
    throws RemoteException;

  /**
   * @return the name of the service
   * @throws RemoteException
   */
  String getName()
    throws RemoteException;

  /**
   * @return the name of the model archive associated to this service
   * @throws RemoteException
   */
  String getModelName()
    throws RemoteException;

  /**
   * @return the name of the configuration associated to this service
   * @throws RemoteException
   */
  String getConfigurationName()
    throws RemoteException;

  /**
   * Returns information on the current completed run, or null if no run is recorded.
   * @return RunInfo - the info of the last run
   * @throws RemoteException
   */
  RunInfo getRunInfo()
    throws RemoteException;

  /**
   * @return the service info object
   * @throws RemoteException
   */
  VirtualServiceStatus getServiceInfo()
    throws RemoteException;

  /**
   * @return the number of concurrent users this service can handle.
   * @throws RemoteException
   */
  int getConcurrentCapacity()
    throws RemoteException;

  /**
   * Updates the number of concurrent users this service can handle
   * @param capacity - the number of threads
   * @return the number of threads set.
   * @throws RemoteException
   */
  int setConcurrentCapacity(int capacity)
    throws RemoteException,
      TestDefException,
      IllegalArgumentException;

  /**
   * @return The think time scale factor used by the remote Test.
   * @throws RemoteException
   */
  int getThinkTimeScaleFactor()
    throws RemoteException;

  /**
   * Changes the think time scale factor being used by the Test
   * @param timePct - the percent to scale the service think time.
   * @throws RemoteException
   */
  void setThinkTimeScaleFactor(int timePct)
    throws RemoteException;

  /**
   * @return <code>true</code> if this service will auto-restart, else
   *         <code>false</code>
   * @throws RemoteException
   */
  boolean isAutoRestartEnabled()
    throws RemoteException;

  /**
   * 
   * @param autoRestart
   * @throws RemoteException
   */
  void setAutoRestartEnabled(boolean autoRestart)
    throws RemoteException;

  /**
   * @return the user assigned functional grouping for this virtual service
   * @throws RemoteException
   */
  String getGroupTag()
    throws RemoteException;

  /**
   * Sets the user assigned functional grouping for this virtual service
   * @param tag - the tag to set
   * @throws RemoteException
   */
  void setGroupTag(String tag)
    throws IllegalArgumentException,
      RemoteException;

  /**
   * @return the virtual service coordinator client
   * @throws RemoteException
   */
  CoordinatorClient getCoordinator()
    throws RemoteException;

  /**
   * @return the metric controller client
   * @throws RemoteException
   */
  MetricControllerClient getMetricController()
    throws RemoteException;

  /**
   * Returns the current status of the virtual service
   * @return the status value.
   */
  int getStatus()
    throws RemoteException;

  /**
   * This is not a getter! Only to be used if the status is STATUS_NOT_RUNNABLE
   * @return - status reason.
   */
  String getNotRunnableReason()
    throws RemoteException;

  /**
   * @return the current start time of the virtual service, or 0L.
   * @throws RemoteException
   */
  long getStartTime()
    throws RemoteException;

  /**
   * @return the current stop time of the virtual service, or 0L.
   * @throws RemoteException
   */
  long getStopTime()
    throws RemoteException;

  /**
   * @return the current up time of the virtual service, or 0L.
   * @throws RemoteException
   */
  long getUpTime()
    throws RemoteException;

  /**
   * Gather information regarding the Test Uptime and return as a String.
   * @return String representing test uptime
   * @throws RemoteException
   */
  String getUpTimeAsString()
    throws RemoteException;

  /**
   * Returns the total transaction count.
   * @return the number of transactions processed.
   * @throws RemoteException
   */
  long getTransactionCount() throws RemoteException;
  
  /**
   * Resest the current transaction counts.
   * @throws RemoteException 
   */
  void resetTransactionCounts() throws RemoteException;

  /**
   * @return the configuration id associated to this virtual service
   * @throws RemoteException
   */
  String getResourceName()
    throws RemoteException;

  /**
   * @return the name of the driver used by the virtual service.
   * @throws RemoteException
   */
  String getDriverClassName()
    throws RemoteException;

  /**
   * Returns the current execution mode of the virtual service
   * @return the current execution mode
   * @throws RemoteException
   */
  ExecutionMode getExecutionMode()
    throws IllegalArgumentException,
      TestDefException,
      RemoteException;

  /**
   * Sets the execution mode for the virtual service
   * @param mode the execution mode to set
   * @throws RemoteException
   */
  void setExecutionMode(ExecutionMode mode)
    throws TestDefException,
      RemoteException;

  /**
   * Returns an array of all supported execution modes
   * @return the array of supported execution modes
   * @throws RemoteException
   */
  ExecutionMode[] getSupportedExecutionModes()
    throws RemoteException;

  /**
   * Returns the stored audit information for this service
   * @return the audit info object
   * @throws RemoteException
   */
  ModelArchiveAuditInfo getAuditInfo()
    throws RemoteException;

  /**
   * Returns extra information obtained from the model archive
   * @return the parameter list.
   * @throws RemoteException
   */
  ParameterList getExtraInfo()
    throws RemoteException;

  /**
   * Returns a list of all test events received by the coordinator for the associated model archive
   * @return the list of events
   * @throws RemoteException
   */
  List<TestEvent> getMatchingEvents()
    throws RemoteException;

  /**
   * Returns a list of all the request events received by the coordinator for the associated model archive
   * @return the list of request events
   * @throws RemoteException
   */
  LinkedList<LinkedList<TestEvent>> getRequestEventSets()
    throws RemoteException;

  /**
   * Returns a count of all the errors encountered by the coordinator for the associated model archive
   * @return the count of errors
   * @throws RemoteException
   */
  int getErrorCount()
    throws RemoteException;

  /**
   * Returns a list of all the error events received by the coordinator for the associated model archive
   * @return the list of error events
   * @throws RemoteException
   */
  LinkedList<LinkedList<TestEvent>> getErrorEventSets()
    throws RemoteException;

  /**
   * Returns the best recorded transactions per second for the test run
   * @return the peak TPS
   * @throws RemoteException 
   */
  long getPeakTransactionsPerSecond() throws RemoteException;

  /**
   * Returns the current TPS for the test run.
   * @return the current TPS
   * @throws RemoteException
   */
  long getCurrentTransactionsPerSecond() throws RemoteException;
}

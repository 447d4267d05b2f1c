/*
 * Remote view of one deployed virtual service, in which every method can throw RemoteException so
 * callers can reach it across RMI. The methods fall into identity and owning objects (name, model,
 * configuration, environment, coordinator, metric controller), runtime settings that can be read
 * and changed (concurrent capacity, think-time scale factor, auto-restart, group tag, execution
 * mode), and run data (status, start, stop and up time, transaction counts and rates, error count,
 * captured test events). The status is reported as one of the six integer constants declared here,
 * together with a text description.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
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

public interface VirtualService extends MonitoredObject, LisaServerObject {

    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";

    /**
     * Values returned by getStatus run from 0 to 5, and callers compare against these constants
     * rather than their raw numbers.
     */
    public static final int STATUS_LOADED = 0;
    public static final int STATUS_STARTING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_STOPPING = 3;
    public static final int STATUS_ENDED = 4;
    public static final int STATUS_NOT_RUNNABLE = 5;

    /**
     * This constant is only a property key string, and its use lies with callers.
     */
    public static final String VIRTUAL_SERVICE_PROP_KEY = "LISA_VIRTUAL_SERVICE";

    VSEClient getVirtualEnvironment() throws RemoteException;

    String getName() throws RemoteException;

    String getModelName() throws RemoteException;

    String getConfigurationName()  throws RemoteException;

    RunInfo getRunInfo()  throws RemoteException;

    VirtualServiceStatus getServiceInfo() throws RemoteException;

    int getConcurrentCapacity() throws RemoteException;

    /**
     * Besides remote failure, this can throw TestDefException or IllegalArgumentException, and it
     * returns an int rather than void.
     */
    int setConcurrentCapacity(int newCap) throws RemoteException, TestDefException, IllegalArgumentException;

    int getThinkTimeScaleFactor() throws RemoteException;

    void setThinkTimeScaleFactor(int newSF) throws RemoteException;

    boolean isAutoRestartEnabled()  throws RemoteException;

    boolean isLearnedSomething() throws RemoteException;

    void setAutoRestartEnabled(boolean enabled) throws RemoteException;

    String getGroupTag() throws RemoteException;

    void setGroupTag(String tag) throws IllegalArgumentException, RemoteException;

    CoordinatorClient getCoordinator() throws RemoteException;

    MetricControllerClient getMetricController() throws RemoteException;

    int getStatus() throws RemoteException;

    String getStatusDescription() throws RemoteException;

    String getNotRunnableReason() throws RemoteException;

    /**
     * Start time and up time are redeclared from a parent interface, here with RemoteException in
     * their throws clause.
     */
    @Override
    long getStartTime() throws RemoteException;

    long getStopTime() throws RemoteException;

    @Override
    long getUpTime() throws RemoteException;

    String getUpTimeAsString() throws RemoteException;

    long getTransactionCount() throws RemoteException;

    void resetTransactionCounts() throws RemoteException;

    String getResourceName() throws RemoteException;

    String getDriverClassName() throws RemoteException;

    /**
     * Reading the mode can itself fail with TestDefException or IllegalArgumentException, not only
     * setting it.
     */
    ExecutionMode getExecutionMode() throws IllegalArgumentException, TestDefException, RemoteException;

    void setExecutionMode(ExecutionMode mode) throws TestDefException, RemoteException;

    ExecutionMode[] getSupportedExecutionModes() throws RemoteException;

    ModelArchiveAuditInfo getAuditInfo() throws RemoteException;

    ParameterList getExtraInfo() throws RemoteException;

    List<TestEvent> getMatchingEvents() throws RemoteException;

    /**
     * The result is a list of event lists, so each inner list is one set of events and not a
     * single flat sequence.
     */
    LinkedList<LinkedList<TestEvent>> getRequestEventSets() throws RemoteException;

    int getErrorCount() throws RemoteException;

    /**
     * These error sets use the same nested list shape as the request event sets above.
     */
    LinkedList<LinkedList<TestEvent>> getErrorEventSets() throws RemoteException;

    long getPeakTransactionsPerSecond() throws RemoteException;

    long getCurrentTransactionsPerSecond() throws RemoteException;
}

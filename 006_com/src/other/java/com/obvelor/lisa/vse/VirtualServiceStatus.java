/*
 * Captures a one-time, serializable snapshot of a virtual service's identity, configuration,
 * status and transaction counters. The constructor reads every value from the VirtualService up
 * front and stores it in plain fields, and the getters only return those stored values, so they
 * never refresh. The service reference itself is held in a transient field, so only the copied
 * values are serialized.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.coordinator.VirtualService;
import com.obvelor.lisa.model.mar.ModelArchiveAuditInfo;
import com.obvelor.util.ParameterList;

import java.io.Serializable;
import java.rmi.RemoteException;

public final class VirtualServiceStatus implements Serializable {

    /**
     * The caller supplies the name rather than it being read from the service. The constructor
     * declares RemoteException, so a failure in any of these reads propagates and no partially
     * filled snapshot is returned, except for the execution mode, which has its own fallback.
     */
    public VirtualServiceStatus(String name, VirtualService service) throws RemoteException {
        this.name = name;
        // This is the only assignment to the transient field, and no getter reads it. A
        // deserialized copy therefore holds null here but still has every copied value.
        this.service = service;
        
        auditInfo =         service.getAuditInfo();
        modelName =         service.getModelName();
        configName =        service.getConfigurationName();
        // The locator is read from the service's coordinator rather than from the service, so
        // construction also depends on getCoordinator() returning a usable object.
        locator =           service.getCoordinator().getLocator();
        driverClassName =   service.getDriverClassName();
        resource =          service.getResourceName();
        autoRestartEnabled = service.isAutoRestartEnabled();
        concurrentCapacity = service.getConcurrentCapacity();
        // This flag comes from a static FeatureMatrix check, not from the service, so it does not
        // vary with the service being captured.
        loadable =          FeatureMatrix.canVseDoLoad();
        thinkScale =        service.getThinkTimeScaleFactor();
        statusCode =        service.getStatus();
        notRunnableReason = service.getNotRunnableReason();
        startTime =         service.getStartTime();
        stopTime =          service.getStopTime();
        upTime =            service.getUpTimeAsString();
        transactionCount =  service.getTransactionCount();
        peakTransactionsPerSecond =  service.getPeakTransactionsPerSecond();
        currentTransactionsPerSecond =  service.getCurrentTransactionsPerSecond();
        errorCount =        service.getErrorCount();
        extras =            service.getExtraInfo();
        // The catch covers any Throwable, errors included. If the mode cannot be read, the
        // snapshot reports EFFICIENT instead of failing the whole construction.
        try {
            executionMode = service.getExecutionMode();
        } catch(Throwable t) {
            executionMode = ExecutionMode.EFFICIENT;
        }
    }

    /**
     * Each getter returns the value captured at construction, not the service's current state.
     */
    public String getName() { return name; }
    public ModelArchiveAuditInfo getAuditInfo() { return auditInfo; }
    public String getModelName() { return modelName; }
    public String getConfigurationName() { return configName; }
    public String getLocator() { return locator; }
    public String getDriverClassName() { return driverClassName; }
    public String getResource() { return resource; }
    public boolean isAutoRestartEnabled() { return autoRestartEnabled; }
    public int getConcurrentCapacity() { return concurrentCapacity; }
    public boolean canDoLoad() { return loadable; }
    public int getThinkTimeScale() { return thinkScale; }
    public int getStatusCode() { return statusCode; }
    public String getNotRunnableReason() { return notRunnableReason; }
    public long getStartTime() { return startTime; }
    public long getStopTime() { return stopTime; }
    public String getUpTime() { return upTime; }
    public long getTransactionCount() { return transactionCount; }
    public long getCurrentTransactionsPerSecond() { return currentTransactionsPerSecond; }
    public long getPeakTransactionsPerSecond() { return peakTransactionsPerSecond; }
    public int getErrorCount() { return errorCount; }
    
    public ExecutionMode getExecutionMode() { return executionMode; }
    public ParameterList getExtras() { return extras; }

    // Instance Data

    private String name;
    private ModelArchiveAuditInfo auditInfo;
    private String modelName;
    private String configName;
    private String locator;
    private String driverClassName;
    private String resource;
    private boolean autoRestartEnabled;
    private int concurrentCapacity;
    private boolean loadable;
    private int thinkScale;
    private int statusCode;
    private String notRunnableReason;
    private long startTime;
    private long stopTime;
    private String upTime;
    private long transactionCount;
    private int errorCount;
    private ExecutionMode executionMode;
    private long currentTransactionsPerSecond;
    private long peakTransactionsPerSecond;
    
    private ParameterList extras;

    // Transients

    private transient VirtualService service;

    // Constants

    private static final long serialVersionUID = 6481358668844739209L;
}

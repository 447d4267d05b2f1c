package com.obvelor.lisa.vse;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.VirtualService;
import com.obvelor.lisa.model.mar.ModelArchiveAuditInfo;
import com.obvelor.util.ParameterList;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * Immutable snapshot of a virtual service taken at construction; later changes to the service are
 * not reflected, so callers must build a new instance to refresh.
 */
public final class VirtualServiceStatus implements Serializable {

    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Sample Software Ltd.  All rights reserved";

    private String name;
    private String groupTag;
    private ModelArchiveAuditInfo auditInfo;
    private String modelName;
    private String configName;
    private String locator;
    private String driverClassName;
    private String resource;
    private boolean autoRestartEnabled;
    private boolean learnedSomething;
    private int concurrentCapacity;
    private boolean loadable;
    private int thinkScale;
    private int statusCode;
    private String statusDescription;
    private String notRunnableReason;
    private long startTime;
    private long stopTime;
    private String upTime;
    private long upTimeAsMillis;
    private long transactionCount;
    private int errorCount;
    private ExecutionMode executionMode;
    private long currentTransactionsPerSecond;
    private long peakTransactionsPerSecond;
    private ParameterList extras;
    private static final long serialVersionUID = 6481358668844739209L;

    /**
     * Every getter on the service may be a remote call, and any RemoteException aborts
     * construction before a partial snapshot escapes. Fields are read one after another, so values
     * such as counts and rates may come from slightly different moments.
     */
    public VirtualServiceStatus(String name, VirtualService service) throws RemoteException {
        this.name = name;
        this.groupTag = service.getGroupTag();
        this.auditInfo = service.getAuditInfo();
        this.modelName = service.getModelName();
        this.configName = service.getConfigurationName();
        this.locator = service.getCoordinator().getLocator();
        this.driverClassName = service.getDriverClassName();
        this.resource = service.getResourceName();
        this.autoRestartEnabled = service.isAutoRestartEnabled();
        this.learnedSomething = service.isLearnedSomething();
        this.concurrentCapacity = service.getConcurrentCapacity();
        // Comes from the global feature matrix rather than from the service, so it is the same for
        // every service in this process.
        this.loadable = FeatureMatrix.canVseDoLoad();
        this.thinkScale = service.getThinkTimeScaleFactor();
        this.statusCode = service.getStatus();
        this.statusDescription = service.getStatusDescription();
        this.notRunnableReason = service.getNotRunnableReason();
        this.startTime = service.getStartTime();
        this.stopTime = service.getStopTime();
        // Uptime is captured twice, as display text and as milliseconds, from separate calls that
        // may differ slightly.
        this.upTime = service.getUpTimeAsString();
        this.upTimeAsMillis = service.getUpTime();
        this.transactionCount = service.getTransactionCount();
        this.peakTransactionsPerSecond = service.getPeakTransactionsPerSecond();
        this.currentTransactionsPerSecond = service.getCurrentTransactionsPerSecond();
        this.errorCount = service.getErrorCount();
        this.extras = service.getExtraInfo();
        // Any failure reading the execution mode, including errors, falls back to EFFICIENT so
        // that a status can still be built.
        try {
            this.executionMode = service.getExecutionMode();
        } catch (Throwable th) {
            this.executionMode = ExecutionMode.EFFICIENT;
        }
    }

    /**
     * Gets the name.
     * 
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Gets the group tag.
     * 
     * @return the group tag
     */
    public String getGroupTag() {
        return this.groupTag;
    }

    /**
     * Gets the audit info.
     * 
     * @return the audit info
     */
    public ModelArchiveAuditInfo getAuditInfo() {
        return this.auditInfo;
    }

    /**
     * Gets the model name.
     * 
     * @return the model name
     */
    public String getModelName() {
        return this.modelName;
    }

    /**
     * Gets the configuration name.
     * 
     * @return the configuration name
     */
    public String getConfigurationName() {
        return this.configName;
    }

    /**
     * Gets the locator.
     * 
     * @return the locator
     */
    public String getLocator() {
        return this.locator;
    }

    /**
     * Gets the driver class name.
     * 
     * @return the driver class name
     */
    public String getDriverClassName() {
        return this.driverClassName;
    }

    /**
     * Gets the resource.
     * 
     * @return the resource
     */
    public String getResource() {
        return this.resource;
    }

    /**
     * Checks if is auto restart enabled.
     * 
     * @return true, if is auto restart enabled
     */
    public boolean isAutoRestartEnabled() {
        return this.autoRestartEnabled;
    }

    /**
     * Checks if is learned something.
     * 
     * @return true, if is learned something
     */
    public boolean isLearnedSomething() {
        return this.learnedSomething;
    }

    /**
     * Gets the concurrent capacity.
     * 
     * @return the concurrent capacity
     */
    public int getConcurrentCapacity() {
        return this.concurrentCapacity;
    }

    /**
     * Can do load.
     * 
     * @return true, if load is supported
     */
    public boolean canDoLoad() {
        // Reports the feature matrix value taken at construction, not a property of this
        // particular service.
        return this.loadable;
    }

    /**
     * Gets the think time scale.
     * 
     * @return the think time scale
     */
    public int getThinkTimeScale() {
        return this.thinkScale;
    }

    /**
     * Gets the status code.
     * 
     * @return the status code
     */
    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Gets the status description.
     * 
     * @return the status description
     */
    public String getStatusDescription() {
        return this.statusDescription;
    }

    /**
     * Gets the not runnable reason.
     * 
     * @return the not runnable reason
     */
    public String getNotRunnableReason() {
        return this.notRunnableReason;
    }

    /**
     * Gets the start time.
     * 
     * @return the start time
     */
    public long getStartTime() {
        return this.startTime;
    }

    /**
     * Gets the stop time.
     * 
     * @return the stop time
     */
    public long getStopTime() {
        return this.stopTime;
    }

    /**
     * Gets the up time.
     * 
     * @return the up time
     */
    public String getUpTime() {
        return this.upTime;
    }

    /**
     * Gets the up time as millis.
     * 
     * @return the up time as millis
     */
    public long getUpTimeAsMillis() {
        return this.upTimeAsMillis;
    }

    /**
     * Gets the transaction count.
     * 
     * @return the transaction count
     */
    public long getTransactionCount() {
        return this.transactionCount;
    }

    /**
     * Gets the current transactions per second.
     * 
     * @return the current transactions per second
     */
    public long getCurrentTransactionsPerSecond() {
        return this.currentTransactionsPerSecond;
    }

    /**
     * Gets the peak transactions per second.
     * 
     * @return the peak transactions per second
     */
    public long getPeakTransactionsPerSecond() {
        return this.peakTransactionsPerSecond;
    }

    /**
     * Gets the error count.
     * 
     * @return the error count
     */
    public int getErrorCount() {
        return this.errorCount;
    }

    /**
     * Gets the execution mode.
     * 
     * @return the execution mode
     */
    public ExecutionMode getExecutionMode() {
        return this.executionMode;
    }

    /**
     * Gets the extras.
     * 
     * @return the extras
     */
    public ParameterList getExtras() {
        return this.extras;
    }
}

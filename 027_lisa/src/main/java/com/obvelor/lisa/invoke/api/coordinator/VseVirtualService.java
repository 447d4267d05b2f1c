/*
 * Holds the reported state of one virtual service: timing strings, traffic counters, status,
 * configuration names and a resource name, plus attributes inherited from CommonAttributes. Port
 * and the SSL flag have no setters. They are filled in lazily from the resource name the first
 * time getPort or isUseSSL runs, and are not parsed again once the port is nonzero. copy fills an
 * instance from another one, reading port and SSL through the source's lazy getters so the source
 * resolves them before they are taken.
 */
package com.obvelor.lisa.invoke.api.coordinator;

import com.obvelor.lisa.invoke.api.common.BaseOperation;

/**
 * Implements BaseOperation through the copy(Object) override at the end of the class.
 */
public class VseVirtualService extends CommonAttributes implements BaseOperation
{
    private String modelName;
    private String endTime;
    private int capacity;
    private String upTime;
    private int transactionsPerSecond;
    private long transactionCount;
    private int peakTransactionsPerSecond;
    private int thinkScale;
    private int errorCount;
    /**
     * Zero means "not yet resolved". resolveResourceName only parses while the port is still 0.
     */
    private int port;
    private boolean autoRestartEnabled;
    /**
     * Becomes true only inside resolveResourceName or when assigned in copy; nothing in this class
     * resets it to false.
     */
    private boolean useSSL;
    private String status;
    private String lastStartTime;
    private String executionMode;
    private String configName;
    private String name;
    private String resourceName;
    private String groupTag;

    public VseVirtualService()
    {

    }

    /**
     * Leaves name, groupTag, port and useSSL at their defaults. Port and useSSL are derived later
     * from the resourceName passed here.
     */
    public VseVirtualService(
            String modelName,
            String endTime,
            int capacity,
            String upTime,
            int transactionsPerSecond,
            long transactionCount,
            int peakTransactionsPerSecond,
            int thinkScale,
            int errorCount,
            boolean autoRestartEnabled,
            String status,
            String lastStartTime,
            String executionMode,
            String configName,
            String resourceName)
    {
        this.modelName = modelName;
        this.endTime = endTime;
        this.capacity = capacity;
        this.upTime = upTime;
        this.transactionsPerSecond = transactionsPerSecond;
        this.transactionCount = transactionCount;
        this.peakTransactionsPerSecond = peakTransactionsPerSecond;
        this.thinkScale = thinkScale;
        this.errorCount = errorCount;
        this.autoRestartEnabled = autoRestartEnabled;
        this.status = status;
        this.lastStartTime = lastStartTime;
        this.executionMode = executionMode;
        this.configName = configName;
        this.resourceName = resourceName;
    }

    public String getResourceName() {
        return resourceName;
    }
    /**
     * Once the port has been resolved to a nonzero value, a new resource name here does not change
     * the port or the SSL flag, because resolution is skipped.
     */
    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getGroupTag() { return groupTag; }
    public void setGroupTag(String groupTag) { this.groupTag = groupTag; }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public int getTransactionsPerSecond() {
        return transactionsPerSecond;
    }

    public void setTransactionsPerSecond(int transactionsPerSecond) {
        this.transactionsPerSecond = transactionsPerSecond;
    }

    public int getPeakTransactionsPerSecond() {
        return peakTransactionsPerSecond;
    }

    public void setPeakTransactionsPerSecond(int peakTransactionsPerSecond) {
        this.peakTransactionsPerSecond = peakTransactionsPerSecond;
    }

    public int getThinkScale() {
        return thinkScale;
    }

    public void setThinkScale(int thinkScale) {
        this.thinkScale = thinkScale;
    }

    public boolean isAutoRestartEnabled() {
        return autoRestartEnabled;
    }

    public void setAutoRestartEnabled(boolean autoRestartEnabled) {
        this.autoRestartEnabled = autoRestartEnabled;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUpTime(String upTime) {
        this.upTime = upTime;
    }

    public void setTransactionCount(long transactionCount) {
        this.transactionCount = transactionCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public void setLastStartTime(String lastStartTime) {
        this.lastStartTime = lastStartTime;
    }

    public void setExecutionMode(String executionMode) {
        this.executionMode = executionMode;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getModelName() { return modelName; }
    public String getUpTime() { return upTime; }
    public long getTransactionCount() { return transactionCount; }
    public int getErrorCount() { return errorCount; }
    public String getLastStartTime() { return lastStartTime; }
    public String getExecutionMode() { return executionMode; }
    public String getConfigName() { return configName; }

    // Derives port and SSL flag from a resource name of the form "port : protocol"
    public void resolveResourceName() {
        // Parsing runs only when there is a non-empty name and the port is still 0. A name without
        // a colon, such as "8080", yields one part, so nothing is set and the port stays 0. Every
        // later getter call then tries again.
        if (resourceName != null && !resourceName.isEmpty() && this.port == 0) {
            // Example: "8080 : https" splits into "8080 " and " https". After trimming, these give
            // port 8080 and useSSL true.
            String[] resourceNameParts = resourceName.split(":");
            if (resourceNameParts.length > 1) {
                try {
                    // If the first part is not a number, the stack trace is printed and the port
                    // stays 0. The protocol check below still runs either way.
                    this.port = Integer.parseInt(resourceNameParts[0].trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // The match is exact and case-sensitive, so "HTTPS" or "http" leave useSSL
                // unchanged.
                if ("https".equals(resourceNameParts[1].trim())) {
                    this.useSSL = true;
                }
            }
        }
    }

    /**
     * Resolves from the resource name first, so callers get the parsed port without calling
     * resolveResourceName themselves.
     */
    public int getPort() {
        resolveResourceName();
        return port;
    }

    /**
     * Triggers the same lazy resolution as getPort. The flag is false until a resource name ending
     * in "https" has been parsed.
     */
    public boolean isUseSSL() {
        resolveResourceName();
        return useSSL;
    }

    @Override
    public void copy(Object vseVirtualService)
    {
        // Does nothing for any other type, including null, because instanceof is false for null.
        if (vseVirtualService instanceof VseVirtualService) {
            // The inherited attributes are copied by the parent's copy before the fields of this
            // class are overwritten.
            super.copy((CommonAttributes) vseVirtualService);
            this.modelName = ((VseVirtualService) vseVirtualService).getModelName();
            this.endTime = ((VseVirtualService) vseVirtualService).getEndTime();
            this.capacity = ((VseVirtualService) vseVirtualService).getCapacity();
            this.upTime = ((VseVirtualService) vseVirtualService).getUpTime();
            this.transactionsPerSecond = ((VseVirtualService) vseVirtualService).getTransactionsPerSecond();
            this.transactionCount = ((VseVirtualService) vseVirtualService).getTransactionCount();
            this.peakTransactionsPerSecond = ((VseVirtualService) vseVirtualService).getPeakTransactionsPerSecond();
            this.thinkScale = ((VseVirtualService) vseVirtualService).getThinkScale();
            this.errorCount = ((VseVirtualService) vseVirtualService).getErrorCount();
            this.autoRestartEnabled = ((VseVirtualService) vseVirtualService).isAutoRestartEnabled();
            this.status = ((VseVirtualService) vseVirtualService).getStatus();
            this.lastStartTime = ((VseVirtualService) vseVirtualService).getLastStartTime();
            this.executionMode = ((VseVirtualService) vseVirtualService).getExecutionMode();
            this.configName = ((VseVirtualService) vseVirtualService).getConfigName();
            this.name = ((VseVirtualService) vseVirtualService).getName();
            this.resourceName = ((VseVirtualService) vseVirtualService).getResourceName();
            // These two go through the source's getters, which resolve its resource name first. A
            // source holding only a resource name therefore still hands over its parsed port and
            // SSL flag.
            this.port = ((VseVirtualService) vseVirtualService).getPort();
            this.useSSL = ((VseVirtualService) vseVirtualService).isUseSSL();
        }
    }
}

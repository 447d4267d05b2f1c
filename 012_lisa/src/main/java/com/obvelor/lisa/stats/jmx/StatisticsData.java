/*
 * A serializable holder for one health sample of a JVM. It records heap use, CPU load, load
 * average, thread count, a combined health score, and whether capacity is constrained and by which
 * resource. It has no logic of its own. In the shown code, JavaProcessMonitor fills one instance
 * in place on each refresh and reads it back to size workload.
 */
package com.obvelor.lisa.stats.jmx;

import java.io.Serializable;

public class StatisticsData implements Serializable {
    
    /**
     * Java serialization compares this value when an instance is read back, so changing it makes
     * previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The monitor resets this to false on every successful refresh and sets it to true when
     * overall CPU or heap percent exceeds its limit.
     */
    private boolean constrained = false;
    /**
     * Holds "", "CPU", "HEAP" or "CPU HEAP" after a refresh, then "CPU" or "HEAP" after a workload
     * estimate; null until the first refresh.
     */
    private String capacitySetBy;
    private int    heapPercent;
    private int    heapMb;
    private int  cpuLoadPercent;
    private int  thisJvmsCpuLoadPercent;
    /**
     * Stored as a float, but the monitor passes a value already truncated to an int, so 2.7 is
     * kept as 2.0.
     */
    private float  systemLoadAvg;
    /**
     * A weighted score: 25% overall CPU, 37.5% this JVM's CPU and 37.5% heap percent, each term
     * clamped to 0..100 before summing.
     */
    private int  overallHealth;
    private int numThreads;
    /** Largest heap the JVM may use, in MB. */
    private long heapMaxMb;
    /** Heap currently allocated (committed) by the JVM, in MB. */
    private long heapAllocMb;
    /** Share of the recent wall time spent in garbage collection, in percent. */
    private int gcPercent;

    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }
    
    public boolean isConstrained() {
        return constrained;
    }
    
    public void setCapacitySetBy(String capacitySetBy) {
        this.capacitySetBy = capacitySetBy;
    }
    
    public String getCapacitySetBy() {
        return capacitySetBy;
    }
    
    /**
     * @param heapPercent the heapPercent to set
     */
    public void setHeapPercent(int heapPercent) {
        this.heapPercent = heapPercent;
    }
    /**
     * @return the heapPercent
     */
    public int getHeapPercent() {
        return heapPercent;
    }
    public int getHeapMb() {
        return heapMb;
    }
    public void setHeapMb(int heapMb) {
        this.heapMb = heapMb;
    }
    
    public int getOverallHealth() {
        return overallHealth;
    }
    
    public void setOverallHealth(int overallHealth) {
        this.overallHealth = overallHealth;
    }
    
    public void setOverallCpuLoadPercent(int cpuLoadPercent) {
        this.cpuLoadPercent = cpuLoadPercent;
    }
    
    public int getOverallCpuLoadPercent() {
        return cpuLoadPercent;
    }
    
    public int getThisJvmsCpuLoadPercent() {
        return thisJvmsCpuLoadPercent;
    }

    public void setThisJvmsCpuLoadPercent(int thisJvmsCpuLoadPercent) {
        this.thisJvmsCpuLoadPercent = thisJvmsCpuLoadPercent;
    }
    
    public void setSystemLoadAvg(float systemLoadAvg) {
        this.systemLoadAvg = systemLoadAvg;
    }

    public float getSystemLoadAvg() {
        return systemLoadAvg;
    }

    
    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Prints the fields from constrained through overallHealth; numThreads and the three heap
        // and GC fields are not included.
        return "StatisticsData [constrained=" + constrained + ", capacitySetBy=" + capacitySetBy + ", heapPercent="
                + heapPercent + ", heapMb=" + heapMb + ", cpuLoadPercent=" + cpuLoadPercent
                + ", thisJvmsCpuLoadPercent=" + thisJvmsCpuLoadPercent + ", systemLoadAvg=" + systemLoadAvg
                + ", overallHealth=" + overallHealth + "]";
    }

    public int getNumThreads() {
        return numThreads;
    }
    
    public void setNumThreads(int numThreads) {
        this.numThreads = numThreads;
    }

    public long getHeapMaxMb() {
        return heapMaxMb;
    }

    public void setHeapMaxMb(long heapMaxMb) {
        this.heapMaxMb = heapMaxMb;
    }

    public long getHeapAllocMb() {
        return heapAllocMb;
    }

    public void setHeapAllocMb(long heapAllocMb) {
        this.heapAllocMb = heapAllocMb;
    }

    public int getGcPercent() {
        return gcPercent;
    }

    public void setGcPercent(int gcPercent) {
        this.gcPercent = gcPercent;
    }
    
}

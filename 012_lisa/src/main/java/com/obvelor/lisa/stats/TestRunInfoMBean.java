package com.obvelor.lisa.stats;

/**
 * MBean interface for the a run on a TestPlan (TestRunInfo).
 */
public interface TestRunInfoMBean {
    
    // operational attributes access
    //

    String testKey();
    /**
     * These are the attributes exposed through JMX once bind has been called.
     */
    int getTotalCycles();
    int getCyclesEndedNormal();
    int getCyclesEndedFailed();
    int getNodeFails();
    int getNodeExecs();
    
    // monitor attributes
    //

    int getInstances();
    /**
     * This is the average truncated to whole units, not rounded.
     */
    int getAvgTime();
    int getMinTime();
    int getMaxTime();
    int getLastTime();
}

package com.obvelor.lisa.stats;

import com.obvelor.lisa.coordinator.MBeanSupport;

import java.io.Serializable;
import java.text.DecimalFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The TestRunInfo is a specific collection of Instances of a Test Plan Breath.
 * The key is the testKey.
 * <P>
 * Contains information about this test's runs including min node execution time,
 * max node execution time, average node execution time, current instances, node
 * fails, endings compeleted and cycle times, etc.
 */
public class TestRunInfo implements Serializable, Cloneable, TestRunInfoMBean {

    /** our logger */
    private static Log logger = LogFactory.getLog("com.obvelor.lisa.stats.TestRunInfo");
    
    /** who is our key into the system */
    private String testKey;
    
    /** some initial values for our stats*/
    private volatile int minTime = Integer.MAX_VALUE;
    private volatile int maxTime = Integer.MIN_VALUE;
    
    /** avg time ; expressed as a double so we can do precise calcs */
    private volatile double avgTime = 0.0;
    
    /** last time */
    private volatile int lastTime = 0;
    
    /** how many instances currently running */
    private volatile int instances = 0;

    /** what was the total run time for all nodes */
    private volatile long totalTime = 0;
    
    /** running total of S in the run used for variance and std dev */
    private volatile double S = 0.0;

    /** computes a steps-per-second metric for now */
    private volatile double stepsPerSecond = 0.0;

    /** when did the storm start, set it to the first instance start */
    private volatile long startTime = 0;

    /** how many test cycles have run to completion */
    private volatile int totalCycles = 0;
    
    /** how many ended normally */
    private volatile int testEnds = 0;

    /** how many ended failed/cancelled */
    private volatile int testFails = 0;
    
    /** how many node executions */
    private volatile int nodeExecCount = 0;

    /** how many nodes failed */
    private volatile int nodeFails = 0;
    
    /** PerfMon key used for updating */
    private Serializable pskKey;
    
    private boolean jmxBound = false; // assume not unless we are told

    /** steps counted in the second stepSecond, and in the second before it */
    private long stepSecond = 0;
    private int stepSecondSteps = 0;
    private int prevSecondSteps = 0;

    // simulate "final" for serialization
    private transient PerfmonStatKeeper psk;

    /** serial vid */
    private static final long serialVersionUID = 4952883117702158952L;

    /**
     * Constructor is given a link back to PerfmonStatKeeper so we will
     * update it for display when numbers change
     * 
     * @param iPSK back to perfmon for updating
     */
    public TestRunInfo(PerfmonStatKeeper iPSK) {
        psk = iPSK;
        if (psk != null) psk.addTestInstance(this);
    }

    /**
     * Bind to JMX under the given key, once only.
     * 
     * @param testKey
     */
    public synchronized void bind(String testKey) {
        // Repeat calls are ignored even with a different key, so the first key sticks.
        if (jmxBound) return; // already done
        this.testKey = testKey;
        MBeanSupport.bindJMXObject(testKey, this);
        jmxBound = true; // set marker
    }
    
    /**
     * Created a copy of myself without the psk and pskKey.
     * <P>
     * Note: if the test key is set, the copy is bound to JMX under the same key
     */
    
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="IS", justification="FindBugs gets confused by this method")
    public synchronized Object clone() {
        // The copy has no perfmon link, so its changes never call back into PerfmonStatKeeper.
        TestRunInfo tri = new TestRunInfo(null); // no psk
        if (testKey() != null) tri.bind(testKey()); // copy it if set
        
        // Locking is always this object first, then the copy. mergeIn also locks this object, then
        // the argument.
        synchronized (tri) {
            tri.minTime = minTime;
            tri.maxTime = maxTime;
            tri.avgTime = avgTime;
            tri.lastTime = lastTime;
            tri.instances = instances;
            tri.totalTime = totalTime;
            tri.stepsPerSecond = stepsPerSecond;
            tri.startTime = startTime;
            tri.S = S;
            tri.pskKey = null; // not expected to use this
            tri.totalCycles = totalCycles;
            tri.testEnds = testEnds;
            tri.testFails = testFails;
            tri.nodeExecCount = nodeExecCount;
            tri.nodeFails = nodeFails;
        }
        return tri;
    }
    
    /**
     * For merging a TRI into this so we can get a cumulative for these steps.
     * 
     * @param tri given
     */
    public synchronized void mergeIn(TestRunInfo tri) {
        synchronized (tri) {
            minTime = Math.min(minTime, tri.minTime);
            maxTime = Math.max(maxTime, tri.maxTime);
            instances += tri.instances;
            totalTime += tri.totalTime;
            stepsPerSecond += tri.stepsPerSecond;
            // A side that never started (startTime of 0) is skipped, so the other side's start is kept.
            if (startTime == 0 || (tri.startTime != 0 && tri.startTime < startTime)) startTime = tri.startTime;
            lastTime = tri.lastTime;
            // combine sums of squares including the between-mean term (counts not yet merged here)
            double meanDelta = tri.avgTime - avgTime;
            double nThis = nodeExecCount, nThat = tri.nodeExecCount;
            S += tri.S + ((nThis + nThat) > 0 ? meanDelta * meanDelta * nThis * nThat / (nThis + nThat) : 0.0);
            totalCycles += tri.totalCycles;
            testEnds += tri.testEnds;
            testFails += tri.testFails;
            nodeExecCount += tri.nodeExecCount;
            nodeFails += tri.nodeFails;

            // since we can't aggregate avg times recompute:
            avgTime = (totalTime * 1.0)/(Math.max(1, nodeExecCount) * 1.0);
        }
    }

    // operational attributes access
    //

    public synchronized String testKey() { return testKey; }
    public synchronized int getTotalCycles() { return totalCycles; }
    public synchronized int getCyclesEndedNormal() { return testEnds; }
    public synchronized int getCyclesEndedFailed() { return testFails; }
    public synchronized void nodeFailed() { nodeFails++; }
    public synchronized int getNodeFails() { return nodeFails; }
    public synchronized int getNodeExecs() { return nodeExecCount; }
    
    // monitor attributes
    //

    public synchronized int getInstances() { return Math.max(0, instances); }
    public synchronized long getTotalTime() { return totalTime; }
    
    public synchronized int getAvgTime() {
        if (nodeExecCount==0) return 0;
        return new Double(avgTime).intValue();
    }

    public synchronized int getMinTime() { 
        // With no executions, min and max still hold their MAX_VALUE and MIN_VALUE sentinels, so 0
        // is reported instead.
        if (nodeExecCount==0) return 0;
        return minTime; 
    }
    
    public synchronized int getMaxTime() { 
        if (nodeExecCount==0) return 0;
        return maxTime; 
    }
    
    public synchronized int getLastTime() {
        return lastTime;
    }
    
    /** simple variance is s/(N-1) */
    public synchronized double getVarianceTime() {
        // The sample variance needs at least two executions. Otherwise it is reported as 0.
        if (nodeExecCount<=1) return 0.0;
        return S/(nodeExecCount-1);
    }

    /** simple std dev is sqrt(var)*/
    public synchronized double getStdDevTime() {
        if (nodeExecCount<=1) return 0.0;
        return Math.sqrt(getVarianceTime());
    }
    
    /** steps per second since the first instance start */
    public synchronized double getStepsPerSecond() { return stepsPerSecond; }
    
    /** key used by Perfmon */
    public synchronized Serializable getPSKKey() { return pskKey; }
    public synchronized void setPSKKey(Serializable k) { pskKey = k; }
    
    //
    // below are for PerfmonStatKeeper to call
    //

    /** a beginning of a test instance */
    synchronized void instanceStart() {
        // The clock starts at the first instance only; later starts leave the rate's time base
        // alone.
        if (startTime == 0) startTime = System.currentTimeMillis();
        instances++;
        update();
    }
    
    /** an end, must come after a start */
    synchronized void instanceEnd(boolean normal) {
        totalCycles++;
        instances--;
        if (normal) testEnds++;
        else testFails++;
        update();
    }

    /** a node execution */
    synchronized void nodeExecTime(int thisTime) {
        lastTime = thisTime;
        nodeExecCount++;
        totalTime += thisTime;
        minTime = Math.min(minTime, thisTime);
        maxTime = Math.max(maxTime, thisTime);
        
        // Knuth calls for tracking variance
        double delta = thisTime - avgTime;
        // Welford's running update: with times 10 then 20, avgTime goes 10 then 15, and S goes 0
        // then 50, which gives a variance of 50/(2-1).
        avgTime += delta / nodeExecCount;
        S += delta * (thisTime - avgTime);
        
        // compute steps per second
        long millisWeHaveBeenRunning = System.currentTimeMillis() - startTime;
        double secondsWeHaveBeenRunning = ((double) millisWeHaveBeenRunning) / 1000.;
        // Clamped to at least one second so early steps don't produce a huge or infinite rate. For
        // example, 5 steps in 0.2 s report 5.0.
        secondsWeHaveBeenRunning = Math.max(1, secondsWeHaveBeenRunning);
        stepsPerSecond = (nodeExecCount * 1.0) / secondsWeHaveBeenRunning;
        countStepThisSecond();
        
        update();
        if (logger.isDebugEnabled()) logger.debug(_toString());
    }

    /** update perfmon */
    synchronized void update() {
        if (psk != null) psk.setTestStats(this);
    }
    
    /** call to update perfmon that we are done */
    public synchronized void testEnded() {
        if (psk != null) psk.removeTestInstance(this);
    }

    /** a virtual user (instance) started; the clock starts at the first one */
    public synchronized void instanceStarted() {
        if (startTime == 0) startTime = System.currentTimeMillis();
        instances++;
        update();
    }

    /** a virtual user (instance) ended, must come after instanceStarted */
    public synchronized void instanceEnded() {
        instances--;
        update();
    }

    /** a test cycle started; the clock starts at the first one if no instance started it */
    public synchronized void testStarted() {
        if (startTime == 0) startTime = System.currentTimeMillis();
        update();
    }

    /** a test cycle ended, normally or failed/cancelled */
    public synchronized void testEnded(boolean normal) {
        totalCycles++;
        if (normal) testEnds++;
        else testFails++;
        update();
    }

    /** completed cycles per second since the clock started (at least one second) */
    public synchronized double getCyclesPerSecond() {
        if (startTime == 0) return 0.0;
        double seconds = Math.max(1, (System.currentTimeMillis() - startTime) / 1000.);
        return totalCycles / seconds;
    }

    /** steps executed in the last whole second of the clock */
    public synchronized double getStepsLastSecond() {
        long nowSecond = System.currentTimeMillis() / 1000;
        if (nowSecond == stepSecond) return prevSecondSteps;
        if (nowSecond == stepSecond + 1) return stepSecondSteps;
        return 0.0;
    }

    /** counts a step into the per-second buckets read by getStepsLastSecond */
    private void countStepThisSecond() {
        long nowSecond = System.currentTimeMillis() / 1000;
        if (nowSecond != stepSecond) {
            prevSecondSteps = (nowSecond == stepSecond + 1) ? stepSecondSteps : 0;
            stepSecond = nowSecond;
            stepSecondSteps = 0;
        }
        stepSecondSteps++;
    }

    public synchronized long getStartTime() { return startTime; }
    
    // misc api
    //
    
    /**
     * more or less a summary
     */
    public String status() {
        StringBuilder sb = new StringBuilder(256);
        DecimalFormat df = new DecimalFormat(TRIMetricCollector.DECIMAL_FORMAT_STRING);
        
        sb.append("TestRun Info for ").append(testKey);
        sb.append(": avgNodeTime (ms) = ").append((int)avgTime); // show a bit less precision
        sb.append(", instances = ").append(instances);
        sb.append(", cycles = ").append(totalCycles);
        sb.append(", failed = ").append(testFails);
        sb.append(", steps = ").append(nodeExecCount);
        sb.append(", steps/sec = ").append(df.format(stepsPerSecond));
        
        return sb.toString();
    }

    /** 
     * just a call to status()
     * 
     * status reflects this instance
     */
    public String toString() {
        return status();
    }
    
    /** hashcode() */
    public int hashCode() {
        // Hashing and equality use only testKey, so all unbound instances (key null) are equal to
        // one another.
        return (testKey != null ? testKey.hashCode() : 0);
    }
    
    /**
     * equals() if same run subset, i.e., would map to the same key.
     * 
     * TestRunInfo instances representing the same Test will be 
     * equivalent.
     * 
     * @see testKey()
     */
    public synchronized boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final TestRunInfo that = (TestRunInfo) o;

        if (testKey != null ? !testKey.equals(that.testKey) : that.testKey != null) return false;

        return true;
    }
    
    /** 
     * full dump of all fields of this instance
     */
    public String _toString() {
        return "TestRunInfo [" + System.identityHashCode(this) + "]{" +
                "testKey='" + testKey + '\'' +
                ", minTime=" + minTime +
                ", maxTime=" + maxTime +
                ", avgTime=" + avgTime +
                ", lastTime=" + lastTime +
                ", instances=" + instances +
                ", totalTime=" + totalTime +
                ", S=" + S +
                ", stepsPerSecond=" + stepsPerSecond +
                ", startTime=" + startTime +
                ", totalCycles=" + totalCycles +
                ", testEnds=" + testEnds +
                ", testFails=" + testFails +
                ", nodeExecCount=" + nodeExecCount +
                ", nodeFails=" + nodeFails +
                ", pskKey=" + pskKey +
                ", psk=" + psk +
                '}';
    }
}

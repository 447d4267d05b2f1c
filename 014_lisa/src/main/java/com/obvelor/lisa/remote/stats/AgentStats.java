/*
 * Samples the agent's own JVM once per sampling interval on a low-priority daemon thread. The
 * eagerly created singleton starts that thread, and the samples become alarm flags, periodic
 * statistics frames and a one-time deadlock report. The thread keeps a rolling history of
 * cumulative process CPU time, which it shares with isIdle under a lock, and works from
 * per-interval deltas of GC, exception and message counters. The GC, heap and CPU alarms fire only
 * after a value stays over its threshold for a set number of consecutive intervals. Thresholds are
 * read from Rules at construction, and each setter writes its new value back as an agent property.
 * The same loop also starts transaction dispatching once the process is idle or a delay has
 * passed.
 */
package com.obvelor.lisa.remote.stats;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.instrument.ColdSwapper;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.FileDispatcher;
import com.obvelor.lisa.remote.transactions.dispatchers.SocketDispatcher;
import com.obvelor.lisa.remote.transactions.interceptors.ExceptionInterceptor;
import com.obvelor.lisa.remote.utils.ClassLookupHook;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.VersionUtils;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Gathers process level stats such as cpu, heap and gc usage, raises the matching alarms and reports deadlocks
 */
public final class AgentStats {

    /**
     * Prefix for continuation lines in the thread dump built by printThreadInfo, printThread and
     * printLockInfo.
     */
    private static final String INDENT = "    ";
    /**
     * Falls back to CRLF when the line.separator property is absent.
     */
    private static final String CR = System.getProperty("line.separator", "\r\n");

    /**
     * Number of CPU-time samples kept, so isIdle looks back over MEMORY - 1 completed intervals
     * plus the open one.
     */
    private final int MEMORY = 5;
    /**
     * Sorted map exposed through getStackTraces; nothing in this class adds entries to it.
     */
    private final Map m_stackTraces = new TreeMap();
    private long m_startupCpuTime = 0;
    /**
     * Cumulative process CPU time in milliseconds, newest first: index 0 is the latest sample and
     * each loop shifts older values toward the end. Slots not yet filled hold 0. The stats thread
     * and isIdle both lock on this array.
     */
    private final long[] m_cpuTimes = new long[MEMORY];
    private int m_samplingInterval = Rules.getInt("STATS_SAMPLING_INTERVAL", 1000); // in ms
    private int m_transactionAutoStartDelay = Rules.getInt("TRANSACTION_AUTO_START_MAX_DELAY", 60 * 1000);

    private boolean m_transactionAutoStart = Rules.getBoolean("TRANSACTION_AUTO_START", true);

    private double m_cpuIdleThreshold = Rules.getDouble("STATS_CPU_IDLE_THRESHOLD", 0.05);
    /**
     * Reads the same Rules key as m_cpuIdleThreshold, so the 1000.0 default applies only when that
     * key is unset.
     */
    private double m_ioIdleThreshold = Rules.getDouble("STATS_CPU_IDLE_THRESHOLD", 1000.0);

    private boolean m_deadlockMonitorEnabled = Rules.getBoolean("DEADLOCK_MONITOR_ENABLED", true);

    private boolean m_noStats = Rules.getBoolean("STATS_DISABLED", false);

    /**
     * Set once a deadlock is reported; after that the loop performs no further deadlock checks.
     */
    private boolean m_deadlockFound = false;

    private boolean m_disabled = false;

    /**
     * Volatile because the stats thread sets it and other threads read it through isPFReady; it
     * becomes true from the third connected iteration on.
     */
    private volatile boolean m_pfReady = false;

    private int m_cpuPercentAlarmThreshold = Rules.getInt("STATS_ALARM_THRESHOLD_CPU", 80);
    private int m_cpuPercentAlarmThresholdNumIntervals = Rules.getInt("STATS_ALARM_THRESHOLD_CPU_NUM_INTERVALS", 5);
    private int m_gcPercentAlarmThreshold = Rules.getInt("STATS_ALARM_THRESHOLD_GC", 30);
    private int m_gcPercentAlarmThresholdNumIntervals = Rules.getInt("STATS_ALARM_THRESHOLD_GC_NUM_INTERVALS", 3);
    private int m_heapPercentAlarmThreshold = Rules.getInt("STATS_ALARM_THRESHOLD_HEAP", 95);
    private int m_heapPercentAlarmThresholdNumIntervals = Rules.getInt("STATS_ALARM_THRESHOLD_HEAP_NUM_INTERVALS", 10);
    private int m_exceptionsPerSecondAlarm = Rules.getInt("STATS_ALARM_THRESHOLD_EXCEPTIONS_PER_SECOND", 250);
    private int m_permgenPercentAlarmThreshold = Rules.getInt("STATS_ALARM_THRESHOLD_PERMGEN", 90);
    private int m_msgsPerIntervalAlarm = Rules.getInt("STATS_ALARM_THRESHOLD_MESSAGES_PER_INTERVAL", 20);

    /**
     * Created during class initialization, so the stats thread starts as soon as this class is
     * first used.
     */
    private static AgentStats s_instance = new AgentStats();

    public static AgentStats getInstance() {
        return s_instance;
    }

    /**
     * The validating setters run first. An out-of-range threshold read from Rules makes the
     * constructor throw IllegalArgumentException, which fails class initialization and means the
     * thread is never started.
     */
    private AgentStats() {
        setCpuAlarmThresholdPercent(m_cpuPercentAlarmThreshold);
        setGcAlarmThresholdPercent(m_gcPercentAlarmThreshold);
        setHeapAlarmThresholdPercent(m_heapPercentAlarmThreshold);
        setGcPercentAlarmThresholdNumIntervals(m_gcPercentAlarmThresholdNumIntervals);
        setCpuPercentAlarmThresholdNumIntervals(m_cpuPercentAlarmThresholdNumIntervals);

        // m_statsThread is a field initializer, so it is already built here even though it is
        // declared further down. As a daemon thread it does not keep the JVM alive.
        m_statsThread.setDaemon(true);
        m_statsThread.setName("Stats Gathering Thread");
        m_statsThread.setPriority(Thread.MIN_PRIORITY);
        m_statsThread.start();
    }

    /**
     * Static because callers may not hold the instance. While disabled, the loop still sleeps and
     * counts iterations but takes no CPU samples, so the history seen by isIdle stops changing.
     */
    public static void setDisabled(boolean disable) {
        s_instance.m_disabled = disable;
    }

    public void setAutoStart(boolean autoStart) {
        // The assignment inside the argument updates the field and stores the same value as an
        // agent property in one step.
        Rules.setAgentProperty("TRANSACTION_AUTO_START", m_transactionAutoStart = autoStart);
    }

    public void setAutoStartMaxDelay(int delay) {
        Rules.setAgentProperty("TRANSACTION_AUTO_START_MAX_DELAY", m_transactionAutoStartDelay = delay);
    }

    public void setSamplingInterval(int interval) {
        Rules.setAgentProperty("STATS_SAMPLING_INTERVAL", m_samplingInterval = interval);
    }

    public void setCpuIdleThreshold(double threshold) {
        Rules.setAgentProperty("STATS_CPU_IDLE_THRESHOLD", m_cpuIdleThreshold = threshold);
    }

    /**
     * 
     * @param threshold
     *            in percent (1-100)
     */
    public void setGcAlarmThresholdPercent(int threshold) {
        // Range check rejects 0 and values over 100 before either the field or the agent property
        // is changed.
        if (threshold < 1 || threshold > 100) {
            throw new IllegalArgumentException("GC alarm threshold needs to be between 1 and 100 inclusive : " + threshold);
        }
        Rules.setAgentProperty("STATS_ALARM_THRESHOLD_GC", m_gcPercentAlarmThreshold = threshold);
    }

    /**
     * 
     * @param threshold
     *            in percent (1-100)
     */
    public void setHeapAlarmThresholdPercent(int threshold) {
        if (threshold < 1 || threshold > 100) {
            throw new IllegalArgumentException("Heap alarm threshold needs to be between 1 and 100 inclusive : " + threshold);
        }
        Rules.setAgentProperty("STATS_ALARM_THRESHOLD_HEAP", m_heapPercentAlarmThreshold = threshold);
    }

    /**
     * 
     * @param threshold
     *            in percent (1-100)
     */
    public void setCpuAlarmThresholdPercent(int threshold) {
        if (threshold < 1 || threshold > 100) {
            throw new IllegalArgumentException("CPU alarm threshold needs to be between 1 and 100 inclusive : " + threshold);
        }
        Rules.setAgentProperty("STATS_ALARM_THRESHOLD_CPU", m_cpuPercentAlarmThreshold = threshold);
    }

    /**
     * 
     * @param threshold
     *            number of consecutive intervals over the CPU threshold before the CPU alarm is set
     */
    public void setCpuPercentAlarmThresholdNumIntervals(int threshold) {
        // No range check here; a value of 0 or less makes the CPU alarm true on every connected
        // interval, because the comparison is count >= threshold.
        Rules.setAgentProperty("STATS_ALARM_THRESHOLD_CPU_NUM_INTERVALS", m_cpuPercentAlarmThresholdNumIntervals = threshold);
    }

    /**
     * 
     * @param threshold
     *            number of messages sent to server per interval to trip an alarm for transmission flooding
     */
    public void setMessagesPerIntervalAlarmThreshold(int threshold) {
        Rules.setAgentProperty("STATS_ALARM_THRESHOLD_MESSAGES_PER_INTERVAL", m_msgsPerIntervalAlarm = threshold);
    }

    /**
     * 
     * @param threshold
     *            number of consecutive intervals over the GC threshold before the GC alarm is set
     */
    public void setGcPercentAlarmThresholdNumIntervals(int threshold) {
        Rules.setAgentProperty("STATS_ALARM_THRESHOLD_GC_NUM_INTERVALS", m_gcPercentAlarmThresholdNumIntervals = threshold);
    }

    public void setIoIdleThreshold(int threshold) {
        // Writes the int into the double field and stores it under the CPU idle key.
        Rules.setAgentProperty("STATS_CPU_IDLE_THRESHOLD", m_ioIdleThreshold = threshold);
    }

    public void enableDeadlockMonitor(boolean enable) {
        m_deadlockMonitorEnabled = enable;
    }

    public boolean isPFReady() {
        return m_pfReady;
    }

    public long getStartupCpuTime() {
        return m_startupCpuTime;
    }

    public Map getStackTraces() {
        return m_stackTraces;
    }

    /**
     * Runtimes with minor version 4 or lower lack the management beans, so this and the related
     * getters return 0 there.
     */
    public int getLoadedClassCount() {
        if (VersionUtils.getMinorVersion() > 4) {
            return ManagementFactory.getClassLoadingMXBean().getLoadedClassCount();
        }
        return 0;
    }

    public long getTotalCompilationTime() {
        if (VersionUtils.getMinorVersion() > 4) {
            return ManagementFactory.getCompilationMXBean().getTotalCompilationTime();
        }
        return 0;
    }

    public long getCollectionCount() {
        long count = 0;
        if (VersionUtils.getMinorVersion() > 4) {
            // Sums collection counts across every collector bean, for example young and old
            // generation collectors together.
            for (Iterator i = ManagementFactory.getGarbageCollectorMXBeans().iterator(); i.hasNext();) {
                count += ((GarbageCollectorMXBean) i.next()).getCollectionCount();
            }
        }
        return count;
    }

    public long getCollectionTime() {
        long time = 0;
        if (VersionUtils.getMinorVersion() > 4) {
            for (Iterator i = ManagementFactory.getGarbageCollectorMXBeans().iterator(); i.hasNext();) {
                time += ((GarbageCollectorMXBean) i.next()).getCollectionTime();
            }
        }
        return time;
    }

    /**
     * Returns the CPU usage of the last sampling interval (difference between index 0 and 1), as a whole percentage
     * clamped to the range [0, 100].
     * 
     * @return percent 0-100
     */
    public long getCurrentCPUUsage() {
        // Integer arithmetic on the last completed interval. With a 1000 ms interval and samples
        // of 5300 and 4800 ms, 100 * 500 / 1000 gives 50. CPU time used on several cores can push
        // the result above 100, and a shrinking value can push it below 0, so both ends are
        // clamped.
        return Math.min(100, Math.max(0, 100 * (m_cpuTimes[0] - m_cpuTimes[1]) / m_samplingInterval));
    }

    /**
     * Uses the default idle threshold
     */
    public boolean isIdle() {
        // The default is a fraction of the interval, 0.05, meaning 5 percent, not 5.
        return isIdle(m_cpuIdleThreshold);
    }

    /**
     * Test if the Agent process has not had much CPU cycles allocated to it for a while (m_samplingInterval * m_cpuTimes.length), by
     * looking at the differences in CPU time over each sampling interval
     * 
     * @param thresholdPercent
     */
    public boolean isIdle(double thresholdPercent) {
        // The CPU time comes in nanoseconds and is divided down to milliseconds to match the
        // stored samples. This sample is compared against index 0 to cover the interval still in
        // progress.
        long newCpuTime = Agent.getInstance().getProcessCpuTime() / 1000000;
        // The threshold is in milliseconds per interval; 0.05 times 1000 ms gives 50 ms of CPU
        // allowed per interval.
        long threshold = (long) (thresholdPercent * m_samplingInterval);

        synchronized (m_cpuTimes) {
            // Any interval, whether the open one or the four stored ones, that used more than the
            // threshold makes the result false. Early on, an unfilled zero slot makes the
            // difference equal the whole cumulative CPU time.
            if (newCpuTime - m_cpuTimes[0] > threshold) {
                return false;
            }
            for (int i = 0; i < m_cpuTimes.length - 1; ++i) {
                if (m_cpuTimes[i] - m_cpuTimes[i + 1] > threshold) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Waits for the Agent's VM to become idle or maxWait to pass, whichever happens first.
     * 
     * @param maxWait
     */
    public boolean waitForIdle(long maxWait) {
        return waitForIdle(m_cpuIdleThreshold, maxWait);
    }

    public boolean waitForIdle(double thresholdPercent, long maxWait) {
        long start = System.currentTimeMillis();
        // Calls isIdle back to back with no pause between checks until it reports idle or maxWait
        // milliseconds have passed. A maxWait of 0 or less returns false at once.
        while (System.currentTimeMillis() - start < maxWait) {
            if (isIdle(thresholdPercent)) {
                return true;
            }
        }

        return false;
    }

    private final Thread m_statsThread = new Thread() {

        public void run() {
            try {
                // Runs the whole sampling loop inside doPrivileged, so management bean and
                // property access is checked against this code's own permissions rather than the
                // callers' on the stack.
                AccessController.doPrivileged(new PrivilegedExceptionAction() {

                    public Object run() {
                        m_startupCpuTime = Agent.getInstance().getProcessCpuTime() / 1000000; // startup cpu time in ms
                        // Seeds the newest slot so that the first interval difference is measured
                        // from startup instead of from zero.
                        m_cpuTimes[0] = m_startupCpuTime;
                        long lastGcCount = getCollectionCount();
                        long lastGcTime = getCollectionTime();
                        // Converted to seconds and then compared with the loop counter. This
                        // treats one iteration as one second, which matches the default 1000 ms
                        // sampling interval.
                        int transactionAutoStartDelay = m_transactionAutoStartDelay / 1000;
                        long totalNumExceptionsPrinted = ExceptionInterceptor.getExceptionPrintedCount();

                        int numIntervalsGcOver = 0; // number of consecutive intervals for which gc exceeded limit
                        int numIntervalsCpuOver = 0; // number of consecutive intervals for which cpu exceeded limit
                        int numIntervalsHeapOver = 0; // number of consecutive intervals for which heap exceeded limit
                        long lastMsgSendCount = JMSAgentClient.getMsgSendCount();

                        int loopIteration = 0;
                        // The loop runs for the life of the process unless the agent is in service
                        // mode, in which case no sampling takes place at all.
                        while (!Agent.getInstance().isService()) {
                            if (!Agent.DEACTIVATED && !m_disabled) {
                                try {
                                    if (m_deadlockMonitorEnabled && !m_deadlockFound && (VersionUtils.getMinorVersion() > 4)) {
                                        // Deadlock detection runs on iterations 0, 10, 20 and so
                                        // on. Once a deadlock is found it stops for good, because
                                        // m_deadlockFound is never reset.
                                        if ((loopIteration % 10) == 0) {
                                            doDeadlockProcessing();
                                        }
                                    }

                                    long now = System.currentTimeMillis();
                                    long cpuTime = Agent.getInstance().getProcessCpuTime() / 1000000;

                                    synchronized (m_cpuTimes) {
                                        // Shifts the history one place toward older slots,
                                        // dropping the oldest value, before storing the newest
                                        // sample at index 0.
                                        for (int i = m_cpuTimes.length - 1; i > 0; --i) {
                                            m_cpuTimes[i] = m_cpuTimes[i - 1];
                                        }
                                        m_cpuTimes[0] = cpuTime; // tracks process cpu time so far
                                    }

                                    // Every alarm and every counter baseline below is updated only
                                    // while connected. After a disconnected spell, the first
                                    // connected interval therefore counts all GC, exceptions and
                                    // messages since the last connected one.
                                    if (JMSAgentClient.isConnected()) {
                                        long inbound = SocketDispatcher.getInboundBytes() + FileDispatcher.getInboundBytes();
                                        long outbound = SocketDispatcher.getOutboundBytes() + FileDispatcher.getOutboundBytes();
                                        SocketDispatcher.resetBytes();

                                        long gcCount = getCollectionCount() - lastGcCount;
                                        long gcTime = getCollectionTime() - lastGcTime;
                                        // Adding the delta back moves the baseline to the current
                                        // total for the next interval.
                                        lastGcCount += gcCount;
                                        lastGcTime += gcTime;

                                        // With a 1000 ms interval and a 30 percent threshold, more
                                        // than 300 ms of GC time in one interval counts as over.
                                        boolean isOverGcLimit = gcTime > (m_samplingInterval * m_gcPercentAlarmThreshold * .01);
                                        // Any interval under the limit resets the streak, so the
                                        // GC alarm needs consecutive intervals over the limit, 3
                                        // by default.
                                        numIntervalsGcOver = isOverGcLimit ? numIntervalsGcOver + 1 : 0;

                                        AgentInfo2.setGCThrashing(numIntervalsGcOver >= m_gcPercentAlarmThresholdNumIntervals);

                                        // These Runtime values are the fallback for older
                                        // runtimes; on newer ones the memory bean values replace
                                        // them.
                                        long currentHeap = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                                        long maxHeap = Runtime.getRuntime().totalMemory();
                                        long currentPermGen = 0;
                                        long currentPermGenPercent = 0;
                                        long currentNonHeap = 0;

                                        if (VersionUtils.getMinorVersion() > 4) {
                                            currentHeap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
                                            maxHeap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
                                            currentNonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getUsed();
                                            MemoryUsage mu = null;

                                            List list = ManagementFactory.getMemoryPoolMXBeans();
                                            for (Iterator i = list.iterator(); i.hasNext();) {
                                                MemoryPoolMXBean mx = (MemoryPoolMXBean) i.next();
                                                // Takes the first memory pool whose lower-cased name
                                                // contains "perm gen"; if no pool matches, the perm
                                                // gen values stay 0 and that alarm is left
                                                // unchanged.
                                                if (mx.getName().toLowerCase().contains("perm gen")) {
                                                    mu = mx.getUsage();
                                                    break;
                                                }
                                            }
                                            if (mu != null) {
                                                currentPermGen = mu.getUsed();
                                                currentPermGenPercent = (int) ((currentPermGen * 1.0) / (mu.getMax() * 1.0) * 100.0);
                                                // Unlike the heap alarm, this one is set from a
                                                // single sample with no consecutive-interval count.
                                                // For example, 92 percent used against a threshold
                                                // of 90 raises it.
                                                AgentInfo2.setOOMPermGen(currentPermGenPercent > m_permgenPercentAlarmThreshold);
                                            }
                                        }

                                        AgentInfo2.setOOMHeap(numIntervalsHeapOver >= m_heapPercentAlarmThresholdNumIntervals);
                                        // For example, 960 MB used of a 1000 MB maximum gives 96
                                        // percent, which is over the default 95. The streak must
                                        // then reach 10 intervals to raise the out-of-memory heap
                                        // alarm.
                                        int currentHeapPercent = (int) ((currentHeap * 1.0) / (maxHeap * 1.0) * 100.0);
                                        boolean isOverHeapLimit = currentHeapPercent > m_heapPercentAlarmThreshold;
                                        numIntervalsHeapOver = isOverHeapLimit ? numIntervalsHeapOver + 1 : 0;
                                        AgentInfo2.setOOMHeap(numIntervalsHeapOver >= m_heapPercentAlarmThresholdNumIntervals);

                                        long thisIntervalCPUTime = m_cpuTimes[0] - m_cpuTimes[1];
                                        // Divides by the processor count so the threshold is per
                                        // core. On 4 cores, 3600 ms of CPU in a 1000 ms interval
                                        // gives 900, which is over the default limit of 800.
                                        long perCpu = thisIntervalCPUTime / Runtime.getRuntime().availableProcessors();
                                        boolean isOverCpuLimit = perCpu > (m_samplingInterval * m_cpuPercentAlarmThreshold * .01);
                                        numIntervalsCpuOver = isOverCpuLimit ? numIntervalsCpuOver + 1 : 0;

                                        AgentInfo2.setCPUThrashing(numIntervalsCpuOver >= m_cpuPercentAlarmThresholdNumIntervals);

                                        long exceptionsPrintedThisInterval = ExceptionInterceptor.getExceptionPrintedCount() - totalNumExceptionsPrinted;
                                        // Converts the interval's count to a rate. For example,
                                        // 300 exceptions in a 1000 ms interval gives 300 per
                                        // second, over the default 250. The alarm is reset in the
                                        // first interval that falls back under the limit.
                                        double exceptionsPerSecond = (exceptionsPrintedThisInterval * 1.0) / ((m_samplingInterval * 1.0) / 1000);
                                        AgentInfo2.setExceptionThrashing(exceptionsPerSecond > m_exceptionsPerSecondAlarm);
                                        totalNumExceptionsPrinted += exceptionsPrintedThisInterval;

                                        long msgCount = JMSAgentClient.getMsgSendCount();
                                        long msgSendsThisInterval = msgCount - lastMsgSendCount;
                                        lastMsgSendCount = msgCount;
                                        // Raised for any single interval with more than the
                                        // threshold of sends, 20 by default.
                                        AgentInfo2.setFlooding(msgSendsThisInterval > m_msgsPerIntervalAlarm);
                                        // Iterations 0 and 1 only update alarms. Readiness and
                                        // statistics frames begin from iteration 2, and only while
                                        // connected.
                                        if (loopIteration > 1) {
                                            m_pfReady = true;
                                            if (!m_noStats) {
                                                StatsFrame frame = new StatsFrame(Agent.getInstance().getGuid(), now, getCurrentCPUUsage(), currentHeap, currentNonHeap, inbound, outbound, gcCount, gcTime);
                                                frame.setPid(Agent.getInstance().getVMPid());
                                                JMSAgentClient.sendStatistics(frame);
                                            }
                                        }
                                    }

                                    // autostart before the max delay if the process is idle (under 20% cpu), otherwise once the delay is reached
                                    if (m_transactionAutoStart
                                            && (((loopIteration < transactionAutoStartDelay) && isIdle(.2)) || (loopIteration == transactionAutoStartDelay))) {
                                        // May be called on every idle iteration before the delay
                                        // as well as at the delay itself.
                                        TransactionDispatcher.startDispatching();
                                    }

                                    // After 60 iterations, dump on out-of-memory is turned on
                                    // unless the DUMP_ON_OOME rule is false or it is already
                                    // enabled.
                                    if (loopIteration == 60) {
                                        if (Rules.getBoolean("DUMP_ON_OOME", true) && !(Agent.getInstance().isDumpOnOOME())) {
                                            Agent.getInstance().setDumpOnOOME(true);
                                        }
                                    }

                                } catch (Exception e) {
                                    // Logging here and carrying on keeps one failed sample from
                                    // ending the loop; the sleep and counter increment still run.
                                    Log.getLogger().error("AgentStats loop", e);
                                }
                            }

                            // Sleeps for the interval as it stands at this moment, so changes made
                            // through setSamplingInterval take effect on the next pass.
                            ThreadUtils.sleep(m_samplingInterval);
                            loopIteration++;
                        }

                        return null;
                    }

                    private void doDeadlockProcessing() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
                        // Returns null when no thread is deadlocked on a monitor, and that case is
                        // covered by the check below.
                        long[] deadlocks = ManagementFactory.getThreadMXBean().findMonitorDeadlockedThreads();
                        if (deadlocks != null && deadlocks.length > 0) {
                            m_deadlockFound = true;
                            AgentInfo2.setDeadlocked(true);

                            StringBuffer dump = new StringBuffer();
                            ThreadMXBean tmx = ManagementFactory.getThreadMXBean();

                            // The newer thread-dump calls are reached through reflection, so this
                            // code still loads and runs on runtimes that lack them. This branch
                            // dumps every live thread, not only the deadlocked ones.
                            if (VersionUtils.getMinorVersion() > 5) {
                                Method tmDumpAllThreads = ThreadMXBean.class.getMethod("dumpAllThreads", new Class[] { Boolean.TYPE, Boolean.TYPE });
                                Method tiGetLockedSynchronizers = ThreadInfo.class.getMethod("getLockedSynchronizers");
                                ThreadInfo[] ti = (ThreadInfo[]) tmDumpAllThreads.invoke(tmx, new Object[] { Boolean.TRUE, Boolean.TRUE });
                                for (int i = 0; i < ti.length; i++) {
                                    printThreadInfo(dump, ti[i]);
                                    printLockInfo(dump, (LockInfo[]) tiGetLockedSynchronizers.invoke(ti[i]));
                                }
                            } else {
                                // On older runtimes, only the deadlocked threads are described,
                                // each with the lock it waits on, that lock's owner and its full
                                // stack.
                                ThreadInfo[] ti = tmx.getThreadInfo(deadlocks, Integer.MAX_VALUE);
                                for (int i = 0; i < ti.length; i++) {
                                    dump.append(ti[i].getThreadName()).append(" is locked by ").append(ti[i].getLockName()).append(" owned by ").append(ti[i].getLockOwnerName()).append(
                                            "\r\n");
                                    dump.append(ThreadUtils.printStackTrace(ti[i].getStackTrace())).append("\r\n");
                                }
                            }
                            Log.getLogger().error("A deadlock involving the following threads was detected:\r\n" + dump);
                            Log.getLogger().error("Last loaded class: " + ColdSwapper.getInstance().getLastLoaded());
                            Log.getLogger().error("Last inspected class: " + ColdSwapper.getInstance().getLastInspected());
                            Log.getLogger().error("Last bytecode lookup class: " + ClassLookupHook.getLastStreamLookup());
                            if (Rules.getBoolean("MONITOR_CLASSLOAD_THREADS", false)) {
                                // more diagnostics 
                                Map csmap = ColdSwapper.getInstance().getLastMonitored();
                                Map clhmap = ClassLookupHook.getLastMonitored();
                                // Keyed by thread name, so two threads with the same name keep
                                // only the last class seen.
                                Map csmapNames = new HashMap();
                                Log.getLogger().error("=========================");
                                Log.getLogger().error("Last inspected by thread:");
                                for (Iterator i = csmap.entrySet().iterator(); i.hasNext();) {
                                    Entry e = (Entry) i.next();
                                    Thread t = (Thread) e.getKey();
                                    String cname = (String) e.getValue();
                                    csmapNames.put(t.getName(), cname);
                                    Log.getLogger().error(t.getName() + ": " + cname);
                                }
                                Log.getLogger().error("=========================");
                                Log.getLogger().error("Last lookup by thread:");
                                for (Iterator i = clhmap.entrySet().iterator(); i.hasNext();) {
                                    Entry e = (Entry) i.next();
                                    Thread t = (Thread) e.getKey();
                                    String cname = (String) e.getValue();
                                    Log.getLogger().error(t.getName() + ": " + cname);
                                }
                                Log.getLogger().error("=========================");
                                Log.getLogger().error("Suggested excludes:");
                                ThreadInfo[] ti = tmx.getThreadInfo(deadlocks, Integer.MAX_VALUE);
                                for (int i = 0; i < ti.length; i++) {
                                    // Only deadlocked threads that also appear in the
                                    // last-inspected map can get a suggestion.
                                    if (csmapNames.containsKey(ti[i].getThreadName())) {
                                        boolean inAgent = false;
                                        StackTraceElement[] trace = ti[i].getStackTrace();
                                        for (int j = 0; j < trace.length; j++) {
                                            // Only deadlocked threads with a frame in a com.obvelor
                                            // class give an exclude suggestion.
                                            if (trace[j].getClassName().startsWith("com.obvelor.")) {
                                                inAgent = true;
                                                break;
                                            }
                                        }
                                        if (inAgent) {
                                            String cname = (String) csmapNames.get(ti[i].getThreadName());
                                            // Turns a class name into a package wildcard: a.b.C
                                            // becomes a.b.**. A name with no dot is printed
                                            // unchanged.
                                            if (cname.indexOf(".") != -1) {
                                                cname = cname.substring(0, cname.lastIndexOf('.')) + ".**";
                                            }
                                            Log.getLogger().error(cname);
                                        }
                                    }
                                }
                            } else {
                                Log.getLogger().error("For full diagnostics, please set the agent property lisa.agent.monitor.classload.threads to true.");
                            }
                        }
                    }
                });
            } catch (PrivilegedActionException e) {
                // Reached only if the privileged action throws a checked exception. An unchecked
                // exception instead ends the thread without this log entry.
                Log.getLogger().error("AgentStats loop", e);
            }
        }
    };

    /**
     * Appends the thread header, then one "at" line per stack frame, each followed by the monitors
     * locked at that frame's depth. If getLockedMonitors cannot be found, the exception is raised
     * before the loop, so only the header and a blank line are written.
     */
    private void printThreadInfo(StringBuffer sb, ThreadInfo ti) {
        printThread(sb, ti);
        try {
            StackTraceElement[] stacktrace = ti.getStackTrace();
            Method tiGetLockedMonitors = ThreadInfo.class.getMethod("getLockedMonitors");

            MonitorInfo[] monitors = (MonitorInfo[]) tiGetLockedMonitors.invoke(ti);
            for (int i = 0; i < stacktrace.length; i++) {
                StackTraceElement ste = stacktrace[i];
                sb.append(INDENT).append("at ").append(ste).append(CR);
                for (int j = 0; j < monitors.length; j++) {
                    MonitorInfo mi = monitors[j];
                    // The locked stack depth is the index of the frame that took the monitor. A
                    // monitor at depth 0 is therefore listed under the top frame.
                    if (mi.getLockedStackDepth() == i) {
                        sb.append(INDENT).append("  - locked ").append(mi).append(CR);
                    }
                }
            }
        } catch (InvocationTargetException e) {
            Log.getLogger().error("printThreadInfo", e.getTargetException());
        } catch (NoSuchMethodException e) {
            // ignored
        } catch (IllegalAccessException e) {
            // ignored
        }

        sb.append(CR);
    }

    private void printThread(StringBuffer sb, ThreadInfo ti) {
        // Produces a header such as "worker" Id=12 in BLOCKED, with the lock name and suspended or
        // native markers added when they apply.
        sb.append("\"").append(ti.getThreadName()).append("\"").append(" Id=").append(ti.getThreadId()).append(" in ").append(ti.getThreadState());
        if (ti.getLockName() != null) {
            sb.append(" on lock=").append(ti.getLockName());
        }
        if (ti.isSuspended()) {
            sb.append(" (suspended)");
        }
        if (ti.isInNative()) {
            sb.append(" (running in native)");
        }
        sb.append(CR);
        if (ti.getLockOwnerName() != null) {
            // Printed on its own indented line only when another thread owns the lock this thread
            // is waiting for.
            sb.append(INDENT).append(" owned by ").append(ti.getLockOwnerName()).append(" Id=").append(ti.getLockOwnerId()).append(CR);
        }
    }

    private void printLockInfo(StringBuffer sb, LockInfo[] locks) {
        // The array is expected to be non-null, because its length is printed even when the count
        // is 0.
        sb.append(INDENT).append("Locked synchronizers: count = ").append(locks.length).append(CR);
        for (int i = 0; i < locks.length; i++) {
            sb.append(INDENT).append("  - ").append(locks[i]).append(CR);
        }
        sb.append(CR);
    }
}

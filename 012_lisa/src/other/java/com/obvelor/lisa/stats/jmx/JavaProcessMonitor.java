/*
 * Samples the running JVM's heap, its own CPU share, machine-wide CPU through Sigar and the system
 * load average into a StatisticsData, then turns these into an estimate of how many more jobs can
 * start. refresh takes a lock shared by all instances, skips sampling within INTERVAL_MS of the
 * last refresh, measures heap (forcing GC when over the limit), then CPU, thread count, constraint
 * flags and the health score. calcAvailableWorkload calls refresh, applies hard caps, and
 * extrapolates per-job heap and CPU cost into headroom. Thresholds are static, read from system
 * properties at class load and re-read by every constructor, so creating an instance resets them
 * for all instances. startStatsLogging builds one shared instance and registers a Pulse callback
 * that logs a sample line.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Sigar;

public class JavaProcessMonitor {
    
    private static Log logger = LogFactory.getLog(JavaProcessMonitor.class.getPackage().getName()
            + ".JavaProcessMonitor");
    
    /**
     * A separate log category for the periodic sample line; the pulse only samples when this
     * logger has debug enabled.
     */
    private static Log statsLogger = LogFactory.getLog("com.obvelor.lisa.jvm.stats");
    
    private static final String OS_OBJ_NAME = "java.lang:type=OperatingSystem";
    private static final String PROCESS_CPU_TIME = "ProcessCpuTime";
    private static final String CPU_LOAD_AVG = "SystemLoadAverage";
    
    private static final Runtime rt = Runtime.getRuntime();
    /**
     * Read once at class load; used to scale JVM CPU time and load average to a per-processor
     * figure.
     */
    private static final int AVAILABLE_PROCESSORS = rt.availableProcessors();
    private static MBeanServer mbs = null;
    /**
     * Integer division truncates, e.g. 536870912 bytes gives 512; this is the denominator of every
     * heap percent.
     */
    private static final long maxHeapMb = rt.maxMemory() / 1024 / 1024;
    /**
     * Each setting comes from a system property with the literal as its default; the constructor
     * reads all of these again, except UNLIMITED.
     */
    private static int STATS_PULSE_INTERVAL_S = StrUtil.safeIntValue(System
            .getProperty("lisa.jpm.stats.pulse.interval.seconds"), 10);
    private static long INTERVAL_MS = StrUtil.safeIntValue(System.getProperty("lisa.jpm.interval"), 5000);
    private static long MAX_HEAP_PERCENT = StrUtil.safeIntValue(System.getProperty("lisa.jpm.MaxHeapPercent"), 80);
    private static long MAX_CPU_PERCENT = StrUtil.safeIntValue(System.getProperty("lisa.jpm.MaxCpuPercent"), 80);
    private static long HEAP_RESTING_SIZE_MB = StrUtil.safeIntValue(System
            .getProperty("lisa.jpm.MaxHeapRestingSizeMb"), 20);
    private static int MAX_INSTANCES = StrUtil.safeIntValue(System.getProperty("lisa.jpm.MaxInstances"), 500);
    private static boolean FORCE_GC = StrUtil.safeBooleanValue(System.getProperty("lisa.jpm.ForceGC"), false);
    /**
     * Also switched off for every instance by calcOverallCpuPercent after the first Sigar failure,
     * after which overall CPU reads 0.
     */
    private static boolean USE_SIGAR = StrUtil.safeBooleanValue(System.getProperty("lisa.jpm.useSigar"), true);
    private static boolean USE_LOAD_AVERAGE = StrUtil.safeBooleanValue(System.getProperty("lisa.jpm.useLoadAvg"), true);
    private static double LOAD_AVG_THRESHOLD = StrUtil.safeDoubleValue(System.getProperty("lisa.jpm.LoadAveragePerCPU"),
            1.0);
    /**
     * With the default true, calcAvailableWorkload returns MAX_INSTANCES without sampling
     * anything; only setUnlimited changes it after class load.
     */
    private static boolean UNLIMITED = StrUtil.safeBooleanValue(System.getProperty("lisa.jpm.unlimited"), true);
    
    /**
     * Besides refreshing the static settings, records the wall and process CPU baselines that the
     * first calcThisJvmsCpuPercent measures against.
     */
    public JavaProcessMonitor() {
        STATS_PULSE_INTERVAL_S = StrUtil.safeIntValue(System.getProperty("lisa.jpm.stats.pulse.interval.seconds"), 10);
        INTERVAL_MS = StrUtil.safeIntValue(System.getProperty("lisa.jpm.interval"), 5000);
        MAX_HEAP_PERCENT = StrUtil.safeIntValue(System.getProperty("lisa.jpm.MaxHeapPercent"), 80);
        MAX_CPU_PERCENT = StrUtil.safeIntValue(System.getProperty("lisa.jpm.MaxCpuPercent"), 80);
        HEAP_RESTING_SIZE_MB = StrUtil.safeIntValue(System.getProperty("lisa.jpm.MaxHeapRestingSizeMb"), 20);
        MAX_INSTANCES = StrUtil.safeIntValue(System.getProperty("lisa.jpm.MaxInstances"), 500);
        FORCE_GC = StrUtil.safeBooleanValue(System.getProperty("lisa.jpm.ForceGC"), false);
        USE_SIGAR = StrUtil.safeBooleanValue(System.getProperty("lisa.jpm.useSigar"), true);
        USE_LOAD_AVERAGE = StrUtil.safeBooleanValue(System.getProperty("lisa.jpm.useLoadAvg"), true);
        LOAD_AVG_THRESHOLD = StrUtil.safeDoubleValue(System.getProperty("lisa.jpm.LoadAveragePerCPU"), 1.0);
        try {
            nanoBefore = System.nanoTime();
            cpuBefore = safeLong(OS_OBJ_NAME, PROCESS_CPU_TIME);
        } catch (Exception ex) {
            // If the MBean read fails, the baseline becomes 1, so the first sample divides nearly
            // all CPU time used since the process started by the time elapsed since construction.
            cpuBefore = 1;
        }
    }

    /**
     * The previous wall-clock and process-CPU readings, both in nanoseconds;
     * calcThisJvmsCpuPercent advances them on each sample.
     */
    private long nanoBefore;
    private long cpuBefore;
    
    /**
     * Kept per instance, so a refresh on one instance throttles only that instance's refreshes for
     * INTERVAL_MS.
     */
    private long lastTimeWeRefreshed = 0;
    /**
     * Static, so refreshes on different instances never interleave their use of the shared Sigar
     * switch and MBean server.
     */
    private static Lock resourceLock = new ReentrantLock();
    private static JavaProcessMonitor jpmForStats = null;
    /**
     * Evaluated once during class initialisation. The mbs initialiser above runs first, so the
     * server fetched here stays cached.
     */
    private static final boolean hasSystemLoadAverage = hasSystemLoadAverage(); 
    
    /**
     * Synchronized and guarded by the null check, so only the first call creates the shared
     * instance and registers the callback; later calls do nothing.
     */
    public static synchronized void startStatsLogging() {
        if (jpmForStats == null) {
            jpmForStats = new JavaProcessMonitor();
            Pulse.addObject(new PulseCallback() {
                public void pulse() {
                    // When debug is off, the pulse neither refreshes nor builds a string.
                    // Otherwise it logs heap MB, JVM CPU%, overall CPU% and thread count,
                    // separated by spaces.
                    if (statsLogger.isDebugEnabled()) {
                        
                        StringBuilder sb = new StringBuilder();
                        // This is an unforced refresh. With the defaults, a 10 s pulse is longer
                        // than the 5 s throttle, so each pulse takes a new sample.
                        jpmForStats.refresh();
                        StatisticsData statsData = jpmForStats.getStatisticsData();
                        sb.append(statsData.getHeapMb()).append(" ");
                        sb.append(statsData.getThisJvmsCpuLoadPercent()).append(" ");
                        sb.append(statsData.getOverallCpuLoadPercent()).append(" ");
                        sb.append(statsData.getNumThreads());
                        statsLogger.debug(sb.toString());
                    }
                }
            }, STATS_PULSE_INTERVAL_S);

        }
    }
    
    private int maxWorkloadSupported = -1;
    private StatisticsData statsData = new StatisticsData();
    /**
     * Kept after refresh so calcAvailableWorkload can extrapolate per-job heap from the same
     * reading.
     */
    private long currentHeapMb;
    /**
     * Recorded only for toXML; it stays 0 while UNLIMITED, because that path returns before
     * assigning it.
     */
    private int currentJobs = 0;





    /**
     * Returns the same live object every time; later refreshes overwrite its fields in place.
     */
    public StatisticsData getStatisticsData() {
        return statsData;
    }
    
    /**
     * Force an update of the stats
     * @return true if everything is ok
     */
    public boolean refresh() {
        // Passes force false, so the INTERVAL_MS throttle applies to this call.
        return refresh(false);
    }
    
    /**
     * Samples are throttled: without force, a call within INTERVAL_MS of the last refresh keeps
     * the old data and still reports success. The static lock serialises refreshes across
     * instances.
     */
    private boolean refresh(boolean force) {
        resourceLock.lock();
        try {
            long now = System.currentTimeMillis();
            // lastTimeWeRefreshed starts at 0, so the first call on an instance always samples.
            if (!force && (now - lastTimeWeRefreshed) < INTERVAL_MS) {
                logger.debug("Getting called too quickly, using 'old' data");
                return true;
            }
            try {
                // Stamped before sampling, so a sample that throws still blocks further attempts
                // for INTERVAL_MS.
                lastTimeWeRefreshed = now;

                if (FORCE_GC) {
                    rt.gc();
                }
                // heap stats
                currentHeapMb = (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024;

                // Clamps small readings upward: 12 MB used with a 20 MB resting size is reported
                // as 20.
                if (currentHeapMb < HEAP_RESTING_SIZE_MB) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Check your assumptions about HEAP_RESTING_SIZE_MB, claiming "
                                + HEAP_RESTING_SIZE_MB + " but current heap in mb is " + currentHeapMb);
                    }
                    // never report less than the resting size
                    currentHeapMb = HEAP_RESTING_SIZE_MB;
                }

                // heap stats
                int heapPercent = (int) (((currentHeapMb * 1.0) / (maxHeapMb * 1.0)) * 100);
                // For example, 300 MB of 512 MB gives 58.59, truncated to 58. Above the limit, one
                // GC is forced and heap is re-measured; the re-measured value is not clamped to
                // the resting size.
                if (heapPercent > MAX_HEAP_PERCENT) {
                    // attempt to clear up some heap so that we don't needlessly cut off instance allocation
                    rt.gc();
                    currentHeapMb = (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024;
                    heapPercent = (int) (((currentHeapMb * 1.0) / (maxHeapMb * 1.0)) * 100);
                }

                statsData.setHeapPercent(heapPercent);
                statsData.setHeapMb((int) currentHeapMb);
                
                // This call throws if the MBean read fails. That failure lands in the catch below,
                // leaving heap values already updated and CPU values from the previous sample.
                calcThisJvmsCpuPercent();
                calcOverallCpuPercent();
                // The size of the live-thread map is used as the thread count.
                statsData.setNumThreads(Thread.getAllStackTraces().size());

                // Flags are cleared on every sample. CPU is checked before heap, so when both are
                // over their limits the label reads "CPU HEAP".
                statsData.setConstrained(false);
                statsData.setCapacitySetBy("");
                if (statsData.getOverallCpuLoadPercent() > MAX_CPU_PERCENT) {
                    statsData.setConstrained(true);
                    statsData.setCapacitySetBy("CPU");
                }
                if (statsData.getHeapPercent() > MAX_HEAP_PERCENT) {
                    statsData.setConstrained(true);
                    String heapVal = "HEAP";
                    String prevValue = statsData.getCapacitySetBy();
                    if (prevValue != null && !prevValue.isEmpty()) {
                        heapVal = prevValue + " " + heapVal;
                    }
                    statsData.setCapacitySetBy(heapVal);
                }
                // Runs last because it reads the heap and both CPU values set above.
                calcOverallHealth();
                return true;

            } catch (Throwable tw) {
                logger.info("Trouble getting stats: " + tw.getMessage(), tw);
                return false;
            }            
        } finally {
            resourceLock.unlock();
        }
    }
    
    /**
     * For example, overall CPU 40, JVM CPU 20 and heap 60 give 10 + 7.5 + 22.5, truncated to 40.
     * Each term is clamped separately, so inputs within 0..100 keep the sum within 0..100.
     */
    private void calcOverallHealth() {
        // the 25% is weighted towards the overall cpu in the system
        // the our cpu weight
        double overallCpuWeight = statsData.getOverallCpuLoadPercent() * .25;
        overallCpuWeight = Math.max(0, overallCpuWeight);
        overallCpuWeight = Math.min(100, overallCpuWeight);
        double ourCpuWeight = statsData.getThisJvmsCpuLoadPercent() * .375;
        ourCpuWeight = Math.max(0, ourCpuWeight);
        ourCpuWeight = Math.min(100, ourCpuWeight);

        double ourHeap = statsData.getHeapPercent() * .375;
        ourHeap = Math.max(0, ourHeap);
        ourHeap = Math.min(100, ourHeap);
        statsData.setOverallHealth((int) (overallCpuWeight + ourCpuWeight + ourHeap));
    }
    
    /**
     * Returns MAX_INSTANCES when unlimited, -1 when sampling fails or no jobs are given, 0 when
     * any limit is already exceeded, and otherwise the smaller of the heap-based and CPU-based
     * headroom.
     */
    public int calcAvailableWorkload(int currentJobs) {
        if (logger.isDebugEnabled()) {
            logger.debug("calcAvailableWorkload " + currentJobs + " unlimited: " + UNLIMITED);
        }

        if (UNLIMITED) {
            if (logger.isDebugEnabled()) {
                logger.debug("We are unlimited so we return " + MAX_INSTANCES);
            }
            // tell them "you can do this many more"
            return MAX_INSTANCES;
        }

        this.currentJobs = currentJobs;
        if (!refresh(false)) {
            logger.debug("couldn't refresh, returning -1");
            // we couldn't refresh the stats
            return -1;
        }
        
        // Checked after the refresh so the stats still update. It also keeps the per-job divisions
        // below from dividing by zero.
        if (currentJobs < 1) {
            logger
                    .debug("we were givin currentJobs < 1 so by contract we return -1  ((TODO))");
            // there aren't any jobs running
            return -1;
        }

        if (currentJobs > MAX_INSTANCES) {
            logger.info("currentJobs > MAX_INSTANCES, no more capacity, instance constrained.");
            // uh oh, we've exceeded our max instances
            return 0;
        }

        if (statsData.getHeapPercent() > MAX_HEAP_PERCENT) {
            // hey, heap is running too low, don't do any more
            logger.info(" no more capacity, heap constrained; heap is at " + statsData.getHeapPercent() + "%");
            return 0;
        }

        if (statsData.getOverallCpuLoadPercent() > MAX_CPU_PERCENT) {
            logger.info(" no more capacity, overall CPU is constrained at " + statsData.getOverallCpuLoadPercent() + "%");
            return 0;
        }
        
        // For example, load 6.0 on 4 processors gives 1.5 per CPU, above the default 1.0, so 0 is
        // returned. A failed read is logged and this check is skipped.
        if (hasSystemLoadAverage && USE_LOAD_AVERAGE) {
            try {
                double loadAvg = safeDouble(OS_OBJ_NAME, CPU_LOAD_AVG);
                statsData.setSystemLoadAvg((int)loadAvg);
                logger.debug("Load avg: " + loadAvg);
                // more than 1 MAY be too much
                if ((loadAvg / (AVAILABLE_PROCESSORS * 1.0)) > LOAD_AVG_THRESHOLD) {
                    logger.info(" no more capacity, system load average is above threshold of " + LOAD_AVG_THRESHOLD + " per CPU");
                    return 0;
                }
            } catch (Exception e) {
                logger.error(e,e);
            }
        }

        // do a very simple extrapolation. Each thread takes up approx X heap
        double heapPerInstanceMb = Math.max(1, currentHeapMb - HEAP_RESTING_SIZE_MB) / (currentJobs * 1.0);
        // Heap per job is (used − resting) over jobs, at least 1 MB in total. For example, 420 MB
        // used, 20 MB resting and 10 jobs give 40 MB per job; with a 1024 MB max at 80%, (819.2 −
        // 420) / 40 truncates to 9.
        int heapBasedHeadRoom = (int) (((maxHeapMb * 1.0 * (MAX_HEAP_PERCENT * 1.0 / 100.0)) - (currentHeapMb * 1.0)) / (heapPerInstanceMb * 1.0));
        // Integer division: 50% over 10 jobs gives 5, for a headroom of (80 − 50) / 5 = 6. If
        // overall CPU is below the job count, for instance 0 with Sigar off, the divisor is 0, the
        // double quotient is Infinity and the cast yields Integer.MAX_VALUE, so heap decides.
        int cpuPerInstance = statsData.getOverallCpuLoadPercent() / currentJobs;
        int cpuBasedHeadRoom = (int)(((MAX_CPU_PERCENT - statsData.getOverallCpuLoadPercent()) * 1.0) / cpuPerInstance);
        
        // Names the resource giving the smaller headroom, with ties labelled "CPU", and replaces
        // the label set during refresh.
        statsData.setCapacitySetBy(cpuBasedHeadRoom > heapBasedHeadRoom ? "HEAP" : "CPU");
        
        int availableWorkload = Math.min(cpuBasedHeadRoom, heapBasedHeadRoom);
        // Headroom can be negative when the re-measured heap already exceeds the limit; it is
        // floored at 0.
        availableWorkload = Math.max(availableWorkload, 0);
        
        if (logger.isInfoEnabled()) {
            logger.info("heap%: " + statsData.getHeapPercent() + ", cpu%: " + statsData.getOverallCpuLoadPercent() + " our jvm's cpu%: " + statsData.getThisJvmsCpuLoadPercent()
                    + " heap/instance: " + (int)heapPerInstanceMb + " heapBasedHeadRoom:" + heapBasedHeadRoom
                    + " cpuPercentPerInstance: " + cpuPerInstance + " cpuHeadRoom: " + cpuBasedHeadRoom);
            logger.info("Based on " + statsData.getCapacitySetBy() + " and " +
            		"current jobs of " + currentJobs + " and " +
            		"current cpu load of " + statsData.getOverallCpuLoadPercent() + "% and " +
            		"heap load of " + statsData.getHeapPercent() + "%, we can do " + availableWorkload + " more.");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Returning availableWorkload " + availableWorkload);
        }
        return availableWorkload;
    }
    
    public int getMaxWorkloadSupported() {
        return maxWorkloadSupported;
    }
    
    /**
     * Opens a new Sigar instance per sample and closes it in finally. The combined fraction is
     * truncated to a percent, e.g. 0.437 gives 43. The first failure switches Sigar off for every
     * instance and reports 0 from then on.
     */
    private void calcOverallCpuPercent() {

        if (!USE_SIGAR) {
            logger.debug("Not using sigar JNI cpu stats");
            statsData.setOverallCpuLoadPercent(0);
            return;
        }

        Sigar sigar = null;
        try {
            logger.trace("Going into sigar land.");
            sigar = new Sigar();
            CpuPerc perc = sigar.getCpuPerc();
            logger.trace("Came back from sigar land");
            int combined = (int) (perc.getCombined() * 100.0d);
            statsData.setOverallCpuLoadPercent(combined);
        } catch (Throwable se) {
            logger.error("Error using native library to get cpu stats. Disabling.", se);
            USE_SIGAR = false;
            statsData.setOverallCpuLoadPercent(0);
        } finally {
            if (sigar != null) {
                sigar.close();
            }
        }
    }
    
    /**
     * Process CPU nanoseconds over wall nanoseconds since the last sample, divided by the
     * processor count. For example, 2e9 ns of CPU in 1e9 ns of wall time is 200%, giving 50 on 4
     * processors. The cast applies before the integer division, and the baselines move forward
     * even when the clock has not advanced.
     */
    private void calcThisJvmsCpuPercent() throws Exception {
        
        long nanoAfter = System.nanoTime();

        long cpuAfter = safeLong(OS_OBJ_NAME, PROCESS_CPU_TIME);
        long percent = 0;
        if (nanoAfter > nanoBefore) {
            double elapsedCpu = cpuAfter - cpuBefore;
            double elapsedClock = nanoAfter - nanoBefore;
            percent = (long) ((elapsedCpu / elapsedClock) * 100.0d);
        } else {
            logger.error("Time appears to be running backwards or stopped????  Should never happen!");
        }
        statsData.setThisJvmsCpuLoadPercent((int) percent / AVAILABLE_PROCESSORS);

        nanoBefore = nanoAfter;
        cpuBefore = cpuAfter;
    }
    
    /**
     * Fetches and caches the platform MBean server on first use. A non-numeric attribute yields 1,
     * and JMX exceptions propagate to the caller.
     */
    private static long safeLong(String objName, String attributeName) throws MalformedObjectNameException,
            InstanceNotFoundException, ReflectionException, AttributeNotFoundException, MBeanException {
        if (mbs == null) {
            mbs = ManagementFactory.getPlatformMBeanServer();
        }
        ObjectName on = new ObjectName(objName);
        Object o = mbs.getAttribute(on, attributeName);
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        return 1;
    }

    /**
     * Same lookup as safeLong, but returns a double and falls back to 1.0 for a non-numeric value.
     */
    private static double safeDouble(String objName, String attributeName) throws MalformedObjectNameException,
            InstanceNotFoundException, ReflectionException, AttributeNotFoundException, MBeanException {
        if (mbs == null) {
            mbs = ManagementFactory.getPlatformMBeanServer();
        }
        ObjectName on = new ObjectName(objName);
        Object o = mbs.getAttribute(on, attributeName);
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        return 1.0;
    }

    /**
     * The platform reports a negative load average where none is available, so only a non-negative
     * reading enables the check. Checked exceptions give false, but a runtime exception is
     * rethrown, which fails class initialisation.
     */
    private static boolean hasSystemLoadAverage() {
        if (mbs == null) {
            mbs = ManagementFactory.getPlatformMBeanServer();
        }
        try {
            ObjectName on = new ObjectName(OS_OBJ_NAME);
            Object o = mbs.getAttribute(on, CPU_LOAD_AVG);
            if (o instanceof Number) {
                return ((Number) o).doubleValue() >= 0.0;
            }
            return false;
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            return false;
        }
    }
    
    public static boolean isUnlimited() {
        return UNLIMITED;
    }
    
    /**
     * Static, so it switches every instance between the fixed MAX_INSTANCES answer and measured
     * capacity.
     */
    public static void setUnlimited(boolean unlimited) {
        UNLIMITED = unlimited;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return toXML();
    }
    
    /**
     * Reports the latest sample as a HealthStats element. currentJobs is the value passed to the
     * most recent limited calcAvailableWorkload call.
     */
    public String toXML() {
        StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024);
        PrintWriter pw = bw.getPW();
        XMLUtils.streamOpenTag(pw, "HealthStats");
        XMLUtils.streamTagAndChild(pw, "heapPercent", String.valueOf(statsData.getHeapPercent()));
        XMLUtils.streamTagAndChild(pw, "heapMb", String.valueOf(statsData.getHeapMb()));
        XMLUtils.streamTagAndChild(pw, "systemCpuPercent", String.valueOf(statsData.getOverallCpuLoadPercent()));
        XMLUtils.streamTagAndChild(pw, "jvmCpuPercent", String.valueOf(statsData.getThisJvmsCpuLoadPercent()));
        XMLUtils.streamTagAndChild(pw, "loadAvg", String.valueOf(statsData.getSystemLoadAvg()));
        XMLUtils.streamTagAndChild(pw, "currentJobs", String.valueOf(currentJobs));
        XMLUtils.streamTagAndChild(pw, "setBy", statsData.getCapacitySetBy());
        XMLUtils.streamCloseTag(pw, "HealthStats");
        String s = bw.close();
        return s;
    }
    
    /**
     * Throw some load at it and then start getting data
     * @param args
     */
    public static void main(String[] args) throws Exception {

        // Takes the spinner count from the first argument and also passes it as currentJobs. The
        // spinners are daemon busy loops that only load the CPU.
        int numThreads = Integer.parseInt(args[0]);

        JavaProcessMonitor jpm = new JavaProcessMonitor();
        for (int i = 0; i < numThreads; i++) {
            // "pin" the cpu
            Thread spinner = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        ;
                    }
                }
            });
            spinner.setDaemon(true);
            spinner.start();
        }

        // The 5 s sleep plus the work done in each pass exceeds the default INTERVAL_MS, so each
        // pass takes a new sample.
        while (true) {
            System.out.println(jpm.calcAvailableWorkload(numThreads));
            System.out.println(jpm);
            System.out.println(jpm.getStatisticsData());
            Thread.sleep(5000);
        }
    }

}

package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.advice.Advice;

import java.io.PrintWriter;
import java.lang.management.GarbageCollectorMXBean;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java Process Monitor.  Used to compute how many more entities you can fit in your VM in a given situation
 */
public class JavaProcessMonitor {
    private static Logger logger = LoggerFactory.getLogger(JavaProcessMonitor.class);
    private static Logger statsLogger = LoggerFactory.getLogger("com.obvelor.lisa.jvm.stats");


    private static final String OS_OBJ_NAME    = ModuleLegacy.resources.get("autogen.stats.jmx.JavaProcessMonitor.str.0", new String[0]);
    private static final String PROCESS_CPU_TIME = ModuleLegacy.resources.get("autogen.stats.jmx.JavaProcessMonitor.str.1", new String[0]);
    private static final String CPU_LOAD_AVG   = ModuleLegacy.resources.get("autogen.stats.jmx.JavaProcessMonitor.str.2", new String[0]);


    private static final Runtime rt = Runtime.getRuntime();
    private static final int AVAILABLE_PROCESSORS = rt.availableProcessors();
    private static MBeanServer mbs = null;


    private static boolean initCpu = true;

    private static final long maxHeapMb = rt.maxMemory() / 1024 / 1024;

    /* maintenence of pulse stuff */
    private static int STATS_PULSE_INTERVAL_S = StrUtil.safeIntValue(System.getProperty("lisa.jpm.stats.pulse.interval.seconds"), 10);   // when and how often should we emit stats to debug

    /* how old data is allowed to be */
    private static long INTERVAL_MS = StrUtil.safeIntValue(System.getProperty("lisa.jpm.interval"), 5000);

    /* maximums per param type, in % */
    private static long MAX_HEAP_PERCENT = StrUtil.safeIntValue(System.getProperty("lisa.jpm.MaxHeapPercent"), 80);
    private static long MAX_CPU_PERCENT  = StrUtil.safeIntValue(System.getProperty("lisa.jpm.MaxCpuPercent"), 80);

    /* if you have to use MaxCpuPercent, you must know something about the base weight of your entity; this is how you tell me */
    private static long   HEAP_RESTING_SIZE_MB = StrUtil.safeIntValue(System.getProperty("lisa.jpm.MaxHeapRestingSizeMb"), 20);

    /* instace limit.  Not the only determining factor, but a failsafe */
    private static int MAX_INSTANCES = StrUtil.safeIntValue(System.getProperty("lisa.jpm.MaxInstances"), 500);

    /* should we force a GC with each refresh */
    private static boolean FORCE_GC = StrUtil.safeBooleanValue(System.getProperty("lisa.jpm.ForceGC"), false);


    /* use sigar or not; defaults to true */
    private static volatile boolean USE_SIGAR = StrUtil.safeBooleanValue(System.getProperty("lisa.jpm.useSigar"), true);

    /* should we calculate capacity constraints based on system load average? */
    private static boolean USE_LOAD_AVERAGE = StrUtil.safeBooleanValue(System.getProperty("lisa.jpm.useLoadAvg"), true);
 
    /* maximum load average number per CPU */
    private static double LOAD_AVG_THRESHOLD = StrUtil.safeDoubleValue(System.getProperty("lisa.jpm.LoadAveragePerCPU"), 1.0);

    /* Excessive GC advisor parameters */
    private static int  gcPercentAlarmThreshold            = 
            StrUtil.safeIntValue(System.getProperty("lisa.advisor.ExcessiveGC.percent"), 20);
    private static int  gcPercentAlarmThresholdNumIntervals   = 
            StrUtil.safeIntValue(System.getProperty("lisa.advisor.ExcessiveGC.intervals"), 3);




    /* It's sometimes handy to turn off the limiting this class imposes */

    private static boolean UNLIMITED = StrUtil.safeBooleanValue(System.getProperty("lisa.jpm.unlimited"), true);



    /* private: the collectors */
    private long nanoBefore;
    private long cpuBefore;

    /* last time we were called */
    private long lastTimeWeRefreshed = 0;

    private static Lock resourceLock = new ReentrantLock();

    private static JavaProcessMonitor jpmForStats = null;
    private static long lastTimeSampled = System.currentTimeMillis();
    private static long lastGcTime = 0;
    private static int numIntervalsGcOver = 0;
    /**
     * Evaluated once at class init. It must stay below OS_OBJ_NAME and CPU_LOAD_AVG, because
     * static fields initialise in textual order and those names are read here.
     */
    private static final boolean hasSystemLoadAverage = hasSystemLoadAverage();

    /**
     * The constructor rewrites the static settings, so building any instance changes the limits
     * seen by every other instance.
     */
    public JavaProcessMonitor() {
        /* reload sysprops just in case they have changed */
        STATS_PULSE_INTERVAL_S = StrUtil.safeIntValue(System.getProperty("lisa.jpm.stats.pulse.interval.seconds"), 10);

        INTERVAL_MS = StrUtil.safeIntValue(System.getProperty("lisa.jpm.interval"), 5000); // how old data is allowed to be
        MAX_HEAP_PERCENT = StrUtil.safeIntValue(System.getProperty("lisa.jpm.MaxHeapPercent"), 80);
        MAX_CPU_PERCENT  = StrUtil.safeIntValue(System.getProperty("lisa.jpm.MaxCpuPercent"), 80);
        HEAP_RESTING_SIZE_MB = StrUtil.safeIntValue(System.getProperty("lisa.jpm.MaxHeapRestingSizeMb"), 20);   // if you have to use MaxCpuPercent, you must know something about the base weight of your entity; this is how you tell me
        MAX_INSTANCES = StrUtil.safeIntValue(System.getProperty("lisa.jpm.MaxInstances"), 500);
        FORCE_GC = StrUtil.safeBooleanValue(System.getProperty("lisa.jpm.ForceGC"), false);
        USE_SIGAR = StrUtil.safeBooleanValue(System.getProperty("lisa.jpm.useSigar"), true);
        USE_LOAD_AVERAGE = StrUtil.safeBooleanValue(System.getProperty("lisa.jpm.useLoadAvg"), true);
        LOAD_AVG_THRESHOLD = StrUtil.safeDoubleValue(System.getProperty("lisa.jpm.LoadAveragePerCPU"), 1.0);

        // initialize CPU time for the active process in nanoseconds.
        try {
            nanoBefore = System.nanoTime();
            cpuBefore = safeLong(OS_OBJ_NAME, PROCESS_CPU_TIME);
        } catch (Exception ex) {
            // If the first read throws, the baseline becomes 1. The first CPU percent then
            // measures from that value instead of a real starting CPU time.
            cpuBefore = 1;
        }
    }
        
    private int maxWorkloadSupported = -1;
    private boolean hasRefreshed = false;
    private StatisticsData statsData = new StatisticsData();
    private long currentHeapMb;
    private int currentJobs = 0;

    private static PulseCallback pulseCallback;

    /* print stats to 'this.statsLogger' once per some defined number of  seconds, regardless of other callers*/
    public static synchronized void startStatsLogging() {
        // Synchronized, so only one stats instance and one pulse callback are registered, no
        // matter how many callers start logging.
        if(pulseCallback == null) {
            if(jpmForStats == null)
                jpmForStats = new JavaProcessMonitor();
            pulseCallback = new PulseCallback() {
                @Override
                public void pulse() {
                    jpmForStats.refresh();
                    if(statsLogger.isDebugEnabled()) {
                        StringBuilder sb = new StringBuilder();
                        StatisticsData statsData = jpmForStats.getStatisticsData();
                        sb.append(statsData.getHeapMb()).append(" ");
                        sb.append(statsData.getThisJvmsCpuLoadPercent()).append(" ");
                        sb.append(statsData.getOverallCpuLoadPercent()).append(" ");
                        sb.append(statsData.getNumThreads());
                        statsLogger.debug(sb.toString());
                    }
                }
            };

            // The interval is the value read when the first instance was built. Later property
            // changes do not reschedule the pulse.
            Pulse.addObject(pulseCallback, STATS_PULSE_INTERVAL_S);
        }
    }

    public StatisticsData getStatisticsData() {
        return statsData;
    }

    /**
     * Builds the shared instance if needed but does not start the pulse. The data stays empty
     * until something calls refresh.
     */
    public static StatisticsData getPulseStatisticsData() {
        if(jpmForStats == null) {
            jpmForStats = new JavaProcessMonitor();
        }
        return jpmForStats.getStatisticsData();
    }

    public boolean refresh() {
        return refresh(false);
    }


    private boolean refresh(boolean force) {
        resourceLock.lock();

        try {
            long now = System.currentTimeMillis();
            // lastTimeWeRefreshed is kept per instance, so a refresh on one instance throttles only
            // that instance's refreshes.
            if(!force && hasRefreshed && (now - lastTimeWeRefreshed < INTERVAL_MS)) {
                logger.debug("Getting called too quickly, using 'old' data");
                return true;
            }

            try {
                // Stamped before sampling, so a refresh that throws still holds off retries for
                // INTERVAL_MS.
                lastTimeWeRefreshed = now;

                if(FORCE_GC)
                    rt.gc();


                // Dividing by 1024 twice truncates, so usage under 1 MB counts as 0.
                this.currentHeapMb = (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024;
                // Used heap is floored at HEAP_RESTING_SIZE_MB. The per-instance heap estimate
                // below subtracts this base weight and relies on the floor.
                if(this.currentHeapMb < HEAP_RESTING_SIZE_MB) {
                    if(logger.isDebugEnabled())
                        logger.debug("Check your assumptions about HEAP_RESTING_SIZE_MB, claiming " + HEAP_RESTING_SIZE_MB + " but current heap in mb is " + this.currentHeapMb);
                    this.currentHeapMb = HEAP_RESTING_SIZE_MB;
                }

                // Example: 400 MB used of a 1024 MB max gives 39 after truncation.
                int heapPercent = (int) (((this.currentHeapMb * 1.0) / (maxHeapMb * 1.0)) * 100);
                // A GC is forced only when over the limit, and the percent is recomputed. The
                // constraint checks then use the post-GC figure.
                if(heapPercent > MAX_HEAP_PERCENT) {
                    rt.gc();
                    this.currentHeapMb = (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024;
                    heapPercent = (int) (((this.currentHeapMb * 1.0) / (maxHeapMb * 1.0)) * 100);
                }




                /* fill the vo */
                statsData.setHeapMaxMb(maxHeapMb);
                statsData.setHeapAllocMb(rt.totalMemory() / 1024 / 1024);
                statsData.setHeapPercent(heapPercent);
                statsData.setHeapMb((int)currentHeapMb);
                // Throws if the MBean read fails. The outer catch then makes refresh return false,
                // and the fields set above keep their new values.
                calcThisJvmsCpuPercent();
                calcOverallCpuPercent();
                statsData.setNumThreads(Thread.getAllStackTraces().size());
                statsData.setGcPercent(calcGcTimePercent());


                // The constraint flag and label are reset on every full refresh, so they describe
                // only this sample.
                statsData.setConstrained(false);
                statsData.setCapacitySetBy("");

                // CPU is tested first. A heap constraint that follows gets a leading space so both
                // labels can sit together.
                if(statsData.getOverallCpuLoadPercent() > MAX_CPU_PERCENT) { 
                    statsData.setConstrained(true);
                    statsData.setCapacitySetBy(ModuleLegacy.resources.get("autogen.stats.jmx.JavaProcessMonitor.str.3", new String[0]));
                }
                if(statsData.getHeapPercent() > MAX_HEAP_PERCENT) {
                    statsData.setConstrained(true);
                    String heapVal = ModuleLegacy.resources.get("autogen.stats.jmx.JavaProcessMonitor.str.4", new String[0]);
                    String prevValue = statsData.getCapacitySetBy();
                    if(prevValue != null && prevValue != "") 
                        heapVal = prevValue + " " + heapVal;
                    statsData.setCapacitySetBy(heapVal);
                }


                calcOverallHealth();
                hasRefreshed = true;
            } catch(Throwable tw) {
                logger.info("Trouble getting stats: " + tw.getMessage(), tw);
                return false;
            }
            return true;

        } finally { resourceLock.unlock(); }
    }




    private void calcOverallHealth() {
        // The weights sum to 1.0. Example: overall CPU 40, this JVM 20 and heap 50 give 10 + 7.5 +
        // 18.75, which truncates to 36.
        double overallCpuWeight = statsData.getOverallCpuLoadPercent() * .25;  // 1/4 weight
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


    /* given the current number of "jobs", see if we have the capacity for 'another' and if so, return how many */
    public int calcAvailableWorkload(int currentJobs) {
        if(logger.isDebugEnabled()) logger.debug("calcAvailableWorkload " + currentJobs + " unlimited: " + UNLIMITED);

        /* if we never want to be constrained, tell the caller 'yes' */
        if(UNLIMITED) {
            // UNLIMITED defaults to true. In that case the method returns MAX_INSTANCES without
            // refreshing, so statsData is not updated by this call.
            if(logger.isDebugEnabled()) logger.debug("We are unlimited so we return " + MAX_INSTANCES);
            return MAX_INSTANCES;
        }

        this.currentJobs = currentJobs;

        /* call for an update */
        if(!refresh(false)) {
            logger.debug("couldn't refresh, returning -1");
            return -1;
        }

        // The check for currentJobs below 1 comes before any division by currentJobs further down.
        if(currentJobs < 1) {
            logger.debug("we were givin currentJobs < 1 so by contract we return -1  ((TODO))");
            return -1;
        }

        /* brute force, check hard upper limits */
        /* We allow one more than the  max by default! */
        if(currentJobs > MAX_INSTANCES) {
            logger.info("currentJobs > MAX_INSTANCES, no more capacity, instance constrained.");
            return 0;
        }

        if(statsData.getHeapPercent() > MAX_HEAP_PERCENT) {
            logger.info(" no more capacity, heap constrained; heap is at " + statsData.getHeapPercent() + "%");
            return 0;
        }

        // if the user has set a percent CPU usage do the following tests
        if(statsData.getOverallCpuLoadPercent() > MAX_CPU_PERCENT) {
            logger.info(" no more capacity, overall CPU is constrained at " + statsData.getOverallCpuLoadPercent() + "%"); 
            return 0;
        }

        // if we can get load average, use it to check limits    
        if(hasSystemLoadAverage && USE_LOAD_AVERAGE) {
            // Any failure here is logged and the load average test is skipped. The heap and CPU
            // headroom are still computed.
            try {
                double loadAvg = safeDouble(OS_OBJ_NAME, CPU_LOAD_AVG);
                statsData.setSystemLoadAvg((int)loadAvg);
                logger.debug("Load avg: " + loadAvg);
                // Example: a load of 6.0 on 4 processors is 1.5 per CPU, which exceeds the default
                // 1.0 and gives 0.
                if(loadAvg / (AVAILABLE_PROCESSORS * 1.0) > LOAD_AVG_THRESHOLD) {
                    logger.info(" no more capacity, system load average is above threshold of " + LOAD_AVG_THRESHOLD + " per CPU"); 
                    return 0;
                }
            } catch (Exception e) {
                logger.error(e.toString(), e);  // just skip out on the load average test
            }
        }
        


        /* if we use a heap based heuristic computation, this can be important */
        double heapPerInstanceMb = (Math.max(1, this.currentHeapMb - HEAP_RESTING_SIZE_MB) / (currentJobs * 1.0));

        /* we take the lower of heap & cpu */
        int heapBasedHeadRoom = (int) (((maxHeapMb * 1.0 * (MAX_HEAP_PERCENT * 1.0 / 100.0)) - (this.currentHeapMb * 1.0)) / (heapPerInstanceMb * 1.0));

        // Integer division. Example: 40% load over 8 jobs is 5, so the headroom is (80 - 40) / 5 =
        // 8. When the result is 0, the double division gives an infinity, and the cast saturates
        // to an int extreme.
        int cpuPerInstance = statsData.getOverallCpuLoadPercent() / currentJobs;
        
        int cpuBasedHeadRoom = (int) ((MAX_CPU_PERCENT - statsData.getOverallCpuLoadPercent()) * 1.0 /  cpuPerInstance);
        
        // The label names the smaller headroom. A larger CPU headroom means heap is the limiter,
        // so the heap label (str.4, as above) is used.
        statsData.setCapacitySetBy(cpuBasedHeadRoom > heapBasedHeadRoom ? 
                                                ModuleLegacy.resources.get("autogen.stats.jmx.JavaProcessMonitor.str.4", new String[0]) : 
                                                    ModuleLegacy.resources.get("autogen.stats.jmx.JavaProcessMonitor.str.3", new String[0]) );

        int availableWorkload = Math.min(cpuBasedHeadRoom, heapBasedHeadRoom);
        // Negative headroom is clamped to 0, so callers get 0 or more, or -1 from the early exits.
        availableWorkload = Math.max(availableWorkload, 0);



        if(logger.isInfoEnabled()) {
            logger.info("heap%: " + statsData.getHeapPercent() + ", cpu%: " + statsData.getOverallCpuLoadPercent() + " our jvm's cpu%: " + statsData.getThisJvmsCpuLoadPercent() + 
                                         " heap/instance: " + (int)heapPerInstanceMb + " heapBasedHeadRoom:" + heapBasedHeadRoom + 
                                            " cpuPercentPerInstance: " + cpuPerInstance + " cpuHeadRoom: " + cpuBasedHeadRoom);
            logger.info("Based on " + statsData.getCapacitySetBy() + " and current jobs of " + currentJobs + " and current cpu load of " + statsData.getOverallCpuLoadPercent() + "% and heap load of " + statsData.getHeapPercent() + "%, we can do " + availableWorkload + " more.");
        }

        if(logger.isDebugEnabled()) logger.debug("Returning availableWorkload " + availableWorkload);

        return availableWorkload;
    }


    public int getMaxWorkloadSupported() {
        return maxWorkloadSupported;
    }


    private void calcOverallCpuPercent()  {
        this.statsData.setOverallCpuLoadPercent(getOverallCpuPercent());
    }

    public static int getOverallCpuPercent() {
        return (int) (getSystemCpuLoad() * 100.0);
    }
    
    private void calcThisJvmsCpuPercent() throws Exception {
        // getting each time in case it has to get initialized.

        long nanoAfter = System.nanoTime();
        long cpuAfter = safeLong(OS_OBJ_NAME, PROCESS_CPU_TIME);

        long percent = 0;

        // Forces a positive elapsed time, so the proportion below never divides by zero or goes
        // negative from the clock side.
        if (nanoAfter <= nanoBefore) {
            nanoAfter = nanoBefore + 1;
            logger.trace("Time appears to be running backwards or stopped????  Should never happen!");
        }

        double elapsedCpu = cpuAfter - cpuBefore;
        double elapsedClock = nanoAfter - nanoBefore;
        double proportion = elapsedCpu/elapsedClock;

        percent = (long)(proportion*100);  // shift decimal over

        // Example: 2 s of process CPU over 1 s of wall time is 200%. On 4 processors that is
        // reported as 50.
        this.statsData.setThisJvmsCpuLoadPercent((int) percent / AVAILABLE_PROCESSORS);

        // The baseline advances only after a successful read, so each call measures from the
        // previous call.
        nanoBefore = nanoAfter;
        cpuBefore  = cpuAfter;
    }

    

    
    private int calcGcTimePercent() {
        long now = System.currentTimeMillis();
        long samplingInterval = now - lastTimeSampled;
        lastTimeSampled = now;
        
        // note, this time could include multiple Mbean collectors.  They've probably already been added together into a total collectionTime.
        // yes, we are assuming they all run in parallel.
        
        int percentInGc = 0;
        // each interval we add to a running total of time spent in GC
        long gcTime = getCollectionTime() - lastGcTime;
        
        // lastGcTime ends up equal to the cumulative collection time read above. The next call
        // then gets only the new GC time.
        lastGcTime += gcTime;

        // we normalize gcTime over the number of processors on the machine and the clock time.
        percentInGc = (int)((float)gcTime / AVAILABLE_PROCESSORS / samplingInterval * 100.0);
        
        boolean isOverGcLimit = (percentInGc >= gcPercentAlarmThreshold);
        
        // only raise advice after numInterval successive numbers have been over the gcPercentAlarmThreshold
        if(isOverGcLimit) {
            // Counts consecutive over-threshold samples. Any sample under the threshold resets the
            // count.
            numIntervalsGcOver++;
        } else {
            numIntervalsGcOver = 0;
        }
        // The counter is not reset after raising, so advice is raised on every further interval
        // while GC stays over the threshold.
        if(Advice.IS_ON && numIntervalsGcOver >= gcPercentAlarmThresholdNumIntervals) {
            ExcessiveGCAdvice egc = new ExcessiveGCAdvice(); 
            egc.observe(percentInGc);
        } 
        
        return percentInGc;
    }
    
    //--------------------------------------------------
    /**
     * starts when time spent in gc exceeds some user defined percentage
     */
    private class ExcessiveGCAdvice extends Advice {
        public ExcessiveGCAdvice() {
            super("ExcessiveGC");
            setCanAutoFix(false);
        }

        public void observe(int percentInGc) {
            raise(ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.ExcessiveGCAdvice.str.0",new Object[] { Integer.valueOf(percentInGc) }));
        }

        public String getRecommendation() {
            return ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.ExcessiveGCAdvice.str.1", new String[0]);
        }
    }
    //--------------------------------------------------

    private long getCollectionTime() {
        long time = 0;    
        // There are multiple GC MBeans, get time spent for each.
        for(GarbageCollectorMXBean gcb : ManagementFactory.getGarbageCollectorMXBeans() ) {
            // Sums all collectors. Concurrent collectors can add up to more than the wall-clock
            // time, which is why the total is divided by the processor count.
            time += gcb.getCollectionTime();
        }
        return time;
    }

    
    // have to get this as a long
    protected static long safeLong(String objName, String attributeName) 
        throws MalformedObjectNameException, 
               InstanceNotFoundException, 
               ReflectionException, 
               AttributeNotFoundException, 
               MBeanException {

        if (mbs == null) {
            mbs = ManagementFactory.getPlatformMBeanServer();
        }

        ObjectName on = new ObjectName(objName);
        Object o = mbs.getAttribute(on, attributeName);
        if(o instanceof Number) {
            return ((Number)o).longValue();
        } else {
            // Non-numeric attributes read as 1 rather than throwing.
            return 1;
        }
    }

    // have to get this as a double
    private static double safeDouble(String objName, String attributeName) 
            throws MalformedObjectNameException, InstanceNotFoundException, ReflectionException, AttributeNotFoundException, MBeanException {
        if (mbs == null) {
            mbs = ManagementFactory.getPlatformMBeanServer();
        }
        ObjectName on = new ObjectName(objName);
        Object o = mbs.getAttribute(on, attributeName);
        if(o instanceof Number) {
            return((Number)o).doubleValue();
        } else {
            return(1.0);
        }
    }


    private static boolean hasSystemLoadAverage() {
        if (mbs == null) {
            mbs = ManagementFactory.getPlatformMBeanServer();
        }

        /*
         * We'll use a try/catch block.  We don't want to return an
         * unmeaningful value in the case of a problem.  I'm mostly worried about an obscure 
         * OS/version where this currently doesn't work.  Something unexpected or a security exception.
         * If we can't get it, return false.  That way we won't use it to compute available capacity.
         */

        try {
            ObjectName on = new ObjectName(OS_OBJ_NAME);
            Object o = mbs.getAttribute(on, CPU_LOAD_AVG);

            if(o instanceof Number) {
               // return true if it has a value >= 0.0
                return((Number)o).doubleValue() >= 0;
            } else { // In this case, it reports something unexpected; we'll toss it back and get no load average.
                return false;
            }
        } catch(RuntimeException re) {  // Hopefully we won't get this.
            // Runtime exceptions propagate and would fail class initialisation through the static
            // field above. Only the checked JMX exceptions mean "no load average".
            throw re;
        } catch(Exception e) {
            return false;  // we'll get no load average from the OS
        }
    }

    public static boolean isUnlimited() {
        return UNLIMITED;
    }

    public static void setUnlimited(boolean unlimited) {
        JavaProcessMonitor.UNLIMITED = unlimited;
    }


    @Override
    public String toString() {
        return toXML();
    }

    public String toXML() {
        StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024);
        PrintWriter pw = bw.getPW();

        XMLUtils.streamOpenTag(pw, "HealthStats");
        XMLUtils.streamTagAndChild(pw, "heapPercent", String.valueOf(statsData.getHeapPercent()));
        XMLUtils.streamTagAndChild(pw, "heapMb", String.valueOf(statsData.getHeapMb()));

        XMLUtils.streamTagAndChild(pw, "systemCpuPercent", String.valueOf(statsData.getOverallCpuLoadPercent()));
        XMLUtils.streamTagAndChild(pw, "jvmCpuPercent", String.valueOf(statsData.getThisJvmsCpuLoadPercent()));
        XMLUtils.streamTagAndChild(pw, "loadAvg", String.valueOf(statsData.getSystemLoadAvg()));
        
        // currentJobs is only set by calcAvailableWorkload when not unlimited, so otherwise it
        // stays 0.
        XMLUtils.streamTagAndChild(pw, "currentJobs", String.valueOf(this.currentJobs));
        XMLUtils.streamTagAndChild(pw, "setBy", statsData.getCapacitySetBy());
        XMLUtils.streamCloseTag(pw, "HealthStats");

        String s = bw.close();
        return s;
    }


    /**
     * Returns the "recent cpu usage" for the whole system. This value is a double in the [0.0,1.0] interval. A value of 0.0 means that all CPUs were idle during the recent period of time observed, while a value of
     * 1.0 means that all CPUs were actively running 100% of the time during the recent period being observed. All values betweens 0.0 and 1.0 are possible depending of the activities going on in the system. If
     * the system recent cpu usage is not available, the method returns 0.0.
     * 
     * @return the "recent cpu usage" for the whole system; a double in the [0.0,1.0] value (0-100%); 0.0 if the system recent cpu usage is not available.
     */
    private synchronized static double getSystemCpuLoad() {
        double load = -1;

        try {
            if (mbs == null) {
                mbs = ManagementFactory.getPlatformMBeanServer();
            }
            ObjectName nameOS = ObjectName.getInstance(OS_OBJ_NAME);

            // hack and loop to work around bug where
            // getAttribute(nameOS, "SystemCpuLoad") == 0
            int tries = 10;

            // Retries up to 10 times, 200 ms apart, so a call can block for about 2 s. -1 is
            // always retried. 0 is retried only on the first call after class load, since the
            // first reading can come back 0 before the platform has a sample.
            while (((load == -1) || (initCpu && (load == 0))) && (tries-- > 0)) {
                Object cpuLoad = mbs.getAttribute(nameOS, "SystemCpuLoad");
                load = ((Number) cpuLoad).doubleValue();
                if ((load != -1) && (!initCpu || (load != 0))) {
                    break;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Cleared after the first attempt, even if every try failed, so later calls accept 0
            // as a real reading.
            initCpu = false;
        } catch (MalformedObjectNameException | InstanceNotFoundException | ReflectionException | MBeanException | AttributeNotFoundException e) {
            logger.error("getSystemCpuLoad() exception: {}", e.getMessage(), e);
            // swallow
            load = Double.NaN;
        }
        // Callers never see -1 or NaN. Both become 0.0, so an unavailable reading looks like an
        // idle system.
        return (load != -1 && !Double.isNaN(load)) ? load : 0.0d;
    }




    /**
     * args[0] is the number of busy-spinning daemon threads. They end when the demo's main loop is
     * killed.
     */
    public static void main(String[] args) throws Exception {
        /* a minor demo */
        int numThreads = Integer.parseInt(args[0]);


        JavaProcessMonitor jpm = new JavaProcessMonitor();
        for(int i = 0; i < numThreads; i++) {
            Thread spinner = new Thread(new Runnable() {
                @Override
                public void run() {
                    /* make them spin cpu cycles */
                    while(true) {}
                }
            });
            spinner.setDaemon(true);
            spinner.start();
        }

        while(true) {
            System.out.println(jpm.calcAvailableWorkload(numThreads));
            System.out.println(jpm);
            System.out.println(jpm.getStatisticsData());
            Thread.sleep(5000);
        }
    }


}

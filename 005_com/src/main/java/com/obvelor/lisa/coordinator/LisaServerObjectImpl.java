/*
 * Gives every server object a shared base for remote housekeeping requests: registering with
 * ServerRequestHandler, packing a diagnostic zip, changing and restoring log4j levels, thread and
 * heap dumps, a forced GC, metric snapshots and a JSON status record. Most calls read JVM figures
 * through JavaProcessMonitor, either from the static monitor held here or from its pulse
 * statistics. Logging changes are kept on one static stack. Each pushLogging must therefore be
 * matched by a popLogging, and pops undo pushes in reverse order. The name returned by
 * getServiceName is used for the diagnostic files and fills the status record.
 */
package com.obvelor.lisa.coordinator;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Metric;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.HeapDumper;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.ServerRequestHandler;
import com.obvelor.lisa.stats.jmx.JavaProcessMonitor;
import com.obvelor.lisa.stats.jmx.StatisticsData;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.EventAccumulator;
import com.obvelor.lisa.test.HistogramEx;
import com.obvelor.lisa.utils.FileSystemSnapshot;
import com.obvelor.util.DateUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.ThreadDumper;
import com.obvelor.util.json.SerializableJSONObject;
import com.obvelor.util.log4j.LoggerAdvice;
import com.obvelor.util.module.ModuleITKOUtils;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Abstract, so each server type extends it. The static monitor, the deadlock flag and the log
 * stack are shared by every subclass instance in one JVM, while the GC alarm settings belong to
 * each instance.
 */
public abstract class LisaServerObjectImpl implements LisaServerObject {
    private static Log logger = LogFactory.getLog(LisaServerObjectImpl.class);
    /**
     * Cleared for good by getDeadlockedThreads on its first reflection failure. It is volatile so
     * that other threads see the change at once.
     */
    private static volatile boolean deadlockDetectionWorks = true;
    /**
     * One monitor for the whole JVM. getPerformanceStats refreshes it before each read, so
     * concurrent callers share and refresh the same data.
     */
    private static final JavaProcessMonitor stats = new JavaProcessMonitor();
    private static final int NCORES = Runtime.getRuntime().availableProcessors();
    private long lastGcTime = 0;
    private long lastTimeSampled = System.currentTimeMillis();

    private int numIntervalsGcOver;
    private int gcPercentAlarmThreshold;
    private int gcPercentAlarmThresholdNumIntervals;

    /**
     * Shared by all instances. pushLogging and popLogging lock on this stack, so calls on different
     * instances do not interleave; Stack's own methods are synchronized, too.
     */
    private static final Stack<Map<String, Level>> savedLogConfigs;

    static {
        savedLogConfigs = new Stack<Map<String, Level>>();
    }

    public LisaServerObjectImpl() {
        // Read from system properties when each instance is built, with 20 and 3 handed to
        // StrUtil.safeIntValue as fallbacks. Later property changes do not reach an instance that
        // already exists.
        this.gcPercentAlarmThreshold = StrUtil.safeIntValue(System.getProperty("lisa.advisor.ExcessiveGC.percent"), 20);
        this.gcPercentAlarmThresholdNumIntervals = StrUtil.safeIntValue(System.getProperty("lisa.advisor.ExcessiveGC.intervals"), 3);
    }

    /**
     * Values for the type argument of getServerStatus.
     */
    static final String ServerTypeRegistry = "Registry";
    static final String ServerTypeCoordinator = "Coordinator";
    static final String ServerTypeSimulator = "Simulator";
    static final String ServerTypeVSE = "VSE";

    /**
     * Keys of the JSON object built by getServerStatus. Entries in its info map share the same key
     * space and can replace these.
     */
    static final String ServerTypeTag = "Type";
    static final String ServerNameTag = "Name";
    static final String ServerHostTag = "Host";
    static final String ServerPortTag = "Port";
    static final String ServerUpTimeTag = "TotalUpTime";
    static final String ServerJvmCpuUsageTag = "JvmCpuUsage";
    static final String ServerSysCpuUsageTag = "SystemCpuUsage";
    static final String ServerGcCpuUsageTag = "GcCpuUsage";
    static final String ServerHeapMaxTag = "HeapMax";
    static final String ServerHeapAllocTag = "HeapAllocated";
    static final String ServerHeapUsedTag = "HeapUsed";
    static final String ServerHeapUsedPercentTag = "HeapUsedPercent";
    static final String ServerMaxCapacityTag = "MaxCapacity";
    static final String ServerUsedCapacityTag = "UsedCapacity";
    static final String ServerAvailCapacityTag = "AvailableCapacity";
    static final String ServerPerfModeTag = "PerformanceMode";
    static final String ServerUserConnCountTag = "UserConnectionCount";
    static final String ServerProdVerTag = "ProductVersion";
    static final String ServerOsNameTag = "OsName";
    static final String ServerJavaVerTag = "JavaVersion";

    /** Milliseconds this server's JVM has been running. */
    public long getUpTime() throws RemoteException {
        return ManagementFactory.getRuntimeMXBean().getUptime();
    }

    // Interfaces such as TestRegistry declare these again without a body, so the shared
    // behaviour of LisaServerObject is made concrete here.
    public String getLisaVersion() throws RemoteException {
        return LisaServerObject.super.getLisaVersion();
    }

    public String getOsName() throws RemoteException {
        return LisaServerObject.super.getOsName();
    }

    public String getJavaVersion() throws RemoteException {
        return LisaServerObject.super.getJavaVersion();
    }

    public long getStartTime() throws RemoteException {
        return LisaServerObject.super.getStartTime();
    }

    /**
     * Final, so every server reports through the same refresh-then-read sequence on the shared
     * monitor.
     */
    public final StatisticsData getPerformanceStats() {
        stats.refresh();
        return stats.getStatisticsData();
    }

    protected void register() throws RemoteException {
        ServerRequestHandler.registerTarget(this);
    }

    protected void deregister() throws RemoteException {
        deregister(false);
    }

    /**
     * The one-argument form passes false. doItNow is handed to ServerRequestHandler.removeTarget
     * unchanged.
     */
    protected void deregister(boolean doItNow) throws RemoteException {
        logger.debug("Deregistering server object " + this);
        ServerRequestHandler.removeTarget(this, doItNow);
    }

    /**
     * Replacements run in order and each runs only once, so a later step can create what an
     * earlier one removed. Example: C:\dir x becomes C_\dir x, then C__dir x, then C__dir_x, and
     * the final step joins the double underscore into C_dir_x. The last step is a single pass, so
     * three underscores in a row end up as two.
     */
    protected static String safeFilename(String base) {
        String s = base;
        s = s.replace(":", "_");
        s = s.replace("//", "_");
        s = s.replace("\\", "_");
        s = s.replace("/", "_");
        s = s.replace(" ", "_");
        s = s.replace("__", "_");
        return s;
    }

    protected static String serviceNameToFilename(ServiceName serviceName) {
        return safeFilename(serviceName.toString());
    }

    @Override
    public byte[] getDiagnosticZip() throws RemoteException {
        logger.info("Remote diagnostic requested");
        String tmpDir = System.getProperty("java.io.tmpdir");
        if (StrUtil.isEmpty(tmpDir))
            throw new RemoteException("java.io.tmpdir is not defined");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS");
        tmpDir = tmpDir + "/" + serviceNameToFilename(getServiceName()) + "_" + sdf.format(new Date(System.currentTimeMillis()));

        File diagDirName = new File(tmpDir);

        // mkdirs returns false when the folder already exists. Two requests for the same service
        // in the same millisecond therefore fail here rather than mixing their files.
        if (!diagDirName.mkdirs())
            throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.11",
                    new String[]{tmpDir}));

        // Copy latest log
        String logFileName = System.getProperty("LISA_LOG");
        // The log is taken from Environment.getTempDir under the name held in the LISA_LOG
        // property. Files.copy fails if the source is missing or the target exists, and that
        // failure is reported as a RemoteException.
        File latestLog = new File(Environment.getTempDir().getPath() + "/" + logFileName);
        File copyOfLog = new File(tmpDir + "/" + logFileName);

        try {
            Files.copy(latestLog.toPath(), copyOfLog.toPath());
        } catch (IOException e) {
            throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.12"), e);
        }

        // Dump props
        Map<String, String> allProps = new TreeMap<String, String>((Map) System.getProperties());
        long maxHeapMb = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        int numCores = Runtime.getRuntime().availableProcessors();

        // Keys starting with a double underscore sort ahead of lowercase property names, which
        // places these derived values before them in props.txt.
        allProps.put("__version"         , Environment.getVersionString());
        allProps.put("__available_cores" , String.valueOf( numCores ) );
        allProps.put("__max_heap_mb"     , String.valueOf( maxHeapMb ) );

        StringBuilder sb = new StringBuilder();
        for (String key : allProps.keySet()) {
            String value = allProps.get(key);
            // Values under java. and sun. keys are split at each path separator onto tab-indented
            // lines, one path entry per line.
            if (key.startsWith("java.") || key.startsWith("sun.")) {
                value = value.replace(File.pathSeparator, "\n\t");
            }
            sb.append(key).append("=").append(value).append("\n");
        }

        try {
            FileUtils.writeStringToFile(new File(tmpDir + "/props.txt"), sb.toString());
        } catch (IOException e) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.13"), e);
        }

        // dump file listings

        String bin = FileSystemSnapshot.buildSnapShot(Environment.getLisaHomeFile("bin"), true, true, true);
        String lib = FileSystemSnapshot.buildSnapShot(Environment.getLisaHomeFile("lib"), true, true, true);
        String hot = FileSystemSnapshot.buildSnapShot(Environment.getLisaHomeFile("hotDeploy"), true, true, true);

        // Each snapshot follows a header line naming its folder.
        String all = "LISA_HOME/bin:\n" + bin + "LISA_HOME/lib:\n" + lib + "LISA_HOME/hotDeploy:\n" + hot;

        try {
            FileUtils.writeStringToFile(new File(tmpDir + "/files.txt"), all);
        } catch (Exception e) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.14"), e);
        }

        //
        // Zip the directory
        //

        String zipname = diagDirName + ".zip";

        // Zipping must follow every write, since the zip holds only what is in the folder at this
        // point.
        makeZipFromDir(diagDirName, zipname);

        //
        // Get the file as a byte array
        //

        try {
            byte[] bytes = FileUtils.readFileToByteArray(new File(zipname));
            // Cleanup runs only after the bytes are in memory. An IOException from reading or
            // deleting is reported as a RemoteException, and no bytes are returned.
            FileUtils.deleteDirectory(diagDirName);
            FileUtils.forceDelete(new File(zipname));
            return bytes;
        } catch (IOException e) {
            throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.15"), e);
        }
    }

    /**
     * Writes the whole folder into a zip at zipname using the given parameters. Any ZipException
     * is turned into a RemoteException.
     */
    protected void makeZipFromDir(File diagDirName, String zipname) throws RemoteException {
        try {
            ZipFile zipFile = new ZipFile(zipname);

            String folderToAdd = diagDirName.getPath();

            ZipParameters parameters = new ZipParameters();
            // deflate, normal level
            parameters.setCompressionMethod(8);
            parameters.setCompressionLevel(5);

            zipFile.addFolder(folderToAdd, parameters);
        } catch (ZipException e) {
            throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.10"), e);
        }
    }

    @Override
    public synchronized void pushLogging(String newlog4jLogLevel) throws RemoteException {
        // The method lock covers calls on one instance, and this lock covers all instances. Saving
        // and setting levels is therefore one step across the JVM, and it cannot interleave with
        // popLogging.
        synchronized (savedLogConfigs) {
        logger.info("Changing logging to " + newlog4jLogLevel);
        // log4j's Level.toLevel turns an unknown name into DEBUG. A null argument throws at
        // toUpperCase before anything changes.
        Level newLogLevel = Level.toLevel(newlog4jLogLevel.toUpperCase());
        Enumeration allLoggers = LogManager.getCurrentLoggers();
        // Protected loggers keep their level and are not recorded, so popLogging leaves them alone
        // too.
        Set<String> protectedLoggers = LoggerAdvice.getProtectedLoggers();

        Map<String, Level> savedLogLevels = new HashMap<String, Level>();
        while (allLoggers.hasMoreElements()) {
            Logger logger = (Logger) allLoggers.nextElement();
            if (protectedLoggers.contains(logger.getName()))
                continue;
            // Only loggers with an explicitly set level are saved and changed. Those with a null
            // level inherit from an ancestor and so follow the new root level.
            Level level = logger.getLevel();
            if (level != null) {
                savedLogLevels.put(logger.getName(), level);
                logger.setLevel(newLogLevel);
            }
        }

        // Save the root logger's level as well so popLogging can restore it
        Level oldRootLevel = LogManager.getRootLogger().getEffectiveLevel();
        savedLogLevels.put("log4j.rootCategory", oldRootLevel);
        LogManager.getRootLogger().setLevel(newLogLevel);

        // One map is pushed per call, so nested calls stack up and must be popped the same number
        // of times.
        savedLogConfigs.push(savedLogLevels);
        }
    }

    @Override
    public synchronized void popLogging() throws RemoteException, EmptyStackException {
        synchronized (savedLogConfigs) {
        logger.info("restoring logging");
        // Throws EmptyStackException when no push is outstanding, before any level is changed.
        Map<String, Level> savedLogLevels = savedLogConfigs.pop();
        for (String logger : savedLogLevels.keySet()) {
            Level l = savedLogLevels.get(logger);
            if ("log4j.rootCategory".equals(logger)) {
                LogManager.getRootLogger().setLevel(l);
            } else {
                // LogManager.getLogger returns the existing logger of that name, so the saved
                // level goes back to the same logger. Loggers created after the push are not in
                // the map and keep their current level.
                LogManager.getLogger(logger).setLevel(l);
            }
        }
        }
    }

    @Override
    public String dumpThreads(String tag) throws RemoteException {
        // Deadlock details are logged ahead of the full thread dump. Only the dump is returned.
        logger.warn(getDeadlockedThreads());
        String td = ThreadDumper.getThreadDump();

        logger.warn("Thread dump for tag :" + tag);
        logger.warn(td);

        return td;
    }

    @Override
    public String dumpHeap(String tag) throws RemoteException {
        logger.info("Heap dump request:" + tag);
        // The tag is only logged; the result is whatever HeapDumper.dump returns.
        return HeapDumper.dump();
    }

    @Override
    public String gc() {
        // Heap figures are read before and after two System.gc requests, and both go into the
        // returned message. System.gc is only a request, so the two figures may not differ.
        String before = getJvmHeapInfo();
        logger.info("Remote request for GC " + before);
        System.gc();
        System.gc();
        String after = getJvmHeapInfo();

        logger.info("Done remote request for GC " + after);

        return ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.0", before, after);
    }

    @Override
    public Map<String, Number> getMetrics() {
        // -1 is passed on to the windowed lookups below as it is; what it means is left to
        // EventAccumulator and HistogramEx.
        return getMetrics(-1);
    }

    @Override
    public Map<String, Number> getMetrics(int lastx_minutes) {
        return getMetrics(lastx_minutes, false);
    }

    @Override
    public Map<String, Number> getMetrics(int lastx_minutes, boolean includeCurrent) {
        // Windows longer than an hour are turned into 0, whose meaning is again left to the metric
        // classes. Negative values pass through unchanged.
        if (lastx_minutes > 60)
            lastx_minutes = 0;

        // The TreeMap keeps the result sorted by metric name.
        Map<String, Number> map = new TreeMap<String, Number>();

        Map<String, Metric> metrics = Environment.getMetricsRegistry().getMetrics();
        for (String name : metrics.keySet()) {
            Metric metric = metrics.get(name);
            // A gauge is kept only when its value is a Number. A String or null gauge value is
            // dropped.
            if (metric instanceof Gauge) {
                Gauge<?> g = (Gauge<?>) metric;
                Object o = g.getValue();
                if (o instanceof Number) {
                    map.put(name, (Number) o);
                }
            }

            if (metric instanceof EventAccumulator) {
                EventAccumulator ea = (EventAccumulator) metric;
                // The statistic reported depends on the metric's name: a name containing max gets
                // the maximum, and any other name gets the sum.
                if (name.contains("max")) {
                    map.put(name, ea.max(lastx_minutes, includeCurrent));
                } else {
                    map.put(name, ea.sum(lastx_minutes, includeCurrent));
                }
            }

            else if (metric instanceof HistogramEx) {
                // Window length in nanoseconds, multiplied by 256. Example: 5 minutes is
                // 300,000,000,000 ns, and times 256 that gives 76,800,000,000,000. The default of
                // -1 gives -15,360,000,000,000, and 0 gives 0.
                long window = TimeUnit.MINUTES.toNanos(lastx_minutes) * 256;
                HistogramEx h = (HistogramEx) metric;
                // max is tested before min, so a name containing both reports the maximum. Names
                // containing neither report the mean.
                if (name.contains("max")) {
                    Long max = h.getSnapshot(window).getMax();
                    map.put(name, max);
                } else if (name.contains("min")) {
                    Long min = h.getSnapshot(window).getMin();
                    map.put(name, min);
                } else {
                    Double mean = h.getSnapshot(window).getMean();
                    map.put(name, mean);
                }
            }
            else if (metric instanceof Histogram) {
                Histogram h = (Histogram) metric;
                if (name.contains("max")) {
                    Long max = h.getSnapshot().getMax();
                    map.put(name, max);
                } else if (name.contains("min")) {
                    Long min = h.getSnapshot().getMin();
                    map.put(name, min);
                } else {
                    Double mean = h.getSnapshot().getMean();
                    map.put(name, mean);
                }
            } else {
                logger.debug("Unknown metric class " + metric.getClass().getName());
            }
        }
        return map;
    }

    /**
     * Returns detailed information about deadlocked threads, if any, using deadlock detection. The result is always a String, but is an empty
     * string once deadlock detection has been found not to work. After such a failure this code never tries again.
     *
     * @return A String containing deadlock info, if any. Probably multiple lines.
     */
    public String getDeadlockedThreads() {
        // Checked first so that, after one failure, later calls skip the MXBean entirely.
        if (!deadlockDetectionWorks)
            return "";
        ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
        // Missing contention monitoring returns a message but leaves the flag set, so this check
        // is repeated on every call.
        if (!tmx.isThreadContentionMonitoringSupported())
            return ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.1");
        StringBuilder s = new StringBuilder();
        Class<?>[] noArgs = new Class<?>[] {};
        Object[] noArgs2 = new Object[] {};
        try {
            // findDeadlockedThreads is looked up by reflection on the bean's runtime class and
            // called with no arguments. Any reflection error clears the flag for every instance.
            Method findDeadlockedThreadsMethod = tmx.getClass().getMethod("findDeadlockedThreads", noArgs);
            long[] ids = (long[]) findDeadlockedThreadsMethod.invoke(tmx, noArgs2);
            // A null array means no deadlocked threads were found.
            if (ids == null)
                return ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.4");
            ThreadInfo[] infos = tmx.getThreadInfo(ids);
            s.append(ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.3"));
            for (ThreadInfo ti : infos)
                s.append(ti).append("\n");
            return s.toString();
        } catch (SecurityException e) {
            deadlockDetectionWorks = false;
            return ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.5");
        } catch (NoSuchMethodException e) {
            deadlockDetectionWorks = false;
            return ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.6");
        } catch (IllegalArgumentException e) {
            deadlockDetectionWorks = false;
            return ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.7");
        } catch (IllegalAccessException e) {
            deadlockDetectionWorks = false;
            return ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.8");
        } catch (InvocationTargetException e) {
            deadlockDetectionWorks = false;
            return ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.9");
        }
    }

    @Override
    public Map<String, MobileDeviceInfo> getAttachedMobileDevices() throws RemoteException {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.LisaServerObjectImpl.str.16"));
    }

    /**
     * The GC share of time comes from the pulse statistics, not from the shared monitor refreshed
     * by getPerformanceStats.
     */
    protected int getGcTimePercent() {
        StatisticsData sd = JavaProcessMonitor.getPulseStatisticsData();
        return sd.getGcPercent();
    }

    /**
     * Formats used, allocated and maximum heap in MB, then the used percent, into a localized
     * message.
     */
    protected static String getJvmHeapInfo() {
        StatisticsData sd = JavaProcessMonitor.getPulseStatisticsData();
        String msg = ModuleITKOUtils.resources.get("autogen.util.os.OSUtils.str.25", sd.getHeapMb(), sd.getHeapAllocMb(), sd.getHeapMaxMb(),
                sd.getHeapPercent());
        return msg;
    }

    protected static String getCpuInfo() {
        // Formats this JVM's CPU load and then the whole system's load into a localized message.
        StatisticsData sd = JavaProcessMonitor.getPulseStatisticsData();
        String msg = ModuleLegacy.resources.get("com.obvelor.lisa.reporting.internal.helpers.UtilsHelperImpl.str.1", sd.getThisJvmsCpuLoadPercent(),
                sd.getOverallCpuLoadPercent());
        return msg;
    }

    /**
     * Builds the status of this server.
     *
     * @param type
     *            - type of server - See ServerType* Strings
     * @param info
     *            - provides any additional information needed by subclasses. This value can be null
     * @return A JSON object with all necessary info to generate a status page or send these stats to Dradis
     * @throws RemoteException
     */
    public SerializableJSONObject getServerStatus(String type, Map<String, Object> info) throws RemoteException {
        ServiceName sn = getServiceName();
        SerializableJSONObject resp = new SerializableJSONObject();
        JSONObject jsonObject = resp.getJSONObject();

        // Every CPU and heap figure except the GC percent comes from this one snapshot;
        // getGcTimePercent fetches the pulse data again.
        StatisticsData sd = JavaProcessMonitor.getPulseStatisticsData();

        jsonObject.put(ServerTypeTag, type);
        jsonObject.put(ServerNameTag, sn.getName());
        jsonObject.put(ServerHostTag, sn.getHost());
        jsonObject.put(ServerPortTag, sn.getPort());
        // Uptime is stored as formatted text, not as milliseconds.
        jsonObject.put(ServerUpTimeTag, DateUtils.upTimeString(getUpTime()));
        jsonObject.put(ServerSysCpuUsageTag, sd.getOverallCpuLoadPercent());
        jsonObject.put(ServerJvmCpuUsageTag, sd.getThisJvmsCpuLoadPercent());
        jsonObject.put(ServerGcCpuUsageTag, getGcTimePercent());
        jsonObject.put(ServerHeapMaxTag, sd.getHeapMaxMb());
        jsonObject.put(ServerHeapAllocTag, sd.getHeapAllocMb());
        jsonObject.put(ServerHeapUsedTag, sd.getHeapMb());
        jsonObject.put(ServerHeapUsedPercentTag, sd.getHeapPercent());
        jsonObject.put(ServerProdVerTag, getLisaVersion());
        jsonObject.put(ServerOsNameTag, getOsName());
        jsonObject.put(ServerJavaVerTag, getJavaVersion());

        // Info entries go in last, so a key equal to a standard tag replaces it. Example: an info
        // map holding Type=VSE turns a Registry status into Type VSE.
        if (info != null && info.size() > 0) {
            for (Map.Entry<String, Object> entry : info.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        }

        return resp;
    }
}

package com.obvelor.util;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.advice.Advice;
import com.obvelor.util.env.EnvProperties;
import com.obvelor.util.module.ModuleITKOUtils;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dumps threads to the log based on a pulse <p/> There are two different thread dumps - simple and detailed.  The detailed thread dump
 * is way more useful than the simple one, but the detailed one needs the thread MX bean; without it the simple one is used.
 *
 */
public class ThreadDumper implements PulseCallback {

    /**
     * Default log name if one is not configured
     */
    @NonNls
    private static final String DEFAULT_LOGNAME = "threadDumpLogger";

    /**
     * Log name to use for thread dumps.
     */
    private static final String threadDumpLoggerName = StrUtil.safeString(EnvProperties.getProperty("lisa.threadDump.loggerName"), DEFAULT_LOGNAME);

    /**
     * line separator
     */
    private static final String LINE_SEP = System.getProperty("line.separator");

    /**
     * Logger for this class.
     */
    private static final Log logger = LogFactory.getLog("com.obvelor.util.ThreadDumper");

    /**
     * Logger the thread dumps are written to; dumps are only written when it is at INFO or below
     */
    private static final Log tdlogger = LogFactory.getLog(threadDumpLoggerName);

    /**
     * Whether or not the class has been kicked off
     */
    private static boolean kickedOff = false;

    /**
     * Whether or not this class is currently dumping threads.
     */
    private static boolean dumpingThreads = false;

    /**
     * The thread MX bean of the JVM, null if not available
     */
    private static ThreadMXBean mxbean;

    /**
     * Instance of this class
     */
    private static ThreadDumper instance;

    static {
        try {
            mxbean = ManagementFactory.getThreadMXBean();
        } catch (Exception e) {
            logger.info("No thread mx bean??  oh well");
        }
    }

    /**
     * Get called on a pulse - drop a thread dump
     */
    @Override
    public void pulse() {
        dumpThreadsToConfiguredLogger();
        if (Advice.IS_ON) {
            adviseOnBlockedThreads();
        }
    }

    /**
     * Print the thread dump into the configured thread dump logger
     */
    public static void dumpThreadsToConfiguredLogger() {
        if (!tdlogger.isInfoEnabled()) {
            ThreadDumper.setDumpingThreads(false);
            logger.debug("NOT Dumping threads to logger '" + threadDumpLoggerName + "' because it's not at INFO or below");
            return;
        }

        ThreadDumper.setDumpingThreads(true);
        logger.debug("Dumping threads to logger '" + threadDumpLoggerName + "'");
        tdlogger.info(getThreadDump());
    }

    /**
     * Sets the field that represents whether this class is dumping threads or not
     */
    private static void setDumpingThreads(boolean b) {
        dumpingThreads = b;
    }

    /**
     * Is this class dumping threads?
     *
     * @return whether threads are being dumped
     */
    public static boolean isDumpingThreads() {
        return dumpingThreads;
    }

    /**
     * Detailed thread dump using the thread MX bean
     *
     * @return An in-depth description of the current threads
     */
    public static String getThreadDump() {
        if (mxbean == null) {
            return simpleThreadDump();
        }

        StringBuilder sb = new StringBuilder(ModuleITKOUtils.resources.get("autogen.util.ThreadDumper.str.1", LINE_SEP));

        // Passing Integer.MAX_VALUE as the depth asks for every frame of every stack. Threads that
        // ended between getAllThreadIds and getThreadInfo come back as null entries, which the
        // loop skips.
        ThreadInfo[] threadInfos = mxbean.getThreadInfo(mxbean.getAllThreadIds(), Integer.MAX_VALUE);

        for (ThreadInfo ti : threadInfos) {
            if (ti != null) {
                long tid = ti.getThreadId();
                sb.append(ModuleITKOUtils.resources.get("autogen.util.ThreadDumper.str.2", ti.getThreadName(), tid, ti.getThreadState()));

                // mxbean is already known to be non-null at this point, so the else branch below
                // only adds the line break.
                if (mxbean != null) {
                    // getThreadCpuTime returns -1 when CPU time measurement is unsupported or
                    // disabled, or when the thread has died. After dividing by 1,000,000 that is 0
                    // ms, and Math.max keeps any negative result at 0. For example, 2,500,000,000
                    // ns becomes 2500 ms.
                    long nanos = mxbean.getThreadCpuTime(tid);
                    long ms = nanos / 1000000;
                    ms = Math.max(0, ms);
                    sb.append(ModuleITKOUtils.resources.get("autogen.util.ThreadDumper.str.3", ms));

                    // The readable uptime form is only added beyond one second, so 1000 ms or less
                    // shows just the millisecond count.
                    if (ms > 1000) {
                        sb.append("( " + DateUtils.upTimeString(ms) + " )");
                    }

                    sb.append(LINE_SEP);

                    // The lock owner id is -1 when no thread owns the lock, and that value is
                    // printed as it stands.
                    if (ti.getThreadState() == Thread.State.BLOCKED) {
                        sb.append(ModuleITKOUtils.resources.get("autogen.util.ThreadDumper.str.4", ti.getLockName(), ti.getLockOwnerId())).append(LINE_SEP);

                    }
                }
                else {
                    sb.append(LINE_SEP);
                }

                List<StackTraceElement> stack = Arrays.asList(ti.getStackTrace());

                for (StackTraceElement ste : stack) {
                    sb.append(ste).append(LINE_SEP);
                }

                sb.append(LINE_SEP);
            }
        }

        sb.append(ModuleITKOUtils.resources.get("autogen.util.ThreadDumper.str.5"));
        sb.append("==============================================================================");
        sb.append(LINE_SEP);

        return sb.toString();
    }

    /**
     * Simple thread dump, used when no thread MX bean is available
     *
     * @return threads and their stacks.. but less detail than above.
     */
    private static String simpleThreadDump() {
        StringBuilder sb = new StringBuilder(ModuleITKOUtils.resources.get("autogen.util.ThreadDumper.str.7"));

        Map<Thread, StackTraceElement[]> tm = Thread.getAllStackTraces();

        // Threads come in the key order of the map that Thread.getAllStackTraces returns, so the
        // dump order is not fixed from one call to the next.
        for (Thread t : tm.keySet()) {

            sb.append(ModuleITKOUtils.resources.get("autogen.util.ThreadDumper.str.8", t.getName(), t.getState(), t.getPriority(), LINE_SEP));
            List<StackTraceElement> stack = Arrays.asList(tm.get(t));

            for (StackTraceElement ste : stack) {
                sb.append(ste).append(LINE_SEP);
            }

            sb.append(LINE_SEP);
        }

        sb.append(ModuleITKOUtils.resources.get("autogen.util.ThreadDumper.str.5"));
        sb.append("==============================================================================");
        sb.append(LINE_SEP);

        return sb.toString();
    }

    /**
     * @return The current stack trace
     */
    public static String getStackTrace() {
        Thread t = Thread.currentThread();
        StringBuilder sb = new StringBuilder(ModuleITKOUtils.resources.get("autogen.util.ThreadDumper.str.1", LINE_SEP));

        sb.append(ModuleITKOUtils.resources.get("autogen.util.ThreadDumper.str.8", t.getName(), t.getState(), t.getPriority(), LINE_SEP));

        StackTraceElement[] stack = t.getStackTrace();
        int depth = 0;

        // The first frame is skipped because it belongs to Thread.getStackTrace itself and not to
        // the caller.
        for (StackTraceElement ste : stack) {
            if (depth++ > 0) {
                sb.append(ste).append(LINE_SEP);
            }
        }

        sb.append(LINE_SEP);

        return sb.toString();
    }

    /**
     * Start up the thread.
     */
    public static synchronized void kickOff() {
        // This method is synchronized and the flag is set before the configuration checks, so only
        // the first call ever decides. A later call cannot start the pulse even if the first one
        // skipped it because generation was turned off.
        if (kickedOff) {
            return;
        }

        kickedOff = true;

        if (!Boolean.valueOf(EnvProperties.getProperty("lisa.threadDump.generate", "true"))) {
            logger.debug("Not starting ThreadDumper pulse");
            return;
        }

        // The interval is in seconds and falls back to 30 when the property is missing or not a
        // number.
        int intervalInSeconds = StrUtil.safeIntValue(EnvProperties.getProperty("lisa.threadDump.interval"), 30);
        logger.debug("Starting a thread dumper with interval " + intervalInSeconds);
        instance = new ThreadDumper();
        // The dumping flag starts out matching whether the dump logger is at INFO, and each pulse
        // updates it again.
        setDumpingThreads(tdlogger.isInfoEnabled());
        Pulse.addObject(instance, intervalInSeconds);
    }

    /**
     * @return Num threads in the JVM
     */
    public static int getNumThreads() {

        return (mxbean != null) ? mxbean.getThreadCount() : Thread.getAllStackTraces().size();
    }

    /**
     * Only run if we're letting advice on detect stuff.  Go analyze the JVM and see if our threads are blocked.  We have a bunch of
     * threads to ignore because they don't matter.
     */
    @NonNls
    private void adviseOnBlockedThreads() {
        if (mxbean == null) return;
        if (!mxbean.isThreadContentionMonitoringSupported()) return;
        // The first pulse that finds contention monitoring off only switches it on and returns.
        // Analysis starts on the next pulse.
        if (!mxbean.isThreadContentionMonitoringEnabled()) {
            mxbean.setThreadContentionMonitoringEnabled(true);
            return;
        }

        // Locked monitors and synchronizers are requested here because threadInfoToString prints
        // both.
        ThreadInfo[] threadInfos = mxbean.dumpAllThreads(true, true);

        // key is lock owner thread id, val is number of threads blocked on it
        Map<Long, AtomicInteger> lockOwners = new HashMap<Long, AtomicInteger>();

        for (ThreadInfo ti : threadInfos) {
            if (ti != null) {
                Thread.State state = ti.getThreadState();

                // only interested in Lisa threads waiting for a lock
                if (isLisaThread(ti) && (state == Thread.State.BLOCKED || state == Thread.State.TIMED_WAITING
                    || state == Thread.State.WAITING)) {

                    // ok, so this thread is being locked by someone else
                    long lockOwnerId = ti.getLockOwnerId();
                    // A lock owner id of -1 means no thread owns the lock, as with a plain wait or
                    // sleep. Such threads are never counted as blocked.
                    if (lockOwnerId != -1 && shouldWorryAboutLock(lockOwnerId, threadInfos)) {
                        ThreadBlockingAdvice.blocked(ti);

                        if (lockOwners.containsKey(lockOwnerId)) {
                            lockOwners.get(lockOwnerId).incrementAndGet();
                        }
                        else {
                            lockOwners.put(lockOwnerId, new AtomicInteger(1));
                        }
                    }

                    // Any Lisa thread in a waiting state refreshes the dumping flag from the dump
                    // logger level, even when that thread raises no advice.
                    setDumpingThreads(tdlogger.isInfoEnabled());

                    // look for the global dataset advice
                    if (state == Thread.State.TIMED_WAITING) {
                        String tiString = threadInfoToString(ti);
                        if (isInterestingThreadInfo(ti, tiString)) {
                            if (tiString.contains("com.obvelor.lisa.net.DataSetClient.getRecord")) {
                                GlobalDataSetAdvice.observe();
                            }
                        }
                    }
                }
            }
        }

        // now handle the blocking threads...
        for (Long l : lockOwners.keySet()) {
            long locker = l;
            String lockerInfo = null;
            for (ThreadInfo ti : threadInfos) {
                // lockOwners only holds threads that matched the checks above, so at least one
                // entry of threadInfos is known. The owner itself may still have ended before the
                // dump, in which case lockerInfo stays null and no advice is raised.
                if (ti.getThreadId() == locker) {
                    lockerInfo = threadInfoToString(ti);
                    break;
                }
            }

            if (lockerInfo != null) {
                ThreadBlockingAdvice.blocker("Lock owner thread has " + lockOwners.get(locker).intValue()
                    + " threads blocked on it. Thread details: " + lockerInfo);
            }
        }
    }

    /**
     * @param lockId  The lock id to check - can be read as "is there a lock holding up num threads"
     * @param tInfo   The threads
     * @return whether to worry about that lock - arbitrarily, a "number of threads blocked" threshold
     */
    private boolean shouldWorryAboutLock(long lockId, ThreadInfo[] tInfo) {
        int blockedCount = 0;

        for (ThreadInfo ti : tInfo) {
            // Every thread whose lock owner matches is counted, whatever its state and whether or
            // not it is a Lisa thread.
            if (ti.getLockOwnerId() == lockId) {
                blockedCount++;
            }
        }

        if (logger.isTraceEnabled()) logger.trace("lid " + lockId + " is blocking " + blockedCount);

        // Advice is raised only once three or more threads wait on the same owner.
        return blockedCount > 2;
    }

    /**
     * @param ti  The thread info
     * @param tis String version of the thread info
     * @return whether the thread is worth inspecting
     */
    @NonNls
    private boolean isInterestingThreadInfo(ThreadInfo ti, String tis) {

        // this thread isn't deep, we don't care
        if (ti.getStackTrace().length <= 5) {
            return false;
        }

        if (tis.contains("com.obvelor.lisa.history.InternalQueueToDb")) {
            return false;
        }

        if (tis.contains("com.obvelor.lisa.history.AmqToDbWriter")) {
            return false;
        }

        // real thinktime threads
        if (tis.contains("com.obvelor.lisa.test.TestNode.processThinkTime")) {
            return false;
        }

        // JMX monitoring threads
        if (tis.contains("com.obvelor.lisa.stats.jmx.JavaProcessMonitor")) {
            return false;
        }

        if (tis.contains("com.obvelor.lisa.net.Transactor.transact")) {
            return false;
        }

        if (tis.contains("com.obvelor.lisa.stats.TestRunInfo.nodeExecTime")) {
            return false;
        }

        if (tis.contains("com.obvelor.lisa.jms.SharingEngines.destroy")) {
            return false;
        }

        return true;
    }

    /**
     * @param ti The thread info
     * @return is this a Lisa thread
     */
    private boolean isLisaThread(ThreadInfo ti) {

        StackTraceElement[] stes = ti.getStackTrace();
        for (StackTraceElement ste : stes) {
            // Only stack frames from com.obvelor classes count, and the activemq package under it is
            // left out.
            if (ste.getClassName().startsWith("com.obvelor") && !ste.getClassName().startsWith("com.obvelor.activemq")) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param ti The thread info
     * @return nice string
     */
    private String threadInfoToString(ThreadInfo ti) {
        StringBuilder sb = new StringBuilder("\"" + ti.getThreadName() + "\"" + " Id="
            + ti.getThreadId() + " " + ti.getThreadState());
        if (ti.getLockName() != null) {
            sb.append(" on " + ti.getLockName());
        }
        if (ti.getLockOwnerName() != null) {
            sb.append(" owned by \"" + ti.getLockOwnerName()
                + "\" Id=" + ti.getLockOwnerId());
        }
        if (ti.isSuspended()) {
            sb.append(" (suspended)");
        }
        if (ti.isInNative()) {
            sb.append(" (in native)");
        }
        sb.append('\n');
        int i = 0;
        // At most 100 frames are printed. The line below adds "..." when frames are cut off.
        for (; i < ti.getStackTrace().length && i < 100; i++) {
            StackTraceElement ste = ti.getStackTrace()[i];
            sb.append("\tat " + ste.toString());
            sb.append('\n');
            // The lock a thread is blocked or waiting on belongs to its top frame, so it is
            // printed only after frame 0.
            if (i == 0 && ti.getLockInfo() != null) {
                Thread.State ts = ti.getThreadState();
                switch (ts) {
                    case BLOCKED:
                        sb.append("\t-  blocked on " + ti.getLockInfo());
                        sb.append('\n');
                        break;
                    case WAITING:
                        sb.append("\t-  waiting on " + ti.getLockInfo());
                        sb.append('\n');
                        break;
                    case TIMED_WAITING:
                        sb.append("\t-  waiting on " + ti.getLockInfo());
                        sb.append('\n');
                        break;
                    default:
                }
            }

            for (MonitorInfo mi : ti.getLockedMonitors()) {
                // Each monitor is printed under the frame where it was locked, matched by stack
                // depth.
                if (mi.getLockedStackDepth() == i) {
                    sb.append("\t-  locked " + mi);
                    sb.append('\n');
                }
            }

        }
        if (i < ti.getStackTrace().length) {
            sb.append("\t...");
            sb.append('\n');
        }

        LockInfo[] locks = ti.getLockedSynchronizers();
        if (locks.length > 0) {
            sb.append("\n\tNumber of locked synchronizers = " + locks.length);
            sb.append('\n');
            for (LockInfo li : locks) {
                sb.append("\t- " + li);
                sb.append('\n');
            }
        }
        sb.append('\n');

        return sb.toString();
    }

    /**
     * when the global dataset is busy.
     */
    private static class GlobalDataSetAdvice extends Advice {

        public GlobalDataSetAdvice() {
            super("GlobalDataSet");
            setCanAutoFix(false);
        }

        public static void observe() {
            new GlobalDataSetAdvice().raise(ModuleITKOUtils.resources.get("autogen.util.ThreadDumper.GlobalDataSetAdvice.str.0"));
        }

        @Override
        public String getRecommendation() {
            return ModuleITKOUtils.resources.get("autogen.util.ThreadDumper.GlobalDataSetAdvice.str.1");
        }

    }

    private static class ThreadBlockingAdvice extends Advice {

        public ThreadBlockingAdvice() {
            super("ThreadBlocking");
            setCanAutoFix(false);
        }

        public static void blocked(ThreadInfo ti) {
            new ThreadBlockingAdvice().raise("Thread '" + ti.getThreadName() + "'" + "is blocked waiting for " + "thread '"
                + ti.getLockOwnerName() + "' to release locked object '" + ti.getLockName() + "'");
        }

        public static void blocker(String msg) {
            new ThreadBlockingAdvice().raise(msg);
        }

        @Override
        public String getRecommendation() {
            return "";
        }
    }
}

/*
 * Tracks threads and Swing runnables spawned inside a transaction so their work can be merged back
 * into the spawning transaction as child frames. block handles Thread.start, static SwingUtilities
 * calls, Runnable.run, Thread.join and Shutdown.exit. Start and the Swing call may create a
 * running child frame kept in s_threadBlocks; run entry fills in thread and timing data, and run
 * exit or join closes the timing and stores state. When a run exit leaves no running non-AWT frame
 * under a waiting root, that root is sent once. Spawning thread names and start stacks are also
 * kept by thread name for lookup.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.ColdSwapper;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.profiler.CPUProfiler;
import com.obvelor.lisa.remote.transactions.ITransactionTraversal;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;
import com.obvelor.lisa.remote.utils.VersionUtils;
import com.obvelor.lisa.remote.utils.YStream;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class ThreadInterceptor extends AbstractInterceptor
{
    /**
     * Both flags are read from the rules with a default of true; the setters below change them at
     * runtime and also store the agent property.
     */
    private static boolean MERGE_THREAD_SPAWNS = Rules.getBoolean("TRANSACTION_MERGE_THREAD_SPAWNS", true);
    private static boolean MERGE_SWING_SPAWNS = Rules.getBoolean("TRANSACTION_MERGE_SWING_SPAWNS", true);

    /**
     * Maps a spawned thread's name to the name of the thread that started it; a reused thread name
     * overwrites the earlier entry.
     */
    private static final Map s_threadHierarchy = Collections.synchronizedMap(new HashMap());
    /**
     * Maps a thread name to its start stack, filled only while request/response capture is on.
     */
    private static final Map s_threadStacks = Collections.synchronizedMap(new HashMap());
    /**
     * Tracked child frames, keyed by the spawned Thread or Runnable, and by the running thread
     * while run executes. It is a WeakHashMap, so an entry goes away once its key is no longer
     * strongly referenced.
     */
    private static final Map s_threadBlocks = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Start stack of each started thread, kept until that thread is joined.
     */
    private static final Map s_tempStacks = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Start stacks of threads that were joined; a later thread started from one of these stacks is
     * merged at start.
     */
    private static final Set s_joiningStacks = Collections.synchronizedSet(new HashSet());
    /**
     * The runnable currently executing on the AWT dispatch thread, which getRunFrame uses to find
     * its frame.
     */
    private static final ThreadLocal s_awtRunnable = new ThreadLocal();
    private static Thread s_awtDispatchThread = null;

    public static void setMergeThreadSpawns(boolean merge)
    {
        MERGE_THREAD_SPAWNS = merge;
        Rules.setAgentProperty("TRANSACTION_MERGE_THREAD_SPAWNS", merge);
    }

    public static void setMergeSwingSpawns(boolean merge)
    {
        MERGE_SWING_SPAWNS = merge;
        Rules.setAgentProperty("TRANSACTION_MERGE_SWING_SPAWNS", merge);
    }

    public static String getParentName(String name)
    {
        // Returns an empty string, not null, for a name never recorded.
        return s_threadHierarchy.containsKey(name)? (String)s_threadHierarchy.get(name) : "";
    }

    public static String getCreationStack(String name)
    {
        return s_threadStacks.containsKey(name)? (String)s_threadStacks.get(name) : "";
    }

    /**
     * Thread rules are added only outside debug mode, when threads are not disabled and the minor
     * version is above 4.
     */
    protected void loadRules()
    {
        // add rules
        if (!Rules.DEBUG && !Rules.NO_THREADS && VersionUtils.getMinorVersion()>4) Rules.addIntercept("java.lang.Thread", "start", "()V", true);
        if (!Rules.DEBUG && !Rules.NO_THREADS && VersionUtils.getMinorVersion()>4) Rules.addIntercept("java.lang.Thread", "join", "(J)V", true);
        if (!Rules.DEBUG && !Rules.NO_THREADS && VersionUtils.getMinorVersion()>4) Rules.addIntercept("java.lang.Thread", "sleep", "(J)V", true);
        if (!Rules.DEBUG && !Rules.NO_THREADS && VersionUtils.getMinorVersion()>4) Rules.addIntercept("java.lang.Runnable", "run", "()V", true);
        if (!Rules.DEBUG && !Rules.NO_THREADS && VersionUtils.getMinorVersion()>4) Rules.addIntercept("java.lang.Shutdown", "exit", "(I)V", true);
    }

    public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret)
    {
        if (src instanceof Thread && "start".equals(method))
        {
            if (wayIn)
            {
                // record spawning thread names
                s_threadHierarchy.put(((Thread)src).getName(), Thread.currentThread().getName());

                String stack = ThreadUtils.printStackTrace();
                if (TransactionDispatcher.isCaptureRequestResponse())
                {
                    // Drops the first two lines of the stack text. For "a\nb\nc\n" the first
                    // newline is at 1 and the second at 3, so the result is "c\n"; with fewer than
                    // two newlines the stack is kept whole.
                    int idx = stack.indexOf('\n');
                    if (idx>-1) idx = stack.indexOf('\n', idx+1);
                    if (idx>-1) stack = stack.substring(idx+1);
                    s_threadStacks.put(((Thread)src).getName(), stack);
                }

                // save frame when spawning thread
                if (MERGE_THREAD_SPAWNS)
                {
                    // Stored even for threads that are not merged, so a later join can add this
                    // start stack to s_joiningStacks. The stack is the trimmed one only if capture
                    // was on above; otherwise it is the full trace.
                    s_tempStacks.put(src, stack);

                    // do not merge system threads
                    String sname = ((Thread)src).getName();
                    // Image Fetcher and Image Animator threads and java.util.TimerThread are never
                    // merged.
                    boolean isExcluded = (sname != null && (sname.startsWith("Image Fetcher") || sname.startsWith("Image Animator"))) ||
                                          src.getClass().getName().equals("java.util.TimerThread");
                    // A thread is merged only if an earlier thread from the same start stack was
                    // joined, or if it is started on the AWT dispatch thread. So the first thread
                    // from a given stack is merged only when it starts on the AWT thread.
                    if (!isExcluded && (s_joiningStacks.contains(stack) || Thread.currentThread()==getAWTDispatchThread()))
                    {
                        // addThreadBlock tracks nothing when there is no current frame.
                        addThreadBlock((Thread)src, TransactionDispatcher.getCurrentFrame());
                    }
                }
            }

            return true;
        }

        if (src==null && "javax.swing.SwingUtilities".equals(clazz))
        {
            if (MERGE_SWING_SPAWNS && wayIn)
            {
                // query frame of the thread waiting on the AWT thread
                final TransactionFrame waitingFrame = TransactionDispatcher.getCurrentFrame();
                if (waitingFrame != null)
                {
                    // only if runnable is from application non-awt/non-java classes
                    final Runnable runnable = (Runnable)args[0];
                    final String rcname = runnable.getClass().getName();
                    // Runnables whose class names start with java or sun are not tracked.
                    if (!rcname.startsWith("java") && !rcname.startsWith("sun"))
                    {
                        // create dependent frame for spawned thread and schedule
                        Log.getLogger().debug("Spawned Thread "+runnable+" tracked for merge");
                        final TransactionFrame runFrame = new TransactionFrame();
                        runFrame.setCategory(5);
                        runFrame.setParent(waitingFrame);
                        waitingFrame.getChildren().add(runFrame);
                        runFrame.setRunning(true);
                        runFrame.setRunnable(runnable);
                        // The thread name comes from the AWT dispatch thread, not the calling
                        // thread; unlike addThreadBlock, no request stack is stored.
                        runFrame.setThreadName(ThreadUtils.toString(getAWTDispatchThread()));
                        if (waitingFrame.getTransactionId() != null) runFrame.setTransactionId(waitingFrame.getTransactionId());
                        runFrame.setAgentGuid(waitingFrame.getAgentGuid());
                        runFrame.setTime(System.currentTimeMillis());
                        // The clock duration holds the start wall-clock time until run exit or
                        // join replaces it with the elapsed difference.
                        runFrame.setClockDuration(TimerUtils.getWallClockTime());
                        runFrame.setCpuDuration(0L);
                        runFrame.setClassName(runnable.getClass().getName());
                        runFrame.setMethod("run");
                        runFrame.setSignature("()V");
                        // Keyed by the runnable so that the run entry below can find the frame.
                        s_threadBlocks.put(runnable, runFrame);
                    }
                }
            }

            return true;
        }

        if (src instanceof Runnable && "run".equals(method))
        {
            if ((MERGE_THREAD_SPAWNS || MERGE_SWING_SPAWNS) && wayIn)
            {
                // get the frame tracked for this runnable
                TransactionFrame runFrame = (TransactionFrame)s_threadBlocks.get(src);
                if (runFrame != null)
                {
                    runFrame.setRunning(true);
                    runFrame.setRunnable((Runnable)src);
                    runFrame.setThreadName(ThreadUtils.toString(Thread.currentThread()));
                    runFrame.setClockDuration(TimerUtils.getWallClockTime());
                    // The CPU duration likewise holds the thread's CPU time at start, replacing
                    // the 0 it was created with.
                    runFrame.setCpuDuration(TimerUtils.getThreadCpuTime());
                    CPUProfiler.startThreadCapture();
                    // Also keyed by the current thread, so getRunFrame on this thread finds the
                    // frame while run executes.
                    s_threadBlocks.put(Thread.currentThread(), runFrame);
                }

                // remember the runnable executing on the AWT thread
                if (MERGE_SWING_SPAWNS && Thread.currentThread() == getAWTDispatchThread())
                {
                    s_awtRunnable.set(src);
                }
            }

            if ((MERGE_THREAD_SPAWNS || MERGE_SWING_SPAWNS) && !wayIn)
            {
                // get our running thread
                TransactionFrame runFrame = (TransactionFrame)s_threadBlocks.remove(src);
                if (runFrame != null)
                {
                    Log.getLogger().debug("Spawned Thread "+src+" merged");
                    runFrame.setRunning(false);
                    runFrame.setRunnable(null);
                    // Turns the stored start value into elapsed time: a start of 1000 and an exit
                    // at 1500 store 500.
                    runFrame.setClockDuration(TimerUtils.getWallClockTime()-runFrame.getClockDuration());
                    runFrame.setCpuDuration(TimerUtils.getThreadCpuTime()-runFrame.getCpuDuration());
                    runFrame.setState(serialize(src, 3, true));
                    runFrame.setCallTree(CPUProfiler.stopThreadCapture());
                    // Drops the current-thread key added at run entry.
                    s_threadBlocks.remove(Thread.currentThread());

                    // check tree balance
                    if (!TransactionDispatcher.isDisableSend() && runFrame.getRoot().isWaiting())
                    {
                        // Collects every frame in the root's tree still flagged running; this
                        // runFrame was just set not running, so it is not among them.
                        final List running = runFrame.getRoot().selectAll(new ITransactionTraversal()
                        {
                            public boolean traverse(TransactionFrame frame)
                            {
                                return frame.isRunning();
                            }
                        });

                        final List runningOnThreads = new ArrayList();
                        for (Iterator i=running.iterator();i.hasNext();)
                        {
                            TransactionFrame frame = (TransactionFrame)i.next();
                            // Frames whose thread name contains the AWT dispatch thread's name do
                            // not hold back the send; if that thread is unknown, every running
                            // frame counts.
                            if (getAWTDispatchThread() == null || frame.getThreadName().indexOf(getAWTDispatchThread().getName()) == -1) runningOnThreads.add(frame); // not on awt thread
                        }

                        // send frame if not running in threads
                        if (runningOnThreads.size()==0 && clearWaiting(runFrame.getRoot()))
                        {
                            for (Iterator i=running.iterator();i.hasNext();)
                            {
                                TransactionFrame frame = (TransactionFrame)i.next();

                                // close timing of thread frames still holding their start time
                                if (frame.getCategory() == 5 && frame.getClockDuration() > 600000)
                                {
                                    frame.setClockDuration(TimerUtils.getWallClockTime()-frame.getClockDuration());
                                    frame.setCpuDuration(TimerUtils.getThreadCpuTime()-frame.getCpuDuration());
                                }

                                // remove all thread transactions from the wait list
                                s_threadBlocks.remove(frame.getRunnable());
                            }

                            // send this transaction
                            JMSAgentClient.sendTransaction(runFrame.getRoot());
                        }
                    }
                }

                // clear the runnable executing on the AWT thread
                if (MERGE_SWING_SPAWNS && Thread.currentThread() == getAWTDispatchThread())
                {
                    s_awtRunnable.set(null);
                }
            }
            return true;
        }

        // Shutdown is not blocked: after the agent is marked deactivated, control falls through
        // and the method returns false.
        if ("java.lang.Shutdown".equals(clazz) && "exit".equals(method) && wayIn)
        {
            // deactivate the agent on JVM exit
            Agent.DEACTIVATED = true;
            Log.getLogger().debug("Called JVM shutdown from "+ThreadUtils.printStackTrace());
        }

        if (src instanceof Thread && "join".equals(method))
        {
            // Only the exit of join is handled, once the wait is over.
            if (MERGE_THREAD_SPAWNS && !wayIn)
            {
                // merge the tracked frame once the thread is joined
                final long timeout = ((Long)args[0]).longValue();
                // A join with timeout 0 waits until the thread ends, so its entry is removed; a
                // timed join may return early, so the entry is left to the run exit while the thread lives.
                final TransactionFrame runFrame = timeout == 0 || !((Thread)src).isAlive() ? (TransactionFrame)s_threadBlocks.remove(src) : null;
                if (runFrame != null)
                {
                    Log.getLogger().debug("Spawned Thread "+src+" merged");
                    runFrame.setRunning(false);
                    runFrame.setRunnable(null);
                    runFrame.setClockDuration(TimerUtils.getWallClockTime()-runFrame.getClockDuration());
                    // The CPU time here is read for the joined thread, not for the current one.
                    runFrame.setCpuDuration(TimerUtils.getThreadCpuTime((Thread)src)-runFrame.getCpuDuration());
                    runFrame.setState(new YStream(3, true).toXML(src));
                    runFrame.setCallTree(CPUProfiler.stopThreadCapture());
                }

                // remember the start stack of joined threads
                final String stack = (String)s_tempStacks.remove(src);
                // The joined thread's start stack lets later threads started from the same stack
                // be merged at start.
                if (stack != null) s_joiningStacks.add(stack);
            }
            return true;
        }

        // always call down
        return false;
    }

    public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret)
    {
        if ("java.lang.Thread".equals(clazz) && "sleep".equals(method))
        {
            // Thread.sleep frames get category 5, the same category given to spawned-thread
            // frames.
            frame.setCategory(5);
        }
        return false;
    }

    /**
     * clears the root's waiting flag; true only for the one caller that found it set
     */
    private static boolean clearWaiting(TransactionFrame root)
    {
        synchronized (root)
        {
            if (!root.isWaiting()) return false;
            root.setWaiting(false);
            return true;
        }
    }

    /**
     * Creates a running child frame of waitingFrame for src and tracks it under src; a null
     * waitingFrame means nothing is tracked. The request holds the spawning thread's stack inside
     * <stack> tags.
     */
    public static void addThreadBlock(Runnable src, TransactionFrame waitingFrame)
    {
        if (waitingFrame != null)
        {
            // create dependent frame for spawned thread and track
            Log.getLogger().debug("Spawned Thread "+src+" tracked for merge");
            TransactionFrame runFrame = new TransactionFrame();
            runFrame.setCategory(5);
            runFrame.setParent(waitingFrame);
            waitingFrame.getChildren().add(runFrame);
            runFrame.setRunning(true);
            runFrame.setRunnable(src);
            if (waitingFrame.getTransactionId() != null) runFrame.setTransactionId(waitingFrame.getTransactionId());
            runFrame.setThreadName(src instanceof Thread ? ((Thread)src).getName() : src.toString());
            runFrame.setAgentGuid(waitingFrame.getAgentGuid());
            runFrame.setTime(System.currentTimeMillis());
            runFrame.setClockDuration(TimerUtils.getWallClockTime());
            runFrame.setCpuDuration(0L);
            runFrame.setClassName(src.getClass().getName());
            runFrame.setMethod("run");
            runFrame.setSignature("()V");
            runFrame.setRequest("<stack>"+ThreadUtils.printStackTrace()+"</stack>");
            s_threadBlocks.put(src, runFrame);
        }
    }

    /**
     * On the AWT dispatch thread the frame is found through the runnable remembered at run entry,
     * and on other threads through the current-thread key. It returns null when the matching merge
     * flag is off or nothing is tracked.
     */
    public static TransactionFrame getRunFrame()
    {
        if (MERGE_SWING_SPAWNS && Thread.currentThread() == getAWTDispatchThread())
        {
            Runnable runnable = (Runnable)s_awtRunnable.get();
            return runnable != null ? (TransactionFrame)s_threadBlocks.get(runnable) : null;

        }
        return MERGE_THREAD_SPAWNS ? (TransactionFrame)s_threadBlocks.get(Thread.currentThread()) : null;
    }

    public static Map getRunFrames()
    {
        // Returns the live tracking map itself, or null when both merge flags are off.
        return !MERGE_THREAD_SPAWNS && !MERGE_SWING_SPAWNS ? null : s_threadBlocks;
    }

    /**
     * Finds the dispatch thread by calling EventQueue's getDispatchThread through reflection with
     * setAccessible, and caches it. The lookup runs only when AWT is present and the cache is null
     * or its thread has died. Any exception is ignored and the previous value, possibly null, is
     * returned.
     */
    public static Thread getAWTDispatchThread()
    {
        if (ColdSwapper.getInstance().hasAWT() && (s_awtDispatchThread == null || !s_awtDispatchThread.isAlive()))
        {
            try
            {
                final EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
                final Method gdt = EventQueue.class.getDeclaredMethod("getDispatchThread");
                gdt.setAccessible(true);
                s_awtDispatchThread = (Thread)gdt.invoke(eq);
            }
            catch (Exception e) { }
        }
        return s_awtDispatchThread;
    }
}

/*
 * Tracks work that an instrumented program hands off to other threads, so that it can be merged
 * back into the transaction that spawned it. When a thread starts, block records the starting
 * thread's name and stack and may create a running child frame under the current transaction
 * frame; a SwingUtilities call can do the same for a Runnable that will run on the AWT dispatch
 * thread. Runnable.run entry and exit, and the return from Thread.join, fill in and close those
 * frames. The frames live in s_threadBlocks, keyed by both the Runnable and the executing thread.
 * When the last off-AWT frame of a waiting root finishes, run exit sends the whole root
 * transaction.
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
import com.obvelor.lisa.remote.utils.IdentityWeakReferenceMap;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;
import com.obvelor.lisa.remote.utils.VersionUtils;
import com.obvelor.lisa.remote.utils.YStream;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 Interceptor to track activity spawned by the agent. Intercepts java.lang.Thread
  start() and join(), Runnable run() and java.lang.Shutdown exit().
 
 */
public class ThreadInterceptor extends AbstractInterceptor {

    /**
     * Maps each started Thread to the name of the thread that called start() on it; getParentName
     * reads it.
     */
    private static final Map s_threadHierarchy = Collections.synchronizedMap(new IdentityWeakReferenceMap());
    /**
     * key on ref (weak), data is string
     */
    private static final Map s_threadStacks = Collections.synchronizedMap(new IdentityWeakReferenceMap());
    /**
     * Holds the merge frames, keyed by the Runnable or Thread that will run them and, while
     * running, also by the executing Thread; WeakHashMap lets an entry go once its key is no
     * longer strongly reachable.
     */
    private static final Map s_threadBlocks = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Start-time stack of each started thread while merging is on, kept until that thread is
     * joined.
     */
    private static final Map s_tempStacks = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Stacks of threads that have been joined; a later start() from an identical stack is tracked
     * for merge even off the AWT thread.
     */
    private static final Set s_joiningStacks = Collections.synchronizedSet(new HashSet());

    /**
     * Runnable currently executing on the AWT dispatch thread, set on run entry and cleared on
     * exit so getRunFrame can find its frame.
     */
    private static final ThreadLocal s_awtRunnable = new ThreadLocal();

    /**
     * Cached dispatch thread, looked up again by getAWTDispatchThread whenever it is null or no
     * longer alive.
     */
    private static Thread s_awtDispatchThread;

    /**
     * Turns tracking of frames for Thread.start() spawns on or off; block reads this rule on every
     * intercepted call.
     */
    public static void setMergeThreadSpawns(boolean b) {
        Rules.transaction_merge_thread_spawns.set(b);
    }

    /**
     * Turns tracking of SwingUtilities spawns on or off; block and getRunFrame read this rule.
     */
    public static void setMergeSwingSpawns(boolean b) {
        Rules.transaction_merge_swing_spawns.set(b);
    }

    /**
     * Returns the name recorded when the thread was started, or an empty string if its start was
     * never seen.
     */
    public static String getParentName(Thread t) {
        return s_threadHierarchy.containsKey(t) ? (String) s_threadHierarchy.get(t) : "";
    }

    /**
     * Returns the creation stack, which is only stored when payload capture was on at start time,
     * else an empty string.
     */
    public static String getCreationStack(Thread t) {
        return s_threadStacks.containsKey(t) ? (String) s_threadStacks.get(t) : "";
    }

    public ThreadInterceptor() {
        setWeight(4);
    }

    @Override
    public String getFeature() {
        return "Thread";
    }

    @Override
    protected void loadRules() {
        // All four intercepts share one condition: not in DEBUG, threads not disabled, and a minor
        // version above 4.
        if (!Rules.DEBUG && !Rules.NO_THREADS && VersionUtils.getMinorVersion() > 4) {
            addIntercept("java.lang.Thread", "start", "()V", true);
        }
        if (!Rules.DEBUG && !Rules.NO_THREADS && VersionUtils.getMinorVersion() > 4) {
            addIntercept("java.lang.Thread", "join", "(J)V", true);
        }
        if (!Rules.DEBUG && !Rules.NO_THREADS && VersionUtils.getMinorVersion() > 4) {
            addIntercept("java.lang.Runnable", "run", "()V", true);
        }

        if (!Rules.DEBUG && !Rules.NO_THREADS && VersionUtils.getMinorVersion() > 4) {
            addIntercept("java.lang.Shutdown", "exit", "(I)V", true);
        }
    }

    /**
     * Handles each intercepted call on entry (wayIn true) and exit. It returns true for the sleep,
     * start, SwingUtilities, run and join cases, and false for anything else, including the
     * Shutdown case, which only sets a flag and falls through.
     */
    @Override
    public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        // short sleeps are not traced
        if (src instanceof Thread && "sleep".equals(method) && args.length == 1 && args[0] instanceof Long) {
            // Sleeps shorter than 100 ms, for example sleep(50), return at once with nothing
            // recorded.
            long time = ((Long) args[0]).longValue();
            if (time < 100) {
                return true;
            }
        }

        if (src instanceof Thread && "start".equals(method)) {
            if (wayIn) {
                // Recorded on entry, so the parent name is the thread calling start(), not the new
                // thread.
                s_threadHierarchy.put(src, Thread.currentThread().getName());
                String stack = ThreadUtils.printStackTrace();

                if (capturePayloads()) {
                    // strip the first two lines off the stack
                    int idx = stack.indexOf('\n');
                    // The first two lines are cut, e.g. "a\nb\nrest" becomes "rest"; with fewer
                    // than two newlines the second search gives -1 and the stack stays whole.
                    if (idx > -1) {
                        idx = stack.indexOf('\n', idx + 1);
                    }

                    if (idx > -1) {
                        stack = stack.substring(idx + 1);
                    }


                    s_threadStacks.put(src, stack);
                }

                if (Rules.transaction_merge_thread_spawns.get()) {
                    // The stored stack is the trimmed one when payloads are captured, so the later
                    // match against s_joiningStacks compares trimmed stacks.
                    s_tempStacks.put(src, stack);
                    String sname = ((Thread) src).getName();
                    // ignore image related threads and java.util.TimerThread
                    boolean isExcluded = (sname != null && (sname.startsWith("Image Fetcher") || sname.startsWith("Image Animator"))) || src.getClass().getName().equals("java.util.TimerThread");

                    // A spawn is tracked only if an earlier thread started from this same stack
                    // has been joined, or if the start comes from the AWT dispatch thread.
                    if (!isExcluded && (s_joiningStacks.contains(stack) || Thread.currentThread() == getAWTDispatchThread())) {
                        // Thread implements Runnable, so the frame is keyed by the Thread object
                        // itself and found again when its run() is intercepted with that Thread as
                        // src.
                        ThreadInterceptor.addThreadBlock((Thread) src, TransactionDispatcher.getCurrentFrame());
                    }
                }

            }
            return true;
        }

        // A null src marks a static call; args[0] is taken as the Runnable handed to
        // SwingUtilities.
        if (src == null && "javax.swing.SwingUtilities".equals(clazz)) {
            if (Rules.transaction_merge_swing_spawns.get() && wayIn) {
                TransactionFrame waitingFrame = TransactionDispatcher.getCurrentFrame();
                if (waitingFrame != null) {
                    Runnable runnable = (Runnable) args[0];
                    String rcname = runnable.getClass().getName();

                    // skip runnables from java and sun packages
                    if (!rcname.startsWith("java") && !rcname.startsWith("sun")) {
                        //mimic a running frame on '<user>.run()'
                        Log.getLogger().debug("Spawned Thread " + runnable + " tracked for merge");
                        // Built inline, like addThreadBlock, but without the request stack and
                        // with the dispatch thread as thread name, since the Runnable will run
                        // there.
                        TransactionFrame runFrame = new TransactionFrame();
                        runFrame.setCategory(TransactionFrame.CATEGORY_THREAD);
                        runFrame.setParent(waitingFrame);
                        waitingFrame.getChildren().add(runFrame);
                        runFrame.setRunning(true);
                        runFrame.setRunnable(runnable);
                        runFrame.setThreadName(ThreadUtils.toString(getAWTDispatchThread()));
                        if (waitingFrame.getTransactionId() != null) {
                            runFrame.setTransactionId(waitingFrame.getTransactionId());
                        }
                        runFrame.setAgentGuid(waitingFrame.getAgentGuid());
                        runFrame.setTime(System.currentTimeMillis());
                        // Clock duration temporarily holds the wall-clock start time; it becomes
                        // an elapsed time when the run or join exit subtracts it.
                        runFrame.setClockDuration(TimerUtils.getWallClockTime());
                        runFrame.setCpuDuration(0L);

                        runFrame.setClassName(runnable.getClass().getName());
                        runFrame.setMethod("run");
                        runFrame.setSignature("()V");

                        // Keyed by the Runnable, so the run() entry on the dispatch thread finds
                        // it with src.
                        s_threadBlocks.put(runnable, runFrame);
                    }
                }
            }

            return true;
        }

        if (src instanceof Runnable && "run".equals(method)) {
            if ((Rules.transaction_merge_thread_spawns.get() || Rules.transaction_merge_swing_spawns.get()) && wayIn) {
                // Lookup by src covers both keys: the Thread from start() or the Runnable from
                // SwingUtilities.
                TransactionFrame runFrame = (TransactionFrame) s_threadBlocks.get(src);
                // a frame was already created for this runnable by start() or SwingUtilities; mark it as running
                if (runFrame != null) {
                    runFrame.setRunning(true);
                    runFrame.setRunnable((Runnable) src);
                    runFrame.setThreadName(ThreadUtils.toString(Thread.currentThread()));
                    // Both the clock and CPU starting points are reset here, so the measured time
                    // covers run() only, not the wait before it.
                    runFrame.setClockDuration(TimerUtils.getWallClockTime());
                    runFrame.setCpuDuration(TimerUtils.getThreadCpuTime());
                    // Paired with stopThreadCapture on run exit, whose result becomes the frame's
                    // call tree.
                    CPUProfiler.startThreadCapture();
                    // map the executing thread to the frame as well
                    s_threadBlocks.put(Thread.currentThread(), runFrame);
                }

                //for swing, we need a better way to retrieve runFrame, so set it in threadLocal
                if (Rules.transaction_merge_swing_spawns.get() && Thread.currentThread() == getAWTDispatchThread()) {
                    s_awtRunnable.set(src);
                }
            }

            if ((Rules.transaction_merge_thread_spawns.get() || Rules.transaction_merge_swing_spawns.get()) && !wayIn) {
                // Removing the entry on exit means a second run() of the same object finds no
                // frame and merges nothing.
                TransactionFrame runFrame = (TransactionFrame) s_threadBlocks.remove(src);
                if (runFrame != null) {
                    Log.getLogger().debug("Spawned Thread " + src + " merged");
                    runFrame.setRunning(false);
                    runFrame.setRunnable(null);
                    // Below the threshold the duration was already turned into an elapsed value
                    // elsewhere and is left as is.
                    if (runFrame.getClockDuration() > 600000000000L) {
                        // duration still holds the start time, turn it into the elapsed time
                        runFrame.setClockDuration(TimerUtils.getWallClockTime() - runFrame.getClockDuration());
                        runFrame.setCpuDuration(TimerUtils.getThreadCpuTime() - runFrame.getCpuDuration());
                    }
                    // The frame state is the Runnable serialized with the same depth and flag used
                    // by the join branch.
                    runFrame.setState(serialize(src, 3, true));
                    runFrame.setCallTree(CPUProfiler.stopThreadCapture());

                    //clean
                    s_threadBlocks.remove(Thread.currentThread());

                    //check if we should send the transaction.                	
                    if (!TransactionDispatcher.isDisableSend() && runFrame.getRoot().isWaiting()) {
                        //find frames that are still running
                        List running = runFrame.getRoot().selectAll(
                                new ITransactionTraversal() {
                                    public boolean traverse(TransactionFrame frame) {
                                        return frame.isRunning();
                                    }
                                });
                        //frames on the AWT thread don't count.  List the frames that are in some other thread
                        List runningOnThreads = new ArrayList();
                        for (Iterator framesIt = running.iterator(); framesIt.hasNext(); ) {
                            TransactionFrame frame = (TransactionFrame) framesIt.next();
                            Thread awtDispatch = getAWTDispatchThread();
                            // With no dispatch thread the "__none" marker makes every frame count
                            // as off the AWT thread unless its name contains that marker.
                            String awtDispatchName = (awtDispatch != null ? awtDispatch.getName() : "__none");
                            if (frame.getThreadName().indexOf(awtDispatchName) == -1) {
                                runningOnThreads.add(frame);
                            }
                        }


                        // clearWaiting lets just one finishing thread pass, so a root is not sent
                        // twice when two threads end together.
                        if (runningOnThreads.size() == 0 && clearWaiting(runFrame.getRoot())) {
                            //that's the last running thread - no others
                            //go through the remaining running frames, fix the durations of thread frames
                            //that still hold their start time, and clean the maps
                            for (Iterator framesIt = running.iterator(); framesIt.hasNext(); ) {
                                TransactionFrame frame = (TransactionFrame) framesIt.next();
                                // Only thread-category frames have their start-time durations
                                // converted; other running frames are only removed from the map.
                                if (frame.getCategory() == TransactionFrame.CATEGORY_THREAD) {
                                    if (frame.getClockDuration() > 600000L) {
                                        frame.setClockDuration(TimerUtils.getWallClockTime() - frame.getClockDuration());
                                        frame.setCpuDuration(TimerUtils.getThreadCpuTime() - frame.getCpuDuration());
                                    }
                                }
                                //clean maps 
                                s_threadBlocks.remove(frame.getRunnable());
                            }

                            if (!TransactionDispatcher.isDisableSend()) {
                                TransactionFrame root = runFrame.getRoot();
                                //go and wait for async operations                            	
                                int waited = 0;
                                // Polls once per second while the root is still in a method, e.g.
                                // a timeout of 5 gives at most 5 sleeps, about five seconds,
                                // before sending anyway.
                                while (waited < Rules.transaction_async_timeout.get() && root.isInMethod()) {
                                    ThreadUtils.sleep(1000L);
                                    waited++;
                                }
                                s_txLogger.debug("ThreadInterceptor sending " + root + " [" + root.getFrameId() + "]");
                                JMSAgentClient.sendTransaction(root);
                            }
                        }
                    }
                }

                //for swing, we need a better way to retrieve runFrame
                if (Rules.transaction_merge_swing_spawns.get() && Thread.currentThread() == getAWTDispatchThread()) {
                    // Cleared on exit so a later call to getRunFrame on the dispatch thread does
                    // not find a finished Runnable.
                    s_awtRunnable.set(null);
                }
            }
            return true;
        }

        //sets a flag to deactivate interceptors when we exit.
        if ("java.lang.Shutdown".equals(clazz) && "exit".equals(method) && wayIn) {
            // Set on entry to Shutdown.exit; the method then falls through and returns false.
            Agent.DEACTIVATED = true;
            Log.getLogger().debug("Called JVM shutdown from " + ThreadUtils.printStackTrace());
        }

        if (src instanceof Thread && "join".equals(method)) {
            if (Rules.transaction_merge_thread_spawns.get() && !wayIn) {
                // The intercepted join takes one long argument, the timeout in milliseconds.
                long timeout = ((Long) args[0]).longValue();

                // only an unbounded join releases the frame
                TransactionFrame runFrame = (timeout == 0 ? (TransactionFrame) s_threadBlocks.remove(src) : (TransactionFrame) s_threadBlocks.get(src));
                if (runFrame != null) {
                    Log.getLogger().debug("Spawned Thread " + src + " merged");
                    runFrame.setRunning(false);
                    runFrame.setRunnable(null);
                    // Unlike run exit, the durations are converted here without the threshold
                    // check, and CPU time is read from the joined thread, not the caller.
                    runFrame.setClockDuration(TimerUtils.getWallClockTime() - runFrame.getClockDuration());
                    runFrame.setCpuDuration(TimerUtils.getThreadCpuTime((Thread) src) - runFrame.getCpuDuration());

                    runFrame.setState(new YStream(3, true).toXML(src));

                    runFrame.setCallTree(CPUProfiler.stopThreadCapture());
                }
                // Moving the start stack into s_joiningStacks marks that call site as one whose
                // threads get joined, so later spawns from it are tracked.
                String stack = (String) s_tempStacks.remove(src);
                if (stack != null) {
                    s_joiningStacks.add(stack);
                }
            }
            return true;
        }

        return false;
    }


    /**
     * Only marks sleep frames as thread category; it always returns false.
     */
    @Override
    public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        if (src instanceof Thread && "sleep".equals(method)) {
            frame.setCategory(TransactionFrame.CATEGORY_THREAD);
        }

        return false;
    }

    /**
     * clears the root's waiting flag; true only for the one caller that found it set
     */
    private static boolean clearWaiting(TransactionFrame root) {
        // Synchronizing on the root makes the test and the clear a single step among threads
        // finishing at once.
        synchronized (root) {
            if (!root.isWaiting()) {
                return false;
            }
            root.setWaiting(false);
            return true;
        }
    }

    /**
     * create a running frame for the runnable under the waiting frame and track it for merge
     */
    public static void addThreadBlock(Runnable src, TransactionFrame waitingFrame) {
        // With a null waiting frame nothing is created or tracked.
        if (waitingFrame != null) {
            Log.getLogger().debug("Spawned Thread " + src + " tracked for merge");
            TransactionFrame runFrame = new TransactionFrame();
            runFrame.setCategory(TransactionFrame.CATEGORY_THREAD);
            runFrame.setParent(waitingFrame);
            waitingFrame.getChildren().add(runFrame);
            runFrame.setRunning(true);
            runFrame.setRunnable(src);
            if (waitingFrame.getTransactionId() != null) {
                runFrame.setTransactionId(waitingFrame.getTransactionId());
            }

            // A Thread is named by getName; any other Runnable by its toString.
            runFrame.setThreadName(src instanceof Thread ? ((Thread) src).getName() : src.toString());
            runFrame.setAgentGuid(waitingFrame.getAgentGuid());
            runFrame.setTime(System.currentTimeMillis());
            runFrame.setClockDuration(TimerUtils.getWallClockTime());
            runFrame.setCpuDuration(0L);
            runFrame.setClassName(src.getClass().getName());
            runFrame.setMethod("run");
            runFrame.setSignature("()V");

            // The spawning call stack is kept as the frame request, wrapped in stack tags.
            runFrame.setRequest("<stack>" + ThreadUtils.printStackTrace() + "</stack>");
            // Tracked by the Runnable itself; run entry adds the executing thread as a second key.
            s_threadBlocks.put(src, runFrame);
        }
    }

    /**
     * return spawned RunFrame (either associated with this thread, or with the Runnable being processed by swing thread);
     * null if this is not a spawned thread or merging is off
     */
    public static TransactionFrame getRunFrame() {
        // On the dispatch thread with Swing merging on, the lookup goes through the thread-local
        // Runnable. If none is set, it returns null, even when thread merging is on.
        if (Rules.transaction_merge_swing_spawns.get() && Thread.currentThread() == getAWTDispatchThread()) {
            Runnable runnable = (Runnable) s_awtRunnable.get();
            return (runnable != null ? (TransactionFrame) s_threadBlocks.get(runnable) : null);
        }

        // Elsewhere, the frame is the one that run entry mapped to the current thread.
        return (Rules.transaction_merge_thread_spawns.get() ? (TransactionFrame) s_threadBlocks.get(Thread.currentThread()) : null);
    }

    /**
     * return spawned TF's.
     */
    public static Map getRunFrames() {
        // Returns the shared synchronized map itself, so callers see and affect the live entries;
        // null when both merge rules are off.
        return (!Rules.transaction_merge_thread_spawns.get() && !Rules.transaction_merge_swing_spawns.get() ? null : s_threadBlocks);
    }


    /**
     * Looks up the AWT event dispatch thread from the system EventQueue and keeps it
     * until it is no longer alive.
     */
    public static Thread getAWTDispatchThread() {
        // Without AWT, no lookup is made and the cached value, null unless set earlier, is
        // returned.
        if (ColdSwapper.getInstance().hasAWT()) {
            if (s_awtDispatchThread == null || !s_awtDispatchThread.isAlive()) {
                try {
                    EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
                    // Reads the private dispatchThread field declared by EventQueue by reflection,
                    // also when a subclass of it was pushed.
                    Field dt = EventQueue.class.getDeclaredField("dispatchThread");
                    dt.setAccessible(true);
                    // Any failure in the lookup is swallowed and leaves the old cached value,
                    // which can be null or a dead thread.
                    s_awtDispatchThread = (Thread) dt.get(eq);
                } catch (Exception e) {
                }
            }
        }

        return s_awtDispatchThread;
    }

}

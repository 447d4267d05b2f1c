/*
 * Runs one virtual user as a daemon thread that executes a test in a loop. Each pass builds a
 * fresh TestExec, stores it in a thread-local and on the thread-context stack, optionally attaches
 * the run listener, executes the test and then sleeps to hold the pace. The loop ends when
 * stopInstance sets endNow, when the cycle count runs out, or when a cycle throws; a count of zero
 * means run until stopped. A static counter tracks how many instances are inside run and feeds a
 * metrics gauge, and the simulator is told through instanceFinished on every exit.
 */
package com.obvelor.lisa.coordinator;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.simulator.SimulatorImpl;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestEventMgr;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestExecHelper;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;

import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An instance of a test run. Basically a thread that runs the test in a loop for
 * the configured number of iterations
 */
public class Instance extends Thread {
    private static Log cat = LogFactory.getLog(Instance.class);
    @NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
    /**
     * Installed as the current security token at the start of run, before any cycle executes.
     */
    private final String currentSecurityToken;

    private ReentrantLock lock = new ReentrantLock();

    private TestCase test;
    private String run;
    private int instanceNumber;

    private TestEventListener runListener; // listener to be added
    /**
     * Passed along with runListener to each new TestExec's event manager, and used only when
     * runListener is non-null.
     */
    private int[] filter; // filter from listening
    private SimulatorImpl sim;
    /**
     * Volatile because stopInstance sets it from another thread while the run loop reads it at the
     * top of every cycle.
     */
    private volatile boolean endNow = false;
    /**
     * True when the constructor received zero cycles; the loop then ignores cyclesLeft and runs
     * until endNow is set.
     */
    private boolean runForever = false;
    /**
     * Decremented before each cycle executes, so a cycle that throws still counts as used.
     */
    private AtomicInteger cyclesLeft;
    private String uid = GUID.newGUID();
    private String stagingId;
    private String suiteRunId;
    private String suiteDocId;
    /**
     * Target milliseconds per cycle; zero or less turns pacing off.
     */
    private long pace = 0;
    /**
     * Volatile so that stopInstance, called on another thread, sees the TestExec of the cycle in
     * progress.
     */
    private volatile TestExec currentTestExec = null;
    /**
     * Lets code running on an instance thread reach its TestExec through getThisThreadsTestExec;
     * cleared when run ends.
     */
    private static ThreadLocal<TestExec> threadLocalTestExec = new ThreadLocal<TestExec>();

    private final static int DEFAULT_INSTANCE_PRIORITY = 2;
    /**
     * Resolved once in the static block. The system property overrides the default of 2, and an
     * out-of-range value falls back to 2. A non-integer value leaves the default in place because
     * the assignment never happens.
     */
    private static int PRIORITY = DEFAULT_INSTANCE_PRIORITY;
    static{
        try{
            PRIORITY = Integer.valueOf(System.getProperty("lisa.sim.instance.priority", String.valueOf(PRIORITY)));
            if( PRIORITY < Thread.MIN_PRIORITY || PRIORITY > Thread.MAX_PRIORITY){
                cat.error("lisa.sim.instance.priority " + PRIORITY + " is out of range; defaulting to " + DEFAULT_INSTANCE_PRIORITY );
                PRIORITY = DEFAULT_INSTANCE_PRIORITY;
            }
        }catch(NumberFormatException nfe){
            cat.error("lisa.sim.instance.priorty is not an integer!", nfe);
        }

        MetricRegistry mr = Environment.getMetricsRegistry();
        // The gauge reads runningInstances on every poll, so it reports how many instances are
        // inside run at that moment.
        mr.register(MetricRegistry.name(Instance.class, "vusers", "currentTotal"),
                new Gauge<Integer>() {
                    @Override
                    public Integer getValue() {
                        return runningInstances.get();
                    }
                });
    }

    /**
     * @param runListener the listener to add to each test exec
     * @param evfilter the filter for the runListener to use
     * @param instanceNumber the instance number (0, 1, 2, etc.) for this instance
     */
    public Instance(TestCase test,
                    String run,
                    SimulatorImpl sim,
                    TestEventListener runListener,
                    int[] evfilter,
                    int instanceNumber,
                    int cycles,
                    long pace,
                    String stagingId,
                    String suiteRunId,
                    String suiteDocId, String currentSecurityToken) {
        setDaemon(true);
        // Priority is changed only when Environment.getAppId() returns 0; otherwise the thread
        // keeps the priority inherited from the thread that created it.
        if(Environment.getAppId() == 0) setPriority(PRIORITY);
        this.test = test;
        this.run = run;
        this.sim = sim;
        this.runListener = runListener;
        this.instanceNumber = instanceNumber;
        this.filter = evfilter;
        this.pace = pace;
        this.stagingId = stagingId;
        this.suiteRunId = suiteRunId;
        this.suiteDocId = suiteDocId;
        cyclesLeft = new AtomicInteger(cycles);
        // A count of 0 means run forever. A negative count leaves runForever false, so the loop
        // test fails at once and no cycle runs.
        if (cyclesLeft.get() == 0) {
            runForever = true;
        }
        this.currentSecurityToken = currentSecurityToken;
        // For example, run "r1" with instance number 3 gives the thread name "r1/3".
        setName( getCanonicalName() );

        if (cat.isTraceEnabled()) 
			cat.trace("Creating new instance with event filter listening for " +
						TestEventMgr.filterToStringList(TestEvent.makeFilterGetOnly(this.filter)));
    }

    public String getCanonicalName() {
        return run + "/" + instanceNumber;
    }

    @Override
	public void run() {

		if (cat.isTraceEnabled()) 
	    	cat.trace("(run) instanceNumber=" + instanceNumber + 
						" suiteDocId=" + StrUtil.safeString(suiteDocId) +
						" stagingId=" + StrUtil.safeString(stagingId) +
						" suiteRunId=" + StrUtil.safeString(suiteRunId));

        // Set on this thread before the loop, so every TestExec created below runs under the given
        // token.
        LisaSecurityManager.setCurrentSecurityToken(currentSecurityToken);

        // Incremented before the try and decremented in its finally, so the count stays balanced
        // even when a cycle throws.
        runningInstances.incrementAndGet();
        // Zero-based cycle index handed to each TestExec; it advances only after a cycle finishes
        // without throwing.
        int robot = 0;
        long totaltime = 0;
		int cyclesDone = 0;
        try {

            while (!endNow && (runForever || cyclesLeft.get() > 0)) {
                if (!runForever)
                    cyclesLeft.decrementAndGet();
                // every time a new test exec is created, this will get re-set
                // with the right testexec
                currentTestExec = new TestExec(test, run, sim, instanceNumber, robot, stagingId, suiteRunId, suiteDocId);
                threadLocalTestExec.set(currentTestExec);

                // Started once per cycle and finished on both the normal path and the failure
                // path.
                Profiler p = Profiler.start(this, ModuleCore.resources.get("autogen.coordinator.Instance.str.0"), true);
                try {
		            // this stuff needs to happen each time the test runs so it has
		            // to be inside the loop
		            TestExecHelper.pushCurrentThreadContextTestExec(currentTestExec);


                    if (runListener != null) {
                        // get events
                        currentTestExec.getTestEventMgr().addListener(runListener, filter);

                        if (cat.isTraceEnabled()) 
                            cat.trace("Added filter to new testexec getting " +
                                        TestEventMgr.filterToStringList(TestEvent.makeFilterGetOnly(this.filter)));
                    }

                    long runtime = System.currentTimeMillis();

                    // run the test now
                    test.executeTest(currentTestExec);

                    runtime = System.currentTimeMillis() - runtime;
                    totaltime += runtime;
                    cyclesDone++;

                    if (cat.isDebugEnabled()) cat.debug("This run took " + runtime + "ms. Total time so far is " + totaltime + "ms");

                    if (pace > 0) {
                        // robot has not yet been advanced here, so robot + 1 equals cyclesDone.
                        // For example, with pace 1000, a first run of 300 ms sleeps 700; a second
                        // run of 500 ms makes the total 800 and the average 400, so it sleeps 600.
                        long avgruntime = totaltime / (robot + 1);
                        long sleepfor = pace - avgruntime;
                        if (sleepfor > 0) {
                            Thread currentThread = Thread.currentThread();
                            String savedThreadName = currentThread.getName();
                            try {
                                if (cat.isDebugEnabled()) cat.debug("We will pace this test by sleeping for " + sleepfor + " millis");
                                // set thread name so thread dumps will show what this thread was doing - useful in case it gets hung!
                                currentThread.setName(ModuleCore.resources.get(
                                    "autogen.coordinator.Instance.str.1", sleepfor, savedThreadName));
                                // An interrupt only cuts the sleep short; it is logged and the
                                // loop carries on to its normal end check.
                                Thread.sleep(sleepfor);
                            } catch (InterruptedException ie) {
                                cat.debug("Pace was interrupted");
                            } finally {
                                // always restore original thread name
                                currentThread.setName(savedThreadName);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // The cleanup after the try is skipped on failure, so the context stack is
                    // popped and the profiler finished here. The rethrow then leaves the loop and
                    // reaches the outer handlers.
                    TestExecHelper.popCurrentThreadContextTestExec();

                    if(p!=null) p.finish(currentTestExec);

                    if(cat.isDebugEnabled()){
                        cat.debug("endnow: " + endNow + " runForever: " + runForever + " cyclesLeft: " + cyclesLeft + " cyclesDone: " + cyclesDone);
                    }

                    throw t;
                }

                robot++;

	            // Matches the push at the start of the cycle, leaving the thread's context stack
	            // as it was before.
	            TestExecHelper.popCurrentThreadContextTestExec();

                if(p!=null) p.finish(currentTestExec);

                if(cat.isDebugEnabled()){
                    cat.debug("endnow: " + endNow + " runForever: " + runForever + " cyclesLeft: " + cyclesLeft + " cyclesDone: " + cyclesDone);
                }
            }

        } catch (Exception x) {
            // Both exceptions and other Throwables are logged and not rethrown, so the finally
            // block below always runs its cleanup.
            cat.debug("run() - caught exception thats not a RemoteException");
            cat.error(x.toString(), x);
        } catch(Throwable th){
            cat.error("Simulator vuser " + getName() + " failed with " + th.getMessage(), th);
        } finally {

            try {
                // Reached on every exit path: cycles exhausted, endNow set, or a cycle failed.
                sim.instanceFinished(this); // let the sim know we are done
            } catch (RemoteException e) {
                cat.error("Error cleaning up!", e);
            }
            // Clears the thread-local so getThisThreadsTestExec on this thread returns null after
            // the run.
            threadLocalTestExec.set(null);
            runningInstances.decrementAndGet();
        }
    }

    private static AtomicInteger runningInstances = new AtomicInteger();
    /**
     * Counts Instance objects currently inside run, across the whole JVM, because the counter is
     * static.
     */
    public static int getRunningInstances(){
        return runningInstances.get();
    }

    /**
     * Request for this instance to stop. If we're in a sleep or blocking on a read, then,
     * it it immediate. otherwise, it may not be.
     * @param immediately hint for whether to force hard stop
     */
    public void stopInstance(boolean immediately) {
        // The flag is checked only at the top of the loop, so it does not affect a cycle that is
        // already executing; the TestExec calls below carry the signal to that cycle. If no cycle
        // has started yet, only the flag is set.
        endNow = true; // tell the thread that we are done
        if (currentTestExec != null) {
            try {
                // true calls endTest, false calls stopSoon; a failure from either call is logged
                // at info level and not rethrown.
                if (immediately) {
                    cat.debug("Stopping instance immediately");
                    // try to tell the test exec that we are done
                    currentTestExec.endTest();
                } else {
                    cat.debug("Flagging vuser for normal end");
                    currentTestExec.stopSoon();
                }
            } catch (Exception x) {
                cat.info("Error signaling end of test.", x);
            }
        }
    }

    /**
     * Returns the calling thread's TestExec for its current cycle, or null on a thread that never
     * ran an instance or whose run has ended.
     */
    public static TestExec getThisThreadsTestExec(){
        return threadLocalTestExec.get();
    }

    public String getUid() {
        return uid;
    }

    @Override
	public String toString() {
        // Reports the calling thread's name. This equals the instance's canonical name only when
        // called on the instance's own thread outside a pacing sleep, which renames the thread for
        // the length of the sleep.
        return Thread.currentThread().getName();
    }
}

package com.obvelor.lisa.coordinator;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.simulator.SimulatorImpl;
import com.obvelor.lisa.test.Environment;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A single instance of a VUser.
 */
public class Instance extends Thread {

	private static Log cat = LogFactory.getLog(Instance.class.getName());

	@NonNls public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";

	/**
	 * The test to run
	 */
	TestCase		test;
	/**
	 * Human readable name of the run for debugging
	 */
	String			run;
	/**
	 * The instance number for this run and test
	 */
	int				instanceNumber;
	/**
	 * Where to send the events
	 */
	TestEventListener	runListener;
	/**
	 * The filter
	 */
	int[]			filter;
	/**
	 * The actual impl code for the sim
	 */
	SimulatorImpl		sim;

	/**
	 * Set to true to signal end of instance
	 */
	volatile boolean endNow = false;
	// if true, the instance runs until it is stopped
	boolean runForever = false;
	/**
	 * Cycles left to go
	 * 
	 * <p>TODO: use a AtomicInt maybe?
	 */
	int cyclesLeft;
	/**
	 * A globally unique ID for this instance
	 */
	String uid = GUID.newGUID();


	String stagingId, suiteRunId, suiteDocId;
	/**
	 * The time in millis between two calls
	 */
	long pace = 0;

	/**
	 * The currently executing testcase.
	 */
	TestExec currentTestExec = null;

	// this is pretty generic
	private static ThreadLocal<TestExec> threadLocalTestExec = new ThreadLocal<TestExec>();

	/**
	 * Default. On a scale from 1-10, this is the recommended default. 2's considered low priority.
	 */
	private static final int DEFAULT_INSTANCE_PRIORITY = 2;
	/**
	 * Default thread priority - system property {@code lisa.sim.instance.priority} {@value #DEFAULT_INSTANCE_PRIORITY}
	 */
	private static int PRIORITY = DEFAULT_INSTANCE_PRIORITY;

	/**
	 * An instance of the vuser
	 * @param test the test to run
	 * @param run a human readable run id for debugging
	 * @param sim the sim
	 * @param runListener where to send the events
	 * @param evfilter the filter
	 * @param instanceNumber the instance count
	 * @param cycles number of cycles to run, or zero to run forever
	 * @param pace time to pause between instance calls
	 * @param stagingId
	 * @param suiteRunId
	 * @param suiteDocId
	 * 
	 */
	public Instance(TestCase test, String run, SimulatorImpl sim, TestEventListener runListener, int[] evfilter, int instanceNumber, int cycles, long pace, String stagingId, String suiteRunId, String suiteDocId) {
		// not sure we really need to do this
		setDaemon(true);
		// The priority is lowered only when the application id is zero.
		if (Environment.getAppId() == 0) {
			setPriority(PRIORITY);
		}
		this.test = test;
		this.run = run;
		this.sim = sim;
		this.runListener = runListener;
		this.instanceNumber = instanceNumber;
		this.filter = evfilter;
		this.pace = pace;
		this.stagingId=stagingId;
		this.suiteRunId=suiteRunId;
		this.suiteDocId=suiteDocId;

		// zero cycles means run forever.
		this.cyclesLeft = cycles;
		if (cyclesLeft == 0) {
			runForever = true;
		}

		setName(getCanonicalName());

		if (cat.isTraceEnabled()) {
			cat.trace("Creating new instance with event filter listening for " + TestEventMgr.filterToStringList(TestEvent.makeFilterGetOnly(filter)));
		}
	}

	/**
	 * Return the canonical name for this instance
	 * 
	 * @return <testName> + "/" + instanceNumber, ie: AddUsers/17
	 */
	public String getCanonicalName() {
		// This is also used as the thread name, set in the constructor.
		return run + "/" + instanceNumber;
	}

	/**
	 * Update the event filter, then update the filter list in the test event mgr.
	 * 
	 * @param filter
	 */
	public void updateEventFilter(int[] filter) {
		this.filter = filter;
		// A running TestExec already has the old filter on its listener, so it is updated in
		// place. The next cycle picks up the new field value when it adds the listener.
		if (currentTestExec != null && runListener != null) {
			currentTestExec.getTestEventMgr().updateListenerFilter(runListener, filter);
		}
	}

	/**
	 * Our thread body
	 */
	public void run() {
		if (cat.isTraceEnabled()) {
			cat.trace("(run) instanceNumber=" + instanceNumber + " suiteDocId=" + StrUtil.safeString(suiteDocId) + " stagingId=" + StrUtil.safeString(stagingId) + " suiteRunId=" + StrUtil.safeString(suiteRunId));
		}

		// Every increment here is matched by the decrement in the finally block, so the gauge
		// shows threads currently inside run().
		runningInstances.incrementAndGet();
		int robot = 0;  // Ready Player One...
		long totaltime = 0;
		int cyclesDone = 0;
		
		try {
			// Zero cycles at construction sets runForever, so only endNow ends the loop. Otherwise
			// the counter is decremented before each run, so the loop stops once it reaches zero.
			// A negative count runs nothing.
			while (!endNow && (runForever || cyclesLeft > 0)) {
				if(!runForever) {
					cyclesLeft--;
				}
				// create textexec
				currentTestExec = new TestExec(test, run, sim, instanceNumber, robot, stagingId, suiteRunId, suiteDocId);
				threadLocalTestExec.set(currentTestExec);

				// conditionally start profiler here
				Profiler p = Profiler.start(this, ModuleCore.resources.get("autogen.coordinator.Instance.str.0"), true);

				try {
					// tell the test exec
					TestExecHelper.pushCurrentThreadContextTestExec(currentTestExec);

					if (runListener != null) {
						currentTestExec.getTestEventMgr().addListener(runListener, filter);
						if (cat.isTraceEnabled()) {
							cat.trace("Added filter to new testexec getting " + TestEventMgr.filterToStringList(TestEvent.makeFilterGetOnly(filter)));
						}
					}

					// execute
					long runtime = System.currentTimeMillis();

					test.executeTest(currentTestExec);

					runtime = (System.currentTimeMillis() - runtime);
					totaltime += runtime;
					cyclesDone++;
					if (cat.isDebugEnabled()) {
						cat.debug("This run took " + runtime + "ms. Total time so far is " + totaltime + "ms");
					}

					if (pace > 0) {
						// Pacing uses the average run time over all cycles so far, not the last
						// one. Example: pace 1000 ms, runs of 600 and 800 ms give an average of
						// 700 after the second cycle, so the thread sleeps 300 ms. When the
						// average reaches or passes the pace, there is no sleep.
						long avgruntime = totaltime / (robot + 1);
						long sleepfor = pace - avgruntime;
						if (sleepfor > 0) {
							Thread currentThread = Thread.currentThread();
							String savedThreadName = currentThread.getName();
							try {
								if (cat.isDebugEnabled()) {
									cat.debug("We will pace this test by sleeping for " + sleepfor + " millis");
								}

								// The thread name is changed only while sleeping, and the finally
								// block restores it even if the sleep is interrupted.
								currentThread.setName(ModuleCore.resources.get("autogen.coordinator.Instance.str.1",sleepfor, savedThreadName));
								Thread.sleep(sleepfor);
							} catch (InterruptedException ie) {
								// An interrupted pace sleep is logged and the loop keeps going.
								// Only endNow or the cycle count stop the instance.
								cat.debug("Pace was interrupted");
							} finally {
								currentThread.setName(savedThreadName);
							}
						}
					}
				} catch (Throwable e) {
					// On failure the context is popped and the profiler finished here, because the
					// shared cleanup below is skipped when the throwable is rethrown.
					TestExecHelper.popCurrentThreadContextTestExec();
					if (p != null) {
						p.finish(currentTestExec);
					}
					if (cat.isDebugEnabled()) {
						cat.debug("endnow: " + endNow + " runForever: " + runForever + " cyclesLeft: " + cyclesLeft + " cyclesDone: " + cyclesDone);
					}
					throw e;
				}
				// robot counts finished cycles and is passed into each new TestExec. The pacing
				// average divides by robot + 1, so robot must be bumped only after that average is
				// taken.
				robot++;
				TestExecHelper.popCurrentThreadContextTestExec();
				if (p != null) {
					p.finish(currentTestExec);
				}
				if (cat.isDebugEnabled()) {
					cat.debug("endnow: " + endNow + " runForever: " + runForever + " cyclesLeft: " + cyclesLeft + " cyclesDone: " + cyclesDone);
				}
			}

		} catch (Exception x) {
			cat.debug("run() - caught exception thats not a RemoteException");
			cat.error(x.toString(), x);
		} catch (Throwable th) {
			// this really shouldnt happen outside of a testcase abomination -- would be nice to remove test bug causing this as well
			cat.error("Simulator vuser " + getName() + " failed with " + th.getMessage(), th);
		} finally {
			// regardless, when we are complete, update our count
			try {
				// This runs on every exit path, so the simulator is told the instance finished
				// even after an error. The thread-local and the running count are then reset
				// whatever instanceFinished does.
				sim.instanceFinished(this);
			} catch (RemoteException e) {
				// it should never happen
				cat.error("Error cleaning up!", e);
			}
			threadLocalTestExec.set(null);
			runningInstances.decrementAndGet();
		}
	}

	// This doesn't need to be in the TestExec.  This metric is entirely for the 
	// monitoring of threads in vusers (since we're using threads as vusers)
	private static AtomicInteger runningInstances = new AtomicInteger();
	static {
		try {
			// A value outside the thread priority range falls back to the default. A value that is
			// not a number leaves PRIORITY at the default it was initialised with.
			PRIORITY = Integer.valueOf(System.getProperty("lisa.sim.instance.priority", String.valueOf(PRIORITY)));
			if (PRIORITY < Thread.MIN_PRIORITY || PRIORITY > Thread.MAX_PRIORITY) {
				cat.error(new StringBuilder().append("lisa.sim.instance.priority ").append(PRIORITY).append(" is out of range; defaulting to ").append(DEFAULT_INSTANCE_PRIORITY).toString());
				PRIORITY = DEFAULT_INSTANCE_PRIORITY;
			}
		} catch (NumberFormatException nfe) {
			cat.error("lisa.sim.instance.priorty is not an integer!", nfe);
		}
		MetricRegistry mr = Environment.getMetricsRegistry();
		// The gauge is registered once when the class loads, and it reads the live count each time
		// it is polled.
		mr.register(MetricRegistry.name(Instance.class, "vusers", "currentTotal"),
				new Gauge<Integer>() {

			@Override
			public Integer getValue() {
				return runningInstances.get();
			}
		});
	}

	public static int getRunningInstances() {
		return runningInstances.get();
	}

	/**
	 * Stop this vuser, attempt to cause a stopped event, unblock any pending sends, etc
	 * @param immediately 
	 */
	public void stopInstance(boolean immediately) {
		// The flag stops further cycles. The TestExec call ends, or asks to end, the cycle
		// currently running.
		endNow = true;
		if (currentTestExec != null) {
			try {
				if (immediately) {
					cat.debug("Stopping instance immediately");
					currentTestExec.endTest();
				} else {
					cat.debug("Flagging vuser for normal end");
					currentTestExec.stopSoon();
				}
			} catch (Exception e) {
				cat.info("Error signaling end of test.", e);
			}
		}
	}

	/**
	 * Set the number of cycles left for this Instance to execute
	 * @param cyclesLeft
	 */
	public void setCyclesLeft(int cyclesLeft) {
		this.cyclesLeft = cyclesLeft;
		// Setting zero does not turn runForever back on, so a finite instance given zero simply
		// stops after its current cycle.
		if (cyclesLeft != 0) {
			runForever = false;
		}
	}

	public static TestExec getThisThreadsTestExec() {
		return threadLocalTestExec.get();
	}

	public String getUid() {
		return uid;
	}

	public String toString() {
		// This returns the name of the calling thread, which is not necessarily this instance's
		// thread.
		return Thread.currentThread().getName();
	}
}

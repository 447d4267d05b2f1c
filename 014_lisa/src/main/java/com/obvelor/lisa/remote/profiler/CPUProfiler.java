/*
 * A CPU sampling profiler with two modes that share one sampler thread. In local mode, threads
 * register themselves with startThreadCapture. The sampler then merges their stack traces into
 * per-thread SamplingFrame trees, and stopThreadCapture removes a thread's tree and scales its
 * hits by elapsed time. In global mode, each pass samples every thread whose CPU time has grown
 * since its recorded baseline, as a child of one shared root that stopGlobalProfiling returns. The
 * sampler is started by the first start call and is never stopped; stopping a mode only makes it
 * skip that pass.
 */
package com.obvelor.lisa.remote.profiler;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.TimerUtils;
import com.obvelor.lisa.remote.utils.VersionUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class CPUProfiler {

	///////////////////////////////////////////////////////////////////////////
	// Static fields
	///////////////////////////////////////////////////////////////////////////

	private static long s_localInterval = Rules.getLong("PROFILER_CPU_LOCAL_INTERVAL", 10);
	/**
	 * Both intervals are read by the sampler on each cycle, so the setters take effect on the next
	 * sleep.
	 */
	private static long s_globalInterval = Rules.getLong("PROFILER_CPU_GLOBAL_INTERVAL", 20);

	// options
	private static final boolean s_is15;
	/**
	 * Gives stack traces as strings when Thread.getStackTrace is not used.
	 */
	private static final Agent s_agent;

	// runtime vars
	private static boolean s_localProfiling = false;
	private static boolean s_globalProfiling = false;
	/**
	 * Set under the class lock by the start methods, so only one sampler thread is ever created.
	 */
	private static boolean s_samplerActive = false;
	/**
	 * Weak keys drop a thread's entry once the thread itself is collected.
	 */
	private static final Map/* <Thread, SamplingFrame> */s_activeThreadMap;
	private static final Map/* <Long, SamplingFrame> */s_globalThreadMap;
	/**
	 * The CPU time first seen for each thread id; it is the baseline for later deltas.
	 */
	private static final Map/* <Long, Long> */s_globalThreadCpuMap;
	private static SamplingFrame s_globalRootFrame;
	/**
	 * Both modes add to these in every cycle; the stop methods log their average and reset them.
	 */
	private static long s_overhead = 0;
	private static long s_merges = 0;
	/**
	 * The wall-clock time at which each thread began its capture, read back by stopThreadCapture.
	 */
	private static final ThreadLocal s_samplingTime;

	static {
		// A minor version above 4 selects Thread.getStackTrace and ThreadMXBean instead of the
		// agent's string traces.
		s_is15 = VersionUtils.getMinorVersion() > 4;
		s_agent = Agent.getInstance();
		s_activeThreadMap = new WeakHashMap();
		s_globalThreadMap = new HashMap();
		s_globalThreadCpuMap = new HashMap();
		s_globalRootFrame = new SamplingFrame(null, 0);
		s_samplingTime = new ThreadLocal();
	}

	///////////////////////////////////////////////////////////////////////////
	// Methods
	///////////////////////////////////////////////////////////////////////////

	private static void initializeProfiling() {
		if (s_localInterval < 1) {
			s_localInterval = 1;
		}

		// Each pass runs a local cycle, then a global cycle, each with its own sleep; when neither
		// mode is on, it idles for 100.
		Thread sampler = new Thread("CPU Sampler") {
			public void run() {
				Object tmx = null;
				if (s_is15) {
					tmx = ManagementFactory.getThreadMXBean();
				}
				while (true) {
					if (s_localProfiling) {
						try {
							long start = TimerUtils.getWallClockTime();

							Map/* <Thread, SamplingFrame> */clone;
							// The map is copied under its lock so stack walking happens outside it
							// and registering threads are not held up.
							synchronized (s_activeThreadMap) {
								clone = new HashMap(s_activeThreadMap);
							}

							Iterator/* <Thread, SamplingFrame> */i = clone.entrySet().iterator();
							while (i.hasNext()) {
								Map.Entry/* <Thread, SamplingFrame> */e = (Map.Entry/* <Thread, SamplingFrame> */) i.next();
								Thread t = (Thread) e.getKey();
								SamplingFrame frame = (SamplingFrame) e.getValue();
								if (s_is15) {
									StackTraceElement[] st = t.getStackTrace();
									frame.merge(st);
								} else {	
									String[] st = s_agent.getStackTrace(t);
									frame.merge(st);
								}
							}

							long end = TimerUtils.getWallClockTime();
							s_merges++;
							s_overhead += (end - start);

							ThreadUtils.sleep(s_localInterval);
						} catch (Throwable t) {
							Log.getLogger().error("Local CPU Profiling", t);
						}
					}

					if (s_globalProfiling) {
						try {
							long start = TimerUtils.getWallClockTime();

							if (s_is15) {
								// The lock on CPUProfiler.class keeps the synchronized start and
								// stop methods from resetting the maps during a pass.
								Map/* <Thread, StackTraceElement[] */clone = new HashMap(Thread.getAllStackTraces());
								Iterator/* <Thread, StackTraceElement[] */i = clone.entrySet().iterator();
								synchronized (CPUProfiler.class) {

								while (i.hasNext()) {
									Map.Entry/* <Thread, StackTraceElement[] */e = (Map.Entry/* <Thread, StackTraceElement[] */) i.next();
									Thread t = (Thread) e.getKey();
									StackTraceElement[] st = (StackTraceElement[]) e.getValue();

									// The sampler skips its own thread.
									if (t != Thread.currentThread()) {
										long tid = t.getId();
										Long tID = new Long(tid);

										Long oldCpuTime = (Long) s_globalThreadCpuMap.get(tID);
										Long newCpuTime = new Long(((ThreadMXBean) tmx).getThreadCpuTime(tid));
										// A thread seen for the first time gets its current time
										// as baseline, so its delta is zero and it is skipped this
										// pass.
										if (oldCpuTime == null) {
											s_globalThreadCpuMap.put(tID, oldCpuTime = newCpuTime);
										}

										SamplingFrame frame;
										if (newCpuTime - oldCpuTime > 0) {
											frame = (SamplingFrame) s_globalThreadMap.get(tID);
											if (frame == null) {
												// The first sample of a thread adds a child with 0
												// hits, named after the thread or "ID: " plus its
												// id.
												s_globalThreadMap.put(tID, frame = s_globalRootFrame.addChild(t.getName() != null ? t.getName() : "ID: "
														+ t.getId(), 0));
											} else {
												// Later samples add one interval to hits and the CPU
												// delta since baseline to extra.
												frame.setHits(frame.getHits() + s_globalInterval);
												frame.setExtra(frame.getExtra() + newCpuTime - oldCpuTime);
											}
											frame.merge(st);
										}
									}
								}
								}
							}

							long end = TimerUtils.getWallClockTime();
							s_merges++;
							s_overhead += (end - start);

							ThreadUtils.sleep(s_globalInterval);
						} catch (Throwable t) {
							Log.getLogger().error("Global CPU Profiling", t);
						}
					}
					if (!s_localProfiling && !s_globalProfiling) {
						ThreadUtils.sleep(100);
					}
				}
			}
		};
		// As a daemon thread, the sampler does not keep the JVM alive.
		sampler.setDaemon(true);
		sampler.setPriority(Thread.MAX_PRIORITY);
		sampler.start();
	}

	/**
	 * The clamped value is also stored as an agent property.
	 */
	public static synchronized void setLocalSamplingInterval(long interval) {
		if (interval < 1) {
			interval = 1;
		}
		s_localInterval = interval;

		Rules.setAgentProperty("PROFILER_CPU_LOCAL_INTERVAL", interval);
	}

	public static synchronized void setGlobalSamplingInterval(long interval) {
		if (interval < 1) {
			interval = 1;
		}
		s_globalInterval = interval;

		Rules.setAgentProperty("PROFILER_CPU_GLOBAL_INTERVAL", interval);
	}

	/**
	 * Counters are reset before the flag is set, so the first logged average covers only this run.
	 */
	public static synchronized void startLocalProfiling() {
		s_merges = 0;
		s_overhead = 0;

		s_localProfiling = true;

		if (!s_samplerActive) {
			initializeProfiling();
			s_samplerActive = true;
		}
	}

	public static synchronized void stopLocalProfiling() {
		s_localProfiling = false;
		// Dropping all registrations means stopThreadCapture then returns null for threads that
		// were still capturing.
		synchronized (s_activeThreadMap) {
			s_activeThreadMap.clear();
		}

		if (s_merges > 0) {
			Log.getLogger().debug("Profiling overhead average per cycle: " + s_overhead / s_merges + " nanos (" + s_merges + " cycles)");
		}

		s_merges = 0;
		s_overhead = 0;
	}

	/**
	 * A fresh root and a CPU baseline for every live thread are set up before the flag, so the
	 * sampler never sees a half-reset state.
	 */
	public static synchronized void startGlobalProfiling() {
		Log.getLogger().info("Starting Global CPU Profiling...");

		AgentInfo2.setCPUGlobalProfiling(true);

		s_globalRootFrame = new SamplingFrame(null, 0);
		s_globalThreadMap.clear();
		s_globalThreadCpuMap.clear();
		s_merges = 0;
		s_overhead = 0;

		ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
		long ids[] = tmx.getAllThreadIds();
		for (int i = 0; i < ids.length; i++) {
			s_globalThreadCpuMap.put(new Long(ids[i]), new Long(tmx.getThreadCpuTime(ids[i])));
		}

		s_globalProfiling = true;

		if (!s_samplerActive) {
			initializeProfiling();
			s_samplerActive = true;
		}
	}

	public static synchronized SamplingFrame stopGlobalProfiling() {
		Log.getLogger().info("Stopping Global CPU Profiling...");

		AgentInfo2.setCPUGlobalProfiling(false);

		if (s_merges > 0) {
			Log.getLogger().debug("Profiling overhead average per cycle: " + s_overhead / s_merges + " nanos");
		}
		s_merges = 0;
		s_overhead = 0;

		s_globalProfiling = false;

		// The tree stays as it is until the next startGlobalProfiling replaces it.
		return s_globalRootFrame;
	}

	/**
	 * Does nothing when local profiling is off or the thread is already registered. Otherwise the
	 * current stack is merged first, so the tree holds at least one sample.
	 */
	public static void startThreadCapture() {
		if (s_localProfiling) {
			synchronized (s_activeThreadMap) {
				if (s_activeThreadMap.containsKey(Thread.currentThread())) {
					return;
				}
			}

			SamplingFrame root = new SamplingFrame(null, 0);
			if (s_is15) {
				StackTraceElement[] st = Thread.currentThread().getStackTrace();
				root.merge(st);
			} else {
				String[] st = s_agent.getStackTrace(Thread.currentThread());
				root.merge(st);
			}

			synchronized (s_activeThreadMap) {
				s_activeThreadMap.put(Thread.currentThread(), root);
			}

			if (s_is15) {
				s_samplingTime.set(TimerUtils.getWallClockTime());
			} else {
				s_samplingTime.set(new Long(TimerUtils.getWallClockTime()));
			}
		}
	}

	/**
	 * Adds one immediate sample, but only for a thread already registered.
	 */
	public static void forceThreadCapture() {
		if (s_localProfiling) {
			SamplingFrame root;
			synchronized (s_activeThreadMap) {
				root = (SamplingFrame) s_activeThreadMap.get(Thread.currentThread());
			}
			if (root != null) {
				if (s_is15) {
					StackTraceElement[] st = Thread.currentThread().getStackTrace();
					root.merge(st);
				} else {
					String[] st = s_agent.getStackTrace(Thread.currentThread());
					root.merge(st);
				}
			}
		}
	}

	/**
	 * Returns null when local profiling is off or this thread never registered.
	 */
	public static SamplingFrame stopThreadCapture() {
		synchronized (s_activeThreadMap) {
			if (s_localProfiling) {
				SamplingFrame sf = (SamplingFrame) s_activeThreadMap.remove(Thread.currentThread());
				if (sf != null) {
					Long samplingTime = (Long) s_samplingTime.get();
					long elapsed = TimerUtils.getWallClockTime() - samplingTime.longValue();
					// Hits are taken from the root, else from its first child, else 1, so the
					// divisor is never zero.
					long rootHits = sf.getHits() > 0 ? sf.getHits() : sf.getChildren().size() > 0 ? ((SamplingFrame) sf.getChildren().get(0)).getHits()
							: 1;
					// Long division truncates the factor: elapsed 25,000,000 with rootHits 10
					// gives 2, not 2.5, and each hit is then multiplied by 2.
					sf.computeTimes(elapsed / (rootHits * 1000000));
				}
				return sf;
			} else {
				return null;
			}
		}
	}
}

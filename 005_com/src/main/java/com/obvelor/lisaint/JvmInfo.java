package com.obvelor.lisaint;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Measures a piece of work on the current thread: wall clock time and thread CPU time between
 * {@link #start()} and {@link #finished()}, and the CPU utilization that follows from them.
 * Also answers the JVM uptime.
 */
public class JvmInfo {
	private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

	private long startWallNanos;
	private long startCpuNanos = -1;
	private long wallNanos;
	private long cpuNanos;

	public void start() {
		startWallNanos = System.nanoTime();
		startCpuNanos = threadCpuNanos();
		wallNanos = 0;
		cpuNanos = 0;
	}

	public void finished() {
		wallNanos = System.nanoTime() - startWallNanos;
		long cpu = threadCpuNanos();
		cpuNanos = (cpu < 0 || startCpuNanos < 0) ? 0 : cpu - startCpuNanos;
	}

	/** wall clock time between start and finished */
	public long getWallclockMillis() {
		return wallNanos / 1000000L;
	}

	/** CPU time of the current thread between start and finished, 0 when the JVM does not measure it */
	public long getThreadCpuTimeMillis() {
		return cpuNanos / 1000000L;
	}

	/** thread CPU time as a percentage of wall clock time, 0 when nothing was measured */
	public int getThreadCpuUtilizationPercent() {
		if (wallNanos <= 0) {
			return 0;
		}
		return (int) Math.min(100L, (cpuNanos * 100L) / wallNanos);
	}

	/** time since the JVM started */
	public long getUptimeMs() {
		return ManagementFactory.getRuntimeMXBean().getUptime();
	}

	private static long threadCpuNanos() {
		try {
			if (THREADS.isCurrentThreadCpuTimeSupported() && THREADS.isThreadCpuTimeEnabled()) {
				return THREADS.getCurrentThreadCpuTime();
			}
		} catch (UnsupportedOperationException e) {
			// not measured on this JVM
		}
		return -1;
	}
}

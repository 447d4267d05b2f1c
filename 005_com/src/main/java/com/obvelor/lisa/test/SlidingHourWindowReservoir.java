package com.obvelor.lisa.test;

import com.codahale.metrics.Reservoir;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.UniformSnapshot;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the measurements of the last hour. Measurements are keyed by tick: nanoseconds times 256
 * plus a counter, so that up to 256 measurements in the same nanosecond are all kept. A snapshot
 * can be taken of a shorter window, given in the same ticks.
 */
public class SlidingHourWindowReservoir implements Reservoir {
	/** ticks per nanosecond */
	public static final int COLLISION_BUFFER = 256;
	private static final long WINDOW = TimeUnit.HOURS.toNanos(1) * COLLISION_BUFFER;
	/** trim the stored measurements every this many updates */
	private static final int TRIM_THRESHOLD = 256;

	private final ConcurrentSkipListMap<Long, Long> measurements = new ConcurrentSkipListMap<Long, Long>();
	private final AtomicLong lastTick = new AtomicLong(System.nanoTime() * COLLISION_BUFFER);
	private final AtomicLong count = new AtomicLong();

	public int size() {
		trim();
		return measurements.size();
	}

	public void update(long value) {
		if (count.incrementAndGet() % TRIM_THRESHOLD == 0) {
			trim();
		}
		measurements.put(getTick(), value);
	}

	/** the snapshot of the whole hour */
	public Snapshot getSnapshot() {
		return getSnapshot(0);
	}

	/**
	 * @param window ticks back from now (nanoseconds times 256); 0, less, or more than an hour
	 *            means the whole hour
	 */
	public Snapshot getSnapshot(long window) {
		trim();
		if (window <= 0 || window > WINDOW) {
			window = WINDOW;
		}
		long from = getTick() - window;
		return new UniformSnapshot(new ArrayList<Long>(measurements.tailMap(from).values()));
	}

	private long getTick() {
		for (;;) {
			long oldTick = lastTick.get();
			long tick = System.nanoTime() * COLLISION_BUFFER;
			long newTick = tick - oldTick > 0 ? tick : oldTick + 1;
			if (lastTick.compareAndSet(oldTick, newTick)) {
				return newTick;
			}
		}
	}

	private void trim() {
		measurements.headMap(getTick() - WINDOW).clear();
	}
}

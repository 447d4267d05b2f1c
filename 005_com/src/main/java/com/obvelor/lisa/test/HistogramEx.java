package com.obvelor.lisa.test;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Reservoir;
import com.codahale.metrics.Snapshot;

/**
 * A histogram whose snapshot can be taken of a window shorter than its reservoir holds, when the
 * reservoir is a {@link SlidingHourWindowReservoir}.
 */
public class HistogramEx extends Histogram {
	private final Reservoir reservoir;

	public HistogramEx(Reservoir reservoir) {
		super(reservoir);
		this.reservoir = reservoir;
	}

	/**
	 * @param window ticks back from now (nanoseconds times 256); 0 means all the reservoir holds
	 */
	public Snapshot getSnapshot(long window) {
		if (reservoir instanceof SlidingHourWindowReservoir) {
			return ((SlidingHourWindowReservoir) reservoir).getSnapshot(window);
		}
		return reservoir.getSnapshot();
	}
}

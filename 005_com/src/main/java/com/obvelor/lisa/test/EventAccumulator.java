package com.obvelor.lisa.test;

import com.codahale.metrics.Gauge;

import java.util.Arrays;

/**
 * Counts events per minute over the last hour. Its value is the number of events in the last
 * hour.
 */
public class EventAccumulator implements Gauge<Long> {

	private static final int MINUTES = 60;
	private static final long MINUTE_MS = 60000L;

	/** counts per minute, indexed by minute number modulo 60 */
	private final long[] counts = new long[MINUTES];
	/** the minute number each slot holds */
	private final long[] minuteOf = new long[MINUTES];

	private static long minuteNow() {
		return System.currentTimeMillis() / MINUTE_MS;
	}

	public synchronized void increment() {
		long m = minuteNow();
		int i = (int) (m % MINUTES);
		if (minuteOf[i] != m) {
			minuteOf[i] = m;
			counts[i] = 0;
		}
		counts[i]++;
	}

	/** Records a level (such as a number of running services) as the count of the running minute. */
	public synchronized void set(long value) {
		long m = minuteNow();
		int i = (int) (m % MINUTES);
		minuteOf[i] = m;
		counts[i] = value;
	}

	/** Forgets every count. */
	public synchronized void destroy() {
		Arrays.fill(counts, 0);
		Arrays.fill(minuteOf, 0);
	}

	/**
	 * @param lastMinutes how many whole minutes back to look (0 or less, or more than 60, means
	 *            the whole hour)
	 * @param includeCurrent whether the running minute counts too
	 */
	public synchronized long sum(int lastMinutes, boolean includeCurrent) {
		long total = 0;
		for (long c : window(lastMinutes, includeCurrent))
			total += c;
		return total;
	}

	/**
	 * @return the highest count of a single minute in the window
	 */
	public synchronized long max(int lastMinutes, boolean includeCurrent) {
		long max = 0;
		for (long c : window(lastMinutes, includeCurrent))
			max = Math.max(max, c);
		return max;
	}

	private long[] window(int lastMinutes, boolean includeCurrent) {
		if (lastMinutes <= 0 || lastMinutes > MINUTES - 1)
			lastMinutes = MINUTES - 1;
		long now = minuteNow();
		int n = lastMinutes + (includeCurrent ? 1 : 0);
		long[] w = new long[n];
		int k = 0;
		for (long m = includeCurrent ? now : now - 1; k < n; m--, k++) {
			int i = (int) (m % MINUTES);
			w[k] = minuteOf[i] == m ? counts[i] : 0;
		}
		return w;
	}

	@Override
	public Long getValue() {
		return Long.valueOf(sum(0, true));
	}
}

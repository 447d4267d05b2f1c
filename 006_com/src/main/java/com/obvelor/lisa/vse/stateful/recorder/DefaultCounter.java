package com.obvelor.lisa.vse.stateful.recorder;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Transaction counter without a display: a thread-safe running count.
 */
public class DefaultCounter implements TransactionCounter {
	private final AtomicInteger counter = new AtomicInteger(0);

	public void bump() {
		counter.incrementAndGet();
	}

	public void reset() {
		counter.set(0);
	}

	@Override
	public int getValue() {
		return counter.get();
	}
}

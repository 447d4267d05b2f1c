/*
 * Shows a running transaction count as locale-formatted text and keeps the count in an atomic
 * integer.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.util.swing.controls.Label;

import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicInteger;

public final class Counter extends Label implements TransactionCounter {
	private static final NumberFormat fmt = NumberFormat.getInstance();
	private AtomicInteger counter;

	Counter() {
		counter = new AtomicInteger(0);
		setText("0");
	}

	public void bump() {
		int value = counter.incrementAndGet();
		// Clones the shared formatter because NumberFormat is not safe for concurrent use; 1234
		// shows as "1,234" in English.
		setText(((NumberFormat) fmt.clone()).format(value));
	}

	public void reset() {
		counter.set(0);
		setText("0");
	}
}

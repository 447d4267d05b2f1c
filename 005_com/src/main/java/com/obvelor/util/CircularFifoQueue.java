package com.obvelor.util;

import java.util.Collection;

/**
 * A first-in first-out queue of fixed size that replaces its oldest element when full.
 */
public class CircularFifoQueue<E> extends org.apache.commons.collections4.queue.CircularFifoQueue<E> {
	private static final long serialVersionUID = 1L;

	/** A queue of 32 elements. */
	public CircularFifoQueue() {
		super();
	}

	public CircularFifoQueue(int size) {
		super(size);
	}

	/** A queue as large as the collection, holding its elements. */
	public CircularFifoQueue(Collection<? extends E> coll) {
		super(coll);
	}
}

package com.obvelor.lisa.remote.utils;

import java.util.Iterator;

/**
 * The EmptyIterator class is a resettable iterator over no elements.
 */
class EmptyIterator extends AbstractEmptyIterator implements ResettableIterator {
	/**
	 * Singleton instance of the iterator.
	 */
	public static final ResettableIterator RESETTABLE_INSTANCE = new EmptyIterator();

	/**
	 * Singleton instance of the iterator.
	 */
	public static final Iterator INSTANCE = RESETTABLE_INSTANCE;

	/**
	 * Protected so only subclasses can create instances besides the shared ones.
	 */
	protected EmptyIterator() {
		super();
	}
}

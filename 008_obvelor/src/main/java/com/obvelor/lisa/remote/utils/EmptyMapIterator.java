package com.obvelor.lisa.remote.utils;

/**
 * The EmptyMapIterator class is a resettable map iterator over no elements.
 */
class EmptyMapIterator
	extends AbstractEmptyIterator
	implements MapIterator, ResettableIterator {

	/**
	 * Singleton instance of the iterator.
	 */
	public static final MapIterator INSTANCE = new EmptyMapIterator();

	/**
	 * Protected so only subclasses can create instances besides the shared one.
	 */
	protected EmptyMapIterator() {
		super();
	}

}

package com.obvelor.lisa.asset.payload;

/**
 * A payload that can tell whether it holds a value at all.
 */
public interface EmptyPayload {

	/**
	 * @return true when no value is set.
	 */
	boolean isEmpty();
}

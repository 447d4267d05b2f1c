package com.obvelor.lisa.mobile.utils.model;

/**
 * Used to interact with a Element serialization driver
 */
public interface Factory<T extends Element> {
	/**
	 * Builds an element from the text made by toExternalForm; may throw on bad input.
	 */
	T fromExternalForm(String externalForm) throws Exception;
	String toExternalForm(T element);
	T makeCopy(T element);
}

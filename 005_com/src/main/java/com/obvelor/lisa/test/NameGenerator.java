package com.obvelor.lisa.test;

/**
 * An element of a test case (step, filter, assertion, companion) that can make up its own name.
 */
public interface NameGenerator {

	/**
	 * @return a name for this element built from its type and settings
	 */
	String generateName();

	/**
	 * @return true if the name is one this element would generate, i.e. the user did not choose it
	 */
	boolean isGeneratedName(String name);
}

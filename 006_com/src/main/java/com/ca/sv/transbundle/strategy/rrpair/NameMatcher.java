package com.ca.sv.transbundle.strategy.rrpair;

/**
 * This interface used for handling name matching logic supplied via lambdas.
 */
@FunctionalInterface
interface NameMatcher {
	/**
	 * Returns true when the given content name belongs to the matcher's category.
	 */
	boolean nameMatches(String name);
}

package com.obvelor.lisa.pathfinder.builders;

/**
 * Type of assets builders
 *
 */
public enum BuilderType {
	/**
	 * STATEFUL_BASELINE gets an empty registry map, so createBuilder always returns null for it.
	 */
	CONSOLIDATED_BASELINE, EXPANDED_BASELINE, STATEFUL_BASELINE, VS_ASSETS, EXTRACTED_DATA;
}

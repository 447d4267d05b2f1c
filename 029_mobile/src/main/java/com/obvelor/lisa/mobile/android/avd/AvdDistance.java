package com.obvelor.lisa.mobile.android.avd;

import com.obvelor.lisa.mobile.android.avd.impl.AvdDistanceImpl;
import com.obvelor.lisa.mobile.utils.Distance;

/** Distance between two AVDs
 */
@Deprecated
public interface AvdDistance extends Distance< AvdDefinition > {

	/**
	 * This shared instance is stateless, so the same object can be used for every comparison.
	 */
	AvdDistance INSTANCE	= new AvdDistanceImpl();

	/**
	 * Returns how different one AVD device is from another. 
	 * @param first one AVD device (can be null)
	 * @param second another AVD device (can be null)
	 * @return a distance, always non-negative, 0 means identical
	 */
	int distance( AvdDefinition first, AvdDefinition second );

}

package com.obvelor.lisa.mobile.android.avd.impl;

import com.obvelor.lisa.mobile.android.avd.AvdDefinition;
import com.obvelor.lisa.mobile.android.avd.AvdDistance;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.strings.LevenshteinDistance;

/** Distance between two AVDs
 */
@Deprecated
public class AvdDistanceImpl implements AvdDistance {

	/** Penalty for avds of differents types, value overriding all name-based evaluation
	 */
	private static final int PENALTY_FOR_DIFFERENT_TYPES = 1073741823;
	
	/** Returns a distance based on the names of the AVD and their type.
	 * The distance uses a Levenshtein algorithm based upon the name
	 * and a penalty is added if the devices are defined according to different types
	 * (ie: a GENYMOTION AVD will have a penalty when compared to a SDK AVD regardless of 
	 * their names). 
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public int distance( AvdDefinition first, AvdDefinition second ) {
		// Two null devices count as identical, and when only one is null the distance is as large
		// as possible.
		if ( first == null && second == null )
			return 0;
		if ( first == null || second == null )
			return Integer.MAX_VALUE;
		int distance = 0;
		// Devices that are equal, or that share both UUID and type, are at distance 0 whatever
		// their names are.
		if ( ! first.equals( second ) &&
			 ( ! StringUtils.equal( first.getUuid(), second.getUuid() ) ||
				 first.getType() != second.getType() ) ) {
			distance += LevenshteinDistance.INSTANCE.distance( first.getName(), second.getName() );
			// The penalty is about half of Integer.MAX_VALUE, so a name distance up to about that
			// size can be added without overflow, and any type mismatch ranks worse than any
			// difference in names.
			if ( distance != Integer.MAX_VALUE && first.getType() != second.getType() )
				distance += PENALTY_FOR_DIFFERENT_TYPES;
		}
		return distance;
	}
}

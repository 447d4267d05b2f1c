package com.obvelor.lisa.mobile.android.avd;

import com.obvelor.lisa.mobile.android.AndroidConstants;
import com.obvelor.lisa.mobile.android.AndroidSdkVersion;
import com.obvelor.lisa.mobile.android.avd.impl.AvdSourceImpl;
import com.obvelor.lisa.mobile.utils.Distance;
import com.obvelor.lisa.mobile.utils.model.Source;

import java.util.List;

/** Source of Android Virtual Devices (AVDs)
 */
@Deprecated
public interface AvdSource extends Source< AvdDefinition >, AndroidConstants, AvdConstants {

	/**
	 * AvdSourceImpl.INSTANCE and this field are two separate objects, so they do not share a
	 * cache.
	 */
	AvdSource INSTANCE = new AvdSourceImpl();

	/** Tries to find the best AVD matching the candidate.
	 * @param candidates one or many AVDs
	 * @param version version of the device
	 */
	AvdDefinition find( List< AvdDefinition > candidates, AndroidSdkVersion version );

	/** Tries to find the best AVD matching the candidate.
	 * The search is done on AVDs referenced in the path.
	 * If nothing exactly similar is found, a distance algorithm
	 * is used to find the most similar AVD in the path
	 * @param candidates one or many AVDs
	 * @param candidate candidate AVD
	 */
	AvdDefinition find( List< AvdDefinition > candidates, AvdDefinition candidate );

	/** Tries to find the best AVD matching the candidate.
	 * The search is done on all referenced to AVDs in the path.
	 * If nothing exactly similar is found, a distance algorithm
	 * is used in order to find the most similar AVD in the path.
	 * If nothing is found, search is done from the pattern itself, against
	 * the list of AVDs found.
	 * @param candidates list of candidate AVDs
	 * @param candidate candidate AVD: may be an empty path
	 * @param distance how to calculate the distance between two AVDs
	 * @param fallback default to return if nothing if found
	 */
	AvdDefinition find( List< AvdDefinition > candidates, AvdDefinition candidate, Distance< AvdDefinition> distance , AvdDefinition fallback );

	/** Returns the list of AVD found in the system.
	 * All AVDs types are returned.
	 * @return 0 to n AVDs
	 * @throws AvdException
	 */
	@Override
	List< AvdDefinition > query() throws AvdException;

}

package com.obvelor.lisa.mobile.android.avd;

/** Interface describing a AVD type device
 */
@Deprecated
public interface AvdDefinitionBean extends AvdDefinition {

	/** Sets the name of the AVD
	 * @param name name
	 */
	void setName( String name );

	/** Sets the type of the AVD	
	 * @param type AVD type
	 */
	void setType( AvdType type );

	/** Sets the UUID of the AVD
	 * The UUID id a unique identifier for the AVD across all AVDs of that type in the system =
	 * from the device's perspective, it can be used to bind to that specific AVD.
	 * <P>
	 * For example, for the GENYMOTION type, it is the UUID of the virtualization per se.
	 * <BR/>
	 * For the SDK type, it is the name of the AVD.
	 * @param uuid device UUID
	 */
	void setUuid( String uuid );

}

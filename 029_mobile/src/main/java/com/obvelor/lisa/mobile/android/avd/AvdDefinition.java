package com.obvelor.lisa.mobile.android.avd;

import com.obvelor.lisa.mobile.utils.model.Device;

/** Interface describing a AVD type device
 */
@Deprecated
public interface AvdDefinition extends Device {

	/**
	 * ANY is an empty bean with a null type, a null name and a null UUID, so it can act as a
	 * wildcard.
	 */
	AvdDefinition ANY					= AvdDefinitionFactory.INSTANCE.create();
	/**
	 * ANY_GENYMOTION has a type but no name, UUID or version, which lets it stand for any
	 * Genymotion device.
	 */
	AvdDefinition ANY_GENYMOTION		= AvdDefinitionFactory.INSTANCE.create( AvdType.GENYMOTION, null, null, null );
	AvdDefinition ANY_SDK				= AvdDefinitionFactory.INSTANCE.create( AvdType.SDK, null, null, null );

	/** Returns the type of the AVD	
	 * @return AVD type
	 */
	AvdType getType();

	/** Returns the UUID of the AVD.
	 * The UUID id a unique identifier for the AVD across all AVDs of that type in the system =
	 * from the device's perspective, it can be used to bind to that specific AVD.
	 * <P>
	 * For example, for the GENYMOTION type, it is the UUID of the virtualization per se.
	 * <BR/>
	 * For the SDK type, it is the name of the AVD.
	 * @return device UUID
	 */
	@Override
	String getUuid();

}

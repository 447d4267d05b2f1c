package com.obvelor.lisa.mobile.android.avd;

import com.obvelor.lisa.mobile.android.avd.impl.AvdDefinitionFactoryImpl;
import com.obvelor.lisa.mobile.utils.model.Factory;

/** Factory interface for AVD definition
 */
@Deprecated
public interface AvdDefinitionFactory extends Factory< AvdDefinition > {

	/**
	 * This is a single shared factory that is built when the interface loads, and the
	 * AvdDefinition constants above depend on it.
	 */
	AvdDefinitionFactory INSTANCE = new AvdDefinitionFactoryImpl();

	/** Creates an empty AVD definition bean.
	 * @return AVD definition bean
	 */
	AvdDefinitionBean create();

	/** Build AVD definition from parameters.
	 * @param type AVD type
	 * @param name AVD name
	 * @param uuid AVD UUID
	 * @param version Android version
	 * @return AVD definition
	 */
	AvdDefinition create( AvdType type, String name, String uuid, String version );

	/** Builds an AVD definition from its external form.
	 * @param externalForm external form
	 * @return AVD definition, or null if the external form is empty
	 * @throws AvdException
	 */
	AvdDefinition fromExternalForm( String externalForm ) throws AvdException;

}

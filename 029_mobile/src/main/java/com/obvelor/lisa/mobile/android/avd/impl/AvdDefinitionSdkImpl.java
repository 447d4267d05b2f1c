package com.obvelor.lisa.mobile.android.avd.impl;

import com.obvelor.lisa.mobile.android.avd.AvdType;

/** AVD definition for an SDK machine
 */
@Deprecated
public class AvdDefinitionSdkImpl extends AvdDefinitionImpl {

	/**
	 * Default constructor
	 */
	public AvdDefinitionSdkImpl() {
		super();
	}
	
	/**
	 * Convenience constructor with AVD name
	 * @param name name
	 */
	public AvdDefinitionSdkImpl( String name ) {
		super();
		setName( name );
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public AvdType getType() {
		// The type is fixed, so setting a type has no effect on this class.
		return AvdType.SDK;
	}

	/** {@inheritDoc}
	 */
	@Override
	public String getUuid() {
		// For the SDK type the UUID and the name are one value, so setUuid below writes the name.
		String name = getName();
		return name == null ? "" : name; //$NON-NLS-1$
	}

	/** {@inheritDoc}
	 */
	@Override
	public void setUuid( String uuid ) {
		setName( uuid );
	}

}

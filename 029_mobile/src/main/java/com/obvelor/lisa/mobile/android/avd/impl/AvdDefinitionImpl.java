/*
 * Shared base for AVD definitions. It supplies equality, hashing, external form and a readable
 * string. Subclasses decide type and UUID through their getters, and those getters feed every
 * method here.
 */
package com.obvelor.lisa.mobile.android.avd.impl;

import com.obvelor.lisa.mobile.android.avd.AvdConstants;
import com.obvelor.lisa.mobile.android.avd.AvdDefinition;
import com.obvelor.lisa.mobile.android.avd.AvdDefinitionFactory;
import com.obvelor.lisa.mobile.android.avd.AvdType;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.impl.DeviceImpl;

/** Basis implementation for AVD devices
 */
@Deprecated
public abstract class AvdDefinitionImpl extends DeviceImpl implements AvdDefinition, AvdConstants {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals( Object obj ) {

		// The superclass test must pass before the type and UUID are compared.
		if ( ! super.equals( obj ) )
			return false;

		if ( ! ( obj instanceof AvdDefinition ) )
			return false;

		// same property values
		AvdDefinition that = ( AvdDefinition )obj;
		// Enum constants are compared by identity; two null types count as equal.
		if ( getType() != that.getType() )
			return false;
		if ( ! StringUtils.equal( getUuid(), that.getUuid() ) )
			return false;

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		int hash = 1;
		AvdType type = getType(); 
		// Name, UUID and version are dereferenced here, so their getters must not return null;
		// only the type is null-checked.
		hash = hash * 13 + getName().hashCode();
		// A null type contributes 0 instead of throwing.
		hash = hash * 17 + ( type == null ? 0 : type.hashCode() );
		hash = hash * 19 + getUuid().hashCode();
		hash = hash * 23 + getVersion().hashCode();
		return hash;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toExternalForm() {
		// Serialization is delegated to the shared factory instance instead of being done here.
		return AvdDefinitionFactory.INSTANCE.toExternalForm( this );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// The prefix uses this class's own hashCode, so it changes whenever the name, type, UUID
		// or version changes.
		sb.append( getClass().getName() + "@" + Integer.toHexString( hashCode() ) ); //$NON-NLS-1$
		
		sb.append( " [" ); //$NON-NLS-1$
		
		String params[] = {				
		
			String.format( "name: \"%s\"", getName()),
			String.format( "type: \"%s\"", getType()),
			String.format( "uuid: \"%s\"", getUuid()),
			String.format( "version: \"%s\"", getVersion())
		
		};
	
		sb.append( StringUtils.toCommaSeparatedList( params ) );
		
		sb.append( "]" ); //$NON-NLS-1$
				
		return sb.toString();
	}

}

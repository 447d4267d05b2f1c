/*
 * Builds AVD definitions, always as AvdDefinitionBeanImpl instances. A definition can be created
 * empty, from four values, from a JSON external form, or as a copy of another definition.
 */
package com.obvelor.lisa.mobile.android.avd.impl;

import com.obvelor.lisa.mobile.android.avd.AvdDefinition;
import com.obvelor.lisa.mobile.android.avd.AvdDefinitionBean;
import com.obvelor.lisa.mobile.android.avd.AvdDefinitionFactory;
import com.obvelor.lisa.mobile.android.avd.AvdException;
import com.obvelor.lisa.mobile.android.avd.AvdType;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.impl.FactoryImpl;

import net.sf.json.JSONObject;

/** AVD definition factory implementation
 */
@Deprecated
public class AvdDefinitionFactoryImpl extends FactoryImpl< AvdDefinition > implements AvdDefinitionFactory {

	/** {@inheritDoc}
	 */
	@Override
	public AvdDefinitionBean create() {
		return new AvdDefinitionBeanImpl();
	}

	/** {@inheritDoc}
	 */
	@Override
	public AvdDefinition create( AvdType type, String name, String uuid, String version ) {
		// All four parameters, including the version, are set on the definition that is built.
		AvdDefinitionBeanImpl instance = new AvdDefinitionBeanImpl();
		instance.setType( type );
		instance.setName( name );
		instance.setUuid( uuid );
		instance.setVersion( version );
		return instance;
	}

	/** {@inheritDoc}
	 */
	@Override
	public AvdDefinition fromExternalForm( String externalForm ) throws AvdException {
		// Input that StringUtils.isEmpty accepts yields null, and no parse is attempted.
		if ( StringUtils.isEmpty( externalForm ) )
			return null;
		AvdDefinition d = null;
		try {
			// Any runtime failure while parsing the JSON or mapping it onto the bean is wrapped in
			// AvdException, so callers handle a single failure type.
			JSONObject obj = JSONObject.fromObject( externalForm );
			// The JSON object is mapped onto a fresh bean of this class.
			d = ( AvdDefinition )JSONObject.toBean( obj, AvdDefinitionBeanImpl.class );
		} catch ( RuntimeException ex ) {
			throw new AvdException( ex );
		}
		return d;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AvdDefinition makeCopy( AvdDefinition source ) {
		
		// A null source gives null instead of an empty bean.
		if ( source == null )
			return null;

		// The copy is always a bean, whatever the source's class. For an SDK definition named "n",
		// the copy gets name "n" and a separate uuid "n". A source getter that returns "" for a
		// null field makes the copy hold "" rather than null.
		AvdDefinitionBeanImpl destination = new AvdDefinitionBeanImpl();
		destination.setName( source.getName() );
		destination.setType( source.getType() );
		destination.setUuid( source.getUuid() );
		destination.setVersion( source.getVersion() );
		
		return destination;
	}

}

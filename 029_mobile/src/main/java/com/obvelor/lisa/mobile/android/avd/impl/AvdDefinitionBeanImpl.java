/*
 * A mutable AVD definition that keeps name, type and UUID in its own fields. The name and UUID
 * getters turn null into an empty string, while the type stays null until it is set.
 */
package com.obvelor.lisa.mobile.android.avd.impl;

import com.obvelor.lisa.mobile.android.avd.AvdDefinitionBean;
import com.obvelor.lisa.mobile.android.avd.AvdType;

/** AVD definition setable in Java Beans
 */
@Deprecated
public class AvdDefinitionBeanImpl extends AvdDefinitionImpl implements AvdDefinitionBean {

	private String name;
	/**
	 * Left null by the default constructor; equals and hashCode in the base class both accept a
	 * null type.
	 */
	private AvdType type;
	private String uuid;
	
	/** {@inheritDoc}
	 */
	@Override
	public String getName() {
		return name == null ? "" : name; //$NON-NLS-1$
	}

	/** {@inheritDoc}
	 */
	@Override
	public AvdType getType() {
		return type;
	}

	/** {@inheritDoc}
	 */
	@Override
	public String getUuid() {
		return uuid == null ? "" : uuid; //$NON-NLS-1$
	}
	
	/** {@inheritDoc}
	 */
	@Override
	public void setName( String name ) {
		this.name = name;
	}

	/** {@inheritDoc}
	 */
	@Override
	public void setType( AvdType type ) {
		this.type = type;
	}

	/** {@inheritDoc}
	 */
	@Override
	public void setUuid( String uuid ) {
		this.uuid = uuid;
	}

}

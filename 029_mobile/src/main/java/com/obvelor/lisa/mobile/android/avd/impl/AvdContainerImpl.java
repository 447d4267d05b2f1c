/*
 * A named node that groups AVD definitions in a tree. It always reports type CONTAINER, an empty
 * version and an empty external form. Its UUID is built by joining the names of enclosing
 * containers with dots.
 */
package com.obvelor.lisa.mobile.android.avd.impl;

import com.obvelor.lisa.mobile.android.avd.AvdContainer;
import com.obvelor.lisa.mobile.android.avd.AvdDefinition;
import com.obvelor.lisa.mobile.android.avd.AvdType;
import com.obvelor.lisa.mobile.utils.model.impl.ContainerImpl;

/** A container of AVDs
 */
@Deprecated
public class AvdContainerImpl extends ContainerImpl< AvdDefinition > implements AvdContainer {

	private final String	name;

	/** Default constructor
	 * @param name name of the container
	 */
	public AvdContainerImpl( String name ) {
		this.name = name;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AvdType getType() {
		return AvdType.CONTAINER;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUuid() {
		// Example: a container named "x" whose parent is a container named "root" with no
		// container parent yields "root.x"; with no parent, or a parent of another type, only the
		// name is returned.
		if ( getParent() instanceof AvdContainer )
			return ( ( AvdContainer )getParent() ).getUuid() + "." + name; //$NON-NLS-1$
		return name; 
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getVersion() {
		return ""; //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toExternalForm() {
		// Always empty: neither the name nor the children are serialized here.
		return ""; //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append( super.toString() );
		// The container's name is appended after the superclass description.
		sb.append( String.format( "[name=%s]", name ) ); //$NON-NLS-1$
		return sb.toString(); 
	}

}

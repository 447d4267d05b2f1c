/*
 * Unchecked exception holding the id of a component that is not showing; getMessage appends that
 * id.
 */
package com.obvelor.lisa.swing.common.exceptions;

import com.obvelor.lisa.swing.common.id.ComponentId;

/**
 * Component is not showing
 */
public class ComponentNotShowingException extends ClientRuntimeException
{
	public ComponentNotShowingException(ComponentId componentId) {
		super(componentId);
	}
}

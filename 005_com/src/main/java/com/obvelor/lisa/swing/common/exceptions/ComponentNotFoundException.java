package com.obvelor.lisa.swing.common.exceptions;

import com.obvelor.lisa.swing.common.id.ComponentId;

/**
 * Could not find component under certain conditions.
 */
public class ComponentNotFoundException extends FindComponentException
{
	/**
	 * Construct a component not found exception
	 * @param componentId the component's id that we could not find
	 */
	public ComponentNotFoundException(ComponentId componentId) {
		super(componentId);
	}

	/**
	 * Construct a component not found exception
	 * @param message message describing the exception
	 * @param componentId the component's id that we could not find
	 */
	public ComponentNotFoundException(String message, ComponentId componentId) {
		// Set after construction because the parent has no message-plus-id constructor; getMessage
		// then shows both.
		super(message);
		setComponentId(componentId);
	}
}

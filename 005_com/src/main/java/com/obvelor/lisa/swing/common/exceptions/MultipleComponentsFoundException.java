package com.obvelor.lisa.swing.common.exceptions;

import com.obvelor.lisa.swing.common.id.ComponentId;

/**
 * Could not find component because multiple components found.
 */
public class MultipleComponentsFoundException extends FindComponentException
{

	/**
	 * Create a multiple component found exception
	 * @param message message describing the situation
	 */
	public MultipleComponentsFoundException(String message) {
		super(message);
	}

	/**
	 * Create a multiple component found exception
	 * @param message message describing the situation
	 * @param componentId the component's id of the component in question.
	 */
	public MultipleComponentsFoundException(String message, ComponentId componentId) {
		// The id is set separately; getMessage appends it after the given message.
		super(message);
		setComponentId(componentId);
	}
	/**
	 * Message comes only from the id.
	 */
	public MultipleComponentsFoundException(ComponentId componentId) {
		super(componentId);
	}

}

package com.obvelor.lisa.swing.common.exceptions;

import com.obvelor.lisa.swing.common.id.ComponentId;

/**
 * Client runtime exception, optionally tied to a component id
 */
public class ClientRuntimeException extends RuntimeException
{
	/**
	 * Optional; null when a constructor without an id was used.
	 */
	private ComponentId componentId;
	
	public ClientRuntimeException() {
		super();
	}
	public ClientRuntimeException(Throwable cause) {
		super(cause);
	}
	public ClientRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
	public ClientRuntimeException(String message) {
		super(message);
	}
	public ClientRuntimeException(ComponentId componentId) {
		super();
		this.componentId = componentId;
	}
	/**
	 * @return Returns the componentId.
	 */
	public ComponentId getComponentId() {
		return componentId;
	}
	/**
	 * @param componentId The componentId to set.
	 */
	public void setComponentId(ComponentId componentId) {
		this.componentId = componentId;
	}
	
	/**
	 * Display the component id in the message
	 */
	public String getMessage()
	{
		// Appends the hierarchy form of the id. For example, message "bad" becomes "bad, Component
		// ID=..." and a null message becomes just "Component ID=...".
		String message = super.getMessage();
		
		if (componentId != null) {
			if (message != null) {
				message += ", Component ID=" + componentId.toHierarchyString();
			} else {
				message = "Component ID=" + componentId.toHierarchyString();
			}
		}
		return message;
	}
}

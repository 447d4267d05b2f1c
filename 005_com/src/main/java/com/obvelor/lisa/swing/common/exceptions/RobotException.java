package com.obvelor.lisa.swing.common.exceptions;

/**
 * The robot that drives the application under test could not send an input event.
 */
public class RobotException extends ClientRuntimeException
{
	private static final long serialVersionUID = 1L;

	public RobotException(String message) {
		super(message);
	}
}

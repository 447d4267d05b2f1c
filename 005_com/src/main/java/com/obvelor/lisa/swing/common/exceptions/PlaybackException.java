package com.obvelor.lisa.swing.common.exceptions;

/**
 * A recorded action could not be played back in the application under test.
 */
public class PlaybackException extends ClientRuntimeException
{
	private static final long serialVersionUID = 1L;

	public PlaybackException(String message) {
		super(message);
	}
}

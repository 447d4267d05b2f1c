package com.obvelor.lisa.history;

import java.io.Serializable;

import javax.persistence.MappedSuperclass;

/**
 * Base of the messages (errors, warnings, companion output) kept with a run's history: a text,
 * a one-letter type and the time it was made.
 */
@MappedSuperclass
public abstract class Message implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** message type of an error */
	public static final String ERROR_TYPE = "E";
	/** message type of a warning */
	public static final String WARNING_TYPE = "W";

	public abstract String getMessage();

	public abstract void setMessage(String message);

	public abstract String getType();

	public abstract void setType(String type);

	public abstract long getTimeStamp();

	public abstract void setTimeStamp(long timeStamp);
}

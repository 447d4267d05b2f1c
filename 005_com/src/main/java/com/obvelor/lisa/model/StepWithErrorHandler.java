package com.obvelor.lisa.model;

/**
 * A step that names the step the test goes to when the step itself fails (for example, a file
 * that cannot be read), instead of the test's general failure handling.
 */
public interface StepWithErrorHandler {

	/** @return the name of the step to go to on error, or null for the default handling */
	String getOnError();

	/** @param stepName the name of the step to go to on error */
	void setOnError(String stepName);
}

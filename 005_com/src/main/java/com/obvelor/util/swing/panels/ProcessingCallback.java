package com.obvelor.util.swing.panels;

/**
 * Work handed to a processing dialog; doCallback runs while the dialog shows.
 */
public interface ProcessingCallback {

	/**
	 * Do the work.
	 * @param o argument the dialog passes in (may be null)
	 * @throws Throwable any failure, reported by the caller
	 */
	void doCallback(Object o) throws Throwable;
}

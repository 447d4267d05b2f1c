package com.obvelor.lisa.coordinator;

/** Receives notification that the error limit has been exceeded.
 * 
 */
public interface ErrorExceedListener
{
	/**
	 * Called when too many errors have occurred.
	 * @throws Exception if unable to notify.
	 */
	public void onErrorExceed() throws Exception;
}

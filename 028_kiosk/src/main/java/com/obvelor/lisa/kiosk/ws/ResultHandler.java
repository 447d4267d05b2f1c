package com.obvelor.lisa.kiosk.ws;

/**
 * The result handler gets the result of a web service call. The
 * {@link #handleResult} method gets the result of a successful call, while a
 * failed call is reported through {@link #webServiceCallFailed}.
 */

public interface ResultHandler {

	/**
	 * Receives the result of a web service call. This method will always run in
	 * the Swing dispatch thread for thread-safety.
	 * 
	 * @param result
	 *            the result of the call.
	 */
	public void handleResult(Object result);


	/**
	 * Reports when a web service call fails.
	 * 
	 * @param msg
	 *            a nice end-user message
	 */
	public void webServiceCallFailed(String msg);

}

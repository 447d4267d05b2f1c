package com.obvelor.lisa.mobile.appium.process;

/**
 * This interface must be implemented by command extensions that want to be
 * called back anytime WebDriver does something.
 *
 */
interface SessionMonitor {

	/**
	 * Called with the WebDriver session id each time that session does something.
	 */
	public void onActivity(String sessionId);
}

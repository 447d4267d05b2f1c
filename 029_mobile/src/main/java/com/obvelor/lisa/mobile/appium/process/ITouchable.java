/*
 * Lets a session record activity and report how long it has been idle.
 */
package com.obvelor.lisa.mobile.appium.process;

interface ITouchable {
	public void touch();
	public int timeSinceTouched();
}
